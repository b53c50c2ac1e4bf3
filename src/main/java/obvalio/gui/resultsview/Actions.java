/*
 * Creates and holds the Swing actions of a 3D results view. These cover data export, VTP pathline
 * import and removal, dialogs for slice planes, vectors and scalar properties, four numbered save
 * and load slots for data settings, and toggles for cell edges, mesh outline, isosurfaces,
 * colorblock plots, slice planes and vectors. The constructor builds almost every action up front
 * and adds a results listener that enables the vector-related actions only when new data carries
 * flux data. The line-plot action is built later by initializeLinePlotIfPossible, once the results
 * grid has a mesh. Most actions call back into the shared ResultsView. The save and load slots
 * share the document's global attributes under string keys, and the cell toolbar's visibility
 * follows the colorblock-plot filter through update events.
 */
package obvalio.gui.resultsview;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import obvalio.gui.CellResultsFrame2;
import obvalio.gui.CellResultsView2;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioColors;
import obvalio.gui.modelview.IModelView;
import obvalio.gui.modelview.MVActions;
import obvalio.gui.modelview.ModelView;
import obvalio.gui.modelview.displays.MeshDisp;
import obvalio.gui.modelview.tools.MeshTools;
import obvalio.gui.resultsview.data.SlicePlane;
import obvalio.gui.resultsview.displays.ColorblockPlotDisp;
import obvalio.gui.resultsview.displays.IsosurfDisp;
import obvalio.gui.resultsview.displays.SliceDisp;
import obvalio.gui.resultsview.displays.VectorDisp;
import obvalio.mesh.ElemEncoder;
import obvalio.results.CanceledException;
import obvalio.results.Data3D;
import obvalio.results.FluxUtil;
import obvalio.results.LineData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class Actions extends MVActions
{
    /**
     * The view that most actions call into. It is assigned once in the constructor, and the toggle
     * commands also receive it as a constructor argument.
     */
    private ResultsView d_resultsView;
    
    private Action d_saveView;
    private Action d_loadView;
    
    private Action d_exportData;
    private Action d_importVtpPathlines;
    private Action d_removeVtpPathlines;
    private Action d_outputVectors;
    private Action d_editSlicePlanes;
    private Action d_editVectors;
    private Action d_editScalarRanges;
    /**
     * Stays null until initializeLinePlotIfPossible finds a results grid that has a mesh, so
     * getLinePlot can return null before then.
     */
    private Action d_linePlot;
    /**
     * Four save slots paired with the four load slots below. Save slot n and load slot n build the
     * same attribute key from n and the view's getPlot3d flag, so a save in slot n is what load
     * slot n reads.
     */
    private Action d_saveConfig1;
    private Action d_saveConfig2;
    private Action d_saveConfig3;
    private Action d_saveConfig4;    
    private Action d_loadConfig1;
    private Action d_loadConfig2;
    private Action d_loadConfig3;
    private Action d_loadConfig4;
    
    // VTU and Tecplot export actions
    private Action d_exportVtu;
    private Action d_exportVtuVectors;
    private Action d_exportTecScalars;
    
    private SelectableAction d_showGrid;
    private SelectableAction d_showGridOutline;
    private SelectableAction d_showIsoSurfaces;
    private SelectableAction d_showColorblockPlots;
    private SelectableAction d_showSlicePlanes;
    private SelectableAction d_colorSliceByCells;
    
    /**
     * Vector display controls, built from the results view and only handed out through their
     * getters.
     */
    private VectorScale d_vectorScale;
    private VectorMagnitude d_vectorMag;
    private VectorSampler d_vectorSampler;

    /**
     * Null when the view had no MeshTools at construction. updateToolBarVisibility then prints a
     * message and returns early, and getCellToolbar returns null.
     */
    private JToolBar d_cellToolbar;
    
    // Modes
    private boolean m_useSingleVector = false;
    
    private SelectableAction d_showVectors;
    private SelectableAction d_showVectorsVoronoi;
    /**
     * Together with the Multi action below, this works as an either-or pair: each action's handler
     * deselects the other one.
     */
    private SelectableAction d_voronoiVectorModeSingle;
    private SelectableAction d_voronoiVectorModeMulti;
    
    /**
     * Creates a new Actions object.
     * 
     * @param view the ResultsView associated with these actions
     */
    public Actions(ResultsView view)
    {
        super(view);
        // Kept with its ResultsView type so that view-specific methods can be called without
        // casts, which the inherited model-view accessor would need.
        d_resultsView = view;
        
        view.getCore();
        
        // These plain command actions take no view argument and reach the view through the outer
        // d_resultsView field.
        d_saveView = new SaveView();
        d_loadView = new LoadView();
        d_exportData = new ExportData();
        
        // VTU export actions
        d_exportVtu = new ExportVtu();
        d_exportVtuVectors = new ExportVtuVectors();
        // Tecplot export actions
        d_exportTecScalars = new ExportTecScalars();
        
        // Menu import for VTP pathlines
        d_importVtpPathlines = new ImportVtpPathlines();
        d_removeVtpPathlines = new RemoveVtpPathlines();
        d_outputVectors = new OutputVectors();
        d_editSlicePlanes = new EditSlicePlanes();
        d_editVectors = new EditVectors();
        d_editScalarRanges = new EditScalarProperties();
        
        // Each toggle command gets the view at construction; the initial selection is set in each
        // subclass's constructor.
        d_showGrid = new ShowGrid(view);
        d_showGridOutline = new ShowGridOutline(view);
        d_showIsoSurfaces = new ShowIsosurfaces(view);
        d_showColorblockPlots = new ShowColorblockPlots(view);
        d_showVectors = new ShowVectors(view);
        d_showVectorsVoronoi = new ShowVectorsVoronoi(view);
        d_showSlicePlanes = new ShowSlicePlanes(view);
        d_colorSliceByCells = new ColorSliceByCell(view);
        d_voronoiVectorModeSingle = new VoronoiVectorModeSingle(view);
        d_voronoiVectorModeMulti = new VoronoiVectorModeMulti(view);
        // view.getPlot3d() picks the key prefix: true gives "PLOT3D_properties_" plus the slot
        // number, false gives "RESULTS_results_" plus it. For example, slot 2 on a plot3d view
        // uses "PLOT3D_properties_2".
        d_saveConfig1 = new SaveViewConfiguration(1, view.getPlot3d());
        d_saveConfig2 = new SaveViewConfiguration(2, view.getPlot3d());
        d_saveConfig3 = new SaveViewConfiguration(3, view.getPlot3d());
        d_saveConfig4 = new SaveViewConfiguration(4, view.getPlot3d());
        // Each load action computes its enabled state in its own constructor, so a slot that the
        // document already holds is loadable right away.
        d_loadConfig1 = new LoadViewConfiguration(1, view.getPlot3d());
        d_loadConfig2 = new LoadViewConfiguration(2, view.getPlot3d());
        d_loadConfig3 = new LoadViewConfiguration(3, view.getPlot3d());
        d_loadConfig4 = new LoadViewConfiguration(4, view.getPlot3d());
        
        d_vectorScale = new VectorScale(d_resultsView);
        d_vectorMag = new VectorMagnitude(d_resultsView);
        d_vectorSampler = new VectorSampler(d_resultsView);
        
        // Disable remove pathlines (no data yet)
        d_removeVtpPathlines.setEnabled(false);

        // On each data change, vector editing, vector display and VTU vector export are enabled
        // only if the new data has flux data. For example, a scalar-only data set disables all
        // three, and a later data set with flux turns them back on.
        d_resultsView.addResultsListener(new ResultsListener()
        {
            @Override
            public void dataChanged(Data3D newData)
            {
                boolean hasFluxData = FluxUtil.hasFluxData(newData);
                
                d_editVectors.setEnabled(hasFluxData);
                d_showVectors.setEnabled(hasFluxData);
                d_exportVtuVectors.setEnabled(hasFluxData);
                // The wells toggle ignores newData and asks the document whether it holds any
                // wells. It is rechecked on every data change.
                SHOW_WELLS.setEnabled(modelHasWells());
            }
        });
        
        // ResultsView makes MeshTools before its Actions, so the toolbar is built here.
        MeshTools mt = d_resultsView.getMeshTools();
        // When MeshTools exists, the toolbar is built from its four cell-selection controls, laid
        // out vertically with rollover, and passed to Utils.noToolBarFocus. Otherwise the field
        // stays null and a warning is printed.
        if (mt != null) {
            d_cellToolbar = createCellToolbar(false, mt.getSelectCellX(), mt.getSelectCellY(), mt.getSelectCellLayer(), mt.getSelectCellCol());
            d_cellToolbar.setOrientation(SwingConstants.VERTICAL);
            d_cellToolbar.setRollover(true);
            Utils.noToolBarFocus(d_cellToolbar);
        } else {
            d_cellToolbar = null;
            System.err.println("WARNING: MeshTools is not initialized yet. Cell toolbar will be set up later.");
        }
        // Visibility is forced on here only when the toolbar, view and core all exist. The
        // updateToolBarVisibility call just after then settles the real state from the
        // colorblock-plot filter.
        if (d_cellToolbar != null && d_resultsView != null && d_resultsView.getCore() != null)
        {
            d_cellToolbar.setVisible(true);
        }
        else
        {
            System.err.println("WARNING: Could not set visibility of d_cellToolbar due to null reference--1.");
        }

        updateToolBarVisibility();
    }
    
    /**
     * Returns null when MeshTools was missing while the actions were being built.
     */
    public JToolBar getCellToolbar()
    {
        return d_cellToolbar;
    }
    
    /**
     * Opens a line-plot dialog sized to the results grid's bounds and returns a CellResultsFrame2
     * in LINE mode that shows the sampled data. The encoder given at construction is passed on to
     * every frame it builds.
     */
    private class LinePlot extends obvalio.gui.Actions.ObvaLioResultsAction
    {
        /**
         * The dialog is kept between runs, so its last settings carry over to the next line plot.
         */
        private LinePlotDlg d_dlg = null;
        private final ElemEncoder d_encoder;
        
        public LinePlot(ElemEncoder encoder)
        {
            super("Line Plot...");
            d_encoder = encoder;
        }

        @Override
        protected Window constructFrame(Frame parent) throws CanceledException, IOException
        {
            // The dialog's parent is the nearest JFrame ancestor of the view component, which may
            // be null if the view is not in a JFrame.
            JFrame jParent = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, d_resultsView.asComponent());
            // The six bounds are regrouped so that indices 0, 2 and 4 form the first box corner
            // and indices 1, 3 and 5 the second. For example, bounds {0,10,0,5,-2,0} give a box
            // from (0,0,-2) to (10,5,0).
            double[] b = d_resultsView.getResultsGrid().getGridData().GetBounds(); 
            
            // The box is captured only when the dialog is first created, so later changes to the
            // grid bounds do not reach an existing dialog.
            if(d_dlg == null)
                d_dlg = new LinePlotDlg(jParent, new AABox(b[0], b[2], b[4], b[1], b[3], b[5]));
            
            // Any dialog result other than OK counts as a cancel. The thrown CanceledException
            // stops the frame from being built.
            if(d_dlg.doModal() != guiDialog.OK)
                throw new CanceledException();
            
            // The line data is sampled from the current mesh and results. It is passed as both
            // data arguments of the frame and also supplies the cell-name map.
            LineData data = d_dlg.getLinePlotData(d_resultsView.getResultsGrid().getMesh(), d_resultsView.getResults());
            Map map = data.getCellNames();
            
            CellResultsFrame2 frame = new CellResultsFrame2(data, data, map, CellResultsView2.Mode.LINE, d_encoder);
            // The new frame opens on the variable and time currently selected in the results
            // control panel.
            frame.setSelectedVar(d_resultsView.getControlPanel().getSelectedVar());
            frame.setSelectedTime(d_resultsView.getControlPanel().getSelectedTime());
            frame.setMarkStyle(13);
            
            return frame;
        }
        
    }
    
    /**
     * Builds the line-plot action at most once, and only when both the results grid and its mesh
     * exist. Otherwise it prints which one was missing and returns, so callers can simply try
     * again after loading data.
     */
    public void initializeLinePlotIfPossible()
    {
        if (d_linePlot == null) {
            if (d_resultsView.getResultsGrid() == null) {
                System.out.println(" LinePlot NOT created: getResultsGrid() is null");
                return;
            }
            if (d_resultsView.getResultsGrid().getMesh() == null) {
                System.out.println(" LinePlot NOT created: getMesh() is null");
                return;
            }
            System.out.println("Creating LinePlot");
            // The mesh's encoder is captured at this moment and reused by every line-plot frame
            // that this action opens.
            d_linePlot = new LinePlot(d_resultsView.getResultsGrid().getMesh().getEncoder());
            // Rebuild the File menu so the Line Plot item becomes visible
            Window wa = SwingUtilities.getWindowAncestor(d_resultsView.asComponent());
            // Only a ResultsFrame ancestor is asked to rebuild its File menu; in any other window
            // the new action is created but no menu is rebuilt here.
            if (wa instanceof ResultsFrame) {
                ((ResultsFrame)wa).rebuildFileMenu();
            }
        }
    }

    class EditScalarProperties extends AbstractAction
    {
        public EditScalarProperties()
        {
            super("Scalar Properties...");
            this.putValue(MNEMONIC_KEY, (int)'R');
            this.putValue(SHORT_DESCRIPTION, "Scalar Ranges");
            this.putValue(LONG_DESCRIPTION, "Edit the range and colors of scalar data displayed.");
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // Opening and applying the scalar-range editor is left entirely to the view.
            d_resultsView.editScalarProperties();
        }
    };
    
    /**
     * Copies the view's current state into the document's global attributes under this slot's key.
     */
    private class SaveViewConfiguration extends AbstractAction
    {
        private final String d_key;
        
        public SaveViewConfiguration(int cfg, boolean onModel)
        {
            super("Save Data Settings "+cfg);
            
            if(onModel)
                d_key = "PLOT3D_properties_"+cfg;
            else
                d_key = "RESULTS_results_"+cfg;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            ObvaLio.getApp().getDocument().getGlobalAttributes().add(d_key, d_resultsView.getResultsViewState());
            // After saving, all four load actions recheck their keys, so the slot just written
            // becomes enabled.
            updatedEnabledActions();
        }
    }
    
    /**
     * The load fields are typed as Action, so each one is cast back to LoadViewConfiguration to
     * reach updateEnabled. All four slots are refreshed, not only the one just saved.
     */
    private void updatedEnabledActions()
    {
        ((LoadViewConfiguration)d_loadConfig1).updateEnabled();
        ((LoadViewConfiguration)d_loadConfig2).updateEnabled();
        ((LoadViewConfiguration)d_loadConfig3).updateEnabled();
        ((LoadViewConfiguration)d_loadConfig4).updateEnabled();
    }
    
    /**
     * Applies the attribute set stored under its key to the view through initAttributeSets. It is
     * enabled only while that key is defined in the document's global attributes.
     */
    private class LoadViewConfiguration extends AbstractAction
    {
        private final String d_key;
        
        public LoadViewConfiguration(int cfg, boolean onModel)
        {
            super("Load Data Settings "+cfg);
            
            if(onModel)
                d_key = "PLOT3D_properties_"+cfg;
            else
                d_key = "RESULTS_results_"+cfg;
            
            // Run during construction so that a slot saved before this object existed starts out
            // enabled.
            updateEnabled();
        }
        
        public void actionPerformed(ActionEvent e)
        {
            d_resultsView.initAttributeSets(ObvaLio.getApp().getDocument().getGlobalAttributes().getAttr(d_key));
        }
        
        /**
         * Also called after every save through updatedEnabledActions; enabled exactly when the key
         * is defined.
         */
        public void updateEnabled()
        {
            setEnabled(ObvaLio.getApp().getDocument().getGlobalAttributes().isDefined(d_key));
        }
    }
    
    class EditSlicePlanes extends AbstractAction
    {
        public EditSlicePlanes()
        {
            super("Slice Planes...");
            this.putValue(MNEMONIC_KEY, (int)'S');
            this.putValue(SHORT_DESCRIPTION, "Slice Planes");
            this.putValue(LONG_DESCRIPTION, "Show, hide, and configure slices of results data.");
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // Each use opens a new modeless dialog covering up to ResultsView.MAX_SLICES planes.
            // Nothing here prevents several such dialogs from being open at once.
            new EditSlicePlaneDlg(d_resultsView, ResultsView.MAX_SLICES).doModeless();
        }
    };
    
    class EditVectors extends AbstractAction
    {
        public EditVectors()
        {
            super("Vector Properties...");
            this.putValue(MNEMONIC_KEY, (int)'V');
            this.putValue(SHORT_DESCRIPTION, "Vector Properties");
            this.putValue(LONG_DESCRIPTION, "Configure how flux data (vectors) are displayed.");
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // The vector dialog edits the view's own vector-properties object, which is why the
            // follow-up steps read the color back from the view.
            JFrame mainFrame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, d_resultsView.asComponent());
            EditVectorPropsDlg dlg = new EditVectorPropsDlg(mainFrame, d_resultsView.getVectorProperties());
            
            // Only OK applies the edits. The solid color is written to the color
            // manager before ranges and vector sizes are recomputed and the view is repainted.
            if(dlg.doModal() == guiDialog.OK)
            {
                // Store the solid vector color in the color manager
                Color clr = d_resultsView.getVectorProperties().getSolidColor();
                // Application.getApp is cast to ObvaLio to reach its color manager, so the chosen
                // solid color is stored under VECTOR_COLOR.
                ObvaLio app = (ObvaLio)Application.getApp();
                app.getColorManager().setColor(ObvaLioColors.VECTOR_COLOR, clr);

                d_resultsView.updateRanges();
                d_resultsView.updateVectorSizes();
                d_resultsView.repaint();
                
                d_resultsView.getResultsViewState();
            }
        }
    };
    
    class ExportData extends AbstractAction
    {
        public ExportData()
        {
            // The icon is loaded from the classpath through the system class loader.
            super("Export Data...", new ImageIcon(ClassLoader.getSystemResource("thunderheadeng/gui/graphics/Export16.gif")));
            this.putValue(MNEMONIC_KEY, (int)'E');
            this.putValue(SHORT_DESCRIPTION, "Export Data");
            this.putValue(LONG_DESCRIPTION, "Export the 3D results data to a file for use with other viewer.");
        }
        
        public void actionPerformed(ActionEvent e)
        {
            d_resultsView.exportData();
        }
    };
    
    // VTU export
    class ExportVtu extends AbstractAction
    {
        public ExportVtu()
        {
            super("Export VTU Scalars...");
            this.putValue(SHORT_DESCRIPTION, "Export VTU Scalars");
            this.putValue(LONG_DESCRIPTION, "Export current timestep scalar results as a ParaView VTU file.");
        }
        public void actionPerformed(ActionEvent e)
        {
            // Exports the current timestep's scalars; choosing a file and writing it are done by
            // the view.
            d_resultsView.exportVtu();
        }
    }
    public Action getExportVtu()
    {
        return d_exportVtu;
    }
    
    // VTU vector export
    class ExportVtuVectors extends AbstractAction
    {
        public ExportVtuVectors()
        {
            super("Export VTU Vectors...");
            this.putValue(SHORT_DESCRIPTION, "Export VTU Vectors");
            this.putValue(LONG_DESCRIPTION, "Export current timestep vector results as a ParaView VTU file.");
        }
        public void actionPerformed(ActionEvent e)
        {
            // This action is enabled and disabled by the results listener according to whether the
            // data has flux data.
            d_resultsView.exportVtuVectors();
        }
    }
    public Action getExportVtuVectors()
    {
        return d_exportVtuVectors;
    }

    // Tecplot scalar export
    public class ExportTecScalars extends AbstractAction
    {
        public ExportTecScalars()
        {
            super("Export TEC Scalars...");
            this.putValue(SHORT_DESCRIPTION, "Export TEC Scalars");
            this.putValue(LONG_DESCRIPTION, "Export current timestep scalar results as a TecPlot TEC file.");
        }
        public void actionPerformed(ActionEvent e)
        {
            // Scalar Tecplot export is handled entirely by the view.
            d_resultsView.exportTecScalars();
        }
    }
    public Action getExportTecScalars()
    {
        return d_exportTecScalars;
    }

    class OutputVectors extends AbstractAction
    {
        public OutputVectors()
        {
            super("Export TEC Vectors...");
            this.putValue(MNEMONIC_KEY, (int)'V');
            this.putValue(SHORT_DESCRIPTION, "Export TEC Vectors");
            this.putValue(LONG_DESCRIPTION, "Export current timestep vector results as a TECPLOT file.");
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // Despite the class name, this is the "Export TEC Vectors" menu item; it calls the
            // view's outputVectors.
            d_resultsView.outputVectors();
        }
    };

    /**
     * Action to import VTP pathlines into the Results view.
     */
    private class ImportVtpPathlines extends AbstractAction
    {
        /**
         * The folder of the last chosen file, reused as the chooser's starting folder next time.
         * It is used only while it still exists as a directory.
         */
        private File d_lastDirectory = null;
        public ImportVtpPathlines()
        {
            super("Import VTP Pathlines...");
            this.putValue(SHORT_DESCRIPTION, "Import TOUGH2Path VTK PolyData pathlines");
            this.putValue(LONG_DESCRIPTION, "Import a .vtp pathline file into the 3D Results view.");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            guiFileChooser fc = new guiFileChooser("vtp", "VTK PolyData Files (*.vtp)");
            if (d_lastDirectory != null && d_lastDirectory.isDirectory()) {
                fc.setCurrentDirectory(d_lastDirectory, false);
            }
            // Any result other than approve, such as cancel or a closed dialog, ends the action
            // with nothing loaded and the remembered folder left as it was.
            if (fc.showOpenDialog(ObvaLio.getApp().getMainFrame()) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File fn = fc.getSelectedFile();
            // getParentFile returns null for a path that has no parent, and in that case the
            // remembered folder stays unchanged.
            File parent = fn.getParentFile();
            if (parent != null && parent.isDirectory()) {
                d_lastDirectory = parent;
            }
            try {
                // The wait cursor is turned on before loading, and the finally block turns it off
                // again whether the load succeeds or throws.
                ObvaLio.getApp().beginWaitCursor(true);
                d_resultsView.loadVtpPathlines(fn);
                
                // Repaint so the added pathlines are shown
                d_resultsView.repaint();

                // Removal is enabled only after a load completes without an exception; a failed
                // load leaves the enabled state as it was.
                d_removeVtpPathlines.setEnabled(true);
            } catch (Exception ex) {
                // Any exception is printed and reported in an error dialog with its message. The
                // view is not repainted in that case.
                ex.printStackTrace();
                JOptionPane.showMessageDialog(
                        ObvaLio.getApp().getMainFrame(),
                        "Unable to load VTP pathlines:\n" + ex.getMessage(),
                        "VTP Import Error",
                        JOptionPane.ERROR_MESSAGE);
            }
            finally {
                ObvaLio.getApp().endWaitCursor();
            }
        }
    }

    public Action getImportVtpPathlines()
    {
        return d_importVtpPathlines;
    }

    /**
     * Action to remove previously imported VTP pathlines from the view.
     */
    private class RemoveVtpPathlines extends AbstractAction
    {
        public RemoveVtpPathlines()
        {
            super("Remove VTP Pathlines");
            this.putValue(SHORT_DESCRIPTION, "Remove imported VTP pathlines");
            this.putValue(LONG_DESCRIPTION, "Remove imported VTP pathlines from the Results view.");
        }
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // After removing, the action disables itself until the next successful import enables
            // it again.
            d_resultsView.removeVtpPathlines();
            setEnabled(false);
        }
    }

    public Action getRemoveVtpPathlines()
    {
        return d_removeVtpPathlines;
    }


    class LoadView extends AbstractAction
    {
        public LoadView()
        {
            super("Load View", new ImageIcon(
                    ClassLoader.getSystemResource(
                    "thunderheadeng/gui/graphics/Open16.gif")));
            this.putValue(MNEMONIC_KEY, (int)'L');
            this.putValue(SHORT_DESCRIPTION, "Load View");
            this.putValue(LONG_DESCRIPTION, "Load previously saved view state.");
        }
        
        public void actionPerformed(ActionEvent e)
        {
        }
    }
    
    class SaveView extends AbstractAction
    {
        public SaveView()
        {
            super("Save View", new ImageIcon(
                    ClassLoader.getSystemResource(
                    "thunderheadeng/gui/graphics/Save16.gif")));
            this.putValue(MNEMONIC_KEY, (int)'S');
            this.putValue(SHORT_DESCRIPTION, "Save View");
            this.putValue(LONG_DESCRIPTION, "Save the current view state for easy reuse.");
        }
        
        public void actionPerformed(ActionEvent e)
        {
        }
    }
    
    /**
     * Toggles whether the mesh display draws cell edges. It reads its state back from the display
     * and starts unselected.
     */
    class ShowGrid extends MVToggleCmd
    {
        public ShowGrid(ResultsView view)
        {
            super(view, "Show Cell Edges", KeyEvent.VK_M, "Show/Hide Cell Edges", "Show/Hide Cell Edges", "3dgrid_smooth16.gif");
            setSelected(false);
        }
        
        protected ResultsView getRV()
        {
            return (ResultsView)imv();
        }
        
        protected boolean getState(ModelView mv)
        {
            ResultsView rv = getRV();
            // Reports false when the view, its mesh display, or edge visibility is missing or off,
            // so the toggle shows as off before a mesh display exists.
            return rv != null
                   && rv.getMeshDisplay() != null
                   && rv.getMeshDisplay().getEdgesVisible();
        }
        
        protected void setState(ModelView mv, boolean state)
        {
            // The view is repainted after the edge flag changes so that the new state is drawn.
            getRV().getMeshDisplay().setEdgesVisible(mv, state);
            getRV().repaint();
        }
    }

    class ShowGridOutline extends BoolFilterCmd
    {
        public ShowGridOutline(ResultsView view)
        {
            // Switches the mesh display's outline filter. It is the only filter toggle here that
            // starts selected.
            super(view, "Show Mesh Outline", KeyEvent.VK_O, "Show/Hide Mesh Outline", "Show/Hide Mesh Outline", "grid_outline.gif", MeshDisp.OutlineFilter.class);
            
            setSelected(true);
        }
    }
    
    class ShowColorblockPlots extends BoolFilterCmd
    {
        public ShowColorblockPlots(ResultsView view)
        {
            // The mnemonic is O, while the keyboard accelerator is Shift+C.
            super(view, "Show Colorblock Plots", KeyEvent.VK_O, "Show/Hide Colorblock Plots", "Show/Hide Colorblock Plots", ColorblockPlotDisp.ColorblockPlotFilter.class);
            this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.SHIFT_DOWN_MASK));
            
            // Starts unselected; updateToolBarVisibility reads the same filter class to show or
            // hide the cell toolbar.
            setSelected(false);
        }
    }
        
    class ShowIsosurfaces extends BoolFilterCmd
    {
        public ShowIsosurfaces(ResultsView view)
        {
            super(view, "Show Isosurfaces (Scalar)", KeyEvent.VK_I, "Show/Hide Isosurfaces",
                  "Show/hide surfaces of constant scalar value.", IsosurfDisp.IsosurfFilter.class);
            // Accelerator Shift+I. The constructor leaves the initial selection unset.
            this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.SHIFT_DOWN_MASK));
        }
    }
    
    class ShowSlicePlanes extends BoolFilterCmd
    {
        public ShowSlicePlanes(ResultsView view)
        {
            super(view, "Show Slice Planes", KeyEvent.VK_S, "Show/Hide Slice Planes",
                  "Show/hide the data cutting planes.", SliceDisp.SliceFilter.class);
            // Accelerator Shift+S. The constructor leaves the initial selection unset.
            this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_DOWN_MASK));
        }
    }

    class ShowVectors extends BoolFilterCmd
    {
        public ShowVectors(ResultsView view)
        {
            super(view, "Show Vectors", KeyEvent.VK_V, "Show/Hide Vectors",
                  "Show/hide the flux data.", VectorDisp.VectorFilter.class);
           
            this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.SHIFT_DOWN_MASK));
            // Starts unselected; the results listener also disables it whenever the loaded data
            // has no flux data.
            setSelected(false);
        }
    }
    
    // Voronoi frame-specific vector visibility action
    class ShowVectorsVoronoi extends BoolFilterCmd {
        
        public ShowVectorsVoronoi(ResultsView view) {
            // Uses mnemonic M with accelerator Ctrl+M and the Voronoi vector filter class.
            super(view, "Show Vectors", KeyEvent.VK_M, "Toggle vector visibility",
                  "Show/hide vectors in Voronoi view.", VectorDisp.VoronoiVectorFilter.class);
            this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Get current state directly from this action's selection state
            boolean visible = isSelected();
            
            // The action's own selected flag is passed to the view as the Voronoi vector
            // visibility, then updateDataSet rebuilds the displayed data with it.
            ResultsView rv = (ResultsView)Actions.this.getModelView();
            rv.setShowVoronoiVectors(visible);
            rv.updateDataSet();
        }
    }
    
    // Vector mode actions
    class VoronoiVectorModeSingle extends BoolFilterCmd {
        public VoronoiVectorModeSingle(ResultsView view) {
            // Passing 0 as the mnemonic gives no mnemonic key.
            super(view, "Single Vector per Cell", 0, // No mnemonic
                  "Single Vector", "Display one vector at cell center",
                  VectorDisp.VoronoiVectorFilter.class);
            // No accelerator key
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Set single vector mode, keep multi-vector turned off
            ResultsView rv = (ResultsView)Actions.this.getModelView();
            // Switches the view and the control panel to single, cell-centered vectors and
            // deselects the Multi action through the view's own Actions. The data set is rebuilt
            // last so that it sees both settings.
            rv.setSingleVectorPerCell(true);
            rv.getControlPanel().setCellCentered(true);
            rv.getActions().getVoronoiVectorModeMulti().setSelected(false);
            rv.updateDataSet();
        }
    }
    
    class VoronoiVectorModeMulti extends BoolFilterCmd {
        public VoronoiVectorModeMulti(ResultsView view) {
            super(view, "Connection Vectors", 0, // No mnemonic
                  "Connection Vectors", "Display vectors at cell connections",
                  VectorDisp.VoronoiVectorFilter.class);
            // No accelerator key
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Set multi-vector mode, keep single-vector turned off
            ResultsView rv = (ResultsView)Actions.this.getModelView();
            // Mirrors the Single handler: it turns off single vectors and cell-centering,
            // deselects Single, and then rebuilds the data set.
            rv.setSingleVectorPerCell(false);
            rv.getControlPanel().setCellCentered(false);
            rv.getActions().getVoronoiVectorModeSingle().setSelected(false);
            rv.updateDataSet();
        }
    }
    
    /**
     * Reports on when any slice plane uses CELL scalar mode, and when set, puts every plane into
     * CELL or SMOOTH mode. As an event observer it resyncs its selection whenever the slice planes
     * report a change.
     */
    class ColorSliceByCell extends MVToggleCmd implements IEventObserver
    {
        public ColorSliceByCell(IModelView view)
        {
            super(view, "Color Slices by Cell", KeyEvent.VK_C, "Color Slices by Cell", "Color Slices by Cell", null);
        }
        
        protected boolean getState(ModelView mv)
        {
            // Returns at the first CELL plane. For example, if only plane 2 is in CELL mode, the
            // loop returns true at s=2. It returns false only when no plane of all MAX_SLICES is
            // in CELL mode.
            for(int s=0; s<ResultsView.MAX_SLICES; s++)
            {
                if(((ResultsView)imv()).getSlicePlane(s).getScalarMode() == SlicePlane.ScalarMode.CELL)
                    return true;
            }
            
            return false;
        }
        
        protected void setState(ModelView mv, boolean state)
        {
            SlicePlane.ScalarMode mode;
            
            if(state)
                mode = SlicePlane.ScalarMode.CELL;
            else
                mode = SlicePlane.ScalarMode.SMOOTH;
            
            // One mode is applied to every plane, so a mix of CELL and SMOOTH planes collapses to
            // a single mode.
            for(int s=0; s<ResultsView.MAX_SLICES; s++)
                ((ResultsView)imv()).getSlicePlane(s).setScalarMode(mode);
        }
        
        public void update(Events e)
        {
            // Keeps the check mark correct when slice modes are changed somewhere other than this
            // toggle.
            if(e.getEvents(SlicePlane.class).isModified())
                setSelected(getState(mv()));
        }
    }

    private static boolean modelHasWells()
    {
        // True when the document's well collection is non-empty. It reads only the global
        // application state, which is why it can be static.
        return !ObvaLio.getApp().getDocument().getWells().isEmpty();
    }

    @Override
    public void update(Events events)
    {
        // The parent's handling runs first. The toolbar is rechecked only when the events report a
        // change to the colorblock-plot filter.
        super.update(events);
        
        if (getModelView().getCore().filterChanged(events, ColorblockPlotDisp.ColorblockPlotFilter.class))
            updateToolBarVisibility();
    }
    private void updateToolBarVisibility()
    {
        // Each missing link (toolbar, model view, core) prints a message and returns, leaving the
        // current visibility unchanged.
        if (d_cellToolbar == null) {
            System.err.println("d_cellToolbar is null");
            return;
        }
        if (getModelView() == null) {
            System.err.println("getModelView() is null");
            return;
        }
        if (getModelView().getCore() == null) {
            System.err.println("getModelView().getCore() is null");
            return;
        }
        // The toolbar is visible exactly when the colorblock-plot filter is visible in the core.
        d_cellToolbar.setVisible(getModelView().getCore().isVisible(ColorblockPlotDisp.ColorblockPlotFilter.class));
    }
    
    // Getters ------------------------------------------
    
    public Action getEditScalarRanges()
    {
        return d_editScalarRanges;
    }

    public Action getEditSlicePlanes()
    {
        return d_editSlicePlanes;
    }

    public Action getEditVectors()
    {
        return d_editVectors;
    }

    public Action getExportData()
    {
        return d_exportData;
    }
    
    public Action getOutputImage()
    {
        // The screenshot action comes from the document's shared actions rather than from this
        // object.
        return ObvaLio.document().getActions().SCREENSHOT;
    }
    
    public Action getOutputVectors()
    {
        return d_outputVectors;
    }
    
    public Action getLoadView()
    {
        return d_loadView;
    }

    public ResultsView getResultsView()
    {
        return d_resultsView;
    }
    
    public Action getSaveView()
    {
        return d_saveView;
    }
    
    public Action getLinePlot()
    {
        // Null until initializeLinePlotIfPossible has succeeded, so callers must handle null.
        return d_linePlot;
    }

    public SelectableAction getShowGrid()
    {
        return d_showGrid;
    }
    
    public SelectableAction getShowGridOutline()
    {
        return d_showGridOutline;
    }
    
    public SelectableAction getShowIsoSurfaces()
    {
        return d_showIsoSurfaces;
    }
    
    public SelectableAction getShowColorblockPlots()
    {
        return d_showColorblockPlots;
    }
    
    public SelectableAction getShowSlicePlanes()
    {
        return d_showSlicePlanes;
    }
    
    public SelectableAction getColorSliceByCells()
    {
        return d_colorSliceByCells;
    }
    
    public SelectableAction getShowVectors()
    {
        return d_showVectors;
    }

    public SelectableAction getShowVectorsVoronoi()
    {
        return d_showVectorsVoronoi;
    }
    
    public SelectableAction getVoronoiVectorModeSingle()
    {
        return d_voronoiVectorModeSingle;
    }
    
    public SelectableAction getVoronoiVectorModeMulti()
    {
        return d_voronoiVectorModeMulti;
    }
    
    public VectorMagnitude getVectorMag()
    {
        return d_vectorMag;
    }
    
    public VectorScale getVectorScale()
    {
        return d_vectorScale;
    }
    
    public VectorSampler getVectorSampler()
    {
        return d_vectorSampler;
    }
    
    public Action getLoadResultsConfiguration(int cfg)
    {
        // Slots 1 to 4 map to the four load actions. Any other number returns null; for example,
        // getLoadResultsConfiguration(5) gives null.
        switch(cfg)
        {
        case 1: return d_loadConfig1;
        case 2: return d_loadConfig2;
        case 3: return d_loadConfig3;
        case 4: return d_loadConfig4;
        default: return null;
        }
    }
    
    public Action getSaveResultsConfiguration(int cfg)
    {
        // Same mapping for the save actions: only 1 to 4 are valid, and 0 or 5 return null.
        switch(cfg)
        {
        case 1: return d_saveConfig1;
        case 2: return d_saveConfig2;
        case 3: return d_saveConfig3;
        case 4: return d_saveConfig4;
        default: return null;
        }
    }
}
