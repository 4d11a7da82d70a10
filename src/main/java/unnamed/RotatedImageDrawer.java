/*
 * Draws a rectangular region of an image with one of eight rotate or flip transforms through the
 * Nokia DirectGraphics API, using one shared instance created on the first getInstance call. The
 * region is cut out by clipping to the destination rectangle and then drawing the whole
 * transformed image, shifted so that the region lands inside that clip.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotatedImageDrawer {

    private static final int[] FLIP_REMAP;
    private static final int[] ROTATION_MAP;

    static {
        FLIP_REMAP = new int[]{0, 6, 3, 5, 2, 1, 7, 4};
        ROTATION_MAP = new int[]{0, 90, 180, 270, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL,
                DirectGraphics.FLIP_HORIZONTAL + 90, DirectGraphics.FLIP_HORIZONTAL + 270};
    }

    public static RotatedImageDrawer instance;

    public static RotatedImageDrawer getInstance() {
        if (instance == null) {
            instance = new RotatedImageDrawer();
        }
        return instance;
    }

    private RotatedImageDrawer() {
    }

    /**
     * Each offset finds where the source region ends up inside the whole transformed image. For
     * 180 degrees with an image 64 wide, srcX 16 and w 16, the region starts at 64-16-16 = 32, so
     * the image is drawn at destX-32. Transforms 1, 3, 6 and 7 swap the axes, so their clip is h
     * wide and w tall.
     */
    public final void drawRotated(Graphics g, Image img, int srcX, int srcY, int w, int h, int destX, int destY, int anchor, int transform) {
        DirectGraphics dgImg = DirectUtils.getDirectGraphics(g);
        switch (transform) {
            case 0:
                g.setClip(destX, destY, w, h);
                g.drawImage(img, destX - srcX, destY - srcY, anchor);
                break;
            case 1:
                g.setClip(destX, destY, h, w);
                dgImg.drawImage(img, destX - srcY, destY - (img.getWidth() - srcX - w), anchor, 90);
                break;
            case 2:
                g.setClip(destX, destY, w, h);
                dgImg.drawImage(img, destX - (img.getWidth() - srcX - w), destY - (img.getHeight() - srcY - h), anchor, 180);
                break;
            case 3:
                g.setClip(destX, destY, h, w);
                dgImg.drawImage(img, destX - (img.getHeight() - srcY - h), destY - srcX, anchor, 270);
                break;
            case 4:
                g.setClip(destX, destY, w, h);
                dgImg.drawImage(img, destX - (img.getWidth() - srcX - w), destY - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 5:
                g.setClip(destX, destY, w, h);
                dgImg.drawImage(img, destX - srcX, destY - (img.getHeight() - srcY - h), anchor, DirectGraphics.FLIP_VERTICAL);
                break;
            case 6:
                g.setClip(destX, destY, h, w);
                dgImg.drawImage(img, destX - (img.getHeight() - srcY - h), destY - (img.getWidth() - srcX - w), anchor, DirectGraphics.FLIP_HORIZONTAL + 90);
                break;
            case 7:
                g.setClip(destX, destY, h, w);
                dgImg.drawImage(img, destX - srcY, destY - srcX, anchor, DirectGraphics.FLIP_HORIZONTAL + 270);
        }

        // Resets the clip to the full 240×320 screen after every call, including a transform
        // outside 0 to 7, which draws nothing.
        g.setClip(0, 0, 240, 320);
    }
}
