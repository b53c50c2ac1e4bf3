package obvalio.gui.resultsview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;

import obvalio.gui.Intl;
import obvalio.gui.ObvaLio;
import obvalio.gui.guiUtil;
import obvalio.gui.resultsview.data.Isosurf;
import obvalio.gui.resultsview.displays.VectorDisp;
import obvalio.mesh.IMesh;
import obvalio.mesh.MeshVoronoi;
import obvalio.results.Data3D;
import obvalio.results.FluxUtil;
import obvalio.results.IFluxData3D;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.SpinBox;
import thunderheadeng.gui.StatusBarTips;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.Global;

/**
 * The viewport holds one grid of controls; every listener below runs on the Swing event thread and
 * reads or writes d_view.
 */
public class ControlPanel extends JScrollPane {
  /**
   * The view whose state these controls drive; its actions also supply several of the checkboxes
   * and sliders.
   */
  private ResultsView d_view;
  /**
   * Registry for status-bar tips; each control given to addTrigger shows its tip there.
   */
  private StatusBarTips d_tips;
  /**
   * Holds the result times sorted ascending as Double values; its selected index is the time step
   * handed to the view.
   */
  private JList d_timeList;

  private JCheckBox d_ckIsoEnabled;
  private JCheckBox d_ckColorblockPlotsEnabled;
  private JCheckBox d_ckShowVect;
  private JCheckBox d_ckShowVectRect;
  private JCheckBox d_ckSlicePlanes;
  /**
   * Labeled with the color-by-cell action's short description, with the action attached as its
   * listener.
   */
  private guiCheckBox d_colorByCellBtn;
  private guiComboBox<String> d_varCombo;
  private guiComboBox<String> d_vectorCombo;
  private guiRadioButton d_autoCtrRB;
  private guiRadioButton d_customCtrRB;
  private HTMLBtn d_customCtrBtn;
  private SpinBox d_isoSpinner;
  /**
   * The three vector sliders come from the view's action objects, which also create their tick
   * label tables.
   */
  private VectorScale.VectorSizeSlider d_scaleSlider;
  private VectorMagnitude.VectorSlider d_rangeSlider;
  private VectorSampler.VectorSamplerSlider d_sampleSlider;
  private JCheckBox d_ckVecEnabled;
  /**
   * The two vector placement radios start with neither selected and are enabled only while
   * polygonal vectors are shown.
   */
  private guiRadioButton d_cellCentered;
  private guiRadioButton d_connectionCentered;
  private JCheckBox d_ckShowPathlines;
  private guiRadioButton d_pathlineColorVelocity;
  private guiRadioButton d_pathlineColorTime;
  private guiRadioButton d_pathlineColorConstant;
  private JButton d_pathlineConstantColorButton;
  private JSlider d_pathlineThicknessSlider;

  private JLabel d_vectorScaleLabel;
  private JLabel d_vectorRangeLabel;
  private JLabel d_vectorSamplerLabel;
  private JLabel d_pathlineThicknessLabel;

  // Constructors
  public ControlPanel(ResultsView v, StatusBarTips t) {
    // Both fields must be set before createControlPanel runs, because it reads the view's actions
    // and mesh and registers every tip with d_tips.
    d_view = v;
    d_tips = t;

    // Create our panel
    guiPanel panel = createControlPanel();
    // Taken before wrapping so the scroll pane's minimum width can match the full width of the
    // controls.
    Dimension sz = panel.getPreferredSize();

    // we use a gridbag layout inside the scroll panel to keep things vertical
    guiPanel vertPanel = new guiPanel();
    vertPanel.setLayout(new GridBagLayout());
    GridBagUtil.add(vertPanel, panel, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0);
    // The glue takes up the spare height, so the controls stay at the top when the pane is taller
    // than they are.
    GridBagUtil.addGlue(vertPanel);
    this.setViewportView(vertPanel);
    this.setBorder(null);
    // A minimum height of 40 lets the pane shrink vertically and scroll, while the width never
    // drops below the controls' preferred width.
    this.setMinimumSize(new Dimension(sz.width, 40));
    this.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    this.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
  }


    /**
     * Only the isosurface and colorblock checkboxes are affected; their sub-controls follow
     * through whatever links were set on them at build time.
     */
    public void setScalarResultsEnabled(boolean enabled) {
        d_ckIsoEnabled.setEnabled(enabled);
        d_ckColorblockPlotsEnabled.setEnabled(enabled);
    }

    /**
     * These getters report the checkbox and radio states, which can differ from the view's flags
     * until a listener has pushed them.
     */
    public boolean isIsoSurfacesSelected() {
        return d_ckIsoEnabled.isSelected();
    }

    public boolean isColorblockPlotsSelected() {
        return d_ckColorblockPlotsEnabled.isSelected();
    }

    public boolean isVectorDisplaySelected() {
        return d_ckShowVect.isSelected();
    }

    public boolean isRectVectorDisplaySelected() {
        return d_ckShowVectRect.isSelected();
    }

    public boolean isCellCenteredSelected() {
        return d_cellCentered.isSelected();
    }

    public boolean isConnectionCenteredSelected() {
        return d_connectionCentered.isSelected();
    }

    /** Selects Cell Centered or Connection Centered, which updateDataSet reads the mode from. */
    public void setCellCentered(boolean cellCentered) {
        (cellCentered ? d_cellCentered : d_connectionCentered).setSelected(true);
    }

