import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the tunes: key k is the MIDI resource /k.mid ('t' the menus, one letter a level).
 */
public final class StateHolder {
    private Player player;

    /**
     * Stops any tune and starts the one of key; force loops it until stopSpeech, else it plays
     * once.
     */
    public final void speak(final String key, final boolean force) throws Exception {
        stopSpeech();
        this.player = Manager.createPlayer(StateHolder.class.getResourceAsStream("/" + key + ".mid"), "audio/midi");
        this.player.setLoopCount(force ? -1 : 1);
        this.player.start();
    }

    public final void stopSpeech() throws Exception {
        final Player p = this.player;
        this.player = null;
        if (p != null) {
            p.stop();
            p.close();
        }
    }
}
