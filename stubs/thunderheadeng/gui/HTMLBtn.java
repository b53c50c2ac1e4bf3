// Stand-in for the maker's thunderheadeng GUI library: a button showing HTML text.
package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.JButton;

@SuppressWarnings("serial")
public class HTMLBtn extends JButton {
	private boolean d_wrap = true;
	private int d_width = -1;

	public HTMLBtn(String html) {
		setText(html);
	}

	/** With wrap off the text stays on one line. */
	public void setWrapEnabled(boolean wrap) {
		d_wrap = wrap;
		setText(getText());
	}

	public void setPreferredWidth(int w) {
		d_width = w;
		revalidate();
	}

	@Override
	public void setText(String html) {
		String body = html == null ? "" : html.replaceFirst("^<html>(<nobr>)?", "");
		super.setText("<html>" + (d_wrap ? "" : "<nobr>") + body);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (d_width >= 0) d.width = d_width;
		return d;
	}
}
