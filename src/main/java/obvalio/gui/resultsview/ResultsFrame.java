/*
 * Builds the 3D Results window around a ResultsView: menus made from the view's Actions, the view
 * in the centre and the status line below. Each menu item is registered with the status-line tips
 * using its action's long description. The File menu is kept in a field so rebuildFileMenu can
 * refill it when the actions change. The View menu offers vector items that depend on whether the
 * mesh is a MeshVoronoi. Both the window's close box and the Close item close the view and then
 * dispose the frame.
 */
package obvalio.gui.resultsview;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import obvalio.gui.ObvaLio;
import obvalio.mesh.MeshVoronoi;
import thunderheadeng.gui.StatusBarTips;
import thunderheadeng.gui.guiStatusMessage;

/**
 * The 3D Results window: a ResultsView with its status line and the menus of its Actions.
 * Closing it closes the view, which keeps its settings for the next opening.
 */
@SuppressWarnings("serial")
public class ResultsFrame extends JFrame {
	private final ResultsView d_view;
	private final StatusBarTips d_tips;
	private final JMenu d_file = new JMenu("File");

	/** status: the status line the view was made with. */
	public ResultsFrame(ResultsView view, guiStatusMessage status) {
		super("3D Results");
		d_view = view;
		// Tips attached to each menu item below are shown on this same status line.
		d_tips = new StatusBarTips(status);
		Actions a = view.getActions();
		JMenuBar bar = new JMenuBar();
		d_file.setMnemonic('F');
		bar.add(d_file);
		rebuildFileMenu();

		JMenu show = new JMenu("View");
		show.setMnemonic('V');
		show.add(item(a.RESET_VIEW));
		show.addSeparator();
		for (Action t : new Action[] {a.getShowGrid(), a.getShowGridOutline(), a.getShowColorblockPlots(),
			a.getShowIsoSurfaces(), a.getShowSlicePlanes(), a.getColorSliceByCells(), a.SHOW_WELLS})
			show.add(check(t));
		show.addSeparator();
		// Voronoi meshes get their own vector toggle and two vector-mode items; other meshes get
		// the plain vector toggle.
		if (view.getMesh() instanceof MeshVoronoi) {
			show.add(check(a.getShowVectorsVoronoi()));
			show.add(tip(new JRadioButtonMenuItem(a.getVoronoiVectorModeSingle()), a.getVoronoiVectorModeSingle()));
			show.add(tip(new JRadioButtonMenuItem(a.getVoronoiVectorModeMulti()), a.getVoronoiVectorModeMulti()));
		} else {
			show.add(check(a.getShowVectors()));
		}
		bar.add(show);

		JMenu props = new JMenu("Properties");
		props.setMnemonic('P');
		props.add(item(a.getEditScalarRanges()));
		props.add(item(a.getEditSlicePlanes()));
		props.add(item(a.getEditVectors()));
		bar.add(props);
		setJMenuBar(bar);

		getContentPane().add(view.asComponent(), BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);
		// Closing is routed through close so the view is closed before the frame is disposed.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		setSize(1100, 750);
		// the view fills its control panel from the results before its deferred start restores the settings
		view.update(ObvaLio.document());
	}

	/** The File menu from the Actions as they are now (Line Plot appears once it can be made). */
	public void rebuildFileMenu() {
		Actions a = d_view.getActions();
		// The menu is emptied first so repeated calls do not pile up duplicate items.
		d_file.removeAll();
		d_file.add(item(a.getExportData()));
		d_file.add(item(a.getExportVtu()));
		d_file.add(item(a.getExportVtuVectors()));
		d_file.add(item(a.getExportTecScalars()));
		d_file.add(item(a.getOutputVectors()));
		d_file.addSeparator();
		d_file.add(item(a.getImportVtpPathlines()));
		d_file.add(item(a.getRemoveVtpPathlines()));
		// A null Line Plot action leaves out both this separator and the item.
		if (a.getLinePlot() != null) {
			d_file.addSeparator();
			d_file.add(item(a.getLinePlot()));
		}
		d_file.addSeparator();
		JMenu save = new JMenu("Save Data Settings"), load = new JMenu("Load Data Settings");
		// Both submenus get the same four numbered slots, 1 to 4.
		for (int i = 1; i <= 4; i++) {
			save.add(item(a.getSaveResultsConfiguration(i)));
			load.add(item(a.getLoadResultsConfiguration(i)));
		}
		d_file.add(save);
		d_file.add(load);
		d_file.addSeparator();
		d_file.add(item(a.getOutputImage()));
		d_file.addSeparator();
		// Close is built here rather than taken from the Actions, so it gets no tip.
		d_file.add(new JMenuItem(new AbstractAction("Close") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				close();
			}
		}));
	}

	private void close() {
		d_view.close();
		dispose();
	}

	private JMenuItem item(Action a) {
		return tip(new JMenuItem(a), a);
	}

	private JMenuItem check(Action a) {
		return tip(new JCheckBoxMenuItem(a), a);
	}

	private JMenuItem tip(JMenuItem m, Action a) {
		// The tip text is the action's LONG_DESCRIPTION, cast to String.
		d_tips.addTrigger(m, (String) a.getValue(Action.LONG_DESCRIPTION));
		return m;
	}
}
