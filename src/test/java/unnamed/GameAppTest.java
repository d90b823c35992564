/*
 * Runs the real GameApp in MicroEmulator without a window, with one in-memory record store manager
 * that outlives restarts, so options, saves, hiscores and replays can be checked after the MIDlet
 * is started again. After loading, the MIDlet's own frame thread is paused and every frame is run
 * by the test calling paintScreen, so keys and frames line up the same way on every run. pick,
 * play and enterName drive the menu, a match and the name box one frame at a time.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

import com.dorbeno.j2me.game.GameApp;

/**
 * Plays the game as the phone starts it, in MicroEmulator without a window; the test draws the
 * frames itself.
 */
public class GameAppTest {

	/**
	 * Match reads KEY_NUM1 as player 1's push and KEY_NUM3 as player 2's; NONE is a press of
	 * neither, nor of 0, which quits.
	 */
	private static final int P1 = Canvas.KEY_NUM1, P2 = Canvas.KEY_NUM3, NONE = Canvas.KEY_NUM9;

	/**
	 * JUnit makes a new test object for each test, so only restarts within one test share these
	 * stores.
	 */
	private MemoryRecordStoreManager stores = new MemoryRecordStoreManager();

	private GameApp app;

	/** Starts the MIDlet in a new phone that keeps the record stores, and opens the menu. */
	private void start() throws Exception {
		// These statics outlive a MIDlet instance in the same JVM, so each start sets them back.
		GameApp.started = false;
		GameApp.currentState = 0;
		GameMidlet.loaded = 0;
		Texts.language = 0;
		SoundPlayer.musicOn = true;
		MapState.level = 0;
		// Headless keeps its emulator in a private field, reached here by reflection.
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common phone = (Common) emulator.get(new Headless());
		phone.initParams(new ArrayList(Arrays.asList("--appclassloader", "system", "--resizableDevice", "240", "320", GameApp.class.getName())), null, J2SEDevice.class);
		phone.setRecordStoreManager(stores);
		phone.initMIDlet(true);
		app = (GameApp) GameMidlet.instance;

		// Waits for initGame on the frame thread to finish.
		while (!app.initialized) {
			Thread.sleep(10);
		}

		// After pausing, the sleep lets the 50 ms frame in progress end, so from then on only the
		// test's paintScreen calls run frames.
		app.paused = true;
		Thread.sleep(100);
		// Fire on the loaded title, then one frame to open the menu.
		GameApp.canvas.keyPressed(GameApp.canvas.getKeyCode(Canvas.FIRE));
		app.paintScreen();
	}

	private void restart() throws Exception {
		app.destroyApp(true);
		start();
	}

	/** Chooses the item of the page that starts the action. */
	private void pick(int action) {
		Page page = GameApp.canvas.page;

		// Selects the last item with that action, then presses Fire for one frame.
		for (int i = 0; i < page.actions.length; i++) {
			if (page.actions[i] == action) {
				page.selected = i;
			}
		}

		GameApp.canvas.keyPressed(GameApp.canvas.getKeyCode(Canvas.FIRE));
		app.paintScreen();
	}

	/** Plays until the match is over or quit at frame quitAt: key1 every frame, key2 every other. */
	private void play(int key1, int key2, int quitAt) {
		// Both presses of a frame add to the same keys, so play(P2, P1, 0) pushes for both players
		// on even frames, which cancel out, and only for player 2 on odd ones.
		for (int f = 1; ScreenManager.current == GameApp.match; f++) {
			GameApp.match.keyPressed(key1);
			GameApp.match.keyPressed(f % 2 == 0 ? key2 : key1);

			if (f == quitAt) {
				// Match checks the quit bit before the frame's pushes, saves progress and goes
				// back to the menu.
				GameApp.match.keyPressed(Canvas.KEY_NUM0);
			}

			app.paintScreen();
		}
	}

	private void enterName(String name) {
		TextBox box = (TextBox) ScreenManager.current;
		box.setString(name);
		// commandAction does not look at the command, so null is enough.
		GameApp.canvas.commandAction(null, box);
		app.paintScreen();
	}

	private String title() {
		return GameApp.canvas.page.title;
	}

	@Before
	public void setUp() throws Exception {
		start();
	}

	@After
	public void tearDown() {
		app.destroyApp(true);
	}

	@Test
	public void startShowsTheMenuWithItsTune() {
		assertEquals(GameMidlet.STEPS, GameMidlet.loaded);
		assertEquals(1, GameApp.currentState);
		assertEquals("Career", GameApp.canvas.page.items[0]);
		assertEquals(0, SoundPlayer.currentTrack);
	}

	@Test
	public void optionsAreKeptAfterExit() throws Exception {
		pick(MainCanvas.OPTIONS);
		pick(MainCanvas.MUSIC_ON);
		assertEquals(-1, SoundPlayer.currentTrack);
		pick(MainCanvas.LANGUAGE);
		pick(MainCanvas.BACK);
		assertEquals("Karriere", GameApp.canvas.page.items[0]);
		pick(MainCanvas.EXIT);
		start();
		assertFalse(SoundPlayer.musicOn);
		assertEquals("Karriere", GameApp.canvas.page.items[0]);
	}

