/*
 * Defines the Tetrad-specific menu commands as shared Swing Action singletons. Each static final
 * field is filled by a static block with an AbstractAction subclass; its actionPerformed or run
 * method fetches the current TetradDoc from the application and opens a modal dialog, a file
 * chooser or an editor window. updateEnabled ties command availability to document state: whether
 * a mesh exists, whether wells exist and whether a boundary is defined. File commands take a name
 * from a file chooser or the FilenameManager and pass it to the document's read and write methods.
 * Well import runs on its own thread behind a progress monitor, and the well-file export writes
 * gridlines and per-well cell indices directly.
 */
package obvalio.gui;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ProgressMonitor;
import javax.swing.table.TableModel;

import obvalio.gui.grideditor.EditXYZ;
import obvalio.gui.grideditor.EditXYZTetrad;
import obvalio.gui.modelview.IModelView;
import obvalio.legacy.grid.Cell;
import obvalio.legacy.grid.CellXYZ;
import obvalio.legacy.grid.GridShiftZ;
import obvalio.legacy.nmt.AttributeSet;
import obvalio.mesh.ICell;
import obvalio.model.LayerRegion;
import obvalio.results.CanceledException;
import obvalio.results.CellResultsTetrad;
import obvalio.results.Data3D;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;

/**
 * Instance methods refine the base class's enabling and menus, while the commands live in static
 * fields shared by every instance.
 */
public class ActionsTetrad extends Actions
{

	
	/**
	 * Calls the base class first so its commands are updated, then casts doc to TetradDoc, which
	 * throws ClassCastException for any other document type.
	 */
	@Override
	public void updateEnabled(ObvaLioDoc doc)
	{
		super.updateEnabled(doc);
		
		TetradDoc pm = (TetradDoc)doc;
		
		boolean hasMesh = pm.getMesh() != null;
		boolean hasWells = pm.getNumWells() > 0;

		// Writing either simulator file needs only a mesh; the well input file also needs
		// getNumWells() above zero.
		WRITE_INTERSIM_FILE.setEnabled(hasMesh);
		WRITE_TETRAD_FILE.setEnabled(hasMesh);
		WRITE_WELL_INPUT_FILE.setEnabled(hasMesh && hasWells);

		// Placing wells and creating a grid depend on a defined boundary rather than a mesh, so
		// these commands can be enabled before any grid exists.
		boolean regions = pm.getModelMgr().isBoundaryDefined();
		
		READ_WELLS_FROM_FILE.setEnabled(regions);
		ADD_WELL.setEnabled(regions);

		CREATE_GRID.setEnabled(regions);
		EDIT_GRID.setEnabled(hasMesh);
		
		ASSIGN_CELL_MATERIALS.setEnabled(hasMesh);

	}
	
	
	/**
	 * Maps each selected mesh cell to its CellXYZ through the document, keeping selection order,
	 * and opens the Tetrad grid editor on that list; an empty selection passes an empty list.
	 */
	public static void editCells(ObvaLioDoc doc,
			Collection<? extends ICell> selection)
	{
		List<CellXYZ> cells = new ArrayList<>();
		for (ICell c : selection)
			cells.add(((TetradDoc) doc).getGridCell(c));
		EditXYZTetrad.editCells((TetradDoc) doc, cells);
	}


	public static void editRegion(ObvaLioDoc doc, LayerRegion op)
	{
	}

	//////////////////////////////////////////////////////////////////////////////////


	/** Assign cell materials command. */
	public static final Action ASSIGN_CELL_MATERIALS;

	public static class AssignCellMatsCmd extends AbstractAction
	{
		public AssignCellMatsCmd()
		{
			super("Assign Cell Materials...");
			putValue(MNEMONIC_KEY, new Integer('M'));
			putValue(Action.SHORT_DESCRIPTION, "Assign Cell Materials");
			putValue(Action.LONG_DESCRIPTION, "Assign cell materials using a table.");
		}

		public void actionPerformed(ActionEvent event)
		{
			// The document is read when the command fires, not when the singleton is built, so the
			// action follows whatever model is currently loaded.
			TetradDoc pm = (TetradDoc) ObvaLio.getApp().getDocument();
			new AssignCellMatsDialogTetrad(Application.getApp().getMainFrame(), pm).doModal();
		}
	}

