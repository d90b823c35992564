/*
 * Draws the title with its loading bar, then the menu pages, and turns keys into menu actions.
 * keyPressed only stores the last key code; updateTitle and updateMenu read and clear it once a
 * frame, and select carries out the chosen item's action through GameApp, MapState, SoundPlayer
 * and Texts. A fixed item's action is the id of its text, while replay slots use WATCH + n or SAVE
 * + n. A name is asked for with a TextBox whose OK command stores it in typed, and the next frame
 * of updateMenu or of Match.update takes it from there. The static fields saveSlot, stateType and
 * themeTrack carry the chosen mode and tune to the rest of the game.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.dorbeno.j2me.game.GameApp;

/**
 * The title and the menu pages. Keys are taken on the game thread, one a frame.
 */
public class MainCanvas extends Canvas implements CommandListener {

	// Ids of the texts in ml.bin; a fixed menu item's action is the id of its text.
	public static final int CAREER = 1, QUICK = 2, MULTI = 3, REPLAYS = 4, HISCORES = 5, OPTIONS = 6, EXIT = 7, CONTINUE = 8,
			NEW_GAME = 9, MUSIC_ON = 10, MUSIC_OFF = 11, BACK = 12, PRESS_KEY = 13, LEVEL = 14, FIGHT = 15, CAREER_WON = 16,
			PLAYER1 = 17, PLAYER2 = 18, CPU = 19, WINS = 20, SAVE_REPLAY = 21, MENU = 22, SAVED = 23, ERROR = 25,
			EMPTY_SLOT = 27, DEMO = 28, NAME = 29, OK = 30, ROUND = 31, LOAD_FAILED = 32, SCORE = 33, KEYS = 34,
			LANGUAGE = 35, TITLE = 36;

	// Actions of the replay slots: watching slot n is WATCH + n, saving to it SAVE + n.
	private static final int WATCH = 100, SAVE = 200;

	/**
	 * The tune showPage starts when another track is playing; showMenu sets it to 0 and showMap to
	 * 2.
	 */
	public static int themeTrack = 0;

	/**
	 * 1 for a career, 0 for quick and multi, set when a mode is chosen.
	 */
	public static int stateType = 0;

	/**
	 * The chosen mode as action - CAREER: 0 career, 1 quick, 2 multi; Match reads 0 as career and
	 * 2 as two players. It is -1 until a mode is chosen.
	 */
	public static int saveSlot = -1;

	/** The name typed in the name box, for the game thread to take. */
	public static volatile String typed = null;

	private int background;

	/**
	 * Until ready is set, the title shows the loading bar and ignores keys.
	 */
	private boolean ready = false;

	/**
	 * Written by keyPressed on the event thread and read by the game thread, hence volatile; 0
	 * means no key, and a later press in the same frame replaces an earlier one.
	 */
	private volatile int key = 0;

	Page page = null;

	private Page menu = null;

	/**
	 * Kept from the choice of a slot until the typed name comes back.
	 */
	private int replaySlot;

	public MainCanvas() {
		setFullScreenMode(true);
	}

	public void setBackground(int color) {
		background = color;
	}

	public void readOptions(DataInputStream dis) throws IOException {
		// Must read exactly what writeOptions writes, in the same order.
		SoundPlayer.musicOn = dis.readBoolean();
	}

	public void writeOptions(DataOutputStream dos) throws IOException {
		dos.writeBoolean(SoundPlayer.musicOn);
	}

	/**
	 * Builds the main menu in the current language.
	 */
	public void loadResources() {
		menu = page(TITLE, new int[] { CAREER, QUICK, MULTI, REPLAYS, HISCORES, OPTIONS, EXIT });
	}

	public void ready() {
		ready = true;
	}

	public void showMenu() {
		themeTrack = 0;
		showPage(menu);
	}

	public void showPage(Page p) {
		page = p;
		ScreenManager.setScreen(this);

		// Paging between menus keeps the tune going instead of starting it again; with music off,
		// playTheme does nothing.
		if (SoundPlayer.currentTrack != themeTrack) {
			SoundPlayer.playTheme(themeTrack);
		}
	}

	public void leave() {
		SoundPlayer.stopAll();
	}

	public void clearKeys() {
		key = 0;
	}

