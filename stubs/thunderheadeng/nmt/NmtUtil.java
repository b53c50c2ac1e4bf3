// Stand-in for the maker's thunderheadeng nmt (non-manifold topology) library: id array helpers.
package thunderheadeng.nmt;

import java.util.Arrays;

public class NmtUtil {
	public static boolean equal(int[] a, int[] b) {
		return Arrays.equals(a, b);
	}

	/** a followed by b. */
	public static int[] append(int[] a, int[] b) {
		int[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
