package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the tunes and effects through MMAPI, one Player a track; a file the phone cannot play is
 * left out.
 */
public class SoundPlayer {

	/** The tune playing, -1 for none. */
	public static int currentTrack = -1;

	public static boolean musicOn = true;

	/**
	 * One bank, so bank must be 0.
	 */
	private static Player banks[][] = new Player[1][];

	public static void load(int bank, String files[]) {
		// The old players are stopped and closed before the new ones are made.
		stopAll();
		Player players[] = banks[bank];

		for (int i = 0; players != null && i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
			}
		}

		players = new Player[files.length];

		for (int i = 0; i < files.length; i++) {
			try {
				// .amr files play as AMR, all others as MIDI; a file that fails stays null, and
				// play skips it.
				players[i] = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(files[i]), files[i].endsWith(".amr") ? "audio/amr" : "audio/midi");
				players[i].realize();
			} catch (Exception e) {
			}
		}

		banks[bank] = players;
	}

	public static void playTheme(int track) {
		if (musicOn) {
			play(0, track, true, 0);
		}
	}

	/**
	 * A looped track is a tune and stops the others; from is the media time to start at.
	 */
	public static void play(int bank, int track, boolean loop, int from) {
		// A negative track or a missing player does nothing.
		if (track < 0 || banks[bank] == null || banks[bank][track] == null) {
			return;
		}

		Player player = banks[bank][track];

		try {
			if (loop) {
				stopAll();
				currentTrack = track;
			}

			// MMAPI lets the loop count be set only on a stopped player; stopping also restarts an
			// effect that is playing.
			player.stop();
			player.setLoopCount(loop ? -1 : 1);
			player.setMediaTime(from);
			player.start();
		} catch (Exception e) {
		}
	}

	public static void stopAll() {
		currentTrack = -1;

		for (int b = 0; b < banks.length; b++) {
			for (int i = 0; banks[b] != null && i < banks[b].length; i++) {
				try {
					banks[b][i].stop();
				} catch (Exception e) {
				}
			}
		}
	}
}