	/**
	 * Each command is built once when the class initializes; a static final field must be assigned
	 * in a static initializer, and the block after each declaration does that.
	 */
	static
	{
		ASSIGN_CELL_MATERIALS = new AssignCellMatsCmd();
	}
	
	//////////////////////////////////////////////////////////////////////////////////   


	@Override
	public JPopupMenu getPopupMenu()
	{
		return null;
	}
	
	

	/** Create a new grid. */
	public static final Action CREATE_GRID;

	public static class NewGridCmd extends AbstractAction
	{
		public NewGridCmd()
		{
			super("Create Grid...", Actions.getIcon("obvalio/gui/graphics/newGrid16.gif"));
			putValue(MNEMONIC_KEY, new Integer('C'));
			putValue(Action.SHORT_DESCRIPTION, "Create Grid");
			putValue(Action.LONG_DESCRIPTION, "Specify a mesh that divides the model into cells.");
		}

		public void actionPerformed(ActionEvent event)
		{
			// Assumes the active view is an IModelView; any other view type throws
			// ClassCastException here.
			IModelView modelview = (IModelView) Application.getApp().getActiveView();
			
			CreateGridDialogTetrad dlg = new CreateGridDialogTetrad(Application.getApp().getMainFrame(), modelview.getCore());
			int res = dlg.doModal();
			// Only OK marks the document modified and refreshes the status bar. Any
			// other result leaves both unchanged.
			if (res == guiDialog.OK) {
				ObvaLio.document().setModified();
				ObvaLio.instance().updateStatusBar();
			}
		}
	}

	static
	{
		CREATE_GRID = new NewGridCmd();
	}

	//////////////////////////////////////////////////////////////////////////////////

	/** Edit the grid. */
	public static final Action EDIT_GRID;

	public static class EditGridCmd extends AbstractAction
	{
		/**
		 * Remembers the last editor this action opened so a later click can reuse it while it is
		 * still on screen.
		 */
		private EditXYZ d_editor = null;

		public EditGridCmd()
		{
			super("Edit Grid", Actions.getIcon("obvalio/gui/graphics/grid16.gif"));
			putValue(MNEMONIC_KEY, new Integer('E'));
			putValue(Action.SHORT_DESCRIPTION, "Edit Grid");
			putValue(Action.LONG_DESCRIPTION, "Open Grid Editor to modify the grid and cell properties.");
		}

		public void actionPerformed(ActionEvent event)
		{
			ObvaLio obvalio = (ObvaLio) Application.getApp();

			// A showing editor is brought forward rather than duplicated; a closed or never-opened
			// one is replaced by a new editor bound to the current document and the application's
			// color manager, kept here for the next call.
			if (d_editor != null && d_editor.isShowing()) {
				d_editor.toFront();
			} else {
				TetradDoc pm = (TetradDoc) ObvaLio.getApp().getDocument();
				d_editor = new EditXYZTetrad(pm, obvalio.getColorManager());
			}
		}
	}

	static
	{
		EDIT_GRID = new EditGridCmd();
	}

	//////////////////////////////////////////////////////////////////////////////////

	/** Command to set main analysis parameters. */
	public static final Action GLOBAL_PROPERTIES;

	public static class GlobalParamCmd extends AbstractAction
	{
		public GlobalParamCmd()
		{
			super("Global Properties...", Actions.getIcon("obvalio/gui/graphics/global_properties16.png"));
			putValue(MNEMONIC_KEY, new Integer('G'));
			putValue(Action.SHORT_DESCRIPTION, "Global Properties");
			putValue(Action.LONG_DESCRIPTION, "Set properties that affect the entire simulation.");
		}

		public void actionPerformed(ActionEvent event)
		{
			TetradDoc doc = (TetradDoc)ObvaLio.getApp().getDocument();
			EditGlobalDialogTetrad dlg = new EditGlobalDialogTetrad(Application.getApp().getMainFrame(), doc);
			// The doModal result is not checked, so unlike Create Grid this action neither marks
			// the document modified nor refreshes the status bar.
			dlg.doModal();
		}
	}

