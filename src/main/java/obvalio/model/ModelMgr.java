package obvalio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obvalio.core.Attributes;
import obvalio.core.ResMod;
import obvalio.value.Value;
import thunderheadeng.nmt.Region;

/**
 * The model's boundary and layers: the geometry (ResMod), the surfaces from the top down, and the
 * Layer and LayerRegion objects for its regions.
 */
public class ModelMgr implements Serializable {
	private static final long serialVersionUID = 1L;

	private ResMod d_model;
	private Value[] d_surfaces = {};
	private double[] d_extents;
	private final List<Layer> d_layers = new ArrayList<>();
	private final List<InternalBoundary> d_intBnds = new ArrayList<>();
	private final Map<Region, LayerRegion> d_regions = new HashMap<>();

	public boolean isBoundaryDefined() {
		return d_model != null;
	}

	/**
	 * Makes the model the box over the x-y extents between the surfaces (top first, at least two):
	 * one layer between each pair, each one region.
	 */
	public void setBoundary(double xmin, double ymin, double xmax, double ymax, Value... surfaces) {
		d_surfaces = surfaces.clone();
		d_extents = new double[] {xmin, ymin, xmax, ymax};
		d_model = new ResMod(xmin, ymin, xmax, ymax, d_surfaces, ModelIds.BOUNDARY, ModelIds.FIRST_SURFACE);
		d_layers.clear();
		d_regions.clear();
		for (int i = 0; i < surfaces.length - 1; i++) {
			Layer layer = new Layer(named("Layer " + (i + 1)));
			d_layers.add(layer);
			Attributes rgn = named("Region " + (i + 1));
			rgn.add("Active", true);
			d_regions.put(d_model.getLayerRegion(i), new LayerRegion(layer, rgn));
		}
	}

	private static Attributes named(String name) {
		Attributes a = new Attributes();
		a.add(WrapperObj.NAME, name);
		return a;
	}

	/** The boundary's x-y extents: xmin, ymin, xmax, ymax; null until it is defined. */
	public double[] getExtents() {
		return d_extents;
	}

	/** The geometry; null until the boundary is defined. */
	public ResMod getModel() {
		return d_model;
	}

	public List<Layer> getLayers() {
		return d_layers;
	}

	public int getLayerIndex(Layer layer) {
		return d_layers.indexOf(layer);
	}

	public List<InternalBoundary> getInternalBoundaries() {
		return d_intBnds;
	}

	/** The layer region of a region of the model; null for the outside. */
	public LayerRegion getLayerRegion(Region rgn) {
		return d_regions.get(rgn);
	}

	/** The surface for a surface id; null for the boundary and unknown ids. */
	public Object getObjectForId(int id) {
		int i = id - ModelIds.FIRST_SURFACE;
		return i >= 0 && i < d_surfaces.length ? d_surfaces[i] : null;
	}

	public Value getTop() {
		return d_surfaces.length > 0 ? d_surfaces[0] : null;
	}

	public Value getBottom() {
		return d_surfaces.length > 0 ? d_surfaces[d_surfaces.length - 1] : null;
	}

	/** Replaces the top and bottom surfaces; the geometry follows and the layers keep their regions. */
	public void setTopBottom(Value top, Value bottom) {
		d_surfaces = d_surfaces.length < 2 ? new Value[2] : d_surfaces.clone();
		d_surfaces[0] = top;
		d_surfaces[d_surfaces.length - 1] = bottom;
		if (d_model == null) return;
		ResMod old = d_model;
		d_model = new ResMod(d_extents[0], d_extents[1], d_extents[2], d_extents[3], d_surfaces, ModelIds.BOUNDARY,
				ModelIds.FIRST_SURFACE);
		for (int i = 0; i < d_layers.size(); i++)
			d_regions.put(d_model.getLayerRegion(i), d_regions.remove(old.getLayerRegion(i)));
	}
}
