/*
 * Edits one Value through a panel that pairs a combo box of value kinds with a CardLayout of
 * editor panels, one card per kind chosen by the type bits. setValue gives the value to every
 * editor, then selects the combo item that matches the value's class, and the ComboListener shows
 * that card. getValue asks the editor of the selected item. The function editors keep a whole
 * Value and change it through a modal EditValsDlg, converting between storage and display units
 * with tryGetValue. The file editor loads a mesh, offsets and rotates its points, and builds a
 * ValueContour2D from them.
 */
package obvalio.value;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import obvalio.gui.Intl;
import obvalio.gui.ObvaLio;
import obvalio.unitsystem.UnitSystem;
import obvalio.unitsystem.UnitType;
import obvalio.unitsystem.Units;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/** Edit a value using multiple methods:
 * - constant
 * - linear in x and y
 * - linear in x, y, and z
 * - read from file
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class EditValue extends guiPanel
{
	private static final Icon ICON_OPEN = new ImageIcon(ClassLoader.getSystemResource("thunderheadeng/gui/graphics/Open16.gif"));
	
	// Bit flags that the constructor's type argument combines with OR. For example, TYPE_CONST |
	// TYPE_CONTOUR2D = 9 builds a constant editor and a file editor, in that order.
	public static final int TYPE_CONST = 1;
	public static final int TYPE_LINEAR2D = 2;
	public static final int TYPE_LINEAR3D = 4;
	public static final int TYPE_CONTOUR2D = 8;
	
	public static final String STR_CONST = "Constant";//Translate if editing
	// STR_LINEAR2D and STR_LINEAR3D hold the same text. So when both bits are set, the two
	// function editors share one map key and one card name, and the map keeps the editor added
	// last.
	public static final String STR_LINEAR2D = "Function";//Translate if editing
	public static final String STR_LINEAR3D = "Function";//Translate if editing
	public static final String STR_CONTOUR2D = "From File";//Translate if editing
	
	private guiComboBox d_cbValueType; // cannot be null.  Showing an item indicates a specific value.  Showing nothing indicates multiple different values are selected
	// Maps each combo item string to its editor. The same strings are the CardLayout card names,
	// so one string selects both the editor and its card.
	private Map<String, AValueEditor> d_editorMap; //HashMap<String,AValueEditor>
	private guiPanel d_cardsPanel;
	// Attached only while the drop-down list is open. Programmatic selections made in setValue
	// therefore never open an editing dialog.
	private ItemListener d_cbEditValueList; //allow removing the listener
	private String d_varName;
	
	public EditValue(final String varName, int type, final IUnitSrc storageUnitSrc, Unit storageUnit)
	{
		d_varName = varName;
		d_editorMap = new HashMap();
		d_cardsPanel = new guiPanel(new CardLayout());
		
		// The order of items in the combo box follows the order of the flag checks below.
		List options = new ArrayList(); //ArrayList<String>
		
		if ((type & TYPE_CONST) != 0)
			addEditor(STR_CONST, new ValueEditorConst(storageUnitSrc, storageUnit), options);
		
		if ((type & TYPE_LINEAR2D) != 0)
			addEditor(STR_LINEAR2D, new ValueEditorLinear2d(varName, storageUnitSrc, storageUnit), options);
		
		if ((type & TYPE_LINEAR3D) != 0)
			addEditor(STR_LINEAR3D, new ValueEditorLinear3d(varName, storageUnitSrc, storageUnit), options);
		
		if ((type & TYPE_CONTOUR2D) != 0)
			addEditor(STR_CONTOUR2D, new ValueEditorContour2d(), options);
		
		// If type has none of the four bits, options is empty and options.get(0) below throws
		// IndexOutOfBoundsException.
		d_cbValueType = new guiComboBox(options);
		d_cbValueType.setRenderer(new ComboRenderer());
		// Sizes the combo box so that the "<multiple>" text drawn for a null selection fits.
		d_cbValueType.setPrototypeDisplayValue("<multiple>M");
		// Registered before the first selection, so that selection already brings up the matching
		// card.
		d_cbValueType.addItemListener(new ComboListener());
		d_cbValueType.setSelectedItem(options.get(0));
		
		//listens for combo box item selection changes, but only acts on actual item selection
		//i.e., does nothing when the drop-down list gets opened/closed/highlighted/canceled
		d_cbEditValueList = new ItemListener()
		{
			// A user who picks an item from the open list starts that editor's editValue. Picking
			// a function kind opens its dialog and picking the file kind opens the file chooser;
			// the constant editor does nothing.
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
					getCurrentEditor().editValue();
			}
		};
		d_cbValueType.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				// Removal happens only when the list closes, so a selection made by clicking in
				// the open list still reaches the listener.
				d_cbValueType.removeItemListener(d_cbEditValueList); //stop listening once the drop-down list closes
			}
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				d_cbValueType.addItemListener(d_cbEditValueList); //listen while the drop-down list is open
			}
		});
		
		GridBagHelper gbh = new GridBagHelper(this);
		gbh.addRow(new Object[]{ d_cbValueType,d_cardsPanel,1.,0});
		gbh.finalizeRows();
	}
	
	/** Get name of the variable being edited (x,y,z, temperature, etc. NOT the
	 * name of a variable assigned to the value, if any) */
	public String getVarName()
	{
		return d_varName;
	}
	
	// Registers the editor under type in three places: the lookup map, the card panel, and the
	// combo item list.
	private void addEditor(String type, AValueEditor editor, List items)
	{
		d_editorMap.put(type, editor);
		d_cardsPanel.add(editor, type);
		items.add(type);
	}
	
	// A null name hides the whole card area; this is the state used when several different values
	// are selected.
	public void setCurrentEditor(String editor)
	{
		if (editor != null)
		{
			d_cardsPanel.setVisible(true);
			((CardLayout)d_cardsPanel.getLayout()).show(d_cardsPanel, editor);
		}
		else
			d_cardsPanel.setVisible(false);
	}
	
	// Returns null when nothing is selected, because the map has no null key.
	public AValueEditor getCurrentEditor()
	{
		return d_editorMap.get(d_cbValueType.getSelectedItem());
	}
	
	// A null value stands for a selection of several different values. It clears the combo box,
	// which the renderer then shows as "<multiple>", and hides the editors.
	public void setValue(Value val)
	{
		if (val == null)
		{
			d_cbValueType.setSelectedItem(null);
			setCurrentEditor(null);
			return;
		}
		
		// Every editor gets the value, not just the matching one, so switching kinds later starts
		// from it. For example, a linear editor given a ValueConst of 300 shows A = 300 with zero
		// slopes.
		for (AValueEditor valueEditor : d_editorMap.values())
			valueEditor.setValue(val);
		
		// A value of none of these four classes leaves the previous combo selection in place.
		if (val instanceof ValueConst)
			d_cbValueType.setSelectedItem(STR_CONST);
		else if (val instanceof ValueLinear2D)
			d_cbValueType.setSelectedItem(STR_LINEAR2D);
		else if (val instanceof ValueLinear3D)
			d_cbValueType.setSelectedItem(STR_LINEAR3D);
		else if (val instanceof ValueContour2D)
			d_cbValueType.setSelectedItem(STR_CONTOUR2D);
		
		setCurrentEditor((String)d_cbValueType.getSelectedItem());
	}
	
	public Value getValue()
	{
		// An index of -1 means no selection, the "<multiple>" state, so null is returned rather
		// than calling into a null editor.
		return ((d_cbValueType.getSelectedIndex() == -1) ? null : getCurrentEditor().getValue());
	}
	
	private class ComboListener implements ItemListener
	{
		@Override
		public void itemStateChanged(ItemEvent e)
		{
			if (e.getStateChange() == ItemEvent.SELECTED)
				setCurrentEditor((String)e.getItem());
		}
	}
	
	//Need custom renderer to show null properly in the combo box popups
	private class ComboRenderer extends DefaultListCellRenderer
	{
		/**
		 * DefaultListCellRenderer is itself the label, so the call to super configures this
		 * component and this is what is returned.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			//null value indicates multiple different values are selected
			if (value != null)
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			else
				super.getListCellRendererComponent(list, "<html><i>&lt;multiple&gt;</i>", index, isSelected, cellHasFocus);
			return this;
		}
	}
	
	/** Base class for components that edit values. */
	private static abstract class AValueEditor extends guiPanel
	{
		public abstract void setValue(Value val);
		public abstract Value getValue();
		public abstract void editValue();
	}
	
	/** Value editor for constants */
	private static class ValueEditorConst extends AValueEditor
	{
		/**
		 * Shows the value in the display units given by storageUnitSrc; d_storageUnit is the unit
		 * in which Value numbers are stored.
		 */
		private ValueField<UnitDouble> d_fld; //Eg., temperature value field
		private final Unit d_storageUnit;
		
		public  ValueEditorConst(IUnitSrc storageUnitSrc, Unit storageUnit)
		{
			d_fld = ValueFields.udFld(storageUnitSrc);
			d_storageUnit = storageUnit;
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addRow(new Object[]{ d_fld,0});
			gbh.finalizeRows();
		}
		
		public void setValue(Value val)
		{
			// The raw number is read as being in the storage unit; the field then converts it for
			// display.
			d_fld.setValue(new UnitDouble(val.getValue(), d_storageUnit));
		}
		
		public Value getValue()
		{
			// Converts the field's value back to the storage unit before wrapping it, so
			// ValueConst always holds storage-unit numbers.
			return new ValueConst(((UnitDouble)d_fld.getValue()).get(d_storageUnit));
		}
		
		/**
		 * A constant is edited in place in its field, so choosing it from the list opens nothing.
		 */
		public void editValue()
		{
		}
	}
	
	/** Value editor for functions linear in x and y. */
	private static class ValueEditorLinear2d extends AValueEditor
	{
		private final String d_varName;
		private final HTMLBtn d_btn;
		private Value d_value;
		private final IUnitSrc d_type;
		/**
		 * Display unit per display length. For example, with °F shown and feet as the length unit,
		 * the slopes are shown in °F/ft, while d_perLenUnit stays storage unit / Units.LENGTH.
		 */
		private final IUnitSrc d_perLenDispType; //can have multiple units of display. storage unit is fixed. 
		private final Unit d_storageUnit;
		private final Unit d_perLenUnit;
		
		public ValueEditorLinear2d(String varName, IUnitSrc dType, Unit dUnit)
		{
			d_varName = varName;
			d_storageUnit = dUnit;
			d_perLenUnit = dUnit.divide(Units.LENGTH);
			IUnitSrc src = UnitSystem.source(UnitType.LENGTH);
			d_perLenDispType = new ConstantUnitSrc(dType.getUnit().divide(src.getUnit()));
			d_type = dType;
			
			d_btn = new HTMLBtn("");
			d_btn.setWrapEnabled(false);
			d_btn.setPreferredWidth(150);
			d_btn.addActionListener(ev -> editValue());
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addFilledRow(d_btn);
			gbh.finalizeRows();
		}
		
		protected void updateBtnText()
		{
			UnitDouble[] udArr = getValues(d_value);
			EditValue.updateFuncBtn(d_btn, udArr, d_type, d_perLenDispType, "x", "y");
		}
		
		/**
		 * Turns a stored value into the dialog's display values: constant, then x slope, then y
		 * slope. A value that is not a ValueLinear2D becomes its getValue() constant with zero
		 * slopes. val must not be null, so setValue has to run before editValue or updateBtnText.
		 */
		protected UnitDouble[] getValues(Value val)
		{
			double f0, fx=0, fy=0;
			
			if (val instanceof ValueLinear2D)
			{
				f0 = ((ValueLinear2D)val).getConstant();
				fx = ((ValueLinear2D)val).getSlopeX();
				fy = ((ValueLinear2D)val).getSlopeY();
			}
			else
			{
				f0 = val.getValue();
			}
			
			UnitDouble udF0 = new UnitDouble(f0, d_storageUnit);
			UnitDouble udFx = new UnitDouble(fx, d_perLenUnit);
			UnitDouble udFy = new UnitDouble(fy, d_perLenUnit);
			
			f0 = udF0.get(d_type.getUnit());
			// Slopes go through tryGetValue rather than get, because converting per-length
			// temperature units can fail directly and then needs the numerator and denominator
			// converted separately.
			fx = EditValue.tryGetValue(udFx, d_perLenDispType.getUnit());
			fy = EditValue.tryGetValue(udFy, d_perLenDispType.getUnit());
			
			UnitDouble[] udArr = new UnitDouble[]{
				new UnitDouble(f0, d_type.getUnit()),
				new UnitDouble(fx, d_perLenDispType.getUnit()),
				new UnitDouble(fy, d_perLenDispType.getUnit()),
			};
			
			return udArr;
		}
		
		public void setValue(Value val)
		{
			d_value = val;
			updateBtnText();
		}
		
		public Value getValue()
		{
			return d_value;
		}
		
		public void editValue()
		{
			// Deferred so that the modal dialog opens after the current event, such as the combo
			// selection, has finished.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					final String header;
					final String[] labels;
					final IUnitSrc[] types;
					
					{ //formula, labels and field units for the dialog
						
						String fx = "<i>x</i>";
						String fy = "<i>y</i>";
						
						header = String.format("<html>%s = A + B%s + C%s", d_varName, fx, fy);
						labels = new String[]{ "A:", "B:", "C:" };
						types = new IUnitSrc[]{ d_type, d_perLenDispType, d_perLenDispType };
					}
					
					final EditValsDlg dlg = new EditValsDlg(SwingUtilities.getWindowAncestor(EditValue.ValueEditorLinear2d.this), header, labels, types);
					
					//fill the dialog with the current values
					dlg.setValues(EditValue.ValueEditorLinear2d.this.getValues(d_value)); 
					// Only a result of OK replaces the value. Any other result leaves d_value and
					// the modified flag unchanged.
					if (dlg.doModal() == guiDialog.OK)
					{
						Value result = null;
						UnitDouble[] udArr = dlg.getValues();
						
						{ //Make result
							
							// Converts the entries back from display units to storage units, the
							// same units getValues started from.
							double a = EditValue.tryGetValue(udArr[0], d_storageUnit);
							double b = EditValue.tryGetValue(udArr[1], d_perLenUnit);
							double c = EditValue.tryGetValue(udArr[2], d_perLenUnit);
							
							//Create new ValueLinear2D
							result = new ValueLinear2D(a, b, c);
						}
						
						d_value = result;
						updateBtnText();
						// Marks the editor as changed only here, on OK. Setting a value through
						// setValue does not mark it.
						setModified(true);
					}
				}
			});
		}
		
		/**
		 * Kept in addition to the base flag; isModified reports true if either one is set.
		 */
		private boolean d_modified = false;
		
		@Override
		public boolean isModified()
		{
			return d_modified || super.isModified();
		}
		
		@Override
		public void setModified(boolean modified)
		{
			d_modified = modified;
			super.setModified(modified);
		}
	}
	
	/** Value editor for functions f = A + Bx + Cy + Dz. */
	private static class ValueEditorLinear3d extends AValueEditor
	{
		private final String d_varName;
		private final HTMLBtn d_btn;
		private Value d_value;
		private final IUnitSrc d_type;
		private final IUnitSrc d_perLenDispType; //can have multiple units of display. storage unit is fixed. 
		private final Unit d_storageUnit;
		private final Unit d_perLenUnit;
		
		public ValueEditorLinear3d(String varName, IUnitSrc dType, Unit dUnit)
		{
			d_varName = varName;
			d_storageUnit = dUnit;
			d_perLenUnit = dUnit.divide(Units.LENGTH);
			IUnitSrc src = UnitSystem.source(UnitType.LENGTH);
			d_perLenDispType = new ConstantUnitSrc(dType.getUnit().divide(src.getUnit()));
			d_type = dType;
			
			d_btn = new HTMLBtn("");
			d_btn.setWrapEnabled(false);
			d_btn.setPreferredWidth(150);
			d_btn.addActionListener(ev -> editValue());
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addFilledRow(d_btn);
			gbh.finalizeRows();
		}
		
		protected void updateBtnText()
		{
			UnitDouble[] udArr = getValues(d_value);
			EditValue.updateFuncBtn(d_btn, udArr, d_type, d_perLenDispType, "x", "y", "z");
		}
		
		//No corresponding setValues(...)
		protected UnitDouble[] getValues(Value val)
		{
			// Same conversion as the 2D editor, with a fourth entry for the z slope. A value that
			// is not a ValueLinear3D becomes a constant with all three slopes zero.
			double f0, fx=0, fy=0, fz=0;
			
			if (val instanceof ValueLinear3D)
			{
				f0 = ((ValueLinear3D)val).getConstant();
				fx = ((ValueLinear3D)val).getSlopeX();
				fy = ((ValueLinear3D)val).getSlopeY();
				fz = ((ValueLinear3D)val).getSlopeZ();
			}
			else
			{
				f0 = val.getValue();
			}
			
			UnitDouble udF0 = new UnitDouble(f0, d_storageUnit);
			UnitDouble udFx = new UnitDouble(fx, d_perLenUnit);
			UnitDouble udFy = new UnitDouble(fy, d_perLenUnit);
			UnitDouble udFz = new UnitDouble(fz, d_perLenUnit);
			
			f0 = udF0.get(d_type.getUnit());
			fx = EditValue.tryGetValue(udFx, d_perLenDispType.getUnit());
			fy = EditValue.tryGetValue(udFy, d_perLenDispType.getUnit());
			fz = EditValue.tryGetValue(udFz, d_perLenDispType.getUnit());
			
			UnitDouble[] udArr = new UnitDouble[]{
				new UnitDouble(f0, d_type.getUnit()),
				new UnitDouble(fx, d_perLenDispType.getUnit()),
				new UnitDouble(fy, d_perLenDispType.getUnit()),
				new UnitDouble(fz, d_perLenDispType.getUnit()),
			};
			
			return udArr;
		}
		
		public void setValue(Value val)
		{
			d_value = val;
			updateBtnText();
		}
		
		public Value getValue()
		{
			return d_value;
		}
		
		public void editValue()
		{
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					final String header;
					final String[] labels;
					final IUnitSrc[] types;
					
					{ //formula, labels and field units for the dialog
						
						String fx = "<i>x</i>";
						String fy = "<i>y</i>";
						String fz = "<i>z</i>";
						
						header = String.format("<html>%s = A + B%s + C%s + D%s", d_varName, fx, fy, fz);
						labels = new String[]{ "A:", "B:", "C:", "D:" };
						types = new IUnitSrc[]{ d_type, d_perLenDispType, d_perLenDispType, d_perLenDispType };
					}
					
					final EditValsDlg dlg = new EditValsDlg(SwingUtilities.getWindowAncestor(EditValue.ValueEditorLinear3d.this), header, labels, types);
					
					//fill the dialog with the current values
					dlg.setValues(EditValue.ValueEditorLinear3d.this.getValues(d_value)); 
					if (dlg.doModal() == guiDialog.OK)
					{
						Value result = null;
						UnitDouble[] udArr = dlg.getValues();
						
						{ //Make result
							
							double a = EditValue.tryGetValue(udArr[0], d_storageUnit);
							double b = EditValue.tryGetValue(udArr[1], d_perLenUnit);
							double c = EditValue.tryGetValue(udArr[2], d_perLenUnit);
							double d = EditValue.tryGetValue(udArr[3], d_perLenUnit);
							
							//Create new ValueLinear3D
							result = new ValueLinear3D(a, b, c, d);
						}
						
						d_value = result;
						updateBtnText();
						setModified(true);
						
						// Besides marking itself modified, this editor passes itself to touch on
						// the object getComm returns; the 2D editor does not take this step.
						EditValue.ValueEditorLinear3d.this.getComm().touch(EditValue.ValueEditorLinear3d.this);
					}
				}
			});
		}
		
		private boolean d_modified = false;
		
		@Override
		public boolean isModified()
		{
			return d_modified || super.isModified();
		}
		
		@Override
		public void setModified(boolean modified)
		{
			d_modified = modified;
			super.setModified(modified);
		}
	}
	
	//Converts ud to the given unit; if direct conversion fails, converts the numerator and denominator of "a/b" units separately
	private static double tryGetValue(UnitDouble ud, Unit type)
	{
		// The fallback splits both unit strings at "/". It converts the denominators with the
		// library converter, and scales the numerators only for a Celsius–Fahrenheit pair.
		double val = 0.;
		
		try
		{
			val = ud.get(type);
		}
		catch (ConversionException ex)
		{
			Unit ud1 = ud.getUnit();
			
			// Only quotient units such as "°C/m" can be handled by the fallback; anything else
			// rethrows the original exception.
			if( !ud1.toString().contains("/") || !type.toString().contains("/") )
				throw ex;
			
			String[] s1 = ud1.toString().split("/");
			String[] s2 = type.toString().split("/");
			
			double factor = 1.;
			Unit u1 = Unit.valueOf(s1[0]);
			Unit u2 = Unit.valueOf(s2[0]);
			
			if( u1.equals(SI.CELSIUS)    && u2.equals(NonSI.FAHRENHEIT) )
			{
				// The factor is the size of one degree, not a point on the scale. 2 °C is 35.6 °F
				// and 1 °C is 33.8 °F, so the factor is 1.8. Any other numerator pair keeps a
				// factor of 1.
				factor = new UnitDouble(2., SI.CELSIUS).convert(NonSI.FAHRENHEIT).diff(new UnitDouble(1., SI.CELSIUS)).getRawValue();
			}
			else if( u1.equals(NonSI.FAHRENHEIT) && u2.equals(SI.CELSIUS)       )
				factor = new UnitDouble(2., NonSI.FAHRENHEIT).convert(SI.CELSIUS).diff(new UnitDouble(1., NonSI.FAHRENHEIT)).getRawValue();
			
			// dim is how many target denominator units make one source denominator unit. For
			// example, 1 °C/m to °F/ft gives 1 × 1.8 / 3.2808 ≈ 0.549 °F/ft.
			double dim = Unit.valueOf(s1[1]).getConverterTo(Unit.valueOf(s2[1])).convert(1.);
			double raw = ud.getRawValue() * factor;
			
			val = raw / dim;
		}
		
		return val;
	}
	
	
	// Builds the button text from the display values: a constant term, then one term per slope,
	// each followed by its variable name in italics.
	private static void updateFuncBtn(HTMLBtn btn, UnitDouble[] udArr, IUnitSrc outType, IUnitSrc tempPerLenDispType, String... perLenVars)
	{
		//one variable name per term after the constant
		assert( perLenVars.length == udArr.length-1 );
		
		double fx;
		
		Unit perLenUnit = tempPerLenDispType.getUnit();
		StringBuilder sb = new StringBuilder();
		
		// A zero constant is left out, so A = 0, B = 1, C = 2 reads as x + 2y.
		if( udArr[0].getValue(outType.getUnit()) != 0.)
			sb.append(Global.format(udArr[0]));
		
		for( int i = 1; i < udArr.length; i++ )
		{
			UnitDouble ud = udArr[i];
			String varName = perLenVars[i-1];
			fx = EditValue.tryGetValue(ud, perLenUnit);
			
			// Zero slopes are dropped, and a slope of exactly 1 shows only the variable.
			if( fx == 0. ) continue;
			
			if( sb.length() != 0 )
				sb.append(" + ");
			
			if( fx != 1. )
				sb.append((Global.format(fx)));
			
			sb.append("<i>"+varName+"</i>");
		}
		
		// When every term is zero, the formatted constant is shown so the button is never empty.
		if( sb.length() == 0 )
			sb.append(Global.format(udArr[0]));
		
		btn.setText(sb.toString());
		// The "<html>" prefix makes the tooltip render the italic variable tags.
		btn.setToolTipText("<html>"+sb);
	}
	
	//List of UnitDouble fields with specified names, in specified order 
	//Different display units possible
	private static class EditValsDlg extends guiDialog
	{
		/**
		 * Fields hold values in their own display units; the caller converts them to storage units
		 * after OK.
		 */
		private final ValueField<UnitDouble>[] d_flds;
		
		public EditValsDlg(Window parent, String formula, String[] labels, IUnitSrc[] types)
		{
			super(parent, Intl.intl("Edit Function"), OK | CANCEL);
			
			//--one ValueField per type
			d_flds = new ValueField[types.length];
			// There is one field per entry in types. labels must have no more entries than types,
			// and setValues needs at least as many values as there are fields.
			for( int i = 0; i < d_flds.length; i++ )
				d_flds[i] = ValueFields.udFld(types[i]);
			
			//--formula label
			guiLabel htm = new guiLabel(formula);
			
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addFilledRow(htm);
			
			//--labels and ValueFields (may have selectable types)
			for( int i = 0; i < labels.length; i++ )
				gb.addRow(new Object[]{ labels[i],d_flds[i],0}); //--label, field
			
			gb.finalizeRows();
		}
		
		/**
		 * Returns the entries in field order, in the units each field currently shows.
		 */
		public UnitDouble[] getValues()
		{
			UnitDouble[] udArr = new UnitDouble[d_flds.length];
			
			for( int i = 0; i < d_flds.length; i++ )
				udArr[i] = (UnitDouble)d_flds[i].getValue();
			
			return udArr;
		}
		
		public void setValues(UnitDouble... udArr)
		{
			for( int i = 0; i < d_flds.length; i++ )
				d_flds[i].setValue(udArr[i]);
		}
	}
	
	private static class ValueEditorContour2d extends AValueEditor implements ActionListener
	{
		/**
		 * Read-only; it shows the loaded value's text or "not loaded", and validateData checks for
		 * that text.
		 */
		private guiTextField d_fld = new guiTextField();
		private ValueContour2D d_value;
		
		public ValueEditorContour2d()
		{
			d_fld.setEditable(false);
			Dimension d = d_fld.getPreferredSize();
			// Twice the default width, so longer file paths stay visible.
			d_fld.setPreferredSize(new Dimension(2*d.width, d.height));
			
			JButton btn = new JButton(ICON_OPEN);
			btn.setMargin(new Insets(0, 2, 0,2));
			d = btn.getPreferredSize();
			// Two pixels taller than the text field so the icon button lines up with it.
			btn.setPreferredSize(new Dimension(d.width, d_fld.getPreferredSize().height+2));
			btn.addActionListener(this);
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addRow(new Object[]{ d_fld,1.,btn,0});
			gbh.finalizeRows();
			
			// Starts in the "not loaded" state, which fails validation until a file is loaded.
			updateValue(null);
		}
		
		public void updateValue(Value val)
		{
			if (val != null)
			{
				assert(val instanceof ValueContour2D);
				d_fld.setEnabled(true);
				d_fld.setText(val.toString());
			}
			else
			{
				d_fld.setEnabled(false);
				d_fld.setText("not loaded"); 
			}
		}
		
		/**
		 * Any value that is not a ValueContour2D clears this editor. Every call, including the
		 * ones made by EditValue.setValue, marks the editor modified.
		 */
		public void setValue(Value val)
		{
			if (val instanceof ValueContour2D)
			{
				updateValue(val);
				d_value = (ValueContour2D)val;
			}
			else
			{
				updateValue(null);
				d_value = null;
			}
			setModified(true);
		}
		
		public boolean validateData(boolean showMessages, boolean focusOnError)
		{
			if (!super.validateData(showMessages, focusOnError))
				return false;
			
			if (d_fld.getText().equals("not loaded"))
			{
				if (showMessages)
					guiDialog.showInvalidEntryMessage(this, "Unable to load file. Specify a valid directory path.");
				return false;
			}
			
			return true;
		}
		
		public Value getValue()
		{
			return d_value;
		}
		
		//Combines multiple filters into one
		private FileFilter createAllTypesFilter(ExampleFileFilter... filters)
		{
			ExampleFileFilter allTypesFilter = new ExampleFileFilter();
			allTypesFilter.setDescription("All supported types");
			
			for (ExampleFileFilter filt : filters)
			{
				String[] fltr = filt.getFilters();
				for (int i = 0; i < fltr.length; ++i)
					allTypesFilter.addExtension(fltr[i]);
			}
			
			return allTypesFilter;
		}
		
		/** Select a file to load. */
		public void actionPerformed(ActionEvent ev)
		{
			editValue();
		}
		
		public void editValue()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// The try/finally restores the cursor even when edit throws, for example when
					// the file type cannot be determined.
					beginWaitCursor(true);
					try
					{ edit();	}
					finally
					{ endWaitCursor(); }
				}
			});
		}
		
		private void edit()
		{
			FilenameManager fnm = ObvaLio.instance().getFilenameManager();
			Loaders.MeshInputGenerator xyzMig = new Loaders.XyzMig();
			Loaders.MeshInputGenerator contourMig = new Loaders.ContourMig();
			Loaders.MeshInputGenerator dxfMig = new Loaders.DxfMig();
			
			guiFileChooser fileChooser = fnm.getFileChooser();
			FileFilter allFilter = createAllTypesFilter((ExampleFileFilter)contourMig.getFileFilter(),  (ExampleFileFilter)dxfMig.getFileFilter(), (ExampleFileFilter)xyzMig.getFileFilter());
			
			//add file filters
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.addChoosableFileFilter(allFilter);
			fileChooser.addChoosableFileFilter(contourMig.getFileFilter());
			fileChooser.addChoosableFileFilter(dxfMig.getFileFilter());
			fileChooser.addChoosableFileFilter(xyzMig.getFileFilter());
			fileChooser.setFileFilter(allFilter);
			
			//make accessory panel for geometry file chooser with offset and rotation parameters
			GfcOffset offsetParams = new GfcOffset();
			GfcRotation rotationParams = new GfcRotation();
			
			guiPanel accessory = new guiPanel();
			accessory.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
			new GridBagHelper(accessory)
					.addFilledRow(rotationParams)
					.addFilledRow(offsetParams)
					.finalizeRows();
			fileChooser.setAccessory(accessory);
			
			int ret;
			Window dlgParent = SwingUtilities.getWindowAncestor(this);
			
			// Opens the chooser again whenever the user approves but the offset or rotation fields
			// do not validate; cancelling leaves the loop at once.
			while (true)
			{
				ret = fileChooser.showOpenDialog(dlgParent);
				if (ret == guiFileChooser.APPROVE_OPTION && (!accessory.validateData(true, true)))
					continue;
				break;
			}
			
			if (ret != guiFileChooser.APPROVE_OPTION)
				return;
			
			Tuple3d offset = offsetParams.getValue();
			double rotAngle = rotationParams.getRotationAngle();
			
			fileChooser.setAccessory(null);
			File f = fileChooser.getSelectedFile();
			
			// The filters are tested in the order xyz, contour, dxf, and the first one that
			// accepts the file picks the loader.
			Loaders.MeshSpec[] mss;
			if (((ExampleFileFilter)xyzMig.getFileFilter()).accept(f))
				mss = xyzMig.getMeshSpecs(f.getPath());
			else if (((ExampleFileFilter)contourMig.getFileFilter()).accept(f))
				mss = contourMig.getMeshSpecs(f.getPath());
			else if (((ExampleFileFilter)dxfMig.getFileFilter()).accept(f))
				mss = dxfMig.getMeshSpecs(f.getPath());
			else
				throw new IllegalArgumentException("Unable to determine file type.");
			
			if (mss == null || mss.length == 0)
			{
				guiDialog.showInvalidEntryMessage(dlgParent, "Unknown Error: No data loaded.");
				return;
			}
			// Only the first mesh spec is used; any others are ignored.
			Loaders.MeshSpec ms = mss[0];
			
			// Matrices multiply left to right, so points are moved to the bounding-box centre,
			// rotated about z, moved back, and then offset. For example, with centre (10, 0) and
			// 90°, point (11, 0, 5) becomes (1, 0, 5), then (0, 1, 5), then (10, 1, 5), plus the
			// offset.
			Matrix4d m = new Matrix4d();
			m.setIdentity();
			m.mul(Util.translateMat(offset.x, offset.y, offset.z));
			if (rotAngle != 0)
			{
				AABox mbox = new AABox(ms.points);
				Point3d mctr = mbox.getCenter();
				m.mul(Util.translateMat(mctr.x, mctr.y, mctr.z));
				m.mul(Util.rotMat(0, 0, 1, rotAngle));
				m.mul(Util.translateMat(-mctr.x, -mctr.y, -mctr.z));
			}
			
			// Each transformed point keeps x and y as its position and uses z as the value at that
			// position.
			Point2d[] xyPnts = new Point2d[ms.points.length];
			double[] vals = new double[ms.points.length];
			for (int i = 0; i < xyPnts.length; i++)
			{
				Point3d p = Util3D.xform(m, ms.points[i]);
				xyPnts[i] = new Point2d(p.x, p.y);
				vals[i] = p.z;
			}
			
			// The absolute path is stored so the value does not depend on the current directory.
			ValueContour2D val = new ValueContour2D(f.getAbsolutePath(), xyPnts, ms.tris, vals);
			
			setValue(val);
		}
	}
	
	private static class GfcOffset extends guiPanel
	{
		private ValueField<UnitDouble> d_fldX;
		private ValueField<UnitDouble> d_fldY;
		private ValueField<UnitDouble> d_fldZ;
		
		public GfcOffset()
		{
			// Display units follow the unit system's length setting, while the defaults are 0 m.
			IUnitSrc disp = UnitSystem.source(UnitType.LENGTH, false);
			d_fldX = ValueFields.udFld(Units.ud(0.,SI.METER), disp);
			d_fldY = ValueFields.udFld(Units.ud(0.,SI.METER), disp);
			d_fldZ = ValueFields.udFld(Units.ud(0.,SI.METER), disp);
			
			new GridBagHelper(this)
				.addRow(Intl.intl("Offset:"))
				.indent()
				.addRow(Intl.intl("x:"), d_fldX,1.,0)
				.addRow(Intl.intl("y:"), d_fldY,1.,0)
				.addRow(Intl.intl("z:"), d_fldZ,1.,0)
				.finalizeRows();
		}
		
		/**
		 * Converts each field to Units.LENGTH, the length unit the mesh points are assumed to use.
		 */
		public Tuple3d getValue()
		{
			return new Point3d(
				((UnitDouble)d_fldX.getValue()).getValue(Units.LENGTH),
				((UnitDouble)d_fldY.getValue()).getValue(Units.LENGTH),
				((UnitDouble)d_fldZ.getValue()).getValue(Units.LENGTH));
		}
	}
	
	private static class GfcRotation extends guiPanel
	{
		private ValueField<UnitDouble> d_angleFld = ValueFields.udFld(Units.ud(0., NonSI.DEGREE_ANGLE), UnitSystem.source(UnitType.ANGLE, false));
		
		public GfcRotation()
		{
			guiLabel lblAngle = new guiLabel(Intl.intl("Angle:"));
			lblAngle.setToolTipText("<html>" + Intl.intl("The CCW rotation angle about the Z axis, centered at the midpoint<br>of the data's bounding box."));
			
			new GridBagHelper(this)
					.addRow(Intl.intl("Rotation:"))
					.addIdentRow(lblAngle, d_angleFld, 1., 0)
					.finalizeRows();
		}
		
		/**
		 * Returns radians, which is the form passed to Util.rotMat, whatever angle unit the field
		 * shows.
		 */
		public double getRotationAngle()
		{
			return ((UnitDouble)d_angleFld.getValue()).getValue(SI.RADIAN);
		}
	}

}
