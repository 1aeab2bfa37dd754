/*
 * Wraps one looping MIDI Player for a resource under /music, realized and prefetched when built.
 * play does nothing while music is off, and stop rewinds to time 0 so the next play starts from
 * the beginning.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
    public Player player;

    public MidiPlayer(String resourceName) {
		try {
			this.player = Manager.createPlayer( "".getClass().getResourceAsStream("/music" + resourceName), "audio/midi");
			this.player.setLoopCount( -1 );
			this.player.realize();
			this.player.prefetch();
		} catch ( Exception e ) { e.printStackTrace(); }
	}

	public final void play() {
		if (!GameScreen.musicOn) { return; }
		if (this.player == null) { return; }
		try {
			this.player.start();
		}
		catch ( Exception e ) { e.printStackTrace(); }
	}

	public final void stop() {
		if ( this.player == null ) { return; }
		try {
			this.player.setMediaTime( 0L );
			this.player.stop();
		}
		catch ( Exception e ) { e.printStackTrace(); }
	}
}
