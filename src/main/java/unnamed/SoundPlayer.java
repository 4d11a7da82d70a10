/*
 * Plays one WAV clip from /sound at a time through MMAPI, with the given loop count.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the clips in /sound through MMAPI.
 */
public final class SoundPlayer {
    public static Player current;

    public static void playSound(String name, int loops) {
        try {
            // Closing the previous player first stops its clip and frees it before the next one is
            // created.
            if (current != null) {
                current.close();
            }
            current = Manager.createPlayer(Resources.openResource(SoundPlayer.class, "/sound/" + name + ".wav"), "audio/x-wav");
            current.setLoopCount(loops);
            current.start();
        } catch (Exception e) {
            System.out.println("sound " + name + ": " + e);
        }
    }
}
