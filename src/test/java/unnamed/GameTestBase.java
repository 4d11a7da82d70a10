package unnamed;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;

/**
 * Starts MicroEmulator's headless device once, then gives each test a freshly loaded level on a
 * canvas whose frames the test runs itself.
 */
public abstract class GameTestBase {
    /** A MIDlet that only brings the emulator up. */
    public static final class Idle extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private static boolean started;
    protected MainCanvas canvas;

    @Before
    public void startLevel() throws Exception {
        if (!started) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", Idle.class.getName()});
            started = true;
        }
        Debug.traceEnabled = false;
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(Resources.SAVE_STORE);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            // nothing saved yet
        }
        // slot charges outlive a level, as in the running game; each test starts a fresh game
        PlayerCharacter.slotCharges[1][1] = PlayerCharacter.slotCharges[2][1] = 0;
        java.util.Arrays.fill(MainCanvas.levelStats, 0);
        // the enemies' choices come from Geometry's random numbers: the same for every test
        java.lang.reflect.Field random = Geometry.class.getDeclaredField("rnd");
        random.setAccessible(true);
        ((java.util.Random) random.get(null)).setSeed(1);
        canvas = new MainCanvas();
        canvas.startLevel();
    }

    /** The actor of a record, or null when it is not in play. */
    protected static Actor actorOf(int record) {
        return MainCanvas.slotOf[record] < 0 ? null : MainCanvas.actors[MainCanvas.slotOf[record]];
    }

    /** BulletManager's bullet slots ([23] live, [24] 1 for the player's, [4] angle). */
    protected static short[][] bullets() throws Exception {
        java.lang.reflect.Field field = BulletManager.class.getDeclaredField("bullets");
        field.setAccessible(true);
        return (short[][]) field.get(null);
    }

    /** Takes every enemy and the arena out of play, so no random attack or alarm meets a test. */
    protected static void removeEnemies() {
        for (int i = MainCanvas.firstActor, next; i >= 0; i = next) {
            next = MainCanvas.nextActor[i];
            if (MainCanvas.actors[i] instanceof EnemyAI || SpriteTable.classTypes[MainCanvas.actors[i].classId] == 3) {
                MainCanvas.removeActor(i);
            }
        }
    }

    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.tick();
        }
    }

    /** Holds key bits for n frames, then lets go. */
    protected void hold(int bits, int n) {
        Input.keyDown(bits);
        frames(n);
        Input.keyUp(bits);
        frames(1);
    }

    protected void press(int bits) {
        Input.keyDown(bits);
        Input.keyUp(bits);
        frames(1);
    }
}
