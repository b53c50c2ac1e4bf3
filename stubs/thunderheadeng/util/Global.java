// Stand-in for the maker's thunderheadeng util library: number formatting for display.
package thunderheadeng.util;

import java.math.BigDecimal;
import java.math.MathContext;

import thunderheadeng.units.UnitDouble;

public class Global {
	/** The number to 8 significant digits, without trailing zeros, e.g. 20, 0.54864, 1.5E-12. */
	public static String format(double v) {
		if (v == 0 || Double.isNaN(v) || Double.isInfinite(v)) return v == 0 ? "0" : Double.toString(v);
		BigDecimal b = new BigDecimal(v).round(new MathContext(8)).stripTrailingZeros();
		double a = Math.abs(v);
		return a >= 1e-6 && a < 1e12 ? b.toPlainString() : b.toString();
	}

	/** The number in its own unit. */
	public static String format(UnitDouble v) {
		return format(v.getRawValue());
	}
}
