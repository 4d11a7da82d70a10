package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's tables: the level's background resource, the class table, the animation files, the actor records and the scripts,
 * read from /data/tables.bin.
 */
public final class SpriteTable {
    // Per class: type (handler), flag bits, animation file and first frame.
    public static short[] classTypes;
    public static short[] classFlags;
    public static short[] classAnim;
    public static short[] classFrameStart;
    public static Level[] animData;
    public static short firstPublicAnim;
    public static short secondPublicAnim;
    public static short thirdPublicAnim;
    public static short fourthPublicAnim;
    /**
     * Actor records, one after another: 0 class, 2 flags, 3 action, 5 sprite type, 7 frame, 8/9
     * x/y in pixels, 10-13 zone box, 15 on the per-type parameters.
     */
    public static short[] actorData;
    public static int[] actorOffset;
    /** Per script, per track: keys of 9 bytes (time, animation, x, y, flags). */
    public static byte[][][] scriptData;

    public static void load() throws IOException {
        DataInputStream in = new DataInputStream(Resources.openResource("".getClass(), "/data/tables.bin"));
        Resources.background = in.readByte();
        int classes = in.readShort();
        classTypes = new short[classes];
        classFlags = new short[classes];
        classAnim = new short[classes];
        classFrameStart = new short[classes];
        for (int i = 0; i < classes; i++) {
            classTypes[i] = in.readShort();
            classFlags[i] = in.readShort();
            classAnim[i] = in.readShort();
            classFrameStart[i] = in.readShort();
        }
        animData = new Level[in.readShort()];
        String[] paths = new String[animData.length];
        for (int i = 0; i < animData.length; i++) {
            String path = paths[i] = in.readUTF();
            for (int j = 0; j < i && animData[i] == null; j++) {
                // a file named twice is read once
                if (path.equals(paths[j])) {
                    animData[i] = animData[j];
                }
            }
            if (path.length() > 0 && animData[i] == null) {
                DataInputStream file = new DataInputStream(Resources.openResource("".getClass(), path));
                animData[i] = Level.load(file);
                file.close();
            }
        }
        firstPublicAnim = in.readShort();
        secondPublicAnim = in.readShort();
        thirdPublicAnim = in.readShort();
        fourthPublicAnim = in.readShort();
        actorOffset = new int[in.readShort()];
        actorData = new short[in.readShort()];
        for (int i = 0; i < actorOffset.length; i++) {
            actorOffset[i] = in.readShort();
        }
        for (int i = 0; i < actorData.length; i++) {
            actorData[i] = in.readShort();
        }
        scriptData = new byte[in.readByte()][][];
        for (int s = 0; s < scriptData.length; s++) {
            scriptData[s] = new byte[in.readByte()][];
            for (int t = 0; t < scriptData[s].length; t++) {
                scriptData[s][t] = new byte[in.readShort()];
                in.readFully(scriptData[s][t]);
            }
        }
        in.close();
    }
}
