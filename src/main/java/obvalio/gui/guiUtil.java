package obvalio.gui;

import java.awt.FontMetrics;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import thunderheadeng.gui.SelectableAction;

/**
 * Small GUI helpers.
 */
public class guiUtil {
	/** The icon of that name under obvalio/gui/graphics; null if there is none. */
	public static Icon loadObvalioIcon(String name) {
		URL url = guiUtil.class.getClassLoader().getResource("obvalio/gui/graphics/" + name);
		return url == null ? null : new ImageIcon(url);
	}

	/** The box runs the action and shows its selected state. */
	public static void attachActionListener(AbstractButton box, SelectableAction act) {
		if (box.getAction() != act) box.setAction(act);
		box.setSelected(act.isSelected());
	}

	/** One of the buttons is selected at a time. */
	public static void group(AbstractButton... btns) {
		ButtonGroup g = new ButtonGroup();
		for (AbstractButton b : btns) g.add(b);
	}

	public static String escapeHTML(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The text cut with "..." to fit the button's preferred width. */
	public static String formatText(AbstractButton btn, String txt) {
		FontMetrics fm = btn.getFontMetrics(btn.getFont());
		int w = btn.getPreferredSize().width - btn.getInsets().left - btn.getInsets().right;
		if (fm.stringWidth(txt) <= w) return txt;
		while (txt.length() > 1 && fm.stringWidth(txt + "...") > w) txt = txt.substring(0, txt.length() - 1);
		return txt + "...";
	}
}
