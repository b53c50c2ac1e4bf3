// Stand-in for the maker's thunderheadeng util library: a stopwatch started when made.
package thunderheadeng.util;

public class theTimer {
	private final long d_start = System.nanoTime();

	/** Seconds since the timer was made. */
	public double curr() {
		return (System.nanoTime() - d_start) / 1e9;
	}
}
