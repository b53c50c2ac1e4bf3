/*
 * Shares one VTK arrow source, created on the first request after the native libraries load, with
 * six-sided tip and shaft.
 */
package obvalio.gui.resultsview.data;

import obvalio.gui.modelview.util.VtkLoader;
import vtk.vtkAlgorithmOutput;
import vtk.vtkArrowSource;

/** The arrow glyph: a unit arrow along +x. */
public class Arrow {
	private static vtkArrowSource s_src;

	public static synchronized vtkAlgorithmOutput getData() {
		if (s_src == null) {
			VtkLoader.load();
			s_src = new vtkArrowSource();
			s_src.SetTipResolution(6);
			s_src.SetShaftResolution(6);
		}
		return s_src.GetOutputPort();
	}
}
