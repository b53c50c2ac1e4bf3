/*
 * Drives EditMultiCellDialogTetrad on cells of a small TETRAD grid and checks what its OK and
 * Cancel write to each cell. The dialog's controls are reached by reflection on its private
 * fields, and text is typed by replacing a field's content. Actions registered with Gui.onDialog
 * run once doModal shows the dialog. One test checks that the active flag, column top, porosity
 * and pressure reach every selected cell and no other. Another checks that the material choice
 * follows the model's materials, and the last that a non-numeric entry keeps the dialog open and
 * writes nothing.
 */
package obvalio.gui.grideditor;

import static obvalio.core.TetradConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import obvalio.Gui;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioOptions;
import obvalio.gui.TetradDoc;
import obvalio.legacy.grid.GridShiftZ;
import obvalio.legacy.nmt.AttributeSet;
import obvalio.legacy.value.ValueConst;

class EditMultiCellDialogTetradTest {
	/**
	 * getDeclaredField looks only at the object's own class, so a field declared in a superclass
	 * is not found and the test fails.
	 */
	private static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Types text over the field's content, as a user would. */
	private static void type(Object field, String text) {
		JTextField f = (JTextField) field;
		// Selecting all and replacing it overwrites the old content the way typing over it would.
		f.selectAll();
		f.replaceSelection(text);
	}

	@Test
	void okWritesActiveFlagTopRockPropertyAndInitialConditionToEveryCell() throws Exception {
		TetradDoc doc = (TetradDoc) Gui.edt(() -> new ObvaLio(ObvaLioOptions.TETRAD)).getDocument();
		// Two columns of one row, in layers 10 and 20 thick, give four cells: ids 1 and 2 on top,
		// 3 and 4 below.
		doc.createGrid(new double[] {0, 100, 200}, new double[] {0, 100}, 1000, new double[] {10, 20});
		GridShiftZ g = (GridShiftZ) doc.getLegacyGrid();
		AttributeSet a1 = g.getCell(1).getAttributes(), a2 = g.getCell(2).getAttributes();
		// Only cell 2 gets porosity 0.3, so the two selected cells differ and the porosity choice
		// starts with nothing selected.
		setPOR(getMaterial(a2), new ValueConst(0.3));
		Vector<Object> cells = new Vector<>(java.util.List.of(g.getCell(1), g.getCell(2)));
		EditMultiCellDialogTetrad dlg = Gui.edt(() -> new EditMultiCellDialogTetrad(null, cells, doc, 3));
		assertEquals(-1, ((JComboBox<?>) field(dlg, "d_porosityCB")).getSelectedIndex());
		Gui.onDialog(d -> {
			((JComboBox<?>) field(dlg, "d_active")).setSelectedIndex(1);
			type(field(dlg, "d_top"), "950");
			((JComboBox<?>) field(dlg, "d_porosityCB")).setSelectedIndex(1);
			type(field(dlg, "d_porosity"), "0.2");
			((JComboBox<?>) field(dlg, "d_pressureCB")).setSelectedIndex(1);
			type(field(dlg, "d_pressure"), "120");
			Gui.button(d, "OK").doClick();
		});
		assertTrue(Gui.edt(dlg::doModal));
		for (AttributeSet a : new AttributeSet[] {a1, a2}) {
			assertEquals(0, getACTIVE(a));
			assertEquals(0.2, getPOR(getMaterial(a)).getValue());
			assertEquals(120, getP(a).getValue());
		}
		// Raising the top to 950 moves the cell below with it. Cell 4's top, its centre less half
		// its thickness, is 950 + 10 = 960.
		assertEquals(950, g.getTop(1, 0));
		assertEquals(960, g.getCell(4).getX3() - g.getCell(4).getDZ() / 2);
		// Cell 3 was not selected and keeps the initial pressure of 100.
		assertEquals(100, getP(g.getCell(3).getAttributes()).getValue());
	}

	@Test
	void materialChoiceListsTheModelsMaterialsAndOkKeepsAnAssignedOne() throws Exception {
		TetradDoc doc = (TetradDoc) Gui.edt(() -> new ObvaLio(ObvaLioOptions.TETRAD)).getDocument();
		doc.createGrid(new double[] {0, 100, 200}, new double[] {0, 100}, 1000, new double[] {10});
		GridShiftZ g = (GridShiftZ) doc.getLegacyGrid();
		AttributeSet sand = new AttributeSet();
		sand.setAttribute(TETRAD_MatName, "Sand");
		getMaterials(doc.getLegacyAttrs()).add(sand);
		AttributeSet a1 = g.getCell(1).getAttributes(), a2 = g.getCell(2).getAttributes();
		// Cell 1's material takes Sand as its parent, and the dialog shows this as the chosen
		// material.
		getMaterial(a1).setParent(sand);

		EditMultiCellDialogTetrad dlg = Gui.edt(() -> new EditMultiCellDialogTetrad(null, new Vector<>(java.util.List.of(g.getCell(1))), doc));
		assertEquals("Sand", ((JComboBox<?>) field(dlg, "d_matCB")).getSelectedItem());
		Gui.clickLater("OK");
		assertTrue(Gui.edt(dlg::doModal));
		// OK with the choice unchanged keeps the very same Sand object as parent.
		assertSame(sand, getMaterial(a1).getParent());

		EditMultiCellDialogTetrad dlg2 = Gui.edt(() -> new EditMultiCellDialogTetrad(null, new Vector<>(java.util.List.of(g.getCell(2))), doc));
		Gui.onDialog(d -> {
			((JComboBox<?>) field(dlg2, "d_matCB")).setSelectedItem("Sand");
			Gui.button(d, "OK").doClick();
		});
		assertTrue(Gui.edt(dlg2::doModal));
		assertSame(sand, getMaterial(a2).getParent());
	}

	@Test
	void okRefusesAConstantThatIsNotANumberOnAnotherTab() throws Exception {
		TetradDoc doc = (TetradDoc) Gui.edt(() -> new ObvaLio(ObvaLioOptions.TETRAD)).getDocument();
		doc.createGrid(new double[] {0, 100, 200, 300}, new double[] {0, 100}, 1000, new double[] {10});
		GridShiftZ g = (GridShiftZ) doc.getLegacyGrid();
		Vector<Object> cells = new Vector<>(java.util.List.of(g.getCell(1), g.getCell(2), g.getCell(3)));
		EditMultiCellDialogTetrad dlg = Gui.edt(() -> new EditMultiCellDialogTetrad(null, cells, doc));
		java.util.List<Object> saw = new java.util.ArrayList<>();
		Gui.onDialog(d -> {
			((JComboBox<?>) field(dlg, "d_active")).setSelectedIndex(1);
			((JComboBox<?>) field(dlg, "d_pressureCB")).setSelectedIndex(1);
			// The pressure is on a different tab from the active choice. The refusal is read while
			// the action still runs, and the dialog must still be showing after it.
			type(field(dlg, "d_pressure"), "abc");
			saw.add(Gui.refusal(d));
			saw.add(d.isShowing());
			// Cancel closes the refused dialog, so doModal returns false.
			if (d.isShowing()) Gui.button(d, "Cancel").doClick();
		});
		assertFalse(Gui.edt(dlg::doModal));
		assertEquals(java.util.List.of("Enter a number: abc", true), saw);
		// The active choice made before the refusal was not written either.
		assertEquals(1, getACTIVE(g.getCell(1).getAttributes()), "nothing written");
	}
}
