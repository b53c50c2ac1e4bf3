// Stand-in for the maker's thunderheadeng GUI library: value fields for numbers with units.
package thunderheadeng.gui;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class ValueFields {
	/** A field showing a UnitDouble in the unit src gives at the time. */
	@SuppressWarnings("serial")
	public static ValueField<UnitDouble> udFld(IUnitSrc src) {
		return new ValueField<UnitDouble>() {
			@Override
			protected String format(UnitDouble v) {
				return Global.format(v.get(src.getUnit()));
			}

			@Override
			protected String unitLabel() {
				return src.getUnit().toString();
			}

			@Override
			protected UnitDouble parse(String s) {
				return new UnitDouble(Double.parseDouble(s), src.getUnit());
			}
		};
	}

	public static ValueField<UnitDouble> udFld(UnitDouble value, IUnitSrc src) {
		ValueField<UnitDouble> f = udFld(src);
		f.setValue(value);
		return f;
	}
}
