package obvalio.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/** A kind of quantity, with its display unit in each unit system. */
public enum UnitType {
	LENGTH(SI.METER, NonSI.FOOT),
	ANGLE(NonSI.DEGREE_ANGLE, NonSI.DEGREE_ANGLE);

	private final Unit d_si, d_english;

	UnitType(Unit si, Unit english) {
		d_si = si;
		d_english = english;
	}

	Unit unit(UnitSystem sys) {
		return sys == UnitSystem.SI ? d_si : d_english;
	}
}
