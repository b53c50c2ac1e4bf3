/*
 * Holds a TETRAD model, made of an attribute set, a grid of shifted depths and wells, and shows it
 * to the generic model view by turning the grid into a mesh of elevation surfaces and mapping mesh
 * cell ids to grid cells. createGrid and readIntersimFileJava both replace the grid and then
 * rebuild the mesh, which drops the cached cell attributes. createGrid relocates the wells and the
 * reader clears them, and every access to the well list synchronizes on it. The writers turn grid
 * and attributes into TETRAD and InterSim text, and the reader parses InterSim into fresh objects
 * that are committed after END.
 */
package obvalio.gui;

import static obvalio.core.TetradConstants.*;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import obvalio.core.Attributes;
import obvalio.gui.modelview.displays.WellDisp;
import obvalio.legacy.grid.CellXYZ;
import obvalio.legacy.grid.GridRect;
import obvalio.legacy.grid.GridShiftZ;
import obvalio.legacy.nmt.AttributeSet;
import obvalio.legacy.value.Value;
import obvalio.legacy.value.ValueConst;
import obvalio.mesh.ICell;
import obvalio.mesh.MeshRect;
import obvalio.model.WrapperObj;

/**
 * The document of TETRAD mode: the model's attributes (global properties, initial conditions, run
 * controls and, through its material, the default material), its grid and its wells.
 */
public class TetradDoc extends ObvaLioDoc {
	private static final long serialVersionUID = 1L;

	/**
	 * Replaced whole by readIntersimFileJava; createGrid hands this same set to the new grid.
	 */
	private AttributeSet d_attrs = newAttrs();
	/**
	 * Null until createGrid or a successful read; the writers, getGridCell and gridMesh need it
	 * set.
	 */
	private GridShiftZ d_grid;
	/**
	 * Synchronized on the list itself everywhere, including from the static addWell and
	 * deleteWell.
	 */
	private final List<AttributeSet> d_wells = new ArrayList<>();

	/** The attributes of a new model, whose material's parent is the material named "Default". */
	private static AttributeSet newAttrs() {
		// ROCK and ROCK_FR values go on this "Default" set, which the reader later reaches as the
		// material's getParent().
		AttributeSet def = new AttributeSet();
		def.setAttribute(TETRAD_MatName, "Default");
		put(def, ROCK, 0.1, 10, 10, 1, 1);
		put(def, ROCK_FR, 0.01, 100, 100, 100, 10, 0.001);
		AttributeSet a = new AttributeSet();
		a.setAttribute(TETRAD_Material, new AttributeSet(def));
		// Dual porosity 0 makes keys() leave the fracture keys out of both file formats.
		a.setAttribute(TETRAD_DualPorosity, 0);
		put(a, INIT, 100, 200, 0);
		put(a, INIT_FR, 100, 200, 0);
		put(a, RUN, 365, 1, 30, 1000, 30);
		return a;
	}

	/**
	 * Pairs by position: v[i] goes to keys[i] as a constant; extra values are ignored, and fewer
	 * values than keys throws ArrayIndexOutOfBoundsException.
	 */
	private static void put(AttributeSet a, String[] keys, double... v) {
		for (int i = 0; i < keys.length; i++) a.setAttribute(keys[i], new ValueConst(v[i]));
	}

	private static double value(AttributeSet a, String key) {
		// A present attribute must be a Value or the cast fails; a missing one reads as 0, so the
		// files show 0 for unset properties.
		Value v = (Value) a.getAttribute(key);
		return v == null ? 0 : v.getValue();
	}

	@Override
	public GridRect getLegacyGrid() {
		return d_grid;
	}

	@Override
	public AttributeSet getLegacyAttrs() {
		return d_attrs;
	}

	/** Makes the grid from X and Y gridlines and layers of the given thicknesses below top (depth). */
	public void createGrid(double[] x, double[] y, double top, double[] thick) {
		// Order matters: setMesh clears cached cell attributes, gridMesh reads d_grid, and locate
		// needs the new grid to find the cells of each well.
		d_grid = new GridShiftZ(x, y, top, thick, d_attrs);
		setMesh(gridMesh());
		updateWells();
	}

