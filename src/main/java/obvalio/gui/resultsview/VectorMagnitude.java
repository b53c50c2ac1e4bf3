package obvalio.gui.resultsview;

import thunderheadeng.gui.StatusBarTips;

/**
 * The vector size range slider: how many times longer the largest arrow is than the smallest, 1 to 10.
 */
public class VectorMagnitude {
	private final ResultsView d_view;

	public VectorMagnitude(ResultsView view) {
		d_view = view;
	}

	public VectorSlider createSlider(StatusBarTips tips) {
		VectorSlider s = new VectorSlider();
		s.setMappedValue(d_view.getVectorProperties().getMagnitudeRatio());
		tips.addTrigger(s, "Ratio of the longest to the shortest vector.");
		s.onChange(v -> {
			d_view.getVectorProperties().setMagnitudeRatio(v);
			d_view.updateVectorSizes();
			d_view.repaint();
		});
		return s;
	}

	/** 10..100 for a ratio of 1..10. */
	@SuppressWarnings("serial")
	public static class VectorSlider extends MappedSlider {
		VectorSlider() {
			super(10, 100, 10, 10, "1", 100, "10");
		}
	}
}
