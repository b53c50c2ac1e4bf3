/*
 * Shows a document as a JTree whose root holds fixed group nodes (layers with their regions,
 * internal boundaries, materials, wells, statistics regions, named/print cells) and keeps the tree
 * selection and the document selection in step. Each ObjectTreeNode pairs a model object with its
 * display name and icon. A document change rebuilds every group's children, then updateAll maps
 * the document selection back onto the new nodes. Tree selection changes flow the other way
 * through valueChanged, and a one-permit semaphore keeps each direction from echoing the other.
 * Editing a cell renames the model object through RenameListener, and a double-click runs the
 * document's default action.
 */
package obvalio.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import obvalio.core.Attributes;
import obvalio.mesh.ICell;
import obvalio.model.InternalBoundary;
import obvalio.model.Layer;
import obvalio.model.LayerRegion;
import obvalio.model.Material;
import obvalio.model.StatRegion;
import obvalio.model.Well;
import obvalio.model.WrapperObj;

import thunderheadeng.gui.ContextMenuListener;
import thunderheadeng.gui.ContextMenuModel;
import thunderheadeng.gui.Document;
import thunderheadeng.gui.View;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.SetMetrics;

/**
 * Shows a ObvaLioDoc as a JTree of fixed group nodes and keeps the tree's selection and the
 * document's selection in step in both directions. Subclasses fill the Named/Print Cells group.
 */
public abstract class TreeView implements View, ContextMenuModel, IEventObserver {
    // ---- Static identifiers for nodes that have no object of their own ----
    public static class TreeGroup {}

    /**
     * Group sentinels: each is a distinct instance compared by identity and stored as the obj of a
     * group node. Selecting a group therefore puts its sentinel into the document selection, and
     * getPathFromPsObj maps it straight back to the group node.
     */
    public static final TreeGroup LAYER_NODE = new TreeGroup();
    public static final TreeGroup MATERIAL_NODE = new TreeGroup();
    public static final TreeGroup WELL_NODE = new TreeGroup();
    public static final TreeGroup STATS_NODE = new TreeGroup();
    public static final TreeGroup INTERNAL_BOUNDARY_NODE = new TreeGroup();
    public static final TreeGroup NAMED_PRINT_CELLS_NODE = new TreeGroup();

    // ---- Instance data ----
    protected final JTree d_tree;
    private ObvaLioDoc d_document;
    /**
     * The root and group nodes are created once in createTree and kept for the view's life;
     * updateTree replaces only their children.
     */
    private ObjectTreeNode d_root;
    private ObjectTreeNode d_wellNode;
    private ObjectTreeNode d_materialNode;
    private ObjectTreeNode d_layersNode;
    private ObjectTreeNode d_intBndNode;
    private ObjectTreeNode d_namedPrintCellsNode;
    private ObjectTreeNode d_statRegionsNode;
    /**
     * Every mouse and selection listener this view adds to the tree, kept so close can detach
     * them.
     */
    private List<EventListener> d_eventListeners;
    private SelectionListener d_selListener;

    protected Icon d_regionIcon;
    protected Icon d_wellIcon;
    protected Icon d_materialIcon;
    protected Icon d_layerIcon;
    protected Icon d_layersIcon;
    protected Icon d_internalBndIcon;

    // ---- Nested classes ----
    static public class RenameListener implements TreeModelListener {
        /**
         * Applies an in-place edit: by the time this runs the model has stored the typed text as
         * the node's user object, and this copies it to the model object through setName.
         */
        public void treeNodesChanged(TreeModelEvent e) {
            DefaultMutableTreeNode node;
            node = (DefaultMutableTreeNode)
                        e.getTreePath().getLastPathComponent();
                        
            /*
             * If the event lists children, then the changed
             * node is the child of the node we have already
             * gotten.  Otherwise, the changed node and the
             * specified node are the same.
             */
            try {
                int         index;
                
                // When the event carries no child indices, the array access throws and the caught
                // exception leaves node as the end of the path; otherwise the first listed child
                // is the edited node.
                index = e.getChildIndices()[0];
                node = (DefaultMutableTreeNode)
                                    (node.getChildAt(index));
            } catch (NullPointerException npe) {}

            if (! (node instanceof ObjectTreeNode)) {
                return;
            }
            
            ObjectTreeNode  onode = (ObjectTreeNode) node;
            String          name;
            
            name = (String) node.getUserObject();
            setName(onode, name);            
        }
        
