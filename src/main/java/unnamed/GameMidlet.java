package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The frame of the game: a thread that loads it, then draws about 20 frames a second until the
 * MIDlet is destroyed.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {

	public static GameMidlet instance = null;

	/** Loading steps done, out of STEPS; the title draws them as a bar. */
	public static int loaded = 0;

	public static final int STEPS = 2;

	private static volatile boolean inTransition = false;

	public long startTime;

	public volatile boolean initialized = false;

	public volatile boolean paused = false;

	private volatile boolean destroyed = false;

	public GameMidlet() {
		// ScreenManager reaches the Display through this, so a screen can be set only once the
		// MIDlet is built.
		instance = this;
	}

	public abstract void initGame();

	public abstract void paintScreen();

	public abstract void savePauseState();

	public abstract void resumeGame();

	public abstract void restoreState();

	public void start() {
		new Thread(this).start();
	}

	/**
	 * No frame is drawn while paused or between beginTransition and endTransition; restoreState
	 * runs once when play goes on after a pause.
	 */
	public void run() {
		initGame();
		initialized = true;
		boolean wasPaused = false;

		while (!destroyed) {
			long frameStart = System.currentTimeMillis();

			try {
				if (paused) {
					wasPaused = true;
				} else if (!inTransition) {
					// restoreState runs on the first frame drawn after a pause, so a transition
					// that is still open delays it.
					if (wasPaused) {
						wasPaused = false;
						restoreState();
					}

					paintScreen();
				}

				// Sleeps what is left of a 50 ms frame, at least 1 ms so the thread always yields:
				// a 30 ms frame sleeps 20, a 70 ms one sleeps 1.
				Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - frameStart)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void loadingStep() {
		loaded++;
		ScreenManager.flush();
	}

	/**
	 * Tells the player which loading step failed.
	 */
	public void showNotify(int step) {
		Display.getDisplay(this).setCurrent(new Alert(Texts.get(MainCanvas.ERROR), Texts.get(MainCanvas.LOAD_FAILED) + " " + step, null, AlertType.ERROR));
	}

	public static void beginTransition() {
		inTransition = true;
	}

	public static void endTransition() {
		inTransition = false;
		// After a transition the whole screen is drawn anew.
		ScreenManager.repaintAll = true;
		ScreenManager.refresh();
	}

	/**
	 * Ends the frame loop; nothing is on show any more.
	 */
	public void destroyApp(boolean unconditional) {
		destroyed = true;
		ScreenManager.current = null;
		notifyDestroyed();
	}
}
