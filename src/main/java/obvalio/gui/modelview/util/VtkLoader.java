package obvalio.gui.modelview.util;

import vtk.vtkNativeLibrary;

/** Loads VTK's native libraries once, before the first VTK object is made. */
public class VtkLoader {
	private static boolean s_loaded;

	public static synchronized void load() {
		if (!s_loaded) {
			vtkNativeLibrary.LoadAllNativeLibraries();
			s_loaded = true;
		}
	}
}
