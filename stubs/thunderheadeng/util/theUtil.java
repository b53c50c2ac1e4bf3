// Stand-in for the maker's thunderheadeng util library: small helpers.
package thunderheadeng.util;

import java.util.Objects;
import java.util.Set;

public class theUtil {
	public static boolean equal(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static int hashCode(Object o) {
		return Objects.hashCode(o);
	}

	public static int hashCode(boolean b) {
		return Boolean.hashCode(b);
	}

	/** The set's values in its iteration order. */
	public static double[] toDoubleArray(Set<Double> s) {
		return s.stream().mapToDouble(Double::doubleValue).toArray();
	}

	public static int[] toIntArray(Set<Integer> s) {
		return s.stream().mapToInt(Integer::intValue).toArray();
	}
}
