/*
 * Evaluates a piecewise-linear table of sample points along one chosen axis and ignores the other
 * two coordinates. getValue takes the coordinate for the configured axis and binary-searches the x
 * array. It returns exact hits directly, clamps to the end values outside the table, and
 * interpolates linearly between neighbours otherwise. getRange reports the minimum and maximum of
 * the values.
 */
package obvalio.value;

import java.util.Arrays;

import thunderheadeng.geometry.objs.IGeom;

public class ValueTable1D extends Value3D
{
	private static final long serialVersionUID = 100699L;
	private final double d_x[];
	private final double d_value[];
	private final Axis d_localXAxis;
	
	
	public enum Axis
	{
		X, Y, Z;
	};
	
	public ValueTable1D(Axis localXAxis, double x[], double value[])
	{
		assert(x.length > 0 && x.length == value.length);
		
		d_localXAxis = localXAxis;
		d_x = x;
		d_value = value;
	}
	
	
	public double[] getX()
	{ return d_x; }
	
	
	public Axis getLocalXAxis()
	{ return d_localXAxis; }
	
	
	public int getNumPoints()
	{ return d_x.length; }
	
	
	public double getX(int p)
	{
		assert(p >= 0 && p < d_value.length);
		return d_x[p];
	}
	
	
	public double getY(int p)
	{
		assert(p >= 0 && p < d_value.length);
		return d_value[p];
	}
	
	
	@Override
	public double[] getRange()
	{
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		
		for(double d : d_value)
		{
			if(d < min)
			{ min = d; }
			
			if(d > max)
			{ max = d; }
		}
		
		return(new double[] {min, max});
	}
	
	
	@Override
	public double getValue(double x, double y, double z)
	{
		double l = 0.0;
		switch(d_localXAxis)
		{
			case X: l = x; break;
			case Y: l = y; break;
			case Z: l = z; break;
			default: l = x; break;
		}
		
		// binarySearch needs d_x sorted ascending; on a miss it returns minus the insertion point,
		// minus one.
		int n = Arrays.binarySearch(d_x, l);
		if(n >= 0)
		{ return d_value[n]; }
		
		// no exact match: recover the insertion point
		n = -n - 1;
		if(n == 0)
		{ return d_value[0]; }
		
		if(n == d_value.length)
		{ return d_value[d_value.length - 1]; }
		
		// linear interpolation between the neighbouring points
		double m = (d_value[n] - d_value[n - 1])/(d_x[n] - d_x[n - 1]);
				
		// For x={0,10}, value={2,4} and l=5, the search returns -2, so n=1, m=0.2 and the result
		// is 3.
		return m*(l - d_x[n - 1]) + d_value[n - 1];
	}
	
			
	@Override
	public IGeom getGeometry()
	{ return null; }
	

}
