package obvalio.results;

import java.io.File;
import java.io.IOException;

import obvalio.gui.ToughDoc;
import obvalio.mesh.IMesh;

/**
 * Opens TOUGH's CSV output beside a model file for the 3D results window.
 */
public class ToughResults {
	public static final String ELEME = "OUTPUT_ELEME.csv";
	public static final String CONNE = "OUTPUT_CONNE.csv";

	private ToughResults() {
	}

	/**
	 * The element file's cell scalars on mesh; with a connection file too, those scalars and its
	 * per-cell flux vectors as one IFluxData3D.
	 */
	public static Data3D read(ToughDoc doc, String modelFile, IMesh mesh) throws IOException, CanceledException {
		File dir = new File(modelFile).getAbsoluteFile().getParentFile();
		File elem = new File(dir, ELEME);
		if (!elem.isFile()) throw new IOException(elem + " not found");
		AbstractData3D scalars = new CSVElemReader(elem.getPath(), mesh.getEncoder()).readData();
		scalars.setMesh(mesh);
		File conn = new File(dir, CONNE);
		if (!conn.isFile()) return scalars;
		return new ScalarFluxData(scalars, new CSVMeshFluxReader(doc, conn.getPath(), mesh).readData());
	}
}