	/** The mesh the model view shows: the grid's levels as elevation surfaces, the lowest first. */
	private MeshRect gridMesh() {
		// X (axis 0) and Y (axis 1) gridlines are copied as they are; the Z gridlines become
		// surfaces instead.
		double[][] xy = new double[2][];
		for (int a = 0; a < 2; a++) {
			xy[a] = new double[d_grid.getNumGridlines(a)];
			for (int i = 0; i < xy[a].length; i++) xy[a][i] = d_grid.getGridline(a, i);
		}
		obvalio.value.Value[] zs = new obvalio.value.Value[d_grid.getNumGridlines(2)];
		// Surface l is grid level zs.length-1-l, so the bottom comes first: with 3 Z gridlines (2
		// layers) zs[0] is level 2, the base, and zs[2] is level 0, the top.
		for (int l = 0; l < zs.length; l++) zs[l] = new GridLevel(d_grid, zs.length - 1 - l);
		return new MeshRect(xy[0], xy[1], zs);
	}

	/** Level k of the grid (0 its top) as an elevation surface: minus its depth in the column at (x, y). */
	private static final class GridLevel extends obvalio.value.Value {
		private static final long serialVersionUID = 1L;
		private final GridShiftZ d_grid;
		private final int d_k;

		GridLevel(GridShiftZ grid, int k) {
			d_grid = grid;
			d_k = k;
		}

		@Override
		public double getValue(double x, double y) {
			// The depth of level k in the column holding (x, y) is its top plus the thicknesses of
			// layers 0 to k-1; e.g. top 100 with thicknesses 10 and 20 and k = 2 gives 130,
			// returned as -130.
			int i = column(0, x), j = column(1, y);
			double z = d_grid.getTop(i, j);
			for (int m = 0; m < d_k; m++) z += d_grid.getThickness(i, j, m);
			return -z;
		}

		private int column(int axis, double v) {
			// Walks to the last gridline not above v, clamped to the first and last column: with
			// gridlines 0, 10, 20, v = 15 gives 1, v = 25 also gives 1 and v = -5 gives 0.
			int i = 0;
			while (i < d_grid.getNumGridlines(axis) - 2 && v >= d_grid.getGridline(axis, i + 1)) i++;
			return i;
		}
	}

	/** Updates the views, and the TETRAD actions when this is the program's document. */
	@Override
	public void updateViews() {
		super.updateViews();
		ObvaLio app = ObvaLio.getApp();
		// updateEnabled runs only when this is the document the app shows.
		if (app != null && app.getDocument() == this) getActions().updateEnabled(this);
	}

	@Override
	protected Actions createActions() {
		// getActions makes this once and caches it in a transient field.
		return new ActionsTetrad();
	}

	// ---- wells: each an AttributeSet with its name, its points (x y depth) and the ids of its cells

	public int getNumWells() {
		synchronized (d_wells) {
			return d_wells.size();
		}
	}

	public AttributeSet getWell(int i) {
		synchronized (d_wells) {
			return d_wells.get(i);
		}
	}

	/** The grid cell of a cell of the view's mesh, which counts from 0 with its layers from the bottom. */
	public CellXYZ getGridCell(ICell cell) {
		// The cell must belong to the current mesh, and a grid must exist.
		GridShiftZ g = d_grid;
		int cols = (g.getNumGridlines(0) - 1) * (g.getNumGridlines(1) - 1), nz = g.getNumGridlines(2) - 1;
		int id = getMesh().getId(cell);
		// Mesh ids run through the cols = nx*ny columns of a layer, with layers counted from the
		// bottom, while grid ids start at 1 with layers from the top. E.g. nx = ny = 2 with 3
		// layers: mesh id 5 is column 1 of mesh layer 1, grid layer 3-1-1 = 1, grid id 1 + 1 + 4 =
		// 6.
		return g.getCell(1 + id % cols + cols * (nz - 1 - id / cols));
	}

