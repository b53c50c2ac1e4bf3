package obvalio.gui.modelview.displays;

import java.awt.Color;

import obvalio.gui.modelview.ModelView;
import obvalio.model.LayerRegion;

/** Gives the colour a layer region's faces are drawn in. */
public interface IColorSrc {
	Color get(ModelView mv, LayerRegion rgn);
}
