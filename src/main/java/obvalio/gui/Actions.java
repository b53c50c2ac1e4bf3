package obvalio.gui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import obvalio.gui.modelview.IModelView;
import obvalio.gui.modelview.ModelView;
import obvalio.gui.resultsview.ResultsFrame;
import obvalio.gui.resultsview.ResultsView;
import obvalio.results.CanceledException;
import obvalio.results.Data3D;
import obvalio.results.ToughResults;
import thunderheadeng.gui.StatusBarTips;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.nativebuffered.RenderPanel;
import thunderheadeng.scene3d.nativebuffered.nb3dUtil;

/**
 * The actions of a simulator mode: its popup menu and default action for the selected objects, and
 * their enabled state for the document. This base has neither.
 */
public abstract class Actions {
	/** Writes the active view, as shown, to a PNG file the user names. */
	@SuppressWarnings("serial")
	public static final Action SCREENSHOT = new AbstractAction("Screenshot...") {
		public void actionPerformed(ActionEvent e) {
			ObvaLio app = ObvaLio.getApp();
			FilenameManager fnm = app.getFilenameManager();
			fnm.addFileType("png", new ExampleFileFilter("png", "PNG Images (*.png)"));
			String name = fnm.getFilename("png", 0, 1);
			if (name == null) return;
			if (!name.toLowerCase().endsWith(".png")) name += ".png";
			ModelView mv = ((IModelView) app.getActiveView()).getCore();
			Component c = mv.asComponent();
			int w = Math.max(c.getWidth(), 1), h = Math.max(c.getHeight(), 1);
			try {
				nb3dUtil.takeScreenshot(name, w, h, mv.getBackground(), mv.getRenderComp(), List.of((RenderPanel) c),
						List.of(new Rectangle(0, 0, w, h)));
			} catch (IOException x) {
				JOptionPane.showMessageDialog(app.getMainFrame(), "Unable to write " + name + ":\n" + x.getMessage(),
						"Screenshot", JOptionPane.ERROR_MESSAGE);
			}
		}
	};

	/** Opens the 3D Results window on the TOUGH CSV output beside the saved model. */
	@SuppressWarnings("serial")
	public static final Action RESULTS_3D = new ObvaLioResultsAction("3D Results...") {
		protected Window constructFrame(Frame owner) throws CanceledException, IOException {
			ObvaLio app = ObvaLio.getApp();
			ObvaLioDoc doc = app.getDocument();
			String file = app.getFilename();
			if (file == null || doc.getMesh() == null)
				throw new IOException("Save the model with a mesh first; its TOUGH output is read from its folder.");
			Data3D data = ToughResults.read((ToughDoc) doc, file, doc.getMesh());
			guiStatusMessage status = new guiStatusMessage();
			ResultsView view = new ResultsView((IModelView) app.getActiveView(), data, app.getColorManager(), status,
					new StatusBarTips(status), false);
			return new ResultsFrame(view, status);
		}
	};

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

	/** An action whose work is run(). */
	@SuppressWarnings("serial")
	public abstract static class ObvaLioAction extends AbstractAction {
		public ObvaLioAction(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
			run();
		}

		public abstract void run();
	}

	/** An action that opens the results window constructFrame builds; a failure is reported instead, a cancel not. */
	@SuppressWarnings("serial")
	public abstract static class ObvaLioResultsAction extends AbstractAction {
		public ObvaLioResultsAction(String name) {
			super(name);
		}

		public ObvaLioResultsAction(String name, Icon icon) {
			super(name, icon);
		}

		protected abstract Window constructFrame(Frame owner) throws CanceledException, IOException;

		public void actionPerformed(ActionEvent e) {
			Frame owner = ObvaLio.getApp().getMainFrame();
			try {
				Window w = constructFrame(owner);
				w.setLocationRelativeTo(owner);
				w.setVisible(true);
			} catch (CanceledException x) {
				// cancelled: nothing to report
			} catch (IOException x) {
				JOptionPane.showMessageDialog(owner, x.getMessage(), (String) getValue(NAME), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
