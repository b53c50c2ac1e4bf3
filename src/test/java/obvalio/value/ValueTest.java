/*
 * Checks how the linear, 1D table and contour values evaluate. It also checks that
 * ValueUtil.extendBoundary reaches through an IValueWrapper to the surface inside while leaving
 * the given values as they were.
 */
package obvalio.value;

import static org.junit.jupiter.api.Assertions.*;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;

class ValueTest {
	// two triangles over the unit square, value = 10x + 20y
	static ValueContour2D square() {
		Point2d[] xy = { new Point2d(0, 0), new Point2d(1, 0), new Point2d(1, 1), new Point2d(0, 1) };
		return new ValueContour2D("sq.xyz", xy, new int[]{ 0, 1, 2, 0, 2, 3 }, new double[]{ 0, 10, 30, 20 });
	}

	@Test
	void linearValuesEvaluate() {
		assertEquals(1 + 2 * 3 + 3 * 4, new ValueLinear2D(1, 2, 3).getValue(3, 4));
		assertEquals(1 + 2 + 3 * 2 + 4 * 3, new ValueLinear3D(1, 2, 3, 4).getValue(1, 2, 3));
	}

	@Test
	void table1DInterpolatesAndHoldsItsEnds() {
		// Only z is read: z = 5 lies halfway between the values 2 and 4, giving 3; below 0 and
		// above 20 the end values hold; getRange is the min and max of the values, {1, 4}.
		ValueTable1D t = new ValueTable1D(ValueTable1D.Axis.Z, new double[]{ 0, 10, 20 }, new double[]{ 2, 4, 1 });
		assertEquals(3, t.getValue(99, 99, 5), 1e-12);
		assertEquals(4, t.getValue(0, 0, 10));
		assertEquals(2, t.getValue(0, 0, -5));
		assertEquals(1, t.getValue(0, 0, 50));
		assertArrayEquals(new double[]{ 1, 4 }, t.getRange());
	}

	/** A sum of values, as a wrapper. */
	static class Sum extends Value implements IValueWrapper {
		private static final long serialVersionUID = 1L;
		final Value[] d_vals;

		Sum(Value... vals) {
			d_vals = vals;
		}

		public double getValue(double x, double y) {
			double s = 0;
			for (Value v : d_vals) s += v.getValue(x, y);
			return s;
		}

		/**
		 * A copy, so a caller changing the array leaves this Sum as it is; rewrap puts a changed
		 * set of inner values into a new Sum.
		 */
		public Value[] getWrappedValues() {
			return d_vals.clone();
		}

		public Value rewrap(Value[] values) {
			return new Sum(values);
		}
	}

	@Test
	void extendBoundaryCoversTheRectangleThroughWrappers() {
		Sum s = new Sum(square(), new ValueConst(1));
		Value e = ValueUtil.extendBoundary(s, -1, -1, 2, 2);
		assertTrue(e instanceof Sum);
		// The original sum still has no value outside the unit square, so the extension built new
		// values rather than changing s.
		assertTrue(Double.isNaN(s.getValue(-0.5, 1.5)));
		// inside, unchanged; corners take the nearest point's value
		assertEquals(1 + 10 * 0.25 + 20 * 0.5, e.getValue(0.25, 0.5), 1e-9);
		// (-1, -1) is nearest the corner (0, 0), whose value is 0; (2, 2) is nearest (1, 1), whose
		// value is 30.
		assertEquals(1 + 0, e.getValue(-1, -1), 1e-9);
		assertEquals(1 + 30, e.getValue(2, 2), 1e-9);
		for (double x = -1; x <= 2; x += 0.25)
			for (double y = -1; y <= 2; y += 0.25)
				assertFalse(Double.isNaN(e.getValue(x, y)), x + "," + y);
		assertSame(s.d_vals[0].getClass(), ValueContour2D.class);
		assertEquals(7, ((ValueConst) ValueUtil.extendBoundary(new ValueConst(7), 0, 0, 1, 1)).getValue());
	}
}
