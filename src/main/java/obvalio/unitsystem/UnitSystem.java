package obvalio.unitsystem;

import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;

/** The system of display units (SI or English) the program shows values in. */
public enum UnitSystem {
	SI, ENGLISH;

	private static UnitSystem s_current = SI;

	/** The display unit of type, following later changes of the current system. */
	public static IUnitSrc source(UnitType type) {
		return source(type, true);
	}

	/** The display unit of type; with follow false, fixed to the current system's unit now. */
	public static IUnitSrc source(UnitType type, boolean follow) {
		return follow ? () -> type.unit(s_current) : new ConstantUnitSrc(type.unit(s_current));
	}
}
