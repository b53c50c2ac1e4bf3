// Stand-in for the old JScience 2 units API: the non-SI units called, from JScience 4.
package org.jscience.physics.units;

public final class NonSI {
	public static final Unit FOOT = new Unit(javax.measure.unit.NonSI.FOOT);
	public static final Unit FAHRENHEIT = new Unit(javax.measure.unit.NonSI.FAHRENHEIT);
	public static final Unit DEGREE_ANGLE = new Unit(javax.measure.unit.NonSI.DEGREE_ANGLE);
}
