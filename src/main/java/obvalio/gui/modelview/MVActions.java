/*
 * Holds a model view's actions: Reset View, the five display toggles and a view history built on
 * the view's core. Each toggle adds itself to d_toggles as it is built, and both update methods
 * walk that list. update(Events) re-reads the visibility of the filter toggles whose filter these
 * events changed, and hands the events to any toggle that observes events. update(Document)
 * enables Show Wells only when the document has wells and re-reads the state of each MVToggleCmd
 * from the core. close() clears the history.
 */
package obvalio.gui.modelview;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import obvalio.gui.Actions;
import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.displays.ModelDisp;
import obvalio.gui.modelview.displays.WellDisp;
import thunderheadeng.gui.Document;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The actions of a model view: reset, the display toggles and the view history. The view hands
 * them its events and documents.
 */
public class MVActions implements IEventObserver {
	private final IModelView d_view;
	private final MVViewHistory d_history;
	private final List<SelectableAction> d_toggles = new ArrayList<>();

	public final Action RESET_VIEW;
	public final SelectableAction SHOW_WELLS, SHOW_LAYER_DIVS, SHOW_LAYER_SIDES, SHOW_INTERNAL_BNDRY, SHOW_EDGES;

	public MVActions(IModelView view) {
		d_view = view;
		d_history = new MVViewHistory(view.getCore());
		RESET_VIEW = new AbstractAction("Reset View") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// Passes false, so resetting doesn't clear the view history.
				d_view.resetView(false);
			}
		};
		RESET_VIEW.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
		// Each toggle shows or hides the display parts of its filter class and is built with no
		// icon.
		SHOW_WELLS = new BoolFilterCmd(view, "Show Wells", KeyEvent.VK_W, "Show/Hide Wells", "Show/Hide Wells",
				WellDisp.Filter.class);
		SHOW_LAYER_DIVS = new BoolFilterCmd(view, "Show Layer Divisions", KeyEvent.VK_D, "Show/Hide Layer Divisions",
				"Show/Hide the surfaces between layers", ModelDisp.LayerDivsFltr.class);
		SHOW_LAYER_SIDES = new BoolFilterCmd(view, "Show Layer Sides", KeyEvent.VK_S, "Show/Hide Layer Sides",
				"Show/Hide the outer sides of the layers", ModelDisp.LayerSidesFltr.class);
		SHOW_INTERNAL_BNDRY = new BoolFilterCmd(view, "Show Internal Boundaries", KeyEvent.VK_I,
				"Show/Hide Internal Boundaries", "Show/Hide Internal Boundaries", ModelDisp.InternalBndryFltr.class);
		SHOW_EDGES = new BoolFilterCmd(view, "Show Edges", KeyEvent.VK_E, "Show/Hide Edges", "Show/Hide the model edges",
				ModelDisp.EdgesFltr.class);
	}

	public IModelView getModelView() {
		return d_view;
	}

	public MVViewHistory getViewHistory() {
		return d_history;
	}

	/** Brings the toggles in step with the filters and states that changed. */
	@Override
	public void update(Events events) {
		for (SelectableAction a : d_toggles) {
			if (a instanceof BoolFilterCmd) {
				BoolFilterCmd c = (BoolFilterCmd) a;
				// Only toggles whose filter is touched by these events re-read the core's
				// visibility.
				if (d_view.getCore().filterChanged(events, c.d_filter))
					c.setSelected(d_view.getCore().isVisible(c.d_filter));
			}
			if (a instanceof IEventObserver)
				((IEventObserver) a).update(events);
		}
	}

	public void update(Document doc) {
		// The document must be an ObvaLioDoc; a document with no wells disables Show Wells.
		SHOW_WELLS.setEnabled(!((ObvaLioDoc) doc).getWells().isEmpty());
		for (SelectableAction a : d_toggles)
			if (a instanceof MVToggleCmd)
				a.setSelected(((MVToggleCmd) a).getState(d_view.getCore()));
	}

	/** A toolbar of toggle buttons for the tools; without text, a button with an icon shows only that. */
	public JToolBar createCellToolbar(boolean text, SelectableAction... tools) {
		JToolBar tb = new JToolBar();
		for (SelectableAction a : tools) {
			JToggleButton b = new JToggleButton(a);
			// Text is hidden only when none is wanted and the action has an icon, so a tool
			// without an icon still shows its name.
			b.setHideActionText(!text && a.getValue(Action.SMALL_ICON) != null);
			tb.add(b);
		}
		return tb;
	}

	public void close() {
		d_history.clear();
	}

	private static javax.swing.Icon icon(String file) {
		// A null file name gives no icon, which is what the constructors without an icon pass.
		return file == null ? null : Actions.getIcon("obvalio/gui/graphics/" + file);
	}

	/** A toggle whose state the subclass reads from and writes to the view. */
	public abstract class MVToggleCmd extends SelectableAction {
		private static final long serialVersionUID = 1L;

		private final IModelView d_imv;

		public MVToggleCmd(IModelView view, String name, int mnemonic, String shortDesc, String longDesc,
				String iconFile) {
			super(name, mnemonic, shortDesc, longDesc, icon(iconFile));
			d_imv = view;
			// Joins the enclosing MVActions' toggle list, which is why this class is inner rather
			// than static.
			d_toggles.add(this);
		}

		public IModelView imv() {
			return d_imv;
		}

		public ModelView mv() {
			return d_imv.getCore();
		}

		protected abstract boolean getState(ModelView mv);

		protected abstract void setState(ModelView mv, boolean state);

		/** A button the action only listens to hands over its state. */
		public void actionPerformed(ActionEvent e) {
			if (e != null && e.getSource() instanceof AbstractButton)
				setSelected(((AbstractButton) e.getSource()).isSelected());
			// With a null event or a source that isn't a button, the current selected state is
			// written as it is.
			setState(mv(), isSelected());
		}
	}

	/** A toggle that shows or hides one filter class of the view. */
	public class BoolFilterCmd extends SelectableAction {
		private static final long serialVersionUID = 1L;

		private final IModelView d_imv;
		private final Class<?> d_filter;

		public BoolFilterCmd(IModelView view, String name, int mnemonic, String shortDesc, String longDesc,
				Class<?> filter) {
			this(view, name, mnemonic, shortDesc, longDesc, null, filter);
		}

		public BoolFilterCmd(IModelView view, String name, int mnemonic, String shortDesc, String longDesc,
				String iconFile, Class<?> filter) {
			super(name, mnemonic, shortDesc, longDesc, icon(iconFile));
			d_imv = view;
			d_filter = filter;
			// Starts in step with the core's current visibility of the filter.
			setSelected(view.getCore().isVisible(filter));
			d_toggles.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			// Sets the core's visibility of the filter class to the action's selected state, then
			// repaints.
			d_imv.getCore().setVisible(d_filter, isSelected());
			d_imv.getCore().repaint();
		}
	}
}
