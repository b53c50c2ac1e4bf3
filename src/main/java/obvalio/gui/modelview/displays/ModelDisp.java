/*
 * Builds and maintains the scene displays for a model view. updateDisplayGeom walks every face and
 * every drawable edge of the model and groups elements that share the same ids and layer regions.
 * Each group becomes one GeomDisplay backed by a face or edge geometry source. Each display is
 * indexed under every object it stems from, so update can send selection and visibility events for
 * regions, layers and internal boundaries to just the affected displays. Sources work out
 * visibility from view filter classes and region attributes, selection from the document
 * selection, and face colour from the current colour source. A rebuild replaces every map and
 * scene object together.
 */
package obvalio.gui.modelview.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import obvalio.core.ResMod;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioColors;
import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.ModelView;
import obvalio.model.BackgroundImage;
import obvalio.model.InternalBoundary;
import obvalio.model.Layer;
import obvalio.model.LayerRegion;
import obvalio.model.ModelIds;
import obvalio.model.ModelMgr;
import obvalio.model.ModelUtil;
import obvalio.model.Selection;
import obvalio.value.Value;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.nmt.Edge;
import thunderheadeng.nmt.EdgeIterator;
import thunderheadeng.nmt.Face;
import thunderheadeng.nmt.FaceIterator;
import thunderheadeng.nmt.NmtUtil;
import thunderheadeng.nmt.Region;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.util.Events;
import thunderheadeng.util.FilterMgr;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Manager for determining when to update and creating geometry for ModelView.
 */
public class ModelDisp extends ADispMgr {

    private static final boolean TSURF = true;
    
    /**
     * The view whose document, colours, display properties and main scene every rebuild reads; it
     * is fixed for the life of this manager.
     */
    private final ModelView d_mv;

    // Map from objects to interesting displays
    // Note: this can be many:1 or 1:many mappings
    private Map<Object, List<GeomDisplay>> d_displayMap;


    // Set of all displays managed by this manager
    private Set<GeomDisplay> d_allDisplays;

  
    // Map from sets of properties to display primitive properties
    private Map<FacePropHash, IPrimProps> d_facePropsMap;
    /**
     * One edge primitive property set shared by every edge display: the view's edge colour, width
     * 2, the default stipple. It is recreated on each rebuild, so an edge colour change shows only
     * after updateDisplayGeom.
     */
    private IPrimProps d_edgeProps;

    //
    // Colors
    //
    
    private IColorSrc d_currColorSrc;
    
    //
    // Construction
    //
    
    public ModelDisp(ModelView mv) {
        // The empty collections let addToScene, removeFromScene and event updates run harmlessly
        // before the first rebuild. They are immutable, so only updateDisplayGeom, which swaps in
        // mutable ones, may fill them.
        d_mv = mv;
        d_displayMap = Collections.emptyMap();
        d_allDisplays = Collections.emptySet();
        d_facePropsMap = Collections.emptyMap();
        d_currColorSrc = ColorSources.DEF_FACE_COLOR_SRC;
    }

    /** Add all managed displays to the view's main scene. */
    public void addToScene(ModelView mv) {
        // Adds exactly the current d_allDisplays set, so calling this twice without a rebuild in
        // between hands the same displays to the scene again.
        mv.getMainScene().addObjects(d_allDisplays);
    }

    /** Remove all displays added by {@link #addToScene(ModelView)} from the view's main scene. */
    public void removeFromScene(ModelView mv) {
        // Must run before d_allDisplays is replaced; otherwise the old displays would stay in the
        // scene with no reference left to remove them.
        mv.getMainScene().removeObjects(d_allDisplays);
    }

    //
    // Color source
    //
    
