package obvalio.model;

import obvalio.core.Attributes;

/**
 * A region of a layer: one volume of the model.
 */
public class LayerRegion extends WrapperObj {
	private static final long serialVersionUID = 1L;

	private final Layer d_layer;

	public LayerRegion(Layer layer, Attributes attrs) {
		super(attrs);
		d_layer = layer;
		layer.d_regions.add(this);
	}

	public Layer getParentLayer() {
		return d_layer;
	}
}
