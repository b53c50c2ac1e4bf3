package obvalio.gui;

/** Translation of user-interface text; the program ships English only, so text is returned as is. */
public class Intl {
	public static String intl(String text) {
		return text;
	}
}
