package obvalio.gui.resultsview.data;

import obvalio.gui.modelview.util.ScalarProps;
import obvalio.results.Data3D;
import vtk.vtkAlgorithmOutput;
import vtk.vtkDataSetSurfaceFilter;

/**
 * The cells as blocks coloured by their value: the outer faces of the results grid, with the
 * cell values of the source timestep and variable.
 */
public class ColorblockPlot extends ResultsObj {
	private final ScalarProps d_props;
	private final ResultsGrid d_grid;
	private final vtkDataSetSurfaceFilter d_surface = new vtkDataSetSurfaceFilter();

	public ColorblockPlot(ScalarProps props, Data3D data) {
		d_props = props;
		d_grid = new ResultsGrid(data.getMesh(), data);
		if (d_grid.getGridData() != null)
			d_surface.SetInputData(d_grid.getGridData());
	}

	public void setSource(int timeStep, int var) {
		d_grid.setData(timeStep, var);
		d_surface.Modified();
		changedEvt();
	}

	public ScalarProps getScalarProps() {
		return d_props;
	}

	public vtkAlgorithmOutput getOutputPort() {
		return d_surface.GetOutputPort();
	}

	/** Tells the views the range or colours changed. */
	public void update() {
		changedEvt();
	}
}
