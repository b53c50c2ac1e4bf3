// Stand-in for the old JScience 2 units API: the SI units called, from JScience 4.
package org.jscience.physics.units;

public final class SI {
	public static final Unit METER = new Unit(javax.measure.unit.SI.METER);
	public static final Unit CELSIUS = new Unit(javax.measure.unit.SI.CELSIUS);
	public static final Unit RADIAN = new Unit(javax.measure.unit.SI.RADIAN);
}
