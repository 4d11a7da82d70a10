package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Resource access, the loaded background resource and the checkpoint save.
 */
public final class Resources {
    public static final String SAVE_STORE = "checkpoint";
    public static MapRenderer mapRenderer;
    /** Sheets are made ready to draw as the level file loads them. */
    public static boolean activateOnLoad = true;
    /** The level's background resource: 1 scrolls with the map, 2 stays still vertically. */
    public static byte background;
    /** The weapon slots as the checkpoint left them, put back after the player's resetStats. */
    public static short[][] savedCharges;

    /**
     * A class of the platform itself (the MIDP idiom "".getClass()) finds no game resources on a
     * Java 9+ host, so those are looked up beside the game's classes.
     */
    public static InputStream openResource(Class c, String path) {
        return (c.getClassLoader() == null ? Resources.class : c).getResourceAsStream(path);
    }

    public static boolean isLoaded(byte id) {
        return background == id;
    }

    /**
     * Writes the actor records, the weapon slots and the level's stats, as the checkpoint left them,
     * to the record store.
     */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SpriteTable.actorData.length);
            for (int i = 0; i < SpriteTable.actorData.length; i++) {
                out.writeShort(SpriteTable.actorData[i]);
            }
            // the current slot's live count, as cycleSlot writes it back before leaving a slot
            PlayerCharacter.slotCharges[MainCanvas.player.stats[34]][1] = MainCanvas.player.stats[35];
            for (int i = 0; i < PlayerCharacter.slotCharges.length; i++) {
                for (int j = 0; j < 3; j++) {
                    out.writeShort(PlayerCharacter.slotCharges[i][j]);
                }
            }
            for (int i = 0; i < MainCanvas.levelStats.length; i++) {
                out.writeInt(MainCanvas.levelStats[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the saved actor records and level stats back and keeps the weapon slots in savedCharges,
     * if there are any; false when nothing was saved.
     */
    public static boolean load() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (data == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            short[] records = new short[in.readInt()];
            for (int i = 0; i < records.length; i++) {
                records[i] = in.readShort();
            }
            SpriteTable.actorData = records;
            savedCharges = new short[PlayerCharacter.slotCharges.length][3];
            for (int i = 0; i < savedCharges.length; i++) {
                for (int j = 0; j < 3; j++) {
                    savedCharges[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < MainCanvas.levelStats.length; i++) {
                MainCanvas.levelStats[i] = in.readInt();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
