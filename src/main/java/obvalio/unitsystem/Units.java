/*
 * Names the unit model lengths are stored in and builds UnitDouble values from a number and unit.
 */
package obvalio.unitsystem;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** The storage units of the model. */
public class Units {
	public static final Unit LENGTH = SI.METER;

	public static UnitDouble ud(double value, Unit unit) {
		return new UnitDouble(value, unit);
	}
}
