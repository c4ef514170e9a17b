/*
 * Plays MIDI tracks from resources through one static Player shared by all instances. Each play
 * tears down the previous player and builds a new one. getPlayerState reports -1 when there is no
 * player, 1 while it is started and 2 otherwise.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {

    private static Player player;
    private static int previousTrack;
    private static int requestedTrack;

    public static int currentTrack;
    public static boolean enabled;

    private MidiPlayer() {
    }
    public MidiPlayer(int type) {
        previousTrack = -1;
        requestedTrack = -1;
    }
    public void play(int trackNum, int loop) {
        if (!enabled) {
            return;
        }
        // stop() always sets player to null, so the creation branch below runs on every call.
        stop();
        currentTrack = trackNum;
        try {
            if (player == null) {
                // Track numbers map to root resources, so track 3 loads /3.mid.
                player = Manager.createPlayer(".".getClass().getResourceAsStream("/" + trackNum + ".mid"), "audio/midi");
                player.setLoopCount(loop);
                player.realize();
                player.prefetch();
            }
            player.start();
        } catch (Exception ex) {
            System.out.println("" + ex);
        }
    }
    public void setPaused(boolean pause) {
        // Stops the track whatever the flag says; a later play builds a new player, which starts
        // the track from its beginning.
        stop();
    }
    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }
    public int getPlayerState() {
        if(player==null) {
            return -1;
        }
        else if(player.getState()==Player.STARTED) {
            return 1;
        }
        else {
            return 2;
        }
    }
}
