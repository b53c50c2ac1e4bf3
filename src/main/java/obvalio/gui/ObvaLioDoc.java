package obvalio.gui;

import thunderheadeng.gui.Document;

/**
 * The model document of the current simulator mode. It is saved with Java serialization.
 */
public class ObvaLioDoc extends Document {
	private static final long serialVersionUID = 1L;

	/** Brings every view of the current document up to date; for EventQueue.invokeLater. */
	public static final Runnable UPDATE_VIEWS = () -> ObvaLio.document().updateViews();

	@Override
	public void setModified() {
		super.setModified();
		ObvaLio app = ObvaLio.getApp();
		if (app != null && app.getDocument() == this) app.updateStatusBar();
	}

	@Override
	public void clearModified() {
		super.clearModified();
		ObvaLio app = ObvaLio.getApp();
		if (app != null && app.getDocument() == this) app.updateStatusBar();
	}

	// ---- TETRAD data model (TetradDoc overrides these)

	/** The TETRAD grid; null outside TETRAD mode. */
	public obvalio.legacy.grid.GridRect getLegacyGrid() {
		return null;
	}

	/** The TETRAD model attributes; null outside TETRAD mode. */
	public obvalio.legacy.nmt.AttributeSet getLegacyAttrs() {
		return null;
	}
}
