/*
 * Loads VTK's native libraries once per class, then holds one lookup table whose hue falls from
 * 0.667 to 0.
 */
package obvalio.gui.modelview.util;

import vtk.vtkLookupTable;

/**
 * A blue-to-red VTK colour table.
 */
public class vtkColorTable {
	static {
		VtkLoader.load();
	}

	private final vtkLookupTable d_table = new vtkLookupTable();

	public vtkColorTable() {
		d_table.SetHueRange(0.667, 0);
		d_table.Build();
	}

	public vtkLookupTable getVtkTable() {
		return d_table;
	}
}
