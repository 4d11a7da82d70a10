package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation file: actions made of timed frames, the body/attack box tables, the frame parts
 * and the sheet references they draw from. The layouts are those ActionPlayer reads.
 */
public final class Level {
    /** Sheets by file id; a part index of the animation files is a file id here. */
    public static Sprite[] parts;
    /** Set while a level loads; nothing is collected meanwhile. */
    public static boolean locked;
    public static int movingActors;
    public static int attackingActors;

    public short[] sequenceCounts;  // frames per action
    public short[] actionOffsets;   // start of each action in actionData
    public short[] actionData;      // two shorts per frame: variant | duration << 10, attributes
    public short[] boxIndex;        // boxData record per action
    public byte[] boxData;          // 5 bytes per record: motion x, y, accel x, y, spare
    public byte[] tableIndex;       // two bytes per variant: quad of tableA and of tableB
    public short[] tableA;          // body boxes, four shorts each
    public short[] tableB;          // attack boxes, four shorts each
    public short[] frameCounts;     // entries per variant
    public short[] frameOffsets;    // first entry per variant
    public int[] frameEntries;      // flip << 28 | sprite ref << 18 | x << 9 | y
    public int[] spriteRefs;        // file id << 16 | image index
    public int partCount;
    public short[] partBase;
    public short[][] partTable;
    public short[] partMap;
    public short[] defaultPartValues;

    public static Level load(DataInputStream in) throws IOException {
        Level level = new Level();
        int actions = in.readShort();
        level.sequenceCounts = readShorts(in, actions);
        level.actionOffsets = readShorts(in, actions);
        level.boxIndex = readShorts(in, actions);
        level.actionData = readShorts(in, in.readShort());
        level.boxData = new byte[in.readShort()];
        in.readFully(level.boxData);
        int variants = in.readShort();
        level.tableIndex = new byte[variants << 1];
        in.readFully(level.tableIndex);
        level.frameCounts = readShorts(in, variants);
        level.frameOffsets = readShorts(in, variants);
        level.tableA = readShorts(in, in.readShort());
        level.tableB = readShorts(in, in.readShort());
        level.frameEntries = readInts(in, in.readShort());
        level.spriteRefs = readInts(in, in.readShort());
        level.partCount = in.readByte();
        level.partBase = readShorts(in, level.partCount);
        level.partTable = new short[level.partCount][];
        for (int k = 0; k < level.partCount; k++) {
            level.partTable[k] = readShorts(in, in.readByte());
        }
        level.partMap = new short[level.partCount];
        level.defaultPartValues = new short[level.partCount];
        return level;
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static int[] readInts(DataInputStream in, int n) throws IOException {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public final Sprite getSprite(int file) {
        return file < parts.length ? parts[file] : null;
    }

    /**
     * Counts each actor made ready for play.
     */
    public static void register(Actor actor) {
        Debug.actorAdded();
    }

    /**
     * Collects an actor that has fallen below the map: it is marked removed and taken out of play
     * for good.
     */
    public static void tryCollect(Actor actor) {
        if ((actor.posY >> 8) > Resources.mapRenderer.tileMap.pixelHeight + 64 && actor != MainCanvas.player) {
            actor.removed = true;
            actor.deactivate(true);
        }
    }
}
