/*
 * Builds up to four GeomDisplays from the document's layered mesh: the outer faces of active
 * cells, the edges of active cells, the outer faces of disabled cells and, if asked for, the
 * outline. update(mv, doc) takes the old displays out of the scene, rebuilds them, applies
 * visibility and adds them back. update(mv, events) only reapplies visibility when a filter
 * changed. Visibility combines the view's filters with the faces and edges flags. Any mesh that is
 * not an ALayeredMesh leaves nothing displayed.
 */
package obvalio.gui.modelview.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.ModelView;
import obvalio.mesh.ALayeredMesh;
import obvalio.mesh.ICell;
import obvalio.mesh.IMesh;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.DisplayProps;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.util.Events;
import thunderheadeng.util.FilterMgr;

/**
 * The document's mesh: the outer faces and the edges of its active cells (Filter), the outer faces
 * of its disabled cells (DisabledCellFilter) and, when asked for, the mesh's outline (OutlineFilter).
 */
public class MeshDisp extends ADispMgr {
	public static class Filter {
	}

	public static class OutlineFilter {
	}

	public static class DisabledCellFilter {
	}

	private static final Color DISABLED_COLOR = new Color(128, 128, 128);

	private final DisplayProps d_dispProps;
	private final boolean d_outline;
	/**
	 * These flags are ANDed with the view's Filter visibility; the main ModelView turns faces off
	 * right after adding this manager.
	 */
	private boolean d_facesVisible = true, d_edgesVisible = true;
	/**
	 * These stay null until a layered mesh is built, and d_outlineDsp stays null unless the
	 * outline was requested.
	 */
	private GeomDisplay d_faces, d_edges, d_disabled, d_outlineDsp;
	/**
	 * Every display built, so the scene can add or remove them all in one call.
	 */
	private final List<GeomDisplay> d_all = new ArrayList<>();

	/** With outline set, the mesh's outline is drawn too. */
	public MeshDisp(DisplayProps dispProps, boolean outline) {
		d_dispProps = dispProps;
		d_outline = outline;
	}

	public boolean getEdgesVisible() {
		return d_edgesVisible;
	}

	public void setEdgesVisible(ModelView mv, boolean visible) {
		d_edgesVisible = visible;
		updateVis(mv);
	}

	public void setFacesVisible(ModelView mv, boolean visible) {
		d_facesVisible = visible;
		updateVis(mv);
	}

	@Override
	public void addToScene(ModelView mv) {
		mv.getMainScene().addObjects(d_all);
	}

	@Override
	public void removeFromScene(ModelView mv) {
		mv.getMainScene().removeObjects(d_all);
	}

	@Override
	public void update(ModelView mv, Events events) {
		if (events.isAffected(FilterMgr.class))
			updateVis(mv);
	}

	@Override
	public void update(ModelView mv, ObvaLioDoc doc) {
		// Removing from the scene before clearing the list matters: otherwise the old displays
		// would stay in the scene with nothing left to remove them.
		removeFromScene(mv);
		d_all.clear();
		d_faces = d_edges = d_disabled = d_outlineDsp = null;
		IMesh mesh = doc.getMesh();
		if (mesh instanceof ALayeredMesh) {
			build(mv, doc, (ALayeredMesh) mesh);
			updateVis(mv);
			addToScene(mv);
		}
	}

	private void updateVis(ModelView mv) {
		boolean cells = mv.isVisible(Filter.class);
		// A null d_faces means no layered mesh was built; when it is set, d_edges and d_disabled
		// were built with it.
		if (d_faces != null) {
			d_faces.setVisible(cells && d_facesVisible);
			d_edges.setVisible(cells && d_edgesVisible);
			d_disabled.setVisible(mv.isVisible(DisabledCellFilter.class));
			if (d_outlineDsp != null)
				d_outlineDsp.setVisible(mv.isVisible(OutlineFilter.class));
		}
	}

