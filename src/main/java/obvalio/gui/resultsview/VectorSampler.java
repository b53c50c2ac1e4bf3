package obvalio.gui.resultsview;

import thunderheadeng.gui.StatusBarTips;

/**
 * The vector sampler slider: the percentage of vectors drawn, 1 to 100.
 */
public class VectorSampler {
	private final ResultsView d_view;

	public VectorSampler(ResultsView view) {
		d_view = view;
	}

	public VectorSamplerSlider createSlider(StatusBarTips tips) {
		VectorSamplerSlider s = new VectorSamplerSlider();
		s.setMappedValue(d_view.getVectorProperties().getPercentage());
		tips.addTrigger(s, "Percentage of the vectors drawn.");
		s.onChange(v -> {
			d_view.getVectorProperties().setPercentage(v);
			d_view.updateVectorMask();
			d_view.repaint();
		});
		return s;
	}

	/** Positions are percent (1..100) for a fraction of 0.01..1. */
	@SuppressWarnings("serial")
	public static class VectorSamplerSlider extends MappedSlider {
		VectorSamplerSlider() {
			super(1, 100, 100, 1, "1%", 100, "100%");
		}
	}
}