    public void setColorSource(ModelView  mv, IColorSrc colorSrc) {
        // Returning early on an equal source avoids re-propping and redrawing every face display
        // when nothing changed.
        if (d_currColorSrc.equals(colorSrc))
            return;

        d_currColorSrc = colorSrc;
        ObvaLioDoc doc = mv.getDocument();
        // Only face sources are refreshed, because edge displays take the fixed d_edgeProps and
        // never consult the colour source.
        for (GeomDisplay d : d_allDisplays) {

            // The cast holds because mapDisplay is the only place displays are created, and it
            // always passes an IElementGeomSrc.
            IElementGeomSrc src = (IElementGeomSrc)d.getSource();
            if (src instanceof FaceGeomSrc) {
                src.updateProps(doc, mv);
                d.update();
            }
        }
    }
    
    public IColorSrc getColorSource() {
        return d_currColorSrc;
    }
    
    //
    // Event Handling
    //

    public void update(ModelView mv, Events events) {
        // A filter change can hide or show any display, so every display's visibility is
        // recomputed, not only those tied to changed objects.
        if (events.isAffected(FilterMgr.class))
            updateVis(mv.getDocument(), mv);

        // Identity sets collapse duplicates: a display tied to both a changed region and its
        // changed layer is updated once.
        Set<GeomDisplay> visDsps = new IdentityHashSet<GeomDisplay>();
        Set<GeomDisplay> selDsps = new IdentityHashSet<GeomDisplay>();

        // Only these three model classes feed the display map lookup; changes to other object
        // kinds reach displays only through a full rebuild.
        for (IEventRecord record : new IEventRecord[] {
            events.getEvents(LayerRegion.class),
            events.getEvents(Layer.class),
            events.getEvents(InternalBoundary.class),
        }) {
            getDisplays(record.getChangedObjs(ObvaLio.SELECTION), selDsps);
            getDisplays(record.getChangedObjs(ObvaLio.VISIBILITY), visDsps);
        }

        for (GeomDisplay gd : visDsps)
            updateVis(mv, gd);
        
        for (GeomDisplay gd : selDsps)
            updateSel(mv, gd);
    }

    /**
     * Looks up each changed object in d_displayMap and pools every display it maps to into dest.
     * Objects that never became a display source are skipped silently.
     */
    private void getDisplays(Collection<?> objs, Set<GeomDisplay> dest) {
        for (Object o : objs) {
            List<GeomDisplay> list = d_displayMap.get(o);
            if (list != null)
                dest.addAll(list);
        }
    }
    
    /**
     * Any document-level update triggers a full teardown and rebuild of all displays, not an
     * incremental patch.
     */
    @Override
    public void update(ModelView mv, ObvaLioDoc doc) {
        
        updateDisplayGeom();
    }

    //
    // Update visibility
    //

    private void updateVis(ObvaLioDoc doc, ModelView mv) {
        // Visits every managed display and recomputes its visibility from filters and region
        // attributes.
        for (GeomDisplay d : d_allDisplays) {
            updateVis(mv, d);
        }
    }

    /**
     * Recomputes the source's primitive properties and geometry, then has the display pick up the
     * new data.
     */
    private void updateProps(ModelView mv, GeomDisplay gd, BackgroundImage topImage) {
        IElementGeomSrc src = (IElementGeomSrc)gd.getSource();
        src.updateProps(mv.getDocument(), mv);
        gd.update();
    }

    /**
     * Selection is set directly on the display and does not touch the source's properties or
     * geometry.
     */
    private void updateSel(ModelView mv, GeomDisplay gd) {
        IElementGeomSrc src = (IElementGeomSrc)gd.getSource();

        // Compute selection
        gd.setSelected(isSelected(mv, src));
    }
    
    /**
     * The source must refresh its own visible flag first, because the display reads
     * src.isVisible() straight afterwards.
     */
    private void updateVis(ModelView mv, GeomDisplay gd) {
        IElementGeomSrc src = (IElementGeomSrc)gd.getSource();
        
        // Compute visibility first
        src.updateVisible(mv.getDocument(), mv);
        
        gd.setVisible(src.isVisible());
    }


