package obvalio.gui.modelview.displays;

import obvalio.model.BackgroundImage;

/** Texture coordinates that drape the image over the top faces (the flat renderer draws no textures). */
public class DrapedTexCoordGen {
	private final BackgroundImage d_img;

	public DrapedTexCoordGen(BackgroundImage img) {
		d_img = img;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DrapedTexCoordGen && ((DrapedTexCoordGen) o).d_img == d_img;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(d_img);
	}
}
