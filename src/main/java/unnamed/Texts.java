package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The strings of the chosen language. The file holds the number of languages (byte) and of
 * strings (short), then the strings of each language in turn, written with writeUTF.
 */
public class Texts {

	public static int language = 0;

	/** The number of languages in the file. */
	public static int count = 1;

	private static String strings[] = new String[0];

	public static void read(DataInputStream dis) throws IOException {
		language = dis.readInt();
	}

	public static void write(DataOutputStream dos) throws IOException {
		dos.writeInt(language);
	}

	public static void load(String res) {
		try {
			DataInputStream dis = new DataInputStream(Texts.class.getResourceAsStream(res));
			// MainCanvas cycles the language through this count.
			count = dis.readByte();
			String s[] = new String[dis.readShort()];

			// The languages before the chosen one are read past.
			for (int l = 0; l <= language; l++) {
				for (int i = 0; i < s.length; i++) {
					s[i] = dis.readUTF();
				}
			}

			dis.close();
			strings = s;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String get(int id) {
		// An id past the end gives an empty text.
		return id < strings.length ? strings[id] : "";
	}
}
