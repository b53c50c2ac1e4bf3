package obvalio.gui.modelview;

import java.awt.Component;

import javax.swing.JMenu;

import thunderheadeng.gui.StatusBarTips;
import thunderheadeng.gui.View;

/**
 * A view built around a 3D ModelView: the model view itself or a results view.
 */
public interface IModelView extends View {
	/** The 3D view at the heart of this one. */
	ModelView getCore();

	Component asComponent();

	/** Frames the scene again; the view history is cleared or gets the new view. */
	void resetView(boolean clearHistory);

	/** The view's View menu, or null. */
	JMenu createViewMenu(StatusBarTips sbTips);
}
