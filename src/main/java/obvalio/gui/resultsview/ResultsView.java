/*
 * Shows simulation results in a 3D view and writes them to CSV, TSV, TEC and VTU files. The
 * constructor builds a ModelView with display managers for mesh, vectors, slice planes,
 * isosurfaces, colorblock plots, pathlines and wells. It places that view beside two legends and a
 * ControlPanel, and loads data later on the Swing event thread. The selected time step, variable
 * and vector index feed updateDataSet, which fills the ResultsGrid and vector data, calls
 * updateDataViews for isosurfaces, slices and colorblocks, then notifies ResultsListeners. View
 * settings round-trip through Attributes in the document's global set, under a key chosen by the
 * plot3d flag.
 */
package obvalio.gui.resultsview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import obvalio.core.Attributes;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioColors;
import obvalio.gui.ObvaLioOptions;
import obvalio.gui.modelview.EditScalarPropsDlg;
import obvalio.gui.modelview.IModelView;
import obvalio.gui.modelview.LegendView;
import obvalio.gui.modelview.MVViewHistory;
import obvalio.gui.modelview.ModelView;
import obvalio.gui.modelview.displays.BGImageMgr;
import obvalio.gui.modelview.displays.LabelDisp;
import obvalio.gui.modelview.displays.MeshDisp;
import obvalio.gui.modelview.displays.WellDisp;
import obvalio.gui.modelview.tools.MeshTools;
import obvalio.gui.modelview.util.ScalarProps;
import obvalio.gui.resultsview.data.ColorblockPlot;
import obvalio.gui.resultsview.data.Isosurf;
import obvalio.gui.resultsview.data.ResultsGrid;
import obvalio.gui.resultsview.data.ResultsObj;
import obvalio.gui.resultsview.data.SlicePlane;
import obvalio.gui.resultsview.data.VectorProps;
import obvalio.gui.resultsview.data.Vectors;
import obvalio.gui.resultsview.displays.ColorblockPlotDisp;
import obvalio.gui.resultsview.displays.IsosurfDisp;
import obvalio.gui.resultsview.displays.SliceDisp;
import obvalio.gui.resultsview.displays.VectorDisp;
import obvalio.gui.resultsview.displays.VtpPathlineDisp;
import obvalio.mesh.ICell;
import obvalio.mesh.IMesh;
import obvalio.mesh.MeshVoronoi;
import obvalio.mesh.VtuExportUtil;
import obvalio.results.Data3D;
import obvalio.results.FluxUtil;
import obvalio.results.IFluxData3D;
import obvalio.unitsystem.UnitInfo;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.Document;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.StatusBarTips;
import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.ILayoutManager;
import thunderheadeng.scene3d.nativebuffered.RenderPanel;
import thunderheadeng.scene3d.nativebuffered.nb3dUtil;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theTimer;

import vtk.vtkDataSet;
import vtk.vtkDoubleArray;
import vtk.vtkPolyData;

/**
 * Serves as the model view for results, observes application events through update(Events) and
 * follows color scheme changes through colorChanged; close undoes both registrations.
 */