	/**
	 * The title: once loaded, a key opens the menu.
	 */
	public void updateTitle() {
		// The key is not cleared here, so a key pressed during loading opens the menu as soon as
		// loading is done.
		if (ready && key != 0) {
			GameApp.returnToMenu();
		}
	}

	public void updateMenu() {
		int k = key;
		// Clearing at once makes each press act a single time.
		key = 0;

		if (typed != null) {
			int result = GameApp.saveReplay(typed, replaySlot);
			typed = null;
			// The save result picks the text: 0 shows SAVED (id 23), 2 shows id 25, ERROR.
			showPage(page(SAVE_REPLAY, new int[] { SAVED + result, BACK }));
		} else if (k != 0 && page != null) {
			int n = page.items.length;

			switch (getGameAction(k)) {
			case UP:
				// Adding n - 1 keeps the value positive: with 7 items, going up from 0 gives 6.
				page.selected = (page.selected + n - 1) % n;
				break;
			case DOWN:
				page.selected = (page.selected + 1) % n;
				break;
			case FIRE:
				select(page.actions[page.selected]);
				break;
			}
		}
	}

	private void select(int action) {
		// SAVE is tested first, since every save action is also at least WATCH; 203 saves to slot
		// 3.
		if (action >= SAVE) {
			replaySlot = action - SAVE;
			askName();
		} else if (action >= WATCH) {
			if ("EMPTY".equals(GameApp.loadReplayNames()[action - WATCH])) {
				showPage(page(REPLAYS, new int[] { EMPTY_SLOT, BACK }));
			} else {
				GameApp.loadReplay(action - WATCH);
				GameApp.changeState(2);
			}
		}

		// Slot actions are 100 or more and match no case here.
		switch (action) {
		case CAREER:
		case QUICK:
		case MULTI:
			saveSlot = action - CAREER;
			stateType = action == CAREER ? 1 : 0;
			MapState.locked = false;

			if (GameApp.hasSave(saveSlot)) {
				showPage(page(action, new int[] { CONTINUE, NEW_GAME }));
			} else {
				// Without a save, the mode goes straight on as if New game were chosen.
				select(NEW_GAME);
			}
			break;
		case CONTINUE:
		case NEW_GAME:
			if (action == CONTINUE) {
				GameApp.loadSave(saveSlot);
			} else {
				GameApp.deleteSave(saveSlot);
				MapState.level = 0;
			}

			// Only the career opens the map between matches; quick and multi start the match at
			// once.
			if (saveSlot == 0) {
				showMap();
			} else {
				GameApp.changeState(2);
			}
			break;
		case FIGHT:
			// Marks a career match as under way; Match.end clears it.
			MapState.locked = true;
			GameApp.changeState(2);
			break;
		case REPLAYS:
		case SAVE_REPLAY:
			String names[] = GameApp.loadReplayNames();
			int n = action == REPLAYS ? 7 : 6;
			String items[] = new String[n];
			int actions[] = new int[n];

			for (int i = 0; i < 5; i++) {
				items[i] = names[i];
				actions[i] = (action == REPLAYS ? WATCH : SAVE) + i;
			}

			// The save page has no demo: its Back takes that place.
			items[5] = Texts.get(DEMO);
			actions[5] = DEMO;
			items[n - 1] = Texts.get(BACK);
			actions[n - 1] = BACK;
			showPage(new Page(Texts.get(action), items, actions));
			break;
		case DEMO:
			GameApp.loadResourceData("/demo.rpl");
			GameApp.changeState(2);
			break;
		case HISCORES:
			items = new String[13];
			actions = new int[13];

			// A heading and five entries a table, then Back.
			for (int i = 0; i < 13; i++) {
				// i / 6 gives the table and i % 6 - 1 the entry, -1 being its heading; i = 7 gives
				// t = 1, e = 0, the best quick score, and i = 12 is Back.
				int t = i / 6, e = i % 6 - 1;
				items[i] = i == 12 ? Texts.get(BACK) : e < 0 ? Texts.get(CAREER + t) : GameApp.hiscores.names[t][e] + "  " + GameApp.hiscores.scores[t][e];
				// Fire on any line goes back to the menu.
				actions[i] = BACK;
			}

			showPage(new Page(Texts.get(HISCORES), items, actions));
			break;
		case OPTIONS:
		case MUSIC_ON:
		case LANGUAGE:
			// Kept before showPage replaces the page, so after a toggle the cursor stays on that
			// item.
			int selected = page.selected;

			if (action == MUSIC_ON) {
				SoundPlayer.musicOn = !SoundPlayer.musicOn;
				// stopAll sets currentTrack to -1, so showPage below starts the theme again when
				// music was just turned on.
				SoundPlayer.stopAll();
			} else if (action == LANGUAGE) {
				// With two languages, language 1 wraps to 0; the texts are reloaded and the menu
				// rebuilt in the new language.
				Texts.language = (Texts.language + 1) % Texts.count;
				Texts.load("/ml.bin");
				loadResources();
			}

			showPage(new Page(Texts.get(OPTIONS), new String[] { Texts.get(SoundPlayer.musicOn ? MUSIC_ON : MUSIC_OFF), Texts.get(LANGUAGE) + ": " + Texts.get(0), Texts.get(BACK) }, new int[] { MUSIC_ON, LANGUAGE, BACK }));
			page.selected = action == OPTIONS ? 0 : selected;
			break;
		case EXIT:
			GameMidlet.instance.destroyApp(true);
			break;
		case BACK:
		case MENU:
			showMenu();
			break;
		}
	}

