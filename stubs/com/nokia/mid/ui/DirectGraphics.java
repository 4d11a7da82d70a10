/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves: the two
 * members the game calls, done with MIDP 2.0 drawRegion transforms and an ARGB image for the
 * alpha blend.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * manipulation is a counter-clockwise rotation in degrees (0, 90, 180, 270) plus the flip
     * bits; the rotation is applied before the flips.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int degrees = ((manipulation & 0x1FFF) % 360 + 360) % 360;
        if (flipH && flipV) {
            // both flips are a half turn
            flipH = flipV = false;
            degrees = (degrees + 180) % 360;
        }
        int transform;
        if (flipV) {
            // a vertical flip is a horizontal one turned a half turn
            flipH = true;
            degrees = (degrees + 180) % 360;
        }
        if (flipH) {
            transform = degrees == 90 ? Sprite.TRANS_MIRROR_ROT90 : degrees == 180 ? Sprite.TRANS_MIRROR_ROT180
                    : degrees == 270 ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_MIRROR;
        } else {
            // MIDP rotates clockwise, Nokia counter-clockwise
            transform = degrees == 90 ? Sprite.TRANS_ROT270 : degrees == 180 ? Sprite.TRANS_ROT180
                    : degrees == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Fills the polygon with an ARGB colour, blended over what is already drawn.
     */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xs[xOffset + i]);
            maxX = Math.max(maxX, xs[xOffset + i]);
            minY = Math.min(minY, ys[yOffset + i]);
            maxY = Math.max(maxY, ys[yOffset + i]);
        }
        int w = maxX - minX;
        int h = maxY - minY;
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) {
            return;
        }
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (inside(xs, xOffset, ys, yOffset, n, minX + x, minY + y)) {
                    rgb[y * w + x] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }

    private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, int px, int py) {
        // even-odd rule at the pixel centre
        double cx = px + 0.5, cy = py + 0.5;
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
            if ((yi > cy) != (yj > cy) && cx < xi + (cy - yi) * (xj - xi) / (yj - yi)) {
                in = !in;
            }
        }
        return in;
    }
}
