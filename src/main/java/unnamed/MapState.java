package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The career: the opponents beaten so far, and whether a career match is under way.
 */
public class MapState {

	/**
	 * level runs from 0 to LEVELS; at LEVELS the career is won.
	 */
	public static final int LEVELS = 5;

	public static int level = 0;

	public static boolean locked = false;

	/**
	 * Reads in the order write writes: level as an int, then locked.
	 */
	public static void read(DataInputStream dis) throws IOException {
		level = dis.readInt();
		locked = dis.readBoolean();
	}

	public static void write(DataOutputStream dos) throws IOException {
		dos.writeInt(level);
		dos.writeBoolean(locked);
	}
}
