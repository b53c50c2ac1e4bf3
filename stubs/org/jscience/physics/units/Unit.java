// Stand-in for the old JScience 2 units API: a unit that hands its work on to JScience 4 (javax.measure).
package org.jscience.physics.units;

public class Unit {
	final javax.measure.unit.Unit<?> d_unit;

	Unit(javax.measure.unit.Unit<?> unit) {
		d_unit = unit;
	}

	/** Parses a unit symbol such as "m", "ft", "℃/m" or "°F". */
	public static Unit valueOf(CharSequence symbol) {
		return new Unit(javax.measure.unit.Unit.valueOf(symbol));
	}

	public Unit divide(Unit that) {
		return new Unit(d_unit.divide(that.d_unit));
	}

	/** Throws ConversionException when the units are of different kinds or the product holds an offset unit. */
	public Converter getConverterTo(Unit that) {
		try {
			return new Converter(d_unit.getConverterTo(that.d_unit));
		} catch (javax.measure.converter.ConversionException e) {
			throw new ConversionException(e.getMessage());
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Unit && d_unit.equals(((Unit) o).d_unit);
	}

	@Override
	public int hashCode() {
		return d_unit.hashCode();
	}

	@Override
	public String toString() {
		return d_unit.toString();
	}
}
