/*
 * Makes the slider that sets the vectors' scale from 0 to 3 in steps of 0.01. It starts from the
 * props and follows later changes to them; when the user moves it, it writes the scale back,
 * resizes the vectors and repaints.
 */
package obvalio.gui.resultsview;

import thunderheadeng.gui.StatusBarTips;

/**
 * The vector scale slider: 0 to 3 times the arrows' length.
 */
public class VectorScale {
	private final ResultsView d_view;

	public VectorScale(ResultsView view) {
		d_view = view;
	}

	public VectorSizeSlider createSlider(StatusBarTips tips) {
		VectorSizeSlider s = new VectorSizeSlider();
		s.setMappedValue(d_view.getVectorProperties().getScale());
		// setMappedValue does not fire onChange, so this sync never writes back to the props.
		d_view.getVectorProperties().onScaleChange(() -> s.setMappedValue(d_view.getVectorProperties().getScale()));
		tips.addTrigger(s, "Scale the length of the vectors.");
		s.onChange(v -> {
			d_view.getVectorProperties().setScale(v);
			d_view.updateVectorSizes();
			d_view.repaint();
		});
		return s;
	}

	/** 0..300 for a scale of 0..3, labelled 0, 1, 2, 3. */
	@SuppressWarnings("serial")
	public static class VectorSizeSlider extends MappedSlider {
		VectorSizeSlider() {
			super(0, 300, 100, 0, "0", 100, "1", 200, "2", 300, "3");
		}
	}
}
