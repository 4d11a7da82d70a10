package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet: one image cut into frames, drawn with the eight transforms of
 * RotatedImageDrawer.
 */
public final class Sprite {
    private String path;
    private Image image;
    private short[] frames; // x, y, width, height per frame
    private Sprite source = this; // the sheet whose images are drawn for this one
    private int frameShift;

    public static Sprite load(DataInputStream in) throws IOException {
        Sprite sprite = new Sprite();
        sprite.path = in.readUTF();
        sprite.frames = new short[in.readShort() << 2];
        for (int i = 0; i < sprite.frames.length; i++) {
            sprite.frames[i] = in.readShort();
        }
        return sprite;
    }

    public final void setActive(boolean active) {
        if (!active) {
            image = null;
        } else if (image == null) {
            image = Geometry.loadImage(path);
        }
    }

    public final void release() {
        image = null;
        source = this;
    }

    /**
     * Makes part draw this sheet's frames, shifted by value.
     */
    public final void attach(Sprite part, int value) {
        part.source = this;
        part.frameShift = value;
    }

    public final int getWidth(int i) {
        return frames[(i << 2) + 2];
    }

    /**
     * Width after a quarter turn.
     */
    public final int getFlippedWidth(int i) {
        return frames[(i << 2) + 3];
    }

    public final void drawFrame(Graphics g, int i, int x, int y, int anchor, int transform) {
        Sprite sheet = source;
        i += frameShift;
        if (sheet.image == null || i < 0 || (i << 2) >= sheet.frames.length) {
            return;
        }
        RotatedImageDrawer.getInstance().drawRotated(g, sheet.image, sheet.frames[i << 2], sheet.frames[(i << 2) + 1],
                sheet.frames[(i << 2) + 2], sheet.frames[(i << 2) + 3], x, y, anchor, transform);
    }
}
