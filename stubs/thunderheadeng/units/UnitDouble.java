// Stand-in for the maker's thunderheadeng units library: a number with its unit.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

public class UnitDouble {
	private final double d_value;
	private final Unit d_unit;

	public UnitDouble(double value, Unit unit) {
		d_value = value;
		d_unit = unit;
	}

	/** The value in unit; throws ConversionException when the units do not convert. */
	public double get(Unit unit) {
		return d_unit.equals(unit) ? d_value : d_unit.getConverterTo(unit).convert(d_value);
	}

	public double getValue(Unit unit) {
		return get(unit);
	}

	/** The value in its own unit. */
	public double getRawValue() {
		return d_value;
	}

	public Unit getUnit() {
		return d_unit;
	}

	public UnitDouble convert(Unit unit) {
		return new UnitDouble(get(unit), unit);
	}

	/** This less other, in this unit. */
	public UnitDouble diff(UnitDouble other) {
		return new UnitDouble(d_value - other.get(d_unit), d_unit);
	}

	@Override
	public String toString() {
		return d_value + " " + d_unit;
	}
}
