package obvalio.gui;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Small GUI helpers.
 */
public class guiUtil {
	/** The icon of that name under obvalio/gui/graphics; null if there is none. */
	public static Icon loadObvalioIcon(String name) {
		URL url = guiUtil.class.getClassLoader().getResource("obvalio/gui/graphics/" + name);
		return url == null ? null : new ImageIcon(url);
	}
}
