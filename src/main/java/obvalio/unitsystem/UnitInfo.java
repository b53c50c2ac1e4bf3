package obvalio.unitsystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

/** The storage unit of a variable and where its display unit comes from. */
public class UnitInfo {
	private final Unit d_storage;
	private final IUnitSrc d_display;

	public UnitInfo(Unit storage, IUnitSrc display) {
		d_storage = storage;
		d_display = display;
	}

	public Unit getStorageUnit() {
		return d_storage;
	}

	public IUnitSrc getDisplay() {
		return d_display;
	}
}
