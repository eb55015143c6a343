import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the tunes: tune k is the MIDI resource /k.mid ('t' the menus, one letter a level).
 */
public final class StateHolder {
    private Player player;

    /**
     * Stops any tune and starts this one; loop repeats it until stop, else it plays once.
     */
    public final void play(final String tune, final boolean loop) throws Exception {
        stop();
        this.player = Manager.createPlayer(StateHolder.class.getResourceAsStream("/" + tune + ".mid"), "audio/midi");
        this.player.setLoopCount(loop ? -1 : 1);
        this.player.start();
    }

    public final void stop() throws Exception {
        final Player p = this.player;
        this.player = null;
        if (p != null) {
            p.stop();
            p.close();
        }
    }
}
