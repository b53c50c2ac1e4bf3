/*
 * Extends the boundary of contour values, recursing through wrapper values and rewrapping the
 * results; any other value passes through unchanged.
 */
package obvalio.value;

public class ValueUtil
{
	
	public static Value extendBoundary(
		Value val, double x0, double y0, double x1, double y1)
	{
		if(val instanceof ValueContour2D)
		{
			ValueContour2D vc = (ValueContour2D)val;
			return vc.extendBoundary(x0, y0, x1, y1);
		}
		else if(val instanceof IValueWrapper)
		{
			IValueWrapper wrap = (IValueWrapper)val;
			Value[] values = wrap.getWrappedValues();
			for(int i = 0; i < values.length; i++)
			{
				// Each entry of the array from getWrappedValues is replaced, and a single null
				// result makes the whole call return null.
				values[i] = extendBoundary(values[i], x0, y0, x1, y1);
				if(values[i] == null)
				{ return null; }
			}
			
			return wrap.rewrap(values);
		}
		
		return val;
	}
}
