package obvalio.gui.resultsview;

import java.util.Locale;
import java.util.function.Function;

/**
 * Number and name formatting for the results exports.
 */
public class ExportUtil {
	/**
	 * A value in scientific notation with 7 significant digits, the same in every locale: "1.234568E+05".
	 * The upper-case E sends it through ResultsView.formatScientific, not formatDecimal.
	 */
	public static final Function<Double, String> fmtEn = v -> String.format(Locale.ENGLISH, "%.6E", v);

	private ExportUtil() {
	}

	/** A variable name for a plain-text header: "<html>FLOF(x) per m<sup>2</sup>" gives "FLOF(x) per m^2". */
	public static String fixHtmlSup(String name) {
		return name.replaceAll("(?i)<sup>(.*?)</sup>", "^$1").replaceAll("<[^>]*>", "").trim();
	}
}
