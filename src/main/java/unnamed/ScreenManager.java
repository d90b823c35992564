package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Keeps the screen on show and paints it.
 */
public class ScreenManager {

	public static Displayable current = null;

	/** Set when the whole screen is to be drawn anew; the canvases draw it whole on every paint. */
	public static boolean repaintAll = true;

	/**
	 * Sizes used until setSize is called.
	 */
	public static int width = 240;

	public static int height = 320;

	public static void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public static void setScreen(Displayable screen) {
		current = screen;
		// Needs GameMidlet.instance, so it works only once the MIDlet is built.
		Display.getDisplay(GameMidlet.instance).setCurrent(screen);
	}

	public static void refresh() {
		if (current instanceof Canvas) {
			((Canvas) current).repaint();
		}
	}

	/**
	 * Paints the current screen now.
	 */
	public static void flush() {
		// Only a canvas is painted here; other screens are left to the system.
		if (current instanceof Canvas) {
			refresh();
			((Canvas) current).serviceRepaints();
		}
	}
}
