package obvalio.results;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


import obvalio.mesh.ElemEncoder;

/**
 * Reads TOUGH's CSV output: a header line of column names (the time, the element-name columns,
 * INDEX, then the variables), then one row per element or connection per time: its time, element
 * names, index and values. Consecutive rows with the same time form one time step; every time step
 * lists the same rows. A column named INDEX is not a variable.
 */
public abstract class CSVReader implements ResultsReader {
	private final File d_file;
	private final ElemEncoder d_encoder;
	private final int d_nameCols;
	private volatile int d_current;
	private volatile int d_total = 1;
	private int d_line;
	/** The cell ids of each row's element names, in row order. */
	protected List<int[]> d_rows = new ArrayList<>();

	/** encoder turns an element name into its cell id. */
	protected CSVReader(String filename, ElemEncoder encoder, int nameCols) {
		d_file = new File(filename);
		d_encoder = encoder;
		d_nameCols = nameCols;
	}

	/** Characters read so far, of getTotal(). */
	public int getCurrent() {
		return d_current;
	}

	public int getTotal() {
		return d_total;
	}

	@Override
	public void releaseData() {
		d_rows = new ArrayList<>();
	}

	/**
	 * Reads the file. With byCell, row k is stored under the cell id of its one name, else under
	 * k.
	 */
	protected CSVData readTable(boolean byCell) throws IOException {
		d_total = (int) Math.max(1, Math.min(Integer.MAX_VALUE, d_file.length()));
		d_current = 0;
		d_line = 0;
		d_rows = new ArrayList<>();
		List<Double> times = new ArrayList<>();
		List<double[][]> blocks = new ArrayList<>();
		String[] vars;
		int[] cols;
		try (BufferedReader in = Files.newBufferedReader(d_file.toPath())) {
			String[] head = next(in);
			if (head == null) throw error("no header line");
			cols = new int[head.length];
			int n = 0;
			for (int i = d_nameCols + 1; i < head.length; i++) {
				if (!head[i].equalsIgnoreCase("INDEX")) cols[n++] = i;
			}
			if (n == 0) throw error("no value columns");
			cols = Arrays.copyOf(cols, n);
			vars = new String[n];
			for (int i = 0; i < n; i++) vars[i] = head[cols[i]];

			List<double[]> block = null;
			List<int[]> rows = new ArrayList<>();
			String[] f;
			while ((f = next(in)) != null) {
				if (f.length == 1 && f[0].isEmpty()) continue;
				if (f.length != head.length) throw error(f.length + " fields where the header has " + head.length);
				double t = parse(f[0]);
				if (block == null || t != times.get(times.size() - 1)) {
					if (block != null) blocks.add(endBlock(block, rows));
					times.add(t);
					block = new ArrayList<>();
					rows = new ArrayList<>();
				}
				int[] cells = new int[d_nameCols];
				for (int i = 0; i < d_nameCols; i++) cells[i] = cellId(f[i + 1]);
				double[] v = new double[n];
				for (int i = 0; i < n; i++) v[i] = parse(f[cols[i]]);
				rows.add(cells);
				block.add(v);
			}
			if (block == null) throw error("no rows");
			blocks.add(endBlock(block, rows));
		}
		d_current = d_total;
		double[][][] vals = blocks.toArray(new double[blocks.size()][][]);
		double[] t = new double[times.size()];
		for (int i = 0; i < t.length; i++) t[i] = times.get(i);
		int[] ids = new int[d_rows.size()];
		Set<Integer> seen = new HashSet<>();
		for (int k = 0; k < ids.length; k++) {
			ids[k] = byCell ? d_rows.get(k)[0] : k;
			if (!seen.add(ids[k])) throw new IOException(d_file + ": cell " + ids[k] + " has two rows");
		}
		return new CSVData(vars, t, vals, ids);
	}

	/** Values by variable, then row; every time step must hold the first one's rows. */
	private double[][] endBlock(List<double[]> block, List<int[]> rows) throws IOException {
		if (d_rows.isEmpty()) {
			d_rows = rows;
		} else {
			boolean same = rows.size() == d_rows.size();
			for (int k = 0; same && k < rows.size(); k++) same = Arrays.equals(rows.get(k), d_rows.get(k));
			if (!same) throw error("a time step whose rows differ from the first time step's");
		}
		int nv = block.isEmpty() ? 0 : block.get(0).length;
		double[][] v = new double[nv][block.size()];
		for (int k = 0; k < block.size(); k++) {
			for (int i = 0; i < nv; i++) v[i][k] = block.get(k)[i];
		}
		return v;
	}

	private String[] next(BufferedReader in) throws IOException {
		String ln = in.readLine();
		if (ln == null) return null;
		d_line++;
		d_current += ln.length() + 1;
		String[] f = ln.split(",", -1);
		for (int i = 0; i < f.length; i++) {
			String s = f[i].trim();
			if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1).trim();
			f[i] = s;
		}
		return f;
	}

	private double parse(String s) throws IOException {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw error("not a number: \"" + s + "\"");
		}
	}

	private int cellId(String name) throws IOException {
		int id;
		try {
			id = d_encoder.decode(name);
		} catch (RuntimeException e) {
			id = -1;
		}
		if (id < 0) throw error("unknown element \"" + name + "\"");
		return id;
	}

	private IOException error(String what) {
		return new IOException(d_file + ":" + d_line + ": " + what);
	}
}
