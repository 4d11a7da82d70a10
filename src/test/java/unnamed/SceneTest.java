package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SceneTest extends GameTestBase {

    @Test
    public void enteringTheZonePlaysTheSceneToItsEnd() {
        MainCanvas.player.posX = 800 << 8;
        frames(2);
        assertTrue(MainCanvas.scriptIndex >= 0);
        assertTrue(MainCanvas.isInputBlocked());
        frames(20);
        assertEquals(0, ScreenEffects.mode);          // key 11: fixed curtain
        frames(15);
        assertTrue(ScreenEffects.paused);              // key 1: slow motion
        frames(100);
        assertEquals(-1, MainCanvas.scriptIndex);
        assertFalse(ScreenEffects.paused);
    }

    @Test
    public void pauseOpensAWindowAndResumeClosesIt() {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        canvas.setPaused(true);
        assertTrue(MainCanvas.isPaused());
        assertEquals(6, ScreenEffects.windows[0][0]);
        for (int i = 0; i < 20; i++) {
            canvas.paint(g);
        }
        canvas.setPaused(false);
        assertEquals(8, ScreenEffects.windows[0][0]);
    }
}