    //
    // Geometry creation
    //

    private static class ElementHash {
        /**
         * Element ids shared by the grouped faces or edges; for an edge these are the ids of every
         * face around it, concatenated.
         */
        public final int[] vals;
        public final LayerRegion[] regions;

        /**
         * Grouping key: faces or edges with equal ids and the same set of adjacent layer regions
         * end up in one display. The arrays are held, not copied, so callers must not change them
         * afterwards.
         */
        public ElementHash(int[] vals, LayerRegion[] regions) {
            this.vals = vals;
            this.regions = regions;
        }

        /**
         * Summing the per-element hashes makes the result independent of element order, in line
         * with equals, which ignores region order. For example, regions {A, B} and {B, A} hash
         * alike.
         */
        @Override
        public int hashCode() {
            int val = 0;
            for (LayerRegion rgn : regions) {
                val += theUtil.hashCode(rgn);
            }
            for (int i : vals) {
                val += i;
            }
            return val;
        }

        @Override
        public boolean equals(Object oth) {
            if (oth == this)
                return true;

            // Ids are compared with NmtUtil.equal, while regions use the membership check below,
            // which treats region order as irrelevant.
            return oth instanceof ElementHash
                && NmtUtil.equal(vals, ((ElementHash)oth).vals)
                && equal(regions, ((ElementHash)oth).regions);
        }
        
        /**
         * Returns true when the arrays have the same length and each region of a has an equal
         * entry in b, compared with theUtil.equal so null entries can match each other.
         */
        private static boolean equal(LayerRegion[] a, LayerRegion[] b) {
            if (a.length != b.length)
                return false;

            for (LayerRegion rgnA : a) {
                boolean c = false;
                for (LayerRegion rgnB : b) {
                    if (theUtil.equal(rgnA, rgnB)) {
                        c = true;
                        break;
                    }
                }
                if (!c)
                    return false;
            }
            return true;
        }


        /**
         * Lays out the display's source objects as: the model object for each id, then every
         * region including nulls, then each distinct parent layer of the non-null regions. With
         * ids {7} and regions {R1, null}, where R1 is on layer L, the result is {obj7, R1, null,
         * L}.
         */
        public Object[] getSources(ObvaLioDoc doc) {

            // A list is used because only one or two layers are expected; contains gives the
            // deduplication.
            List<Layer> layers = new ArrayList<Layer>(2);
            for (LayerRegion rgn : regions) {
                if (rgn == null)
                    continue;

                Layer layer = rgn.getParentLayer();
                if (!layers.contains(layer)) {
                    layers.add(layer);
                }
            }

            ModelMgr mgr = doc.getModelMgr();
            // Sized exactly, so the three fill loops below must write vals.length + regions.length
            // + layers.size() entries with no gaps.
            Object[] sources = new Object[vals.length + regions.length
                + layers.size()];
            int i = 0;
            for (int id : vals) {
                sources[i++] = mgr.getObjectForId(id);
            }

            for (LayerRegion rgn : regions) {
                sources[i++] = rgn;
            }

            for (Layer layer : layers) {
                sources[i++] = layer;
            }
            return sources;
        }
    }

    /**
     * Marker class used only as a filter key in ModelView.isVisible: it controls faces sourced
     * from a Value, which isFiltered treats as layer divisions.
     */
    public static class LayerDivsFltr {
    }

    /**
     * Filter key for faces that have a null source, which isOnBoundary treats as lying on a side
     * of the layers.
     */
    public static class LayerSidesFltr {
    }

    /**
     * Filter key for faces sourced from an InternalBoundary.
     */
    public static class InternalBndryFltr {
    }

    /**
     * Contract shared by face and edge sources: updateVisible and updateProps recompute state from
     * the document and view, and getSources gives the objects used for display lookup and
     * selection.
     */
    private interface IElementGeomSrc extends IDisplayableGeomSrc {
        public void updateVisible(ObvaLioDoc doc, ModelView mv);

