// Stand-in for the old JScience 2 units API: converts values between two units through JScience 4.
package org.jscience.physics.units;

import javax.measure.converter.UnitConverter;

public class Converter {
	private final UnitConverter d_cvt;

	Converter(UnitConverter cvt) {
		d_cvt = cvt;
	}

	public double convert(double x) {
		return d_cvt.convert(x);
	}
}