public class ResultsView
    implements IModelView, IEventObserver, ColorChangedListener
{

    /*************************************************************************/
    private final guiPanel d_panel;
    private final ModelView d_resultsPanel;
    private final LegendView d_legendPanel;
    /**
     * Fixed at construction; chooses whether saved view state lives under the PLOT3D_properties
     * key or the RESULTS_results key, in the constructor, getResultsViewState, close and the
     * setters that persist state.
     */
    private final boolean d_plot3d; 
    /**
     * Placed on the west side of the 3D view; it carries the pathline color table only while
     * pathlines are loaded, visible and not in constant-color mode.
     */
    private final LegendView d_pathlineLegendPanel;

    /**
     * How loaded pathlines are colored: VELOCITY and TIME come with a legend, CONSTANT does not.
     */
    private enum PathlineColorMode {
        VELOCITY, TIME, CONSTANT
    }

    private PathlineColorMode d_pathlineColorMode = PathlineColorMode.VELOCITY;
    
    /**
     * Disposed and set to null by close, after which getMesh returns null and fireDataChanged
     * passes null to listeners.
     */
    private Data3D d_results; // Simulation results
    /**
     * Holds the VTK grid built from the results mesh; setData loads one time step and variable
     * into it for isosurfaces, slices, colorblocks and the corner exports.
     */
    private final ResultsGrid d_resultsGrid;
    
    private final Isosurf d_isos;
    private final Vectors d_vectors;
    private final ColorblockPlot d_colorblockPlot;
    /**
     * The saved-state keys RESULTS_slices1 to RESULTS_slices4 and the fixed indices in
     * initAttributeSets and getResultsViewState assume exactly four planes.
     */
    public static final int MAX_SLICES = 4;
    /**
     * Every plane is built with d_scalarProps and d_vectorProps, so a change to either props
     * object reaches all four planes.
     */
    private final SlicePlane[] d_slicePlanes;
    private boolean d_showIsoSurfs;
    /**
     * Rectangular-mesh vector visibility; on non-Voronoi meshes updateDataSet replaces it with the
     * control panel's rectangular vector checkbox.
     */
    private boolean d_showVectors; 
    /**
     * Voronoi-mesh vector visibility; on Voronoi meshes updateDataSet replaces it with the control
     * panel's vector checkbox on each call.
     */
    private boolean d_showVoronoiVectors;
    private boolean d_showColorblock;
    private boolean d_showSlices;
    /**
     * Saved and restored with the view state; setColorByCell only records it.
     */
    private boolean d_colorByCell;

    
    private javax.swing.JToolBar d_cellToolbar;
    
    private final VectorProps d_vectorProps;
    private final ScalarProps d_scalarProps;
    
    private final LabelDisp d_labelDisp;
    private final BGImageMgr d_bgImageDisp;
    private final MeshDisp d_gridDisp;
    private final VectorDisp d_vectorsDisp;
    private final IsosurfDisp d_isoDisp;
    private final SliceDisp d_sliceDisp;
    private final ColorblockPlotDisp d_colorblockPlotDisp;
    private final WellDisp d_wellDisp;
    
    private final VtpPathlineDisp d_vtpPathlineDisp;
    
    private final MeshTools d_meshTools;
    
    private final Actions d_actions;
    private ControlPanel d_controlPanel;
    
    /**
     * Used as a set: listeners are the keys and every value is null, so adding a listener twice
     * keeps one entry and the notification order is not defined.
     */
    private HashMap d_resultsListeners;
    /**
     * Index into the time list used by every data refresh and export; starts at zero.
     */
    private int d_timeStep;
    /**
     * Minus one means no variable is selected; updateDataSet switches it to zero once the results
     * hold any variables.
     */
    private int d_varIndex;
    /**
     * Minus one means no flux vector is selected; updateDataSet sets it to zero when the results
     * carry flux data.
     */
    private int d_vectorIndex;
    /**
     * Column width that the CSV and TSV exports pass to formatAndConcatenateNumbers.
     */
    public static final int OUTPUT_COL_WIDTH = 20;
    /**
     * Column width for the map-based merges: alignAndConcatenate, generateDecimalString and the
     * two right-justify helpers pad fields to this many characters.
     */
    public static int numChar = 19;
    public static int NUM_SCALAR_COLORS_DEFAULT = 24;
    public static int NUM_SCALAR = 50;
    private static JTextField fileNameField;
    /**
     * Kept in a field so the anonymous radio-button listener in exportData can reach the chooser's
     * file-name box.
     */
    private guiFileChooser exportChooser;
    
    private boolean singleVectorMode;
    /**
     * True draws one vector at each Voronoi cell centre, false one per connection between cells;
     * restoring defaults it to true when no saved key exists.
     */
    private boolean d_singleVectorPerCell;

    private static final int ASSOC_POINTS = 0;
    private static final int ASSOC_CELLS = 1;
    
    /*************************************************************************/
    public ResultsView(IModelView scene, Data3D results,
            ObvaLioColors colors, guiStatusMessage statusBar, StatusBarTips sbTips,
            boolean three_D)
    {
        System.out.println(" ResultsView constructor A");
        // Nothing is selected until the results are known to be non-empty; empty results keep the
        // variable index at minus one, so updateLegend sets no title.
        d_varIndex = -1;
        d_vectorIndex = -1;
        d_timeStep = 0;
        if ( !results.isEmpty() ) {
            d_varIndex = 0;

            d_timeStep = 0;
        }
        d_plot3d = three_D;
        
        // Registered before the panels exist; close removes this listener through the panel's
        // color object.
        colors.addColorChangedListener(this);
        // The results view renders through the same render component as the scene it was opened
        // from.
        d_resultsPanel = new ModelView(scene.getCore().getRenderComp(), colors, true, statusBar);

        d_legendPanel = new LegendView(scene.getCore().getRenderComp(), d_resultsPanel.getBackground(),
                               scene.getCore().getDisplayProps());
        // Copies the scene's three camera reset directions, so resetting the camera here orients
        // it the same way as in the scene.
        ModelView.ResetDir[] dirs = scene.getCore().getResetDirs();
        d_resultsPanel.setResetDirs(dirs[0], dirs[1], dirs[2]);

        d_pathlineLegendPanel = new LegendView(scene.getCore().getRenderComp(),
                                       d_resultsPanel.getBackground(),
                                       scene.getCore().getDisplayProps());

        // The supplier calls getResults() each time rather than capturing the mesh now, which
        // works although d_results is only assigned further down in this constructor.
        d_meshTools = new MeshTools(d_resultsPanel, () -> getResults().getMesh());
        d_actions = new Actions(this);
        
        // Scalar coloring starts with 24 colors, an automatic range and a linear scale;
        // resetRanges returns to the last two settings.
        d_scalarProps = new ScalarProps(true);
        d_scalarProps.setNumberOfColors(NUM_SCALAR_COLORS_DEFAULT);
        d_scalarProps.setAuto(true);
        d_scalarProps.setLogarithmic(false);

        // Vector defaults: automatic linear range, unit scale and percentage, magnitude ratio 3,
        // colored by magnitude.
        d_vectorProps = new VectorProps();
        d_vectorProps.setAuto(true);
        d_vectorProps.setLogarithmic(false);
        d_vectorProps.setScale(1.0);
        d_vectorProps.setPercentage(1.0);
        d_vectorProps.setMagnitudeRatio(3.0);
        d_vectorProps.colorByMagnitude();

        // Built before the isosurface, slice and vector objects, so initGridData can hand them its
        // grid data later.
        d_resultsGrid = new ResultsGrid(results.getMesh(), results);
        d_isos = new Isosurf(d_scalarProps);
        
        // All planes are created here, so the loops over d_slicePlanes never meet a null entry
        // created by this constructor.
        d_slicePlanes = new SlicePlane[MAX_SLICES];
        for (int i = 0; i < MAX_SLICES; i++)
            d_slicePlanes[i] = new SlicePlane(d_scalarProps, d_vectorProps);
        
        d_vectors = new Vectors(d_vectorProps);
        d_vectors.setResultsGrid(d_resultsGrid);
        
        // The colorblock plot reads the results directly; updateDataSet later points it at the
        // current time step and variable.
        d_colorblockPlot = new ColorblockPlot(d_scalarProps, results);

        d_labelDisp = new LabelDisp();
        d_bgImageDisp = new BGImageMgr(d_resultsPanel);
        d_gridDisp = new MeshDisp(scene.getCore().getDisplayProps(), true);
        d_vectorsDisp = new VectorDisp(this,d_vectors);
        d_isoDisp = new IsosurfDisp(this,d_isos);
        d_sliceDisp = new SliceDisp(d_resultsPanel, d_slicePlanes);
        // A well display is made only when the originating scene has one, so d_wellDisp may be
        // null and is checked before it is added or removed.
        d_wellDisp = (scene.getCore().findDisplayMgr(WellDisp.class)!=null) ? new WellDisp(d_resultsPanel) : null;
        d_colorblockPlotDisp = new ColorblockPlotDisp(this);
        
        d_vtpPathlineDisp = new VtpPathlineDisp();
        
        d_vectors.setResultsGrid(d_resultsGrid);
        d_vectors.setVectorDisplay(d_vectorsDisp);
        // Attaches the vector display to this view's core before the display managers are
        // registered below.
        d_vectorsDisp.addToScene(getCore());

        // From here on getResults, getMesh and the MeshTools supplier see these results.
        d_results = results;
        if (d_resultsListeners == null) d_resultsListeners = new HashMap();

        // Display managers are registered in this order and removed in the same order by close.
        d_resultsPanel.addDisplay(d_labelDisp);
        d_resultsPanel.addDisplay(d_bgImageDisp);
        d_resultsPanel.addDisplay(d_gridDisp);
        d_resultsPanel.addDisplay(d_vectorsDisp);

        d_resultsPanel.addDisplay(d_sliceDisp);
        d_resultsPanel.addDisplay(d_isoDisp);
        d_resultsPanel.addDisplay(d_colorblockPlotDisp);
        d_resultsPanel.addDisplay(d_vtpPathlineDisp);
        if (d_wellDisp != null) {
            d_resultsPanel.addDisplay(d_wellDisp);
        }
        // The scalar legend reads the shared lookup table, so range and color changes in
        // d_scalarProps appear on its next update.
        d_legendPanel.setInput(d_scalarProps.getLookupTable());
        // Starts empty; loadVtpPathlines and the pathline coloring methods fill it.
        d_pathlineLegendPanel.setInput(null);
        d_pathlineLegendPanel.setTitle("");

        // Must follow the creation of the actions and displays and precede buildLayout, which
        // places this panel on the left of the splitter.
        d_controlPanel = new ControlPanel(this, sbTips);
        d_panel = buildLayout();

        // With no pathlines loaded this clears the pathline legend's input and title.
        updatePathlineLegendVisibility();
        
        d_vectorsDisp.update(); 
        d_vectorsDisp.update(); 
        updateColors();

        // Mesh faces and edges start hidden in the results view.
        d_gridDisp.setFacesVisible(getCore(),false);
        d_gridDisp.setEdgesVisible(getCore(),false);
        
        // Runs on the event thread after the constructor returns, so this setup works on the
        // finished panel; events stay paused and a wait cursor shows until it ends.
        SwingUtilities.invokeLater(
        new Runnable()
        {
            public void run()
            {
                // From now on update(Events) receives application events; close removes the
                // observer again.
                ObvaLio.getApp().getEvents().addObserver(ResultsView.this);
                ObvaLio.getApp().beginWaitCursor(true);
                ObvaLio.getApp().pauseEvents();

                // Resets filter visibility: mesh on, disabled cells and colorblock plots off.
                d_resultsPanel.getFilters().reset();
                d_resultsPanel.setVisible(MeshDisp.Filter.class,true);
                d_resultsPanel.setVisible(MeshDisp.DisabledCellFilter.class,false);
                d_resultsPanel.setVisible(ColorblockPlotDisp.ColorblockPlotFilter.class,false);
                d_resultsPanel.setDocument(ObvaLio.document());
                d_resultsPanel.update(ObvaLio.document());
                d_bgImageDisp.updateBGImage(ObvaLio.document());
        
                // Must come before updateDataSet so vectors, isosurfaces and slices already hold
                // grid data when the first variable is loaded.
                initGridData();
                updateDataSet();
                
                // Saved state is looked up under the key that matches d_plot3d; when it is absent
                // the defaults set in the constructor stay in force.
                Attributes globalProps = ObvaLio.getApp().getDocument().getGlobalAttributes();
                
                if (!d_plot3d && globalProps.isDefined("RESULTS_results"))
                {
                    Attributes viewProps = globalProps.getAttr("RESULTS_results");
                    initAttributeSets(viewProps);
                }

                if (d_plot3d && globalProps.isDefined("PLOT3D_properties"))
                {
                    Attributes viewProps = globalProps.getAttr("PLOT3D_properties");
                    initAttributeSets(viewProps);
                }
                
                // Refits the camera and clears any recorded view history.
                resetView(true);
                
                ObvaLio.getApp().resumeEvents();
                ObvaLio.getApp().endWaitCursor();
            }
        });
    }
    
    /**
     * Null once close has disposed the results.
     */
    public IMesh getMesh()
    {
        return (d_results!=null) ? d_results.getMesh() : null;
    }
    
    /**
     * Restores view state from an Attributes set written by getResultsViewState, then rebuilds
     * data, refreshes views and notifies listeners.
     */
    public void initAttributeSets(Attributes props)
    {
        // Saved variable settings apply only when the saved concatenated variable names equal the
        // current ones, so a stored index cannot land on a different variable after the results
        // change.
        if (props.isDefined("RESULTS_variableOptions"))
        {
            String opts = getVarOpts();
            String compare = props.getString("RESULTS_variableOptions");
            if (opts.equals(compare))
            {
                d_varIndex = props.getInt("RESULTS_variableIX");
                d_scalarProps.loadAttributeSet(props.getAttr("RESULTS_scalarprops"));
                d_isos.loadAttributeSet(props.getAttr("RESULTS_isosurfaces"),d_scalarProps);
            }
        }

        // Vector settings follow the same rule, compared against the concatenated flux variable
        // names.
        if (props.isDefined("RESULTS_vectorOptions"))
        {
            String opts = getVecOpts();
            String compare = props.getString("RESULTS_vectorOptions");
            if (opts.equals(compare))
            {
                d_vectorIndex = props.getInt("RESULTS_vectorIX");
                d_vectorProps.loadAttributeSet(props.getAttr("RESULTS_vectorprops"));
            }
        }
    
        // Each slice key is optional; a missing key leaves that plane as constructed.
        if (props.isDefined("RESULTS_slices1"))
            d_slicePlanes[0].loadAttributeSet(props.getAttr("RESULTS_slices1"), d_scalarProps, d_vectorProps);

        if (props.isDefined("RESULTS_slices2"))
            d_slicePlanes[1].loadAttributeSet(props.getAttr("RESULTS_slices2"), d_scalarProps, d_vectorProps);

        if (props.isDefined("RESULTS_slices3"))
            d_slicePlanes[2].loadAttributeSet(props.getAttr("RESULTS_slices3"), d_scalarProps, d_vectorProps);

        if (props.isDefined("RESULTS_slices4"))
            d_slicePlanes[3].loadAttributeSet(props.getAttr("RESULTS_slices4"), d_scalarProps, d_vectorProps);
        
        // These four flags are read with getBool, while the vector flags below use getBoolSafe
        // with an explicit default.
        d_showColorblock = props.getBool("RESULTS_showColorblockPlots");
        d_showIsoSurfs = props.getBool("RESULTS_showIsosurfaces");
        d_showSlices = props.getBool("RESULTS_showSlices");
        d_colorByCell = props.getBool("RESULTS_colorByCell"); 
        d_showVectors = props.getBoolSafe("RESULTS_showVectors", false);
        
        // Backward compatibility:
        this.d_showVoronoiVectors = props.getBoolSafe("RESULTS_showVectors_perCell", false);
        if (props.isDefined("RESULTS_showVectors_voronoi")) {
            // Prefer the new key if it exists:
            this.d_showVoronoiVectors = props.getBoolSafe("RESULTS_showVectors_voronoi", false);
        } else {
            // Fallback: treat old key as "show vectors", not as "single/multi mode"
            this.d_showVoronoiVectors = props.getBoolSafe("RESULTS_showVectors_perCell", false);
        }
        // When neither the new key nor the old one is present, one vector per cell is the default.
        if (props.isDefined("RESULTS_voronoiVectors_perCell")) {
            this.d_singleVectorPerCell = props.getBoolSafe("RESULTS_voronoiVectors_perCell", true);
        } else {
            // If that does not exist in the props string, use an old key
            this.d_singleVectorPerCell = props.getBoolSafe("RESULTS_showVectors_perCell", true);
        }

        // Pushes the restored flags into the action checkboxes; getResultsViewState reads
        // visibility back from those same checkboxes.
        getActions().getShowColorblockPlots().setSelected(d_showColorblock);
        getActions().getShowIsoSurfaces().setSelected(d_showIsoSurfs);
        getActions().getShowSlicePlanes().setSelected(d_showSlices);
        getActions().getShowVectors().setSelected(d_showVectors);
        getActions().getShowVectorsVoronoi().setSelected(this.d_showVoronoiVectors);
        // Update Voronoi mode radios
        if (getActions().getVoronoiVectorModeSingle() != null) {
            getActions().getVoronoiVectorModeSingle().setSelected(d_singleVectorPerCell);
            getActions().getVoronoiVectorModeMulti().setSelected(!d_singleVectorPerCell);
        }
        getActions().getVoronoiVectorModeMulti().setSelected(!d_singleVectorPerCell);
        
        // The control panel copies its checkbox state from this view here; the Voronoi checkbox is
        // set once more below so the restored value is the one that remains.
        if (d_controlPanel != null) {
            d_controlPanel.initializeFromResultsView(); // sync checkboxes with fields
        }
        
        // === FINAL OVERWRITE OF VORONOI UI ===
        if (getActions() != null && getActions().getShowVectorsVoronoi() != null) {
            boolean want = this.d_showVoronoiVectors;  // from props
            getActions().getShowVectorsVoronoi().setSelected(want);
            System.out.println("DEBUG: Re-applied Voronoi ShowVectors checkbox after ControlPanel init: " + want);
        }
        
        // Recomputes data with the restored indices, refreshes the views and tells listeners once
        // restoring is complete.
        updateDataSet();
        updateDataViews(); 
        fireDataChanged();
    }
    

    /*************************************************************************/
    public Attributes getResultsViewState()
    {
        // Gathers every key that initAttributeSets reads and also stores the set in the document's
        // global attributes, so calling it only for its return value still publishes the state.
        Attributes globalProps = ObvaLio.getApp().getDocument().getGlobalAttributes();
        Attributes props = new Attributes(null);
    
        props.add("RESULTS_scalarprops",d_scalarProps.saveAttributeSet());
        props.add("RESULTS_vectorprops",d_vectorProps.saveAttributeSet());
        props.add("RESULTS_isosurfaces",d_isos.saveAttributeSet());
        props.add("RESULTS_slices1",d_slicePlanes[0].saveAttributeSet());
        props.add("RESULTS_slices2",d_slicePlanes[1].saveAttributeSet());
        props.add("RESULTS_slices3",d_slicePlanes[2].saveAttributeSet());
        props.add("RESULTS_slices4",d_slicePlanes[3].saveAttributeSet());
        // Visibility flags come from the action checkboxes, not from the d_show fields.
        props.add("RESULTS_showColorblockPlots",Boolean.valueOf(d_actions.getShowColorblockPlots().isSelected()));
        props.add("RESULTS_showIsosurfaces",Boolean.valueOf(d_actions.getShowIsoSurfaces().isSelected()));
        props.add("RESULTS_showSlices",Boolean.valueOf(d_actions.getShowSlicePlanes().isSelected()));
        
        // Keep old keys for backward compatibility
        props.add("RESULTS_showVectors",Boolean.valueOf(d_actions.getShowVectors().isSelected()));
        // The old per-cell key holds the Voronoi checkbox, which is how initAttributeSets reads it
        // when the newer voronoi key is absent.
        props.add("RESULTS_showVectors_perCell",Boolean.valueOf(d_actions.getShowVectorsVoronoi().isSelected()));
        
        props.add("RESULTS_showVectors_voronoi", Boolean.valueOf(d_showVoronoiVectors));
        props.add("RESULTS_voronoiVectors_perCell", Boolean.valueOf(d_singleVectorPerCell));
        
        // Also save visibility explicitly:
        props.add("RESULTS_showVectors_visible", Boolean.valueOf(d_actions.getShowVectorsVoronoi().isSelected()));
        props.add("RESULTS_colorByCell", Boolean.valueOf(d_actions.getColorSliceByCells().isSelected()));
        // The indices are saved together with the name lists below, which initAttributeSets uses
        // to decide whether the indices still apply.
        props.add("RESULTS_variableIX", Integer.valueOf(d_varIndex));
        props.add("RESULTS_vectorIX", Integer.valueOf(d_vectorIndex));
        props.add("RESULTS_variableOptions",getVarOpts());
        props.add("RESULTS_vectorOptions",getVecOpts());
       
       // publish into the global attributes if available, otherwise log and continue
        try {
            // A missing global set or a failure while adding is only logged; the built set is
            // returned either way.
            if (globalProps != null) {
                globalProps.add(d_plot3d ? "PLOT3D_properties" : "RESULTS_results", props);
            } else {
                System.out.println("DEBUG[getResultsViewState] GlobalAttributes is null (cannot publish)");
            }
        } catch (Throwable t) {
            System.out.println("DEBUG[getResultsViewState] FAILED to publish into GlobalAttributes: " + t);
        } 
       System.out.println("[SAVE RV] vec auto=" + d_vectorProps.isAuto()
              + " min=" + d_vectorProps.getMin()
              + " max=" + d_vectorProps.getMax()
              + " clip=" + d_vectorProps.isClipping());
      return props;
    }

    /**
     * Lists the scalar names. Each flux vector takes 3 variables: 10 variables with 2 flux vectors
     * gives the names of variables 0 to 3, joined with no separator.
     */
    private String getVarOpts()
    {
        String varList = new String();
        {
            int[] fluxIx = FluxUtil.hasFluxData(d_results) ? ((IFluxData3D) d_results).getFluxVarIndices() : new int[0];
            int nscals = d_results.getNumVariables() - 3 * fluxIx.length;
            for (int i = 0; i < nscals; ++i)
                varList = varList.concat(d_results.varIndexToName(i));
        }
        return varList;
    }
    
    /**
     * Concatenates the names at the flux variable indices; with no flux data the result is empty,
     * which still equals a saved empty list.
     */
    private String getVecOpts()
    {
        String varList = new String();
        if (FluxUtil.hasFluxData(d_results))
        {
            int[] fluxIx = ((IFluxData3D) d_results).getFluxVarIndices();
            for (int i = 0; i < fluxIx.length; ++i)
            {
                varList = varList.concat(d_results.varIndexToName(fluxIx[i]));
            }
        }
        return varList;
    }
   
    public Actions getActions()
    {
        return d_actions;
    }

    /*************************************************************************/
    public void resetView(boolean clearHistory)
    {
        // Refits the camera; with clearHistory the earlier views are dropped, otherwise the new
        // view is recorded as one more entry.
        getCore().resetCamera();
        if (clearHistory)
            getActions().getViewHistory().clear();
        else
            getActions().getViewHistory().captureView();
    }

    /*************************************************************************/
    public void resetViewSoft( boolean clearHistory )
    {
        // Unlike resetView, this clears the history first and animates from the current camera to
        // the reset one.
        MVViewHistory viewHistory = getActions().getViewHistory();
        viewHistory.clear();

        ModelView display   = getCore();
        display.stopAnimatingCamera();
        // The camera is captured before and after the reset; startAnimatingCamera runs from the
        // first record to the second with a duration argument of 0.2 and is given the history's
        // capture task.
        CameraRecord srcCam = display.getCamera().capture();

        // Reset the camera using its current right and up vectors.
        Vector3d right = display.getCamera().getRightVector();
        Vector3d up    = display.getCamera().getUpVector();
        // Uses the camera's current right and up vectors as the reset direction instead of the
        // reset directions copied from the scene.
        display.resetCamera(new ModelView.ResetDir(right,up));

        CameraRecord destCam = display.getCamera().capture();
        display.startAnimatingCamera( srcCam, destCam, 0.2, viewHistory.getCaptureTask() );
    }

    /*************************************************************************/
    public ModelView getCore()
    {
        return d_resultsPanel;
    }
    
    public ResultsGrid getResultsGrid()
    {
        return d_resultsGrid;
    }

    public javax.swing.JMenu createViewMenu(StatusBarTips sbTips)
    {
        // The results view contributes no view menu and no north toolbar.
        return null;
    }

    /*************************************************************************/
    public javax.swing.JToolBar createNorthToolbar(StatusBarTips sbTips)
    {
        return null;
    }
    
    public VectorDisp getVectorDisp()
    {
        return d_vectorsDisp;
    }
    /*************************************************************************/
    public javax.swing.JToolBar createWestToolbar(StatusBarTips sbTips)
    {
        // The west toolbar comes from Actions, the same object buildLayout places beside the 3D
        // view.
        return d_actions.getCellToolbar();
    }
    
    /*************************************************************************/
    private guiPanel buildLayout()
    {
        // Nests three BorderLayout panels: the 3D view with the scalar legend east and the
        // pathline legend west, then the cell toolbar west of that, then a splitter with the
        // control panel on the left.
        guiPanel panel = new guiPanel(new BorderLayout());

        // Add the 3D display and legend.
        panel.add(d_resultsPanel.asComponent(), BorderLayout.CENTER);
        panel.add(d_legendPanel.asComponent(), BorderLayout.EAST);
        panel.add(d_pathlineLegendPanel.asComponent(), BorderLayout.WEST);

        // Add the toolbar to the 3D display.
        guiPanel displayPanel = new guiPanel(new BorderLayout());
        javax.swing.JToolBar toolbar = d_actions.getCellToolbar();
        
        // A missing toolbar is reported on stderr and the layout is built without it.
        if (toolbar != null)
           displayPanel.add(toolbar, BorderLayout.WEST);
        else
            System.err.println("WARNING: d_cellToolbar is null; not adding to layout.");

        displayPanel.add(panel, BorderLayout.CENTER);

        // The main layout is a splitter with the control panel on the left
        // and the 3D views on the right.
        JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitter.setLeftComponent(d_controlPanel);
        splitter.setRightComponent(displayPanel);
        // The divider starts 20 pixels past the control panel's preferred width.
        splitter.setDividerLocation((int)d_controlPanel.getPreferredSize().getWidth()+20);
        splitter.setContinuousLayout(true);

        // Assemble the final panel and return it.
        guiPanel retval = new guiPanel(new BorderLayout());
        retval.add(splitter, BorderLayout.CENTER);
        return retval;
    }
    
    /*************************************************************************/
    public guiPanel asComponent()
    {
        return d_panel;
    }

    public ControlPanel getControlPanel()
    {
        return d_controlPanel;
    }

    /*************************************************************************/
    public void update(Events events)
    {
        // The legend is refreshed only when results objects or the slice, isosurface or colorblock
        // filters changed, since those decide whether and how it shows.
        boolean changedSlices = d_resultsPanel.filterChanged(events, SliceDisp.SliceFilter.class);
        boolean changedIsos   = d_resultsPanel.filterChanged(events, IsosurfDisp.IsosurfFilter.class);
        boolean changedCB     = d_resultsPanel.filterChanged(events, ColorblockPlotDisp.ColorblockPlotFilter.class);
        boolean changedScalar = events.isAffected(ResultsObj.class) || changedSlices || changedIsos || changedCB;

        if (changedScalar)
            updateLegend();

        d_actions.update(events);
        d_resultsPanel.update(events);

        // A newly loaded document refits the camera and clears the view history.
        boolean newDoc = events.getEvents(ObvaLio.class).containsChange(
                ObvaLio.DOC_CHANGED);
        if (newDoc)
            resetView(true);
    }

    /*************************************************************************/
    public void update(Document doc)
    {
        // Pausing events around the refresh lets the data set, actions, view, legend and control
        // panel all update before observers resume.
        ObvaLio.getApp().pauseEvents();
        updateDataSet();
        d_actions.update(doc);
        d_resultsPanel.update(doc);
        d_legendPanel.update(doc);
        d_controlPanel.update();
        ObvaLio.getApp().resumeEvents();
    }

    /*************************************************************************/
    public MeshDisp getMeshDisplay()
    {
        return d_gridDisp;
    }
    
    public MeshTools getMeshTools()
    {
        return d_meshTools;
    }

    /*************************************************************************/
    public boolean close()
    {
        // Stores the view state under the key matching d_plot3d before anything is disposed, since
        // getResultsViewState reads props and action checkboxes that are closed below.
        if ( !d_plot3d ) {
        ObvaLio.getApp().getDocument().getGlobalAttributes().add(
                "RESULTS_results",getResultsViewState());
        } else {
            ObvaLio.getApp().getDocument().getGlobalAttributes().add(
                    "PLOT3D_properties",getResultsViewState());  
        }
        if (d_meshTools != null)
        {
            d_meshTools.close();
        }
        // After disposal the field is cleared, so getMesh returns null from then on.
        if (d_results != null)
        {
            d_results.dispose();
            d_results = null;
        }
        ObvaLio.getApp().getEvents().removeObserver(ResultsView.this);

        // Display removal is wrapped so that a failure there is printed and the actions are still
        // closed.
        try
        {
            d_resultsPanel.getColors().removeColorChangedListener(this);
            d_resultsPanel.removeDisplay(d_labelDisp);
            d_resultsPanel.removeDisplay(d_bgImageDisp);
            d_resultsPanel.removeDisplay(d_gridDisp);
            d_resultsPanel.removeDisplay(d_vectorsDisp);

            d_resultsPanel.removeDisplay(d_sliceDisp);
            d_resultsPanel.removeDisplay(d_isoDisp);
            d_resultsPanel.removeDisplay(d_colorblockPlotDisp);
            d_resultsPanel.removeDisplay(d_vtpPathlineDisp);
            if (d_wellDisp != null) {
                d_resultsPanel.removeDisplay(d_wellDisp); 
            }

            d_resultsPanel.close();
        }
        catch(Exception x)
        {
            x.printStackTrace();
        }

        if (d_actions != null)
        {
            d_actions.close();
        }
        System.gc();
        // Always reports success.
        return true;
    }

    /**
     * If load throws, the exception reaches the caller before any visibility, mode or control
     * panel state has changed.
     */
    public void loadVtpPathlines(java.io.File f) throws java.io.IOException {
        d_vtpPathlineDisp.load(f);
        d_vtpPathlineDisp.setVisible(true);
        // A fresh load always starts in velocity coloring with its legend shown.
        d_pathlineColorMode = PathlineColorMode.VELOCITY;
        d_controlPanel.setVtpPathlinesLoaded(true);
        updatePathlineLegend("Velocity Magnitude");
        repaint();
    }

    /*************************************************************************/
    public void colorChanged(ColorChangedEvent event)
    {
        // A color scheme change recolors legend text and borders and then repaints.
        updateColors();
        repaint();
    }
    
    /*************************************************************************/
    private void updateColors()
    {
        // Both legends use the scheme's text color, and its axis box color for their borders.
        Color tclr = d_resultsPanel.getColors().getColor(ObvaLioColors.TEXT_COLOR);
        d_legendPanel.setTextColor(tclr);
        d_legendPanel.setLegendBorderColor(d_resultsPanel.getColors().getColor(ObvaLioColors.AXIS_BOX_COLOR));
        d_pathlineLegendPanel.setTextColor(tclr);
        d_pathlineLegendPanel.setLegendBorderColor(d_resultsPanel.getColors().getColor(ObvaLioColors.AXIS_BOX_COLOR));
    }
    
    /*************************************************************************/
    public Isosurf getIsosurfs()
    {
        return d_isos;
    }
    
    public ColorblockPlot getColorblockPlot()
    {
        return d_colorblockPlot;
    }
    
    /*************************************************************************/
    public Vectors getVectors()
    {
        return d_vectors;
    }
    
    public void setShowVectors(boolean b)
    {
        // Records the rectangular vector flag and refreshes the vector display's visibility; a
        // later updateDataSet may replace the flag with the control panel's checkbox.
        d_showVectors = b;

        if (d_vectorsDisp != null)
            d_vectorsDisp.updateVis(d_resultsPanel); // refresh
        
        repaint();
        
       try {
           String gKey = d_plot3d ? "PLOT3D_properties" : "RESULTS_results";
           Attributes global = ObvaLio.getApp().getDocument().getGlobalAttributes();
           Attributes attrs  = (global != null && global.isDefined(gKey))
                                 ? global.getAttr(gKey) : null;

           
       } catch (Throwable t) {
           System.out.println("DEBUG: persist RESULTS failed: " + t.getMessage());
       }
    }
    
    public boolean getShowVectors()
    {
        return d_showVectors;
    }
    
    /* Toggles display of Voronoi vectors using the VoronoiVectorFilter
     * and stores the view state in the global attributes. */
    public void setShowVoronoiVectors(boolean b)
    {
        // The filter change goes through setVisible, which also refreshes the scalar legend; a
        // failure while persisting is only logged.
        d_showVoronoiVectors = b;
        setVisible(VectorDisp.VoronoiVectorFilter.class, b); 
        try {
            ObvaLio.getApp().getDocument().getGlobalAttributes()
            .add(d_plot3d ? "PLOT3D_properties" : "RESULTS_results", getResultsViewState());
        } catch (Throwable t) {
            System.out.println("DEBUG: failed to persist RESULTS after setShowVoronoiVectors: " + t.getMessage());
        }
    }
    
    public boolean getShowVoronoiVectors()
    {
        return d_showVoronoiVectors;
    }
    /**
     * Returns whether Voronoi vectors are being displayed in single vector mode (cell-centered)
     * or multi-vector mode (connections).
     *
     * @return true for single vector mode (cell-centered),
     *         false for multi-vector mode (connections).
     */
    public boolean getSingleVectorPerCell()
    {
        return d_singleVectorPerCell;
    }  
    
    /**
     * This and the similar setters below store a flag only and change no display filter; filter
     * visibility goes through setVisible.
     */
    public void setShowIsoSurfs(boolean b)
    {
        d_showIsoSurfs = b;
    }
    
    public boolean getShowIsoSurfs()
    {
        return d_showIsoSurfs;
    }
    
    public void setShowColorBlock(boolean b)
    {
        d_showColorblock = b;
    }
    
    public boolean getShowColorBlock()
    {
        return d_showColorblock;
    }
    
    public void setShowSlicePlanes(boolean b)
    {
        d_showSlices = b;
    }
    
    public boolean getShowSlicePlanes()
    {
        return d_showSlices;
    }
    
    public void setColorByCell(boolean b)
    {
        d_colorByCell = b;
    }
    
    public boolean getColorByCell()
    {
        return d_colorByCell;
    }

    public void printingStat() {
        System.out.println(" updateDataSet() called");
    }

    /**
     * The thickness is a multiplier kept by the pathline display; the view repaints at once.
     */
    public void setVtpPathlineThickness(double multiplier) {
        d_vtpPathlineDisp.setThicknessMultiplier(multiplier);
        repaint();
    }

    public double getVtpPathlineThickness() {
        return d_vtpPathlineDisp.getThicknessMultiplier();
    }

    /**
     * Showing or hiding pathlines also recomputes whether the pathline legend has content.
     */
    public void setVtpPathlinesVisible(boolean visible) {
        d_vtpPathlineDisp.setVisible(visible);
        updatePathlineLegendVisibility();
        repaint();
    }
    public boolean getVtpPathlinesVisible() {
        return d_vtpPathlineDisp.isVisible();
    }
    public void colorVtpPathlinesByVelocity() {
        // colorByVelocityMagnitude returns false when it cannot color that way; the mode then
        // stays as it was and the legend is hidden.
        if ( d_vtpPathlineDisp.colorByVelocityMagnitude() ) {
            d_pathlineColorMode = PathlineColorMode.VELOCITY;
            updatePathlineLegend("Velocity Magnitude");
        } else {
            d_pathlineLegendPanel.asComponent().setVisible(false);
        }
        repaint();
    }

    public void colorVtpPathlinesByTime() {
        // Same pattern as velocity coloring, with integration time as the legend title.
        if ( d_vtpPathlineDisp.colorByIntegrationTime() ) {
            d_pathlineColorMode = PathlineColorMode.TIME;
            updatePathlineLegend("Integration Time");
        } else {
            d_pathlineLegendPanel.asComponent().setVisible(false);
        }
        repaint();
    }
    public void colorVtpPathlinesByConstantColor() {
        // Constant color has no value scale, so updatePathlineLegendVisibility empties the
        // pathline legend.
        d_vtpPathlineDisp.colorByConstantColor();
        d_pathlineColorMode = PathlineColorMode.CONSTANT;
        updatePathlineLegendVisibility();
        repaint();
    }

    public void setVtpPathlineConstantColor(Color color) {
        d_vtpPathlineDisp.setConstantColor(color);
        // The stored color is applied at once only in constant mode; in the other modes it waits
        // for colorVtpPathlinesByConstantColor.
        if (d_pathlineColorMode == PathlineColorMode.CONSTANT) {
            d_vtpPathlineDisp.colorByConstantColor();
            repaint();
        }
    }

    public Color getVtpPathlineConstantColor() {
        return d_vtpPathlineDisp.getConstantColor();
    }

    private void updatePathlineLegend(String title) {
        // Shown again after a colouring that could not be applied hid it.
        d_pathlineLegendPanel.asComponent().setVisible(true);
        // The legend reads the display's current color table, which follows the coloring mode.
        d_pathlineLegendPanel.setInput(d_vtpPathlineDisp.getPathlineColorTable());
        d_pathlineLegendPanel.setTitle(title);
        d_pathlineLegendPanel.update();
        d_pathlineLegendPanel.repaint();
    }

    /**
     * The legend gets content only when pathlines are loaded, visible and colored by velocity or
     * time; otherwise its input and title are emptied while its component visibility is left as it
     * was.
     */
    private void updatePathlineLegendVisibility() {
        boolean shouldShow = d_vtpPathlineDisp.hasData()
                && d_vtpPathlineDisp.isVisible()
                && d_pathlineColorMode != PathlineColorMode.CONSTANT;

        if (shouldShow) {
            d_pathlineLegendPanel.asComponent().setVisible(true);
            d_pathlineLegendPanel.setInput(d_vtpPathlineDisp.getPathlineColorTable());
            if (d_pathlineColorMode == PathlineColorMode.TIME) {
                d_pathlineLegendPanel.setTitle("Integration Time");
            } else {
                d_pathlineLegendPanel.setTitle("Velocity Magnitude");
            }
        } else {
            d_pathlineLegendPanel.setInput(null);
            d_pathlineLegendPanel.setTitle("");
        }

        d_pathlineLegendPanel.update();
        d_pathlineLegendPanel.repaint();
    }

    public void removeVtpPathlines() {
        // After clearing, the control panel learns that no pathlines are loaded and the legend is
        // emptied.
        d_vtpPathlineDisp.clear();
        d_controlPanel.setVtpPathlinesLoaded(false);
        updatePathlineLegendVisibility();
        repaint();
    }

    /*************************************************************************/
    private boolean anySliceVectorsVisible() {
        // False when the plane array is missing or no non-null plane shows vectors.
        if (d_slicePlanes == null) return false;
        for (SlicePlane sp : d_slicePlanes) {
            if (sp != null && sp.isVectorVisible()) return true;
        }
        return false;
    }

    /**
     * Nothing happens until results and a grid with data exist; the checks run before events are
     * paused, so this early return needs no resume.
     */
    public void updateDataSet() {
        if ( null == d_results || null == d_resultsGrid || null == d_resultsGrid.getGridData() ) {
            return;
        }
        ObvaLio.getApp().pauseEvents();

        System.out.println("begin update data set...");
        theTimer timer = new theTimer();
        double[] dataBounds;
        // A view opened on empty results gets variable zero once variables appear.
        if (d_varIndex < 0 && d_results.getNumVariables() > 0) {
            d_varIndex = 0;
        }

        if (d_varIndex >= 0) {
            // Loads the current time step and variable into the grid and copies its minimum and
            // maximum into the scalar props as data bounds.
            d_resultsGrid.setData(d_timeStep, d_varIndex);
            dataBounds = d_resultsGrid.getDataBounds();
            d_scalarProps.setDataBounds(dataBounds[0], dataBounds[1]);
            d_colorblockPlot.setSource(d_timeStep, d_varIndex);

            // Isosurface and colorblock visibility follow the control panel checkboxes; setVisible
            // also refreshes the legend.
            if (d_controlPanel != null) {

                this.setVisible(IsosurfDisp.IsosurfFilter.class, getControlPanel().isIsoSurfacesSelected());
                this.setVisible(ColorblockPlotDisp.ColorblockPlotFilter.class, getControlPanel().isColorblockPlotsSelected());
                d_controlPanel.setScalarResultsEnabled(true);

            }
        }
        // Vector work happens only when the results carry flux data.
        if (FluxUtil.hasFluxData(d_results)) {

            // Default vector index
            if (d_vectorIndex < 0) {
                d_vectorIndex = 0;
                // The control panel is refreshed so its vector selection reflects the new default
                // index.
                if (d_controlPanel != null) d_controlPanel.update();
            }

            // MeshVoronoi support
            boolean isVoronoi = d_results.getMesh() instanceof MeshVoronoi;

            // On Voronoi meshes the panel's vector and cell-centered checkboxes overwrite the
            // fields; on other meshes its rectangular checkbox overwrites d_showVectors.
            if (d_controlPanel != null) {
                if (isVoronoi) {
                    d_showVoronoiVectors = d_controlPanel.isVectorDisplaySelected();
                    d_singleVectorPerCell = d_controlPanel.isCellCenteredSelected();
                } else {
                    d_showVectors = d_controlPanel.isRectVectorDisplaySelected();
                }
            }

            // d_slicePlanes is created with MAX_SLICES entries, so this is true and the
            // rectangular branch below runs for every non-Voronoi mesh, rebuilding vectors even
            // while they are hidden.
            boolean hasSlices = d_slicePlanes != null && d_slicePlanes.length > 0;

            if (isVoronoi) {
                boolean showSelected = getControlPanel().isVectorDisplaySelected();
                boolean cellCentered = getControlPanel().isCellCenteredSelected();
                d_showVoronoiVectors = showSelected;
                d_singleVectorPerCell = cellCentered;

                // Cell-centered vectors or one vector per connection
                if (cellCentered) {
                    d_vectors.setSingleVectorPerCell(true);
                    d_vectors.updateVoronoiCellVectors(d_vectorIndex, d_timeStep);
                } else {
                    d_vectors.setSingleVectorPerCell(false);
                    d_vectors.updateVoronoiConnVectors(d_vectorIndex, d_timeStep);
                }
                // With vectors shown, only the filter matching the chosen mode is visible;
                // unchecking hides both and also the parent Voronoi filter.
                getCore().setVisible(VectorDisp.VoronoiCellVectorFilter.class, showSelected && cellCentered);
                getCore().setVisible(VectorDisp.VoronoiConnVectorFilter.class, showSelected && !cellCentered);
                if (!showSelected) {
                    getCore().setVisible(VectorDisp.VoronoiVectorFilter.class, false);
                }
            } else if ((!isVoronoi && d_showVectors) || hasSlices) {
            	
                if (d_slicePlanes != null) {
                    for (SlicePlane sp : d_slicePlanes) {
                        if (sp != null && sp.isVectorVisible()) {
                            break;
                        }
                    }
                }
                if (this.d_showVectors || hasSlices) {
                    // d_vectors.getData() is what updateDataViews gives the slices outside Voronoi
                    // cell-centered mode, whether or not the checkbox shows arrows in the main
                    // view.
                    d_vectors.updateRectVectors(d_vectorIndex, d_timeStep);
                }
                
                // Rect vectors show only when the checkbox is selected
                getCore().setVisible(VectorDisp.VectorFilter.class, this.d_showVectors);
            } else {
                // Hide both vector families
                getCore().setVisible(VectorDisp.VectorFilter.class, false);
                getCore().setVisible(VectorDisp.VoronoiVectorFilter.class, false);
            } 
            
            // Ensure the active display reflects internal vectors each time step
            d_vectorsDisp.updateVis(getCore());
        }

        if (d_actions != null) {
            // Called on every refresh; Actions decides whether a line plot can be set up.
            d_actions.initializeLinePlotIfPossible();
        }

        // Downstream views are refreshed before listeners hear of the change, so listeners see
        // updated isosurfaces, slices and colorblocks.
        updateDataViews();
        System.out.println("update finished in: " + (timer.curr() * 1000.0) + " ms");
         fireDataChanged(); 
        repaint();
        ObvaLio.getApp().resumeEvents();

    }
    
    /**
     * Rewrites each row in place with at most one trailing comma removed; an empty list is left
     * unchanged.
     */
    public static void removeCommaAtEnd(List<String> list) {
        for (int i = 0; i < list.size(); i++) {
            // Modify each string using removeTrailingComma
            list.set(i, removeTrailingComma(list.get(i)));
        }
    }

    // Loops over each time step and writes the selected vectors to a file.
    public void updateDataSetVectors(int timeLen, int numVecs, String fileName) {
        
        // Writes a TEC vector file for timeLen time steps and numVecs selected vectors after the
        // same scalar refresh updateDataSet does; no file is written when the results lack flux
        // data.
        String no_html = removeHtmlTag(d_controlPanel.getSelectedVector());
        
        // This return happens before events are paused, so no resume is needed.
        if (d_results == null || d_resultsGrid.getGridData() == null) {
            return;
        }
        ObvaLio.getApp().pauseEvents();
        
        theTimer timer = new theTimer();
        double[] dataBounds;
        if (d_varIndex < 0 && d_results.getNumVariables() > 0) {
            d_varIndex = 0;
        }

        if (d_varIndex >= 0) {
            d_resultsGrid.setData(d_timeStep, d_varIndex);
            dataBounds = d_resultsGrid.getDataBounds();
            d_scalarProps.setDataBounds(dataBounds[0], dataBounds[1]);
            d_colorblockPlot.setSource(d_timeStep, d_varIndex);

            if (d_controlPanel != null) {

                this.setVisible(IsosurfDisp.IsosurfFilter.class, getControlPanel().isIsoSurfacesSelected());
                this.setVisible(ColorblockPlotDisp.ColorblockPlotFilter.class, getControlPanel().isColorblockPlotsSelected());
                d_controlPanel.setScalarResultsEnabled(true);

            }
        }
        if (FluxUtil.hasFluxData(d_results)) {

            // Default vector index
            if (d_vectorIndex < 0) {
                d_vectorIndex = 0;
                if (d_controlPanel != null) d_controlPanel.update();
            }
            
       // The whole file collects in outputRows before anything is written; stepRows is reused for
       // each time step.
       List<String> outputRows = new ArrayList<>();
       List<String> stepRows = new ArrayList<>();

       // Loop over time (t)
       for (int t = 0; t < timeLen; t++) {
       		// Each time block is a ZONE line from the control panel's time string plus the mesh
       		// dimensions, then stepRows; a time string "100" gives ZONE T=" followed by eight
       		// spaces, 100, four spaces and SEC".
       		stepRows.clear();      	   
       	    // Rows for every selected vector at time t collect in stepRows, vector by vector.
       	    for (int v = 0; v < numVecs; v++) {
       	      	 no_html = removeHtmlTag(d_controlPanel.getSelectedVectorAt(v));
       	    	 d_vectors.updateVectors(v, t, no_html, stepRows); // Add current vector data
       	    }

       	    // Add new rows for time
       	    outputRows.add(getZoneTime(d_controlPanel.getTimeListStringAt(t)) + getDimString());
       	    outputRows.addAll(stepRows); // Append vector data
       	}
       	// Add zone title and vector title
       	outputRows.add(0, getVectorTitle(numVecs));
           // Inserting at index zero twice leaves the Title line first and the VARIABLES line
           // second.
           outputRows.add(0, "Title=\"" + getSimulatorName() + "\"");

           // Also strips the trailing comma that getVectorTitle leaves on the VARIABLES line.
           removeCommaAtEnd(outputRows);
           
           System.out.println("update finished in: " + (timer.curr() * 1000.0) + " ms");
           
           // Write to file
           try (PrintWriter out = new PrintWriter(new FileWriter(fileName))) {
               // FileWriter replaces any existing file; a write failure is printed and shown in a
               // dialog, and events are still resumed below.
               for (String s : outputRows) {
                   out.println(s);
               }
           } catch (IOException e) {
               e.printStackTrace();
               JOptionPane.showMessageDialog(null, e.getMessage(), "Export TEC Vectors Failed", JOptionPane.ERROR_MESSAGE);
           }

       }
       
       
        ObvaLio.getApp().resumeEvents();
        
    }
    
    
    
    // Exports cell-centered vectors of a Voronoi mesh for every time step
    public void updateDataSetVectorsVoronoi(int timeLen, int numVecs, String fileName) {
        
        
        // Both early returns come before events are paused; non-Voronoi meshes produce no file.
        if (d_results == null || d_resultsGrid.getGridData() == null) {
            return;
        }
        
        // Voronoi meshes only
        if (!(d_results.getMesh() instanceof MeshVoronoi)) {
            return;
        }

        ObvaLio.getApp().pauseEvents();
        
        theTimer timer = new theTimer();
        double[] dataBounds;
        if (d_varIndex < 0 && d_results.getNumVariables() > 0) {
            d_varIndex = 0;
        }

        if (d_varIndex >= 0) {
            d_resultsGrid.setData(d_timeStep, d_varIndex);
            dataBounds = d_resultsGrid.getDataBounds();
            d_scalarProps.setDataBounds(dataBounds[0], dataBounds[1]);
            d_colorblockPlot.setSource(d_timeStep, d_varIndex);

            if (d_controlPanel != null) {

                this.setVisible(IsosurfDisp.IsosurfFilter.class, getControlPanel().isIsoSurfacesSelected());
                this.setVisible(ColorblockPlotDisp.ColorblockPlotFilter.class, getControlPanel().isColorblockPlotsSelected());
                d_controlPanel.setScalarResultsEnabled(true);

            }
        }
        // Without flux data, events are resumed before returning and no file is written.
        if (!FluxUtil.hasFluxData(d_results)) {
            ObvaLio.getApp().resumeEvents();
            return;
        }

        // Default vector index
        if (d_vectorIndex < 0) {
            d_vectorIndex = 0;
            if (d_controlPanel != null) d_controlPanel.update();
        }

        java.util.List<String> outputRows = new java.util.ArrayList<>();
        java.util.List<String> stepRows = new java.util.ArrayList<>();

        // Same file layout as the rectangular export: per time step a ZONE line, then the rows of
        // every vector.
        for (int t = 0; t < timeLen; t++) {
            long timeStart = System.nanoTime(); // TIMER: start timestep

            // Clear before appending new data
            stepRows.clear();

            // Rows for all numVecs vectors of one time step accumulate in stepRows, in vector order.
            for (int v = 0; v < numVecs; v++) {
                long updateStart = System.nanoTime(); // TIMER: start updateVoronoiCellVectors

                // refresh the polydata for this vector & time (v = vector index, t = time step index)
                d_vectors.updateVoronoiCellVectors(v, t);

                long appendStart = System.nanoTime(); // TIMER: start append
                // snapshot current polydata into 'stepRows'
                d_vectors.appendCurrentVoronoiPolyDataToRows(v, stepRows);

                long appendEnd = System.nanoTime(); // TIMER: end append
                System.out.printf("  t=%d v=%d | update=%d ms, append=%d ms, rows=%d%n",
                        t, v,
                        (appendStart - updateStart) / 1_000_000,
                        (appendEnd - appendStart) / 1_000_000,
                        stepRows.size());
            }

            long timeEnd = System.nanoTime(); // TIMER: end timestep
            System.out.printf(">>> timestep %d finished in %d ms (rows=%d)%n",
                    t, (timeEnd - timeStart) / 1_000_000, stepRows.size());

            // Snapshot this time step
            outputRows.add(getZoneTime(d_controlPanel.getTimeListStringAt(t)) + getDimString());
            outputRows.addAll(stepRows);
        }

        // Final header
        outputRows.add(0, getVectorTitle(numVecs));
        outputRows.add(0, "Title=\"" + getSimulatorName() + "\"");

        // Clean up trailing commas
        removeCommaAtEnd(outputRows);

        // Write out
        try (java.io.PrintWriter out = new java.io.PrintWriter(new java.io.FileWriter(fileName))) {
            // On a write failure events are resumed before the error dialog, and the completion
            // dialog is skipped.
            for (String row : outputRows) out.println(row);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            ObvaLio.getApp().resumeEvents();
            JOptionPane.showMessageDialog(null, e.getMessage(), "Export TEC Vectors Failed", JOptionPane.ERROR_MESSAGE);
            return;
        }

        System.out.println("Voronoi export finished in: " + (timer.curr() * 1000.0) + " ms");
        ObvaLio.getApp().resumeEvents();
        
        // Only a completed write reaches this confirmation.
        JOptionPane.showMessageDialog(null, "Vector export completed.\nFile:\n" + fileName,
                "Export Finished", JOptionPane.INFORMATION_MESSAGE);
        
    }
    
    
    // Computes the centroid of a Voronoi cell as the average of its face centers
    private Point3d computeCentroidAverage(List<Point3d> faceCenters) {
        // Averages the face centres: (0,0,0), (2,0,0) and (0,4,0) give (0.667, 1.333, 0); an empty
        // list divides zero by zero and yields NaN coordinates.
        double sx = 0.0, sy = 0.0, sz = 0.0;
        int n = faceCenters.size();
        for (Point3d fc : faceCenters) {
            sx += fc.x; sy += fc.y; sz += fc.z;
        }
        return new Point3d(sx / n, sy / n, sz / n); // simple average of face centers
    }
    
    // Writes one row per cell with its centroid and flux vector to the output list
    private void writeVoronoiVectorsOneTimeStep(int t, int i,
                                            Map<Integer, Point3d> centroids,
                                            List<String> out) {
        // Adds numCells rows for time t and flux vector i; centroids needs an entry for every cell
        // index from zero.
        IFluxData3D fd = (IFluxData3D) d_results;
        if (fd == null) return;
        int numCells = d_results.getMesh().getCellCount();

        for (int cell = 0; cell < numCells; cell++) {
            // Centroid of this cell
            Point3d c = centroids.get(cell);

            // Read the flux vector (x,y,z) at this cell, time, and index
            Vector3d v = fd.getFluxVector(cell, t, i);

            // Create a line: Cx, Cy, Cz, |V|, Vx, Vy, Vz
            double mag = v.length();
            // Seven comma-separated fixed-width columns: centroid, magnitude, then components; a
            // vector (3, 4, 0) gives magnitude 5.000000.
            out.add(String.format("%14.6f, %14.6f, %14.6f, %14.6f, %14.6f, %14.6f, %14.6f",
                    c.x, c.y, c.z, mag, v.x, v.y, v.z));
        }
    }
    
    // Toggles the Voronoi vectors display mode
    public void toggleSingleVectorMode() {
    	// The radio is set before updateDataSet because updateDataSet copies the control panel's
    	// cell-centered state back into d_singleVectorPerCell on Voronoi meshes; the opposite
    	// order would undo the toggle.
    	d_singleVectorPerCell = !d_singleVectorPerCell;
        if (d_controlPanel != null) d_controlPanel.setCellCentered(d_singleVectorPerCell);
        updateDataSet(); // recompute vectors
    }
    
    // Sets the Voronoi vectors display mode
    public void setSingleVectorPerCell(boolean singleMode)
    {  
        // Sets the mode on the vector display and refreshes views without updateDataSet;
        // updateDataViews picks the slice source from the control panel's cell-centered radio, not
        // from this field.
        this.d_singleVectorPerCell = singleMode;
        if (d_vectors != null) {
            d_vectorsDisp.setSingleVectorPerCell(singleMode);
            d_vectorsDisp.update();
        }   
        updateDataViews();
        repaint();
        // The new mode is written into the global attributes at once; a failure is only logged.
        try {
            ObvaLio.getApp().getDocument().getGlobalAttributes()
            .add(d_plot3d ? "PLOT3D_properties" : "RESULTS_results", getResultsViewState());
        } catch (Throwable t) {
            System.out.println("DEBUG: failed to persist RESULTS after setSingleVectorPerCell: " + t.getMessage());
        }
    }

    public boolean isSingleVectorPerCell() {
        return d_singleVectorPerCell;
    }
    
    /** Pushes the current vector data to all slice planes. */
    private void pushVectorsToSlice()
    {
        // Hands every non-null plane the current vector data, or null when there is no Vectors
        // object, and updates it.
        if (d_slicePlanes == null) return;

        vtkDataSet vecData = (d_vectors != null) ? d_vectors.getData() : null;

        if (d_slicePlanes != null) {
            for (SlicePlane sp : d_slicePlanes) {
                if (sp == null) continue;
                sp.setVectorInputData(vecData); // accepts vtkDataSet (can be vtkPolyData)
                sp.update();                    // reapply arrows with current props
            }
        }
    }
    
    // Keep auto flag and force a recompute:
    public void resetRanges()
    {
        // Returns scalar coloring to automatic linear mode before the views are recomputed.
        d_scalarProps.setAuto(true);
        d_scalarProps.setLogarithmic(false);
        updateRanges();
    }

    /*************************************************************************/
    public void updateRanges()
    {
        // A range change needs only the downstream views refreshed; the grid keeps the data
        // already loaded.
        updateDataViews();
    }

    /*************************************************************************/
    public void updateDataViews() {
    	
    	// Refreshes isosurfaces, the vector display, slice planes and colorblocks from data that
    	// updateDataSet already loaded, with events paused throughout.
    	ObvaLio.getApp().pauseEvents();
    	
        // Push scalar changes downstream
        d_isos.update();
        Events events = new Events();
        // A new empty Events object is passed, so the vector display refreshes with no recorded
        // changes attached.
        d_vectorsDisp.update(getCore(), events);

        // Any failure in the slice section, including a null d_results after close, is logged, and
        // the colorblock update still runs.
        try {
            // Determine Voronoi state and read vector preferences from ControlPanel
            boolean isVoronoi = d_results.getMesh() instanceof MeshVoronoi;
            boolean cellAuto  = false;
            if (isVoronoi && d_controlPanel != null) {
                cellAuto = d_controlPanel.isCellCenteredSelected();
            }

            // Fetch sources for slices
            vtkDataSet nodeVectorData = d_vectors.getData();
            d_vectors.getPolyData();
            vtkPolyData cellVectorData = d_vectors.getCellCenteredSlicePolyData();

            // Update all slices with the correct source for the current mesh + vector mode
            for (SlicePlane slicePlane : d_slicePlanes) {
                if (slicePlane == null) continue;

                // Voronoi meshes in cell-centered mode give slices the cell-centered poly data;
                // otherwise the general vector data is used, and without it a plane gets null and
                // shows no arrows.
                if (isVoronoi && cellAuto) {
                    // Voronoi + cell-centered mode
                    slicePlane.setVectorInputData(cellVectorData);
                } else if (nodeVectorData != null) {
                    slicePlane.setVectorInputData(nodeVectorData);
                } else {
                    // Disable vectors if no data is available
                    slicePlane.setVectorInputData(null);
                }
                slicePlane.update();
            }

            // Once sources are set, each plane receives the current scale, magnitude ratio and
            // density.
            rebroadcastVectorControlsToSlices();
        } catch (Throwable t) {
            System.out.println("slice rebroadcast skipped: " + t.getMessage());
        }
        d_colorblockPlot.update();
        ObvaLio.getApp().resumeEvents();
    }

    
    /** Keep SlicePlane vector controls synced with the VectorProps
     *  used by the arrow display (d_vectors.getVectorProps()). */
    private void rebroadcastVectorControlsToSlices()
    {
        // Copies scale, magnitude ratio and percentage from the Vectors object's props to each
        // non-null plane; any failure is logged and ignored.
        try {
            if (d_slicePlanes == null || d_vectors == null) return;

            // Get the actual shared VectorProps from Vectors
            VectorProps vp = d_vectors.getVectorProps();
            if (vp == null) return;

            double scale    = vp.getScale();
            double ratioPct = vp.getMagnitudeRatio();
            double density  = vp.getPercentage();

            for (SlicePlane sp : d_slicePlanes) {
                if (sp == null) continue;
                sp.applyVectorControlsFromProps(scale, ratioPct, density);
            }
        } catch (Throwable t) {
            System.out.println("[RV] rebroadcastVectorScaleAndRangeToSlices() failed: " + t.getMessage());
        }
    }
    
    /*************************************************************************/
    public void setVisible(Class filterCls, boolean visible) {
        // Every filter change here also reruns updateLegend, because legend visibility depends on
        // the isosurface, slice and colorblock filters.
        d_resultsPanel.setVisible(filterCls, visible);
        updateLegend();
    }

    public Data3D getResults()
    {
        return d_results;
    }

    /*************************************************************************/
    private void initGridData()
    {
        // Vectors get the whole ResultsGrid, isosurfaces and slices its VTK data, and the slices
        // also get whatever vector data exists at this point.
        ObvaLio.getApp().pauseEvents();

        d_vectors.setGridData(d_resultsGrid);
        d_isos.setGridData(d_resultsGrid.getGridData());
        for (int i = 0; i < MAX_SLICES; i++)
            d_slicePlanes[i].setGridData(d_resultsGrid.getGridData(), d_vectors.getData());

        ObvaLio.getApp().resumeEvents();
    }

    public LegendView getLegendPanel()
    {
        return d_legendPanel;
    }

    /*************************************************************************/
    public void editScalarProperties()
    {
        // The dialog's owner is the JFrame holding this view's panel, found by walking up the
        // Swing hierarchy; the dialog edits d_scalarProps.
        JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, d_panel);
        EditScalarPropsDlg dlg = new EditScalarPropsDlg(frame, d_scalarProps);
        int ret = dlg.doModal();
        // Only OK applies the edited properties.
        if (ret == guiDialog.OK)
        {
            updateRanges();
            repaint();
        }
    }

    /*************************************************************************/
    public void repaint()
    {
        d_pathlineLegendPanel.repaint();
        d_legendPanel.repaint();
        d_resultsPanel.repaint();
    }

    /*************************************************************************/
    public void updateLegend() {
        // The scalar legend shows when isosurfaces are visible, when colorblocks are visible, or
        // when slices are visible and at least one plane draws scalars; vector-only slices do not
        // count.
        boolean noScalarSlices = true; // slices that show scalar data
        for (int i = 0; i < MAX_SLICES; ++i)
        {
            if (d_slicePlanes[i].isScalarVisible())
                noScalarSlices = false; // found one!
        }

        if (d_resultsPanel.isVisible(IsosurfDisp.IsosurfFilter.class) 
                || ( d_resultsPanel.isVisible(SliceDisp.SliceFilter.class) && !noScalarSlices)
                || d_resultsPanel.isVisible(ColorblockPlotDisp.ColorblockPlotFilter.class))
        {
            d_legendPanel.asComponent().setVisible(true);
            // Title and units are set only when a variable is selected, and tags in the variable
            // name are stripped first.
            if (d_results != null  && d_varIndex > -1) {
                String varName = d_results.varIndexToName(d_varIndex); 
                UnitInfo unitInfo = d_results.getUnitInfo(d_varIndex); 
                // remove all tags for legend
                String legendStr = stripTags(varName);
                d_legendPanel.setTitle(legendStr);
                d_legendPanel.setUnitInfo(unitInfo);
            }
            d_legendPanel.update();
        }
        else {
            d_legendPanel.asComponent().setVisible(false);
        }
        // Revalidating lets the layout give or take back the legend's east-side space when its
        // visibility changes.
        d_panel.revalidate();
    }

    /*************************************************************************/
    private String stripTags(String s)
    {
        // Removes every <...> run, shortest match first: "T<sub>1</sub> (K)" becomes "T1 (K)".
        return s.replaceAll("\\<.*?\\>","");
    }
    
    /*************************************************************************/
    private static JTextField getFileNameTextField(Container c)
    {
        // Depth-first search of the component tree that returns the first JTextField found, or
        // null; exportData uses it to reach the file chooser's name box.
        Component components[] = c.getComponents();
        for (int i = 0; i < components.length; i++)
        {
            if (components[i] instanceof javax.swing.JTextField)
                return (JTextField)components[i];
            else if (components[i] instanceof Container)
            {
                JTextField jtf = getFileNameTextField((Container)components[i]);
                if (jtf != null)
                    return jtf;
            }
        }
        return null;
    }
    
    /*************************************************************************/
    public static String changeFileExtension(String fullName, String newExtension)
    {
        // Uses the last dot anywhere in the string: "out.tsv" with "csv" gives "out.csv", and
        // "out" gives "out.csv".
        int extDelimiter = fullName.lastIndexOf('.');
        if (extDelimiter == -1)
            return fullName += ("." + newExtension);  // no extension, add extension to the end of the name:
        else
        {
            // replace the old extension
            return fullName.substring(0, extDelimiter) + "." + newExtension;
        }
    }
    
    public void outputVectors()
    {
    		
		   // Proposes the simulation name plus _Vectors.tec beside the simulation file; the
		   // Voronoi test on the document's mesh chooses which control panel export runs.
		   String tecDesc = "TEC File";
		   
		    exportChooser = ObvaLio.instance().getFilenameManager().getFileChooser("Export TEC Vectors Results",
		                new File(getVectorsFilename()),
		                new String[] {"tec", tecDesc });
		    
		        Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, d_panel);
		        if (exportChooser.showSaveDialog(frame) == guiFileChooser.APPROVE_OPTION) 
		        {
		            String filename = exportChooser.getFilename();
		            
		            if (ObvaLio.document().getMesh() instanceof MeshVoronoi)
		            	d_controlPanel.delegateToResultsViewForVoronoi(filename);
		            else
		                d_controlPanel.delegateToResultsView(filename);
		                            
		        }
		                
    }
    // Exports Voronoi vectors to a TEC file
    public void exportVectorsVoronoi()
    {
    		
		   // Same chooser as outputVectors, but always hands off to the Voronoi export.
		   String tecDesc = "TEC File"; 
		   
		    exportChooser = ObvaLio.instance().getFilenameManager().getFileChooser("Export TEC Vectors Results",
		                new File(getVectorsFilename()),
		                new String[] {"tec", tecDesc });
		    
		        Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, d_panel);
		        if (exportChooser.showSaveDialog(frame) == guiFileChooser.APPROVE_OPTION) 
		        {
		            String filename = exportChooser.getFilename();
		            
		           d_controlPanel.delegateToResultsViewForVoronoi(filename);
		                            
		        }
		                
    }
    // Add ending to simulator path to distinguish different outputs
    public static String addEndingToFileName(String inputFile, String toInsert) {
        // Inserts before the last dot: "run.tec" with "_react" gives "run_react.tec"; a name with
        // no dot or only a leading one, such as ".cfg", gets the ending appended.
        int lastIndexDot = inputFile.lastIndexOf('.');
        
        if (lastIndexDot == -1 || lastIndexDot == 0) {
            // No extension found or the last '.' is at the start (like hidden files)
            return inputFile + toInsert;
        } else {
            String name = inputFile.substring(0, lastIndexDot);
            String extension = inputFile.substring(lastIndexDot);
            return name + toInsert + extension;
        }
    }
    
    public static String subtractEndingFromFileName(String inputFile, String toRemove) {
        String result = inputFile; // Default to input if no conditions met
        
        // Searches for the ending followed by a dot and deletes only the ending: "run_react.tec"
        // minus "_react" finds "_react." at index 3, deletes indices 3 to 8 and returns "run.tec";
        // only the first match is removed.
        String partToRemove = toRemove + ".";
        int index = inputFile.indexOf(partToRemove);
        if (index != -1) {
            // Part to remove is found, build the result string
            StringBuilder sb = new StringBuilder(inputFile);
            sb.delete(index, index + partToRemove.length()-1);
            result = sb.toString();
        }
        // Else, the part to remove is not found, return the original string
        
        return result;
    }
    
    public static String removeTecExtension(String inputFile) {
        // Case-sensitive and needs a non-null name; removeFileExtension below also accepts ".TEC"
        // and null.
        if (inputFile.endsWith(".tec")) {
            return inputFile.substring(0, inputFile.length() - 4); // Remove the last 4 characters (".tec")
        } else {
            return inputFile; // Return the original if it doesn't end with ".tec"
        }
    }
    
    public static String removeFileExtension(String filename) {    
    	String removedExtension = ".tec";
        if (filename != null && filename.toLowerCase().endsWith(removedExtension)) {
            return filename.substring(0, filename.length() - removedExtension.length());
        } else {
            return filename;
        }
    }

    /*************************************************************************/
    public void exportData()
    {
        // These descriptions double as identifiers: the extension logic after the dialog
        // recognises the chosen filter by these exact strings.
        String csvDesc = "CSV File (Comma Separated)";
        String tsvDesc = "TSV File (Tab Separated)";
		String tecDesc = "TEC File (Tecplot compatible)";

        // Select Filename.
        FilenameManager fnm = ObvaLio.instance().getFilenameManager();

        // Proposes the simulation file's name with a csv extension; without a simulation name the
        // chooser starts with no proposal.
        File proposed = null;
        String simName = fnm.getFilename("sim");
        if (simName != null)
        {
            // Build name based on simname and extension csv.
            String csvName = FilenameManager.changeExtension(simName, "csv");
            proposed = new File(csvName); 
        }

        // Create a file chooser. 
        exportChooser = fnm.getFileChooser("Export Results Data", proposed,
                new String[] {"csv", csvDesc, "tsv", tsvDesc, "tec", tecDesc }); 

        // Add the custom option panel to the file chooser.
        guiPanel panel = new guiPanel();
        GridBagHelper helper = new GridBagHelper(panel, true);

        helper.addRow(new Object[] {new guiLabel("Interpolation Type:")});
        // Cell centers starts selected and the ButtonGroup lets the user switch but not clear the
        // choice, so the final else below is not reached from the dialog.
        final guiRadioButton center = new guiRadioButton("Values at Cell Centers", true);
        center.setToolTipText("Exports all variables at current time step.");
        final guiRadioButton corner = new guiRadioButton("Interpolated to Cell Corners");
        corner.setToolTipText("Exports selected variable at current time step.");
        final guiRadioButton cornerAllVars = new guiRadioButton("Interpolated to Cell Corners (All)");
        cornerAllVars.setToolTipText("Exports Cell Corners all variable at current time step.");
        ButtonGroup interpolation = new ButtonGroup();
        interpolation.add(center);
        interpolation.add(corner);
        interpolation.add(cornerAllVars);
        helper.addRow(new Object[] {center});
        helper.addRow(new Object[] {corner});
        helper.addRow(new Object[] {cornerAllVars});
        helper.finalizeRows();
        
        exportChooser.setAccessory(panel);
        
        // Switch the file name to .csv when the interpolation type changes
        ActionListener al = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Any interpolation choice rewrites the typed name's extension to csv, whichever
                // filter is selected.
                JTextField fileNameComp = getFileNameTextField(exportChooser); 
                String name = fileNameComp.getText();
                name = changeFileExtension(name, "csv");
                fileNameComp.setText(name); 
            }
        };
        center.addActionListener(al);
        corner.addActionListener(al);
        cornerAllVars.addActionListener(al);

        Frame frame = 
        		(Frame)SwingUtilities.getAncestorOfClass(Frame.class, d_panel);
        if (exportChooser.showSaveDialog(frame)
        		== guiFileChooser.APPROVE_OPTION)
        {
            String filename = exportChooser.getFilename();
            // If the filename wasn't entered with an extension, but one is
            // selected by the filter, then append the appropriate extension.
            FileFilter ff = exportChooser.getFileFilter();
            // An extension is appended only for the CSV and TSV filters when the name lacks it;
            // the TEC filter never adds one.
            if (ff.getDescription().startsWith(csvDesc) &&
                    !(filename.toLowerCase().endsWith(".csv")))
                filename += ".csv"; 
            else if (ff.getDescription().startsWith(tsvDesc) &&
                    !(filename.toLowerCase().endsWith(".tsv")))
                filename += ".tsv";

            // "\t" is code for the tab character.
            final String DEFAULT = ", "; 
            // The comma delimiter includes a space, but formatAndConcatenateNumbers splits on the
            // comma and trims tokens, so rows end up separated by bare commas; only a .tsv name
            // switches to tabs.
            String delim = DEFAULT; 
            if (filename.toLowerCase().endsWith(".tsv")) {
            	delim = "\t"; 
            }
            
            if (center.isSelected())
                exportCellValues(filename, delim, ExportUtil.fmtEn);
            else if (corner.isSelected())
                exportCornerValues(filename, delim, ExportUtil.fmtEn);
            else if (cornerAllVars.isSelected())
                exportCornerValuesAll(filename, delim, ExportUtil.fmtEn);
            else
                throw new Error("No interpolation type.");
        }  
    }

    public void exportVtu()
    {
        // The mesh format is asked for before the save dialog, and closing the format dialog
        // cancels the export; the file holds the current time step only.
        FilenameManager fnm = ObvaLio.instance().getFilenameManager();
        File proposed = null;

        String simName = fnm.getFilename("sim");
        if (simName != null) {
            String vtuName = FilenameManager.changeExtension(simName, "vtu");
            proposed = new File(vtuName);
        }

        guiFileChooser chooser = fnm.getFileChooser("Export VTU Results",
                proposed,
                new String[] {"vtu", "VTU File"});

        Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, d_panel);
        VtuExportUtil.VoronoiExportMode exportMode = chooseVtuScalarExportMode(frame);
        if (exportMode == null) {
            return;
        }
        if (chooser.showSaveDialog(frame) != guiFileChooser.APPROVE_OPTION) {
            return;
        }

        // I/O errors are printed and shown; argument errors raised by the writer are shown without
        // a stack trace.
        try {
            File outFile = new File(chooser.getFilename());
            VtuExportUtil.writeVtu(outFile, d_results, d_timeStep, exportMode);
        } catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(frame,
                    ex.getMessage(),
                    "Export VTU Failed",
                    JOptionPane.ERROR_MESSAGE);
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(frame,
                    ex.getMessage(),
                    "Export VTU Failed",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public void exportVtuVectors()
    {
        FilenameManager fnm = ObvaLio.instance().getFilenameManager();
        File proposed = null;

        String simName = fnm.getFilename("sim");
        if (simName != null) {
            String vtuName = FilenameManager.changeExtension(simName, "vtu");
            proposed = new File(vtuName);
        }

        guiFileChooser chooser = fnm.getFileChooser("Export VTU Vector Results",
                proposed,
                new String[] {"vtu", "VTU File"});

        Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, d_panel);
        VtuExportUtil.VoronoiExportMode exportMode = chooseVtuVectorExportMode(frame);
        if (exportMode == null) {
            return;
        }
        if (chooser.showSaveDialog(frame) == guiFileChooser.APPROVE_OPTION) {
            try {
                File outFile = new File(chooser.getFilename());
                // Connection-centered output follows the control panel radio and is false without
                // a panel; the current vector index and arrow settings are passed with it.
                boolean connectionCentered = d_controlPanel != null
                        && d_controlPanel.isConnectionCenteredSelected();

                VtuExportUtil.writeVtuVectors(outFile,
                        d_results,
                        d_timeStep,
                        connectionCentered,
                        d_vectorIndex,
                        d_vectorProps.getScale(),
                        d_vectorProps.getMagnitudeRatio(),
                        d_vectorProps.getMin(),
                        d_vectorProps.getMax(),
                        d_vectorProps.isClipping(),
                        exportMode);
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(frame,
                        ex.getMessage(),
                        "Export VTU Vectors Failed",
                        JOptionPane.ERROR_MESSAGE);
            } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(frame,
                        ex.getMessage(),
                        "Export VTU Vectors Failed",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private VtuExportUtil.VoronoiExportMode chooseVtuVectorExportMode(Frame frame) {
        // Only Voronoi meshes get the question; other meshes always export as polyhedra. The first
        // option maps to POLYHEDRON, the second to WEDGES, and closing the dialog returns null to
        // cancel.
        if (!(d_results.getMesh() instanceof MeshVoronoi)) {
            return VtuExportUtil.VoronoiExportMode.POLYHEDRON;
        }

        String[] options = new String[] {
            "ParaView - Polyhedron Mesh",
            "Tecplot  - Wedge Mesh"
        };
        int choice = JOptionPane.showOptionDialog(frame,
                "Choose the VTU vector mesh format:",
                "VTU Vector Export Format",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);

        if (choice == JOptionPane.CLOSED_OPTION) {
            return null;
        }
        return choice == 1 ? VtuExportUtil.VoronoiExportMode.WEDGES : VtuExportUtil.VoronoiExportMode.POLYHEDRON;
    }


    public void exportTecScalars()
    {
        FilenameManager fnm = ObvaLio.instance().getFilenameManager();
        File proposed = null;

        String simName = fnm.getFilename("sim");
        if (simName != null) {
            String tecName = FilenameManager.changeExtension(simName, "tec");
            proposed = new File(tecName);
        }

        guiFileChooser chooser = fnm.getFileChooser("Export TEC Scalar Results",
                proposed,
                new String[] {"tec", "TEC File"});

        Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, d_panel);
        if (chooser.showSaveDialog(frame) != guiFileChooser.APPROVE_OPTION) {
            return;
        }

        try {
            String outPath = chooser.getFilename();
            // Forces a .tec extension before exportTecFile converts; a false result from it, which
            // comes after its own message, brings this second error dialog.
            if (!outPath.toLowerCase().endsWith(".tec")) {
                outPath = FilenameManager.changeExtension(outPath, "tec");
            }

            boolean exported = exportTecFile(outPath);
            if (!exported) {
                JOptionPane.showMessageDialog(frame,
                        "TEC scalar export was not completed.",
                        "Export TEC Scalars Failed",
                        JOptionPane.ERROR_MESSAGE);
            }
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(frame,
                    ex.getMessage(),
                    "Export TEC Scalars Failed",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    
    public String getSimMode() {

    	// Maps the application's simulator mode to its license name; exportTecFile compares this
    	// string to choose where the mesh output goes.
    	return ObvaLioOptions.getLicenseName(ObvaLio.getApp().getSimulatorMode());
    }
    
    private VtuExportUtil.VoronoiExportMode chooseVtuScalarExportMode(Frame frame)
    {
        // Same choice and mapping as chooseVtuVectorExportMode, with scalar wording.
        if (!(d_results.getMesh() instanceof MeshVoronoi)) {
            return VtuExportUtil.VoronoiExportMode.POLYHEDRON;
        }

        String pvWedges = "ParaView - Polyhedron Mesh";
        String tecplotWedges = "Tecplot - Wedge Mesh";
        String[] options = new String[] { pvWedges, tecplotWedges};
        int choice = JOptionPane.showOptionDialog(frame,
                "Choose the VTU scalar mesh format:",
                "VTU Scalar Export Format",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);

        if (choice == JOptionPane.CLOSED_OPTION) {
            return null;
        }
        return choice == 1 ? VtuExportUtil.VoronoiExportMode.WEDGES : VtuExportUtil.VoronoiExportMode.POLYHEDRON;
    }
    
    // Write a Title and Zone and the node X, Y, Z columns
    public boolean ReadAndParseTec(String inputFilename, String outputFilename, String title) {
    	
        // Converts a CSV whose rows hold a zone time in column 0, a one-based cell index in column
        // 2 and values from column 3 on into TEC text: a Title line, a VARIABLES line of X, Y, Z
        // and the value names, a ZONE line whenever column 0 changes, and one row per cell with
        // its node coordinates ahead of the values.
        boolean firstLine = true;
        int numTokens = 0;
        String zone = "";
        String temNodes = "";
        int countNode = 0; // Count node id
        int mesh_int = 0; // for mesh size
        IMesh mesh  = ObvaLio.getApp().getDocument().getMesh();

        if (mesh != null) {
            // Rows per zone are capped at Nx*Ny*Nz of the document mesh; countNode restarts with
            // each new zone.
            mesh_int = mesh.getNx() * mesh.getNy() * mesh.getNz();
        } else {
            return false;
        }

        // Cell coordinates come from the results grid mesh, while dimensions, the index limit and
        // the row cap come from the document mesh.
        IMesh resultsMesh = this.d_resultsGrid.getMesh();

        int cellMeshCount = mesh.getCellCount();

        try (BufferedReader reader = new BufferedReader(new FileReader(inputFilename));
             BufferedWriter writer = new BufferedWriter(new FileWriter(outputFilename))) {

            // write title
            String title_str = String.format("Title=\"%s\"", title);
            writer.write(title_str);
            writer.newLine();

            String dim = "";
            // Voronoi meshes give only I, the cell count; other meshes give I, J, K and point
            // format, so a 10 by 5 by 2 mesh gives "  I=10  J=5  K=2 F=Point".
            if(ObvaLio.document().getMesh() instanceof MeshVoronoi) {
                int mesh_cell_c = mesh.getCellCount();
                dim = String.format("  I=%d", mesh_cell_c);
            }else {
                dim = String.format("  I=%d  J=%d  K=%d F=Point",mesh.getNx(), mesh.getNy(), mesh.getNz());
            }

            String line;

            while ((line = reader.readLine()) != null) {

                // On data lines the 12 characters from position 18 have their spaces turned into
                // underscores, keeping a leading space: " 1.0 E+2    " becomes " 1.0_E+2____".
                if (!firstLine) {
                    // Fix time column spacing for split scientific notation in columns 18 to 30
                    String part1 = line.substring(18, 30);
                    String part2 = part1.replace(' ', '_'); // Replace spaces with underscores
                    if (part2.charAt(0) == '_') {
                        part2 = " " + part2.substring(1);
                    }
                    line = line.substring(0, 18) + part2 + line.substring(30);  // Recombine the line
                }

                // Remove NaN values...
                String[] tokens = line.split(",\\s*"); // Take line separated by commas, splitting it into tokens
                for (int i = 0; i < tokens.length; i++) {
                    tokens[i] = tokens[i].trim();

                    if (tokens[i].equalsIgnoreCase("NaN")) {
                        tokens[i] = "0";
                    }
                }

                numTokens = tokens.length;

                String v = "";

                // The header line never opens a zone; each change in column 0 writes one ZONE line
                // and restarts the row count.
                if (!firstLine && !tokens[0].equals(zone)) { // new zone
                    countNode = 0;
                    zone = tokens[0];

                    writer.write(prepZoneLine(zone,dim));
                    writer.newLine();
                }

                if (numTokens > 3) {

                    if (!firstLine) {
                        try { // get node
                            int INDEX = Integer.parseInt(tokens[2].trim());
                            // Indexes beyond the document mesh's cell count are dropped, and a
                            // missing cell or node skips the row after a message.
                            if (INDEX > cellMeshCount) {
                                continue;
                            }
                            ICell cell = resultsMesh.getCell(INDEX-1);
                            if (cell == null) {
                                JOptionPane.showMessageDialog(null, "Error: Cell not found for index " + INDEX, "Cell Error", JOptionPane.ERROR_MESSAGE);
                                continue;
                            }

                            Point3d point3d = cell.getNode();

                            if (point3d == null) {
                                System.err.println("Error: Node is null for index " + INDEX);
                                JOptionPane.showMessageDialog(null, "Error: Node is null for index " + INDEX, "Node Error", JOptionPane.ERROR_MESSAGE);
                                continue;
                            }

                            // X is padded to 20 characters and Y and Z to 19, joined by spaces;
                            // formatColumns later re-splits them on that whitespace.
                            String nodeIdX = String.format("%20f", point3d.x);
                            String nodeIdY = String.format("%19f", point3d.y);
                            String nodeIdZ = String.format("%19f", point3d.z);

                            temNodes = nodeIdX + " " + nodeIdY + " " + nodeIdZ;
                        } catch (NumberFormatException e) {
                            // An unparseable index is reported, and the row is written with the
                            // previous row's coordinates.
                            System.err.println("Error parsing INDEX: " + tokens[2]);
                            JOptionPane.showMessageDialog(null,"Error parsing INDEX: ", tokens[2], JOptionPane.INFORMATION_MESSAGE);
                        }
                    }

                    for (int i = 3; i < numTokens; i++) {
                        if (firstLine) {  // header names
                            String token = tokens[i]; // Get the token at the current index
                            token = token.replaceAll("(?<=\\w)\\s+(?=\\()", ""); // Remove spaces between a word character and '('
                            token = token.trim(); // Remove leading and trailing spaces
                            token = token.replaceAll("\\s", "_"); // Replace any remaining whitespace with underscores

                            // Header names lose the space before a parenthesis and have other
                            // whitespace turned into underscores, so "P (Pa)" becomes "P(Pa)" and
                            // each name stays one token for formatColumns.
                            v = removeTrailingComma(v + String.format("%20s", token));
                        }
                        else {
                            v = v + String.format("%25s", tokens[i].trim());
                        }
                    }

                    if(firstLine) {
                        // formatColumns quotes X, Y, Z and each name into 24-character columns
                        // with commas; cutting 16 characters, all padding of the first column,
                        // leaves room for the 16-character " VARIABLES    = " prefix while later
                        // columns stay aligned.
                        String str = formatColumns("X Y Z"+v, 25, true);
                        str = cutOffStart(str, 16);
                        v = removeTrailingComma(" VARIABLES    = "+ str);
                    }else {
                        // Data rows are re-split on whitespace and padded to 24 characters plus a
                        // comma per field, so coordinates and values share column widths; the
                        // final comma is dropped.
                        v = removeTrailingComma(formatColumns(temNodes+v, 25, false));
                        countNode++; // Count the node
                    }

                    // countNode is incremented before this test, so up to mesh_int rows per zone
                    // are written; the header passes with a count of zero.
                    if (countNode <= mesh_int) {
                        writer.write(v);
                        writer.newLine();
                    }
                }
                firstLine = false;
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    
    /**
     * Builds a zone line from a time cleaned by cleanTimeStr: "1.0000E+03" gives ZONE T="1.E+3
     * SEC" followed by the dimensions.
     */
    public static String prepZoneLine(String time, String dim) {
    	
    	time = cleanTimeStr(time);
		return " ZONE T=\"" + time + " SEC\"" + dim;
    }

    public static String cleanTimeStr(String timeStr) {
    	
    	// Applied in order: "E+0" becomes "E+", "0000E" becomes "E", and each pair of spaces
    	// becomes one; "1.0000E+03" ends as "1.E+3".
    	timeStr = timeStr.replace("E+0", "E+").replace("0000E", "E").replace("  ", " ");
		return timeStr;
    }

    /**
     * Converts a CSV into TEC text without adding coordinates: columns 0 to 2 are dropped from
     * data rows and a ZONE line is written whenever column 0 changes; unlike ReadAndParseTec there
     * is no row cap and no X, Y, Z columns.
     */
    public boolean ReadAndParse(String inputFilename, String outputFilename, String title) {

        boolean firstLine = true;
        int numTokens = 0;
        String zone = "";

        IMesh mesh  = ObvaLio.getApp().getDocument().getMesh();

        if (mesh == null) {
            return false;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(inputFilename));
             BufferedWriter writer = new BufferedWriter(new FileWriter(outputFilename))) {

            // write title
            String title_str = String.format("Title=\"%s\"", title);
            writer.write(title_str);
            writer.newLine();

            String dim = "";
            if(ObvaLio.document().getMesh() instanceof MeshVoronoi) {
                int mesh_cell_c = mesh.getCellCount();
                dim = String.format("  I=%d", mesh_cell_c);
            }else {
                dim = String.format("  I=%d  J=%d  K=%d F=Point",mesh.getNx(), mesh.getNy(), mesh.getNz());
            }

            String line;

            while ((line = reader.readLine()) != null) {
                // Remove NaN values...
                String[] tokens = line.split(",\\s*"); // Take line separated by commas, splitting it into tokens
                for (int i = 0; i < tokens.length; i++) {
                    tokens[i] = tokens[i].trim();
                    // Strips a comma the split left on a token, then writes NaN as 0.
                    if (tokens[i].endsWith(",")) {
                        tokens[i] = tokens[i].substring(0, tokens[i].length() - 1);
                    }
                    if (tokens[i].equalsIgnoreCase("NaN")) {
                        tokens[i] = "0";
                    }
                }

                // The header line defines the number of columns
                if (firstLine) {
                    // Only the header sets numTokens, so data rows are read up to the header's
                    // column count.
                    numTokens = tokens.length;
                }

                String v;

                if (firstLine) {
                    v = "";
                }
                else {
                    // Data rows start with seven spaces of indentation.
                    v = String.format("%7s", "");
                    if (!tokens[0].equals(zone)) {
                        zone = tokens[0];

                        writer.write(prepZoneLine(zone,dim));
                        writer.newLine();
                    }
                }

                // A header with three or fewer columns yields no VARIABLES line and no data rows,
                // only ZONE lines.
                if (numTokens > 3) {
                    for (int i = 3; i < numTokens; i++) {
                        if (firstLine) {
                            // A name keeps to one column as in ReadAndParseTec: "P (Pa)" becomes "P(Pa)".
                            v = v + String.format("%26s", tokens[i].replaceAll("(?<=\\w)\\s+(?=\\()", "").replaceAll("\\s", "_"));
                        }
                        else {
                            // Each value is right-aligned in 25 characters and followed by a
                            // comma; the row's last comma is removed when it is written.
                            v = v + String.format("%25s,", tokens[i].trim());
                        }
                    }

                    if (firstLine) {
                        // The same 16-character cut as in ReadAndParseTec lets the prefix take the
                        // place of the first column's padding.
                        v = removeTrailingComma(" VARIABLES    = " + cutOffStart(formatColumns(v, 25, true), 16));
                    }

                    writer.write(v.replaceAll(",$", ""));
                    writer.newLine();
                }
                firstLine = false;
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /*************************************************************************/
    // Converts OUTPUT_ELEME.csv, mesh.csv and react.csv next to the simulation file into TEC files
    private boolean exportTecFile(String outPath)
    {
        // Looks beside the simulation file: exactly one of OUTPUT_ELEME.csv and mesh.csv must
        // exist, and react.csv is optional.
        String simName = ObvaLio.instance().getFilenameManager().getFilename("sim");
        Path dir = Paths.get(simName).getParent();
        Path elemePath = dir.resolve("OUTPUT_ELEME.csv");
        Path meshPath = dir.resolve("mesh.csv");
        Path reactPath = dir.resolve("react.csv");
        String title = new File(simName).getName();
        boolean elemeExists = Files.exists(elemePath);
        boolean meshExists = Files.exists(meshPath);
        boolean reactExists = Files.exists(reactPath);
        boolean meshOk = true;
        // meshOk starts true and reactOk mirrors whether react.csv exists, so false is returned
        // only when the main conversion failed and react.csv was absent or also failed.
        boolean reactOk = reactExists;

        if (elemeExists && meshExists) {
            JOptionPane.showMessageDialog(null, meshPath.toString() + "\n" + elemePath.toString(),
                    "Mesh and Eleme present: Delete one file", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        if (!elemeExists && !meshExists) {
            JOptionPane.showMessageDialog(null, meshPath.toString() + "\n" + elemePath.toString(),
                    "Mesh and Eleme not present", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        if (elemeExists) {
            // OUTPUT_ELEME.csv goes through ReadAndParse straight to the chosen path.
            meshOk = ReadAndParse(elemePath.toString(), outPath, title);
        }
        if (reactExists) {
            // react.csv becomes a sibling file: "case.tec" gives "case_react.tec".
            reactOk = ReadAndParseTec(reactPath.toString(), removeFileExtension(outPath) + "_react.tec", title);
        }
        String simMode = getSimMode();
        if (meshExists) {
            // mesh.csv is written to the chosen path for the one license name checked here and to
            // a _mesh.tec sibling for every other mode.
            if ("TOUGH".equals(simMode)) {
                meshOk = ReadAndParseTec(meshPath.toString(), outPath, title);
            } else {
                outPath = removeFileExtension(outPath);
                meshOk = ReadAndParseTec(meshPath.toString(), outPath + "_mesh.tec", title);
            }
        }
        if (!meshOk && !reactOk) {
            JOptionPane.showMessageDialog(null, outPath, "TEC file(s) NOT created", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    private enum INTERPOLATE_TYPE {
        CENTER, CORNER
    }

    /*************************************************************************/
    private boolean exportCellValues(String filename, String delim, Function<Double, String> fmt)
    {
        // Writes one row per cell at the current time step: the cell's node X, Y, Z and every
        // variable.
        try (PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)), true))
        {
            List<String> header = new ArrayList<>(Arrays.asList("X", "Y", "Z"));
            for (int i = 0; i < d_results.getNumVariables(); i++)
                header.add(ExportUtil.fixHtmlSup(d_results.varIndexToName(i)));
            // Names are quoted, so formatNumber treats them as text and truncateString fits each
            // into 20 characters inside its quotes.
            out.println(formatAndConcatenateNumbers(header.stream().map(h -> "\"" + h + "\"")
                    .collect(Collectors.joining(delim)), OUTPUT_COL_WIDTH));

            // The time list is only printed to stdout; the export covers d_timeStep alone.
            int timeCount = d_controlPanel.getTimeListCount();
            if (timeCount > 0) {
                for (int i = 0; i < timeCount; i++)
                    System.out.println(i + "  " + d_controlPanel.getTimeListAt(i));
            }

            IMesh mesh = d_resultsGrid.getMesh();
            // Rows follow the grid mesh's cell order.
            for (int i = 0; i < mesh.getCellCount(); i++)
            {
                Point3d node = mesh.getCell(i).getNode();
                List<String> row = new ArrayList<>();
                row.addAll(Arrays.asList(fmt.apply(node.x), fmt.apply(node.y), fmt.apply(node.z)));
                for (int v = 0; v < d_results.getNumVariables(); v++)
                {
                    double value = d_results.getCellValue(i, d_timeStep, v);
                    // Double.parseDouble rejects "NAN", so formatNumber treats it as text and
                    // right-aligns it in 20 characters.
                    if (Double.isNaN(value))
                        row.add("NAN");
                    else
                        row.add(fmt.apply(value));
                }
                out.println(formatAndConcatenateNumbers(String.join(delim, row), OUTPUT_COL_WIDTH));
            }
            // PrintStream does not throw on write errors, so only a failure to open the file
            // returns false.
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /*************************************************************************/
    private boolean exportCornerValuesAll(String filename, String delim, Function<Double, String> fmt)
    {
        // Exports corner values for every variable in the control panel's list by setting
        // d_varIndex and running updateDataSet for each, which refreshes the whole view each time;
        // the saved index and view are restored after the file is written.
        String header = null;
        List<String> headerNames = new ArrayList<>(Arrays.asList("X", "Y", "Z"));
        List<String> rows = new ArrayList<>();
        try (PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)), true))
        {
            int savedVarIndex = this.d_varIndex;
            int varCount = d_controlPanel.getVarComboCount();
            for (int v = 0; v < varCount; v++)
            {
                // Interpolate each variable to the corners in turn
                this.d_varIndex = v;
                updateDataSet();
                // The header is rebuilt on each pass, and the one from the last pass names every
                // column.
                headerNames.add(ExportUtil.fixHtmlSup(d_results.varIndexToName(this.d_varIndex)));
                header = headerNames.stream().map(h -> "\"" + h + "\"").collect(Collectors.joining(delim));

                IMesh mesh = d_resultsGrid.getMesh();
                Data3D data3d = d_resultsGrid.getData3d();
                List<ResultsGrid> grids = new ArrayList<>();
                for (int i = 0; i < data3d.getNumVariables(); i++)
                {
                    ResultsGrid grid = new ResultsGrid(mesh, data3d);
                    grid.setData(d_timeStep, i);
                    grids.add(grid);
                }

                vtkDataSet gridData = d_resultsGrid.getGridData();
                // Reads the grid's point scalars, which hold the variable that updateDataSet just
                // loaded.
                vtkDoubleArray scalars = (vtkDoubleArray) gridData.GetPointData().GetScalars();
                for (int p = 0; p < gridData.GetNumberOfPoints(); p++)
                {
                    double value = scalars.GetValue(p);
                    if (v == 0)
                    {
                        double[] pt = new double[3];
                        gridData.GetPoint(p, pt);
                        List<String> row = new ArrayList<>();
                        row.add(fmt.apply(pt[0]));
                        row.add(fmt.apply(pt[1]));
                        row.add(fmt.apply(pt[2]));
                        row.add(fmt.apply(value));
                        rows.add(String.join(delim, row));
                    }
                    else
                    {
                        // Later variables extend the existing row p, so each variable must give
                        // the same point count as the first.
                        rows.set(p, rows.get(p) + delim + fmt.apply(value));
                    }
                }
            }
            // The header goes in front, and every line is padded to 20-character columns.
            rows.add(0, formatAndConcatenateNumbers(header, OUTPUT_COL_WIDTH));
            for (int i = 0; i < rows.size(); i++)
                out.println(formatAndConcatenateNumbers(rows.get(i), OUTPUT_COL_WIDTH));

            this.d_varIndex = savedVarIndex;
            updateDataSet();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /*************************************************************************/
    private boolean exportCornerValues(String filename, String delim, Function<Double, String> fmt)
    {
        // Exports the current variable at the current time step from the grid's point data, one
        // row per point; the grid must already hold that variable, as updateDataSet arranges.
        try (PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)), true))
        {
            List<String> header = new ArrayList<>(Arrays.asList("X", "Y", "Z"));
            header.add(ExportUtil.fixHtmlSup(d_results.varIndexToName(d_varIndex)));
            out.println(formatAndConcatenateNumbers(header.stream().map(h -> "\"" + h + "\"")
                    .collect(Collectors.joining(delim)), OUTPUT_COL_WIDTH));

            IMesh mesh = d_resultsGrid.getMesh();
            Data3D data3d = d_resultsGrid.getData3d();
            List<ResultsGrid> grids = new ArrayList<>();
            for (int i = 0; i < data3d.getNumVariables(); i++)
            {
                ResultsGrid grid = new ResultsGrid(mesh, data3d);
                grid.setData(d_timeStep, i);
                grids.add(grid);
            }

            vtkDataSet gridData = d_resultsGrid.getGridData();
            vtkDoubleArray scalars = (vtkDoubleArray) gridData.GetPointData().GetScalars();
            for (int i = 0; i < gridData.GetNumberOfPoints(); i++)
            {
                double[] pt = new double[3];
                gridData.GetPoint(i, pt);
                List<String> row = new ArrayList<>();
                row.add(fmt.apply(pt[0]));
                row.add(fmt.apply(pt[1]));
                row.add(fmt.apply(pt[2]));
                row.add(fmt.apply(scalars.GetValue(i)));
                out.println(formatAndConcatenateNumbers(String.join(delim, row), OUTPUT_COL_WIDTH));
            }
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /*************************************************************************/
    private boolean hasData(int cell, int var)
    {
        // True when the cell has a non-NaN value at any time of the variable; a negative variable
        // index means no data.
        if (var < 0)
            return false;
        double[] times = d_results.getTimes(var);
        for (int t = 0; t < times.length; t++)
        {
            if (!Double.isNaN(d_results.getCellValue(cell, t, var)))
                return true;
        }
        return false;
    }

    /*************************************************************************/
    public int getTimeStep()
    {
        return d_timeStep;
    }

    public void setTimeStep(int timeStep)
    {
        // Setting the current step again does nothing; slices are marked changed before
        // updateDataSet so they rebuild for the new step.
        if (d_timeStep == timeStep)
            return;
        d_timeStep = timeStep;
        for (SlicePlane sp : d_slicePlanes)
        {
            if (sp != null)
                sp.changedEvt(true);
        }
        updateDataSet();
    }

    public VectorProps getVectorProperties()
    {
        return d_vectorProps;
    }

    public ScalarProps getScalarProperties()
    {
        return d_scalarProps;
    }

    public int getVarIndex()
    {
        return d_varIndex;
    }

    public void setVarIndex(int varIndex)
    {
        // Only stores the index and refreshes the legend title; grid and colors follow on the next
        // updateDataSet.
        d_varIndex = varIndex;
        updateLegend();
    }

    public void setVectorIndex(int vectorIndex)
    {
        // An unchanged index returns at once; otherwise slices update, updateDataSet recomputes
        // vectors, then legend and view refresh.
        if (d_vectorIndex == vectorIndex)
            return;
        d_vectorIndex = vectorIndex;
        if (d_slicePlanes != null)
        {
            for (int i = 0; i < d_slicePlanes.length; i++)
            {
                SlicePlane sp = d_slicePlanes[i];
                if (sp != null)
                    sp.update();
            }
        }
        updateDataSet();
        updateLegend();
        repaint();
    }

    public int getVectorIndex()
    {
        return d_vectorIndex;
    }

    public SlicePlane getSlicePlane(int i)
    {
        // Valid indices run from 0 to MAX_SLICES minus 1.
        return d_slicePlanes[i];
    }

    public void updateVectorSizes()
    {
        // After arrows are resized for the current vector and step, slices receive the same scale,
        // ratio and density.
        d_vectors.updateVectorSizes(getVectorIndex(), getTimeStep());
        rebroadcastVectorControlsToSlices();
    }

    public void updateVectorMask()
    {
        // A mask change is followed by the same rebroadcast to slices.
        d_vectors.updateVectorMask();
        rebroadcastVectorControlsToSlices();
    }

    /*************************************************************************/
    public void addResultsListener(ResultsListener listener)
    {
        // Created lazily here as well as in the constructor.
        if (d_resultsListeners == null)
            d_resultsListeners = new HashMap();
        d_resultsListeners.put(listener, null);
    }

    public void removeResultsListener(ResultsListener listener)
    {
        // The map exists from construction on, so removal works before any add, and an unknown
        // listener is ignored.
        d_resultsListeners.remove(listener);
    }

    protected void fireDataChanged()
    {
        // Listeners receive the current results, which are null after close.
        for (ResultsListener listener : (Set<ResultsListener>) d_resultsListeners.keySet())
            listener.dataChanged(d_results);
    }

    /*************************************************************************/
    private static RenderPanel newPanel(ILayoutManager layout)
    {
        // Builds an off-screen render panel laid out by the given manager, for screenshot
        // rendering.
        RenderPanel panel = new RenderPanel();
        panel.setLayoutManager(layout);
        return panel;
    }

    public void takeScreenshot(String filename, int scale)
    {
        // Renders the 3D view at scale times its on-screen size and widens the image for a visible
        // legend: an 800 by 600 view at scale 2 with a 120-pixel legend gives 1840 by 1200.
        ILayoutManager layout = getCore().getScreenshotLayout();
        List<RenderPanel> panels = new ArrayList<>(2);
        List<Rectangle> bounds = new ArrayList<>(2);
        Rectangle mainBounds = new Rectangle(0, 0, getCore().asComponent().getWidth(),
                getCore().asComponent().getHeight());
        panels.add(newPanel(layout));
        bounds.add(mainBounds);
        int width = (int) mainBounds.getWidth() * scale;
        int height = (int) mainBounds.getHeight() * scale;

        // Include the legend to the right of the 3D view
        Component legend = d_legendPanel.asComponent();
        if (legend.isVisible())
        {
            ILayoutManager legendLayout = d_legendPanel.getScreenshotLayout();
            Rectangle legendBounds = new Rectangle(getCore().asComponent().getWidth(), 0,
                    d_legendPanel.asComponent().getWidth(), d_legendPanel.asComponent().getHeight());
            width = (int) (width + legendBounds.getWidth() * scale);
            panels.add(newPanel(legendLayout));
            bounds.add(legendBounds);
        }
        try
        {
            // After a successful render with a visible legend, a screen capture of the legend is
            // scaled to the image height keeping its aspect ratio, 120 by 600 becoming 240 by
            // 1200, drawn at its own offset times scale, and saved in the format named by the file
            // extension.
            if (nb3dUtil.takeScreenshot(filename, width, height, null, getCore().getRenderComp(), panels, bounds)
                    && legend.isVisible())
            {
                // Paint a capture of the on-screen legend over the rendered image
                BufferedImage capture = new Robot()
                        .createScreenCapture(new Rectangle(legend.getLocationOnScreen(), legend.getSize()));
                Image scaled = capture.getScaledInstance((int) Math.round((double) height / capture.getHeight()
                        * capture.getWidth()), height, Image.SCALE_REPLICATE);
                BufferedImage image = ImageIO.read(new File(filename));
                image.getGraphics().drawImage(scaled, legend.getX() * scale, legend.getY() * scale, null);
                ImageIO.write(image, filename.substring(filename.lastIndexOf('.') + 1), new File(filename));
            }
        }
        catch (Exception e)
        {
            // Any failure, including a legend that is not on screen to capture, is only printed.
            e.printStackTrace();
        }
    }

    public boolean getPlot3d()
    {
        return d_plot3d;
    }

    /*************************************************************************/
    public String getVectorTitle(int numVecs)
    {
        // Builds the VARIABLES line: x, y and z, then len, x, y and z for each selected vector,
        // each quoted, right-aligned in 19 characters and followed by a comma; one vector named V
        // gives seven columns.
        String names = "x y z";
        for (int i = 0; i < numVecs; i++)
        {
            String name = removeHtmlTag(d_controlPanel.getSelectedVectorAt(i)).replace("\"", "");
            names = names + String.format(" %s.len %s.x %s.y %s.z", name, name, name, name);
        }
        String[] tokens = names.split(" ");
        int width = 19;
        String line = "";
        for (String token : tokens)
        {
            String column = String.format("%" + width + "s", encloseInDoubleQuotes(token)) + ",";
            line = line + column;
        }
        // The first 12 characters, all padding of the first column, give way to the 12-character
        // prefix so columns stay aligned; the trailing comma is left for removeCommaAtEnd.
        String prefix = " VARIABLES =";
        return prefix + line.substring(prefix.length());
    }

    // Removes the <html> tag and keeps the text up to the first space
    public static String removeHtmlTag(String s)
    {
        // Null gives an empty string; "<html>P (Pa)" becomes "P", since the tag is dropped and
        // only the text before the first space is kept.
        if (s == null)
            return "";
        String text = s.replace("<html>", "");
        int space = text.indexOf(' ');
        String result;
        if (space != -1)
            result = text.substring(0, space);
        else
            result = text;
        return result;
    }

    public static String getZoneTime(String time)
    {
        // The time is right-aligned in 11 characters, so "100" gets eight leading spaces.
        return String.format(" ZONE T=\"%11s    SEC\"", time);
    }

    public static String getDimString()
    {
        IMesh mesh = ObvaLio.getApp().getDocument().getMesh();
        String dim;
        if (ObvaLio.document().getMesh() instanceof MeshVoronoi)
        {
            int cellCount = mesh.getCellCount();
            dim = String.format("  I=%d", cellCount);
        }
        else
        {
            dim = String.format("  I=%d  J=%d  K=%d F=Point", mesh.getNx(), mesh.getNy(), mesh.getNz());
        }
        return dim;
    }

    public static String getSimulatorName()
    {
        // The file name of the application's current file, without directories.
        String filename = ((ObvaLio) Application.getApp()).getFilename();
        return new File(filename).getName();
    }

    public static String getVectorsFilename()
    {
        // Drops the last extension, appends _Vectors.tec and keeps the directory: "/runs/case.sim"
        // gives "/runs/case_Vectors.tec".
        String simName = ObvaLio.instance().getFilenameManager().getFilename("sim");
        File file = new File(simName);
        String parent = file.getParent();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String vecName = (dot == -1 ? name : name.substring(0, dot)) + "_Vectors" + ".tec";
        return Paths.get(parent, vecName).toString();
    }

    public static boolean isNumericString(String s)
    {
        // Every comma- or whitespace-separated token must be an optionally negative integer or
        // decimal with an optional integer exponent; "1.5, -2e3" passes, while "+1", ".5" and an
        // empty string fail.
        String numberRegex = "^-?\\d+(\\.\\d+)?([eE]-?\\d+)?$";
        String[] tokens = s.trim().split("[,\\s]+");
        for (String token : tokens)
        {
            if (!Pattern.matches(numberRegex, token))
                return false;
        }
        return true;
    }

    /**
     * Splits on tabs when the row holds one, else on commas. Each token is padded to width and
     * followed by that delimiter, and the final one is removed.
     */
    public static String formatAndConcatenateNumbers(String s, int width)
    {
        String delim = s.contains("\t") ? "\t" : ",";
        String[] tokens = s.split(delim);
        StringBuilder builder = new StringBuilder();
        for (String token : tokens)
            builder.append(rightAlignWithComma(formatNumber(token.trim(), width), width).replaceFirst(",$", delim));
        // For "1.5,abc" at width 20 this gives "1.5" and "abc" each right-aligned in 20 characters
        // and joined by one comma; a row containing a tab is joined with tabs instead.
        return builder.substring(0, builder.length() - 1);
    }

    public static String rightAlignWithComma(String s, int width)
    {
        // Pads only and never truncates, so a value longer than width keeps its full length before
        // the comma.
        return repeatChar(' ', Math.max(0, width - s.length())) + s + ",";
    }

    public static String repeatChar(char c, int count)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++)
            builder.append(c);
        return builder.toString();
    }

    public static String formatNumber(String s, int width)
    {
        // Unparseable text is fitted to 20 characters whatever the width; parseable strings with
        // an uppercase E go to formatScientific, all others, including "1e5", to formatDecimal.
        try
        {
            Double.parseDouble(s);
        }
        catch (NumberFormatException e)
        {
            return truncateString(s, 20, false);
        }
        if (s.contains("E"))
            return formatScientific(s, width);
        return formatDecimal(s, width);
    }

    public static String truncateString(String s, int width, boolean addComma)
    {
        // Quoted text keeps its quotes: a quoted "Temperature (degrees)" at width 20 has its 21
        // inner characters cut to 17 and gets one space of padding, 20 characters in all; null or
        // empty input throws.
        if (s != null && !s.isEmpty())
        {
            String text = s.endsWith(",") ? s.substring(0, s.length() - 1) : s;
            boolean quoted = text.startsWith("\"") && text.endsWith("\"");
            String content;
            if (quoted)
                content = text.substring(1, text.length() - 1);
            else
                content = text;
            int maxLen = quoted ? width - 3 - (addComma ? 1 : 0) : width - (addComma ? 1 : 0);
            if (content.length() > maxLen)
                content = content.substring(0, maxLen);
            int padding = width - content.length() - (quoted ? 2 : 0) - (addComma ? 1 : 0);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < padding; i++)
                builder.append(" ");
            if (quoted)
                return builder + "\"" + content + "\"" + (addComma ? "," : "");
            return builder + content + (addComma ? "," : "");
        }
        throw new IllegalArgumentException("Input cannot be null or empty.");
    }

    public static String rightJustify(String s, int width)
    {
        // Strings at or beyond the width come back unchanged.
        if (s.length() >= width)
            return s;
        int padding = width - s.length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < padding; i++)
            builder.append(" ");
        return builder + s;
    }

    public static String formatDecimal(String s, int width)
    {
        // A run of five zeros after the first nonzero digit cuts the string just after the run's
        // first zero: "2.5000001" finds the run at index 3 and becomes "2.50".
        if (s.contains("."))
        {
            // Cut off at a run of zeros, round up at a run of nines
            if (countConsecutiveZeros(s))
                s = s.substring(0, findFiveConsecutiveZerosIndex(s) + 1);
            if (countConsecutiveNines(s))
            {
                // Rounds up at a run of five nines, taking the run's position minus one as the
                // decimal scale: "0.12999994" has the run at index 4, so scale 3 gives "0.130".
                int scale = findFiveConsecutiveNinesIndex(s) - 1;
                s = new BigDecimal(s).setScale(scale, RoundingMode.UP).toPlainString();
            }
        }
        // Too-long values are rounded half up to fit: "123.4567890123456789012" at width 20 keeps
        // 16 decimals, and any excess that remains is cut off.
        if (s.length() > width)
        {
            BigDecimal value = new BigDecimal(s);
            int scale = width - s.indexOf('.') - 1;
            BigDecimal rounded;
            if (scale > 0)
                rounded = value.setScale(scale, RoundingMode.HALF_UP);
            else
                rounded = value.setScale(0, RoundingMode.HALF_UP);
            s = rounded.toPlainString();
        }
        if (s.length() > width)
            s = s.substring(0, width);
        return rightAlign(s, width);
    }

    public static String formatScientific(String s, int width)
    {
        // Short values are only right-aligned; otherwise mantissa digits are dropped until it
        // fits, and the last kept digit goes up when the last dropped one was 5 to 9:
        // "1.23456789012345678E-05" at width 20 drops 8, 7 and 6 and becomes
        // "1.23456789012346E-05".
        if (s.length() <= width)
            return rightAlign(s, width);
        int expIndex = s.indexOf('E');
        String mantissa = s.substring(0, expIndex);
        String exponent = s.substring(expIndex);
        char lastRemoved = '\0';
        // Drop mantissa digits until the number fits
        while (mantissa.length() + exponent.length() > width)
        {
            lastRemoved = mantissa.charAt(mantissa.length() - 1);
            mantissa = mantissa.substring(0, mantissa.length() - 1);
        }
        if (lastRemoved >= '5' && lastRemoved <= '9')
        {
            int idx = mantissa.length() - 1;
            char digit = mantissa.charAt(idx);
            if (digit == '.')
            {
                idx--;
                digit = mantissa.charAt(idx);
            }
            char rounded;
            if (digit == '9')
                rounded = digit;
            else
                rounded = (char) (digit + 1);
            mantissa = mantissa.substring(0, idx) + rounded;
        }
        return rightAlign(mantissa + exponent, width);
    }

    /**
     * True when s has a run of five zeros that formatDecimal cuts.
     */
    public static boolean countConsecutiveZeros(String s)
    {
        return findFiveConsecutiveZerosIndex(s) >= 0;
    }

    public static boolean countConsecutiveNines(String s)
    {
        // Checks the whole string, integer part included, unlike the zero test.
        return s.contains("99999");
    }

    public static int findFiveConsecutiveZerosIndex(String s)
    {
        // Only in the fraction and after the first nonzero digit: "0.0000012" and "1000000.5" keep theirs.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[1-9]").matcher(s);
        int dot = s.indexOf('.');
        return dot < 0 || !m.find() ? -1 : s.indexOf("00000", Math.max(dot, m.start()));
    }

    public static int findFiveConsecutiveNinesIndex(String s)
    {
        return s.indexOf("99999");
    }

    public static String rightAlign(String s, int width)
    {
        // Uses a %Ns format, so longer strings pass through unchanged.
        return String.format("%" + width + "s", s);
    }

    public static String encloseInDoubleQuotes(String s)
    {
        // Null becomes an empty pair of quotes.
        if (s == null)
            return "\"\"";
        return "\"" + s + "\"";
    }

    public static String removeTrailingComma(String s)
    {
        if (s != null && !s.isEmpty())
        {
            // Removes one comma only, so "a,," becomes "a,"; null and empty strings come back
            // unchanged.
            if (s.endsWith(","))
                return s.substring(0, s.length() - 1);
            return s;
        }
        return s;
    }

    public static String formatColumns(String s, int width, boolean quote)
    {
        if (s != null && !s.isEmpty())
        {
            // Splits on whitespace and writes each token right-aligned in width minus one
            // characters plus a comma; quoting X and Y at width 5 gives a space, "X", a comma, a
            // space, "Y" and a comma; longer tokens are cut, and empty or null input gives an
            // empty string.
            String[] tokens = s.trim().split("\\s+");
            List<String> columns = new ArrayList<>();
            for (String token : tokens)
            {
                String column = token.trim();
                if (quote && (!column.startsWith("\"") || !column.endsWith("\"")))
                    column = "\"" + column + "\"";
                if (column.length() > width - 1)
                    column = column.substring(0, width - 1);
                columns.add(String.format("%" + (width - 1) + "s,", column));
            }
            return String.join("", columns);
        }
        return "";
    }

    public static String cutOffStart(String s, int n)
    {
        // Cutting at least the whole length gives an empty string; null or a negative count
        // throws.
        if (s != null && n >= 0)
        {
            if (n >= s.length())
                return "";
            return s.substring(n);
        }
        throw new IllegalArgumentException("Input string cannot be null and n must be non-negative");
    }
  
  /**
   * First pass maps each one-based cell index in column 2 to its node coordinates from the results
   * grid mesh, 19 wide with commas; the header row is skipped and the first coordinates for an
   * index win. populateDataMap then merges the two files by their first three columns, and
   * outputMapToFile writes the merged table.
   */
  public boolean readAndParseTecReact(String inputFilename, String dataFilename, String outputFilename, String title) {

        boolean firstLine = true;
        int numTokens = 0;
        String zone = "";
        String temNodes = "";
        int countNode = 0; // Count node id
        int mesh_int = 0; // for mesh size
        HashMap<Integer, String> map = new HashMap<>();

        IMesh mesh  = ObvaLio.getApp().getDocument().getMesh();

        if (mesh != null) {
            mesh_int = mesh.getNx() * mesh.getNy() * mesh.getNz();
        } else {
            JOptionPane.showMessageDialog(null, "Mesh not found","Mesh not found",JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        IMesh resultsMesh = this.d_resultsGrid.getMesh();

        // First pass: map each cell index to its node coordinates
        boolean ifHeader = true;
        try (BufferedReader firstReader = new BufferedReader(new FileReader(inputFilename))) {

            String line;

            while ((line = firstReader.readLine()) != null) {

                if (ifHeader) {    //first row is header so we skip that
                    ifHeader = false;
                }
                else {
                    // Non-integer index tokens are skipped in this pass.
                    String token = line.split(",\\s*")[2];

                    if(ResultsView.isInteger(token)) {
                        int val = Integer.parseInt(token);
                        ICell cell = resultsMesh.getCell(val-1);
                        Point3d point3d = cell.getNode();
                        String nodeIdX = String.format("%19f", point3d.x);
                        String nodeIdY = String.format("%19f", point3d.y);
                        String nodeIdZ = String.format("%19f", point3d.z);

                        temNodes = nodeIdX + "," + nodeIdY + "," + nodeIdZ + ",";

                        if (!map.containsKey(val)) {
                            map.put(val, temNodes);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        LinkedHashMap<String, String> mapdata = new LinkedHashMap<>();

        populateDataMap(inputFilename, dataFilename, mapdata);

        printMap(mapdata,map);
        outputMapToFile(mapdata, outputFilename, map);

        // ifHeader stays true only when the input has no lines, so for any non-empty input the
        // merged file written above is the result and the method returns here.
        if (!ifHeader) {
            return true;
        }

        // Reached only for an empty input, so this pass writes just the Title line into the same
        // file.
        try (BufferedReader reader = new BufferedReader(new FileReader(inputFilename));BufferedWriter writer = new BufferedWriter(new FileWriter(outputFilename))) {
            // write title
            String title_str = String.format("Title=\"%s\"", title);
            writer.write(title_str);
            writer.newLine();

            String dim = "";
            if(ObvaLio.document().getMesh() instanceof MeshVoronoi) {
                int mesh_cell_c = mesh.getCellCount();
                dim = String.format("  I=%d", mesh_cell_c);
            }else {
                dim = String.format("  I=%d  J=%d  K=%d F=Point",mesh.getNx(), mesh.getNy(), mesh.getNz());
            }

            String line;

            while ((line = reader.readLine()) != null) {

                if (!firstLine) {
                    // Fix time column spacing for split scientific notation in columns 18 to 30
                    String part1 = line.substring(18, 30);
                    String part2 = part1.replace(' ', '_'); // Replace spaces with underscores
                    if (part2.charAt(0) == '_') {
                        part2 = " " + part2.substring(1);
                    }
                    line = line.substring(0, 18) + part2 + line.substring(30);  // Recombine the line
                }

                String[] tokens = line.split(",\\s*"); // Take line separated by commas, splitting it into tokens

                numTokens = tokens.length;

                String v = "";

                if (!firstLine && !tokens[0].equals(zone)) { // new zone
                    countNode = 0;
                    zone = tokens[0];

                    writer.write(prepZoneLine(zone,dim));
                    writer.newLine();
                }

                if (numTokens > 3) {

                    if (!firstLine) {
                        try { // get node
                            int val = Integer.parseInt(tokens[2]);
                            ICell cell = resultsMesh.getCell(val-1);
                            Point3d point3d = cell.getNode();
                            String nodeIdX = String.format("%20f", point3d.x);
                            String nodeIdY = String.format("%19f", point3d.y);
                            String nodeIdZ = String.format("%19f", point3d.z);
                            temNodes = nodeIdX + " " + nodeIdY + " " + nodeIdZ;
                        }
                        catch (NumberFormatException e) {
                            // keep the previous node coordinates
                        }
                    }

                    for (int i = 3; i < numTokens; i++) {
                        if (firstLine) {  // header names
                            String token = tokens[i]; // Get the token at the current index
                            token = token.replaceAll("(?<=\\w)\\s+(?=\\()", ""); // Remove spaces between a word character and '('
                            token = token.trim(); // Remove leading and trailing spaces
                            token = token.replaceAll("\\s", "_"); // Replace any remaining whitespace with underscores

                            v = v + String.format("%20s", token);
                        }
                        else {
                            v = v + String.format("%20s", tokens[i].trim());
                        }
                    }

                    if(firstLine) {
                        v= " VARIABLES       = X                   Y                   Z" + v;
                    }else {
                        v = temNodes + v;
                        countNode++; // Count the node
                    }

                    if (countNode <= mesh_int) {
                        writer.write(v);
                        writer.newLine();
                    }
                }
                firstLine = false;
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
}



/**
 * Like readAndParseTecReact but takes cell coordinates from the document mesh and its columns from
 * one file. Its second pass reopens outputFilename, and FileWriter truncates it, so the file ends
 * with this pass's TEC text.
 */
public boolean readAndParseTecReact_ReactFile(String inputFilename, String outputFilename, String title) {

        boolean firstLine = true;
        int numTokens = 0;
        String zone = "";
        String temNodes = "";
        int countNode = 0; // Count node id
        int mesh_int = 0; // for mesh size
        HashMap<Integer, String> map = new HashMap<>();

        IMesh mesh  = ObvaLio.getApp().getDocument().getMesh();

        if (mesh != null) {
            mesh_int = mesh.getNx() * mesh.getNy() * mesh.getNz();
        } else {
            JOptionPane.showMessageDialog(null, "Mesh not found","Mesh not found",JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        IMesh resultsMesh = ObvaLio.document().getMesh();

        // First pass: map each cell index to its node coordinates
        boolean ifHeader = true;

        try (BufferedReader firstReader = new BufferedReader(new FileReader(inputFilename))) {

            String line;

            while ((line = firstReader.readLine()) != null) {

                if (ifHeader) {    //first row is header so we skip that
                    ifHeader = false;
                }
                else {
                    String token = line.split(",\\s*")[2];

                    if(ResultsView.isInteger(token)) {
                        int val = Integer.parseInt(token);

                        ICell cell = resultsMesh.getCell(val-1);

                        Point3d point3d = cell.getNode();

                        String nodeIdX = String.format("%19f", point3d.x);
                        String nodeIdY = String.format("%19f", point3d.y);
                        String nodeIdZ = String.format("%19f", point3d.z);

                        temNodes = nodeIdX + "," + nodeIdY + "," + nodeIdZ + ",";

                        if (!map.containsKey(val)) {
                            map.put(val, temNodes);
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        LinkedHashMap<String, String> dataMap = new LinkedHashMap<>();
        // populateDataMap_react only extends keys already present in the map, and this map starts
        // empty.
        populateDataMap_react(inputFilename, dataMap);

        printMap(dataMap,map);
        outputMapToFile(dataMap, outputFilename, map);

        // Writes a Title, a VARIABLES line of X, Y, Z and the names from column 3, a ZONE line per
        // change in column 0, and per row the cell's node coordinates followed by values
        // right-aligned in 20 characters; NaN is kept as read.
        try (BufferedReader reader = new BufferedReader(new FileReader(inputFilename));BufferedWriter writer = new BufferedWriter(new FileWriter(outputFilename))) {
            // write title
            String title_str = String.format("Title=\"%s\"", title);
            writer.write(title_str);
            writer.newLine();

            String dim = "";
            if(ObvaLio.document().getMesh() instanceof MeshVoronoi) {
                int mesh_cell_c = mesh.getCellCount();
                dim = String.format("  I=%d", mesh_cell_c);
            }else {
                dim = String.format("  I=%d  J=%d  K=%d F=Point",mesh.getNx(), mesh.getNy(), mesh.getNz());
            }

            String line;

            while ((line = reader.readLine()) != null) {

                if (!firstLine) {
                    // Fix time column spacing for split scientific notation in columns 18 to 30
                    String part1 = line.substring(18, 30);
                    String part2 = part1.replace(' ', '_'); // Replace spaces with underscores
                    if (part2.charAt(0) == '_') {
                        part2 = " " + part2.substring(1);
                    }
                    line = line.substring(0, 18) + part2 + line.substring(30);  // Recombine the line
                }

                String[] tokens = line.split(",\\s*"); // Take line separated by commas, splitting it into tokens

                numTokens = tokens.length;

                String v = "";

                if (!firstLine && !tokens[0].equals(zone)) { // new zone
                    countNode = 0;
                    zone = tokens[0];

                    writer.write(prepZoneLine(zone,dim));
                    writer.newLine();
                }

                if (numTokens > 3) {

                    if (!firstLine) {
                        try { // get node
                            int value = Integer.parseInt(tokens[2]);

                            ICell cell = resultsMesh.getCell(value-1);

                            Point3d point3d = cell.getNode();
                            String nodeIdX = String.format("%20f", point3d.x);
                            String nodeIdY = String.format("%19f", point3d.y);
                            String nodeIdZ = String.format("%19f", point3d.z);
                            temNodes = nodeIdX + " " + nodeIdY + " " + nodeIdZ;
                        }
                        catch (NumberFormatException e) {
                            // keep the previous node coordinates
                        }
                    }

                    for (int i = 3; i < numTokens; i++) {
                        if (firstLine) {  // header names
                            String token = tokens[i]; // Get the token at the current index
                            token = token.replaceAll("(?<=\\w)\\s+(?=\\()", ""); // Remove spaces between a word character and '('
                            token = token.trim(); // Remove leading and trailing spaces
                            token = token.replaceAll("\\s", "_"); // Replace any remaining whitespace with underscores

                            v = v + String.format("%20s", token);
                        }
                        else {
                            v = v + String.format("%20s", tokens[i].trim());
                        }
                    }

                    if(firstLine) {
                        v= " VARIABLES       = X                   Y                   Z" + v;
                    }else {
                        v = temNodes + v;
                        countNode++; // Count the node
                    }

                    // At most Nx*Ny*Nz rows are written per zone, counted from the zone's first
                    // row.
                    if (countNode <= mesh_int) {
                        writer.write(v);
                        writer.newLine();
                    }
                }
                firstLine = false;
            }

            return true;
        }catch (IOException e) {
            e.printStackTrace();
            return false;
        }
}


/**
 * Takes each line's first three columns as key and the rest as value, appending values only to
 * keys already in dataMap, then pads short entries when entry lengths differ; a read failure is
 * printed and the map keeps what it holds.
 */
public static void populateDataMap_react(String filename, LinkedHashMap<String, String> dataMap) {
	
    // Open the file and read it line by line
    try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
        String line;
           
        // Read file line by line
        while ((line = br.readLine()) != null) {
            
            // Extract the part of the line before the 3rd comma, which serves as the key
            String key = getBeforeNthComma(line, 3);
            // Extract all data after 3rd comma, to be used as the value
            String data = getAfterNthComma(line, 3);
            
            // Check if the key already exists in dataMap
            if (dataMap.containsKey(key)) {
                // Align and concatenate new data to existing data
                dataMap.put(key, alignAndConcatenate(dataMap.get(key), data, numChar));
            }
        }
    } catch (IOException e) {
        // Handle potential read/write errors
        e.printStackTrace(); 
    }
    
    // fill in missing data lines
    Object[] results = getTokenResults(dataMap); // number of distinct token counts and the most common one
    
    // If the entries have more than one token count, pad the short ones
    if ((Integer)results[0] > 1) {
        
        // Pad each short entry with 0.0 values up to the most common token count
        fillInMissingReact(dataMap, (Integer)results[1]);
        
    }
    
}


/**
 * From the first file, each line's first three columns become a key and the rest its value; a
 * repeated key keeps its first position but takes the later value. The second file's values are
 * appended only to keys already present, so its unmatched lines are dropped. Short entries are
 * then padded with 0.0 up to the most common token count.
 */
public static void populateDataMap(String sourceFilename, String dataFilename, LinkedHashMap<String, String> dataMap) {
	
    // Open the source file and read it line by line
    try (BufferedReader br = new BufferedReader(new FileReader(sourceFilename))) {
        String line;
           
        // Read file line by line
        while ((line = br.readLine()) != null) {
            
            // Extract the part of the line before the 3rd comma, which serves as the key
            String key = getBeforeNthComma(line, 3);
            // Extract all data after 3rd comma, to be used as the value
            String data = getAfterNthComma(line, 3);
            
            // Add or replace the key-value pair
            dataMap.put(key, data);
        }
    } catch (IOException e) {
        // Handle potential read/write errors
        e.printStackTrace(); 
    }
    
    // Second pass: read the data file (dataFilename), aligning with existing dataMap entries
    try (BufferedReader br2 = new BufferedReader(new FileReader(dataFilename))) {
        String line2;
        
        // Read data file dataFilename line by line
        while ((line2 = br2.readLine()) != null) {
            
            // Extract the part of the line before the 3rd comma, which serves as the key
            String prefix = getBeforeNthComma(line2, 3);
            // Extract all data after 3rd comma, which will be aligned and concatenated 
            String suffix = getAfterNthComma(line2, 3);
            
            // Check if dataMap already contains the key extracted from dataFilename
            if (dataMap.containsKey(prefix)) {
                // If the key exists, align the new "suffix" data with the existing data
                // and concatenate it
                dataMap.put(prefix, alignAndConcatenate(dataMap.get(prefix), suffix, numChar));
            }
        }
    } catch (IOException e) {
        // Handle potential read/write errors
        e.printStackTrace(); 
    }
    
    // fill in missing data lines
    Object[] results = getTokenResults(dataMap); // number of distinct token counts and the most common one
    
    // If the entries have more than one token count, pad the short ones
    if ((Integer)results[0] > 1) {
        
        // Pad each short entry with 0.0 values up to the most common token count
        fillInMissingReact(dataMap, (Integer)results[1]);
        
    }
    
}

// Returns true if the line consists only of comma or space separated numbers
public static boolean isValidDataLine(String line) {
    
    // Accepts one or more numbers, each optionally signed, with a fraction or exponent, separated
    // by optional commas and whitespace: "1.0, -2e5, 3" passes, while "abc" and "5." fail.
    return line.matches("([+-]?[0-9]*\\.?[0-9]+([eE][+-]?[0-9]+)?,?\\s*)+");

}

// Return the row substring before the nth comma
public static String getBeforeNthComma(String input, int n) {
    
    // Find nth comma location
    int index = findNthComma(input, n);
    
    // Return everything before the nth comma
    if (index != -1)
        return input.substring(0, index).trim();
    else
        return input.trim();
    
}

// Return the row substring after the nth comma
public static String getAfterNthComma(String input, int n) {
    
    // Find nth comma location
    int index = findNthComma(input, n);
    
    // Return everything after the nth comma
    if (index != -1)
        return input.substring(index + 1).trim();
    else
        return "";    
    
}

// Return the index of the nth comma in a string
private static int findNthComma(String input, int n) {
    
    // Each step searches past the previous comma; "t, 1, 7, 0.5" with n 3 gives 7, and fewer than
    // n commas gives -1. getBeforeNthComma and getAfterNthComma split a line at this index into
    // key and value.
    int index = -1;
    
    // For n commas 
    while (n-- > 0) {
        
        // Get the location of the next comma, starting from prev location
        index = input.indexOf(",", index + 1);
        
        // No more commas present, stop
        if (index == -1)    
            break;
        
    }
    
    // Return the index of the nth comma
    return index;
    
}

/**
 * Entries with fewer comma-separated tokens than maxTokens get the missing number of 0.0 fields,
 * each 19 wide, appended through alignAndConcatenate; longer entries are left alone.
 */
public static void fillInMissingReact(Map<String, String> map, int maxTokens) {
	
    for (Map.Entry<String, String> entry : map.entrySet()) {
    	
        String value = entry.getValue();
        int tokenCount = value.split(",\\s*").length;
        
        if (tokenCount < maxTokens) {
            String repeatedSpacesDecimal = generateDecimalString(maxTokens - tokenCount,numChar);
            
            entry.setValue(alignAndConcatenate(value,repeatedSpacesDecimal,numChar));
        }
    } 
    
}


/**
 * Splits keeping empty trailing fields, right-aligns each field in width characters and rejoins
 * with commas; text mode cuts fields to width minus 2 and quotes them, so "a,b" at width 5 gives
 * two fields of two spaces and a quoted letter.
 */
public static String rightJustifyTextString(String str, int width, boolean text) {
    
    // Get tokens from the string using "," as a delimiter
    String[] rawTokens = str.split(",", -1);
    StringBuilder justifiedString = new StringBuilder();
    
    for (int i = 0; i < rawTokens.length; i++) {
        
        String token = rawTokens[i].trim(); // Get and trim current token
        
        // Cut the token if it's longer than allowed width
        if (token.length() > width-(text ? 2:0))
            token = token.substring(0, width-(text ? 2:0));
        
        // Text - add quotes to the start and end of the token if missing
        if (text && !(token.startsWith("\"") && token.endsWith("\""))) 
            token = "\"" + token + "\"";
        
        // Right justify this token and append it to the result
        justifiedString.append(String.format("%" + width + "s", token));
        
        // Don't put comma after last token
        if (i < rawTokens.length - 1)
            justifiedString.append(",");
    }
    
    // Final string with right-justified tokens separated by commas
    return justifiedString.toString();

}

/**
 * Same layout without quoting or truncation, so a longer field widens its column.
 */
public static String rightJustifyNumberString(String str, int width) {
    
    // Get tokens from the string using "," as a delimiter
    String[] rawTokens = str.split(",", -1);
    List<String> justifiedTokens = new ArrayList<>();
    
    for (String token : rawTokens) {
        
        token = token.trim(); // Get and trim current token
        
        // Right justify this token and append it to the result
        String justifiedToken = String.format("%" + width + "s", token);
        justifiedTokens.add(justifiedToken);
        
    }
    
    // Final string with right-justified tokens separated by commas
    return String.join(",", justifiedTokens);

}

/**
 * Returns the number of distinct token counts and the most common count; entries "a,b", "c,d" and
 * "e" give 2 and 2. Ties go to the count the HashMap visits first, and an empty map gives 0 and
 * -1.
 */
public static Object[] getTokenResults(Map<String, String> map) {
    
    // Map for token count frequencies
    Map<Integer, Integer> tokenCountMap = new HashMap<>();
    
    // Populate the tokenCountMap
    for (Map.Entry<String, String> entry : map.entrySet()) {
        
        String value = entry.getValue();
        int tokenCount = value.split(",\\s*").length;
        
        tokenCountMap.put(tokenCount, tokenCountMap.getOrDefault(tokenCount, 0) + 1);
        
    }
    
    int mostOccurringKey = -1;    
    int maxCount = -1;
    
    // Find the most occurring 
    for (Map.Entry<Integer, Integer> entry : tokenCountMap.entrySet()) {
        
        if (entry.getValue() > maxCount) {
            maxCount = entry.getValue();
            mostOccurringKey = entry.getKey();
        }
        
    }
    
    int numKeys = tokenCountMap.size(); 
    
    return new Object[] {numKeys, mostOccurringKey}; 
    
}

/**
 * Returns the same most common token count as the second element of getTokenResults.
 */
public static int findMaxToken(Map<String, String> map) {

    // Map for token count frequencies
    Map<Integer, Integer> tokenCountMap = new HashMap<>();

    // Populate the tokenCountMap
    for (Map.Entry<String, String> entry : map.entrySet()) {

        String value = entry.getValue();
        int tokenCount = value.split(",\\s*").length;

        tokenCountMap.put(tokenCount, tokenCountMap.getOrDefault(tokenCount, 0) + 1);

    }

    int mostOccurringKey = -1;    
    int maxCount = -1;

    // Find the most occurring 
    for (Map.Entry<Integer, Integer> entry : tokenCountMap.entrySet()) {

        if (entry.getValue() > maxCount) {
            maxCount = entry.getValue();
            mostOccurringKey = entry.getKey();
        }

    }

    return mostOccurringKey; 

}

/**
 * Prints each token count with its frequency, then the most and least frequent counts; the first
 * visited count seeds the least-frequent pair.
 */
public static void printMapCount(Map<String, String> map, HashMap<Integer, String> gridMap) {
    
	System.out.println("MAP COUNT ------------------------------------------");
	
    // Map for token count frequencies
    Map<Integer, Integer> tokenCountMap = new HashMap<>();
    
    // Populate the tokenCountMap
    for (Map.Entry<String, String> entry : map.entrySet()) {
        
        String value = entry.getValue();
        int tokenCount = value.split(",\\s*").length;
        
        tokenCountMap.put(tokenCount, tokenCountMap.getOrDefault(tokenCount, 0) + 1);
        
    }
    
    // Display the results
    System.out.println("Token Count Frequencies:");
    for (Map.Entry<Integer, Integer> entry : tokenCountMap.entrySet()) {
        System.out.println("Tokens: " + entry.getKey() + " => Occurrences: " + entry.getValue());
    }
    
    int mostOccurringKey = -1;    
    int maxCount = -1;
    int leastOccurringKey = 0;  // Initialize with 0
    int minCount = 0;           // Initialize with 0
    
    for (Map.Entry<Integer, Integer> entry : tokenCountMap.entrySet()) {
        
        // Most occurring
        if (entry.getValue() > maxCount) {
            maxCount = entry.getValue();
            mostOccurringKey = entry.getKey();
        }

        // Least occurring
        if (leastOccurringKey == 0 || entry.getValue() < minCount) {
            minCount = entry.getValue();
            leastOccurringKey = entry.getKey();
        }

    }
    
    // Display the key with the highest count
    System.out.println("\nKey with the highest count:");
    System.out.println("Tokens: " + mostOccurringKey + " => Occurrences: " + maxCount);
    System.out.println("Tokens: " + leastOccurringKey + " => Occurrences: " + minCount);
    
}

/**
 * Formats each entry as outputMapToFile does, the header as quoted text and the rest as numbers,
 * and puts grid coordinates in place of columns 2 and 3 when column 3 holds a positive integer.
 */
public static void printMap(Map<String, String> myMap, HashMap<Integer, String> gridMap) {
    boolean header = true;
    for (Map.Entry<String, String> entry : myMap.entrySet()) {
        String concatenated = entry.getKey() + ", " + entry.getValue();
        
        if (header) {
            concatenated = ResultsView.rightJustifyTextString(concatenated, numChar, true);
            header = false; // Only modify the first element
        } else {
            concatenated = ResultsView.rightJustifyNumberString(concatenated, numChar);
        }
        // Extract the 3rd value between commas in 'concatenated'
        int val = extractColumnValueAsInt(concatenated, 3);
        // Replace the columns with the node coordinates from the HashMap if val is positive
        if (val > 0) {
            concatenated = replaceBetweenCommas(concatenated, gridMap.get(val));
        }
    }
}

// Write contents of a map to an output file
public static void outputMapToFile(Map<String, String> dataMap, String filename, HashMap<Integer, String> gridMap) {

    // The first entry is the header, whose second and third columns become X, Y and Z with every
    // field quoted. Other rows are right-aligned numbers, and a positive integer in column 3 is
    // looked up in gridMap to replace columns 2 and 3 with that cell's coordinates.
    boolean header = true; // Flag to track the first element (header)
    String concatenated = "";
    String concatenatedMod = "";

    // Try to open the output file for writing
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {

        // Iterate through map and concatenate keys and values for write to file
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {

            concatenated = entry.getKey() + ", " + entry.getValue();

            if (header) {
                concatenated = ResultsView.replaceBetweenCommas(concatenated, "X, Y, Z,");
                concatenated = ResultsView.rightJustifyTextString(concatenated, numChar, true);
                header = false;
            } else {
                concatenated = ResultsView.rightJustifyNumberString(concatenated, numChar);
            }

            int val = extractColumnValueAsInt(concatenated, 3);

            // Replace the cell index columns with the node coordinates from the grid map
            if (val > 0) {
                concatenatedMod = replaceBetweenCommas(concatenated, gridMap.get(val));
            } else {
                concatenatedMod = concatenated;
            }

            writer.write(concatenatedMod);
            writer.newLine();
        }

    } catch (IOException e) {
        e.printStackTrace();
    }
}

// Concatenate two strings with alignment and padding
public static String alignAndConcatenate(String str1, String str2, int num) {
    
	// Pads str1's last field with trailing spaces to num characters and right-aligns str2's first
	// field to num before joining with a comma: "k,x" and "5.0, 6.0" at 19 give x and 18 spaces, a
	// comma, then 16 spaces before 5.0; with no comma in str2 it gets num plus one spaces.
	int lastComma1 = str1.lastIndexOf(",");
    int numSpaces = num - (str1.length() - 1 - lastComma1);
    StringBuilder stringBuilder = new StringBuilder(str1);
    for (int i = 0; i < numSpaces; i++)
        stringBuilder.append(" ");
    
    int firstComma = str2.indexOf(",");
    numSpaces = num - firstComma;
    StringBuilder paddedStr2Builder = new StringBuilder(str2);
    for (int i = 0; i < numSpaces; i++)
        paddedStr2Builder.insert(0, " "); // insert space at beginning
    
    return stringBuilder.toString() + "," + paddedStr2Builder.toString();
        
    
}

// Function to generate a decimal string padded with spaces
public static String generateDecimalString(int repeatCount, int totalLength) {
    
    // Gives repeatCount fields of "0.0" right-aligned in totalLength and joined by commas, so 2
    // and 19 give two 19-character fields; zero repeats or a width under 3 give an empty string.
    if (repeatCount <= 0 || totalLength < 3) {        
        return "";
    }
    
    String repeated = String.format("%" + totalLength + "s", "0.0");  // right align with total length  
    StringBuilder result = new StringBuilder();
    
    // Repeat the string n times, separated by commas
    for (int i = 0; i < repeatCount; i++) {
        result.append(repeated);
        if (i < repeatCount - 1) {
            result.append(",");
        }
    }
    
    return result.toString();    
    
}

// Function to replace the data between 1st and 3rd comma
public static String replaceBetweenCommas(String input, String replacement) {
    
    // Keeps the text through the first comma, inserts the replacement, then continues after the
    // third comma: "T,N,I,A" with "X, Y, Z," gives "T,X, Y, Z,A"; fewer than three commas throws.
    int firstCommaIndex = input.indexOf(",");
    if (firstCommaIndex == -1) {
        throw new IllegalArgumentException("Input string does not contain any commas.");
    }
    
    int thirdCommaIndex = findNthCommaPosition(input, 3);
    if (thirdCommaIndex == -1) {
        throw new IllegalArgumentException("Input string does not contain three commas.");
    }
    
    String beforeFirstComma = input.substring(0, firstCommaIndex + 1);
    String afterThirdComma = input.substring(thirdCommaIndex + 1);
    
    return beforeFirstComma + replacement + afterThirdComma;

}

// Function to find the position of the nth comma in a line
private static int findNthCommaPosition(String str, int n) {
    
    // Gives the same result as findNthComma, found by scanning characters.
    int position = -1, count = 0;
    
    for (int i = 0; i < str.length(); i++) {
        
        if (str.charAt(i) == ',') {
            count++;
            if (count == n) {
                position = i;
                break;
            }
        }
        
    }
    
    return position;
    
}


// Function to extract a value between commas as an integer
public static int extractColumnValueAsInt(String input, int n) {
    // n is one-based; an out-of-range column or a non-integer field gives -1.
    String[] parts = input.split(",");
    
    if (n < 1 || n > parts.length) {
        return -1;
    }

    String potentialInt = parts[n - 1].trim();
    
    if (isInteger(potentialInt)) {
        return Integer.parseInt(potentialInt);
    } else {
        return -1;
    }
}

// Function to check if a given string is an integer
private static boolean isInteger(String str) {
    // Allows an optional sign followed by digits only, with no spaces, decimal point or exponent.
    return Pattern.matches("[-+]?\\d+", str);
}
}