	/** A mesh cell's attributes, its "Active" flag following the grid cell's. */
	@Override
	public Attributes getAttributes(ICell cell) {
		// The base call makes the entry on first use; the flag is then overwritten on every call
		// from the grid cell's ACTIVE value (nonzero meaning active), so grid edits show up on the
		// next call.
		Attributes a = super.getAttributes(cell);
		a.add("Active", getACTIVE(getGridCell(cell).getAttributes()) != 0);
		return a;
	}

	/** The wells as the model view draws them: each its name and its points as x, y, elevation. */
	@Override
	public List<Attributes> getWells() {
		// Built fresh on each call, so edits to the returned Attributes do not reach d_wells.
		List<Attributes> out = new ArrayList<>();
		synchronized (d_wells) {
			for (AttributeSet w : d_wells) {
				Attributes a = new Attributes();
				a.add(WrapperObj.NAME, w.getAttribute(TETRAD_WellName));
				// clone copies only the outer array, but each row is then replaced by a new one,
				// so the stored points stay as they were while the copy's third coordinate is
				// negated: (5, 5, 120) is drawn at (5, 5, -120).
				double[][] p = ((double[][]) w.getAttribute(TETRAD_WellPoints)).clone();
				for (int i = 0; i < p.length; i++) p[i] = new double[] {p[i][0], p[i][1], -p[i][2]};
				a.add(WellDisp.POINTS, p);
				out.add(a);
			}
		}
		return out;
	}

	/** Adds a well through the points to the current document. */
	public static AttributeSet addWell(double[][] points, String name) {
		// Acts on the program's current document, not on an instance; the cast fails if that
		// document is not a TetradDoc.
		TetradDoc doc = (TetradDoc) ObvaLio.document();
		AttributeSet w = new AttributeSet();
		w.setAttribute(TETRAD_WellName, name);
		w.setAttribute(TETRAD_WellPoints, points);
		// The cells are located before the well joins the list, so a listed well always has
		// TETRAD_WellCells.
		doc.locate(w);
		synchronized (doc.d_wells) {
			doc.d_wells.add(w);
		}
		return w;
	}

	/** Removes the well from the current document. */
	public static void deleteWell(AttributeSet well) {
		TetradDoc doc = (TetradDoc) ObvaLio.document();
		synchronized (doc.d_wells) {
			// A well not in the list is ignored.
			doc.d_wells.remove(well);
		}
	}

	/** Finds again the cells each well passes through, after the grid or the wells changed. */
	public void updateWells() {
		synchronized (d_wells) {
			// Each well is relocated while the lock is held, so no well is added or removed
			// mid-pass.
			for (AttributeSet w : d_wells) locate(w);
		}
	}

