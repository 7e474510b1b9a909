/*
 * Stops and closes the shared Player, ignoring a failing stop, then clears the field so a repeat
 * call returns at once.
 */
package unnamed;

import javax.microedition.media.Player;

/**
 * Holds the MMAPI Player that is playing, if there is one.
 */
public class AudioManager {
    private static Player player;

    public static void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        player.close();
        player = null;
    }
}