        public void treeNodesInserted(TreeModelEvent e) {}
        public void treeNodesRemoved(TreeModelEvent e) {}
        public void treeStructureChanged(TreeModelEvent e) {}
    };

    static public class ClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // Only a double-click acts; clicks with meta down, which Swing also reports for the
            // right mouse button, are ignored.
            if (e.getClickCount() != 2 || e.isMetaDown()) {
                return;
            }
            Action  action;

            // The default action comes from the current document's actions and is invoked with a
            // null event, so it must not depend on the event.
            action = ObvaLio.document().getActions().getDefaultAction();
            if (action != null) {
                action.actionPerformed(null);
            }
        }
    };

    /**
     * Tree node pairing a model object (obj) with the shown text (the user object) and the icon
     * drawn by CellRenderer and CellEditor; passing isLeaf false lets the node have children.
     */
    static public class ObjectTreeNode extends DefaultMutableTreeNode {
        public final Object obj;
        public final Icon   icon;

        public ObjectTreeNode(Object obj, String name,
                              boolean isLeaf, Icon icon) {
            super(name, !isLeaf);
            this.obj = obj;
            this.icon = icon;
            
            // Raw Attributes are wrapped first (as Material, Well or StatRegion) before they go
            // into a node.
            assert !(obj instanceof Attributes);
        }
        public void add(MutableTreeNode newChild) {
            // findPath, the renderer, the editor and the selection listener cast every node to
            // ObjectTreeNode, so only such nodes may be added.
            assert (newChild instanceof ObjectTreeNode);
            super.add(newChild);
        }
    }

    static protected class CellEditor extends DefaultTreeCellEditor {
        public CellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
            super(tree, renderer);
        }

        @Override
        public Component getTreeCellEditorComponent(JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf, int row) {
            Component   comp = super.getTreeCellEditorComponent(tree, value,
                                  selected, expanded, leaf, row);

            ObjectTreeNode onode = (ObjectTreeNode) value;
            // Shows the node's own icon beside the edit field in place of the renderer's default
            // one.
            editingIcon = onode.icon;
            
            return comp;
        }
        
        public boolean isCellEditable(EventObject event) {
            if (! super.isCellEditable(event)) {
                return false;
            }
            // Editing is allowed only with exactly one row selected, and never for the root (the
            // document) or a group node, so setName is reached only for model objects.
            if (tree.getSelectionCount() != 1) {
                return false;
            }
            Object  obj;
            obj = tree.getSelectionPath().getLastPathComponent();
            
            if (! (obj instanceof ObjectTreeNode)) {
                return false;
            }
            ObjectTreeNode  onode = (ObjectTreeNode) obj;
            if (onode.obj == ObvaLio.document()) {
                return false;
            }
            if (onode.obj instanceof TreeGroup) {
                return false;
            }
            return true;
        }
    }

    static protected class CellRenderer extends DefaultTreeCellRenderer {
        public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
            
            // The base call sets text, colours and the enabled state for this cell, so a node
            // greyed out below does not leave the shared renderer disabled for the next cell.
            super.getTreeCellRendererComponent(tree, value, sel,
                                               expanded, leaf, row, hasFocus);

            ObjectTreeNode onode = (ObjectTreeNode) value;
                        
            // A null icon, as for internal boundaries and statistics regions, draws no icon.
            setIcon(onode.icon);
            
            // Grey out objects whose "Active" attribute is defined and false
            if (onode.obj instanceof WrapperObj &&
                    ((WrapperObj) onode.obj).getAttributes() != null &&
                    ((WrapperObj) onode.obj).getAttributes()
                                .isDefined("Active") &&
                    ! ((WrapperObj) onode.obj).getAttributes()
                                                  .getBool("Active")) {
                this.setEnabled(false);
            }
            
            return this;
        }
    }

    // ---- Private static methods ----
    private static void setName(ObjectTreeNode oNode, String newName) {
        // Dispatches on the object's type; an object of any other type keeps its name. A cell's
        // name is stored in its document attributes under "TOUGH_CellName", the key the
        // Named/Print Cells builder reads back.
        if (oNode.obj instanceof Material) {
            ((Material) oNode.obj).setName(newName);
        } else if (oNode.obj instanceof Layer) {
            ((Layer) oNode.obj).setName(newName);
        } else if (oNode.obj instanceof LayerRegion) {
            ((LayerRegion) oNode.obj).setName(newName);
        } else if (oNode.obj instanceof InternalBoundary) {
            ((InternalBoundary) oNode.obj).setName(newName);
        } else if (oNode.obj instanceof Well) {
            ((Well) oNode.obj).setName(newName);
        } else if (oNode.obj instanceof StatRegion) {
            ((StatRegion) oNode.obj).setName(newName);
        } else if (oNode.obj instanceof ICell) {
            ObvaLio.document().getAttributes((ICell) oNode.obj)
                          .add("TOUGH_CellName", newName);
        }
    }

    // ---- Public instance methods ----
    public TreeView(ObvaLioDoc pCtx, JTree tree) {
        d_tree = tree;
        // A toggle click count of zero stops double-clicks from expanding or collapsing rows,
        // leaving them to ClickListener.
        d_tree.setToggleClickCount(0);
        d_document = pCtx;
        d_regionIcon = guiUtil.loadObvalioIcon("region16.gif");
        d_wellIcon = guiUtil.loadObvalioIcon("well16.gif");
        d_internalBndIcon = guiUtil.loadObvalioIcon(
                                    "internal_boundary.png");
        d_materialIcon = guiUtil.loadObvalioIcon("material16.gif");
        d_layerIcon = guiUtil.loadObvalioIcon("layers_single16.png");
        d_layersIcon = guiUtil.loadObvalioIcon("layers16.png");

        d_eventListeners = new ArrayList<EventListener>();
        
        CellRenderer            renderer = new CellRenderer();
        d_tree.setCellRenderer(renderer);
        d_tree.setCellEditor(new CellEditor(d_tree, renderer));
        d_tree.getSelectionModel().setSelectionMode(
                                       TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        addMouseListener(d_tree, new ClickListener());
        d_tree.setShowsRootHandles(true);
        // The selection listener exists before createTree and update run, since update(Document)
        // locks it and then calls its updateAll.
        d_selListener = new SelectionListener();
        d_eventListeners.add(d_selListener);
        
        d_tree.getSelectionModel().addTreeSelectionListener(d_selListener);
        // createTree must run before update, because updateTree fills the group nodes it creates;
        // a subclass's createTree override runs here, inside this constructor.
        ObjectTreeNode root = createTree(pCtx);
        DefaultTreeModel    treeModel = new DefaultTreeModel(root);

        d_tree.setModel(treeModel);

        addMouseListener(d_tree, new ContextMenuListener(this));
        addMouseListener(d_tree, new SelectionRemovalListener());

        // Update the tree's population immediately
        update(pCtx);
        // Rename the underlying objects when tree cells are edited
        d_tree.getModel()
                .addTreeModelListener(new RenameListener());

        // Registers for application events, which update(Events) forwards to the selection
        // listener; close removes this registration.
        ObvaLio.getApp().getEvents().addObserver(this);
        
        // Editing is switched on last, once the renderer, editor and RenameListener are in place.
        d_tree.setEditable(true);

    }

    protected ObvaLioDoc getDoc() { return d_document; }
    
    /**
     * All mouse listeners are added through here so close can find and remove them.
     */
    private void addMouseListener(JTree tree, MouseListener listener) {
        d_eventListeners.add(listener);
        tree.addMouseListener(listener);
    }
    
    public void update(Events events) {
        d_selListener.update(events);
    }

    /**
     * Detaches every recorded mouse and selection listener, drops the tree's "delete" action and
     * stops observing application events; the result is always true. The tree and its model are
     * left in place.
     */
    public boolean close() {
        for (EventListener listener : d_eventListeners) {
            if (listener instanceof MouseListener) {
                d_tree.removeMouseListener((MouseListener) listener);
            } else if (listener instanceof TreeSelectionListener) {
                d_tree.getSelectionModel()
                      .removeTreeSelectionListener((TreeSelectionListener) listener);
            }
        }
        d_tree.getActionMap().remove("delete");
        ObvaLio.getApp().getEvents().removeObserver(this);
        return true;
    }

    // Tells the view that something in doc has changed
    public void update(Document doc) {
        // Rebuilding replaces every child node, so the selection has to be mapped onto the new
        // nodes afterwards. The lock keeps the tree's dropping of the old nodes out of the
        // document selection.
        boolean locked = d_selListener.lock();
        updateTree();
        // Releases the permit only if this call took it; if another sync holds it, that holder
        // releases it.
        if (locked) d_selListener.unlock();
        // Runs after the unlock because updateAll takes the permit itself.
        d_selListener.updateAll();
    }

    protected abstract void buildNamedPrintCellsNode(DefaultMutableTreeNode writeablePrintCellsTreeNode);

    /**
     * Rebuilds each group the same way: drop all children, refill from the document, then notify
     * the model. reload fires a structure change for the group, so the JTree drops the old child
     * nodes and any selection on them. The display order of the groups comes from createTree, not
     * from the order here.
     */
    protected void updateTree() {
        DefaultTreeModel    treeModel = (DefaultTreeModel) d_tree.getModel();

        d_layersNode.removeAllChildren();
        buildLayersNode(d_layersNode);
        treeModel.nodeChanged(d_layersNode);
        treeModel.reload(d_layersNode);
       
        d_intBndNode.removeAllChildren();
        buildIntBndNode(d_intBndNode);
        treeModel.nodeChanged(d_intBndNode);
        treeModel.reload(d_intBndNode);

        d_materialNode.removeAllChildren();
        buildMaterialNode(d_materialNode);
        treeModel.nodeChanged(d_materialNode);
        treeModel.reload(d_materialNode);
        
        d_wellNode.removeAllChildren();
        buildWellNode(d_wellNode);
        treeModel.nodeChanged(d_wellNode);
        treeModel.reload(d_wellNode);
        
        d_statRegionsNode.removeAllChildren();
        buildStatsNode(d_statRegionsNode);
        treeModel.nodeChanged(d_statRegionsNode);
        treeModel.reload(d_statRegionsNode);

        d_namedPrintCellsNode.removeAllChildren();
        buildNamedPrintCellsNode(d_namedPrintCellsNode);
        treeModel.nodeChanged(d_namedPrintCellsNode);
        treeModel.reload(d_namedPrintCellsNode);
    }

    protected void buildLayersNode(DefaultMutableTreeNode layersNode) {
        // Resets the group label on each rebuild.
        layersNode.setUserObject(String.format("Layers"));
        
        // A layer with no regions is created as a leaf; otherwise its regions go below it sorted
        // by String.compareTo on their names, which is case-sensitive, so "B" sorts before "a".
        for (Layer layer : d_document.getModelMgr().getLayers()) {            
            List<LayerRegion>   regions = layer.getRegions(d_document);
            ObjectTreeNode   layerNode = new ObjectTreeNode(layer, layer.getName(),
                                                regions.isEmpty(), d_layerIcon);
            layersNode.add(layerNode);
            regions.stream()
                   .sorted((r1, r2) -> r1.getName().compareTo(r2.getName()))
                   .forEachOrdered((region) ->
                   {
                       layerNode.add(new ObjectTreeNode(region,
                                                        region.getName(),
                                                        true,
                                                        d_regionIcon));
                   });
            
        }
    }
    
    protected void buildIntBndNode(DefaultMutableTreeNode intBndNode) {
        final ObvaLioDoc   doc = d_document;

        // Boundaries appear in the order the model manager returns them, with no icon.
        for (InternalBoundary intBnd : doc.getModelMgr().getInternalBoundaries()) {
            intBndNode.add(new ObjectTreeNode(intBnd, intBnd.getName(),
                                              true, null));
        }
    }

    protected void buildMaterialNode(DefaultMutableTreeNode materialNode) {
        final ObvaLioDoc   doc = d_document;
        
        for (Attributes matAttrs : doc.getMaterials()) {            
            // A new Material wrapper is made for every material on each rebuild, so findPath
            // matches a selected object to its node with equals, not identity.
            Material    material = new Material(matAttrs);
            ObjectTreeNode   matNode = new ObjectTreeNode(material,
                                                material.getName(),
                                                true, d_materialIcon);
            materialNode.add(matNode);
        }
    }

    protected void buildWellNode(DefaultMutableTreeNode wellNode) {
        final ObvaLioDoc   doc = d_document;
        
        // Wells follow the document's order; as with materials, new wrappers are built on each
        // rebuild.
        for (Attributes attrs : doc.getWells()) {            
            Well        well = new Well(attrs);
            ObjectTreeNode   node = new ObjectTreeNode(well, well.getName(),
                                                true, d_wellIcon);
            wellNode.add(node);
        }
    }

    protected void buildStatsNode(DefaultMutableTreeNode statsNode) {
        final ObvaLioDoc   doc = d_document;
        
        // Statistics regions get no icon.
        for (Attributes attrs : doc.getStatRegions()) {
            StatRegion  statRegion = new StatRegion(attrs);
            ObjectTreeNode   block = new ObjectTreeNode(statRegion,
                                                statRegion.getName(), true, null);
            statsNode.add(block);
        }
    }

    protected ObjectTreeNode createTree(ObvaLioDoc doc) {
        // The root holds the document itself, which is how CellEditor recognises it and refuses to
        // edit it.
        d_root = new ObjectTreeNode(doc, "Model", false, null);

        // We create one node for layers, but load the layer objects in
        //  updateTree
        d_layersNode = new ObjectTreeNode(LAYER_NODE, "Layers",
                                          false, d_layersIcon);
        
        d_intBndNode = new ObjectTreeNode(INTERNAL_BOUNDARY_NODE,
                                          "Internal Boundaries", false, d_internalBndIcon);
        d_wellNode = new ObjectTreeNode(WELL_NODE, "Wells",
                                         false, d_wellIcon);
        d_statRegionsNode = new ObjectTreeNode(STATS_NODE, "Statistics",
                                              false, null);
        d_materialNode = new ObjectTreeNode(MATERIAL_NODE, "Materials",
                                              false, d_materialIcon);
        d_namedPrintCellsNode = new ObjectTreeNode(NAMED_PRINT_CELLS_NODE,
                                                  "Named/Print Cells",
                                                  false, null);

        // Groups appear in the order added here; a subclass may append more groups after these.
        d_root.add(d_layersNode);
        d_root.add(d_intBndNode);
        d_root.add(d_materialNode);
        d_root.add(d_wellNode);
        d_root.add(d_statRegionsNode);
        d_root.add(d_namedPrintCellsNode);
        
        return d_root;
    }

    /**
     * Maps a selected document object to its tree path: group sentinels go straight to their fixed
     * nodes, and anything else is searched for. A null result means the object has no node, and
     * updateAll skips it.
     */
    protected TreePath getPathFromPsObj(Object obj) {
        Object[] nodes = null;
        
        if (obj == LAYER_NODE) {
            nodes = new Object[] { d_root, d_layersNode };
        } else if (obj == MATERIAL_NODE) {
            nodes = new Object[] { d_root, d_materialNode };
        } else if (obj == WELL_NODE) {
            nodes = new Object[] { d_root, d_wellNode };
        } else if (obj == INTERNAL_BOUNDARY_NODE) {
            nodes = new Object[] { d_root, d_intBndNode };
        } else if (obj == NAMED_PRINT_CELLS_NODE) {
            nodes = new Object[] { d_root, d_namedPrintCellsNode };
        } else if (obj == STATS_NODE) {
            nodes = new Object[] { d_root, d_statRegionsNode };
        } else {
            nodes = findPath(d_root, obj);
        }
        
        // An object with no node is reported on standard error and trips an assertion when
        // assertions are enabled; otherwise null is returned.
        if (nodes == null) {
            System.err.printf("Unable to find path for: %s\n", obj.getClass().getName());
            assert false;
        }
        
        return nodes != null ? new TreePath(nodes) : null;
    }

    /**
     * Walks the subtree in post-order (children before their parent, the given node last) and
     * returns the path of the first node whose obj equals the object. An ICell with no node still
     * gets a path: the root plus a new leaf named "dmy" that is not in the model, so such a cell
     * avoids the missing-path report. Anything else not found gives null.
     */
    protected TreeNode[] findPath(ObjectTreeNode rootNode, Object obj) {
        for (Enumeration enums = rootNode.depthFirstEnumeration();
             enums.hasMoreElements();) 
        {
            ObjectTreeNode  treeNode = (ObjectTreeNode) enums.nextElement();

            if (treeNode.obj.equals(obj)) {
                return treeNode.getPath();
            }
        }
        
        if (obj instanceof ICell) {
            return new TreeNode[] { d_root,
                                    new ObjectTreeNode(obj, "dmy", true, null) };
        }
        
        return null;
    }
        
    // ---- Private nested classes ----
    private class SelectionListener implements TreeSelectionListener, IEventObserver {
        public SelectionListener() {
        }

        /**
         * One permit, taken only with tryAcquire, so it never blocks and works as a flag that a
         * sync is running. While updateAll sets the tree selection, the selection events it fires
         * reach valueChanged, fail to get the permit and are dropped; the same holds the other way
         * while valueChanged edits the document selection.
         */
        private final Semaphore d_sema = new Semaphore(1);

        public boolean lock() {
            return d_sema.tryAcquire();
        }
        
        public void unlock() {
            d_sema.release();
        }
        
        /**
         * e.getPaths holds only paths whose state changed, and isAddedPath tells which way.
         * Example: with row A selected, a plain click on row B gives two paths, B added and A
         * removed, so B is added to the document selection and A removed from it.
         */
        public void valueChanged(TreeSelectionEvent e) {
            if (! lock()) {
                return;
            }
            ObvaLioDoc     doc = ObvaLio.document();
            TreePath        paths[] = e.getPaths();
            SetMetrics      selSet = doc.getSelection();
            
            // Application events are paused while the document selection is edited and resumed
            // after the loop; an updateAll that runs before the unlock below finds the permit
            // taken and does nothing.
            ObvaLio.getApp().pauseEvents();
            
            for (int i = 0; i < paths.length; ++i) {
                ObjectTreeNode    node;
            
                node = (ObjectTreeNode) paths[i].getLastPathComponent();
                assert (node.obj != null);
                
                if (e.isAddedPath(i)) {
                    selSet.add(node.obj);
                } else {
                    selSet.remove(node.obj);
                }
            }
            ObvaLio.getApp().resumeEvents();
            unlock();
        }
        
        public void update(Events events) {
            // Event batches with no object added or removed and no selection change leave the tree
            // selection alone.
            if (! containsSelEvents(events)) {
                return;
            }
            
            updateAll();
        }
        
        private boolean containsSelEvents(Events events) {
            IEventRecord    eventRecord;
            
            eventRecord = events.getEvents(Object.class);
            return eventRecord.hasAddedObjs() ||
                   eventRecord.hasRemovedObjs() ||
                   eventRecord.hasChangedObjs(ObvaLio.SELECTION);
        }
        
        /**
         * Rebuilds the tree selection from the document selection and returns at once if a sync
         * already holds the permit. Clearing first means rows whose objects are no longer selected
         * end up unselected.
         */
        public void updateAll() {
            if (! lock()) {
                return;
            }
            TreeSelectionModel  selModel;
            
            selModel = d_tree.getSelectionModel();
            selModel.clearSelection();
            
            Set<Object>         selSet;
            
            selSet = ObvaLio.document().getSelection()
                             .filter(Object.class);
                             
            List<TreePath>      paths = new ArrayList<TreePath>();
            
            for (Object obj : selSet) {
                TreePath    path;
                
                path = getPathFromPsObj(obj);
                if (path == null) {
                    continue;
                }
                paths.add(path);
            }
            
            // The selection events fired by the clear and by this call arrive while the permit is
            // held, so valueChanged ignores them.
            selModel.setSelectionPaths(paths.toArray(
                                            new TreePath[paths.size()]));
            unlock();
        }
    }

    private class SelectionRemovalListener extends MouseAdapter {
        /**
         * A click on empty space, where no row lies, clears the document selection.
         */
        public void mouseClicked(MouseEvent e) {
            TreePath    path;
            
            path = d_tree.getPathForLocation(e.getX(), e.getY());
            if (path != null) {
                return;
            }
            
            d_document.getSelection().clear();
        }
    }

    // ---- Other implemented methods ----
    @Override
    public JPopupMenu getContextMenu(MouseEvent e) {
        TreePath        selected;
        
        // A click on an unselected row makes it the only selection, while a click on an already
        // selected row keeps a multiple selection, so the menu's actions apply to it; a click on
        // empty space clears the tree selection.
        selected = d_tree.getPathForLocation(e.getX(), e.getY());

        if (selected == null) {
            d_tree.clearSelection();
        } else if (! d_tree.isPathSelected(selected)) {
            d_tree.setSelectionPath(selected);
        }
        
        return ObvaLio.document().getActions().getPopupMenu();
    }
}
