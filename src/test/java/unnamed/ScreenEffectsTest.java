/*
 * Checks the overlay effects by drawing them onto a fresh 240x320 image for each test: a red fade
 * has to tint the screen, and a window has to open, close and free its slot for reuse. drawUntil
 * calls drawWindows until a window's type reaches the wanted value, stopping after 40 draws, so a
 * window that never gets there fails the assert instead of hanging the test.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ScreenEffectsTest extends GameTestBase {
    private Image screen;
    private Graphics g;

    @Before
    public void screen() {
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    /** Draws the windows until window's type is type, at most 40 times; its type then. */
    private int drawUntil(int window, int type) {
        for (int i = 0; i < 40 && ScreenEffects.windows[window][0] != type; i++) {
            ScreenEffects.drawWindows(g);
        }
        return ScreenEffects.windows[window][0];
    }

    @Test
    public void aFadeIsDrawnInItsColour() {
        ScreenEffects.startFade((byte) 0, 0xFF0000, 700);
        canvas.paint(g);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 120, 100, 1, 1);
        // A red channel above 200 at (120, 100) shows the fade covers the middle of the screen;
        // the pixel's hex value is the failure message.
        assertTrue(Integer.toHexString(rgb[0]), (rgb[0] >> 16 & 0xFF) > 200);
    }

    @Test
    public void windowsOpenAndCloseAgainInTheirSlot() {
        int window = ScreenEffects.addWindow(40, 120, 160, 80, 2, 0, 0);
        assertEquals(1, drawUntil(window, 1));
        ScreenEffects.reopenWindow(window);
        assertEquals(0, drawUntil(window, 0));
        // a window opened sideways, then closed, leaves its slot to one that opens downwards
        assertEquals(window, ScreenEffects.addWindow(40, 120, 160, 80, 5, 0, 0));
        assertEquals(1, drawUntil(window, 1));
        ScreenEffects.reopenWindow(window);
        assertEquals(0, drawUntil(window, 0));
        // Styles 2, 5 and 6 all get the same slot back once its window has closed to type 0.
        assertEquals(window, ScreenEffects.addWindow(40, 120, 160, 80, 6, 0, 0));
        assertEquals(1, drawUntil(window, 1));
    }
}