        public void updateProps(ObvaLioDoc doc, ModelView mv);

        public Object[] getSources();
    }

    /** Edges are drawn for all except edges on model boundary and same edges in different layers*/
    public static class EdgesFltr {
    }

    /**
     * Full rebuild: detach the old displays, reset the maps and shared properties, group faces and
     * edges by ElementHash, create one display per group, then attach the new set to the scene.
     */
    public void updateDisplayGeom() {
        ModelView mv = d_mv;
        ObvaLioDoc doc = mv.getDocument();
        ModelMgr mgr = doc.getModelMgr();

        ResMod model = mgr.getModel();

        // Must come before the fields below are reassigned, because it removes whatever
        // d_allDisplays currently holds.
        removeFromScene(mv);

        d_displayMap = new HashMap<Object, List<GeomDisplay>>();
        d_allDisplays = new IdentityHashSet<GeomDisplay>();
        // Clearing the face property cache on every rebuild lets changes in colours or materials
        // take effect.
        d_facePropsMap = new HashMap<FacePropHash, IPrimProps>();

                
        d_edgeProps = new IPrimProps.Edge(mv.getColors().getColor(ObvaLioColors.EDGE_COLOR), 2, IPrimProps.DEF_STIPPLE, 0);

        
        Map<ElementHash, List<Face>> faceMap = new HashMap<ElementHash, List<Face>>();
        for (Face face : FaceIterator.it(model)) {
            int[] ids = face.getIds();
            // Faces with no ids get no display.
            if (ids.length == 0)
                continue;

            LayerRegion[] regions = getRegions(doc, face);
            // Faces whose ids and adjacent regions match share a key, so they are merged into one
            // display.
            ElementHash hash = new ElementHash(ids, regions);
            List<Face> faces = faceMap.get(hash);
            if (faces == null) {
                faces = new ArrayList<Face>();
                faceMap.put(hash, faces);
            }
            faces.add(face);
        }

        Map<ElementHash, List<Edge>> edgeMap = new HashMap<ElementHash, List<Edge>>();
        for (Edge edge : EdgeIterator.it(model)) {
            // Edges lying in the interior of one uniformly tagged surface are dropped here (see
            // isDrawableEdge).
            if (!isDrawableEdge(doc, edge)) {
                continue;
            }

            // The edge key is made from the ids of the faces around it, with v2 holding the ids
            // and v1 the regions.
            Pair<LayerRegion[], int[]> regions = getSources(doc, edge);
            ElementHash hash = new ElementHash(regions.v2,
                regions.v1);
            List<Edge> edges = edgeMap.get(hash);
            if (edges == null) {
                edges = new ArrayList<Edge>();
                edgeMap.put(hash, edges);
            }
            edges.add(edge);
        }

        // Add faces
        for (Map.Entry<ElementHash, List<Face>> entry : faceMap.entrySet()) {
            Object[] sources = entry.getKey().getSources(doc);

            List<IGeom> geoms = new ArrayList<IGeom>(entry.getValue().size());
            for (Face face : entry.getValue()) {
                geoms.add(face.getGeometry());
            }

            // A single face keeps its own geometry; several are wrapped in a GeomGroup so the
            // display still gets one IGeom.
            IGeom geom = geoms.size() == 1 ? geoms.get(0) : new GeomGroup(geoms);
            FaceGeomSrc src = this.new FaceGeomSrc(sources, geom);
            mapDisplay(src);
        }

        // Add edges
        for (Map.Entry<ElementHash, List<Edge>> entry : edgeMap.entrySet()) {
            Object[] sources = entry.getKey().getSources(doc);


            List<IGeom> geoms = new ArrayList<IGeom>(entry.getValue().size());
            for (Edge edge : entry.getValue()) {
                Point3d[] verts = edge.getVerts();
                // A two-vertex edge becomes a LineSeg and a longer one a PolyLine; both feed the
                // same GeomGroup path as faces.
                geoms.add(verts.length == 2 ? new LineSeg(
                    verts[0], verts[1]) : new PolyLine(verts));
            }

            IGeom geom = geoms.size() == 1 ? geoms.get(0) : new GeomGroup(geoms);
            EdgeGeomSrc src = this.new EdgeGeomSrc(sources, geom);
            mapDisplay(src);
        }

        // Attaches the freshly built display set, balancing the removeFromScene call at the start.
        addToScene(mv);
    }