	private void build(ModelView mv, ObvaLioDoc doc, ALayeredMesh mesh) {
		// Faces by their sorted vertex ids: a face met once is on the outside of its cell set
		Map<List<Integer>, int[]> active = new LinkedHashMap<>(), disabled = new LinkedHashMap<>(),
				all = new LinkedHashMap<>();
		MeshBuilder edges = new MeshBuilder();
		for (ICell c : mesh.getCells()) {
			// With the default true, a cell lacking the Active attribute counts as active.
			boolean on = doc.getAttributes(c).getBoolSafe("Active", true);
			for (int[] f : ((ALayeredMesh.LayeredCell) c).getFaces().getAll()) {
				List<Integer> key = key(f);
				// A face shared by two cells of the same set is put in and then removed, so
				// interior faces drop out. A face between an active and a disabled cell stays once
				// in each map.
				toggle(on ? active : disabled, key, f);
				// This toggle runs over all cells whatever their state, giving the whole mesh's
				// outer faces for the outline.
				toggle(all, key, f);
				// Every face of an active cell adds its edges, including interior faces;
				// MeshBuilder keeps each shared edge once.
				if (on)
					for (int i = 0; i < f.length; i++)
						edges.add(mesh.getVert(f[i]), mesh.getVert(f[(i + 1) % f.length]));
			}
		}
		Color face = mv.getColors().getColor(obvalio.gui.ObvaLioColors.FACE_COLOR);
		Color edge = mv.getColors().getColor(obvalio.gui.ObvaLioColors.EDGE_COLOR);
		d_faces = add(faces(mesh, active.values()), new IPrimProps.Face(face, null, 0));
		d_edges = add(edges.build(), new IPrimProps.Edge(edge, 1, IPrimProps.DEF_STIPPLE, 0));
		d_disabled = add(faces(mesh, disabled.values()), new IPrimProps.Face(DISABLED_COLOR, null, -1));
		if (d_outline)
			d_outlineDsp = add(outline(mesh, all.values()), new IPrimProps.Edge(edge, 2, IPrimProps.DEF_STIPPLE, 0));
	}

	private static List<Integer> key(int[] f) {
		// Sorting lets neighbours that list a face in a different order match: [5,2,6,1] and
		// [1,6,2,5] both give [1,2,5,6].
		Integer[] k = Arrays.stream(f).boxed().toArray(Integer[]::new);
		Arrays.sort(k);
		return Arrays.asList(k);
	}

	private static void toggle(Map<List<Integer>, int[]> m, List<Integer> key, int[] f) {
		// remove returns null when the key was absent, so the face is added; otherwise its second
		// sighting removes it.
		if (m.remove(key) == null)
			m.put(key, f);
	}

	private GeomDisplay add(IGeom geom, IPrimProps props) {
		GeomDisplay gd = new GeomDisplay(d_dispProps, new DisplayableGeomSrc(geom, new UniformProps(props)) {
		});
		d_all.add(gd);
		return gd;
	}

	private static IGeom faces(ALayeredMesh mesh, Iterable<int[]> faces) {
		List<IGeom> polys = new ArrayList<>();
		for (int[] f : faces) {
			Point3d[] pts = new Point3d[f.length];
			for (int i = 0; i < f.length; i++)
				pts[i] = mesh.getVert(f[i]);
			polys.add(IPolygon.of(pts));
		}
		return new GeomGroup(polys);
	}

	/** The edges of the outer faces where the faces meeting there are not in one plane. */
	private static IGeom outline(ALayeredMesh mesh, Iterable<int[]> outer) {
		Map<List<Integer>, List<Vector3d>> normals = new HashMap<>();
		for (int[] f : outer) {
			Vector3d n = new Vector3d();
			for (int i = 0; i < f.length; i++) {
				Point3d a = mesh.getVert(f[i]), b = mesh.getVert(f[(i + 1) % f.length]);
				// This sums Newell terms over the edges. For the square
				// (0,0,0),(1,0,0),(1,1,0),(0,1,0), only the third edge adds to z, (1-0)*(1+1)=2,
				// so n=(0,0,2), which normalizes to (0,0,1).
				n.add(new Vector3d((a.y - b.y) * (a.z + b.z), (a.z - b.z) * (a.x + b.x), (a.x - b.x) * (a.y + b.y)));
			}
			n.normalize();
			for (int i = 0; i < f.length; i++)
				normals.computeIfAbsent(key(new int[] { f[i], f[(i + 1) % f.length] }), k -> new ArrayList<>()).add(n);
		}
		MeshBuilder mb = new MeshBuilder();
		for (Map.Entry<List<Integer>, List<Vector3d>> e : normals.entrySet()) {
			List<Vector3d> ns = e.getValue();
			// An edge is drawn when it has other than two faces, or when their normals differ by
			// more than about 2.6 degrees (acos 0.999). Edges between flat neighbours are hidden.
			if (ns.size() != 2 || ns.get(0).dot(ns.get(1)) < 0.999)
				mb.add(mesh.getVert(e.getKey().get(0)), mesh.getVert(e.getKey().get(1)));
		}
		return mb.build();
	}
}
