package obvalio.gui.modelview;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.Timer;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import obvalio.gui.Actions;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioColors;
import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.displays.ADispMgr;
import obvalio.gui.modelview.displays.MeshDisp;
import obvalio.gui.modelview.displays.ModelDisp;
import obvalio.gui.modelview.displays.WellDisp;
import obvalio.model.BackgroundImage;
import thunderheadeng.gui.Document;
import thunderheadeng.gui.StatusBarTips;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.DisplayProps;
import thunderheadeng.scene3d.nativebuffered.ILayoutManager;
import thunderheadeng.scene3d.nativebuffered.RenderPanel;
import thunderheadeng.scene3d.nativebuffered.Scene;
import thunderheadeng.util.Events;
import thunderheadeng.util.FilterMgr;
import thunderheadeng.util.IEventObserver;

/**
 * The 3D view of a document: a render panel whose scene the display managers fill, the view's
 * filters, and its camera. The main window's view shows the model, mesh and wells and follows the
 * application's events itself; a hosted view (a results view's) gets its displays and events from
 * its host.
 */
public class ModelView implements IModelView, IEventObserver {
	/** How a top material is used. */
	public enum MatlClass {
		MATL_AND_COLOR
	}

	/** Camera directions to reset to. */
	public static class ResetDir {
		public final Vector3d right, up;

		public ResetDir(Vector3d right, Vector3d up) {
			this.right = new Vector3d(right);
			this.up = new Vector3d(up);
		}
	}

	/** The image draped on the top faces, in their colour. */
	private static class TopMaterial implements IMaterial {
		final BackgroundImage img;
		final Color color;

		TopMaterial(BackgroundImage img, Color color) {
			this.img = img;
			this.color = color;
		}
	}

	private final RenderPanel d_panel = new RenderPanel();
	private final Component d_renderComp;
	private final ObvaLioColors d_colors;
	private final boolean d_hosted;
	private final DisplayProps d_dispProps;
	private final FilterMgr d_filters;
	private final List<ADispMgr> d_disps = new ArrayList<>();
	private ResetDir[] d_resetDirs = {
		new ResetDir(new Vector3d(1, -1, 0), new Vector3d(0.5, 0.5, 1)),
		new ResetDir(new Vector3d(1, 0, 0), new Vector3d(0, 1, 0)),
		new ResetDir(new Vector3d(1, 0, 0), new Vector3d(0, 0, 1)) };
	private ObvaLioDoc d_doc;
	private MVActions d_actions;
	private Timer d_anim;

	/**
	 * renderComp is the component of the view this one shares its rendering with (null for none);
	 * a hosted view is filled and updated by its host.
	 */
	public ModelView(Component renderComp, ObvaLioColors colors, boolean hosted, guiStatusMessage status) {
		d_renderComp = renderComp;
		d_colors = colors;
		d_hosted = hosted;
		d_panel.setBackground(colors.getColor(ObvaLioColors.BACKGROUND_COLOR));
		d_dispProps = new DisplayProps(colors.getColor(ObvaLioColors.SELECT_COLOR));
		d_filters = new FilterMgr(ObvaLio.getApp().getEvents());
		if (!hosted) {
			addDisplay(new ModelDisp(this));
			MeshDisp mesh = new MeshDisp(d_dispProps, true);
			addDisplay(mesh);
			mesh.setFacesVisible(this, false);
			addDisplay(new WellDisp(this));
			d_actions = new MVActions(this);
			ObvaLio.getApp().getEvents().addObserver(this);
		}
	}

	// ---- The document ----

	public ObvaLioDoc getDocument() {
		return d_doc;
	}

	/** Shows doc; the main window's view also becomes one of its views. */
	public void setDocument(ObvaLioDoc doc) {
		if (!d_hosted && d_doc != null)
			d_doc.removeView(this);
		d_doc = doc;
		if (!d_hosted)
			doc.addView(this);
	}

	/** Rebuilds every display; a scene that was empty is framed. */
	@Override
	public void update(Document doc) {
		boolean wasEmpty = getMainScene().getBounds() == null;
		for (ADispMgr d : d_disps) {
			if (d instanceof ModelDisp && !((ObvaLioDoc) doc).getModelMgr().isBoundaryDefined())
				d.removeFromScene(this);
			else
				d.update(this, (ObvaLioDoc) doc);
		}
		if (d_actions != null)
			d_actions.update(doc);
		if (wasEmpty)
			resetCamera();
		else
			repaint();
	}

	/** Follows the events; the main window's view takes up a new document. */
	@Override
	public void update(Events events) {
		if (!d_hosted && events.getEvents(ObvaLio.class).containsChange(ObvaLio.DOC_CHANGED)) {
			setDocument(ObvaLio.document());
			update(d_doc);
			resetView(true);
		}
		for (ADispMgr d : d_disps)
			d.update(this, events);
		if (d_actions != null)
			d_actions.update(events);
		repaint();
	}

	// ---- Displays and filters ----

	public void addDisplay(ADispMgr d) {
		d_disps.add(d);
		d.addToScene(this);
	}

	public void removeDisplay(ADispMgr d) {
		d.removeFromScene(this);
		d_disps.remove(d);
	}