    /**
     * Registers a new display for src: props are computed first so the display is built with real
     * props, not the empty ones the source started with. The display is then indexed under each
     * source object, and its visibility and selection are set before it joins d_allDisplays.
     */
    private void mapDisplay(IElementGeomSrc src) {
        ModelView mv = d_mv;
        src.updateProps(mv.getDocument(), mv);

        // Create display
        GeomDisplay gd = new GeomDisplay(mv.getDisplayProps(), src);

        // Put into maps
        for (Object o : src.getSources()) {
            // One source object can map to several displays, for example a layer region bordering
            // many face groups, so each key holds a list.
            List<GeomDisplay> dsps = d_displayMap.get(o);
            if (dsps == null) {
                dsps = new ArrayList<GeomDisplay>(2);
                d_displayMap.put(o, dsps);
            }

            dsps.add(gd);
        }

        // Determine visibility
        updateVis(mv, gd);

        // Determine selection
        updateSel(mv, gd);
        
        // Added to the managed set only after visibility and selection are set, so the display
        // enters the scene already in the right state.
        d_allDisplays.add(gd);
    }

    /**
     * Returns the layer regions on either side of a face.
     */
    private static LayerRegion[] getRegions(ObvaLioDoc doc, Face face) {
        // Returns one entry when both sides are the same region and two otherwise. An entry can be
        // null if the manager has no layer region for that side, and a null entry is what marks
        // the face as on the boundary later.
        ModelMgr mgr = doc.getModelMgr();
        Region backRgn = face.getBackRgn();
        Region frontRgn = face.getFrontRgn();

        if (backRgn.equals(frontRgn)) {
            return new LayerRegion[] { mgr.getLayerRegion(backRgn) };
        }

        return new LayerRegion[] { mgr.getLayerRegion(backRgn),
                mgr.getLayerRegion(frontRgn) };
    }

    /**
     * Returns the layer regions attached to an edge, without returning the
     * same region twice. Also returns the ids of the faces on this edge.
     */
    private static Pair<LayerRegion[], int[]> getSources(ObvaLioDoc doc, Edge edge) {
        // For an edge touching faces F1 (back R1, front R2) and F2 (back R2, front R3), this
        // yields regions {R1, R2, R3} and the ids of F1 followed by those of F2.
        ModelMgr mgr = doc.getModelMgr();
        List<LayerRegion> rgns = new ArrayList<LayerRegion>();
        int[] ids = new int[0];
        for (Face face : FaceIterator.it(edge)) {
            ids = NmtUtil.append(ids, face.getIds());
            Region back = face.getBackRgn();
            Region front = face.getFrontRgn();

            LayerRegion backRgn = mgr.getLayerRegion(back);
            LayerRegion frontRgn = mgr.getLayerRegion(front);

            boolean addBack = !rgns.contains(backRgn);
            // A face with the same region on both sides contributes that region only once, even
            // before the list check.
            boolean addFront = !theUtil.equal(backRgn, frontRgn)
                && !rgns.contains(frontRgn);

            if (addBack) {
                rgns.add(backRgn);
            }
            if (addFront) {
                rgns.add(frontRgn);
            }
        }

        LayerRegion[] regions = rgns
            .toArray(new LayerRegion[rgns.size()]);

        return new Pair<LayerRegion[], int[]>(regions, ids);
    }

