/*
 * Writes a summary of the current TETRAD document to standard output. With no grid it writes only
 * the well count; otherwise it writes the cells per axis, the total and active cell counts, and
 * each well's cell count.
 */
package obvalio.gui;

import obvalio.core.TetradConstants;
import obvalio.legacy.grid.GridRect;
import obvalio.legacy.nmt.AttributeSet;

/**
 * Helpers on the TETRAD grid of the current document.
 */
public class GridHelpersTetrad {
	private GridHelpersTetrad() {
	}

	/** Prints the grid's cell counts and each well's cells to standard output. */
	public static void printStats() {
		TetradDoc doc = (TetradDoc) ObvaLio.document();
		GridRect g = doc.getLegacyGrid();
		if (g == null) {
			System.out.println("No grid; " + doc.getNumWells() + " wells");
			return;
		}
		int active = 0;
		// Cell ids run from 1; a cell counts as active when its ACTIVE value is non-zero.
		for (int id = 1; id <= g.getNumCells(); id++)
			if (TetradConstants.getACTIVE(g.getCell(id).getAttributes()) != 0) active++;
		// Cells per axis are gridlines minus one: 11 x gridlines make 10 columns.
		System.out.println("Grid " + (g.getNumGridlines(0) - 1) + " x " + (g.getNumGridlines(1) - 1) + " x "
			+ (g.getNumGridlines(2) - 1) + ": " + g.getNumCells() + " cells, " + active + " active; "
			+ doc.getNumWells() + " wells");
		for (int i = 0; i < doc.getNumWells(); i++) {
			AttributeSet w = doc.getWell(i);
			System.out.println("  " + w.getAttribute(TetradConstants.TETRAD_WellName) + ": "
				+ ((int[]) w.getAttribute(TetradConstants.TETRAD_WellCells)).length + " cells");
		}
	}
}
