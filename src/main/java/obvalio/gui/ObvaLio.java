/*
 * Starts the program in one simulator mode and owns its single document, view, event hub and file
 * name. main picks the mode and an optional file and builds everything on the event thread.
 * newDocument picks the document class by mode. setDocument is where a document is swapped in: it
 * detaches the tree, clears the modified mark and posts DOC_CHANGED. Models are written and read
 * with Java object serialization, and New, Open and Exit first go through checkSaveFile. An
 * observer on the hub refreshes which mode actions are enabled.
 */
package obvalio.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.TreeModel;

import obvalio.itough.iTOUGHDoc;
import obvalio.gui.modelview.ModelView;
import obvalio.value.ValueConst;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.StatusBarTips;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;

/**
 * The program: ObvaLio [TETRAD|TOUGH|iTOUGH2] [model file]. TOUGH is the mode when none is given.
 */
public class ObvaLio extends Application {
	/** Event keys: an object's selection or visibility changed; the document was replaced. */
	public static final String SELECTION = "Selection";
	public static final String VISIBILITY = "Visibility";
	public static final String DOC_CHANGED = "DocChanged";

	/**
	 * Fixed at start; it chooses the document class, the menus and whether the tree is shown.
	 */
	private final int d_mode;
	private final FilenameManager d_fnm = new FilenameManager();
	private final JLabel d_status = new JLabel(" ");
	private ObvaLioDoc d_doc;
	private final Events d_events = new Events();
	/**
	 * Starts with no model; TreeViewTough fills it in the TOUGH modes.
	 */
	private final JTree d_tree = new JTree((TreeModel) null);
	private TreeView d_treeView;
	private final ObvaLioColors d_colors = new ObvaLioColors();
	private ModelView d_view;

