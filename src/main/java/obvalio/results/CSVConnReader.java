package obvalio.results;

import java.io.IOException;
import java.util.List;

import obvalio.mesh.ElemEncoder;

/**
 * Reads TOUGH's connection output (OUTPUT_CONNE.csv: the names of a connection's two elements,
 * then its values) into a Data3D whose cell ids are the connections' row positions.
 */
public class CSVConnReader extends CSVReader {

	public CSVConnReader(String filename, ElemEncoder encoder) {
		super(filename, encoder, 2);
	}

	@Override
	public Data3D readData() throws IOException, CanceledException {
		return readTable(false);
	}

	/** The cell ids of each connection's two elements, in row order. */
	public List<int[]> getConnections() {
		return d_rows;
	}
}