	private void showMap() {
		themeTrack = 2;
		// While levels are left the map shows the next level and Fight, otherwise that the career
		// is won.
		Page map = MapState.level < MapState.LEVELS ? page(CAREER, new int[] { LEVEL, FIGHT, BACK }) : page(CAREER, new int[] { CAREER_WON, BACK });
		// At level 1 of 5 this appends " 2/5".
		map.items[0] += MapState.level < MapState.LEVELS ? " " + (MapState.level + 1) + "/" + MapState.LEVELS : "";
		// The cursor starts on Fight, or on Back once the career is won.
		map.selected = 1;
		showPage(map);
	}

	/**
	 * A page of fixed texts, each item acting as its own id.
	 */
	static Page page(int title, int ids[]) {
		String items[] = new String[ids.length];

		for (int i = 0; i < ids.length; i++) {
			items[i] = Texts.get(ids[i]);
		}

		// The ids array becomes the page's actions, so each item acts as its own id.
		return new Page(Texts.get(title), items, ids);
	}

	/**
	 * Shows a box for a name; OK hands it to the game thread through typed.
	 */
	static void askName() {
		// Names are limited to 10 characters.
		TextBox box = new TextBox(Texts.get(NAME), "", 10, TextField.ANY);
		box.addCommand(new Command(Texts.get(OK), Command.OK, 1));
		// The one MainCanvas listens whether the name is asked for by the menu or by Match.
		box.setCommandListener(GameApp.canvas);
		ScreenManager.setScreen(box);
	}

	public void commandAction(Command c, Displayable d) {
		// Runs on the event thread for any command; the game thread acts on typed at its next
		// frame.
		typed = ((TextBox) d).getString();
	}

	protected void keyPressed(int keyCode) {
		key = keyCode;
	}

	protected void paint(Graphics g) {
		int w = ScreenManager.width, h = ScreenManager.height;
		g.setColor(background);
		g.fillRect(0, 0, w, h);
		g.setColor(0);

		if (GameApp.currentState == 0) {
			g.drawString(Texts.get(TITLE), w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);

			if (ready) {
				g.drawString(Texts.get(PRESS_KEY), w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawRect(20, h / 2, w - 40, 10);
				// Multiplying before dividing keeps integer precision: width 240 with 1 of 2 steps
				// fills 100 of 200 pixels.
				g.fillRect(20, h / 2, (w - 40) * GameMidlet.loaded / GameMidlet.STEPS, 10);
			}
		} else if (page != null) {
			g.drawString(page.title, w / 2, 8, Graphics.TOP | Graphics.HCENTER);
			// Lines are at most 22 high and shrink to fit: a 320-high screen with 13 items gives
			// 280 / 13 = 21.
			int lineHeight = Math.min(22, (h - 40) / page.items.length);

			for (int i = 0; i < page.items.length; i++) {
				int y = 34 + i * lineHeight;

				if (i == page.selected) {
					// The selected line is drawn inverted, its text in the background color, and
					// the color is reset after each line.
					g.fillRect(0, y, w, lineHeight);
					g.setColor(background);
				}

				g.drawString(page.items[i], w / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0);
			}
		}
	}
}
