package obvalio.gui;

import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * The actions of a simulator mode: its popup menu and default action for the selected objects, and
 * their enabled state for the document. This base has neither.
 */
public abstract class Actions {
	/** The menu for the selected objects, or null for none. */
	public JPopupMenu getPopupMenu() {
		return null;
	}

	/** The action a double click runs, or null for none. */
	public Action getDefaultAction() {
		return null;
	}

	/** Enables the actions that the document allows. */
	public void updateEnabled(ObvaLioDoc doc) {
	}

	/** The icon at that resource path; null if there is none. */
	public static Icon getIcon(String path) {
		URL url = Actions.class.getClassLoader().getResource(path);
		return url == null ? null : new ImageIcon(url);
	}
}