    private static boolean isDrawableEdge(ObvaLioDoc doc, Edge edge) {
        // Edges tagged only with the boundary id are drawn when they touch no faces or at least
        // two distinct faces, and hidden when every face around them is the same face.
        int[] ids = edge.getIds();
        if (ids.length == 1
            && ids[0] == ModelIds.BOUNDARY.intValue()) {
            Face oneFace = null;
            for (Face face : FaceIterator.it(edge)) {
                if (oneFace == null) {
                    oneFace = face;
                } else if (!face.equals(oneFace)) {
                    oneFace = null;
                    break;
                }
            }
            return oneFace == null;
        }

        // For other edges, only the first two faces seen are kept; meeting a third returns true at
        // once.
        Face face1 = null;
        Face face2 = null;

        for (Face face : FaceIterator.it(edge)) {
            if (face1 == null) {
                face1 = face;
            } else if (face2 == null) {
                face2 = face;
            } else {
                return true;
            }
        }

        // Fewer than two faces on edge
        if (face1 == null || face2 == null) {
            // An edge with zero or one face is always drawn.
            return true;
        }

        // Different unique ids
        return !NmtUtil.equal(face1.getIds(), face2.getIds());
    }

    /**
     * Feeds every side of every polygon loop to the mesh builder, closing each loop. With 4
     * points, i = 3 pairs point 3 with point 0 through the modulo. An empty loop runs no
     * iterations, so the modulo never divides by zero.
     */
    private static void addPolygonEdges(MeshBuilder mb, IPolygon poly) {
        if (poly == null)
            return;

        int numLoops = poly.getNumLoops();
        for (int l = 0; l < numLoops; ++l) {
            int numVert = poly.getNumPoints(l);
            for (int i = 0; i < numVert; ++i) {
                Point3d v0 = poly.getPoint(l, i);
                Point3d v1 = poly.getPoint(l, (i + 1) % numVert);
                mb.add(v0, v1);
            }
        }
    }

    /** Returns true if the source passed in is equal to any selected source. */
    private boolean isSelected(ModelView mv, IElementGeomSrc src) {
        // A display counts as selected when any of its non-null source objects, whether model
        // object, region or layer, is in the document selection.
        Selection sel = mv.getDocument().getSelection();
        for (Object o : src.getSources()) {
            if (o != null && sel.contains(o))
                return true;
        }
        return false;
    }

    /** Face geometry source */
    private class FaceGeomSrc extends AElementGeomSrc {

        /**
         * Sources and geometry come straight from the ElementHash group built in
         * updateDisplayGeom.
         */
        public FaceGeomSrc(Object[] sources, IGeom geom) {
            super(sources, geom);
        }

        /**
         * Pick filters based on {@link LayerRegion} and {@link Value} params.
         */
        @Override
        protected Class[] getFilters(Object[] sources) {

            // A face can match several categories at once; the display is then shown if any of
            // their filters is visible.
            List<Class> filters = new ArrayList<Class>(3);

            if (isOnBoundary()) {
                filters.add(LayerSidesFltr.class);
            }
            if (isLayerDiv()) {
                filters.add(LayerDivsFltr.class);
            }
            if (isInternalBoundary()) {
                filters.add(InternalBndryFltr.class);
            }

            return filters.toArray(new Class[filters.size()]);
        }

