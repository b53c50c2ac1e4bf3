// Stand-in for the maker's thunderheadeng util library: a pair equal to its reverse.
package thunderheadeng.util;

import java.util.Objects;

public class UnorderedPair<T> {
	private final T d_a, d_b;

	public UnorderedPair(T a, T b) {
		d_a = a;
		d_b = b;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnorderedPair))
			return false;
		UnorderedPair<?> p = (UnorderedPair<?>) obj;
		return Objects.equals(d_a, p.d_a) && Objects.equals(d_b, p.d_b)
				|| Objects.equals(d_a, p.d_b) && Objects.equals(d_b, p.d_a);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(d_a) + Objects.hashCode(d_b);
	}
}