	static
	{
		GLOBAL_PROPERTIES = new GlobalParamCmd();
	}

	//////////////////////////////////////////////////////////////////////////////////

	/** Edit materials command. */
	public static final Action EDIT_MATERIALS;

	public static class EditMatlCmd extends AbstractAction
	{
		public EditMatlCmd()
		{
			super("Materials...", Actions.getIcon("obvalio/gui/graphics/material_properties16.png"));
			putValue(MNEMONIC_KEY, new Integer('M'));
			putValue(Action.SHORT_DESCRIPTION, "Manage Materials");
			putValue(Action.LONG_DESCRIPTION, "Add, delete, and change material definitions.");
		}

		public void actionPerformed(ActionEvent event)
		{
			TetradDoc doc = (TetradDoc)ObvaLio.getApp().getDocument();
			EditMaterialDialogTetrad dlg = new EditMaterialDialogTetrad(Application.getApp().getMainFrame(), doc);
			dlg.doModal();
		}
	}

	static
	{
		EDIT_MATERIALS = new EditMatlCmd();
	}

	//////////////////////////////////////////////////////////////////////////////////

	/** Edit solution controls. */
	public static final Action SOLUTION_CONTROLS;

	public static class SolnCtrlCmd extends AbstractAction
	{
		public SolnCtrlCmd()
		{
			super("Solution Controls...", Actions.getIcon("obvalio/gui/graphics/solution_controls16.png"));
			putValue(MNEMONIC_KEY, new Integer('S'));
			putValue(Action.SHORT_DESCRIPTION, "Solution Controls");
			putValue(Action.LONG_DESCRIPTION, "Set parameters controlling TOUGH execution.");

		}

		public void actionPerformed(ActionEvent event)
		{
			TetradDoc doc = (TetradDoc)ObvaLio.getApp().getDocument();
			SolutionControlsDialogTetrad dlg = new SolutionControlsDialogTetrad(Application.getApp().getMainFrame(), doc);
			dlg.doModal();
		}
	}

	static
	{
		SOLUTION_CONTROLS = new SolnCtrlCmd();
	}

	//////////////////////////////////////////////////////////////////////////////////

	/** Edit output controls. */
	public static final Action OUTPUT_CONTROLS;

	public static class OutputParamCmd extends AbstractAction
	{
		public OutputParamCmd()
		{
			super("Output Controls...", Actions.getIcon("obvalio/gui/graphics/output_controls16.png"));
			putValue(MNEMONIC_KEY, new Integer('O'));
			putValue(Action.SHORT_DESCRIPTION, "Output Controls");
			putValue(Action.LONG_DESCRIPTION, "Set parameters affecting simulation output.");
		}

		public void actionPerformed(ActionEvent event)
		{
			TetradDoc doc = (TetradDoc)ObvaLio.getApp().getDocument();
			OutputParametersDialog dlg = new OutputParametersDialog(Application.getApp().getMainFrame(), doc);
			dlg.doModal();
		}
	}

	static
	{
		OUTPUT_CONTROLS = new OutputParamCmd();
	}

	//////////////////////////////////////////////////////////////////////////////////

	/** Edit incons. */
	public static final Action INITIAL_CONDITIONS;

	public static class InitCondCmd extends AbstractAction
	{
		public InitCondCmd()
		{
			super("Initial Conditions...", Actions.getIcon("obvalio/gui/graphics/initialConditions16.gif"));
			putValue(MNEMONIC_KEY, new Integer('I'));
			putValue(Action.SHORT_DESCRIPTION, "Initial Conditions");
			putValue(Action.LONG_DESCRIPTION, "Set the state of regions at the start of simulation.");

		}

		public void actionPerformed(ActionEvent event)
		{
			TetradDoc doc = (TetradDoc)ObvaLio.getApp().getDocument();
			InitialConditionsDialogTetrad dlg = new InitialConditionsDialogTetrad(Application.getApp().getMainFrame(), doc);
			dlg.doModal();
		}
	}

	static
	{
		INITIAL_CONDITIONS = new InitCondCmd();
	}

	//////////////////////////////////////////////////////////////////////////////////

	/** Write Tetrad input file command. */
	public static final Action WRITE_TETRAD_FILE;