        @Override
        public void updateProps(ObvaLioDoc doc, ModelView mv) {
            // Props come from the shared cache in chooseProps, so faces with the same colour and
            // top flag reuse one IPrimProps.
            IPrimProps props = chooseProps(doc, mv);

            setProps(new UniformProps(props));

            BackgroundImage img = doc.getTopImg();
            // Texture coordinates are draped from the top background image when one exists;
            // otherwise the no-UV marker is stored.
            Object uv = img != null ? new DrapedTexCoordGen(img) :
                Elements.NO_UV;

            IGeomNode bakedGeom = getGeom();
            
            // The local elements are copied and then reapplied, so the geometry gets the new UV
            // entry without changing the element set it was built from.
            IPropertySet elems = Elements.copyOf(bakedGeom.getLocalElements());
            Map uvmap = new ListMap((Map)elems.get(Elements.UV));
            uvmap.put("teciuv0x193fa", uv);
            elems.setIfNotDefault(Elements.UV, uvmap);
            bakedGeom = bakedGeom.applyLocalElements(Elements.finalizeElements(elems));

            setGeom(bakedGeom);
        }


        //
        // Internal
        //

        private LayerRegion getColoringRegion(ObvaLioDoc doc) {
            // Picks the region whose parent layer has the lowest index. With regions on layers 2
            // and 0, the one on layer 0 wins; on a tie the first one seen stays.
            int oldIndex = Integer.MAX_VALUE;
            LayerRegion rgn = null;
            for (Object o : sources) {
                if (o instanceof LayerRegion) {
                    Layer layer = ((LayerRegion)o).getParentLayer();
                    int idx = doc.getModelMgr().getLayerIndex(layer);
                    
                    if (idx < oldIndex) {
                        oldIndex = idx;
                        rgn = (LayerRegion)o;
                    }
                }
            }
            return rgn;
        }
        
        private IPrimProps chooseProps(ObvaLioDoc doc, ModelView mv) {

            LayerRegion rgn = getColoringRegion(doc);
            Color color;
            if (rgn != null) {
                // A face with no layer region among its sources falls back to the view's default
                // face colour.
                color = d_currColorSrc.get(mv, rgn);
            } else {
                color =
                    mv.getColors().getColor(ObvaLioColors.FACE_COLOR);
            }
            IMaterial matl = mv.getTopMaterial(color, ModelView.MatlClass.MATL_AND_COLOR);

            Value top = doc.getModelMgr().getTop();
            // true if on top layer
            boolean onTop = false;
            // onTop can only be true when a top material exists, and then only if the top Value is
            // itself a source of this face.
            if (matl != null) {
                for (Object o : sources) {
                    if (o == top) {
                        onTop = true;
                        break;
                    }
                }
            }

            // The cache key always uses selected = false, because selection is shown through
            // GeomDisplay.setSelected and not through face properties.
            FacePropHash hash = new FacePropHash(color, false, onTop);
            IPrimProps props = d_facePropsMap.get(hash);
            if (props == null) {
                // Use material only on top faces
                IMaterial useMatl = onTop ? matl : null;
                
                // The material is applied only to top faces; every other face is drawn with plain
                // colour.
                props = new IPrimProps.Face(color, useMatl, 0);
                
                d_facePropsMap.put(hash, props);
            }

            return props;
        }

    }

    /** Edge geometry source */
    private class EdgeGeomSrc extends AElementGeomSrc {

        /**
         * Edge sources take part in selection and region visibility like faces, but their filter
         * and props are fixed.
         */
        public EdgeGeomSrc(Object[] sources, IGeom geom) {
            super(sources, geom);
        }

        /**
         * Edges always use the {@link EdgesFltr} filter.
         */
        @Override
        protected Class[] getFilters(Object[] sources) {
            // All edges use one filter class, so the view can toggle every edge display at once.
            return new Class[] { EdgesFltr.class };
        }

        @Override
        public void updateProps(ObvaLioDoc doc, ModelView mv) {
            // Every edge shares the one d_edgeProps instance built during the current rebuild.
            setProps(new UniformProps(d_edgeProps));
        }

    }