	/** The first display manager of the class, or null. */
	public ADispMgr findDisplayMgr(Class<?> cls) {
		for (ADispMgr d : d_disps)
			if (cls.isInstance(d))
				return d;
		return null;
	}

	public FilterMgr getFilters() {
		return d_filters;
	}

	public boolean isVisible(Class<?> filter) {
		return d_filters.isVisible(filter);
	}

	public void setVisible(Class<?> filter, boolean visible) {
		d_filters.setVisible(filter, visible);
	}

	/** Whether this view's filter changed in the events. */
	public boolean filterChanged(Events events, Class<?> filter) {
		return events.getEvents(FilterMgr.class).getChangedObjs(filter).contains(d_filters);
	}

	public ObvaLioColors getColors() {
		return d_colors;
	}

	public DisplayProps getDisplayProps() {
		return d_dispProps;
	}

	/** The material of top faces: the document's top image, null when it has none. */
	public IMaterial getTopMaterial(Color color, MatlClass cls) {
		BackgroundImage img = d_doc == null ? null : d_doc.getTopImg();
		return img == null ? null : new TopMaterial(img, color);
	}

	// ---- Rendering and camera ----

	public Scene getMainScene() {
		return d_panel.getScene();
	}

	public Camera getCamera() {
		return d_panel.getCamera();
	}

	/** The component the rendering is shared with: the given one, else this view's panel. */
	public Component getRenderComp() {
		return d_renderComp != null ? d_renderComp : d_panel;
	}

	@Override
	public Component asComponent() {
		return d_panel;
	}

	public Color getBackground() {
		return d_panel.getBackground();
	}

	/** Paints the scene, for a screenshot. */
	public ILayoutManager getScreenshotLayout() {
		return d_panel::paintScene;
	}

	public void repaint() {
		d_panel.repaint();
	}

	public ResetDir[] getResetDirs() {
		return d_resetDirs.clone();
	}

	public void setResetDirs(ResetDir first, ResetDir second, ResetDir third) {
		d_resetDirs = new ResetDir[] { first, second, third };
	}

	/** Frames the scene from the first reset direction. */
	public void resetCamera() {
		resetCamera(d_resetDirs[0]);
	}

	public void resetCamera(ResetDir dir) {
		getCamera().reset(getMainScene().getBounds(), dir.right, dir.up);
		repaint();
	}

	/** Moves the camera from src to dest over secs seconds, then runs task (may be null). */
	public void startAnimatingCamera(CameraRecord src, CameraRecord dest, double secs, Runnable task) {
		stopAnimatingCamera();
		long start = System.currentTimeMillis();
		d_anim = new Timer(20, e -> {
			double t = Math.min(1, (System.currentTimeMillis() - start) / (1000 * secs));
			getCamera().restore(t >= 1 ? dest : blend(src, dest, t));
			repaint();
			if (t >= 1) {
				stopAnimatingCamera();
				if (task != null)
					task.run();
			}
		});
		d_anim.start();
	}

	public void stopAnimatingCamera() {
		if (d_anim != null)
			d_anim.stop();
		d_anim = null;
	}

	private static CameraRecord blend(CameraRecord a, CameraRecord b, double t) {
		Point3d c = new Point3d();
		c.interpolate(a.center, b.center, t);
		Vector3d r = new Vector3d(), u = new Vector3d();
		r.interpolate(a.right, b.right, t);
		u.interpolate(a.up, b.up, t);
		if (r.length() < 1e-9 || u.length() < 1e-9)
			return t < 0.5 ? a : b;
		r.normalize();
		u.normalize();
		return new CameraRecord(c, r, u, a.width + t * (b.width - a.width), a.height + t * (b.height - a.height));
	}

	// ---- IModelView ----

	@Override
	public ModelView getCore() {
		return this;
	}

	@Override
	public void resetView(boolean clearHistory) {
		resetCamera();
		if (d_actions != null) {
			if (clearHistory)
				d_actions.getViewHistory().clear();
			else
				d_actions.getViewHistory().captureView();
		}
	}

	/** Reset View, the model's display toggles and Screenshot. */
	@Override
	public JMenu createViewMenu(StatusBarTips sbTips) {
		JMenu menu = new JMenu("View");
		menu.add(d_actions.RESET_VIEW);
		menu.addSeparator();
		for (javax.swing.Action a : new javax.swing.Action[] { d_actions.SHOW_LAYER_DIVS, d_actions.SHOW_LAYER_SIDES,
				d_actions.SHOW_INTERNAL_BNDRY, d_actions.SHOW_EDGES }) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
			if (sbTips != null)
				sbTips.addTrigger(item, (String) a.getValue(javax.swing.Action.LONG_DESCRIPTION));
			menu.add(item);
		}
		menu.addSeparator();
		menu.add(Actions.SCREENSHOT);
		return menu;
	}

	@Override
	public boolean close() {
		stopAnimatingCamera();
		ObvaLio.getApp().getEvents().removeObserver(this);
		if (!d_hosted && d_doc != null)
			d_doc.removeView(this);
		for (ADispMgr d : new ArrayList<>(d_disps))
			removeDisplay(d);
		if (d_actions != null)
			d_actions.close();
		return true;
	}
}
