// Stand-in for the maker's thunderheadeng units library: where a display unit comes from.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

public interface IUnitSrc {
	Unit getUnit();
}
