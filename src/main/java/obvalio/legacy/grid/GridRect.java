package obvalio.legacy.grid;

import java.io.Serializable;

/**
 * A rectilinear grid: ascending X and Y gridlines and a number of layers. Cell ids are 1-based,
 * X varying fastest, then Y, then layer; layer 0 is the top one.
 */
public abstract class GridRect implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final double[][] d_lines;
	protected final int d_nz;

	protected GridRect(double[] x, double[] y, int layers) {
		d_lines = new double[][] {x.clone(), y.clone()};
		d_nz = layers;
	}

	/** Gridlines along axis 0 (X) or 1 (Y); along axis 2 one more than the layers. */
	public int getNumGridlines(int axis) {
		return axis == 2 ? d_nz + 1 : d_lines[axis].length;
	}

	public double getGridline(int axis, int i) {
		return d_lines[axis][i];
	}

	public double getMinX() {
		return d_lines[0][0];
	}

	public double getMinY() {
		return d_lines[1][0];
	}

	public double getMaxX() {
		return d_lines[0][d_lines[0].length - 1];
	}

	public double getMaxY() {
		return d_lines[1][d_lines[1].length - 1];
	}

	public int getNumCells() {
		return (d_lines[0].length - 1) * (d_lines[1].length - 1) * d_nz;
	}

	/** The id of the cell at 0-based column (i, j) and layer k. */
	public int getId(int i, int j, int k) {
		int nx = d_lines[0].length - 1, ny = d_lines[1].length - 1;
		return 1 + i + nx * (j + ny * k);
	}

	/** The cell with the 1-based id. */
	public abstract Cell getCell(int id);
}