    /**
     * Sets the cursor on the enclosing window directly, in addition to the application-wide wait
     * cursor used by the listeners.
     */
    private void setBusyCursor(boolean busy) {
        java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(this);
        // Before the panel has been added to a window there is nothing to change, so the call does
        // nothing.
        if (w == null) {
            return;
        }
        w.setCursor(busy ?
            java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR) :
            java.awt.Cursor.getDefaultCursor());
    }

  /**
   * Creates every control, wires its listener to d_view and lays the controls out top to bottom;
   * the returned panel is not yet scrollable and is wrapped by the constructor.
   */
  private guiPanel createControlPanel() {
    // Time list
    d_timeList = new JList();
    d_timeList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        int sel = d_timeList.getSelectedIndex();
        // Skips events while the user is still dragging, when the selection was cleared (index -1)
        // and when the step is already the view's, so the costly reload only runs for a real
        // change.
        if (e.getValueIsAdjusting() || sel < 0 || sel == d_view.getTimeStep())
          return;
        // The order matters: the step is set before updateDataViews and update(), which both read
        // it, and events are resumed and the cursor restored only after all three finish.
        Application.getApp().beginWaitCursor(true);
        ObvaLio.getApp().pauseEvents();
        d_view.setTimeStep(sel);
        d_view.updateDataViews();
        update();
        ObvaLio.getApp().resumeEvents();
        Application.getApp().endWaitCursor();
      }
    });
    JScrollPane timeListScroller = new JScrollPane(d_timeList);
    timeListScroller.setPreferredSize(new Dimension(50, 75));

    // Data combo box
    d_varCombo = new guiComboBox();
    // A combo fires an ItemEvent for the deselected item and another for the selected one; the
    // index check below lets only the first of that pair trigger a reload.
    d_varCombo.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        int varIndex = d_varCombo.getSelectedIndex();
        if (d_view.getVarIndex() != varIndex) {
          Application.getApp().beginWaitCursor(true);
          ObvaLio.getApp().pauseEvents();
          // The variable index must be set first, because the saved-contour lookup just below is
          // keyed by the view's current variable.
          d_view.setVarIndex(varIndex);
          d_view.resetRanges();
          // switch to auto-spaced contours if no custom contours are saved:
          if (getSavedIsosurfContourList().isEmpty()) {
            d_autoCtrRB.setSelected(true);
          }
          // Passing null recomputes the contours for the newly chosen variable, either an auto
          // range or its saved custom list.
          updateIsosurfContours(null);
          d_view.updateDataSet();
          update();
          ObvaLio.getApp().resumeEvents();
          Application.getApp().endWaitCursor();
        }
      }
    });

    // Vector combo box
    d_vectorCombo = new guiComboBox();
    // The combo also fires actions when update() sets its index programmatically; the comparison
    // stops that from reloading when the index already matches the view.
    d_vectorCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int vecIndex = d_vectorCombo.getSelectedIndex();
        if (d_view.getVectorIndex() != vecIndex) {
          Application.getApp().beginWaitCursor(true);
          ObvaLio.getApp().pauseEvents();
          d_view.setVectorIndex(vecIndex);
          d_view.updateDataSet();
          // Unlike the scalar change, a vector change rebuilds the whole data view as well as the
          // data set.
          d_view.updateDataViews(); // update entire data view
          update();
          ObvaLio.getApp().resumeEvents();
          Application.getApp().endWaitCursor();
        }
      }
    });

    // IsoSurfs Checkbox
    Actions actions = d_view.getActions();
    // The cast relies on the view's actions returning a SelectableAction for this entry.
    SelectableAction act = (SelectableAction) actions.getShowIsoSurfaces();
    d_ckIsoEnabled = new JCheckBox(act);
    guiUtil.attachActionListener(d_ckIsoEnabled, act);
    d_tips.addTrigger(d_ckIsoEnabled);

    // iso-surface control
    d_autoCtrRB = new guiRadioButton(Intl.intl("Auto:"));
    d_tips.addTrigger(d_autoCtrRB, Intl.intl(
        "Specify a set number of Isosurface contours to be " +
        "distributed evenly throughout the data range."));

    d_customCtrRB = new guiRadioButton(Intl.intl("Custom:"));
    d_tips.addTrigger(d_customCtrRB, Intl.intl(
        "Specify Isosurface contour values manually."));

    guiUtil.group(d_autoCtrRB, d_customCtrRB);

    d_isoSpinner = new SpinBox(6, 0, 30);
    // The spinner and both radios share one handler, so changing the count or switching modes
    // always recomputes and applies the contours.
    d_isoSpinner.addActionListener(this::updateIsosurfContours);
    d_autoCtrRB.addActionListener(this::updateIsosurfContours);
    d_customCtrRB.addActionListener(this::updateIsosurfContours);

    d_autoCtrRB.setSelected(true); // Default selection is auto-count:

    d_customCtrBtn = new HTMLBtn(Intl.intl("&lt;edit&gt;"));
    d_customCtrBtn.setPreferredWidth(100);
    d_customCtrBtn.setWrapEnabled(false);
    d_customCtrBtn.addActionListener(this::editIsoSurfVals);

    // Fixing the preferred size at its current value keeps the button from growing when a long
    // list of contour values replaces the placeholder text.
    d_customCtrBtn.setPreferredSize(new Dimension(d_customCtrBtn.getPreferredSize()));

    LinkStatus.link(d_customCtrRB, d_customCtrBtn);
    LinkStatus.link(d_autoCtrRB, d_isoSpinner);

    // edit scalar ranges:
    Action editScRangesAct = actions.getEditScalarRanges();
    JButton editScRanges   = new JButton(editScRangesAct);
    d_tips.addTrigger(editScRanges);

    LinkStatus.link2(d_ckIsoEnabled, editScRanges,
                     d_autoCtrRB, d_isoSpinner, d_customCtrRB, d_customCtrBtn);

    // Colorblock Plots Checkbox
    SelectableAction colorBlockPlotsAct = (SelectableAction) actions.getShowColorblockPlots();
    d_ckColorblockPlotsEnabled = new JCheckBox(colorBlockPlotsAct);
    guiUtil.attachActionListener(d_ckColorblockPlotsEnabled, colorBlockPlotsAct);
    d_tips.addTrigger(d_ckColorblockPlotsEnabled);

    // Vector stuff
    IMesh mesh = ObvaLio.getApp().getDocument().getMesh();
    // The mesh type is read once here; the controls and listeners chosen from it stay as built for
    // the life of this panel.
    boolean voronoiMesh = mesh instanceof MeshVoronoi;

    // Voronoi Mesh ONLY cell and connection centered vectors
    SelectableAction voronoiVectorsAct = (SelectableAction) actions.getShowVectorsVoronoi();
    d_ckShowVect = new JCheckBox(voronoiVectorsAct);
    guiUtil.attachActionListener(d_ckShowVect, voronoiVectorsAct);
    d_tips.addTrigger(d_ckShowVect);
    // The polygonal vectors checkbox is usable only on a Voronoi mesh.
    d_ckShowVect.setEnabled(voronoiMesh);

    d_cellCentered = new guiRadioButton(Intl.intl("Cell Centered"));
    d_connectionCentered = new guiRadioButton(Intl.intl("Connection Centered"));

    // making sure they are initialized unselected
    guiUtil.group(d_cellCentered, d_connectionCentered);
    // The explicit ButtonGroup together with clearSelection leaves both radios unselected at
    // start, so neither placement mode is chosen until the user picks one.
    ButtonGroup group = new ButtonGroup();
    group.add(d_cellCentered);
    group.add(d_connectionCentered);
    // make sure neither are initially selected
    group.clearSelection();

    d_tips.addTrigger(d_cellCentered, "Show single vector per Voronoi cell");
    d_tips.addTrigger(d_connectionCentered, "Show multiple vectors per connection");

    // default of unselected
    d_cellCentered.setSelected(false);
    d_connectionCentered.setSelected(false);

    // The checkbox starts in whatever state its action has; if it is already on, the radios follow
    // the mesh type.
    if (d_ckShowVect.isSelected()) {
        d_cellCentered.setEnabled(voronoiMesh);
        d_connectionCentered.setEnabled(voronoiMesh);
    }

    // With the checkbox off, both placement radios are cleared and both Voronoi vector filters are
    // hidden, so nothing stale is drawn.
    if (!d_ckShowVect.isSelected()) {
        d_cellCentered.setSelected(false);
        d_connectionCentered.setSelected(false);
        d_view.getCore().setVisible(VectorDisp.VoronoiCellVectorFilter.class, false);
        d_view.getCore().setVisible(VectorDisp.VoronoiConnVectorFilter.class, false);
    }

    // Show/hide voronoi vector display and enable related radio buttons:
    if (voronoiMesh) {
        // These listeners are added only for Voronoi meshes; on other meshes the polygonal
        // controls stay disabled and carry no handlers.
        d_ckShowVect.addActionListener((e) -> {
            // Put up a wait cursor.
            setBusyCursor(true);
            Application.getApp().beginWaitCursor(true);
            ObvaLio.getApp().pauseEvents();
            try {
                boolean vectorsEnabled = d_ckShowVect.isSelected();
                d_cellCentered.setEnabled(vectorsEnabled);
                d_connectionCentered.setEnabled(vectorsEnabled);
                d_view.setShowVoronoiVectors(vectorsEnabled);
                // With neither radio selected this reads false, so turning vectors on without a
                // chosen mode sets connection mode and hides the cell filter.
                boolean isCellCentered = d_cellCentered.isSelected();
                if (vectorsEnabled) {
                    d_view.setSingleVectorPerCell(isCellCentered);
                    d_view.getCore().setVisible(VectorDisp.VoronoiCellVectorFilter.class, isCellCentered);
                } else {
                    d_cellCentered.setSelected(false);
                    d_connectionCentered.setSelected(false);
                    d_view.getCore().setVisible(VectorDisp.VoronoiCellVectorFilter.class, false);
                    d_view.getCore().setVisible(VectorDisp.VoronoiConnVectorFilter.class, false);
                }
                // update the data set later on the event thread
                setBusyCursor(true);
                // invokeLater runs the rebuild after this listener returns, so the finally block
                // below resumes events and ends the wait cursor first.
                javax.swing.SwingUtilities.invokeLater(() -> {
                    try {
                        d_view.updateDataSet();
                    } finally {
                        setBusyCursor(false);
                    }
                });
            } finally {
                ObvaLio.getApp().resumeEvents();
                Application.getApp().endWaitCursor();
            }
        });

        d_cellCentered.addActionListener((e) -> {
            // Put up a wait cursor.
            setBusyCursor(true);
            Application.getApp().beginWaitCursor(true);
            ObvaLio.getApp().pauseEvents();
            try {
                // A placement choice takes effect only while polygonal vectors are switched on;
                // otherwise the click changes only the radio.
                if (d_ckShowVect.isSelected()) {
                    d_view.setShowVoronoiVectors(true);
                    d_view.setSingleVectorPerCell(true);
                    // The mode is set on both the view and its vectors object, then cell vectors
                    // are recomputed for the current vector index and time step before the cell
                    // filter is shown and the connection filter hidden.
                    d_view.getVectors().setSingleVectorPerCell(true);
                    d_view.getVectors().updateVoronoiCellVectors(d_view.getVectorIndex(), d_view.getTimeStep());
                    d_view.getCore().setVisible(VectorDisp.VoronoiCellVectorFilter.class, true);
                    d_view.getCore().setVisible(VectorDisp.VoronoiConnVectorFilter.class, false);
                    // update the data set later on the event thread
                    setBusyCursor(true);
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        try {
                            d_view.updateDataSet();
                        } finally {
                            setBusyCursor(false);
                        }
                    });
                }
            } finally {
                ObvaLio.getApp().resumeEvents();
                Application.getApp().endWaitCursor();
            }
        });

        // Mirror of the cell-centered handler: switches to connection vectors, recomputes them and
        // shows only the connection filter.
        d_connectionCentered.addActionListener(e -> {
            // Put up a wait cursor.
            setBusyCursor(true);
            Application.getApp().beginWaitCursor(true);
            ObvaLio.getApp().pauseEvents();
            try {
                if (d_ckShowVect.isSelected()) {
                    d_view.setShowVoronoiVectors(true);
                    d_view.setSingleVectorPerCell(false);
                    d_view.getVectors().setSingleVectorPerCell(false);
                    d_view.getVectors().updateVoronoiConnVectors(d_view.getVectorIndex(), d_view.getTimeStep());
                    d_view.getCore().setVisible(VectorDisp.VoronoiConnVectorFilter.class, true);
                    d_view.getCore().setVisible(VectorDisp.VoronoiCellVectorFilter.class, false);
                    // update the data set later on the event thread
                    setBusyCursor(true);
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        try {
                            d_view.updateDataSet();
                        } finally {
                            setBusyCursor(false);
                        }
                    });
                }
            } finally {
                ObvaLio.getApp().resumeEvents();
                Application.getApp().endWaitCursor();
            }
        });
        // set link statuses:
        LinkStatus.link(d_ckShowVect, d_cellCentered, d_connectionCentered);
    }

    // Vectors on/off checkbox
    boolean rectangularMesh = !(mesh instanceof MeshVoronoi);
    SelectableAction vectorsAct = (SelectableAction) actions.getShowVectors();
    d_ckShowVectRect = new JCheckBox(vectorsAct);
    guiUtil.attachActionListener(d_ckShowVectRect, vectorsAct);
    d_tips.addTrigger(d_ckShowVectRect);
    // The rectangular checkbox is enabled only for non-Voronoi meshes, and only then is its state
    // synced from the view.
    d_ckShowVectRect.setEnabled(rectangularMesh);
    if (rectangularMesh) {
        d_ckShowVectRect.setSelected(d_view.getShowVectors());
    }

    // vector scaling
    d_scaleSlider = actions.getVectorScale().createSlider(d_tips);
    int height = d_scaleSlider.getPreferredSize().height;
    // Every vector and pathline slider gets this fixed preferred width of 70 pixels.
    int width = 70;
    // Dimension(width, height) gives a fixed preferred width of 70 while keeping the slider's own
    // preferred height.
    d_scaleSlider.setPreferredSize(new Dimension(width, height));

    // vector magnitude filter
    d_rangeSlider = actions.getVectorMag().createSlider(d_tips);
    // The range slider keeps its own preferred height; that same size object is then used for the
    // sampler and pathline thickness sliders.
    Dimension size = d_rangeSlider.getPreferredSize();
    size.width = width;
    d_rangeSlider.setPreferredSize(size);

    // vector sampler
    d_sampleSlider = actions.getVectorSampler().createSlider(d_tips);
    d_sampleSlider.setPreferredSize(size);

    d_vectorScaleLabel = new JLabel(Intl.intl("Vector Scale:"));
    d_vectorRangeLabel = new JLabel(Intl.intl("Vector Size Range:"));
    d_vectorSamplerLabel = new JLabel(Intl.intl("Vector Sampler:"));

    // pathlines controls
    d_ckShowPathlines = new JCheckBox(Intl.intl("Show Pathlines"));
    // This initial check is overridden by setVtpPathlinesLoaded(false) further down, which leaves
    // the pathline controls off until pathlines are loaded.
    d_ckShowPathlines.setSelected(true);
    d_pathlineColorVelocity = new guiRadioButton(Intl.intl("Velocity"));
    d_pathlineColorTime = new guiRadioButton(Intl.intl("Time"));
    d_pathlineColorConstant = new guiRadioButton(Intl.intl("Constant Color"));
    d_pathlineConstantColorButton = new JButton(Intl.intl("Color..."));
    d_pathlineConstantColorButton.setToolTipText("Select the constant pathline color.");

    guiUtil.group(d_pathlineColorVelocity, d_pathlineColorTime, d_pathlineColorConstant);
    d_pathlineColorVelocity.setSelected(true);

    d_tips.addTrigger(d_pathlineColorVelocity, "Color pathlines by velocity magnitude.");
    d_tips.addTrigger(d_pathlineColorTime, "Color pathlines by particle integration time.");
    d_tips.addTrigger(d_pathlineColorConstant, "Display all pathlines using one color.");
    d_tips.addTrigger(d_ckShowPathlines, "Show or hide imported VTP pathlines.");

    // The slider works in hundredths: 50 to 300 maps to a thickness of 0.5 to 3.0, and the start
    // value 150 to 1.5.
    int minPathThickness = 50;
    int maxPathThickness = 300;
    d_pathlineThicknessSlider = new JSlider(minPathThickness, maxPathThickness, 150);
    d_pathlineThicknessSlider.setPaintTicks(false);
    d_pathlineThicknessSlider.setSnapToTicks(false);
    // Labels are placed only at the two ends, matching the mapped range of 0.5 and 3.0.
    Hashtable<Integer, JLabel> pathSliderTable = new Hashtable<>();
    pathSliderTable.put(minPathThickness, new JLabel("0.5"));
    pathSliderTable.put(maxPathThickness, new JLabel("3.0"));
    d_pathlineThicknessSlider.setLabelTable(pathSliderTable);
    d_pathlineThicknessSlider.setPaintLabels(true);
    d_pathlineThicknessSlider.setPreferredSize(size);
    d_pathlineThicknessLabel = new JLabel(Intl.intl("Pathline Thickness:"));
    d_tips.addTrigger(d_pathlineThicknessSlider, "Adjust the thickness of imported VTP pathlines.");

    d_ckShowPathlines.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Hiding pathlines also disables the color and thickness controls through
        // updatePathlineControlEnabledState.
        boolean visible = d_ckShowPathlines.isSelected();
        d_view.setVtpPathlinesVisible(visible);
        updatePathlineControlEnabledState();
      }
    });

    d_pathlineColorVelocity.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Clicking an already selected radio still fires an action, so each color handler applies
        // its mode only when its radio is selected.
        if (d_pathlineColorVelocity.isSelected()) {
          d_view.colorVtpPathlinesByVelocity();
          updatePathlineControlEnabledState();
        }
      }
    });

    d_pathlineColorTime.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (d_pathlineColorTime.isSelected()) {
          d_view.colorVtpPathlinesByTime();
          updatePathlineControlEnabledState();
        }
      }
    });

    d_pathlineColorConstant.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (d_pathlineColorConstant.isSelected()) {
          d_view.colorVtpPathlinesByConstantColor();
          updatePathlineControlEnabledState();
        }
      }
    });

    d_pathlineConstantColorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Color currentColor = d_view.getVtpPathlineConstantColor();
        // showDialog returns null when the user cancels, and in that case the current color is
        // kept.
        Color chosenColor = JColorChooser.showDialog(ControlPanel.this,
          Intl.intl("Select Pathline Color"), currentColor);
        if (chosenColor != null) {
          d_view.setVtpPathlineConstantColor(chosenColor);
        }
      }
    });

    d_pathlineThicknessSlider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        JSlider slider = (JSlider) e.getSource();
        // The thickness is applied only once a drag ends; for example a final value of 225 sets
        // 2.25.
        if (!slider.getValueIsAdjusting()) {
          double thickness = slider.getValue() / 100.0;
          d_view.setVtpPathlineThickness(thickness);
        }
      }
    });

    setVtpPathlinesLoaded(false);

    // Vector edit button
    Action vecPropAct = actions.getEditVectors();
    JButton vectorPropBtn = new JButton(vecPropAct);

    // link vector size controls
    Dictionary<?,?> table = d_scaleSlider.getLabelTable();
    for (Enumeration<?> e = table.elements(); e.hasMoreElements();
      ) {
      LinkStatus.link(d_ckShowVect, (JLabel) e.nextElement());
      LinkStatus.link(d_ckShowVectRect, (JLabel) e.nextElement());
    }

    // slice button controls
    SelectableAction slicePlanesAct = (SelectableAction) actions.getShowSlicePlanes();
    d_ckSlicePlanes = new JCheckBox(slicePlanesAct);
    guiUtil.attachActionListener(d_ckSlicePlanes, slicePlanesAct);
    d_tips.addTrigger(d_ckSlicePlanes);

    Action editSlicePlanesAct = actions.getEditSlicePlanes();
    JButton editSlicePlanes = new JButton(editSlicePlanesAct);
    d_tips.addTrigger(editSlicePlanes);

    // Color By Cell
    SelectableAction colorByCellAct = (SelectableAction) actions.getColorSliceByCells();
    // The action is added as a listener instead of being set as the button's action, so the
    // checkbox only borrows the action's short description as its text.
    d_colorByCellBtn = new guiCheckBox((String) colorByCellAct.getValue(Action.SHORT_DESCRIPTION)) ;
    d_colorByCellBtn.addActionListener(colorByCellAct);

    LinkStatus.link(d_ckSlicePlanes, editSlicePlanes, d_colorByCellBtn);

    // Now pack these items into our panel
    guiPanel panel = new guiPanel();
    // Rows are added top to bottom in call order, and each indent() up to its unindent() nests the
    // rows under the control above them.
    GridBagHelper item = new GridBagHelper(panel, true);
    item.addRow(Intl.intl("Time (s):"), 0);
    item.addRow(timeListScroller, new double[]{1, 1},
      0);
    item.addRow(Intl.intl("Scalar:"), 0);
    item.addFilledRow(d_varCombo);
    item.addRow(Intl.intl("Vectors:"), 0);
    item.addFilledRow(d_vectorCombo);
    item.addRow(d_ckIsoEnabled, 0); //Iso surfaces
    item.indent();
    item.addRow(d_autoCtrRB, d_isoSpinner, 1.0, 0);
    item.addRow(d_customCtrRB, d_customCtrBtn, 1.0, 0);
    item.addFilledRow(editScRanges);
    item.unindent();
    item.addRow(d_ckColorblockPlotsEnabled, 0);

    // Only one vector section is laid out: polygonal rows for a Voronoi mesh, the rectangular rows
    // otherwise.
    if (voronoiMesh) {
    item.addRow(Intl.intl("Polygonal Grid"), 0);
    item.addRow(d_ckShowVect, 0);
        item.indent();
        item.addRow(d_cellCentered, 1.0, 0);
        item.addRow(d_connectionCentered, 1.0, 0);
        item.unindent();
    }

    if (!voronoiMesh) {

    item.addRow(Intl.intl("Rectangular Grid"), 0);
    item.addRow(d_ckShowVectRect, 0);
    item.indent();
    }

    // The scale, range and sampler rows follow whichever vector section was added above.
    item.addRow(d_vectorScaleLabel, 0);
    item.addFilledRow(d_scaleSlider);
    item.addRow(d_vectorRangeLabel, 0);
    item.addFilledRow(d_rangeSlider);
    item.addFilledRow(vectorPropBtn);
    item.addRow(d_vectorSamplerLabel, 0);
    item.addFilledRow(d_sampleSlider);
    item.unindent();

    // A minimum size equal to the preferred size keeps the checkbox label from being squeezed when
    // the panel narrows.
    d_ckSlicePlanes.setMinimumSize(d_ckSlicePlanes.getPreferredSize());
    item.addFilledRow(d_ckSlicePlanes);
    item.indent();
    item.addFilledRow(editSlicePlanes);
    item.addRow(d_colorByCellBtn, 0);
    item.unindent();

    d_ckShowPathlines.setMinimumSize(d_ckShowPathlines.getPreferredSize());
    item.addFilledRow(d_ckShowPathlines);
    item.indent();
    item.addRow(d_pathlineColorVelocity, 0);
    item.addRow(d_pathlineColorTime, 0);
    item.addRow(d_pathlineColorConstant, 0);
    item.addFilledRow(d_pathlineConstantColorButton);
    item.addRow(d_pathlineThicknessLabel, 0);
    item.addFilledRow(d_pathlineThicknessSlider);
    item.unindent();

    return panel;
  }

  /**
   * Pushes the checkbox and radio state to the view and rebuilds the data set right away, unlike
   * the listeners above, which defer the rebuild; with neither radio selected the view's placement
   * mode is left as it was.
   */
  private void updateVoronoiVectorDisplay(ActionEvent evt) {
      boolean showVectors = d_ckShowVect.isSelected();
      d_view.setShowVoronoiVectors(showVectors);
      if (d_cellCentered.isSelected()) {
          d_view.setSingleVectorPerCell(true);
      } else if (d_connectionCentered.isSelected()) {
          d_view.setSingleVectorPerCell(false);
      }
      d_view.updateDataSet();
  }

  /**
   * Custom contour lists keyed by scalar variable index; an entry is written only when the user
   * confirms the editor dialog or initializeFromResultsView finds custom contours on the view.
   */
  private java.util.Map<Integer/*variable*/, Isosurf.ContourList> d_savedIsosurfContourLists = new java.util.HashMap<>();
  /**
   * When no list is saved for the current variable, a new empty list is returned each call and is
   * not stored in the map.
   */
  private Isosurf.ContourList getSavedIsosurfContourList() {
      // based on active variable:
      int ix = d_view.getVarIndex();
      Isosurf.ContourList list = d_savedIsosurfContourLists.get(ix);
      if (list != null) {
          return list;
      }
      return new Isosurf.ContourList(Collections.EMPTY_SET);
  }

  /**
   * Replaces any list saved earlier for the same variable index.
   */
  private void saveIsosurfContourList(Isosurf.ContourList list) {
      int ix = d_view.getVarIndex(); // save under active index variable
      d_savedIsosurfContourLists.put(ix, list);
  }

    private void updateIsosurfContours(java.awt.event.ActionEvent event) {
        Isosurf.IContours contours = null;
        // Auto mode builds an evenly spread range from the spinner count; custom mode uses the
        // saved list for the current variable, which may be empty.
        if (d_autoCtrRB.isSelected()) {
            contours = new Isosurf.ContourRange(d_isoSpinner.getValue());
        } else {
            contours = getSavedIsosurfContourList();
        }
        // The button text is refreshed from the saved list in both modes, so it still shows the
        // custom values while auto mode is active.
        updateCustomIsosurfContourBtn();
        d_view.getIsosurfs().setContours(contours); // update any 3D model isosurfs
        d_view.repaint();
    }

    private void editIsoSurfVals(java.awt.event.ActionEvent event) {
        String varName =
            (d_view.getVarIndex() >= 0) ?d_view.getResults().varIndexToName(d_view.getVarIndex()):"";
        String title = String.format(Intl.intl("%s Contour Values"), varName);

        guiTable table = guiTableUtil.fixedColumnTable(new String[]{title},
            new Class[]{Double.class}, 24);
        table.setNullValuesAllowed(false);
        guiTableEditor panel = new guiTableEditor(table, 30);
        panel.setPreferredSize(new Dimension(350, 300));

        guiDialog dlg = new guiDialog(ObvaLio.getApp().getActiveFrame(),
          Intl.intl("Isosurface Contour Values"), guiDialog.OK | guiDialog.CANCEL);
        dlg.getDialogPane().setLayout(new BorderLayout());
        dlg.getDialogPane().add(panel);
        dlg.setResizable(true);

        guiDefaultTableModel model = (guiDefaultTableModel) table.getModel();

        Isosurf.IContours contours = d_view.getIsosurfs().getContours();
        // The editor starts from the contours active on the view if they are a custom list,
        // otherwise from the list saved for this variable.
        final Isosurf.ContourList list
            = (contours instanceof Isosurf.ContourList)
                ? (Isosurf.ContourList) contours
                : getSavedIsosurfContourList();
        model.setNumRows(list.vals.size());
        // A one-element array acts as a counter the lambda can change; values are written in
        // ascending order, so saved values 3.0 and 1.0 fill rows 0 and 1 with 1.0 and 3.0.
        int[] iRow = new int[] {0};
        list.vals.stream().sorted().forEachOrdered((v) -> model.setValueAt(v, iRow[0]++, 0));

        // Any result other than OK leaves contours and saved lists untouched.
        if (dlg.doModal() != guiDialog.OK) {
            return;
        }

        // Row order is kept and duplicates are dropped: rows 1.0, 2.0, 1.0 give the set 1.0, 2.0.
        Set<Double> vals = new java.util.LinkedHashSet<>();
        for (int r = 0; r < model.getRowCount(); ++r) {
           Double v = (Double) model.getValueAt(r, 0);
           // Empty cells are refused by the table setting above; this assert only runs when
           // assertions are enabled.
           assert(v != null);
           vals.add(v);
        }
        Isosurf.ContourList newList = new Isosurf.ContourList(vals);
        // The new list is applied to the view and also saved under the current variable, so
        // switching away and back restores it.
        d_view.getIsosurfs().setContours(newList);
        saveIsosurfContourList(newList);
        updateCustomIsosurfContourBtn();
    }

    protected void updateCustomIsosurfContourBtn() {
        // Custom button text, update based on current contour values:
        Isosurf.ContourList list = getSavedIsosurfContourList();
        StringBuilder builder = new StringBuilder();
        for (Double val : list.vals) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(Global.format(val));
        }
        String txt = builder.length() > 0 ? builder.toString() : Intl.intl("<edit>");
        // The text is fitted to the button first and only then HTML-escaped, since the button
        // renders its text as HTML.
        d_customCtrBtn.setText(escapeHTML(formatText(d_customCtrBtn, txt)));
    }

    private void updatePathlineControlEnabledState() {
        // The sub-controls are usable only when pathlines are loaded, which enables the checkbox,
        // and shown, which selects it.
        boolean enabled = d_ckShowPathlines.isEnabled() && d_ckShowPathlines.isSelected();
        d_pathlineColorVelocity.setEnabled(enabled);
        d_pathlineColorTime.setEnabled(enabled);
        d_pathlineColorConstant.setEnabled(enabled);
        d_pathlineThicknessLabel.setEnabled(enabled);
        d_pathlineThicknessSlider.setEnabled(enabled);
        // The color button also needs constant-color mode, so it stays disabled under velocity or
        // time coloring.
        d_pathlineConstantColorButton.setEnabled(enabled && d_pathlineColorConstant.isSelected());
        // The slider's end labels are separate components and must be greyed out on their own.
        if (d_pathlineThicknessSlider.getLabelTable() != null) {
            Enumeration<?> labels = d_pathlineThicknessSlider.getLabelTable().elements();
            while (labels.hasMoreElements()) {
                Object comp = labels.nextElement();
                if (comp instanceof java.awt.Component) {
                    ((java.awt.Component) comp).setEnabled(enabled);
                }
            }
        }
    }

    /** Gets the text with some basic HTML escaping. */
    protected static String escapeHTML(String text) {
        // Kept as a static hook that subclasses and callers use for escaping button text.
        return guiUtil.escapeHTML(text);
    }

    // Formats the specified text for display on the given button.
    private String formatText(HTMLBtn btn, String txt) {
        return guiUtil.formatText(btn, txt);
    }

  /**
   * Returns true when any value in a equals any of e: for a = {4} and e = (5, 4, 3) it returns
   * true at the second comparison; an empty a always gives false.
   */
  private boolean arrayHasInt(int[] a, int... e) {
    for (int n : a) {
      for (int i : e) {
        if (n == i) {
          return true;
        }
      }
    }
    return false;
  }

  // public methods
  public void update() {
    // Save previous selections
    int prevTimeIx = d_timeList.getSelectedIndex();
    // Rebuilds the variable, vector and time lists from the view's results; the old index and time
    // value are read first because the time list model is replaced further down.
    Double prevVal = (Double) d_timeList.getSelectedValue();

    // Update the data combo box
    Data3D results = d_view.getResults();
    // When flux data is present, every index in fluxIx starts a run of three variables that feed
    // the vector list instead of the scalar list.
    boolean hasFlux = FluxUtil.hasFluxData(results);
    int[] fluxIx = new int[0];
    if (hasFlux) {
      IFluxData3D fluxData = (IFluxData3D) results;
      fluxIx = fluxData.getFluxVarIndices();
    }

    // Each flux entry removes three slots: 10 variables with 2 flux entries give a combo of 4.
    int nCombo = results.getNumVariables() - 3 * fluxIx.length;
    String[] combo = new String[nCombo];
    // Slots whose index is a flux index or one or two above one stay null; with fluxIx = {2} and 6
    // variables the combo is name 0, name 1 and null.
    for (int i = 0; i < nCombo; i++) {
      // Include variables which are not used for both nodal and vector results
      if (!arrayHasInt(fluxIx, i, i - 1, i - 2)) {
        combo[i] = results.varIndexToName(i);
      }
    }

    d_varCombo.setItems(combo);
    // The selection follows the view's index, and the listener's equality check keeps this from
    // triggering a reload.
    d_varCombo.setSelectedIndex(d_view.getVarIndex());

    // Update the vector combo box
    if (hasFlux) {
      IFluxData3D fluxData = (IFluxData3D) results;
      String[] vecCombo = new String[fluxIx.length];
      for (int i=0; i<fluxIx.length; i++) {
        // Every literal "(x)" is removed, so a first component named "Velocity(x)" is listed as
        // "Velocity".
        vecCombo[i] = fluxData.varIndexToName(fluxIx[i]).replaceAll("\\(x\\)", "");
      }
      if (vecCombo != null) {
        d_vectorCombo.setItems(vecCombo);
        d_vectorCombo.setSelectedIndex(d_view.getVectorIndex());
      }
    }

    // Update the time list
    double[] times = results.getTimes(d_view.getVarIndex());
    // Sorting is needed because maintainTimeStepIx uses a binary search on this array.
    Arrays.sort(times);
    // The list model reads the sorted array directly, so list indexes are positions in the sorted
    // times.
    d_timeList.setModel(new AbstractListModel() {
      public int getSize() {
        return times.length;
      }

      public Object getElementAt(int i) {
        return times[i];
      }
    });
    // Times are shown through the shared number formatter instead of Double.toString.
    d_timeList.setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value,
          int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected,
          cellHasFocus);

        double time = ((Double) value);
        setText(Global.format(time));
        return this;
      }
    });

    // With no times the previous selection and the view's step are left unchanged.
    if (times.length > 0) {
      int newIndex = maintainTimeStepIx(prevTimeIx, prevVal, times);
      d_timeList.setSelectedIndex(newIndex);
      d_view.setTimeStep(newIndex);
    }

    // Make sure our new values are reflected in the drawing
    d_view.repaint();
  }

  // Get the time step targeted for update by matching the preferred time index
  // with the specified previously chosen time value.  If the selected
  // preferred time index does not correspond to the value or the time index is
  // out of bounds, then the specified array of times is scanned for a matching
  // time value, otherwise the nearest time is returned.  If no stored previous
  // time is specified, then index zero is returned.
  private int maintainTimeStepIx(int timeIx, Double prevTime, double[] times) {
    // No previous selection, for example on the first fill, starts at the first time.
    if (prevTime == null) {
      return 0;
    }

    // A non-null previous time implies there was a selection, so its index cannot be -1.
    assert(timeIx >= 0);
    // Check that we are currently selected on our last set
    if (timeIx < d_timeList.getModel().getSize()) {
      Double selTime = (Double) d_timeList.getModel().getElementAt(timeIx);
      if (selTime.equals(prevTime)) {
        return timeIx;
      }
    }

    // prev time does not match current time, find closest match.
    int ix = Arrays.binarySearch(times, prevTime);
    if (ix >= 0) {
        return ix;
    }
    // it's in the insertion position:
    ix = -ix - 1;
    // special boundary cases:
    if (ix == 0) {
        return 0;
    }
    if (ix == times.length) {
        return ix - 1;
    }
    // record the nearest time:
    double lowerVal = times[ix - 1];
    double higherVal = times[ix];
    // For 14 in {0, 10, 20, 30} the insertion point is 2, and 14 is 4 from 10 against 6 from 20,
    // so index 1 is kept; an exact tie such as 15 picks the later time.
    return (prevTime - lowerVal < higherVal - prevTime) ? ix - 1 : ix;
  }

  /**
   * Copies the view's current state into the controls; plain setSelected calls on checkboxes and
   * radios do not fire ActionListeners, so the view is not changed back.
   */
  public void initializeFromResultsView() {
    d_ckColorblockPlotsEnabled.setSelected(d_view.getShowColorBlock());
    d_ckIsoEnabled.setSelected(d_view.getShowIsoSurfs());
    d_ckShowVectRect.setSelected(d_view.getShowVectors());
    d_ckSlicePlanes.setSelected(d_view.getShowSlicePlanes());
    d_colorByCellBtn.setSelected(d_view.getColorByCell());

    boolean showPolygonal = d_view.getActions().getShowVectorsVoronoi().isSelected();
    d_ckShowVect.setSelected(showPolygonal);

    // The placement radios are enabled only while the view shows Voronoi vectors.
    boolean showCentroids = d_view.getShowVoronoiVectors();
    d_ckShowVect.setSelected(showCentroids);
    d_cellCentered.setEnabled(showCentroids);
    d_connectionCentered.setEnabled(showCentroids);
    // Exactly one placement radio ends up selected here, unlike the construction default of none.
    if (d_view.getSingleVectorPerCell()) {
        d_cellCentered.setSelected(true);
    } else {
        d_connectionCentered.setSelected(true);
    }

    // Make sure we have at least one item, otherwise we're in an undefined state
    if (d_view.getVarIndex() >= d_varCombo.getItemCount()) {
      d_view.setVarIndex(0);
    }
    d_varCombo.setSelectedIndex(d_view.getVarIndex());

    // The vector index is applied only when the combo has an item at that position.
    if ((d_vectorCombo.getItemCount() - 1) >= d_view.getVectorIndex()) {
      d_vectorCombo.setSelectedIndex(d_view.getVectorIndex());
    }

    // Isosurfs contour automation:
    Isosurf.IContours contours = d_view.getIsosurfs().getContours();
    // Custom contours found on the view are saved under the current variable and shown on the
    // button; any other contours are cast to a range, whose count sets the spinner.
    if (contours instanceof Isosurf.ContourList) {
        Isosurf.ContourList list = (Isosurf.ContourList) contours;
        d_customCtrRB.setSelected(true);
        saveIsosurfContourList(list);
        updateCustomIsosurfContourBtn();
    } else {
        Isosurf.ContourRange range = (Isosurf.ContourRange) contours;
        d_autoCtrRB.setSelected(true);
        d_isoSpinner.setValue(range.count);
    }

    // Hook up our sliders
    d_scaleSlider.setMappedValue(d_view.getVectorProperties().getScale());
    d_rangeSlider.setMappedValue(d_view.getVectorProperties().getMagnitudeRatio());
    d_sampleSlider.setMappedValue(d_view.getVectorProperties().getPercentage());
  }

  /**
   * Enables or disables a labeled slider as one unit, including the tick label components, which
   * do not follow the slider's own enabled state.
   */
  private static void setSliderSectionEnabled(JLabel label, JSlider slider, boolean enabled) {
    label.setEnabled(enabled);
    slider.setEnabled(enabled);
    Dictionary<?, ?> dict = slider.getLabelTable();
    if (dict == null) {
      return;
    }
    Enumeration<?> labels = dict.elements();
    while (labels.hasMoreElements()) {
      Object comp = labels.nextElement();
      if (comp instanceof java.awt.Component) {
        ((java.awt.Component) comp).setEnabled(enabled);
      }
    }
  }

  // Accessors
  public int getVectorSamplerOnRatio() {
    // Falls back to 1 when the sampler slider has not been created yet.
    return d_sampleSlider!=null?d_sampleSlider.getValue():1;
  }

  /**
   * The selector getters return -1 when nothing is selected.
   */
  public int getSelectedTime() {
    return d_timeList.getSelectedIndex();
  }

  public int getSelectedVar() {
    return d_varCombo.getSelectedIndex();
  }

    /**
     * Resets both the list and the view to the first time step, then passes the number of time
     * steps, the number of vector entries and the file name to the view.
     */
    public void delegateToResultsView(String fileName) {
        d_timeList.setSelectedIndex(0);
        d_view.setTimeStep(0);
        int timeSteps = d_timeList.getModel().getSize();
        int vectorCount = d_vectorCombo.getItemCount();
        // This is -1 when the vector combo is empty, and that value is passed on to the view
        // unchanged.
        int vectorSelected = d_vectorCombo.getSelectedIndex();
        Application.getApp().beginWaitCursor(true);
        d_view.setVectorIndex(vectorSelected);
        d_view.updateDataSetVectors(timeSteps, vectorCount, fileName);
        Application.getApp().endWaitCursor();
    }

    // uses the Voronoi vector update when the mesh is a Voronoi mesh:
    public void delegateToResultsViewForVoronoi(String fileName) {
        // Same steps as delegateToResultsView, except the view's mesh type chooses between the
        // Voronoi and rectangular vector update.
        d_timeList.setSelectedIndex(0);
        d_view.setTimeStep(0);
        int timeSteps = d_timeList.getModel().getSize();
        int vectorCount = d_vectorCombo.getItemCount();
        int vectorSelected = d_vectorCombo.getSelectedIndex();
        Application.getApp().beginWaitCursor(true);
        d_view.setVectorIndex(vectorSelected);
        if (d_view.getMesh() instanceof MeshVoronoi)
            d_view.updateDataSetVectorsVoronoi(timeSteps, vectorCount, fileName);
        else
            d_view.updateDataSetVectors(timeSteps, vectorCount, fileName);
        Application.getApp().endWaitCursor();
    }

    /**
     * Loading enables and checks the pathline checkbox and resets coloring to velocity; unloading
     * unchecks and disables it, and the sub-controls follow either way.
     */
    public void setVtpPathlinesLoaded(boolean loaded) {
        d_ckShowPathlines.setSelected(loaded);
        d_ckShowPathlines.setEnabled(loaded);
        if (loaded) {
            d_pathlineColorVelocity.setSelected(true);
        }
        updatePathlineControlEnabledState();
    }

    public String getSelectedVector() {
        // An empty string, not null, is returned when no vector is selected.
        String selVectorName = "";
        if (d_vectorCombo.getSelectedItem() != null)
            selVectorName = (String)d_vectorCombo.getSelectedItem();
        return selVectorName;
    }

    public String getSelectedVectorAt(int ix) {
        return d_vectorCombo.getItemAt(ix);
    }

    public int getVarComboCount() {
        return d_varCombo.getItemCount();
    }

    public int getTimeListCount() {
        return d_timeList.getModel().getSize();
    }

    public Double getTimeListAt(int ix) {
        return (Double) d_timeList.getModel().getElementAt(ix);
    }

    public String getTimeListStringAt(int ix) {
        // Uses Double.toString, so the text can differ from the formatted time shown in the list.
        return ((Double) d_timeList.getModel().getElementAt(ix)).toString();
    }
}