	@Test
	public void pauseStopsTheTuneAndResumeGoesOn() throws Exception {
		MainCanvas canvas = GameApp.canvas;
		app.paused = false;
		app.pauseApp();
		assertEquals(-1, SoundPlayer.currentTrack);
		app.startApp();
		Thread.sleep(300);
		assertSame(canvas, GameApp.canvas);
		assertEquals(0, SoundPlayer.currentTrack);
	}

	@Test
	public void quickMatchLostEntersNoHiscore() {
		pick(MainCanvas.QUICK);
		assertEquals(1, SoundPlayer.currentTrack);
		play(NONE, NONE, 0);
		assertEquals("CPU wins 0:2", title());
		// A loss leaves the last quick entry at 1000.
		assertEquals(1000, GameApp.hiscores.scores[1][4]);
	}

	@Test
	public void multiMatchIsWonByPlayer2() {
		pick(MainCanvas.MULTI);
		play(P2, P1, 0);
		assertEquals("Player 2 wins 0:2", title());
	}

	@Test
	public void quitMatchGoesOnAfterRestart() throws Exception {
		pick(MainCanvas.QUICK);
		// By frame 100 player 1 has won the first round, so the continued match ends 1:2 and its
		// score asks for a name.
		play(P1, NONE, 100);
		assertEquals(1, GameApp.currentState);
		restart();
		pick(MainCanvas.QUICK);
		pick(MainCanvas.CONTINUE);
		play(NONE, NONE, 0);
		enterName("BOB");
		assertEquals("CPU wins 1:2", title());
	}

	@Test
	public void quickWinEntersHiscoreKeptAfterRestart() throws Exception {
		pick(MainCanvas.QUICK);
		play(P1, NONE, 0);
		enterName("ALICE");
		assertTrue(title().startsWith("Player 1 wins 2:0"));
		restart();
		pick(MainCanvas.HISCORES);
		// Item 7 is the first entry of the quick table, after the career heading, five entries and
		// the quick heading.
		assertTrue(GameApp.canvas.page.items[7].startsWith("ALICE"));
	}

	@Test
	public void careerWinRaisesTheLevelKeptAfterRestart() throws Exception {
		pick(MainCanvas.CAREER);
		pick(MainCanvas.FIGHT);
		assertTrue(MapState.locked);
		play(P1, NONE, 0);
		enterName("CAREER");
		assertEquals(1, MapState.level);
		restart();
		pick(MainCanvas.CAREER);
		pick(MainCanvas.CONTINUE);
		// Level 1 is shown as the second of five.
		assertEquals("Level 2/5", GameApp.canvas.page.items[0]);
	}

	@Test
	public void quitCareerMatchKeepsTheSaveFromBefore() throws Exception {
		MainCanvas.saveSlot = 0;
		MainCanvas.stateType = 1;
		MapState.level = 3;
		GameApp.saveProgress();
		pick(MainCanvas.CAREER);
		pick(MainCanvas.CONTINUE);
		pick(MainCanvas.FIGHT);
		// Quitting at frame 10, still before the fight, keeps level 3, shown as 4/5.
		play(P1, NONE, 10);
		pick(MainCanvas.CAREER);
		pick(MainCanvas.CONTINUE);
		assertEquals("Level 4/5", GameApp.canvas.page.items[0]);
		assertFalse(MapState.locked);
	}

	@Test
	public void savedReplayPlaysBackTheSameMatch() throws Exception {
		pick(MainCanvas.QUICK);
		play(NONE, P1, 0);
		enterName("ALICE");
		String result = title() + GameApp.canvas.page.items[0];
		pick(MainCanvas.SAVE_REPLAY);
		// 200 is SAVE + 0, the first slot; 100 below is WATCH + 0.
		pick(200);
		enterName("BEST");
		assertEquals("Saved", GameApp.canvas.page.items[0]);
		restart();
		pick(MainCanvas.REPLAYS);
		assertEquals("BEST", GameApp.canvas.page.items[0]);
		pick(100);
		play(NONE, NONE, 0);
		// The same seed and keys must give the same winner, rounds and score.
		assertEquals(result, title() + GameApp.canvas.page.items[0]);
	}

	@Test
	public void replaysPageHasEmptySlotsAndTheDemo() {
		pick(MainCanvas.REPLAYS);
		// 101 is WATCH + 1, a slot never saved to.
		pick(101);
		assertEquals("Empty slot", GameApp.canvas.page.items[0]);
		pick(MainCanvas.BACK);
		pick(MainCanvas.REPLAYS);
		pick(MainCanvas.DEMO);
		play(NONE, NONE, 0);
		assertEquals("Player 1 wins 2:1", title());
		GameApp.deleteStore("replay_names");
		assertFalse("reading the names leaves their store open", GameApp.storeExists("replay_names"));
	}

	@Test
	public void saveReplayTellsWhatWentWrong() {
		Match.replayData = null;
		// With no match left the result is 3; a slot past the five gives 2.
		assertEquals(3, GameApp.saveReplay("A", 0));
		Match.replayData = new byte[1];
		assertEquals(2, GameApp.saveReplay("A", 12));
	}
}
