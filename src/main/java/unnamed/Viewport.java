package unnamed;

/**
 * The camera: the 240x320 window of the map on screen, in world pixels.
 */
public final class Viewport {
    public static int offsetX;
    public static int offsetY;
    public static int centerX;
    public static int centerY;
    public static int scrollY;
    /** The window's world rectangle. */
    public static short[] bounds = new short[4];
    /** While locked the window stays inside the x span of lockBox (the arena). */
    public static boolean locked;
    public static short[] lockBox = new short[4];
    /** The actor the camera follows instead of the player, when set. */
    public static Actor focus;

    /**
     * Centres the window on (x, y), kept inside the map and, while locked, inside lockBox's x span
     * (the arena's box may be lower than the window, so its y span is not used).
     */
    public static void moveTo(int x, int y) {
        TileMap map = Resources.mapRenderer.tileMap;
        int left = x - 120;
        int top = y - 160;
        if (locked) {
            left = clamp(left, lockBox[0], lockBox[2] - 240);
        }
        offsetX = clamp(left, 0, map.pixelWidth - 240);
        offsetY = clamp(top, 0, map.pixelHeight - 320);
        centerX = offsetX + 120;
        centerY = offsetY + 160;
        scrollY = offsetY;
        bounds[0] = (short) offsetX;
        bounds[1] = (short) offsetY;
        bounds[2] = (short) (offsetX + 240);
        bounds[3] = (short) (offsetY + 320);
    }

    private static int clamp(int value, int min, int max) {
        return value > max ? max : value < min ? min : value;
    }
}
