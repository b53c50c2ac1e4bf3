/*
 * Builds a modal Swing dialog that shows, and lets the user change at once, the properties of a
 * group of selected grid cells. The constructor creates tabs whose panel constructors fill the
 * outer class's widget fields with values read from the cells; doModal later reads those same
 * widgets and writes the choices back to every cell. So the panels must exist before doModal runs.
 * Most rows pair an "Auto"/"Constant" combo with a value field: index 0 removes the cell-local
 * value, index 1 writes the field's value to each cell, and index -1 (cells differ) leaves them
 * untouched. Fracture rows exist only when the document's dual-porosity setting is nonzero.
 */
package obvalio.gui.grideditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.vecmath.Point3d;

import obvalio.core.TetradConstants;
import obvalio.gui.ObvaLioDoc;
import obvalio.legacy.grid.Cell;
import obvalio.legacy.grid.CellXYZ;
import obvalio.legacy.grid.GridRect;
import obvalio.legacy.grid.GridShiftZ;
import obvalio.legacy.nmt.AttributeSet;
import obvalio.legacy.value.Value;
import obvalio.legacy.value.ValueConst;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;

public class EditMultiCellDialogTetrad {
  /**
   * Marker that getMatName and getAutoMatName return when the cells disagree; the material panel
   * checks for it with equals and then shows the text "Multiple".
   */
  private static final String MULTIPLE_MATERIALS = "@@MULTIPLE@@";
  private JFrame d_frame;
  private ObvaLioDoc d_petraMod;
  /**
   * The selected cells. This is the caller's own vector, so changes made in doModal land on the
   * caller's cells. Elements are read as Cell and, for the z geometry, cast to CellXYZ. Several
   * places read element 0, so the vector must not be empty.
   */
  private Vector d_cell;
  /**
   * Centre coordinates (X1, X2, X3) of each cell, in the same order as d_cell; PropertiesPanel
   * reads them only to build the X/Y/Z range text.
   */
  private Vector d_pt3D;
  private guiDialog d_dialog;
  /**
   * Set once in the constructor. It decides whether the Fracture tab and the fracture
   * initial-condition rows are built. When false their widget fields stay null, which is why
   * doModal reads them only behind this flag.
   */
  private boolean d_dualPorosity;
  private guiComboBox d_active;
  private guiTextField d_rangeX, d_rangeY, d_rangeZ;
  private guiTextField d_rangeI, d_rangeJ, d_rangeK;
  private guiDoubleField d_vol;
  private guiDoubleField d_zThick, d_top;
  /**
   * Shown next to the top and thickness fields while the cells hold different values and the field
   * is empty.
   */
  private guiLabel d_multiLabZThick = new guiLabel("multiple");
  private guiLabel d_multiLabTop = new guiLabel("multiple");
  private guiDoubleField d_pressure, d_temperature, d_saturation;
  private guiDoubleField d_pressureFr, d_temperatureFr, d_saturationFr;
  private guiComboBox d_pressureCB, d_temperatureCB, d_saturationCB;
  private guiComboBox d_pressureFrCB, d_temperatureFrCB, d_saturationFrCB;
  /**
   * Material attribute sets taken from the document; combo entry n (n >= 1) stands for element n -
   * 1, because entry 0 of the combo is "Auto".
   */
  private Vector d_materials;
  /**
   * Material choice read by doModal: -1 leaves each cell's material as is, 0 re-links each cell to
   * the material of its parent attributes, and n >= 1 selects d_materials[n - 1].
   */
  private int d_currentMat;
  private guiComboBox d_matCB;
  private guiLabel d_matLab;
  private guiLabel d_multiLab;
  private AttributeSet d_mat;
  private guiDoubleField d_porosity, d_permX, d_permY, d_permZ, d_net;
  private guiComboBox d_porosityCB, d_permXCB, d_permYCB, d_permZCB, d_netCB;
  private guiDoubleField d_porosityFR, d_permXFR, d_permYFR, d_permZFR,
    d_fracspace, d_fracwid;
  private guiComboBox d_porosityFRCB, d_permXFRCB, d_permYFRCB, d_permZFRCB,
    d_fracspaceCB, d_fracwidCB;
  private guiRadioButton d_noRefarea, d_refarea;
  private ButtonGroup d_refareaGroup;
  private int d_id;
  private int d_numX, d_numY, d_numZ;
  private guiIntField d_idField;
  private guiIntField d_numXField, d_numYField, d_numZField;
  private double d_x, d_y, d_z;

  /**
   * Opens on the first tab (Properties).
   */
  public EditMultiCellDialogTetrad(JFrame frame, Vector cell, ObvaLioDoc petraMod) {
    this(frame, cell, petraMod, 0);
  }

  /**
   * initialTab counts tabs as laid out with the Fracture tab present: 0 Properties, 1 Material, 2
   * Fracture, 3 Initial Conditions. setSelectedIndex on JTabbedPane throws
   * IndexOutOfBoundsException for an index outside the built tabs, so callers must stay in that
   * range.
   */
  public EditMultiCellDialogTetrad(JFrame frame, Vector cell, ObvaLioDoc petraMod,
      int initialTab) {
    d_petraMod = petraMod;
    // Example without dual porosity: a request for tab 3 becomes 2, which is Initial Conditions
    // there. A request for 2 becomes 1, so it opens Material.
    if (TetradConstants.getDualPorosity(d_petraMod.getLegacyAttrs()) == 0) {
      d_dualPorosity = false;
      // without the fracture tab, later tabs shift one position to the left
      if (initialTab >= 2)
        initialTab--;
    }
    else
      d_dualPorosity = true;
    d_frame = frame;
    // the "cells" here are in reality CellXYZ (which extends Cell)
    d_cell = cell;
    // Shrinks the caller's vector to its size; the cells themselves are not copied.
    d_cell.trimToSize();
    d_pt3D = new Vector(d_cell.size());
    Cell c;
    // Fills d_pt3D before any panel is built, because PropertiesPanel seeds its min/max search
    // from d_pt3D element 0.
    for (int i = 0; i < d_cell.size(); i++) {
      c = (Cell)d_cell.get(i);
      d_pt3D.add(new Point3d(c.getX1(), c.getX2(), c.getX3()));
    }

    d_dialog = new guiDialog(frame, "Edit Multi-Cell Data", guiDialog.OK | guiDialog.CANCEL);
    Container c1 = d_dialog.getDialogPane();
    c1.setLayout(new BorderLayout());
    JTabbedPane tabbedPane = new JTabbedPane();
    // Tabs are added in the order that the initialTab adjustment above assumes. Building each
    // panel also assigns the outer widget fields that doModal reads.
    tabbedPane.addTab("Properties", new PropertiesPanel(d_cell));
    tabbedPane.addTab("Material", new MatPropsPanel());
    if (d_dualPorosity)
      tabbedPane.addTab("Fracture", new FracPropsPanel());
    tabbedPane.addTab("Initial Conditions", new InitCondPanel());
    tabbedPane.setSelectedIndex(initialTab);
    c1.add(tabbedPane, BorderLayout.CENTER);
    // Packs after every tab is added, so the dialog takes the size of the largest panel.
    d_dialog.pack();
  }

