package obvalio.results;

import java.io.IOException;

import obvalio.mesh.ElemEncoder;

/**
 * Reads TOUGH's element output (OUTPUT_ELEME.csv: an element's name, then its values) into per
 * cell scalars.
 */
public class CSVElemReader extends CSVReader {

	public CSVElemReader(String filename, ElemEncoder encoder) {
		super(filename, encoder, 1);
	}

	@Override
	public AbstractData3D readData() throws IOException, CanceledException {
		return readTable(true);
	}
}