	public static class WriteTetradCmd extends AbstractAction
	{
		private String d_lastDirectory;

		public WriteTetradCmd()
		{
			super("Write Tetrad File...");
			d_lastDirectory = null;
			putValue(MNEMONIC_KEY, new Integer('T'));
			putValue(Action.SHORT_DESCRIPTION, "Write Tetrad File");
			putValue(Action.LONG_DESCRIPTION, "Write a Tetrad input file.");
		}

		public void actionPerformed(ActionEvent event)
		{
			TetradDoc pm = (TetradDoc) ObvaLio.getApp().getDocument();
			guiFileChooser fc = new guiFileChooser("dat", "TETRAD data files");
			// Only an approved choice writes the file. Any other result leaves the document untouched.
			if(fc.showSaveDialog(Application.getApp().getMainFrame()) == JFileChooser.APPROVE_OPTION)
				pm.writeTetradFile(fc.getFilename());
		}
	}

	static
	{
		WRITE_TETRAD_FILE = new WriteTetradCmd();
	}

	//////////////////////////////////////////////////////////////////////////////////

	/** Read InterSim input file command. */
	public static final Action READ_INTERSIM_FILE;

	public static class ReadIntersimCmd extends Actions.ObvaLioAction
	{
		public ReadIntersimCmd()
		{
			super("Read InterSim File...");
			putValue(MNEMONIC_KEY, new Integer('R'));
			putValue(Action.SHORT_DESCRIPTION, "Read InterSim File");
			putValue(Action.LONG_DESCRIPTION, "Create a new model based on an InterSim file.");
		}
		/**
		 * Supplies the command body through Actions.ObvaLioAction instead of overriding
		 * actionPerformed.
		 */
		public void run()
		{
			IModelView modelview = (IModelView) Application.getApp().getActiveView();
			TetradDoc doc = (TetradDoc) ObvaLio.getApp().getDocument();

			// A false result from checkSaveFile ends the command before any file chooser opens,
			// leaving the current model as it is.
			if(!ObvaLio.getApp().checkSaveFile(true))
				return;

			guiFileChooser fc = new guiFileChooser("is", "InterSim data files");
			if(fc.showOpenDialog(Application.getApp().getMainFrame()) == JFileChooser.APPROVE_OPTION)
			{
				// The modified flag is cleared before the read, and the view is reset with true
				// after it, so the view reflects the newly read model.
				ObvaLio.document().clearModified();
				doc.readIntersimFileJava(fc.getFilename());
				modelview.resetView(true);
			}
		}
	}

	static
	{
		READ_INTERSIM_FILE = new ReadIntersimCmd();
	}

	//////////////////////////////////////////////////////////////////////////////////

	/** Write InterSim input file command. */
	public static final Action WRITE_INTERSIM_FILE;

	public static class WriteIntersimCmd extends AbstractAction
	{
		private String d_lastDirectory;

		public WriteIntersimCmd()
		{
			super("Write InterSim File...");
			d_lastDirectory = null;
			putValue(MNEMONIC_KEY, new Integer('W'));
			putValue(Action.SHORT_DESCRIPTION, "Write InterSim File");
			putValue(Action.LONG_DESCRIPTION, "Write an InterSim file from the current model.");
		}

		public void actionPerformed(ActionEvent event)
		{
			TetradDoc pm = (TetradDoc) ObvaLio.getApp().getDocument();
			guiFileChooser fc = new guiFileChooser("is", "InterSim data files");
			// Same flow as writing the Tetrad file: only an approved choice calls
			// writeIntersimFile with the chosen name.
			if(fc.showSaveDialog(Application.getApp().getMainFrame()) == JFileChooser.APPROVE_OPTION)
				pm.writeIntersimFile(fc.getFilename());
		}
	}

	static
	{
		WRITE_INTERSIM_FILE = new WriteIntersimCmd();
	}

	/** Add well command. */
	public static final Action ADD_WELL;

	public static class AddWellCmd extends AbstractAction
	{
		public AddWellCmd()
		{
			super("Add Well...");
			putValue(MNEMONIC_KEY, new Integer('W'));
			putValue(Action.SHORT_DESCRIPTION, "Add Well");
			putValue(Action.LONG_DESCRIPTION, "Add a new well to the model.");
		}

