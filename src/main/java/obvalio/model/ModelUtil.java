package obvalio.model;

import obvalio.core.Attributes;

public class ModelUtil {
	public static final String VISIBLE = "Visible";

	/** Objects are shown unless their Visible attribute is false. */
	public static boolean isVisible(Attributes attrs) {
		return attrs.getBoolSafe(VISIBLE, true);
	}
}
