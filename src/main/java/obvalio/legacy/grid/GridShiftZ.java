package obvalio.legacy.grid;

import obvalio.legacy.nmt.AttributeSet;

/**
 * A rectilinear grid whose columns each have their own top and whose cells each have their own
 * thickness, so layers may shift in Z (depth, positive down).
 */
public class GridShiftZ extends GridRect {
	private static final long serialVersionUID = 1L;

	private final double[] d_top;
	private final double[] d_dz;
	private final CellXYZ[] d_cells;

	/**
	 * Layers of the given thicknesses (top layer first) below the flat top; each cell's attributes
	 * get the parent given.
	 */
	public GridShiftZ(double[] x, double[] y, double top, double[] thick, AttributeSet parent) {
		super(x, y, thick.length);
		int nx = x.length - 1, ny = y.length - 1;
		if (nx < 1 || ny < 1 || d_nz < 1)
			throw new IllegalArgumentException("A grid needs two gridlines on each axis and a layer.");
		for (int a = 0; a < 2; a++)
			for (int i = 1; i < d_lines[a].length; i++)
				if (d_lines[a][i] <= d_lines[a][i - 1])
					throw new IllegalArgumentException("Gridlines must ascend.");
		d_top = new double[nx * ny];
		java.util.Arrays.fill(d_top, top);
		d_dz = new double[nx * ny * d_nz];
		d_cells = new CellXYZ[d_dz.length];
		for (int k = 0; k < d_nz; k++)
			for (int j = 0; j < ny; j++)
				for (int i = 0; i < nx; i++) {
					int n = getId(i, j, k) - 1;
					d_dz[n] = thick[k];
					d_cells[n] = new CellXYZ(this, i, j, k, new AttributeSet(parent));
				}
	}

	@Override
	public CellXYZ getCell(int id) {
		return d_cells[id - 1];
	}

	public CellXYZ getCell(int i, int j, int k) {
		return d_cells[getId(i, j, k) - 1];
	}

	/** The top of column (i, j). */
	public double getTop(int i, int j) {
		return d_top[getId(i, j, 0) - 1];
	}

	public double getThickness(int i, int j, int k) {
		return d_dz[getId(i, j, k) - 1];
	}

	/** The top of the cell: its column's top plus the thicknesses above it. */
	public double getCellTop(int i, int j, int k) {
		double z = getTop(i, j);
		for (int m = 0; m < k; m++) z += getThickness(i, j, m);
		return z;
	}

	/** Moves the top of the cell's column; the cells below keep their thicknesses. */
	public void setTop(CellXYZ cell, Double top) {
		d_top[getId(cell.getI(), cell.getJ(), 0) - 1] = top;
	}

	/** Sets the cell's thickness; the cells below it move with its bottom. */
	public void setThickness(CellXYZ cell, Double thick) {
		d_dz[cell.getId() - 1] = thick;
	}

	/** The cell holding the point (z as depth), or null outside the grid. */
	public CellXYZ findCell(double x, double y, double z) {
		int i = find(d_lines[0], x), j = find(d_lines[1], y);
		if (i < 0 || j < 0) return null;
		double top = getTop(i, j);
		for (int k = 0; k < d_nz; k++) {
			double bot = top + getThickness(i, j, k);
			if (z >= top && z <= bot) return getCell(i, j, k);
			top = bot;
		}
		return null;
	}

	private static int find(double[] lines, double v) {
		for (int i = 0; i + 1 < lines.length; i++)
			if (v >= lines[i] && v <= lines[i + 1]) return i;
		return -1;
	}
}
