package obvalio.gui.modelview;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/**
 * The camera positions a model view has shown, oldest first.
 */
public class MVViewHistory {
	private final ModelView d_mv;
	private final List<CameraRecord> d_views = new ArrayList<>();

	public MVViewHistory(ModelView mv) {
		d_mv = mv;
	}

	public void clear() {
		d_views.clear();
	}

	/** Adds the camera's present view. */
	public void captureView() {
		d_views.add(d_mv.getCamera().capture());
	}

	/** Runs captureView, e.g. when a camera animation ends. */
	public Runnable getCaptureTask() {
		return this::captureView;
	}
}
