package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.game.GameApp;

/**
 * An arm-wrestling versus of rounds; the first side to win two rounds wins the match. All moves
 * once a frame from the keys of that frame and a Random seeded per match, so the seed and the keys
 * replay the same match.
 */
public class Match extends Canvas {

	public static Setup settings = null;

	public static int frameCount = 0;

	/** The last match left: its head, then the keys of each frame. */
	public static byte replayData[] = null;

	// A loaded replay, played back by the next match instead of the keys.
	private static int replayHead[] = null;

	private static byte replayKeys[] = null;

	// Key bits of a frame.
	private static final int PUSH1 = 1, PUSH2 = 2, QUIT = 4;

	// Phases of a round.
	private static final int READY = 0, FIGHT = 1, OVER = 2, ENDED = 3;

	/** The seed, the players (1 or 2), the computer's strength, the rounds won by each side and the score at the start. */
	private int head[];

	private int wins[] = new int[2];

	private int score, position, phase, timer, roundWinner;

	private volatile int pending;

	private boolean restored = false, watching = false;

	private byte keys[];

	private Random random;

	private ByteArrayOutputStream record;

	public Match() {
		setFullScreenMode(true);
	}

	public static byte[] getReplayBytes() {
		return replayData;
	}

	public static void loadReplay(DataInputStream dis) throws IOException {
		// Six ints, laid out as head.
		int h[] = new int[6];

		for (int i = 0; i < h.length; i++) {
			h[i] = dis.readInt();
		}

		byte k[] = new byte[dis.readInt()];
		dis.readFully(k);
		// Set only once the whole replay has been read, so a failed read leaves the one loaded
		// before.
		replayHead = h;
		replayKeys = k;
	}

	public static boolean isFinished() {
		return settings.mode != 1;
	}

	/**
	 * Starts a new match, unless one restored by readState is still under way, or plays back a
	 * loaded replay.
	 */
	public void prepare() {
		watching = replayKeys != null;

		if (watching) {
			head = replayHead;
			keys = replayKeys;
			// Cleared so a loaded replay plays back once; the next match is played from the keys.
			replayKeys = null;
		} else {
			// A restored match goes on unless it had already been decided; anything else starts at
			// 0:0.
			if (!restored || wins[0] == 2 || wins[1] == 2) {
				wins[0] = wins[1] = score = 0;
			}

			// The computer's strength is its chance in percent to push in a frame: the career
			// gives 15 + 6 a level (level 2 gives 27), the rest 27. Only multi has two players.
			head = new int[] { (int) System.currentTimeMillis(), MainCanvas.saveSlot == 2 ? 2 : 1, MainCanvas.saveSlot == 0 ? 15 + 6 * MapState.level : 27, wins[0], wins[1], score };
		}

		// A new match and a watched one both take the standing from head, so a replay starts where
		// it was recorded.
		wins[0] = head[3];
		wins[1] = head[4];
		score = head[5];
		restored = false;
		// Seeded from head, so the computer's pushes come out the same on playback.
		random = new Random(head[0]);
		record = new ByteArrayOutputStream();
	}

	public void reset() {
		pending = 0;
	}

	public void setupRound() {
		position = 0;
		timer = 0;
		phase = READY;
	}

	public void begin() {
		SoundPlayer.playTheme(1);
	}

	public void resume() {
		pending = 0;

		if (SoundPlayer.currentTrack != 1) {
			begin();
		}
	}

	public void leave() {
		SoundPlayer.stopAll();
		// Replay layout, as loadReplay reads it: six head ints, the key count, then one byte a
		// frame.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			for (int i = 0; i < head.length; i++) {
				dos.writeInt(head[i]);
			}

