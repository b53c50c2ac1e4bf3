package obvalio.results;

import java.io.IOException;
import java.util.function.ToIntFunction;

/**
 * Reads TOUGH's element output (OUTPUT_ELEME.csv: an element's name, then its values) into per
 * cell scalars.
 */
public class CSVElemReader extends CSVReader {

	/** cellIds turns an element name into its cell id. */
	public CSVElemReader(String filename, ToIntFunction<String> cellIds) {
		super(filename, cellIds, 1);
	}

	@Override
	public AbstractData3D readData() throws IOException, CanceledException {
		return readTable(true);
	}
}
