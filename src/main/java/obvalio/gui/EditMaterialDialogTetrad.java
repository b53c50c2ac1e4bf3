/*
 * Edits a working copy of the material list. Each Entry holds a material's name and property
 * texts, and the list and the right-hand fields show one entry at a time; store copies the fields
 * back before the shown entry changes. validateData checks each entry's name and shown properties.
 * apply then drops materials no longer listed, repoints grid cells that used them, creates sets
 * for new entries, and writes names and values into every set.
 */
package obvalio.gui;

import static obvalio.core.TetradConstants.*;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import obvalio.legacy.grid.GridRect;
import obvalio.legacy.nmt.AttributeSet;
import obvalio.legacy.value.Value;
import obvalio.legacy.value.ValueConst;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;

/**
 * Materials: add, delete and rename the model's named materials and set their rock properties
 * (and fracture properties under dual porosity). The edits are kept aside until OK; the first
 * material is the model's default and can't be deleted. Cells of a deleted material go back to
 * Auto.
 */
@SuppressWarnings("serial")
public class EditMaterialDialogTetrad extends TetradPropsDialog {
	/** A material as edited: its set (null for a new one), its name and the text of each property. */
	private static class Entry {
		AttributeSet set;
		String name;
		/**
		 * Filled for every key of ROCK_ALL, though only d_keys are shown and edited.
		 */
		final Map<String, String> texts = new HashMap<>();

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Rock then fracture keys; they are read into every entry and written into every new set,
	 * whatever the porosity.
	 */
	private static final String[] ROCK_ALL = java.util.stream.Stream.of(ROCK, ROCK_FR).flatMap(java.util.Arrays::stream)
		.toArray(String[]::new);

	private final String[] d_keys;
	private final DefaultListModel<Entry> d_entries = new DefaultListModel<>();
	private final JList<Entry> d_list = new JList<>(d_entries);
	private final JTextField d_name = new JTextField(16);
	private final Map<String, guiDoubleField> d_fields = new HashMap<>();
	/**
	 * The entry the fields show now. It is null when nothing is shown, and it is cleared on delete
	 * so the removed entry isn't written to.
	 */
	private Entry d_shown;

	public EditMaterialDialogTetrad(Frame owner, TetradDoc doc) {
		super(owner, doc, "Materials");
		AttributeSet model = doc.getLegacyAttrs();
		List<String> keys = new ArrayList<>(List.of(ROCK));
		if (getDualPorosity(model) != 0) keys.addAll(List.of(ROCK_FR));
		d_keys = keys.toArray(new String[0]);
		for (AttributeSet m : getMaterials(model)) d_entries.addElement(entry(m, getMatName(m)));

		JPanel left = new JPanel(new BorderLayout(0, 6));
		d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_list.setVisibleRowCount(10);
		left.add(new JScrollPane(d_list));
		JPanel buttons = new JPanel();
		JButton add = new JButton("Add"), del = new JButton("Delete");
		buttons.add(add);
		buttons.add(del);
		left.add(buttons, BorderLayout.SOUTH);
		JPanel right = new JPanel(new GridBagLayout());
		d_name.setName("Name");
		GridBagUtil.add(right, new guiLabel("Name:"), 0, 0, 1, 1, 2, 0, 2, 6);
		GridBagUtil.add(right, d_name, 1, 0, 1, 1, 2, 0, 2, 0);
		for (int i = 0; i < d_keys.length; i++) {
			guiDoubleField f = newField(d_keys[i], new AttributeSet());
			d_fields.put(d_keys[i], f);
			GridBagUtil.add(right, new guiLabel(info(d_keys[i])[1] + ":"), 0, i + 1, 1, 1, 2, 0, 2, 6);
			GridBagUtil.add(right, f, 1, i + 1, 1, 1, 2, 0, 2, 0);
		}
		GridBagUtil.add(getDialogPane(), left, 0, 0, 1, 1, 0, 0, 0, 12, 1, 1, 1);
		GridBagUtil.add(getDialogPane(), right, 1, 0, 1, 1, 0, 0, 0, 0);

		d_list.addListSelectionListener(e -> show(d_list.getSelectedValue()));
		add.addActionListener(e -> addMaterial());
		del.addActionListener(e -> deleteMaterial());
		d_list.setSelectedIndex(0);
	}

	/** An entry for the material, its texts read from it (through its parents). */
	private Entry entry(AttributeSet m, String name) {
		Entry e = new Entry();
		e.set = m;
		e.name = name;
		for (String k : ROCK_ALL) {
			Value v = (Value) m.getAttribute(k);
			// A property the set lacks reads as "0".
			e.texts.put(k, v == null ? "0" : Double.toString(v.getValue()));
		}
		return e;
	}

