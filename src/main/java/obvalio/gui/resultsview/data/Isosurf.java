/*
 * Drives a VTK contour filter over grid data. The contours are either a count of values spread
 * over the scalar props' range or an explicit set of values. update turns whichever is held into
 * the filter's contour values and signals a change, reading the range from the props each time it
 * runs. setGridData and setContours both call update. The choice of contours is saved and loaded
 * as attributes.
 */
package obvalio.gui.resultsview.data;

import java.util.LinkedHashSet;
import java.util.Set;

import obvalio.core.Attributes;
import obvalio.gui.modelview.util.ScalarProps;
import vtk.vtkAlgorithmOutput;
import vtk.vtkContourFilter;
import vtk.vtkDataSet;

/**
 * Surfaces of constant value through the grid's point values: a count spread over the scalar
 * range, or a list of values.
 */
public class Isosurf extends ResultsObj {
	public interface IContours {
	}

	/** count values spread evenly inside the range (on a log scale when it is one). */
	public static class ContourRange implements IContours {
		public final int count;

		public ContourRange(int count) {
			this.count = count;
		}
	}

	public static class ContourList implements IContours {
		public final Set<Double> vals;

		public ContourList(Set<Double> vals) {
			// The values are copied into an insertion-ordered set, so they keep their order and
			// later changes to the caller's set do not reach this one.
			this.vals = new LinkedHashSet<>(vals);
		}

		public boolean isEmpty() {
			return vals.isEmpty();
		}
	}

	private final ScalarProps d_props;
	private final vtkContourFilter d_filter = new vtkContourFilter();
	/**
	 * This starts as six values spread over the range.
	 */
	private IContours d_contours = new ContourRange(6);

	public Isosurf(ScalarProps props) {
		d_props = props;
	}

	public void setGridData(vtkDataSet grid) {
		d_filter.SetInputData(grid);
		update();
	}

	public IContours getContours() {
		return d_contours;
	}

	public void setContours(IContours contours) {
		d_contours = contours;
		update();
	}

	public ScalarProps getScalarProps() {
		return d_props;
	}

	public vtkAlgorithmOutput getOutputPort() {
		return d_filter.GetOutputPort();
	}

	/** Sets the contour values from the contours and the current range. */
	public void update() {
		double[] v;
		if (d_contours instanceof ContourList) {
			v = ((ContourList) d_contours).vals.stream().mapToDouble(Double::doubleValue).toArray();
		} else {
			int n = ((ContourRange) d_contours).count;
			double lo = d_props.getMin(), hi = d_props.getMax();
			// Log spacing is used only when the props ask for it and the minimum is above 0, since
			// log10 of 0 or less is undefined.
			boolean log = d_props.isLogarithmic() && lo > 0;
			if (log) {
				lo = Math.log10(lo);
				hi = Math.log10(hi);
			}
			v = new double[n];
			for (int i = 0; i < n; i++) {
				// The range ends are left out, because n values split the range into n+1 equal
				// steps. For example, 0..70 with 6 gives 10, 20, …, 60; on a log scale, 1..1000
				// with 2 gives 10 and 100.
				v[i] = lo + (i + 1) * (hi - lo) / (n + 1);
				if (log)
					v[i] = Math.pow(10, v[i]);
			}
		}
		// The count is set first so that indices 0 to length-1 exist; an empty list leaves the
		// filter with no contours.
		d_filter.SetNumberOfContours(v.length);
		for (int i = 0; i < v.length; i++)
			d_filter.SetValue(i, v[i]);
		d_filter.Modified();
		changedEvt();
	}

	public Attributes saveAttributeSet() {
		Attributes a = new Attributes();
		if (d_contours instanceof ContourList)
			a.add("ContourList", ((ContourList) d_contours).vals.stream().mapToDouble(Double::doubleValue).toArray());
		else
			a.add("ContourCount", ((ContourRange) d_contours).count);
		return a;
	}

	public void loadAttributeSet(Attributes a, ScalarProps props) {
		// A saved ContourList takes precedence; otherwise ContourCount is read.
		if (a.isDefined("ContourList")) {
			Set<Double> s = new LinkedHashSet<>();
			for (double d : (double[]) a.get("ContourList"))
				s.add(d);
			setContours(new ContourList(s));
		} else {
			setContours(new ContourRange(a.getInt("ContourCount")));
		}
	}
}