	/** Stores the ids of the cells the well's path passes through, in order along it. */
	private void locate(AttributeSet well) {
		// LinkedHashSet keeps the order of first visit and drops repeats, since neighbouring
		// samples often fall in the same cell.
		Set<Integer> ids = new LinkedHashSet<>();
		double[][] p = (double[][]) well.getAttribute(TETRAD_WellPoints);
		if (d_grid != null) {
			// The step is a quarter of the smallest cell dimension anywhere in the grid; with step
			// 0.5 a segment 10 long gives n = 20, which is 21 samples.
			double step = Double.MAX_VALUE;
			for (int id = 1; id <= d_grid.getNumCells(); id++) {
				CellXYZ c = d_grid.getCell(id);
				step = Math.min(step, Math.min(c.getDX(), Math.min(c.getDY(), c.getDZ())) / 4);
			}
			for (int s = 0; s < p.length; s++) {
				// The last point pairs with itself: length 0, n = 0, one sample at t = 0, so a
				// one-point well is located by that point alone.
				double[] a = p[s], b = s + 1 < p.length ? p[s + 1] : p[s];
				double len = Math.sqrt(Math.pow(b[0] - a[0], 2) + Math.pow(b[1] - a[1], 2) + Math.pow(b[2] - a[2], 2));
				int n = (int) Math.ceil(len / step);
				for (int i = 0; i <= n; i++) {
					double t = n == 0 ? 0 : (double) i / n;
					CellXYZ c = d_grid.findCell(a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]), a[2] + t * (b[2] - a[2]));
					// Samples for which findCell gives null add nothing.
					if (c != null) ids.add(c.getId());
				}
			}
		}
		// With no grid, or no cell found, the well gets an empty id array.
		well.setAttribute(TETRAD_WellCells, ids.stream().mapToInt(Integer::intValue).toArray());
	}

	// ---- files

	private static String fmt(double v) {
		// Whole numbers under 1e15 in size print without a decimal part, e.g. 3.0 as "3" and -2.0
		// as "-2"; 0.5, NaN and infinities use Double.toString.
		return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
	}

	private static void values(PrintWriter pw, double[] v) {
		// Six values per line, separated by single spaces: eight values print as a line of six and
		// a line of two, and an empty array prints only a line break.
		for (int i = 0; i < v.length; i++) pw.print((i % 6 == 0 ? (i > 0 ? "\n" : "") : " ") + fmt(v[i]));
		pw.println();
	}

	/** The property of every cell: from its material for rock properties, else from its own set. */
	private double[] cellValues(String key, boolean rock) {
		// Indexed by grid id minus 1. ACTIVE is read through getACTIVE on the cell's own set
		// whatever the rock flag; other rock keys come from the cell's material and the rest from
		// the cell, a missing key giving 0.
		double[] v = new double[d_grid.getNumCells()];
		for (int id = 1; id <= v.length; id++) {
			AttributeSet a = d_grid.getCell(id).getAttributes();
			v[id - 1] = key.equals(TETRAD_ACTIVE) ? getACTIVE(a) : value(rock ? getMaterial(a) : a, key);
		}
		return v;
	}

	private static String name(String key) {
		// Keys must start with "TETRAD_"; the files drop it, and Tokens.key adds it back when
		// reading.
		return key.substring("TETRAD_".length());
	}

	private int nx() {
		return d_grid.getNumGridlines(0) - 1;
	}

	private int ny() {
		return d_grid.getNumGridlines(1) - 1;
	}

	private double[] tops() {
		// One top per column with i running fastest, at index i + j*nx, the layout the reader uses
		// for TOPS.
		double[] t = new double[nx() * ny()];
		for (int j = 0; j < ny(); j++)
			for (int i = 0; i < nx(); i++) t[i + j * nx()] = d_grid.getTop(i, j);
		return t;
	}

	private double[] thicknesses() {
		double[] dz = new double[d_grid.getNumCells()];
		// In grid id order, matching how the reader assigns DZ by id.
		for (int id = 1; id <= dz.length; id++) dz[id - 1] = d_grid.getCell(id).getDZ();
		return dz;
	}

	private double[] widths(int axis) {
		double[] w = new double[d_grid.getNumGridlines(axis) - 1];
		// Cell widths from neighbouring gridlines: gridlines 0, 10, 25 give 10 and 15.
		for (int i = 0; i < w.length; i++) w[i] = d_grid.getGridline(axis, i + 1) - d_grid.getGridline(axis, i);
		return w;
	}

	private String[] keys(String[] base, String[] fr) {
		// Base keys come first and fracture keys follow only when dual porosity is nonzero; both
		// writers take names and column order from this list.
		List<String> k = new ArrayList<>(List.of(base));
		if (getDualPorosity(d_attrs) != 0) k.addAll(List.of(fr));
		return k.toArray(new String[0]);
	}

	/** Writes the TETRAD data file: grid, rock properties, active cells, initial conditions, run controls, wells. */
	public void writeTetradFile(String file) {
		// Needs a grid. An IOException is shown in a dialog instead of being thrown, and the
		// writer is closed either way.
		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
			pw.println("-- TETRAD data file written by " + Version.APP_NAME);
			pw.println("GRID");
			// Cell counts along X, Y and Z.
			pw.println(nx() + " " + ny() + " " + (d_grid.getNumGridlines(2) - 1));
			pw.println("DUALPOR");
			pw.println(getDualPorosity(d_attrs));
			pw.println("DX");
			values(pw, widths(0));
			pw.println("DY");
			values(pw, widths(1));
			pw.println("DZ");
			values(pw, thicknesses());
			pw.println("TOPS");
			values(pw, tops());
			// One block per rock key, read from each cell's material.
			for (String k : keys(ROCK, ROCK_FR)) {
				pw.println(name(k));
				values(pw, cellValues(k, true));
			}
			pw.println("ACTIVE");
			values(pw, cellValues(TETRAD_ACTIVE, false));
			pw.println("INITIAL");
			for (String k : keys(INIT, INIT_FR)) {
				pw.println(name(k));
				values(pw, cellValues(k, false));
			}
			pw.println("RUN");
			// Run controls are single model-wide values, one "NAME value" line each.
			for (String k : RUN) pw.println(name(k) + " " + fmt(value(d_attrs, k)));
			pw.println("WELLS " + getNumWells());
			for (int w = 0; w < getNumWells(); w++) {
				AttributeSet well = getWell(w);
				// addWell stores this before the well is listed.
				int[] ids = (int[]) well.getAttribute(TETRAD_WellCells);
				pw.println("WELL " + well.getAttribute(TETRAD_WellName) + " " + ids.length);
				for (int id : ids) {
					CellXYZ c = d_grid.getCell(id);
					// Grid indices are written 1-based: I 0, J 2, K 1 becomes "1 3 2".
					pw.println((c.getI() + 1) + " " + (c.getJ() + 1) + " " + (c.getK() + 1));
				}
			}
			pw.println("END");
		} catch (IOException e) {
			error("Unable to write " + file + ":\n" + e.getMessage());
		}
	}

	/** Writes the InterSim file: boundary, grid, the model's default properties and each cell's. */
	public void writeIntersimFile(String file) {
		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
			// With no boundary in the model manager, the grid's own X and Y limits are used.
			double[] e = getModelMgr().getExtents(); // the model's boundary, else the grid's extents
			// e is written in the order 0, 2, 1, 3; the reader passes BOUNDARY to setBoundary as
			// b[0], b[2], b[1], b[3], which restores e's order.
			double[] b = e != null ? new double[] {e[0], e[2], e[1], e[3]}
				: new double[] {d_grid.getMinX(), d_grid.getMaxX(), d_grid.getMinY(), d_grid.getMaxY()};
			pw.println("INTERSIM");
			pw.println("BOUNDARY " + fmt(b[0]) + " " + fmt(b[1]) + " " + fmt(b[2]) + " " + fmt(b[3]));
			pw.println("DUALPOR " + getDualPorosity(d_attrs));
			for (int axis = 0; axis < 2; axis++) {
				// Every gridline is written, so XGRID n is followed by n positions, one more than
				// the cell count.
				double[] g = new double[d_grid.getNumGridlines(axis)];
				for (int i = 0; i < g.length; i++) g[i] = d_grid.getGridline(axis, i);
				pw.println((axis == 0 ? "XGRID " : "YGRID ") + g.length);
				values(pw, g);
			}
			pw.println("LAYERS " + (d_grid.getNumGridlines(2) - 1));
			pw.println("TOPS");
			values(pw, tops());
			pw.println("DZ");
			values(pw, thicknesses());
			String[] rock = keys(ROCK, ROCK_FR), init = keys(INIT, INIT_FR);
			// DEFAULTS takes rock values from the model's material and initial and run values from
			// the model set; its count lets the reader loop over the entries.
			AttributeSet def = getMaterial(d_attrs);
			pw.println("DEFAULTS " + (rock.length + init.length + RUN.length));
			for (String k : rock) pw.println(name(k) + " " + fmt(value(def, k)));
			for (String k : init) pw.println(name(k) + " " + fmt(value(d_attrs, k)));
			for (String k : RUN) pw.println(name(k) + " " + fmt(value(d_attrs, k)));
			// The column count includes ACTIVE, which the reader requires as the first name.
			pw.print("CELLS " + d_grid.getNumCells() + " " + (1 + rock.length + init.length) + " ACTIVE");
			for (String k : rock) pw.print(" " + name(k));
			for (String k : init) pw.print(" " + name(k));
			pw.println();
			for (int id = 1; id <= d_grid.getNumCells(); id++) {
				AttributeSet a = d_grid.getCell(id).getAttributes();
				// Each row holds the grid id, ACTIVE, the rock values of the cell's material and
				// then the cell's initial values, in header order.
				StringBuilder s = new StringBuilder(id + " " + getACTIVE(a));
				for (String k : rock) s.append(' ').append(fmt(value(getMaterial(a), k)));
				for (String k : init) s.append(' ').append(fmt(value(a, k)));
				pw.println(s);
			}
			pw.println("END");
		} catch (IOException e) {
			error("Unable to write " + file + ":\n" + e.getMessage());
		}
	}

	/** Replaces the model by the one in the InterSim file; an invalid file leaves the model as it is. */
	public void readIntersimFileJava(String file) {
		try {
			// Everything is parsed into fresh attrs and a fresh grid; the fields change only after
			// END, so an IOException leaves the model and wells as they were.
			Tokens t = new Tokens(file);
			t.expect("INTERSIM");
			t.expect("BOUNDARY");
			double[] bound = t.nums(4);
			t.expect("DUALPOR");
			// Must be a non-negative whole number; the column names below still come from the
			// file.
			int dual = t.count();
			t.expect("XGRID");
			double[] x = t.nums(t.count());
			t.expect("YGRID");
			double[] y = t.nums(t.count());
			t.expect("LAYERS");
			// LAYERS is the layer count, one less than the Z gridline count.
			int nz = t.count();
			AttributeSet attrs = newAttrs();
			attrs.setAttribute(TETRAD_DualPorosity, dual);
			GridShiftZ grid;
			// The grid starts with top 0 and zero thicknesses, filled in below; its argument
			// errors are reported with the current line number.
			try {
				grid = new GridShiftZ(x, y, 0, new double[nz], attrs);
			} catch (IllegalArgumentException e) {
				throw t.error(e.getMessage());
			}
			t.expect("TOPS");
			double[] tops = t.nums((x.length - 1) * (y.length - 1));
			t.expect("DZ");
			double[] dz = t.nums(grid.getNumCells());
			for (int id = 1; id <= dz.length; id++) {
				CellXYZ c = grid.getCell(id);
				grid.setThickness(c, dz[id - 1]);
				// Each cell gets its thickness, and only layer-0 cells set the column's top, from
				// index i + j*nx: with nx = 3, column (1, 2) reads tops[7].
				if (c.getK() == 0) grid.setTop(c, tops[c.getI() + c.getJ() * (x.length - 1)]);
			}
			t.expect("DEFAULTS");
			AttributeSet def = getMaterial(attrs);
			// Rock keys go to the material's parent, the "Default" set newAttrs made, and the rest
			// to the model set; a later repeat of a key overwrites the earlier value.
			for (int n = t.count(); n > 0; n--) {
				String k = t.key();
				put(isRock(k) ? def.getParent() : attrs, new String[] {k}, t.num());
			}
			t.expect("CELLS");
			if (t.count() != grid.getNumCells()) throw t.error("the cell count does not match the grid");
			// The second number is the column count; column 0 must be ACTIVE and the others must
			// be known property names.
			String[] cols = new String[t.count()];
			for (int i = 0; i < cols.length; i++) cols[i] = i == 0 ? t.expect("ACTIVE") : t.key();
			for (int n = 1; n <= grid.getNumCells(); n++) {
				// Rows must come in id order 1, 2, 3 and so on; ACTIVE must be a whole number, 0
				// clears the cell's flag and any other value leaves it unchanged.
				if (t.count() != n) throw t.error("cell " + n + " expected");
				AttributeSet a = grid.getCell(n).getAttributes();
				if (t.count() == 0) setACTIVE(a, 0);
				for (int i = 1; i < cols.length; i++) {
					double v = t.num();
					AttributeSet s = isRock(cols[i]) ? getMaterial(a) : a;
					// A value is stored only when it differs from what value() reads for that set,
					// so a row repeating the current value adds no attribute.
					if (v != value(s, cols[i])) put(s, new String[] {cols[i]}, v);
				}
			}
			t.expect("END");
			d_attrs = attrs;
			d_grid = grid;
			synchronized (d_wells) {
				d_wells.clear();
			}
			// setMesh drops the old mesh's cached cell attributes; the wells were cleared above
			// because the file holds none.
			setMesh(gridMesh());
			// the model boundary spans the grid's highest top and lowest bottom
			double top = Double.MAX_VALUE, bot = -Double.MAX_VALUE;
			// Taking getX3() as a cell's middle depth, its top and bottom are X3 minus and plus
			// DZ/2: X3 105 with DZ 10 spans 100 to 110. The extremes are negated into elevations
			// for setBoundary.
			for (int id = 1; id <= grid.getNumCells(); id++) {
				CellXYZ c = grid.getCell(id);
				top = Math.min(top, c.getX3() - c.getDZ() / 2);
				bot = Math.max(bot, c.getX3() + c.getDZ() / 2);
			}
			getModelMgr().setBoundary(bound[0], bound[2], bound[1], bound[3], new obvalio.value.ValueConst(-top),
				new obvalio.value.ValueConst(-bot));
			ObvaLio app = ObvaLio.getApp();
			if (app != null && app.getDocument() == this) {
				app.getFilenameManager().setFilename("sim", null);
				app.updateStatusBar();
			}
			// Runs for any document; the actions are refreshed only for the shown one.
			updateViews();
		} catch (IOException e) {
			error("Unable to read " + file + ":\n" + e.getMessage());
		}
	}

	private static boolean isRock(String key) {
		// True for any key of ROCK or ROCK_FR, which decides whether the reader stores a value on
		// a material or on the cell or model set.
		return List.of(ROCK).contains(key) || List.of(ROCK_FR).contains(key);
	}

	private static void error(String msg) {
		ObvaLio app = ObvaLio.getApp();
		// With no app the dialog has no parent frame.
		JOptionPane.showMessageDialog(app == null ? null : app.getMainFrame(), msg, "TETRAD", JOptionPane.ERROR_MESSAGE);
	}

	/** The whitespace-separated words of a file, each with its line number for error messages. */
	private static final class Tokens {
		private final List<String> d_words = new ArrayList<>();
		private final List<Integer> d_lines = new ArrayList<>();
		private int d_next;

		Tokens(String file) throws IOException {
			// Line numbers count from 1 and stay parallel to d_words, one entry per word; blank
			// lines add nothing.
			int n = 0;
			for (String l : Files.readAllLines(Paths.get(file))) {
				n++;
				for (String w : l.trim().split("\\s+")) {
					if (w.isEmpty()) continue;
					d_words.add(w);
					d_lines.add(n);
				}
			}
		}

		IOException error(String msg) {
			int i = Math.min(Math.max(d_next - 1, 0), d_lines.size() - 1);
			return new IOException("Line " + (i < 0 ? 1 : d_lines.get(i)) + ": " + msg);
		}

		String next() throws IOException {
			if (d_next >= d_words.size()) {
				d_next++;
				throw error("unexpected end of file");
			}
			return d_words.get(d_next++);
		}

		String expect(String word) throws IOException {
			// Returns the word so callers can store it, as the CELLS header does for ACTIVE.
			if (!next().equals(word)) throw error(word + " expected");
			return word;
		}

		double num() throws IOException {
			String w = next();
			try {
				return Double.parseDouble(w);
			} catch (NumberFormatException e) {
				throw error("number expected instead of " + w);
			}
		}

		double[] nums(int n) throws IOException {
			double[] v = new double[n];
			for (int i = 0; i < n; i++) v[i] = num();
			return v;
		}

		int count() throws IOException {
			double v = num();
			// Refuses negatives and fractions: "3" gives 3, "3.5" and "-1" fail, and "3e0" passes
			// as 3.
			if (v < 0 || v != Math.rint(v)) throw error("whole number expected");
			return (int) v;
		}

		String key() throws IOException {
			// The file names lack the prefix; a word that is not a rock, initial or run key is
			// refused and reported by its short name.
			String k = "TETRAD_" + next();
			if (!isRock(k) && !List.of(INIT).contains(k) && !List.of(INIT_FR).contains(k) && !List.of(RUN).contains(k))
				throw error("unknown property " + name(k));
			return k;
		}
	}
}
