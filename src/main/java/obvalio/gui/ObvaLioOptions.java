package obvalio.gui;

/**
 * The simulator modes the program runs in.
 */
public class ObvaLioOptions {
	public static final int TETRAD = 0;
	public static final int TOUGH = 1;
	public static final int ITOUGH2 = 2;

	private static final String[] NAMES = {"TETRAD", "TOUGH", "iTOUGH2"};

	/** The name of a mode: "TETRAD", "TOUGH" or "iTOUGH2". */
	public static String getLicenseName(int mode) {
		return NAMES[mode];
	}

	/** The mode of a name given on the command line, case ignored; -1 if there is none. */
	public static int getMode(String name) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(name)) return i;
		}
		return -1;
	}
}
