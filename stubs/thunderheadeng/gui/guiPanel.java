// Stand-in for the maker's thunderheadeng GUI library: a panel that tracks whether it was modified
// and validates the value fields and panels it holds.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.table.guiTable;

@SuppressWarnings("serial")
public class guiPanel extends JPanel {
	private boolean d_modified;
	private Cursor d_oldCursor;

	public guiPanel() {}

	public guiPanel(LayoutManager layout) {
		super(layout);
	}

	/** Tells the panels holding a changed component that they are modified. */
	public static class Comm {
		public void touch(Component c) {
			for (Component p = c; p != null; p = p.getParent())
				if (p instanceof guiPanel) ((guiPanel) p).d_modified = true;
		}
	}

	private static final Comm COMM = new Comm();

	public Comm getComm() {
		return COMM;
	}

	/** True once this panel or a panel it holds was modified. */
	public boolean isModified() {
		return d_modified || anyModified(this);
	}

	private static boolean anyModified(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof guiPanel ? ((guiPanel) k).isModified() : k instanceof Container && anyModified((Container) k))
				return true;
		}
		return false;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}

	/** Checks the visible fields, tables and panels held (on every tab), stopping at the first invalid one. */
	public boolean validateData(boolean showMessages, boolean focusOnError) {
		return validateAll(this, showMessages, focusOnError);
	}

	static boolean validateAll(Container c, boolean showMessages, boolean focusOnError) {
		for (Component k : c.getComponents()) {
			if (!k.isVisible() && !(c instanceof JTabbedPane)) continue;
			boolean ok = k instanceof guiPanel ? ((guiPanel) k).validateData(showMessages, focusOnError)
					: k instanceof ValueField ? ((ValueField<?>) k).validateData(showMessages, focusOnError)
					: k instanceof guiDoubleField ? ((guiDoubleField) k).validateData(showMessages, focusOnError)
					: k instanceof guiTable ? ((guiTable) k).validateData(showMessages, focusOnError)
					: !(k instanceof Container) || validateAll((Container) k, showMessages, focusOnError);
			if (!ok) return false;
		}
		return true;
	}

	public void beginWaitCursor(boolean wait) {
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w == null || !wait) return;
		d_oldCursor = w.getCursor();
		w.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void endWaitCursor() {
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w != null && d_oldCursor != null) w.setCursor(d_oldCursor);
		d_oldCursor = null;
	}
}
