package obvalio.gui.modelview.displays;

import java.awt.Color;

import obvalio.model.Layer;

/** The colour sources of the model view. */
public class ColorSources {
	/** A colour per region: hues step with the layer's index, then the region's within it. */
	public static final IColorSrc DEF_FACE_COLOR_SRC = (mv, rgn) -> {
		Layer layer = rgn.getParentLayer();
		int i = 3 * mv.getDocument().getModelMgr().getLayerIndex(layer)
				+ layer.getRegions(mv.getDocument()).indexOf(rgn);
		return Color.getHSBColor((0.58f + 0.13f * i) % 1f, 0.45f, 0.9f);
	};
}