		public void actionPerformed(ActionEvent event)
		{
			AddWellDlg dlg =  new AddWellDlgTetrad(Application.getApp().getMainFrame());
			// Only OK adds the well. Any other result discards the dialog input.
			if(dlg.doModal() != guiDialog.OK)
				return;

			String name = dlg.getName();

			// Each table row becomes one well point, its three columns filling coords[i][0], [1]
			// and [2] in order. Two rows give a 2 by 3 array; zero rows give an empty array.
			TableModel tm = dlg.getModel();
			double coords[][] = new double[tm.getRowCount()][3];
			for(int i = 0; i < tm.getRowCount(); i++)
				for(int j = 0; j < 3; j++)
					coords[i][j] = guiTableUtil.getDouble(tm, i, j);

			// addWell is static on TetradDoc and takes no document; afterwards the current
			// document is marked modified and its views refreshed.
			TetradDoc.addWell(coords, name);

			ObvaLio.getApp().getDocument().setModified();
			ObvaLio.getApp().getDocument().updateViews();
		}
	}

	static
	{
		ADD_WELL = new AddWellCmd();
	}

	public static final Action READ_WELLS_FROM_FILE;

	public static class ReadWellFileCmd extends Actions.ObvaLioAction
	{
		public ReadWellFileCmd()
		{
			super("Read Wells From File...");
			putValue(MNEMONIC_KEY, new Integer('L'));
			putValue(Action.SHORT_DESCRIPTION, "Read Wells From File");
			putValue(Action.LONG_DESCRIPTION, "Import well definitions from a file.");			                      
		}

