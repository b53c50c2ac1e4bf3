package obvalio.results;

import java.io.IOException;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Reads TOUGH's connection output (OUTPUT_CONNE.csv: the names of a connection's two elements,
 * then its values) into a Data3D whose cell ids are the connections' row positions.
 */
public class CSVConnReader extends CSVReader {

	/** cellIds turns an element name into its cell id. */
	public CSVConnReader(String filename, ToIntFunction<String> cellIds) {
		super(filename, cellIds, 2);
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
