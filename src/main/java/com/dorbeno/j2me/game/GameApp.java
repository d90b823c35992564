/*
 * Runs the game's MIDlet. It drives a three-state loop (0 title, 1 menu, 2 match) through
 * changeState and paintScreen, and handles pausing and resuming of music. It keeps locale texts,
 * options, high scores, per-mode saves and replays in MIDP record stores. Each single-value store
 * is written by deleting it, reopening it and adding one record, so that record gets id 1, which
 * is the id every loader reads back. The static fields are shared between the lifecycle callbacks
 * and the save and load helpers, so initGame must run before the load helpers that use canvas,
 * hiscores or match.
 */
package com.dorbeno.j2me.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.GameMidlet;
import unnamed.HiscoreTable;
import unnamed.MainCanvas;
import unnamed.MapState;
import unnamed.Match;
import unnamed.Page;
import unnamed.ScreenManager;
import unnamed.Setup;
import unnamed.SoundPlayer;
import unnamed.Texts;

public class GameApp extends GameMidlet {

	/**
	 * Record-store names indexed by mode; hasSave, deleteSave, loadSave and MainCanvas.saveSlot
	 * all use these indices 0 to 2.
	 */
	public static final String MODE_NAMES[] = { "career", "quick", "multi" };
	public static Match match = null;

	public static MainCanvas canvas = null;

	public static HiscoreTable hiscores = null;
	/**
	 * Holds 0, 1 or 2; changeState sets it, and paintScreen and the leave step of changeState
	 * dispatch on it.
	 */
	public static int currentState = 0;
	/**
	 * -1 means no track was captured; savePauseState sets it and restoreState clears it back to
	 * -1.
	 */
	public static int lastTrack = -1;
	/**
	 * Loaded through SoundPlayer.load in initGame and again in resumeGame, because savePauseState
	 * stops all sound.
	 */
	public static final String SOUND_FILES[] = { "/menu.mid", "/versus.mid", "/bar.mid", "/alleffects.amr" };

	public static final String PRELOADED_SOUNDS[] = { "/alleffects.amr" };

	/**
	 * Paired by index with DEFAULT_SCORES, so "LYNCH" starts with 5000 and "RANA" with 1000.
	 */
	private static final String DEFAULT_NAMES[] = { "LYNCH", "DAWSON", "KEMPY", "HARPER", "RANA" };

	private static final int DEFAULT_SCORES[] = { 5000, 4000, 3000, 2000, 1000 };

	/**
	 * startApp is called again after each pause, so this flag limits the canvas and screen setup
	 * to the first call.
	 */
	public static boolean started = false;

	/**
	 * Track kept across several pauses; it is written only while canResume is true, and
	 * restoreState sets canResume back to true once it has replayed it.
	 */
	public static int savedTrack = -1;

	public static boolean canResume = true;