			dos.writeInt(record.size());
			dos.write(record.toByteArray());
		} catch (IOException e) {
		}

		replayData = bos.toByteArray();
	}

	public void update() {
		if (phase == ENDED) {
			// Waits for the name of a new hiscore.
			if (MainCanvas.typed != null) {
				GameApp.hiscores.add(MainCanvas.saveSlot == 0 ? 0 : 1, score, MainCanvas.typed);
				MainCanvas.typed = null;
				finish();
			}

			return;
		}

		int k = pending;
		pending = 0;

		// Quit is taken from the live keys before any recorded ones, so it also leaves a replay,
		// and it is never recorded. Progress is saved only for a played match.
		if ((k & QUIT) != 0) {
			if (!watching) {
				GameApp.saveProgress();
			}

			GameApp.returnToMenu();
			return;
		}

		if (watching) {
			// Keys are indexed by frameCount, so it must count from 0 at the start of the match.
			// Frames past the end get no key.
			k = frameCount < keys.length ? keys[frameCount] : 0;
		}

		// Every frame writes one byte, READY and OVER ones too, so playback lines up frame for
		// frame.
		record.write(k);
		frameCount++;
		timer++;

		// READY lasts 30 frames and OVER 40; at 50 ms a frame that is 1.5 s and 2 s.
		if (phase == READY && timer == 30) {
			phase = FIGHT;
			timer = 0;
		} else if (phase == FIGHT) {
			if ((k & PUSH1) != 0) {
				// 13 unanswered pushes win a round: 13 * 8 = 104.
				position += 8;
			}

			// The Random is drawn only here, once a FIGHT frame, and only when the computer plays;
			// that order must hold for replays to match.
			if (head[1] == 2 ? (k & PUSH2) != 0 : random.nextInt(100) < head[2]) {
				position -= 8;
			}

			if (position >= 100 || position <= -100) {
				roundWinner = position > 0 ? 0 : 1;
				wins[roundWinner]++;

				if (roundWinner == 0) {
					// A faster win scores more: 100 frames give 3000 - 1000 = 2000, and 250 or
					// more give 500.
					score += Math.max(500, 3000 - 10 * timer);
				}

				phase = OVER;
				timer = 0;
				SoundPlayer.play(0, 3, false, 0);
			}
		} else if (phase == OVER && timer == 40) {
			if (wins[0] < 2 && wins[1] < 2) {
				setupRound();
			} else {
				end();
			}
		}
	}

	/**
	 * A win in the career beats the next opponent; a score good enough for the table of its mode
	 * asks for a name first. A replay being watched changes nothing.
	 */
	private void end() {
		phase = ENDED;
		// mode 0 makes isFinished true.
		settings.mode = 0;

		if (!watching) {
			if (MainCanvas.saveSlot == 0) {
				if (wins[0] == 2) {
					MapState.level++;
				}

				MapState.locked = false;
			}

			// Only single-player matches enter a table: career to table 0, quick to 1.
			if (head[1] == 1 && GameApp.hiscores.rank(MainCanvas.saveSlot == 0 ? 0 : 1, score) >= 0) {
				MainCanvas.askName();
				return;
			}
		}

		finish();
	}

	private void finish() {
		if (!watching) {
			GameApp.saveProgress();
		}

		Page results = MainCanvas.page(MainCanvas.SCORE, new int[] { MainCanvas.SCORE, MainCanvas.SAVE_REPLAY, MainCanvas.MENU });
		results.title = winner() + " " + wins[0] + ":" + wins[1];
		results.items[0] += " " + score;
		results.selected = 1;
		GameApp.setScreen(results);
	}

	/**
	 * The side that won the last round, and so the match once it is over.
	 */
	private String winner() {
		return Texts.get(roundWinner == 0 ? MainCanvas.PLAYER1 : head[1] == 2 ? MainCanvas.PLAYER2 : MainCanvas.CPU) + " " + Texts.get(MainCanvas.WINS);
	}

	public void readState(DataInputStream dis) throws IOException {
		wins[0] = dis.readInt();
		wins[1] = dis.readInt();
		score = dis.readInt();
		restored = true;
	}

	public void writeState(DataOutputStream dos) throws IOException {
		dos.writeInt(wins[0]);
		dos.writeInt(wins[1]);
		dos.writeInt(score);
	}

	protected void keyPressed(int keyCode) {
		// Bits are ORed, so every key of a frame counts: 0 quits, 3 pushes for player 2, 1 or fire
		// for player 1.
		pending |= keyCode == KEY_NUM0 ? QUIT : keyCode == KEY_NUM3 ? PUSH2 : keyCode == KEY_NUM1 || getGameAction(keyCode) == FIRE ? PUSH1 : 0;
	}

	protected void paint(Graphics g) {
		// Position -100 to 100 maps to within 20 px of the edges: 240 wide and position 50 gives
		// 120 + 50 * 100 / 100 = 170.
		int w = ScreenManager.width, h = ScreenManager.height, x = w / 2 + position * (w / 2 - 20) / 100;
		g.setColor(0x402010);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.drawString(Texts.get(MainCanvas.PLAYER1) + "  " + wins[0], 4, 4, Graphics.TOP | Graphics.LEFT);
		g.drawString(wins[1] + "  " + Texts.get(head[1] == 2 ? MainCanvas.PLAYER2 : MainCanvas.CPU), w - 4, 4, Graphics.TOP | Graphics.RIGHT);
		g.drawString(phase == READY ? Texts.get(MainCanvas.ROUND) + " " + (wins[0] + wins[1] + 1) : phase == FIGHT ? Texts.get(MainCanvas.KEYS) : winner(), w / 2, h / 4, Graphics.TOP | Graphics.HCENTER);
		g.drawString(Texts.get(MainCanvas.SCORE) + " " + score, w / 2, h - 30, Graphics.TOP | Graphics.HCENTER);

		// The two arms meet at the hands, which move towards the side that is losing the round.
		g.setColor(0x3060FF);
		g.fillRect(10, h / 2 - 5, x - 10, 10);
		g.setColor(0xFF3030);
		g.fillRect(x, h / 2 - 5, w - 10 - x, 10);
		g.setColor(0xFFE0C0);
		g.fillArc(x - 12, h / 2 - 12, 24, 24, 0, 360);
	}
}
