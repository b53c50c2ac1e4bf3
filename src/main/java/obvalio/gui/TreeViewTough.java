/*
 * Extends the document tree with an ExtraCells group, fills the Named/Print Cells group from mesh
 * cell attributes, and looks up extra cells only within their own group. createTree appends the
 * extra group after the base groups, and updateTree rebuilds it after the base rebuild.
 */
package obvalio.gui;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import obvalio.core.Attributes;
import obvalio.mesh.ExtraCell;
import obvalio.mesh.ICell;
import obvalio.mesh.IMesh;

public class TreeViewTough extends TreeView {
    /**
     * These two fields are set while the base constructor runs, since it calls createTree and
     * updateTree; a field initializer here would run afterwards and overwrite them.
     */
    private Icon    d_extraCellsIcon;
    private ObjectTreeNode d_extraCellsNode;
        
    public static final TreeGroup EXTRA_CELLS_NODE = new TreeGroup();

    public TreeViewTough(ToughDoc pCtx, JTree tree) {
        super(pCtx, tree);  
    }

    /**
     * Loads the icon on first use from the system class loader, because it is first needed while
     * the base constructor is still running.
     */
    private Icon getExtraCellsIcon() {
        if (d_extraCellsIcon == null) {
            d_extraCellsIcon = new ImageIcon(
                                        ClassLoader.getSystemResource(
                                "obvalio/gui/graphics/ExtraCell.gif"));                             
        }
        return d_extraCellsIcon;
    }
    
    @Override
    protected ObjectTreeNode createTree(ObvaLioDoc pctx) {
        ObjectTreeNode root = super.createTree(pctx);

        d_extraCellsNode = new ObjectTreeNode(EXTRA_CELLS_NODE,
                                               "ExtraCells",
                                               false, getExtraCellsIcon());
        
        root.add(d_extraCellsNode);

        return root;
    }

    @Override
    protected void updateTree() {
        super.updateTree();

        DefaultTreeModel    treeModel = (DefaultTreeModel) d_tree.getModel();

        d_extraCellsNode.removeAllChildren();
        addExtraCells(d_extraCellsNode);
        treeModel.nodeChanged(d_extraCellsNode);
        treeModel.reload(d_extraCellsNode);
    }

    @Override
    protected void buildNamedPrintCellsNode(DefaultMutableTreeNode writeablePrintCellsTreeNode) {
        // A cell with "TOUGH_CellName" is listed by that name; one without it but with
        // "TOUGH_PrintCell" is listed as "#" plus the encoder's encodeWithZeros form of its mesh
        // id; other cells are skipped. Without a mesh the group stays empty.
        writeablePrintCellsTreeNode.setUserObject("Named/Print Cells");

        ObvaLioDoc doc = getDoc();
        IMesh           mesh = doc.getMesh();

        if (mesh == null) {
            return;
        }
        
        assert (mesh != null);

        for (ICell cell : mesh.getCells()) {
            Attributes  attrs = doc.getAttributes(cell);
            
            if (attrs.isDefined("TOUGH_CellName")) {
                String name;

                name = attrs.getString("TOUGH_CellName");
                writeablePrintCellsTreeNode.add(new ObjectTreeNode(cell,
                                                           name,
                                                           true, null));
            } else if (attrs.isDefined("TOUGH_PrintCell")){
                String name;
                
                name = "#" + mesh.getEncoder().encodeWithZeros(mesh.getId(cell));                
                writeablePrintCellsTreeNode.add(new ObjectTreeNode(cell,
                                                           name,
                                                           true, null));
            }
        }
    }
    
    protected void addExtraCells(ObjectTreeNode ecNode) {
        final ToughDoc          doc = (ToughDoc) ObvaLio.document();
        // Extra cell indices continue after the mesh cells: with 100 mesh cells and 3 extra cells,
        // i runs 100, 101, 102, and the same index labels each cell.
        final int               offset = doc.getMesh() != null ?
                                            doc.getMesh().getCellCount() :
                                            0;

        for (int i = offset; i < offset + doc.getECCount(); ++i) {
            ExtraCell   cell = doc.getEC(i);

            ecNode.add(new ObjectTreeNode(cell,
                                          formatECName(cell, i), true,
                                          getExtraCellsIcon()));
        }
    }
    
    protected String formatECName(ExtraCell cell, int index) {
        String          name;
        ToughDoc        doc = (ToughDoc) ObvaLio.document();

        name = doc.getAttributes(cell).getString("TOUGH_CellName");
        

        String encIndex;
        
        encIndex = doc.getMesh().getEncoder().encodeWithZeros(index);
        
        // An empty name gives just "#" plus the encoded index; otherwise the label is "name
        // (#index)".
        return name.isEmpty() ? "#" + encIndex :
                    String.format("%s (#%s)", name, encIndex);
    }
    
    // Extra cells are looked up only below the extra cells node
    @Override
    protected TreePath getPathFromPsObj(Object obj) {
        // Extra cells are searched only under the ExtraCells group, and one not found gives null
        // without the base class's error report.
        if (obj instanceof ExtraCell) {
            TreeNode[]  nodes;
            
            nodes = findPath(d_extraCellsNode, obj);
            return nodes != null ? new TreePath(nodes) : null;
        } else {
            return super.getPathFromPsObj(obj);
        }
    }    
}