	/**
	 * Reads saved texts from record 1 of "locale" and then loads "/ml.bin". On a first run,
	 * openStore creates an empty store and getRecord(1) throws; that exception is caught, so the
	 * constructor never fails here.
	 */
	public GameApp() {
		try {
			RecordStore rs = openStore("locale");

			if (rs != null) {
				ByteArrayInputStream bis = null;
				DataInputStream dis = null;

				try {
					byte[] data = rs.getRecord(1);
					bis = new ByteArrayInputStream(data);
					dis = new DataInputStream(bis);
					Texts.read(dis);
				} catch (Exception ex) {
					rs.closeRecordStore();
				} finally {
					try {
						bis.close();
						dis.close();
					} catch (Exception e) {
					}
				}

				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}

		Texts.load("/ml.bin");
	}

	/**
	 * Opens with create set to true, so a missing store is made empty rather than reported;
	 * callers must still check for null, which any RecordStoreException yields.
	 */
	public static synchronized RecordStore openStore(String s) {
		try {
			return RecordStore.openRecordStore(s, true);
		} catch (RecordStoreException e) {
			return null;
		}
	}

	public static synchronized void deleteStore(String s) {
		try {
			RecordStore.deleteRecordStore(s);
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Opens with create set to false, so a missing store throws and gives false, and no store is
	 * created as a side effect.
	 */
	public static synchronized boolean storeExists(String s) {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(s, false);

			if (rs == null)
				return false;

			rs.closeRecordStore();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The table is filled with defaults first so it is usable even if loadHiscores later finds no
	 * saved record. Options are read into the canvas before canvas.loadResources, and match is
	 * built before loadHiscores runs.
	 */
	public void initGame() {

		try {
			hiscores = new HiscoreTable(2);

			hiscores.reset(1, DEFAULT_NAMES, DEFAULT_SCORES);

		} catch (Exception e) {
			e.printStackTrace();

			showNotify(2);
		}

		try {
			SoundPlayer.load(0, SOUND_FILES);

			loadingStep();

		} catch (Exception e) {
			e.printStackTrace();

			showNotify(2);
		}

		try {
			RecordStore rs = openStore("options");

			if (rs != null) {
				ByteArrayInputStream bis = null;
				DataInputStream dis = null;

				try {
					byte[] data = rs.getRecord(1);
					bis = new ByteArrayInputStream(data);
					dis = new DataInputStream(bis);
					canvas.readOptions(dis);
				} catch (Exception ex) {
					rs.closeRecordStore();
				} finally {
					try {
						bis.close();
						dis.close();
					} catch (Exception e) {
					}
				}

				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}

		try {
			canvas.loadResources();
		} catch (Exception e) {
			e.printStackTrace();

			showNotify(1);
		}

		loadingStep();
		canvas.ready();

		try {
			match = new Match();
		} catch (Exception e) {
			e.printStackTrace();

			showNotify(3);
		}

		loadHiscores();
	}

	/**
	 * Both helpers go to state 1 first, so the menu theme starts and keys are cleared before the
	 * menu or page is shown.
	 */
	public static void returnToMenu() {
		changeState(1);
		canvas.showMenu();
	}

	public static void setScreen(Page screen) {
		changeState(1);
		canvas.showPage(screen);
	}

	/**
	 * Leaves the current state and enters the given one.
	 */
	public static void changeState(int newState) {

		// The old state's leave call happens between beginTransition and endTransition while
		// currentState still holds the old value. Assigning currentState earlier would make the
		// leave switch act on the new state.
		beginTransition();

		switch (currentState) {
		case 0:
			break;
		case 1:
			canvas.leave();
			break;
		case 2:
			match.leave();
			break;
		}

		endTransition();

		currentState = newState;

		switch (currentState) {
		case 0:
			ScreenManager.setScreen(canvas);
			break;
		case 1:
			ScreenManager.setScreen(canvas);
			SoundPlayer.playTheme(MainCanvas.themeTrack);

			canvas.clearKeys();
			break;
		// Entering a match forces the mode to 1 and the frame count to 0, then sets up and starts
		// a round before the match becomes the screen. It is resumed only after it has been made
		// current.
		case 2:
			match.prepare();

			ScreenManager.repaintAll = true;
			Match.settings.mode = 1;
			Match.frameCount = 0;
			match.reset();
			match.setupRound();
			match.begin();
			ScreenManager.setScreen(match);
			match.resume();
			break;
		}
	}

	/**
	 * Called for each frame; it advances only the object belonging to the current state and then
	 * flushes the screen manager.
	 */
	public void paintScreen() {
		switch (currentState) {
		case 0:
			canvas.updateTitle();
			break;
		case 1:
			canvas.updateMenu();
			break;
		case 2:
			match.update();
			break;
		}

		ScreenManager.flush();
	}

	public void startApp() throws MIDletStateChangeException {

		// On the first call this creates the canvas, fixes the screen at 240 by 320 and calls
		// start(). On later calls it reloads high scores once initialized and resumes if a pause
		// is pending.
		if (!started) {
			started = true;
			canvas = new MainCanvas();
			canvas.setBackground(0xFFFFFF);
			startTime = System.currentTimeMillis();
			Setup.init();
			ScreenManager.setSize(240, 320);
			start();
			ScreenManager.setScreen(canvas);
		}

		if (initialized) {
			loadHiscores();
		}

		if (paused) {
			resumeGame();
		}
	}

	public void pauseApp() {
		savePauseState();
	}

	/**
	 * Remembers the current music track, stops the sound and marks the game as
	 * paused.
	 */
	public void savePauseState() {
		// The track is captured only on the first pause, so a second pauseApp before a resume
		// keeps the original lastTrack. paused is still set in every case.
		if (!paused) {
			try {
				lastTrack = SoundPlayer.currentTrack;

				if (SoundPlayer.musicOn && GameApp.canResume) {
					GameApp.savedTrack = lastTrack;
					GameApp.canResume = false;
				}

				SoundPlayer.stopAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		paused = true;
	}

	/**
	 * Clears paused, forces a full repaint and reloads the sounds. It does not replay music;
	 * restoreState handles that.
	 */
	public void resumeGame() {
		if (paused) {
			paused = false;
			ScreenManager.repaintAll = true;
			ScreenManager.refresh();

			SoundPlayer.load(0, SOUND_FILES);
		}
	}

	/**
	 * A match resumes itself; otherwise the track from the pause is replayed, or savedTrack
	 * if lastTrack was already cleared. lastTrack is cleared at the end so the same track is
	 * not restored twice.
	 */
	public void restoreState() {
		if (ScreenManager.current == match) {
			match.resume();
		} else if (lastTrack != -1) {
			SoundPlayer.play(0, lastTrack, true, 0);
		} else if (lastTrack == -1) {
			if (SoundPlayer.musicOn) {
				SoundPlayer.play(0, GameApp.savedTrack, true, 0);
				GameApp.canResume = true;
			}
		}

		lastTrack = -1;
	}

	/**
	 * Sound is stopped before saving, and nothing is saved when initialization never finished.
	 */
	public void destroyApp(boolean force) {
		try {
			if (initialized) {
				SoundPlayer.stopAll();
				saveAll();
			}

			super.destroyApp(force);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A leading int selects the format: 1 means MapState follows, and any other value means match
	 * data. writeState writes the same layout, so the two must stay in step.
	 */
	public static void readState(DataInputStream dis) {
		try {
			MainCanvas.stateType = dis.readInt();

			if (MainCanvas.stateType == 1) {
				MapState.read(dis);
			} else {
				match.readState(dis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeState(DataOutputStream dos) {
		try {
			dos.writeInt(MainCanvas.stateType);

			if (MainCanvas.stateType == 1) {
				MapState.write(dos);
			} else {
				match.writeState(dos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Behaves like storeExists but looks the name up by mode; an index outside 0 to 2 throws
	 * inside the try and gives false.
	 */
	public static boolean hasSave(int mode) {
		try {
			RecordStore rs = RecordStore.openRecordStore(MODE_NAMES[mode], false);

			if (rs == null) {
				return false;
			}

			rs.closeRecordStore();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * -1 means no slot and is ignored.
	 */
	public static void deleteSave(int mode) {
		if (mode != -1) {
			deleteStore(MODE_NAMES[mode]);
		}
	}

	/**
	 * Reads record 1 of the mode's store. Because openStore creates a missing store, calling this
	 * with no save present leaves an empty store and never reaches readState.
	 */
	public static void loadSave(int mode) {
		if (mode == -1) {
			return;
		}

		try {
			RecordStore rs = openStore(MODE_NAMES[mode]);

			if (rs != null) {
				ByteArrayInputStream bis = null;
				DataInputStream dis = null;
				try {
					byte[] data = rs.getRecord(1);
					bis = new ByteArrayInputStream(data);
					dis = new DataInputStream(bis);
					readState(dis);
				} catch (Exception ex) {
					rs.closeRecordStore();
				} finally {
					try {
						bis.close();
						dis.close();
					} catch (Exception e) {
					}
				}
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Overwrites the default table with record 1 of "hiscore". An exception that reaches the outer
	 * catch resets the table to the defaults. The replay stores are then rebuilt if either of them
	 * is missing.
	 */
	public static void loadHiscores() {
		try {
			RecordStore rs = openStore("hiscore");

			if (rs != null) {
				ByteArrayInputStream bis = null;
				DataInputStream dis = null;

				try {
					byte[] data = rs.getRecord(1);
					bis = new ByteArrayInputStream(data);
					dis = new DataInputStream(bis);
					hiscores.read(dis);
				} catch (Exception ex) {
					rs.closeRecordStore();
				} finally {
					try {
						bis.close();
						dis.close();
					} catch (Exception e) {
					}
				}

				rs.closeRecordStore();
			}

		} catch (Exception e) {
			e.printStackTrace();

			hiscores.reset(1, DEFAULT_NAMES, DEFAULT_SCORES);
		}

		if (!storeExists("replay") || !storeExists("replay_names")) {
			resetReplays();
		}
	}

	/**
	 * Recreates the replay stores, filled with empty placeholder records.
	 */
	public static void resetReplays() {
		// Each store is deleted on its own, so the second deletion still runs when the first store
		// is missing.
		try {
			deleteStore("replay");
			deleteStore("replay_names");
		} catch (Exception e) {
		}

		try {
			RecordStore rs1 = openStore("replay");
			RecordStore rs2 = openStore("replay_names");

			String emptyName = "EMPTY";

			// Fresh stores number records from 1, so this yields name ids 1 to 5 and replay ids 1
			// to 12. saveReplay relies on these because setRecord only replaces existing records.
			for (int i = 0; i < 5; ++i) {
				rs2.addRecord(emptyName.getBytes(), 0, emptyName.length());
			}

			for (int i = 0; i < 12; ++i) {
				rs1.addRecord(emptyName.getBytes(), 0, emptyName.length());
			}

			rs1.closeRecordStore();
			rs2.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 0 on success, 1 if the store is full, 2 on other errors and 3 if
	 * there is no replay to save.
	 */
	public static int saveReplay(String name, int where) {
		if (Match.replayData == null) {
			return 3;
		}

		RecordStore rsReplays = openStore("replay");
		RecordStore rsNames = openStore("replay_names");

		if ((rsReplays == null) || (rsNames == null)) {
			return 2;
		}

		// Stays 2 for any failure other than a full store.
		int result = 2;

		try {
			byte[] replay = Match.getReplayBytes();
			// Slot where maps to record where + 1, so where must be between 0 and 11. For example,
			// where 6 writes replay record 7.
			rsReplays.setRecord(where + 1, replay, 0, replay.length);

			// Only the first five slots carry a name. Slot 6 from the example above stores its
			// replay with no name.
			if (where < 5) {
				rsNames.setRecord(where + 1, name.getBytes("UTF-8"), 0, name.getBytes("UTF-8").length);
			}

			rsReplays.closeRecordStore();
			rsNames.closeRecordStore();

			return 0;
		} catch (RecordStoreFullException e) {
			result = 1;
		} catch (Exception e) {
		}

		try {
			rsReplays.closeRecordStore();
			rsNames.closeRecordStore();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Reads replay record where + 1 into Match. It returns false only when an exception escapes
	 * the inner handler.
	 */
	public static boolean loadReplay(int where) {
		RecordStore rsReplays = openStore("replay");

		try {
			ByteArrayInputStream bis = null;
			DataInputStream dis = null;
			try {
				byte[] data = rsReplays.getRecord(where + 1);
				bis = new ByteArrayInputStream(data);
				dis = new DataInputStream(bis);
				Match.loadReplay(dis);
			} catch (Exception ex) {
				rsReplays.closeRecordStore();
			} finally {
				try {
					bis.close();
					dis.close();
				} catch (Exception e) {
				}
			}

			rsReplays.closeRecordStore();

			return true;
		} catch (Exception ex2) {
			return false;
		}
	}

	/**
	 * Loads a replay bundled as a resource instead of from a record store; a missing resource
	 * gives false before any parsing.
	 */
	public static boolean loadResourceData(String res) {
		InputStream resStream = GameMidlet.instance.getClass().getResourceAsStream(res);

		if (resStream == null) {
			return false;
		}

		DataInputStream resDis = new DataInputStream(resStream);

		try {
			Match.loadReplay(resDis);

			return true;
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
	}

	public static String[] loadReplayNames() {
		RecordStore rs = openStore("replay_names");

		if (rs != null) {
			String ret[];

			try {
				if (rs.getNumRecords() <= 0) {
					rs.closeRecordStore();

					return null;
				}

				// Entry i - 1 holds record i, which assumes ids run contiguously from 1 as
				// resetReplays creates them. The method returns null for an empty or unreadable
				// store.
				ret = new String[rs.getNumRecords()];

				for (int i = 1; i <= rs.getNumRecords(); i++) {
					byte rec[] = rs.getRecord(i);
					ret[i - 1] = new String(rec, "UTF-8");
				}

				rs.closeRecordStore();

				return ret;
			} catch (Exception e) {
			}
		}

		return null;
	}

	/**
	 * Rewrites the locale texts and options every time. The current mode save is rewritten only
	 * when a slot is set and the match is finished or the map is unlocked, and high scores only
	 * when the table is marked changed.
	 */
	public static void saveProgress() {

		deleteStore("locale");

		try {
			RecordStore rs = openStore("locale");

			if (rs != null) {
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;

				try {
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);
					Texts.write(dos);

					byte[] data = bos.toByteArray();
					rs.addRecord(data, 0, data.length);
				} finally {
					try {
						bos.close();
						dos.close();
					} catch (Exception e) {
					}
				}

				rs.closeRecordStore();
			}

		} catch (Exception ex) {
		}

		// -1 means no save slot is active, so the per-mode store is left untouched.
		if (MainCanvas.saveSlot != -1) {
			if (Match.isFinished() || (!MapState.locked)) {
				deleteStore(MODE_NAMES[MainCanvas.saveSlot]);

				try {
					RecordStore rs = openStore(MODE_NAMES[MainCanvas.saveSlot]);

					if (rs != null) {
						ByteArrayOutputStream bos = null;
						DataOutputStream dos = null;

						try {
							bos = new ByteArrayOutputStream();
							dos = new DataOutputStream(bos);
							writeState(dos);

							byte[] data = bos.toByteArray();
							rs.addRecord(data, 0, data.length);
						} finally {
							try {
								bos.close();
								dos.close();
							} catch (Exception e) {
							}
						}

						rs.closeRecordStore();
					}

				} catch (Exception ex) {
				}
			}
		}

		if (HiscoreTable.changed) {
			deleteStore("hiscore");

			try {
				RecordStore rs = openStore("hiscore");

				if (rs != null) {
					ByteArrayOutputStream bos = null;
					DataOutputStream dos = null;

					try {
						bos = new ByteArrayOutputStream();
						dos = new DataOutputStream(bos);
						hiscores.write(dos);

						byte[] data = bos.toByteArray();
						rs.addRecord(data, 0, data.length);
					} finally {
						try {
							bos.close();
							dos.close();
						} catch (Exception e) {
						}
					}

					rs.closeRecordStore();
				}

			} catch (Exception ex) {
			}
		}

		deleteStore("options");

		try {
			RecordStore rs = openStore("options");

			if (rs != null) {
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;

				try {
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);
					canvas.writeOptions(dos);

					byte[] data = bos.toByteArray();
					rs.addRecord(data, 0, data.length);
				} finally {
					try {
						bos.close();
						dos.close();
					} catch (Exception e) {
					}
				}

				rs.closeRecordStore();
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Saves the same things as saveProgress except the per-mode save. destroyApp calls it while
	 * the app is shutting down.
	 */
	public static void saveAll() {

		deleteStore("locale");

		try {
			RecordStore rs = openStore("locale");

			if (rs != null) {
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;

				try {
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);

					Texts.write(dos);

					byte[] data = bos.toByteArray();
					rs.addRecord(data, 0, data.length);
				} finally {
					try {
						bos.close();
						dos.close();
					} catch (Exception e) {
					}
				}

				rs.closeRecordStore();
			}

		} catch (Exception ex) {
		}

		deleteStore("options");

		try {
			RecordStore rs = openStore("options");

			if (rs != null) {
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;

				try {
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);
					canvas.writeOptions(dos);

					byte[] data = bos.toByteArray();
					rs.addRecord(data, 0, data.length);
				} finally {
					try {
						bos.close();
						dos.close();
					} catch (Exception e) {
					}
				}

				rs.closeRecordStore();
			}

		} catch (Exception ex) {
		}

		if (HiscoreTable.changed) {
			deleteStore("hiscore");

			try {
				RecordStore rs = openStore("hiscore");

				if (rs != null) {
					ByteArrayOutputStream bos = null;
					DataOutputStream dos = null;

					try {
						bos = new ByteArrayOutputStream();
						dos = new DataOutputStream(bos);

						hiscores.write(dos);

						byte[] data = bos.toByteArray();
						rs.addRecord(data, 0, data.length);
					} finally {
						try {
							bos.close();
							dos.close();
						} catch (Exception e) {
						}
					}

					rs.closeRecordStore();
				}

			} catch (Exception ex) {
			}
		}
	}
}
