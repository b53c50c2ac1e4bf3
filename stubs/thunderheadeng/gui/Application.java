// Stand-in for the maker's thunderheadeng GUI library: the one application object, its main
// window, its active view and the wait cursor.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Window;

import javax.swing.JFrame;

public abstract class Application {
	private static Application s_app;

	private JFrame d_mainFrame;
	private View d_activeView;
	private int d_waitCount;

	protected Application() {
		s_app = this;
	}

	public static Application getApp() {
		return s_app;
	}

	public JFrame getMainFrame() {
		return d_mainFrame;
	}

	protected void setMainFrame(JFrame frame) {
		d_mainFrame = frame;
	}

	/** The focused frame of this application, else the main window. */
	public JFrame getActiveFrame() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JFrame && w.isActive()) return (JFrame) w;
		}
		return d_mainFrame;
	}

	public View getActiveView() {
		return d_activeView;
	}

	public void setActiveView(View v) {
		d_activeView = v;
	}

	/** Shows the wait cursor; with block set, the main window ignores the mouse meanwhile. */
	public void beginWaitCursor(boolean block) {
		if (d_mainFrame == null) return;
		if (d_waitCount++ == 0) {
			d_mainFrame.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			d_mainFrame.getGlassPane().setVisible(block);
			d_mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	public void endWaitCursor() {
		if (d_mainFrame == null || d_waitCount == 0) return;
		if (--d_waitCount == 0) {
			d_mainFrame.getGlassPane().setVisible(false);
			d_mainFrame.setCursor(Cursor.getDefaultCursor());
		}
	}
}
