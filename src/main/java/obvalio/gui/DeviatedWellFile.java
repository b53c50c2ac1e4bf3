package obvalio.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A well input file, parsed whole when made. Each well is a line "WELL name" followed by one line
 * "x y z" per point along its path (z is depth); blank lines and lines starting with # are
 * skipped. An invalid file reports its first bad line and why, and holds no wells.
 */
public class DeviatedWellFile {
	private final List<String> d_names = new ArrayList<>();
	private final List<double[][]> d_points = new ArrayList<>();
	private int d_errLine;
	private String d_errMsg;

	public DeviatedWellFile(String file) {
		try {
			parse(Files.readAllLines(Paths.get(file)));
		} catch (IOException e) {
			fail(0, "unable to read the file: " + e.getMessage());
		}
	}

	private void parse(List<String> lines) {
		List<double[]> pts = null;
		int wellLine = 0;
		for (int n = 1; n <= lines.size() && d_errMsg == null; n++) {
			String l = lines.get(n - 1).trim();
			if (l.isEmpty() || l.startsWith("#")) continue;
			String[] w = l.split("\\s+");
			if (w[0].equalsIgnoreCase("WELL")) {
				if (!endWell(pts, wellLine)) return;
				if (w.length < 2) {
					fail(n, "WELL needs a name");
					return;
				}
				d_names.add(l.substring(4).trim());
				pts = new ArrayList<>();
				wellLine = n;
			} else if (pts == null) {
				fail(n, "a point comes before the first WELL line");
			} else if (w.length != 3) {
				fail(n, "expected x y z, found \"" + l + "\"");
			} else {
				try {
					pts.add(new double[] {Double.parseDouble(w[0]), Double.parseDouble(w[1]), Double.parseDouble(w[2])});
				} catch (NumberFormatException e) {
					fail(n, "expected x y z, found \"" + l + "\"");
				}
			}
		}
		if (d_errMsg == null && endWell(pts, wellLine) && d_names.isEmpty())
			fail(Math.max(lines.size(), 1), "no WELL line found");
	}

	private boolean endWell(List<double[]> pts, int wellLine) {
		if (pts == null) return true;
		if (pts.size() < 2) {
			fail(wellLine, "well " + d_names.get(d_names.size() - 1) + " needs at least two points");
			return false;
		}
		d_points.add(pts.toArray(new double[0][]));
		return true;
	}

	private void fail(int line, String msg) {
		d_errLine = line;
		d_errMsg = msg;
		d_names.clear();
		d_points.clear();
	}

	public boolean isValid() {
		return d_errMsg == null;
	}

	public int getErrLine() {
		return d_errLine;
	}

	public String getErrMsg() {
		return d_errMsg;
	}

	public int getNumWells() {
		return d_names.size();
	}

	public String getWellName(int i) {
		return d_names.get(i);
	}

	/** The well's points as x, y, z rows. */
	public double[][] getWellPoints(int i) {
		return d_points.get(i);
	}
}