    /** Abstract implementation of an {@link IElementGeomSrc}. */
    private abstract class AElementGeomSrc extends DisplayableGeomSrc implements
            IElementGeomSrc {

        /**
         * The layout from ElementHash.getSources: model objects for ids, then regions (possibly
         * null), then distinct layers.
         */
        public final Object[] sources;

        public AElementGeomSrc(Object[] sources, IGeom geom) {
            // Starts with empty props; updateProps must run before display, which mapDisplay
            // ensures.
            super(geom, DisplayGeom.EMPTY.props);
            this.sources = sources;
        }

        @Override
        public Object[] getSources() {
            return sources;
        }

        /**
         * Filtering wins over everything else. Past it, a source with no layer region is always
         * visible, and one with regions is visible if any region is non-null, visibility-flagged
         * and Active.
         */
        private boolean isVisible(ObvaLioDoc doc, ModelView mv) {

            // Check for filtering
            if (isFiltered(doc, mv))
                return false;

            // Otherwise use layers visibility
            int rgnCount = 0;
            for (Object o : sources) {
                if (o instanceof LayerRegion) {
                    ++rgnCount;
                }
            }

            if (rgnCount == 0)
                return true;

            for (Object o : sources) {
                if (isVisible(doc, mv, o))
                    return true;
            }

            return false;
        }

        public void updateVisible(ObvaLioDoc doc, ModelView mv) {
            setVisible(isVisible(doc, mv));
        }

        /**
         * Hidden unless at least one of the source's filter classes is visible in the view; an
         * empty filter list therefore reports filtered.
         */
        protected boolean isFiltered(ObvaLioDoc doc, ModelView mv) {
            Class[] filters = getFilters(sources);

            for (Class flt : filters) {
                if (mv.isVisible(flt))
                    return false;
            }

            return true;
        }

        /**
         * Only layer regions vote here; ids, layers and other source objects never make a display
         * visible on their own.
         */
        private boolean isVisible(ObvaLioDoc doc, ModelView mv, Object o) {

            if (o instanceof LayerRegion) {
                return ModelDisp.isVisible((LayerRegion)o);
            }
            return false;
        }

        protected abstract Class[] getFilters(Object[] srcs);

        /**
         * A null source comes from a face side with no layer region, so a null marks the element
         * as on the model's outer sides.
         */
        protected boolean isOnBoundary() {
            for (Object o : sources) {
                if (o == null)
                    return true;
            }
            return false;
        }

        protected boolean isLayerDiv() {
            for (Object o : sources) {
                if (o instanceof Value)
                    return true;
            }
            return false;
        }

        protected boolean isInternalBoundary() {
            for (Object o : sources) {
                if (o instanceof InternalBoundary)
                    return true;
            }
            return false;
        }

    }

    /**
     * Key for d_facePropsMap: two faces share props exactly when colour, selected and top flags
     * all match.
     */
    private static class FacePropHash {

        private final boolean selected, top;
        private final Color color;


        public FacePropHash(Color color, boolean selected, boolean top) {
            this.color = color;
            this.selected = selected;
            this.top = top;
        }

        @Override
        public int hashCode() {
            // Colour must be non-null here, as both hashCode and equals dereference it.
            return color.hashCode() + theUtil.hashCode(selected)
                + theUtil.hashCode(top);
        }

        @Override
        public boolean equals(Object oth) {
            if (oth == this)
                return true;

            if (!(oth instanceof FacePropHash))
                return false;

            FacePropHash fph = (FacePropHash)oth;

            return selected == fph.selected && top == fph.top
                && color.equals(fph.color);
        }
    }

    private static boolean isVisible(LayerRegion rgn) {
        // Requires both the general visibility attribute and the "Active" boolean attribute; a
        // null region is never visible.
        if (rgn == null)
            return false;

        return ModelUtil.isVisible(rgn.getAttributes())
            && rgn.getAttributes().getBool("Active");
    }
    
    private static boolean isSelected(Selection sel, LayerRegion rgn) {
        if (rgn == null)
            return false;
        
        // A region counts as selected when either it or its parent layer is in the selection.
        return sel.contains(rgn) || sel.contains(rgn.getParentLayer());
    }

}
