package unnamed;

/**
 * The settings of a match.
 */
public class Setup {

	/** 1 while a match is played, 0 once it is over. */
	public int mode = 0;

	/**
	 * Each call gives Match a new Setup with mode 0.
	 */
	public static void init() {
		Match.settings = new Setup();
	}
}
