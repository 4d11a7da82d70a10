package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state fed by the canvas's key events. Bits: 1 up, 2 down, 4 left, 8 right, 16 up-shot,
 * 32/64 up-left/up-right, 256/512 down-left/down-right, 1024 grenade, 2048 weapon, 16384 fire.
 */
public final class Input {
    private static int held;
    private static int pressed;
    private static int released;

    public static int bitOf(int keyCode, int gameAction) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: return 1;
            case Canvas.KEY_NUM8: return 2;
            case Canvas.KEY_NUM4: return 4;
            case Canvas.KEY_NUM6: return 8;
            case Canvas.KEY_NUM0: return 16;
            case Canvas.KEY_NUM1: return 32;
            case Canvas.KEY_NUM3: return 64;
            case Canvas.KEY_NUM7: return 256;
            case Canvas.KEY_NUM9: return 512;
            case Canvas.KEY_STAR: return 1024;
            case Canvas.KEY_POUND: return 2048;
            case Canvas.KEY_NUM5: return 16384;
        }
        switch (gameAction) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 4;
            case Canvas.RIGHT: return 8;
            case Canvas.FIRE: return 16384;
        }
        return 0;
    }

    public static void keyDown(int bit) {
        held |= bit;
        pressed |= bit;
    }

    public static void keyUp(int bit) {
        held &= ~bit;
        released |= bit;
    }

    /**
     * Ends a frame: presses and releases are seen for one frame only.
     */
    public static void endFrame() {
        pressed = 0;
        released = 0;
    }

    public static boolean isPressed(int bit) {
        return (pressed & bit) != 0;
    }

    public static boolean isHeld(int bit) {
        return (held & bit) != 0;
    }

    public static boolean isReleased(int bit) {
        return (released & bit) != 0;
    }

    public static boolean anyPressed() {
        return pressed != 0;
    }

    /**
     * Takes this frame's presses so that nothing later in the frame acts on them again.
     */
    public static void consume() {
        pressed = 0;
    }
}
