package obvalio.legacy.grid;

import obvalio.legacy.nmt.AttributeSet;

/**
 * A box cell of a GridShiftZ at 0-based column (i, j) and layer k. Its geometry is read from the
 * grid, so it follows the grid's tops and thicknesses. Z is depth: the top is X3 - DZ/2.
 */
public class CellXYZ extends Cell {
	private static final long serialVersionUID = 1L;

	private final GridShiftZ d_grid;
	private final int d_i, d_j, d_k;

	CellXYZ(GridShiftZ grid, int i, int j, int k, AttributeSet attrs) {
		super(grid.getId(i, j, k), attrs);
		d_grid = grid;
		d_i = i;
		d_j = j;
		d_k = k;
	}

	public int getI() {
		return d_i;
	}

	public int getJ() {
		return d_j;
	}

	public int getK() {
		return d_k;
	}

	public double getDX() {
		return d_grid.getGridline(0, d_i + 1) - d_grid.getGridline(0, d_i);
	}

	public double getDY() {
		return d_grid.getGridline(1, d_j + 1) - d_grid.getGridline(1, d_j);
	}

	public double getDZ() {
		return d_grid.getThickness(d_i, d_j, d_k);
	}

	@Override
	public double getX1() {
		return (d_grid.getGridline(0, d_i) + d_grid.getGridline(0, d_i + 1)) / 2;
	}

	@Override
	public double getX2() {
		return (d_grid.getGridline(1, d_j) + d_grid.getGridline(1, d_j + 1)) / 2;
	}

	@Override
	public double getX3() {
		return d_grid.getCellTop(d_i, d_j, d_k) + getDZ() / 2;
	}

	@Override
	public double getVolume() {
		return getDX() * getDY() * getDZ();
	}
}