	public ObvaLio(int mode) {
		d_mode = mode;
		d_fnm.addFileType("sim", new ExampleFileFilter("obv", "ObvaLio model files"));
		d_doc = newDocument();

		JFrame frame = new JFrame();
		setMainFrame(frame);
		// Closing is left to the listener, so exit can ask to save and keep the window open on
		// Cancel.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		d_view = new ModelView(null, d_colors, false, null);
		setActiveView(d_view);
		d_view.setDocument(d_doc);
		d_view.update(d_doc);
		frame.setJMenuBar(createMenuBar());
		JPanel center = new JPanel(new BorderLayout());
		center.add(d_view.asComponent());
		// Only the TOUGH modes get the model tree, which sits left of the view in a split pane.
		if (d_mode != ObvaLioOptions.TETRAD) {
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(d_tree), center);
			split.setDividerLocation(220);
			center = new JPanel(new BorderLayout());
			center.add(split);
			showTree();
		}
		frame.getContentPane().add(center, BorderLayout.CENTER);
		d_status.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		frame.getContentPane().add(d_status, BorderLayout.SOUTH);
		frame.setSize(1000, 700);
		updateStatusBar();
	}

	public static void main(String[] args) {
		int i = 0;
		int mode = ObvaLioOptions.TOUGH;
		// The first argument is taken as the mode only when getMode gives zero or more for it; i
		// then moves past it, so both "TETRAD m.obv" and "m.obv" find the file.
		if (args.length > 0 && ObvaLioOptions.getMode(args[0]) >= 0) mode = ObvaLioOptions.getMode(args[i++]);
		final int theMode = mode;
		final String file = args.length > i ? args[i] : null;
		SwingUtilities.invokeLater(() -> {
			// an exception that reaches the event thread is shown over the main window
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> JOptionPane.showMessageDialog(
					getApp().getMainFrame(), e.getMessage() != null ? e.getMessage() : e.toString(), Version.APP_NAME,
					JOptionPane.ERROR_MESSAGE));
			ObvaLio app = new ObvaLio(theMode);
			app.getMainFrame().setLocationRelativeTo(null);
			app.getMainFrame().setVisible(true);
			// The file is opened only after the frame is visible, so a read error's dialog has a
			// shown parent.
			if (file != null) app.openFile(file);
		});
	}

	// ---- The application and its document ----

	public static ObvaLio getApp() {
		return (ObvaLio) Application.getApp();
	}

	public static ObvaLio instance() {
		return getApp();
	}

	public static ObvaLioDoc document() {
		return getApp().getDocument();
	}

	public ObvaLioDoc getDocument() {
		return d_doc;
	}

	public int getSimulatorMode() {
		return d_mode;
	}

	/** The program's colours. */
	public ObvaLioColors getColorManager() {
		return d_colors;
	}

	public FilenameManager getFilenameManager() {
		return d_fnm;
	}

	/** The model file, or null for a new model. */
	public String getFilename() {
		return d_fnm.getFilename("sim");
	}

	/**
	 * A file opened later must be of exactly this class, so the mode also fixes which saved models
	 * can be read.
	 */
	private ObvaLioDoc newDocument() {
		switch (d_mode) {
		case ObvaLioOptions.TETRAD: return new TetradDoc();
		case ObvaLioOptions.ITOUGH2: return new iTOUGHDoc();
		default: return new ToughDoc();
		}
	}

	protected void setDocument(ObvaLioDoc doc, String filename) {
		// The outgoing document's selection is cleared and the tree view is detached from it
		// before the swap; the tree is then rebuilt for the new document.
		d_doc.getSelection().clear();
		if (d_treeView != null) d_doc.removeView(d_treeView);
		d_doc = doc;
		d_fnm.setFilename("sim", filename);
		// The mark is cleared before the status bar update so the title shows no "*"; DOC_CHANGED
		// is posted last, once the new document is in place.
		doc.clearModified();
		updateStatusBar();
		if (d_treeView != null) showTree();
		doc.updateViews();
		d_events.changed(this, DOC_CHANGED);
	}

	/** Shows the document in the model tree (TOUGH modes). */
	private void showTree() {
		if (d_treeView != null) d_treeView.close();
		d_treeView = new TreeViewTough((ToughDoc) d_doc, d_tree);
		d_doc.addView(d_treeView);
	}

	// ---- Events ----

	/** The hub that observers register with and changes are posted to. */
	public Events getEvents() {
		return d_events;
	}

	/** Holds back events until the matching resumeEvents, then posts them as one batch. */
	public void pauseEvents() {
		d_events.pause();
	}

	public void resumeEvents() {
		d_events.resume();
	}

	public void updateStatusBar() {
		String file = getFilename();
		getMainFrame().setTitle(Version.BASE_TITLE + " " + ObvaLioOptions.getLicenseName(d_mode) + " - "
				+ (file == null ? "Untitled" : new File(file).getName()) + (d_doc.isModified() ? " *" : ""));
		d_status.setText(ObvaLioOptions.getLicenseName(d_mode) + (d_doc.isModified() ? "   Modified" : ""));
	}

	// ---- File commands ----

	/**
	 * Asks to save a modified model before it is lost: Yes saves and goes on, No goes on, and
	 * Cancel (offered when canCancel is set) returns false.
	 */
	public boolean checkSaveFile(boolean canCancel) {
		if (!d_doc.isModified()) return true;
		// Yes returns what save gives, so a failed or cancelled save also stops the caller; No
		// goes on; Cancel, or closing the dialog, returns false.
		int ret = JOptionPane.showConfirmDialog(getMainFrame(), "Save changes to the model?", Version.APP_NAME,
				canCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION);
		if (ret == JOptionPane.YES_OPTION) return save();
		return ret == JOptionPane.NO_OPTION;
	}

	/** Asks for the new model's boundary: x and y extents, top and bottom elevation. */
	public void newFile() {
		if (!checkSaveFile(true)) return;
		String[] labels = {"X min", "X max", "Y min", "Y max", "Top elevation", "Bottom elevation"};
		JTextField[] fields = new JTextField[labels.length];
		// These defaults fill the fields; validateData overwrites them in place, so after OK v
		// holds the entered numbers.
		double[] v = {0, 1000, 0, 1000, 0, -100};
		guiDialog dlg = new guiDialog(getMainFrame(), "New Model Boundary", guiDialog.OK | guiDialog.CANCEL) {
			protected boolean validateData() {
				try {
					for (int i = 0; i < v.length; i++) v[i] = Double.parseDouble(fields[i].getText().trim());
				} catch (NumberFormatException e) {
					showInvalidEntryMessage(this, "Enter a number in each field.");
					return false;
				}
				// The ranges are strict: an equal min and max, or a top equal to the bottom, is
				// refused. The default top of 0 and bottom of -100 pass.
				if (v[1] > v[0] && v[3] > v[2] && v[4] > v[5]) return true;
				showInvalidEntryMessage(this, "Each max must exceed its min, and the top the bottom.");
				return false;
			}
		};
		dlg.getDialogPane().setLayout(new java.awt.GridBagLayout());
		for (int i = 0; i < labels.length; i++) {
			fields[i] = new JTextField(Double.toString(v[i]), 10);
			fields[i].setName(labels[i]);
			GridBagUtil.add(dlg.getDialogPane(), new JLabel(labels[i] + ":"), 0, i, 1, 1, 2, 0, 2, 6);
			GridBagUtil.add(dlg.getDialogPane(), fields[i], 1, i, 1, 1, 2, 0, 2, 0);
		}
		if (dlg.doModal() != guiDialog.OK) return;
		ObvaLioDoc doc = newDocument();
		// setBoundary takes x min, y min, x max, y max, then the top and bottom as constant
		// values; the new document has no file name.
		doc.getModelMgr().setBoundary(v[0], v[2], v[1], v[3], new ValueConst(v[4]), new ValueConst(v[5]));
		setDocument(doc, null);
	}

	public void open() {
		if (!checkSaveFile(true)) return;
		String old = getFilename(); // the chooser binds its choice: a failed read puts it back
		String name = d_fnm.getFilename("sim", 0, 0);
		if (name != null && !openFile(name)) d_fnm.setFilename("sim", old);
	}

	/** Reads the model file; a file of another mode or an unreadable one is reported. */
	public boolean openFile(String name) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(name))) {
			Object doc = in.readObject();
			// The classes must match exactly, compared with a fresh document of this mode; a
			// mismatch is thrown as an IOException so that it shares the error report below.
			if (doc.getClass() != newDocument().getClass())
				throw new IOException("The file is not a " + ObvaLioOptions.getLicenseName(d_mode) + " model.");
			setDocument((ObvaLioDoc) doc, name);
			return true;
		} catch (IOException | ClassNotFoundException e) {
			JOptionPane.showMessageDialog(getMainFrame(), "Unable to open " + name + ":\n" + e.getMessage(),
					"Open", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	public boolean save() {
		String name = getFilename();
		return name == null ? saveAs() : saveFile(name);
	}

	public boolean saveAs() {
		String old = getFilename();
		String name = d_fnm.getFilename("sim", 0, 1);
		// On Cancel or a failed write the previous name is restored.
		if (name != null && saveFile(name)) return true;
		d_fnm.setFilename("sim", old);
		return false;
	}

	private boolean saveFile(String name) {
		// The whole document is serialized; only after a good write does the name change and the
		// modified mark clear.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(name))) {
			out.writeObject(d_doc);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(getMainFrame(), "Unable to save " + name + ":\n" + e.getMessage(),
					"Save", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		d_fnm.setFilename("sim", name);
		d_doc.clearModified();
		return true;
	}

	public void exit() {
		if (!checkSaveFile(true)) return;
		getMainFrame().dispose();
		System.exit(0);
	}

	// ---- Menus ----

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		file.setMnemonic(KeyEvent.VK_F);
		file.add(cmd("New", this::newFile));
		file.add(cmd("Open...", this::open));
		file.add(cmd("Save", this::save));
		file.add(cmd("Save As...", this::saveAs));
		file.addSeparator();
		file.add(cmd("Exit", this::exit));
		bar.add(file);
		addModeMenus(bar);
		addViewMenu(bar);
		return bar;
	}

	/** The mode's model menu and its Results menu. */
	private void addModeMenus(JMenuBar bar) {
		JMenu menu = new JMenu(ObvaLioOptions.getLicenseName(d_mode));
		JMenu results = new JMenu("Results");
		if (d_mode != ObvaLioOptions.TETRAD) {
			menu.add(ActionsTough.CREATE_MESH);
			if (d_mode == ObvaLioOptions.ITOUGH2) menu.add(ActionsTough.WRITE_ITOUGH2_FILE);
			results.add(Actions.RESULTS_3D);
		} else {
			menu.add(ActionsTetrad.CREATE_GRID);
			menu.add(ActionsTetrad.EDIT_GRID);
			menu.add(ActionsTetrad.ASSIGN_CELL_MATERIALS);
			menu.addSeparator();
			menu.add(ActionsTetrad.GLOBAL_PROPERTIES);
			menu.add(ActionsTetrad.EDIT_MATERIALS);
			menu.add(ActionsTetrad.SOLUTION_CONTROLS);
			menu.add(ActionsTetrad.OUTPUT_CONTROLS);
			menu.add(ActionsTetrad.INITIAL_CONDITIONS);
			menu.add(ActionsTetrad.SET_TOP_AND_BOTTOM);
			menu.addSeparator();
			menu.add(ActionsTetrad.ADD_WELL);
			menu.add(ActionsTetrad.READ_WELLS_FROM_FILE);
			menu.add(ActionsTetrad.WRITE_WELL_INPUT_FILE);
			menu.addSeparator();
			menu.add(ActionsTetrad.READ_INTERSIM_FILE);
			menu.add(ActionsTetrad.WRITE_INTERSIM_FILE);
			menu.add(ActionsTetrad.WRITE_TETRAD_FILE);
			results.add(ActionsTetrad.CELL_HISTORY_PLOTS);
			// The cell results file type is registered only in TETRAD mode.
			d_fnm.addFileType("DataCell", new ExampleFileFilter("out", "TETRAD cell results files"));
		}
		bar.add(menu);
		bar.add(results);
		// the actions follow the document: a new or opened one, a new mesh or grid
		d_events.addObserver(e -> d_doc.getActions().updateEnabled(d_doc));
		d_doc.getActions().updateEnabled(d_doc);
	}

	/** The View menu of the model view. */
	private void addViewMenu(JMenuBar bar) {
		bar.add(d_view.createViewMenu(new StatusBarTips(d_status)));
	}

	@SuppressWarnings("serial")
	private static AbstractAction cmd(String name, Runnable r) {
		return new AbstractAction(name) {
			public void actionPerformed(ActionEvent e) {
				r.run();
			}
		};
	}
}