	/** Keeps the fields' text in the entry shown. */
	private void store() {
		if (d_shown == null) return;
		d_shown.name = d_name.getText().trim();
		for (String k : d_keys) d_shown.texts.put(k, d_fields.get(k).getText());
		d_list.repaint();
	}

	private void show(Entry e) {
		// Storing before switching keeps the edits of the entry being left; reselecting the shown
		// entry does nothing.
		if (e == d_shown) return;
		store();
		d_shown = e;
		if (e == null) return;
		d_name.setText(e.name);
		for (String k : d_keys) d_fields.get(k).setText(e.texts.get(k));
	}

	private void addMaterial() {
		store();
		// A new material copies the default's stored values (from its set, not its unsaved texts);
		// the null set then marks it as new for apply.
		Entry e = entry(d_entries.get(0).set, null);
		e.set = null;
		// Names are tried from the entry count upward: with 3 entries the loop tries "Material 3",
		// then "Material 4" if that is taken, until one is free.
		for (int n = d_entries.size(); e.name == null; n++)
			if (find("Material " + n) < 0) e.name = "Material " + n;
		d_entries.addElement(e);
		d_list.setSelectedValue(e, true);
	}

	private int find(String name) {
		for (int i = 0; i < d_entries.size(); i++) if (d_entries.get(i).name.equals(name)) return i;
		return -1;
	}

	private void deleteMaterial() {
		int i = d_list.getSelectedIndex();
		if (i == 0) showInvalidEntryMessage(this, "The default material can't be deleted.");
		// With no selection (index -1) the method returns silently.
		if (i <= 0) return;
		// Removing fires a selection change; with d_shown cleared, show skips store and displays
		// entry i - 1.
		d_shown = null;
		d_entries.remove(i);
		d_list.setSelectedIndex(i - 1);
	}

	@Override
	protected boolean validateData() {
		// The open entry's fields are stored first so that they are checked too.
		store();
		for (int i = 0; i < d_entries.size(); i++) {
			Entry e = d_entries.get(i);
			// find returns the first index holding a name, so a later duplicate fails this test
			// while the earlier one passes.
			String msg = e.name.isEmpty() ? "Each material needs a name."
				: find(e.name) != i ? "Two materials are named " + e.name + "." : null;
			// Only the shown keys are checked, stopping at the first message; the failing entry is
			// selected so its fields are in view.
			for (String k : d_keys) if (msg == null) msg = check(k, e.texts.get(k));
			if (msg != null) {
				d_list.setSelectedIndex(i);
				showInvalidEntryMessage(this, e.name + ": " + msg);
				return false;
			}
		}
		return true;
	}

	@Override
	protected void apply() {
		AttributeSet model = d_doc.getLegacyAttrs();
		List<AttributeSet> mats = getMaterials(model);
		List<AttributeSet> kept = new ArrayList<>();
		for (int i = 0; i < d_entries.size(); i++) kept.add(d_entries.get(i).set);
		GridRect g = d_doc.getLegacyGrid();
		// The loop runs over a copy because mats changes inside it. A material with no entry left
		// is removed, and each grid cell (ids 1 to getNumCells) whose material's parent is that
		// material gets the material of the cell's own parent as its parent instead. With no grid
		// only the list changes.
		for (AttributeSet m : new ArrayList<>(mats)) {
			if (kept.contains(m)) continue;
			mats.remove(m);
			for (int id = 1; g != null && id <= g.getNumCells(); id++) {
				AttributeSet a = g.getCell(id).getAttributes();
				if (getMaterial(a).getParent() == m) getMaterial(a).setParent(getMaterial(a.getParent()));
			}
		}
		for (int i = 0; i < d_entries.size(); i++) {
			Entry e = d_entries.get(i);
			// A new entry gets a fresh set holding constants for every rock and fracture key, so
			// hidden fracture values come from the default copied at Add.
			if (e.set == null) {
				e.set = new AttributeSet();
				for (String k : ROCK_ALL) e.set.setAttribute(k, new ValueConst(Double.parseDouble(e.texts.get(k))));
				mats.add(e.set);
			}
			// The name and the shown values are written into every set, old or new.
			e.set.setAttribute(TETRAD_MatName, e.name);
			for (String k : d_keys) e.set.setAttribute(k, new ValueConst(Double.parseDouble(e.texts.get(k).trim())));
		}
	}
}
