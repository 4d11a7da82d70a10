package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Box, number and drawing helpers. Boxes are {left, top, right, bottom}.
 */
public final class Geometry {
    private static final Random rnd = new Random();

    public static short toShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xFF);
    }

    public static boolean intersects(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * A whole number from min to max, both included.
     */
    public static int random(int min, int max) {
        return min + rnd.nextInt(max - min + 1);
    }

    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /**
     * True when no wall tile lies on the line between the two points, in pixels.
     */
    public static boolean lineClear(int x1, int y1, int x2, int y2) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 8 + 1;
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (x2 - x1) * i / steps;
            int y = y1 + (y2 - y1) * i / steps;
            if ((1 << Resources.mapRenderer.tileMap.getTileType(x >> 4, y >> 4) & Actor.flagMaskWall) != 0) {
                return false;
            }
        }
        return true;
    }

    public static void offset(short[] box, int dx, int dy) {
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    /**
     * Angles take 256 units a circle; 64 points straight down (y grows downward).
     */
    public static int rotateX(int length, int angle) {
        return (int) (length * Math.cos(angle * Math.PI / 128));
    }

    public static int rotateY(int length, int angle) {
        return (int) (length * Math.sin(angle * Math.PI / 128));
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            System.out.println("no image " + name);
            return null;
        }
    }

    /**
     * Text in color over a one-pixel outline.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        g.setClip(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws text from a digit strip of 10 by 10 cells: 0-9 in the first row, '-' first in the
     * second. area holds {unused, x, y, width, height}.
     */
    public static void drawImageText(Graphics g, Image image, String text, int[] area, int anchor) {
        if (image == null) {
            return;
        }
        int w = image.getWidth() / 10;
        int h = image.getHeight() / 10;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int cell = c == '-' ? 10 : c - '0';
            if (cell < 0 || cell > 10) {
                continue;
            }
            g.setClip(area[1] + i * w, area[2], w, h);
            g.drawImage(image, area[1] + i * w - cell % 10 * w, area[2] - cell / 10 * h, anchor);
        }
        g.setClip(0, 0, 240, 320);
    }
}
