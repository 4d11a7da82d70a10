package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The backdrop that curtain mode 6 shows: an image scaled to a height.
 */
public final class ImageUtil {
    public static Image fitted;
    private static int fittedX;
    private static int fittedY;

    /**
     * Scales img to height h, keeping its proportions, to be drawn at (x, y).
     */
    public static void fitImage(Image img, int x, int y, int h) {
        if (img == null) {
            return;
        }
        int w = img.getWidth() * h / img.getHeight();
        int[] src = new int[img.getWidth() * img.getHeight()];
        img.getRGB(src, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int[] dst = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                dst[j * w + i] = src[j * img.getHeight() / h * img.getWidth() + i * img.getWidth() / w];
            }
        }
        fitted = Image.createRGBImage(dst, w, h, true);
        fittedX = x;
        fittedY = y;
    }

    public static void draw(Graphics g) {
        if (fitted != null && ScreenEffects.mode == 6) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(fitted, fittedX, fittedY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