		public void run()
		{
			final TetradDoc petraMod =
				(TetradDoc) ObvaLio.getApp().getDocument();

			// Registers the WELL file type with its filter before asking for a name; a null name
			// ends the command with nothing changed.
			FilenameManager fManager = ObvaLio.instance().getFilenameManager();
			fManager.addFileType("WELL", new ExampleFileFilter("ctr",
			"Well Input File"));
			String filename = fManager.getFilename("WELL", 0, 0);
			if (filename == null)
				return;

			// The whole file is parsed before any well is added; on failure the error line and
			// message are shown and the model is left untouched.
			final DeviatedWellFile devWells = new DeviatedWellFile(filename);
			if (!devWells.isValid())
			{
				String title = "Well Input Aborted";
				String msg = "Line "+ devWells.getErrLine() + ": ";
				msg += devWells.getErrMsg();
				JOptionPane.showMessageDialog(ObvaLio.getApp().getActiveFrame(), msg, title, 
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			String msgTitle = "Loading Well Data";
			String msg = "initializing";
			// Progress runs from 0 to 100 and is advanced from the loader thread as the percentage
			// of wells read.
			final ProgressMonitor progMon = new ProgressMonitor(ObvaLio.getApp().getActiveFrame(), msgTitle, msg, 0, 100);
			progMon.setProgress(0);

			// Loading runs on the thread started below, so run() returns at once; view updates are
			// posted back to the event queue with invokeLater.
			Runnable loadWells = new Runnable()
			{
				public void run()
				{
					// Collects every well added during this load so a cancel can remove exactly
					// those.
					final List wells = new ArrayList();
					// The document is marked modified before the first well, so even a cancelled
					// load leaves it flagged.
					ObvaLio.document().setModified();
					double percent = 0;
					int numWells = devWells.getNumWells();
					for (int i = 0; i < numWells; i++)
					{
						// Cancellation is checked once per well, before that well is added. The
						// wells added so far are deleted, well data is refreshed through
						// updateWells, and views are updated.
						if (progMon.isCanceled())
						{
							//remove any wells we added
							for (Iterator it = wells.iterator(); it.hasNext();)
							{
								AttributeSet well = (AttributeSet) it.next();
								TetradDoc.deleteWell(well);								
							}
							petraMod.updateWells();
							GridHelpersTetrad.printStats();
							EventQueue.invokeLater(ObvaLioDoc.UPDATE_VIEWS);
							return;
						}

						// The index in the note is zero-based, so with 3 wells the notes read 0/3,
						// 1/3 and 2/3.
						progMon.setNote("Reading well "+i+"/"+numWells);

						String name = devWells.getWellName(i);
						AttributeSet well = TetradDoc.addWell(devWells.getWellPoints(i), name);
						wells.add(well);

						// Counts finished wells: with 4 wells, percent is 25 after i = 0 and 100
						// after i = 3; floor keeps the progress an int within 0 to 100.
						percent = ((double)i+1)/((double)devWells.getNumWells())*100;
						int progress = (int)Math.floor(percent);
						progMon.setProgress(progress);
					}
					// After the loop every imported well stays in the model; stats are printed and
					// views refreshed on the event thread.
					GridHelpersTetrad.printStats();
					EventQueue.invokeLater(ObvaLioDoc.UPDATE_VIEWS);
					return;
				}
			};
			new Thread(loadWells).start();
		}
	}

	static
	{
		READ_WELLS_FROM_FILE = new ReadWellFileCmd();
	}


	//////////////////////////////////////////////////////////////////////////////////

	/** Write Well input file command. */
	public static final Action WRITE_WELL_INPUT_FILE;

	public static class WriteWellFileCmd extends AbstractAction
	{
		public WriteWellFileCmd()
		{
			super("Write Well Input File...");
			putValue(MNEMONIC_KEY, new Integer('L'));
			putValue(Action.SHORT_DESCRIPTION, "Write Well Input File");
			putValue(Action.LONG_DESCRIPTION, "Write wells to a Tetrad Well file for simulation.");
		}

		public void actionPerformed(ActionEvent event)
		{
			TetradDoc pm = (TetradDoc) ObvaLio.getApp().getDocument();
			// Assumes the legacy grid is a GridShiftZ; the cast fails for any other grid type.
			GridShiftZ grid = (GridShiftZ)pm.getLegacyGrid();
			FilenameManager fManager = ObvaLio.instance().getFilenameManager();
			fManager.addFileType("DEV WELLS", new ExampleFileFilter("!@#",
			"DevWells File"));
			String filename = fManager.getFilename("DEV WELLS", 0, 1);
			if (filename == null)
				return;

			File out = new File(filename);
			//write the data out
			PrintWriter pw;
			// If the file cannot be opened, the stack trace is printed, the message is shown and
			// nothing is written.
			try
			{
				pw = new PrintWriter(new FileWriter(out));
			} catch (IOException e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(ObvaLio.getApp().getActiveFrame(), e.getMessage(),
						"Write Well Input File Failed", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Layout: the well count; the X gridline count, then one line per X gridline offset
			// from getMinX(); the same for Y; then the per-well blocks. X gridlines at 100, 150
			// and 225 with a minimum of 100 print 3, 0, 50 and 125.
			pw.println(pm.getNumWells());

			
			pw.println(grid.getNumGridlines(0));
			for (int i = 0; i < grid.getNumGridlines(0); i++)
			{
				pw.println(""+(grid.getGridline(0,i) - grid.getMinX()));
			}

			pw.println(grid.getNumGridlines(1));
			for (int j = 0; j < grid.getNumGridlines(1); j++)
			{
				pw.println(""+(grid.getGridline(1,j) - grid.getMinY()));
			}

			// Each well: its name and cell count, then the I J K of each cell it passes through.
			for (int w = 0; w < pm.getNumWells(); w++)
			{
				// TETRAD_WellCells holds the well's grid cell ids as an int array; each id is
				// looked up with grid.getCell and split into I, J and K.
				int[] ids = (int[]) pm.getWell(w).getAttribute(obvalio.core.TetradConstants.TETRAD_WellCells);
				pw.println(pm.getWell(w).getAttribute(obvalio.core.TetradConstants.TETRAD_WellName) + " " + ids.length);
				for (int id : ids)
					pw.println(getI(grid.getCell(id), grid) + " " + getJ(grid.getCell(id), grid) + " " + getK(grid.getCell(id), grid));
			}

			// Closing flushes the buffered writer so every line reaches the file.
			pw.close();
		}

		/**
		 * Cells per row is one less than the X gridline count, and cells per layer is that times
		 * one less than the Y gridline count.
		 */
		private int getI(Cell cell, GridShiftZ grid)
		{
			if (cell == null) {
				return 0;
			}
			int numX = grid.getNumGridlines(0) - 1;
			int numY = grid.getNumGridlines(1) - 1;
			// Cell ids run 1-based, X fastest, then Y, then layer. With 5 X and 4 Y gridlines (4
			// by 3 cells, 12 per layer), id 14 gives (13 % 12) % 4 = 1, so I = 2. A null cell
			// gives 0, outside the 1-based range.
			return 1 + ((cell.getId() - 1) % (numX*numY)) % numX;
		}

		private int getJ(Cell cell, GridShiftZ grid)
		{
			if (cell == null) {
				return 0;
			}
			int numX = grid.getNumGridlines(0) - 1;
			int numY = grid.getNumGridlines(1) - 1;
			// Worked number: numX = 4, numY = 3 and id 14 give (13 % 12) / 4 = 0, so J = 1.
			return 1 + ((cell.getId() - 1) % (numX*numY)) / numX;
		}

		/**
		 * Returns the 1-based layer index, or 0 for a null cell.
		 */
		private int getK(Cell cell, GridShiftZ grid) {
			if (cell == null) {
				return 0;
			}
			int numX = grid.getNumGridlines(0) - 1;
			int numY = grid.getNumGridlines(1) - 1;
			// With 12 cells per layer, id 14 gives 13 / 12 = 1, so K = 2; ids 1 to 12 all give K =
			// 1.
			return 1 + (cell.getId() - 1) / (numX*numY);
		}

	}

	static
	{
		WRITE_WELL_INPUT_FILE = new WriteWellFileCmd();
	}

	//////////////////////////////////////////////////////////////////////////////////


	/** Set top and bottom command. */
	public static final Action SET_TOP_AND_BOTTOM;

	public static class TopBotCmd extends AbstractAction
	{
		public TopBotCmd()
		{
			super("Set Top and Bottom...");
			putValue(MNEMONIC_KEY, new Integer('S'));
			putValue(Action.SHORT_DESCRIPTION, "Set Top and Bottom");
			putValue(Action.LONG_DESCRIPTION, "Specify the top and bottom surface of the model and disable outlying cells.");
		}

		public void actionPerformed(ActionEvent event)
		{
			// The dialog result is not checked, and this action neither marks the document
			// modified nor updates views.
			new TopBotDialogTetrad(Application.getApp().getMainFrame(), (TetradDoc) ObvaLio.getApp().getDocument()).doModal();
		}
	}

	static
	{
		SET_TOP_AND_BOTTOM = new TopBotCmd();
	}
	
	/*===========================================================================================
	 * Results Menu Items
	 *=========================================================================================*/
	public static final Action CELL_HISTORY_PLOTS;

	public static class CellResultsTetradCmd extends ObvaLioResultsAction
	{
		public CellResultsTetradCmd()
		{
			super("Cell History Plots", Actions.getIcon("obvalio/gui/graphics/results2D16.gif"));
			putValue(MNEMONIC_KEY, new Integer('C'));
			putValue(Action.SHORT_DESCRIPTION, "Cell History Plots");
			putValue(Action.LONG_DESCRIPTION, "Plot cell values vs. time.");
		}

		/**
		 * Looks up the DataCell results file through the filename manager; a null name throws
		 * IOException, so no frame is built.
		 */
		protected Window constructFrame(Frame owner) throws CanceledException, IOException
		{
			ObvaLio sim = ObvaLio.instance();
			ObvaLioDoc doc = ObvaLio.document();
			
			String dataFile = sim.getFilenameManager().getFilename("DataCell", 0, 0);
			if (dataFile == null) throw new IOException("Results file not found.");

			CellResultsTetrad data = new CellResultsTetrad(dataFile);
			// The whole results file is read into a Data3D before the frame is made, and the frame
			// also receives the reader's name map.
			Data3D data3D = data.readData();

			CellResultsFrame cellFrame = new CellResultsFrame(doc, data3D, data.getNameMap());
			cellFrame.setTitle("Cell History - " + dataFile);
			return cellFrame;
		}
	}

	static
	{
		CELL_HISTORY_PLOTS = new CellResultsTetradCmd();
	}
	

	public Action getDefaultAction()
	{
		return null;		
	}
}
