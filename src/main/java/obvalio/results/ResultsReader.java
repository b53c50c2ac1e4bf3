package obvalio.results;

import java.io.IOException;

/**
 * Reads a results file into a Data3D.
 */
public interface ResultsReader {
	Data3D readData() throws IOException, CanceledException;

	/** Lets go of what readData kept. */
	void releaseData();
}
