/*
 * Runs the scripted scene that starts when the player walks into its zone, and checks its steps by
 * timing: the curtain mode, slow motion, the bomb actor's facing and exit, and the end of the
 * script. The frame counts between checks line up with the points where the script's keys take
 * effect, so changing the script's timing changes these tests. A second test checks that a restart
 * during slow motion runs at full speed, and a third opens and closes the pause window.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SceneTest extends GameTestBase {

    @Test
    public void enteringTheZonePlaysTheSceneToItsEnd() {
        Actor bomb = MainCanvas.actors[MainCanvas.slotOf[1]];
        // x 800 is inside the scene's zone; two frames are enough for the script to start.
        MainCanvas.player.posX = 800 << 8;
        frames(2);
        assertTrue(MainCanvas.scriptIndex >= 0);
        assertTrue(MainCanvas.isScenePlaying());
        frames(20);
        assertEquals(0, ScreenEffects.mode);          // key 11: fixed curtain
        assertEquals(1, ScreenEffects.getTaskStates()[8]);
        frames(15);
        assertTrue(ScreenEffects.slowMotion);              // key 1: slow motion
        frames(30);
        assertFalse(ScreenEffects.slowMotion);             // key 2: normal speed
        assertEquals(-1, bomb.facingSign());           // bomb's key flag 1: faces left
        frames(30);
        assertEquals(1, ScreenEffects.mode);          // key 9: the curtain folds away
        assertFalse(MainCanvas.scriptActor.hasFlag(8)); // key flag 2 clears flag 8
        frames(30);
        assertEquals(-1, MainCanvas.scriptIndex);
        assertEquals(-1, MainCanvas.slotOf[1]);        // bomb's key flag 4: it left the scene
        assertFalse(MainCanvas.isScenePlaying());
    }

    @Test
    public void aRestartDuringTheSlowMotionRunsAtNormalSpeed() {
        MainCanvas.player.posX = 800 << 8;
        frames(37);
        assertTrue(ScreenEffects.slowMotion);
        // Screen 23 is the game-over screen that the death test reaches; pressing 16384 there
        // restarts the level.
        MainCanvas.changeScreen(23);
        frames(20);
        press(16384);
        int x = MainCanvas.player.posX;
        hold(8, 30);
        // Moving more than 40 pixels in 30 held frames shows the restart cleared the slow motion.
        assertTrue(MainCanvas.player.posX - x > 40 << 8);
    }

    @Test
    public void pauseOpensAWindowAndResumeClosesIt() {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        canvas.setPaused(true);
        assertTrue(MainCanvas.isPaused());
        // Pausing sets window 0 to type 6 and resuming sets it to 8; the paints in between let the
        // window advance while paused.
        assertEquals(6, ScreenEffects.windows[0][0]);
        for (int i = 0; i < 20; i++) {
            canvas.paint(g);
        }
        canvas.setPaused(false);
        assertEquals(8, ScreenEffects.windows[0][0]);
    }
}
