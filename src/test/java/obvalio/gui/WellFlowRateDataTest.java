/*
 * Checks how WellFlowRateData reads a text file of well names, well types and time records, and
 * that a bad number raises IOException and leaves the file closed.
 */
package obvalio.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WellFlowRateDataTest {
	@TempDir
	Path dir;

	@Test
	void readsNamesTypesAndWrappedRecords() throws Exception {
		Path f = dir.resolve("wells.txt");
		// Each record is a time followed by a flow and an enthalpy for each well: 5 numbers for 2
		// wells. A record may wrap, so the second record, 10 1.25 950 -2.5 110, spans two lines.
		Files.writeString(f, "P1 I2\nPROD INJ\n0 1.5 900 -2 100\n10 1.25\n950 -2.5 110\n");
		WellFlowRateData d = new WellFlowRateData(f.toString());
		assertEquals(2, d.getNumWells());
		assertEquals(2, d.getNumTimes());
		assertEquals("I2", d.getWellName(1));
		assertEquals("INJ", d.getWellType(1));
		assertEquals(10.0, d.getTimes().get(1));
		assertEquals(1.25, d.getWellFlows(0).get(1));
		assertEquals(110.0, d.getWellEnthalpies(1).get(1));
	}

	@Test
	void aNonNumberInARecordIsAnIOException() throws Exception {
		Path f = dir.resolve("bad.txt");
		Files.writeString(f, "P1\nPROD\n0 1.5 x\n");
		assertThrows(IOException.class, () -> new WellFlowRateData(f.toString()));
		// and the file is closed
		Path real = f.toRealPath();
		// Each entry under /proc/self/fd, a Linux path, links to an open file. None may resolve to
		// the real path of the bad file.
		try (java.util.stream.Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			assertFalse(fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (IOException e) {
					// A descriptor closed between listing and reading counts as not matching.
					return false;
				}
			}));
		}
	}
}
