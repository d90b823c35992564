package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tables of five scores, best first, one a mode (0 career, 1 quick).
 */
public class HiscoreTable {

	/** Set once an entry has been added. */
	public static boolean changed = false;

	public String names[][];

	public int scores[][];

	public HiscoreTable(int tables) {
		names = new String[tables][5];
		scores = new int[tables][5];

		for (int t = 0; t < tables; t++) {
			for (int i = 0; i < 5; i++) {
				names[t][i] = "---";
			}
		}
	}

	/**
	 * n and s need at least five entries each.
	 */
	public void reset(int table, String n[], int s[]) {
		System.arraycopy(n, 0, names[table], 0, 5);
		System.arraycopy(s, 0, scores[table], 0, 5);
	}

	/**
	 * Reads in the order write writes: table by table, five name and score pairs. The number of
	 * tables comes from the constructor, not the stream.
	 */
	public void read(DataInputStream dis) throws IOException {
		for (int t = 0; t < names.length; t++) {
			for (int i = 0; i < 5; i++) {
				names[t][i] = dis.readUTF();
				scores[t][i] = dis.readInt();
			}
		}
	}

	public void write(DataOutputStream dos) throws IOException {
		for (int t = 0; t < names.length; t++) {
			for (int i = 0; i < 5; i++) {
				dos.writeUTF(names[t][i]);
				dos.writeInt(scores[t][i]);
			}
		}
	}

	/**
	 * The place the score would take in the table, or -1 when it does not beat the last entry.
	 */
	public int rank(int table, int score) {
		for (int i = 0; i < 5; i++) {
			// Strictly greater, so a score equal to an entry goes below it, and one equal to the
			// last entry is not added.
			if (score > scores[table][i]) {
				return i;
			}
		}

		return -1;
	}

	public void add(int table, int score, String name) {
		int r = rank(table, score);

		if (r >= 0) {
			// Moves the entries from r on down a place; the last one drops out.
			for (int i = 4; i > r; i--) {
				names[table][i] = names[table][i - 1];
				scores[table][i] = scores[table][i - 1];
			}

			names[table][r] = name;
			scores[table][r] = score;
			changed = true;
		}
	}
}