  /**
   * Shows the dialog and blocks until it closes. On OK it applies, in order, active state, top,
   * thickness, material link, local material values, fracture values and initial conditions to
   * every cell, then returns true. On Cancel it changes nothing and returns false.
   */
  public boolean doModal() {
    Cell c;
    AttributeSet mat;

    if (d_dialog.doModal() == guiDialog.OK) {
      mat = null;
      Value temp = null;
      CellXYZ xyz;

      // Combo index 0 ("Active") stores 1 and index 1 ("Inactive") stores 0. Index -1, left when
      // the cells disagreed and the user made no choice, skips both loops.
      if (d_active.getSelectedIndex() == 0) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          TetradConstants.setACTIVE(c.getAttributes(), 1);
        }
      } else if (d_active.getSelectedIndex() == 1) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          TetradConstants.setACTIVE(c.getAttributes(), 0);
        }
      }
      // Writes only when the user typed in the field and left it non-empty. An empty field is the
      // "multiple, leave alone" state set by setMultiFieldToMulti. The legacy grid is cast to
      // GridShiftZ, so it must be one.
      if (d_top.isModified() && d_top.isEmpty()==false) {
        for (int i = 0; i < d_cell.size(); i++) {
          xyz = (CellXYZ)d_cell.elementAt(i);
          ((GridShiftZ)d_petraMod.getLegacyGrid()).setTop(xyz, (Double)d_top.getValue());
        }
      }
      // Same rule as the top: each cell gets the typed thickness only if the field was edited and
      // is not empty.
      if (d_zThick.isModified() && d_zThick.isEmpty()==false) {
        for (int i = 0; i < d_cell.size(); i++) {
          xyz = (CellXYZ)d_cell.elementAt(i);
          ((GridShiftZ)d_petraMod.getLegacyGrid()).setThickness(xyz,
              (Double)d_zThick.getValue());
        }
      }
      // -1 means the cells had different materials and the user did not pick one, so material
      // links stay as they were.
      if (d_currentMat != -1) {
        if (d_currentMat == 0) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.get(i);
            mat = c.getAttributes();
            // "Auto" points the cell's material set at the material of the cell attributes'
            // parent, so removed local values fall back to that inherited material.
            TetradConstants.getMaterial(mat).setParent(TetradConstants.getMaterial(mat.getParent()));
          }
        } else {
          // Undoes the "Auto" offset of the combo. Example: combo index 3 links every cell to
          // d_materials element 2.
          int index = d_currentMat - 1;
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.get(i);
            mat = c.getAttributes();
            TetradConstants.getMaterial(mat).setParent((AttributeSet)d_materials.elementAt(index));
          }
        }
      }
      // Pattern repeated for each material value below. Index 0 removes the local TETRAD_POR from
      // each cell's material set (if present) and calls delete() on the removed Value. Index 1
      // gives every cell its own new ValueConst from the field. The isDefined test keeps getPOR
      // from running on cells that had no local value.
      if (d_porosityCB.getSelectedIndex() == 0) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          mat = TetradConstants.getMaterial(c.getAttributes());
          if (mat.isDefined("TETRAD_POR")) {
            temp = TetradConstants.getPOR(mat);
            mat.removeAttribute("TETRAD_POR");
            temp.delete();
          }
        }
      } else if (d_porosityCB.getSelectedIndex() == 1) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          // A separate ValueConst is created for each cell rather than one shared across the
          // selection.
          TetradConstants.setPOR(TetradConstants.getMaterial(c.getAttributes()),
              new ValueConst((Double)d_porosity.getValue()));
        }
      }
      // Same remove-or-set rule for X permeability on each cell's material set.
      if (d_permXCB.getSelectedIndex() == 0) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          mat = TetradConstants.getMaterial(c.getAttributes());
          if (mat.isDefined("TETRAD_PERMX")) {
            temp = TetradConstants.getPERMX(mat);
            mat.removeAttribute("TETRAD_PERMX");
            temp.delete();
          }
        }
      } else if (d_permXCB.getSelectedIndex() == 1) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          TetradConstants.setPERMX(TetradConstants.getMaterial(c.getAttributes()),
              new ValueConst((Double)d_permX.getValue()));
        }
      }
      // Same remove-or-set rule for Y permeability.
      if (d_permYCB.getSelectedIndex() == 0) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          mat = TetradConstants.getMaterial(c.getAttributes());
          if (mat.isDefined("TETRAD_PERMY")) {
            temp = TetradConstants.getPERMY(mat);
            mat.removeAttribute("TETRAD_PERMY");
            temp.delete();
          }
        }
      } else if (d_permYCB.getSelectedIndex() == 1) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          TetradConstants.setPERMY(TetradConstants.getMaterial(c.getAttributes()),
              new ValueConst((Double)d_permY.getValue()));
        }
      }
      // Same remove-or-set rule for Z permeability.
      if (d_permZCB.getSelectedIndex() == 0) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          mat = TetradConstants.getMaterial(c.getAttributes());
          if (mat.isDefined("TETRAD_PERMZ")) {
            temp = TetradConstants.getPERMZ(mat);
            mat.removeAttribute("TETRAD_PERMZ");
            temp.delete();
          }
        }
      } else if (d_permZCB.getSelectedIndex() == 1) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          TetradConstants.setPERMZ(TetradConstants.getMaterial(c.getAttributes()),
              new ValueConst((Double)d_permZ.getValue()));
        }
      }
      // Same remove-or-set rule for the net value on the material set.
      if (d_netCB.getSelectedIndex() == 0) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          mat = TetradConstants.getMaterial(c.getAttributes());
          if (mat.isDefined("TETRAD_NET")) {
            temp = TetradConstants.getNET(mat);
            mat.removeAttribute("TETRAD_NET");
            temp.delete();
          }
        }
      } else if (d_netCB.getSelectedIndex() == 1) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          TetradConstants.setNET(TetradConstants.getMaterial(c.getAttributes()),
              new ValueConst((Double)d_net.getValue()));
        }
      }
      // Update parameter values from user input
      if (d_dualPorosity) {
        // Fracture combos are created only by FracPropsPanel, which exists only with dual
        // porosity; the enclosing check keeps these null widgets from being read.
        if (d_porosityFRCB.getSelectedIndex() == 0) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            mat = TetradConstants.getMaterial(c.getAttributes());
            if (mat.isDefined("TETRAD_PORFR")) {
              temp = TetradConstants.getPORFR(mat);
              mat.removeAttribute("TETRAD_PORFR");
              temp.delete();
            }
          }
        } else if (d_porosityFRCB.getSelectedIndex() == 1) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            TetradConstants.setPORFR(TetradConstants.getMaterial(c.getAttributes()),
                new ValueConst((Double)d_porosityFR.getValue()));
          }
        }
        // Fracture X permeability: index 0 deletes the local value, index 1 writes the field
        // value, -1 leaves it.
        if (d_permXFRCB.getSelectedIndex() == 0) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            mat = TetradConstants.getMaterial(c.getAttributes());
            if (mat.isDefined("TETRAD_PERMXFR")) {
              temp = TetradConstants.getPERMXFR(mat);
              mat.removeAttribute("TETRAD_PERMXFR");
              temp.delete();
            }
          }
        } else if (d_permXFRCB.getSelectedIndex() == 1) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            TetradConstants.setPERMXFR(TetradConstants.getMaterial(c.getAttributes()),
                new ValueConst((Double)d_permXFR.getValue()));
          }
        }
        // Fracture Y permeability, same three cases.
        if (d_permYFRCB.getSelectedIndex() == 0) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            mat = TetradConstants.getMaterial(c.getAttributes());
            if (mat.isDefined("TETRAD_PERMYFR")) {
              temp = TetradConstants.getPERMYFR(mat);
              mat.removeAttribute("TETRAD_PERMYFR");
              temp.delete();
            }
          }
        } else if (d_permYFRCB.getSelectedIndex() == 1) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            TetradConstants.setPERMYFR(TetradConstants.getMaterial(c.getAttributes()),
                new ValueConst((Double)d_permYFR.getValue()));
          }
        }
        // Fracture Z permeability, same three cases.
        if (d_permZFRCB.getSelectedIndex() == 0) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            mat = TetradConstants.getMaterial(c.getAttributes());
            if (mat.isDefined("TETRAD_PERMZFR")) {
              temp = TetradConstants.getPERMZFR(mat);
              mat.removeAttribute("TETRAD_PERMZFR");
              temp.delete();
            }
          }
        } else if (d_permZFRCB.getSelectedIndex() == 1) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            TetradConstants.setPERMZFR(TetradConstants.getMaterial(c.getAttributes()),
                new ValueConst((Double)d_permZFR.getValue()));
          }
        }
        // Fracture spacing on the material set, same three cases.
        if (d_fracspaceCB.getSelectedIndex() == 0) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            mat = TetradConstants.getMaterial(c.getAttributes());
            if (mat.isDefined("TETRAD_FRACSPAC")) {
              temp = TetradConstants.getFRACSPAC(mat);
              mat.removeAttribute("TETRAD_FRACSPAC");
              temp.delete();
            }
          }
        } else if (d_fracspaceCB.getSelectedIndex() == 1) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            TetradConstants.setFRACSPAC(TetradConstants.getMaterial(c.getAttributes()),
                new ValueConst((Double)d_fracspace.getValue()));
          }
        }
        // Fracture width on the material set, same three cases.
        if (d_fracwidCB.getSelectedIndex() == 0) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            mat = TetradConstants.getMaterial(c.getAttributes());
            if (mat.isDefined("TETRAD_FRACWID")) {
              temp = TetradConstants.getFRACWID(mat);
              mat.removeAttribute("TETRAD_FRACWID");
              temp.delete();
            }
          }
        } else if (d_fracwidCB.getSelectedIndex() == 1) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            TetradConstants.setFRACWID(TetradConstants.getMaterial(c.getAttributes()),
                new ValueConst((Double)d_fracwid.getValue()));
          }
        }
      }

      // Initial conditions differ from the material rows: they are removed from or written to the
      // cell's own attribute set, not to its material. Here mat is simply the cell attributes.
      if (d_pressureCB.getSelectedIndex() == 0) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          mat = c.getAttributes();
          if (mat.isDefined("TETRAD_P")) {
            temp = TetradConstants.getP(mat);
            mat.removeAttribute("TETRAD_P");
            temp.delete();
          }
        }
      }
      else if (d_pressureCB.getSelectedIndex() == 1) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          TetradConstants.setP(c.getAttributes(),
              new ValueConst((Double)d_pressure.getValue()));
        }
      }
      // Temperature follows the same remove-or-set rule on the cell attributes.
      if (d_temperatureCB.getSelectedIndex() == 0) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          mat = c.getAttributes();
          if (mat.isDefined("TETRAD_T")) {
            temp = TetradConstants.getT(mat);
            mat.removeAttribute("TETRAD_T");
            temp.delete();
          }
        }
      }
      else if (d_temperatureCB.getSelectedIndex() == 1) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          TetradConstants.setT(c.getAttributes(),
              new ValueConst((Double)d_temperature.getValue()));
        }
      }
      // Gas saturation follows the same rule on the cell attributes.
      if (d_saturationCB.getSelectedIndex() == 0) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          mat = c.getAttributes();
          if (mat.isDefined("TETRAD_SG")) {
            temp = TetradConstants.getSG(mat);
            mat.removeAttribute("TETRAD_SG");
            temp.delete();
          }
        }
      }
      else if (d_saturationCB.getSelectedIndex() == 1) {
        for (int i = 0; i < d_cell.size(); i++) {
          c = (Cell)d_cell.elementAt(i);
          TetradConstants.setSG(c.getAttributes(),
              new ValueConst((Double)d_saturation.getValue()));
        }
      }
      // These combos exist only when InitCondPanel built the fracture rows, which it does only
      // with dual porosity.
      if (d_dualPorosity) {
        if (d_pressureFrCB.getSelectedIndex() == 0) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            mat = c.getAttributes();
            if (mat.isDefined("TETRAD_PFR")) {
              temp = TetradConstants.getPFR(mat);
              mat.removeAttribute("TETRAD_PFR");
              temp.delete();
            }
          }
        }
        else if (d_pressureFrCB.getSelectedIndex() == 1) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            TetradConstants.setPFR(c.getAttributes(),
                new ValueConst((Double)d_pressureFr.getValue()));
          }
        }
        // Fracture temperature on the cell attributes, same three cases.
        if (d_temperatureFrCB.getSelectedIndex() == 0) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            mat = c.getAttributes();
            if (mat.isDefined("TETRAD_TFR")) {
              temp = TetradConstants.getTFR(mat);
              mat.removeAttribute("TETRAD_TFR");
              temp.delete();
            }
          }
        }
        else if (d_temperatureFrCB.getSelectedIndex() == 1) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            TetradConstants.setTFR(c.getAttributes(),
                new ValueConst((Double)d_temperatureFr.getValue()));
          }
        }
        // Fracture saturation on the cell attributes, same three cases.
        if (d_saturationFrCB.getSelectedIndex() == 0) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            mat = c.getAttributes();
            if (mat.isDefined("TETRAD_SGFR")) {
              temp = TetradConstants.getSGFR(mat);
              mat.removeAttribute("TETRAD_SGFR");
              temp.delete();
            }
          }
        }
        else if (d_saturationFrCB.getSelectedIndex() == 1) {
          for (int i = 0; i < d_cell.size(); i++) {
            c = (Cell)d_cell.elementAt(i);
            TetradConstants.setSGFR(c.getAttributes(),
                new ValueConst((Double)d_saturationFr.getValue()));
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * True only if every cell's own attribute set defines key; it returns false at the first cell
   * that does not. An empty selection gives true.
   */
  private boolean localInit(String key) {
    Cell c = null;
    AttributeSet at = null;
    for (int i = 0; i < d_cell.size(); i++) {
      c = (Cell)d_cell.elementAt(i);
      at = c.getAttributes();
      if (!at.isDefined(key))
        return false;
    }
    return true;
  }

  /**
   * Like localInit, but checks each cell's material set. Callers use a true result to decide that
   * a shared constant can be looked for.
   */
  private boolean localMat(String key) {
    Cell c = null;
    AttributeSet at = null;
    AttributeSet mat = null;
    for (int i = 0; i < d_cell.size(); i++) {
      c = (Cell)d_cell.elementAt(i);
      at = c.getAttributes();
      mat = TetradConstants.getMaterial(at);
      if (!mat.isDefined(key))
        return false;
    }
    return true;
  }

  /**
   * True only if no cell's material set defines key. For a non-empty selection, localMat and
   * autoMat cannot both be true. Both are false when some cells define the key and some do not,
   * which the panels show as "Multiple".
   */
  private boolean autoMat(String key) {
    Cell c = null;
    AttributeSet at = null;
    AttributeSet mat = null;
    for (int i = 0; i < d_cell.size(); i++) {
      c = (Cell)d_cell.elementAt(i);
      at = c.getAttributes();
      mat = TetradConstants.getMaterial(at);
      if (mat.isDefined(key))
        return false;
    }
    return true;
  }

  /**
   * Cell-attribute counterpart of autoMat: true only when no cell defines key.
   */
  private boolean autoInit(String key) {
    Cell c = null;
    AttributeSet at = null;
    for (int i = 0; i < d_cell.size(); i++) {
      c = (Cell)d_cell.elementAt(i);
      at = c.getAttributes();
      if (at.isDefined(key))
        return false;
    }
    return true;
  }

  /**
   * Returns the first cell's Value if every cell's value for id equals it exactly, else null.
   * Example: porosities 0.2, 0.2, 0.25 give null, so the row is not preset to Constant. Callers
   * run it only after localMat or localInit is true, so each cell has the value. A NaN first value
   * never compares equal and also yields null.
   */
  private Value localEqual(int id) {
    AttributeSet randomAttributeSet = null, atB = null;
    Cell c = null;
    Value valB = null;

    // randomAttributeSet stays null here and getConstValue does not read it.
    Value valC = getConstValue(id, ((Cell)d_cell.elementAt(0)).getAttributes(),
        randomAttributeSet);
    double constant = valC.getValue();
    for (int i = 0; i < d_cell.size(); i++) {
      c = (Cell)d_cell.elementAt(i);
      atB = c.getAttributes();
      valB = getConstValue(id, atB, randomAttributeSet);
      if (constant != valB.getValue())
        return null;
    }
    return valC;
  }

  /**
   * Maps the numeric ids used by the panels to the matching getter. Ids 2-5, 14-18, 22 and 23 read
   * from the cell's material set; ids 7-9 and 19-21 read from the cell attributes. Any other id
   * prints a message and returns null.
   */
  private Value getConstValue(int id, AttributeSet atA, AttributeSet randomAttributeSet) {
    Value val = null;
    switch (id) {
    case 2:
      val = TetradConstants.getPOR(TetradConstants.getMaterial(atA));
      break;
    case 3:
      val = TetradConstants.getPERMX(TetradConstants.getMaterial(atA));
      break;
    case 4:
      val = TetradConstants.getPERMY(TetradConstants.getMaterial(atA));
      break;
    case 5:
      val = TetradConstants.getPERMZ(TetradConstants.getMaterial(atA));
      break;
    case 7:
      val = TetradConstants.getP(atA);
      break;
    case 8:
      val = TetradConstants.getT(atA);
      break;
    case 9:
      val = TetradConstants.getSG(atA);
      break;
    case 14:
      val = TetradConstants.getNET(TetradConstants.getMaterial(atA));
      break;
    case 15:
      val = TetradConstants.getPORFR(TetradConstants.getMaterial(atA));
      break;
    case 16:
      val = TetradConstants.getPERMXFR(TetradConstants.getMaterial(atA));
      break;
    case 17:
      val = TetradConstants.getPERMYFR(TetradConstants.getMaterial(atA));
      break;
    case 18:
      val = TetradConstants.getPERMZFR(TetradConstants.getMaterial(atA));
      break;
    case 19:
      val = TetradConstants.getPFR(atA);
      break;
    case 20:
      val = TetradConstants.getTFR(atA);
      break;
    case 21:
      val = TetradConstants.getSGFR(atA);
      break;
    case 22:
      val = TetradConstants.getFRACSPAC(TetradConstants.getMaterial(atA));
      break;
    case 23:
      val = TetradConstants.getFRACWID(TetradConstants.getMaterial(atA));
      break;
    default:
      System.out.println("error in editmulticell");
    }
    return val;
  }

  /**
   * Tab showing the selection's coordinate ranges and total volume as read-only text, plus the
   * active state, top and thickness. The last two are editable and carry a "multiple" label when
   * the cells differ. The cell parameter is the same vector as d_cell.
   */
  private class PropertiesPanel extends guiPanel {
    private String[] activeStrs = { "Active", "Inactive" };
    private guiLabel multiLabel = new guiLabel("Multiple");
    public PropertiesPanel(Vector cell) {
      setLayout(new GridBagLayout());
      Cell c;
      double xMin, yMin, zMin, xMax, yMax, zMax;
      // Seeds each min and max from the first point, then widens them over every point. Example: z
      // centres 1.5, 4.0, 2.5 give zMin 1.5 and zMax 4.0.
      xMin = xMax = ((Point3d)d_pt3D.elementAt(0)).x;
      yMin = yMax = ((Point3d)d_pt3D.elementAt(0)).y;
      zMin = zMax = ((Point3d)d_pt3D.elementAt(0)).z;
      Iterator itr = d_pt3D.iterator();
      Point3d pt;
      while (itr.hasNext()) {
        pt = (Point3d)itr.next();
        xMin = Math.min(xMin, pt.x);
        yMax = Math.max(yMax, pt.y);
        zMin = Math.min(zMin, pt.z);
        xMax = Math.max(xMax, pt.x);
        yMin = Math.min(yMin, pt.y);
        zMax = Math.max(zMax, pt.z);
      }
      DecimalFormat s = new DecimalFormat();
      // At least one and at most two fraction digits: 4 formats as "4.0" and 3.14159 as "3.14", so
      // the z example above reads "1.5 - 4.0".
      s.applyPattern("####0.0#");
      d_active = new guiComboBox(activeStrs);
      d_rangeX = new guiTextField(s.format(xMin) + " - " + s.format(xMax));
      d_rangeY = new guiTextField(s.format(yMin) + " - " + s.format(yMax));
      d_rangeZ = new guiTextField(s.format(zMin) + " - " + s.format(zMax));
      // I, J and K ranges are left blank; they are never filled.
      d_rangeI = new guiTextField("");
      d_rangeJ = new guiTextField("");
      d_rangeK = new guiTextField("");
      // Gives the active combo the preferred width of the text fields so that column lines up.
      d_active.setPreferredSize(new Dimension(d_rangeK.getPreferredSize().width,
          d_active.getPreferredSize().height));
      d_zThick = new guiDoubleField();
      d_top = new guiDoubleField();
      double v = 0.0d;
      // The volume shown is the plain sum of getVolume over all selected cells.
      for (int i = 0; i < d_cell.size(); i++) {
        c = (Cell)d_cell.get(i);
        v += c.getVolume();
      }
      d_vol = new guiDoubleField(v);
      GridBagUtil.add(this, new guiLabel("X Range:"), 0, 1, 1, 1, 12, 12, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, new guiLabel("Y Range:"), 0, 2, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, new guiLabel("Z Range:"), 0, 3, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, new guiLabel("I Range:"), 0, 4, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, new guiLabel("J Range:"), 0, 5, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, new guiLabel("K Range:"), 0, 6, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, new guiLabel("Volume:"), 0, 7, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, new guiLabel("Active:"), 0, 8, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, new guiLabel("Z Top:"), 0, 9, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, new guiLabel("Z Thick:"), 0, 10, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_rangeX, 1, 1, 1, 1, 12, 0, 5, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_rangeY, 1, 2, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_rangeZ, 1, 3, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_rangeI, 1, 4, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_rangeJ, 1, 5, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_rangeK, 1, 6, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_vol, 1, 7, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_active, 1, 8, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_top, 1, 9, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_zThick, 1, 10, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, multiLabel, 2, 8, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_multiLabTop, 2, 9, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      GridBagUtil.add(this, d_multiLabZThick, 2, 10, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
      // A strut as wide as the "Multiple" label plus 12 keeps the third column from collapsing
      // when the labels are hidden; the glue below takes up the extra space.
      GridBagUtil.add(this, Box.createHorizontalStrut(multiLabel.getPreferredSize().width + 12), 2, 8, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0);
      GridBagUtil.add(this, Box.createGlue(), 2, 9, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0);
      boolean firstState, currentState;
      int startIndex;
      // The first cell's state is the reference; the loop stops as soon as a later cell differs.
      // Example: active, active, inactive ends with currentState false.
      firstState = 0 != TetradConstants.getACTIVE(
          ((Cell)d_cell.get(0)).getAttributes());
      startIndex = 1;
      currentState = firstState;
      // stop at the first cell whose active state differs from the first one
      for (int i = startIndex; i < d_cell.size() && firstState == currentState; i++) {
        currentState = 0
            != TetradConstants.getACTIVE(((Cell)d_cell.get(i)).getAttributes());
      }
      if (firstState != currentState) {
        // With no selection, doModal skips the active step, and the "Multiple" label, visible by
        // default, stays shown.
        d_active.setSelectedIndex(-1);
      } else {
        if (currentState) {
          d_active.setSelectedIndex(0);
          multiLabel.setVisible(false);
        } else {
          d_active.setSelectedIndex(1);
          multiLabel.setVisible(false);
        }
      }
      // Any pick in the combo hides "Multiple", since the choice will then be applied to all
      // cells.
      d_active.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          multiLabel.setVisible(false);
        }
      });
      d_rangeX.setEditable(false);
      d_rangeY.setEditable(false);
      d_rangeZ.setEditable(false);
      d_rangeI.setEditable(false);
      d_rangeJ.setEditable(false);
      d_rangeK.setEditable(false);
      d_vol.setEditable(false);
      // A shared top presets the field with that value; otherwise the field starts empty with the
      // label shown.
      double topValue = getSharedTop(cell);
      if (!Double.isNaN(topValue)) {
        setMultiFieldToConst(d_top, d_multiLabTop, topValue);
      } else {
        setMultiFieldToMulti(d_top, d_multiLabTop);
      }
      // Top can be edited only when every cell lies in the first layer as allTopCells counts it.
      // Otherwise the field is disabled and its label hidden, whatever value it shows.
      if (!allTopCells(cell)) {
        d_top.setEnabled(false);
        d_multiLabTop.setVisible(false);
      }
      // Keeps the label in step with whether the user has cleared or typed in the field.
      d_top.addKeyListener(new ModKeyListener(d_top, d_multiLabTop));
      // Thickness gets the same shared-or-multiple preset as the top, using getSharedDZ.
      double dz = getSharedDZ(cell);
      if (Double.isNaN(dz)) {
        setMultiFieldToMulti(d_zThick, d_multiLabZThick);
      } else {
        setMultiFieldToConst(d_zThick, d_multiLabZThick, dz);
      }
      d_zThick.addKeyListener(new ModKeyListener(d_zThick, d_multiLabZThick));
    }

    /**
     * Marks a field as "cells differ": it may be empty and starts empty. doModal reads an empty
     * field as "leave unchanged".
     */
    private void setMultiFieldToMulti(guiDoubleField field, guiLabel multiLabel) {
      field.setEmptyAllowed(true);
      field.setText("");
      multiLabel.setVisible(true);
    }

    /**
     * Marks a field as holding one shared value: it may not be left empty, and the label is
     * hidden.
     */
    private void setMultiFieldToConst(guiDoubleField field, guiLabel multiLabel,
        double value) {
      field.setEmptyAllowed(false);
      field.setValue(value);
      multiLabel.setVisible(false);
    }

    /**
     * Returns the thickness (DZ) shared by all cells, compared with exact equality. It returns NaN
     * if the list is empty or any cell differs.
     */
    private double getSharedDZ(Vector cell) {
      if (cell.isEmpty()) {
        return Double.NaN;
      }
      CellXYZ firstCell = (CellXYZ)cell.get(0);
      double dz = firstCell.getDZ();
      CellXYZ xyz;
      for (Iterator itr = cell.iterator(); itr.hasNext();) {
        xyz = (CellXYZ)itr.next();
        if (xyz.getDZ() != dz) {
          return Double.NaN;
        }
      }
      return dz;
    }

    /**
     * The top is the centre minus half the thickness. Example: X3 = 105 and DZ = 10 give 100.
     * Every cell must give exactly the same figure, or NaN is returned.
     */
    private double getSharedTop(Vector cell) {
      if (cell.isEmpty()) {
        return Double.NaN;
      }
      CellXYZ firstCell = (CellXYZ)cell.get(0);
      double topValue = firstCell.getX3() - firstCell.getDZ() / 2;
      CellXYZ xyz;
      for (Iterator itr = cell.iterator(); itr.hasNext();) {
        xyz = (CellXYZ)itr.next();
        if (xyz.getX3() - xyz.getDZ() / 2 != topValue) {
          return Double.NaN;
        }
      }
      return topValue;
    }

    /**
     * numXY is the number of cells in one layer. Ids are taken as 1-based and grouped into layers
     * of numXY. Example: 10 and 8 gridlines give 9*7 = 63 per layer, so id 63 is layer 0 but id 64
     * gives 63/63 = 1 and the result is false. An empty list returns true.
     */
    private boolean allTopCells(Vector cell) {
      GridRect g = d_petraMod.getLegacyGrid();
      int numXY = (g.getNumGridlines(0) - 1)
          * (g.getNumGridlines(1) - 1);
      Cell c;
      for (Iterator itr = cell.iterator(); itr.hasNext();) {
        c = (Cell)itr.next();
        int id0 = c.getId() - 1;
        if ((id0 / numXY) != 0) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * On each key release it shows the "multiple" label while the field is empty. This applies only
   * to fields that allow empty, which are those preset as multiple. A field that started with a
   * shared value never shows the label.
   */
  private static class ModKeyListener extends KeyAdapter {
    private guiDoubleField d_field;
    private guiLabel d_multiLabel;
    public ModKeyListener(guiDoubleField field, guiLabel multiLabel) {
      d_field = field;
      d_multiLabel = multiLabel;
    }

    public void keyReleased(KeyEvent e) {
      if (d_field.getEmptyAllowed()) {
        d_multiLabel.setVisible(d_field.isEmpty());
      }
    }
  }

  /**
   * Material tab: a combo choosing the material link for all cells, plus Auto/Constant rows for
   * the cells' local porosity, X/Y/Z permeability and net values.
   */
  private class MatPropsPanel extends JPanel {
    private String[] cbStrs = { "Auto", "Constant" };

    private MatPropsPanel() {
      setLayout(new GridBagLayout());
      Value temp;
      double val;
      boolean useConst;
      boolean continueFlag, autoFlag;
      d_mat = TetradConstants.getMaterial(((Cell)d_cell.get(0)).getAttributes());
      d_materials = new Vector();
      Vector materials = new Vector();
      // "Auto" sits at index 0 and the material names follow in d_materials order, which gives the
      // offset of one used in doModal.
      materials.addElement("Auto");
      d_materials.addAll(TetradConstants.getMaterials(d_petraMod.getLegacyAttrs()));
      for (Object m : d_materials) materials.addElement(TetradConstants.getMatName((AttributeSet)m));

      d_currentMat = 0;
      d_matCB = new guiComboBox(materials);
      // Attached before the initial selection is made below, so that selection also runs the
      // listener.
      d_matCB.addItemListener(new MaterialCBListener());
      // The name of each cell's own material set. If the names differ, the combo starts with no
      // selection and shows "Multiple".
      String matName = getMatName();
      d_multiLab = new guiLabel();
      d_multiLab.setVisible(false);
      if (matName.equals(MULTIPLE_MATERIALS)) {
        matName = "Multiple";
        d_currentMat = -1;
        d_multiLab.setVisible(true);
      }
      d_multiLab.setText(matName);
      // The name of the material inherited from each cell's parent attributes; it is shown as the
      // "Auto" result.
      matName = getAutoMatName();
      d_matLab = new guiLabel(matName);
      d_matLab.setVisible(false);
      if (matName.equals(MULTIPLE_MATERIALS)) {
        d_matLab.setText("Multiple");
      }
      // When no cell's material parent defines a material name, every cell counts as Auto and
      // index 0 is chosen. Otherwise, for a single shared name, the index is found by name.
      // Duplicate names pick the first match, and a name missing from the list gives -1.
      if (allAutoMat(d_cell)) {
        d_matLab.setVisible(true);
        d_multiLab.setVisible(false);
        d_currentMat = 0;
      } else if (d_currentMat == 0) d_currentMat = materials.indexOf(d_multiLab.getText());
      // Because the listener is already attached, a change of selection here re-derives
      // d_currentMat and label visibility from the new index.
      d_matCB.setSelectedIndex(d_currentMat);
      GridBagUtil.add(this, new guiLabel("Material:"), 0, 0, 1, 1, 12, 12, 12, 12);
      GridBagUtil.add(this, d_matCB, 1, 0, 1, 1, 12, 0, 11, 11);
      // d_matLab and d_multiLab share one grid cell; the code keeps at most one of them visible.
      GridBagUtil.add(this, d_matLab, 2, 0, 1, 1, 12, 0, 12, 12);
      GridBagUtil.add(this, d_multiLab, 2, 0, 1, 1, 12, 0, 12, 12);
      GridBagUtil.add(this, Box.createHorizontalStrut(d_matLab.getPreferredSize().width),
          2, 0, 1, 1, 12, 0, 12, 12);
      GridBagUtil.add(this, new TitleSeparator("Local Material Data"), 0, 1, 3, 1, 0, 12,
          12, 12);
      // Per-row rule used by every row below. The row is preset to Constant only if every cell has
      // a local value and all are equal. If no cell has one it shows Auto with "Inherited". Any
      // mix starts with no selection and "Multiple", so doModal leaves it alone.
      useConst = false;
      val = 0.0;
      continueFlag = localMat("TETRAD_POR");
      autoFlag = autoMat("TETRAD_POR");
      if (continueFlag) {
        useConst = false;
        temp = localEqual(2);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = continueFlag && useConst;
      d_porosityCB = new guiComboBox(cbStrs);
      // The field starts at 0.0. Choosing Constant on a row that started as Auto or Multiple
      // writes 0.0 to all cells unless the user edits it.
      d_porosity = new guiDoubleField(0.0);
      guiLabel lab = new guiLabel();
      if (useConst) {
        d_porosityCB.setSelectedIndex(1);
        d_porosity.setValue(val);
        lab.setVisible(false);
        d_porosity.setVisible(true);
      } else {
        d_porosityCB.setSelectedIndex(autoFlag ? 0 : -1);
        lab.setText(autoFlag ? "Inherited" : "Multiple");
        lab.setVisible(true);
        d_porosity.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Porosity:"), 0, 2, 1, 1, 12, 30, 6, 12);
      GridBagUtil.add(this, d_porosityCB, 1, 2, 1, 1, 12, 0, 5, 12);
      GridBagUtil.add(this, d_porosity, 2, 2, 1, 1, 12, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab, 2, 2, 1, 1, 12, 0, 5, 12, 0, 0.0, 0.0);
      // Switching the combo swaps the "Inherited"/"Multiple" label for the value field; see
      // OptionSwitcher.
      d_porosityCB.addActionListener(new OptionSwitcher(d_porosityCB, lab, d_porosity,
          this));
      useConst = false;
      val = 0.0;
      // X permeability uses the same all-local, all-equal test; id 3 selects the X permeability
      // getter.
      continueFlag = localMat("TETRAD_PERMX");
      autoFlag = autoMat("TETRAD_PERMX");
      if (continueFlag) {
        useConst = false;
        temp = localEqual(3);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = continueFlag && useConst;
      d_permXCB = new guiComboBox(cbStrs);
      d_permX = new guiDoubleField(0.0);
      guiLabel lab2 = new guiLabel();
      if (useConst) {
        d_permXCB.setSelectedIndex(1);
        d_permX.setValue(val);
        lab2.setVisible(false);
        d_permX.setVisible(true);
      } else {
        d_permXCB.setSelectedIndex(autoFlag ? 0 : -1);
        lab2.setText(autoFlag ? "Inherited" : "Multiple");
        lab2.setVisible(true);
        d_permX.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("X Permeability:"), 0, 3, 1, 1, 0, 30, 6, 12);
      GridBagUtil.add(this, d_permXCB, 1, 3, 1, 1, 0, 0, 5, 12);
      GridBagUtil.add(this, d_permX, 2, 3, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab2, 2, 3, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      d_permXCB.addActionListener(new OptionSwitcher(d_permXCB, lab2, d_permX, this));
      useConst = false;
      val = 0.0;
      // Y permeability, id 4, same preset rule.
      continueFlag = localMat("TETRAD_PERMY");
      autoFlag = autoMat("TETRAD_PERMY");
      if (continueFlag) {
        useConst = false;
        temp = localEqual(4);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = continueFlag && useConst;
      d_permYCB = new guiComboBox(cbStrs);
      d_permY = new guiDoubleField(0.0);
      guiLabel lab3 = new guiLabel();
      if (useConst) {
        d_permYCB.setSelectedIndex(1);
        d_permY.setValue(val);
        lab3.setVisible(false);
        d_permY.setVisible(true);
      } else {
        d_permYCB.setSelectedIndex(autoFlag ? 0 : -1);
        lab3.setText(autoFlag ? "Inherited" : "Multiple");
        lab3.setVisible(true);
        d_permY.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Y Permeability:"), 0, 4, 1, 1, 0, 30, 6, 12);
      GridBagUtil.add(this, d_permYCB, 1, 4, 1, 1, 0, 0, 5, 12);
      GridBagUtil.add(this, d_permY, 2, 4, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab3, 2, 4, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      d_permYCB.addActionListener(new OptionSwitcher(d_permYCB, lab3, d_permY, this));
      useConst = false;
      val = 0.0;
      // Z permeability, id 5, same preset rule.
      continueFlag = localMat("TETRAD_PERMZ");
      autoFlag = autoMat("TETRAD_PERMZ");
      if (continueFlag) {
        useConst = false;
        temp = localEqual(5);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = continueFlag && useConst;
      d_permZCB = new guiComboBox(cbStrs);
      d_permZ = new guiDoubleField(0.0);
      guiLabel lab4 = new guiLabel();
      if (useConst) {
        d_permZCB.setSelectedIndex(1);
        d_permZ.setValue(val);
        lab4.setVisible(false);
        d_permZ.setVisible(true);
      } else {
        d_permZCB.setSelectedIndex(autoFlag ? 0 : -1);
        lab4.setText(autoFlag ? "Inherited" : "Multiple");
        lab4.setVisible(true);
        d_permZ.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Z Permeability:"), 0, 5, 1, 1, 0, 30, 6, 12);
      GridBagUtil.add(this, d_permZCB, 1, 5, 1, 1, 0, 0, 5, 12);
      GridBagUtil.add(this, d_permZ, 2, 5, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab4, 2, 5, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      d_permZCB.addActionListener(new OptionSwitcher(d_permZCB, lab4, d_permZ, this));
      useConst = false;
      val = 0.0;
      // Net value, id 14, same preset rule.
      continueFlag = localMat("TETRAD_NET");
      autoFlag = autoMat("TETRAD_NET");
      if (continueFlag) {
        useConst = false;
        temp = localEqual(14);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = continueFlag && useConst;
      d_netCB = new guiComboBox(cbStrs);
      d_net = new guiDoubleField(0.0);
      guiLabel lab5 = new guiLabel();
      if (useConst) {
        d_netCB.setSelectedIndex(1);
        d_net.setValue(val);
        lab5.setVisible(false);
        d_net.setVisible(true);
      } else {
        d_netCB.setSelectedIndex(autoFlag ? 0 : -1);
        lab5.setText(autoFlag ? "Inherited" : "Multiple");
        lab5.setVisible(true);
        d_net.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Net:"), 0, 6, 1, 1, 0, 30, 12, 12);
      GridBagUtil.add(this, d_netCB, 1, 6, 1, 1, 0, 0, 11, 12);
      GridBagUtil.add(this, d_net, 2, 6, 1, 1, 0, 0, 11, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab5, 2, 6, 1, 1, 0, 0, 11, 12, 0, 0.0, 0.0);
      d_netCB.addActionListener(new OptionSwitcher(d_netCB, lab5, d_net, this));
      // A strut the width of the net field plus 12 keeps column 2 wide enough when a row shows
      // only its label.
      GridBagUtil.add(this, Box.createHorizontalStrut(d_net.getPreferredSize().width + 12),
          2, 7, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0);
      GridBagUtil.add(this, Box.createGlue(), 2, 8, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0);
    }

    /**
     * Compares every cell's material name with the first. It returns the marker at the first
     * mismatch, and the first cell's name if all match or only one cell is selected.
     */
    private String getMatName() {
      String matName;
      String otherName = null;
      matName = TetradConstants.getMatName(TetradConstants.getMaterial(
          ((Cell)d_cell.elementAt(0)).getAttributes()));
      for (int i = 1; i < d_cell.size(); i++) {
        otherName = TetradConstants.getMatName(TetradConstants.getMaterial(
            ((Cell)d_cell.elementAt(i)).getAttributes()));
        if (matName.compareTo(otherName) != 0) {
          return MULTIPLE_MATERIALS;
        }
      }
      return matName;
    }

    /**
     * False as soon as any cell's material has a parent that defines a material name; true when
     * none does, which the tab treats as every cell being on Auto.
     */
    private boolean allAutoMat(Vector cell) {
      Cell c;
      for (int i = 0; i < cell.size(); i++) {
        c = (Cell)cell.get(i);
        if (TetradConstants.getMaterial(c.getAttributes()).getParent().isDefined(
            "TETRAD_MatName")) {
          return false;
        }
      }
      return true;
    }

    /**
     * Same comparison as getMatName, but on the material of each cell's parent attributes, giving
     * the name the "Auto" choice resolves to.
     */
    private String getAutoMatName() {
      String matName;
      String otherName = null;
      matName = TetradConstants.getMatName(TetradConstants.getMaterial(
          ((Cell)d_cell.elementAt(0)).getAttributes().getParent()));
      for (int i = 1; i < d_cell.size(); i++) {
        otherName = TetradConstants.getMatName(TetradConstants.getMaterial(
            ((Cell)d_cell.elementAt(i)).getAttributes().getParent()));
        if (matName.compareTo(otherName) != 0) {
          return MULTIPLE_MATERIALS;
        }
      }
      return matName;
    }

    /**
     * Keeps d_currentMat equal to the combo index and switches the side labels. With no selection
     * it shows "Multiple"; with Auto it shows the inherited name; with a named material it shows
     * neither, since the combo already shows it.
     */
    private class MaterialCBListener implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
        d_currentMat = d_matCB.getSelectedIndex();
        if (d_currentMat == -1) {
          d_matLab.setVisible(false);
          d_multiLab.setVisible(true);
        } else if (d_currentMat == 0) {
          d_matLab.setVisible(true);
          d_multiLab.setVisible(false);
        } else {
          d_multiLab.setVisible(false);
          d_matLab.setVisible(false);
        }
      }
    }
  }

  /**
   * Fracture tab, built only with dual porosity. Its rows for fracture porosity, X/Y/Z
   * permeability, spacing and width follow the same Auto/Constant preset rule on the cells'
   * material sets as MatPropsPanel.
   */
  private class FracPropsPanel extends guiPanel {
    private String[] cbStrs = { "Auto", "Constant" };

    private FracPropsPanel() {
      setLayout(new GridBagLayout());
      Value temp;
      double val;
      boolean useConst;
      boolean continueFlag, autoFlag;
      useConst = false;
      val = 0.0;
      // Fracture porosity uses id 15; the row is preset to Constant only when every cell has an
      // equal local value.
      continueFlag = localMat("TETRAD_PORFR");
      autoFlag = autoMat("TETRAD_PORFR");
      if (continueFlag) {
        useConst = false;
        temp = localEqual(15);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = continueFlag && useConst;
      d_porosityFRCB = new guiComboBox(cbStrs);
      d_porosityFR = new guiDoubleField(0.0);
      guiLabel lab = new guiLabel();
      if (useConst) {
        d_porosityFRCB.setSelectedIndex(1);
        d_porosityFR.setValue(val);
        lab.setVisible(false);
        d_porosityFR.setVisible(true);
      } else {
        d_porosityFRCB.setSelectedIndex(autoFlag ? 0 : -1);
        lab.setText(autoFlag ? "Inherited" : "Multiple");
        lab.setVisible(true);
        d_porosityFR.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Porosity (fracture):"), 0, 0, 1, 1, 12, 12, 6, 12);
      GridBagUtil.add(this, d_porosityFRCB, 1, 0, 1, 1, 12, 0, 5, 12);
      GridBagUtil.add(this, d_porosityFR, 2, 0, 1, 1, 12, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab, 2, 0, 1, 1, 12, 0, 5, 12, 0, 0.0, 0.0);
      d_porosityFRCB.addActionListener(new OptionSwitcher(d_porosityFRCB, lab,
          d_porosityFR, this));
      useConst = false;
      val = 0.0;
      // Fracture X permeability, id 16, same preset rule.
      continueFlag = localMat("TETRAD_PERMXFR");
      autoFlag = autoMat("TETRAD_PERMXFR");
      if (continueFlag) {
        useConst = false;
        temp = localEqual(16);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = continueFlag && useConst;
      d_permXFRCB = new guiComboBox(cbStrs);
      d_permXFR = new guiDoubleField(0.0);
      guiLabel lab2 = new guiLabel();
      if (useConst) {
        d_permXFRCB.setSelectedIndex(1);
        d_permXFR.setValue(val);
        lab2.setVisible(false);
        d_permXFR.setVisible(true);
      } else {
        d_permXFRCB.setSelectedIndex(autoFlag ? 0 : -1);
        lab2.setText(autoFlag ? "Inherited" : "Multiple");
        lab2.setVisible(true);
        d_permXFR.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("X Permeability (fracture):"), 0, 1, 1, 1, 0, 12, 6, 12);
      GridBagUtil.add(this, d_permXFRCB, 1, 1, 1, 1, 0, 0, 5, 12);
      GridBagUtil.add(this, d_permXFR, 2, 1, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab2, 2, 1, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      d_permXFRCB.addActionListener(new OptionSwitcher(d_permXFRCB, lab2, d_permXFR,
          this));
      useConst = false;
      val = 0.0;
      // Fracture Y permeability, id 17, same preset rule.
      continueFlag = localMat("TETRAD_PERMYFR");
      autoFlag = autoMat("TETRAD_PERMYFR");
      if (continueFlag) {
        useConst = false;
        temp = localEqual(17);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = continueFlag && useConst;
      d_permYFRCB = new guiComboBox(cbStrs);
      d_permYFR = new guiDoubleField(0.0);
      guiLabel lab3 = new guiLabel();
      if (useConst) {
        d_permYFRCB.setSelectedIndex(1);
        d_permYFR.setValue(val);
        lab3.setVisible(false);
        d_permYFR.setVisible(true);
      } else {
        d_permYFRCB.setSelectedIndex(autoFlag ? 0 : -1);
        lab3.setText(autoFlag ? "Inherited" : "Multiple");
        lab3.setVisible(true);
        d_permYFR.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Y Permeability (fracture):"), 0, 2, 1, 1, 0, 12, 6, 12);
      GridBagUtil.add(this, d_permYFRCB, 1, 2, 1, 1, 0, 0, 5, 12);
      GridBagUtil.add(this, d_permYFR, 2, 2, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab3, 2, 2, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      d_permYFRCB.addActionListener(new OptionSwitcher(d_permYFRCB, lab3, d_permYFR,
          this));
      useConst = false;
      val = 0.0;
      // Fracture Z permeability, id 18, same preset rule.
      continueFlag = localMat("TETRAD_PERMZFR");
      autoFlag = autoMat("TETRAD_PERMZFR");
      if (continueFlag) {
        useConst = false;
        temp = localEqual(18);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = continueFlag && useConst;
      d_permZFRCB = new guiComboBox(cbStrs);
      d_permZFR = new guiDoubleField(0.0);
      guiLabel lab4 = new guiLabel();
      if (useConst) {
        d_permZFRCB.setSelectedIndex(1);
        d_permZFR.setValue(val);
        lab4.setVisible(false);
        d_permZFR.setVisible(true);
      } else {
        d_permZFRCB.setSelectedIndex(autoFlag ? 0 : -1);
        lab4.setText(autoFlag ? "Inherited" : "Multiple");
        lab4.setVisible(true);
        d_permZFR.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Z Permeability (fracture):"), 0, 3, 1, 1, 0, 12, 6, 12);
      GridBagUtil.add(this, d_permZFRCB, 1, 3, 1, 1, 0, 0, 5, 12);
      GridBagUtil.add(this, d_permZFR, 2, 3, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab4, 2, 3, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      d_permZFRCB.addActionListener(new OptionSwitcher(d_permZFRCB, lab4, d_permZFR,
          this));
      useConst = false;
      val = 0.0;
      // Fracture spacing, id 22, same preset rule.
      continueFlag = localMat("TETRAD_FRACSPAC");
      autoFlag = autoMat("TETRAD_FRACSPAC");
      if (continueFlag) {
        useConst = false;
        temp = localEqual(22);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = continueFlag && useConst;
      d_fracspaceCB = new guiComboBox(cbStrs);
      d_fracspace = new guiDoubleField(0.0);
      guiLabel lab5 = new guiLabel();
      if (useConst) {
        d_fracspaceCB.setSelectedIndex(1);
        d_fracspace.setValue(val);
        lab5.setVisible(false);
        d_fracspace.setVisible(true);
      } else {
        d_fracspaceCB.setSelectedIndex(autoFlag ? 0 : -1);
        lab5.setText(autoFlag ? "Inherited" : "Multiple");
        lab5.setVisible(true);
        d_fracspace.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Fracture Space:"), 0, 4, 1, 1, 0, 12, 6, 12);
      GridBagUtil.add(this, d_fracspaceCB, 1, 4, 1, 1, 0, 0, 5, 12);
      GridBagUtil.add(this, d_fracspace, 2, 4, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab5, 2, 4, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      d_fracspaceCB.addActionListener(new OptionSwitcher(d_fracspaceCB, lab5, d_fracspace,
          this));
      useConst = false;
      val = 0.0;
      // Fracture width, id 23, same preset rule.
      continueFlag = localMat("TETRAD_FRACWID");
      autoFlag = autoMat("TETRAD_FRACWID");
      if (continueFlag) {
        useConst = false;
        temp = localEqual(23);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = continueFlag && useConst;
      d_fracwidCB = new guiComboBox(cbStrs);
      d_fracwid = new guiDoubleField(0.0);
      guiLabel lab6 = new guiLabel();
      if (useConst) {
        d_fracwidCB.setSelectedIndex(1);
        d_fracwid.setValue(val);
        lab6.setVisible(false);
        d_fracwid.setVisible(true);
      } else {
        d_fracwidCB.setSelectedIndex(autoFlag ? 0 : -1);
        lab6.setText(autoFlag ? "Inherited" : "Multiple");
        lab6.setVisible(true);
        d_fracwid.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Fracture Width:"), 0, 5, 1, 1, 0, 12, 12, 12);
      GridBagUtil.add(this, d_fracwidCB, 1, 5, 1, 1, 0, 0, 11, 12);
      GridBagUtil.add(this, d_fracwid, 2, 5, 1, 1, 0, 0, 11, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab6, 2, 5, 1, 1, 0, 0, 11, 12, 0, 0.0, 0.0);
      d_fracwidCB.addActionListener(new OptionSwitcher(d_fracwidCB, lab6, d_fracwid,
          this));
      // A strut the width of the width field plus 12, with glue below, keeps the value column from
      // collapsing and takes up the spare space.
      GridBagUtil.add(this, Box.createHorizontalStrut(d_fracwid.getPreferredSize().width
          + 12), 2, 6, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0);
      GridBagUtil.add(this, Box.createGlue(), 2, 7, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0);
    }
  }

  /**
   * Listener shared by every Auto/Constant row. comp1 is the "Inherited"/"Multiple" label and
   * comp2 the value field; both sit in the same grid cell and only one is shown at a time.
   */
  private class OptionSwitcher implements ActionListener {
    private guiComboBox d_actor;
    private Component d_comp1, d_comp2;
    private Container d_parent;

    public OptionSwitcher(guiComboBox actor, Component comp1, Component comp2,
        Container parent) {
      d_actor = actor;
      d_comp1 = comp1;
      d_comp2 = comp2;
      d_parent = parent;
    }

    /**
     * The label is hidden on any pick. Auto hides the field and Constant shows it, and the parent
     * is then laid out again. Example: a "Multiple" row switched to Constant shows its field with
     * the preset 0.0.
     */
    public void actionPerformed(ActionEvent evt) {
      if (d_comp1 == null || d_comp2 == null) {
        return;
      }
      d_comp1.setVisible(false);
      if (d_actor.getSelectedIndex() == 0) {
        d_comp2.setVisible(false);
      } else if (d_actor.getSelectedIndex() == 1) {
        d_comp2.setVisible(true);
      }
      d_parent.validate();
    }
  }

  /**
   * Initial Conditions tab: Auto/Constant rows for pressure, temperature and gas saturation, plus
   * fracture versions when dual porosity is on. These values are read from the cells' own
   * attribute sets through localInit and autoInit, not from their materials.
   */
  private class InitCondPanel extends JPanel {
    private String[] cbStrs = { "Auto", "Constant" };

    private InitCondPanel() {
      setLayout(new GridBagLayout());
      Value temp;
      double val;
      val = 0.0;
      boolean useConst = false;
      // Same preset rule as the material rows, but local means defined on the cell attributes
      // themselves. Id 7 selects pressure in getConstValue.
      boolean localCond = localInit("TETRAD_P");
      boolean autoCond = autoInit("TETRAD_P");
      if (localCond) {
        useConst = false;
        temp = localEqual(7);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = localCond && useConst;
      d_pressureCB = new guiComboBox(cbStrs);
      d_pressure = new guiDoubleField(0.0);
      guiLabel lab = new guiLabel();
      if (useConst) {
        d_pressureCB.setSelectedIndex(1);
        d_pressure.setValue(val);
        lab.setVisible(false);
        d_pressure.setVisible(true);
      } else {
        d_pressureCB.setSelectedIndex(autoCond ? 0 : -1);
        lab.setText(autoCond ? "Inherited" : "Multiple");
        lab.setVisible(true);
        d_pressure.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Pressure:"), 0, 0, 1, 1, 12, 12, 6, 12);
      GridBagUtil.add(this, d_pressureCB, 1, 0, 1, 1, 12, 0, 5, 12);
      GridBagUtil.add(this, d_pressure, 2, 0, 1, 1, 12, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab, 2, 0, 1, 1, 12, 0, 5, 12, 0, 0.0, 0.0);
      d_pressureCB.addActionListener(new OptionSwitcher(d_pressureCB, lab, d_pressure,
          this));
      useConst = false;
      val = 0.0;
      // Temperature, id 8, same preset rule on the cell attributes.
      localCond = localInit("TETRAD_T");
      autoCond = autoInit("TETRAD_T");
      if (localCond) {
        useConst = false;
        temp = localEqual(8);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = localCond && useConst;
      d_temperatureCB = new guiComboBox(cbStrs);
      d_temperature = new guiDoubleField(0.0);
      guiLabel lab2 = new guiLabel();
      if (useConst) {
        d_temperatureCB.setSelectedIndex(1);
        d_temperature.setValue(val);
        lab2.setVisible(false);
        d_temperature.setVisible(true);
      } else {
        d_temperatureCB.setSelectedIndex(autoCond ? 0 : -1);
        lab2.setText(autoCond ? "Inherited" : "Multiple");
        lab2.setVisible(true);
        d_temperature.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Temperature:"), 0, 1, 1, 1, 0, 12, 6, 12);
      GridBagUtil.add(this, d_temperatureCB, 1, 1, 1, 1, 0, 0, 5, 12);
      GridBagUtil.add(this, d_temperature, 2, 1, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab2, 2, 1, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      d_temperatureCB.addActionListener(new OptionSwitcher(d_temperatureCB, lab2,
          d_temperature, this));
      useConst = false;
      val = 0.0;
      // Gas saturation, id 9, same preset rule.
      localCond = localInit("TETRAD_SG");
      autoCond = autoInit("TETRAD_SG");
      if (localCond) {
        useConst = false;
        temp = localEqual(9);
        if (temp != null) {
          val = temp.getValue();
          useConst = true;
        }
      }
      useConst = localCond && useConst;
      d_saturationCB = new guiComboBox(cbStrs);
      d_saturation = new guiDoubleField(0.0);
      guiLabel lab3 = new guiLabel();
      if (useConst) {
        d_saturationCB.setSelectedIndex(1);
        d_saturation.setValue(val);
        lab3.setVisible(false);
        d_saturation.setVisible(true);
      } else {
        d_saturationCB.setSelectedIndex(autoCond ? 0 : -1);
        lab3.setText(autoCond ? "Inherited" : "Multiple");
        lab3.setVisible(true);
        d_saturation.setVisible(false);
      }
      GridBagUtil.add(this, new guiLabel("Gas Saturation:"), 0, 2, 1, 1, 0, 12, 6, 12);
      GridBagUtil.add(this, d_saturationCB, 1, 2, 1, 1, 0, 0, 5, 12);
      GridBagUtil.add(this, d_saturation, 2, 2, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      GridBagUtil.add(this, lab3, 2, 2, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
      d_saturationCB.addActionListener(new OptionSwitcher(d_saturationCB, lab3,
          d_saturation, this));
      // Fracture rows are built only with dual porosity; without them their combos stay null and
      // doModal skips them under the same flag.
      if (d_dualPorosity) {
        useConst = false;
        val = 0.0;
        // Fracture pressure, id 19, same preset rule.
        localCond = localInit("TETRAD_PFR");
        autoCond = autoInit("TETRAD_PFR");
        if (localCond) {
          useConst = false;
          temp = localEqual(19);
          if (temp != null) {
            val = temp.getValue();
            useConst = true;
          }
        }
        useConst = localCond && useConst;
        d_pressureFrCB = new guiComboBox(cbStrs);
        d_pressureFr = new guiDoubleField(0.0);
        guiLabel lab11 = new guiLabel();
        if (useConst) {
          d_pressureFrCB.setSelectedIndex(1);
          d_pressureFr.setValue(val);
          lab11.setVisible(false);
          d_pressureFr.setVisible(true);
        } else {
          d_pressureFrCB.setSelectedIndex(autoCond ? 0 : -1);
          lab11.setText(autoCond ? "Inherited" : "Multiple");
          lab11.setVisible(true);
          d_pressureFr.setVisible(false);
        }
        GridBagUtil.add(this, new guiLabel("Pressure (fracture):"), 0, 3, 1, 1, 0, 12, 6, 12);
        GridBagUtil.add(this, d_pressureFrCB, 1, 3, 1, 1, 0, 0, 5, 12);
        GridBagUtil.add(this, d_pressureFr, 2, 3, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
        GridBagUtil.add(this, lab11, 2, 3, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
        d_pressureFrCB.addActionListener(new OptionSwitcher(d_pressureFrCB, lab11,
            d_pressureFr, this));
        useConst = false;
        val = 0.0;
        // Fracture temperature, id 20, same preset rule.
        localCond = localInit("TETRAD_TFR");
        autoCond = autoInit("TETRAD_TFR");
        if (localCond) {
          useConst = false;
          temp = localEqual(20);
          if (temp != null) {
            val = temp.getValue();
            useConst = true;
          }
        }
        useConst = localCond && useConst;
        d_temperatureFrCB = new guiComboBox(cbStrs);
        d_temperatureFr = new guiDoubleField(0.0);
        guiLabel lab12 = new guiLabel();
        if (useConst) {
          d_temperatureFrCB.setSelectedIndex(1);
          d_temperatureFr.setValue(val);
          lab12.setVisible(false);
          d_temperatureFr.setVisible(true);
        } else {
          d_temperatureFrCB.setSelectedIndex(autoCond ? 0 : -1);
          lab12.setText(autoCond ? "Inherited" : "Multiple");
          lab12.setVisible(true);
          d_temperatureFr.setVisible(false);
        }
        GridBagUtil.add(this, new guiLabel("Temperature (fracture):"), 0, 4, 1, 1, 0, 12, 6, 12);
        GridBagUtil.add(this, d_temperatureFrCB, 1, 4, 1, 1, 0, 0, 5, 12);
        GridBagUtil.add(this, d_temperatureFr, 2, 4, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
        GridBagUtil.add(this, lab12, 2, 4, 1, 1, 0, 0, 5, 12, 0, 0.0, 0.0);
        d_temperatureFrCB.addActionListener(new OptionSwitcher(d_temperatureFrCB, lab12,
            d_temperatureFr, this));
        useConst = false;
        val = 0.0;
        // Fracture saturation, id 21, same preset rule.
        localCond = localInit("TETRAD_SGFR");
        autoCond = autoInit("TETRAD_SGFR");
        if (localCond) {
          useConst = false;
          temp = localEqual(21);
          if (temp != null) {
            val = temp.getValue();
            useConst = true;
          }
        }
        useConst = localCond && useConst;
        d_saturationFrCB = new guiComboBox(cbStrs);
        d_saturationFr = new guiDoubleField(0.0);
        guiLabel lab13 = new guiLabel();
        if (useConst) {
          d_saturationFrCB.setSelectedIndex(1);
          d_saturationFr.setValue(val);
          lab13.setVisible(false);
          d_saturationFr.setVisible(true);
        } else {
          d_saturationFrCB.setSelectedIndex(autoCond ? 0 : -1);
          lab13.setText(autoCond ? "Inherited" : "Multiple");
          lab13.setVisible(true);
          d_saturationFr.setVisible(false);
        }
        GridBagUtil.add(this, new guiLabel("Gas Saturation (fracture):"), 0, 5, 1, 1, 0, 12, 12, 12);
        GridBagUtil.add(this, d_saturationFrCB, 1, 5, 1, 1, 0, 0, 11, 12);
        GridBagUtil.add(this, d_saturationFr, 2, 5, 1, 1, 0, 0, 11, 12, 0, 0.0, 0.0);
        GridBagUtil.add(this, lab13, 2, 5, 1, 1, 0, 0, 11, 12, 0, 0.0, 0.0);
        d_saturationFrCB.addActionListener(new OptionSwitcher(d_saturationFrCB, lab13,
            d_saturationFr, this));
      }
      // A strut sized from the saturation field keeps the value column wide whether or not the
      // fracture rows are present.
      GridBagUtil.add(this, Box.createHorizontalStrut(d_saturation.getPreferredSize().width
          + 12), 2, 6, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0);
      GridBagUtil.add(this, Box.createGlue(), 2, 7, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0);
    }
  }
}
