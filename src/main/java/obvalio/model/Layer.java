package obvalio.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obvalio.core.Attributes;
import obvalio.gui.ObvaLioDoc;

/**
 * A layer of the model, between two surfaces, made of regions.
 */
public class Layer extends WrapperObj {
	private static final long serialVersionUID = 1L;

	final List<LayerRegion> d_regions = new ArrayList<>();

	public Layer(Attributes attrs) {
		super(attrs);
	}

	public List<LayerRegion> getRegions(ObvaLioDoc doc) {
		return Collections.unmodifiableList(d_regions);
	}
}
