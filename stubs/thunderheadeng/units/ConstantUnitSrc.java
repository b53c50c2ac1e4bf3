// Stand-in for the maker's thunderheadeng units library: a unit source that always gives one unit.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

public class ConstantUnitSrc implements IUnitSrc {
	private final Unit d_unit;

	public ConstantUnitSrc(Unit unit) {
		d_unit = unit;
	}

	@Override
	public Unit getUnit() {
		return d_unit;
	}
}
