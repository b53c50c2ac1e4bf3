/*
 * Checks the model tree that TreeViewTough builds for a TOUGH document: the node layout, how
 * selection passes between the tree and the document, renaming, and greying of inactive materials.
 * buildDoc makes a small document that fills every part of the tree, and tests reach nodes by
 * their displayed names through path. Some checks use the main window's own tree. Others build a
 * second TreeViewTough on its own JTree over the same document, and both trees follow the
 * document's selection.
 */
package obvalio.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import obvalio.Gui;
import obvalio.core.Attributes;
import obvalio.mesh.MeshRect;
import obvalio.model.LayerRegion;
import obvalio.model.Material;
import obvalio.value.Value;
import obvalio.value.ValueConst;
import thunderheadeng.util.Events;

/** The model tree (TreeViewTough) on a document the test builds. */
class TreeViewTest {
	/** Two layers, two materials (Clay inactive), a well, a named cell and a print cell. */
	static ToughDoc buildDoc() {
		ToughDoc doc = new ToughDoc();
		// Three surface elevations, 0, -10 and -30, give two layers.
		doc.getModelMgr().setBoundary(0, 0, 100, 50, new ValueConst(0), new ValueConst(-10), new ValueConst(-30));
		for (String name : new String[] {"Sand", "Clay"}) {
			Attributes a = new Attributes();
			a.add("Name", name);
			doc.getMaterials().add(a);
		}
		// The greyed-node check relies on this second material being marked inactive.
		doc.getMaterials().get(1).add("Active", false);
		Attributes w = new Attributes();
		w.add("Name", "W1");
		doc.getWells().add(w);
		// Two 50-wide cells in one row, one cell deep from -30 to 0.
		doc.setMesh(new MeshRect(new double[] {0, 50, 100}, new double[] {0, 50}, new Value[] {new ValueConst(-30), new ValueConst(0)}));
		// Cell 0 gets a name and cell 1 is only a print cell. The tree lists both under
		// Named/Print Cells, the unnamed one as #00001.
		doc.getAttributes(doc.getMesh().getCell(0)).add("TOUGH_CellName", "Inj");
		doc.getAttributes(doc.getMesh().getCell(1)).add("TOUGH_PrintCell", true);
		return doc;
	}

	static TreeView cellTree(ToughDoc doc) {
		// The JTree starts with no model; TreeViewTough supplies one, and the tests reach the tree
		// afterwards through d_tree.
		return new TreeViewTough(doc, new JTree((TreeModel) null));
	}

	static List<String> names(TreeNode node) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < node.getChildCount(); i++) out.add(node.getChildAt(i).toString());
		return out;
	}

	static TreePath path(JTree tree, String... names) {
		TreeNode node = (TreeNode) tree.getModel().getRoot();
		// indexOf gives -1 for a name that is not shown, so getChildAt throws at once instead of
		// picking a wrong node.
		for (String n : names) node = node.getChildAt(names(node).indexOf(n));
		// The cast to DefaultMutableTreeNode is needed for getPath.
		return new TreePath(((DefaultMutableTreeNode) node).getPath());
	}

	@Test
	void mainWindowTreeShowsTheModelAndFollowsANewDocument() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		List<Events> got = new ArrayList<>();
		app.getEvents().addObserver(got::add);
		// The observer is added before setDocument, so the last batch it receives comes from the
		// document change.
		Gui.edt(() -> {app.setDocument(buildDoc(), null); return null;});
		JTree tree = Gui.find(app.getMainFrame().getContentPane(), JTree.class);
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		assertEquals("Model", root.toString());
		assertEquals(List.of("Layers", "Internal Boundaries", "Materials", "Wells", "Statistics", "Named/Print Cells", "ExtraCells"), names(root));
		assertEquals(List.of("Layer 1", "Layer 2"), names(root.getChildAt(0)));
		// Layer 2 lists only Region 2.
		assertEquals(List.of("Region 2"), names(root.getChildAt(0).getChildAt(1)));
		assertEquals(List.of("Sand", "Clay"), names(root.getChildAt(2)));
		assertEquals(List.of("W1"), names(root.getChildAt(3)));
		assertTrue(got.get(got.size() - 1).getEvents(ObvaLio.class).containsChange(ObvaLio.DOC_CHANGED));

		// Setting an empty document refreshes the same JTree, whose Layers and Materials nodes
		// become empty.
		Gui.edt(() -> {app.setDocument(new ToughDoc(), null); return null;});
		TreeNode root2 = (TreeNode) tree.getModel().getRoot();
		assertEquals(List.of(), names(root2.getChildAt(2)));
		assertEquals(List.of(), names(root2.getChildAt(0)));
	}

	@Test
	void selectionGoesBothWaysAndEmptySpaceClearsIt() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		ToughDoc doc = buildDoc();
		List<Events> got = new ArrayList<>();
		JTree tree = Gui.edt(() -> {
			app.setDocument(doc, null);
			// The observer is added after setDocument, so only the batches from the selection
			// steps below are counted.
			app.getEvents().addObserver(got::add);
			return cellTree(doc).d_tree;
		});

		// tree to document: two nodes in one step post one batch
		Gui.edt(() -> {tree.setSelectionPaths(new TreePath[] {path(tree, "Materials", "Clay"), path(tree, "Named/Print Cells", "#00001")}); return null;});
		assertTrue(doc.getSelection().contains(new Material(doc.getMaterials().get(1))));
		assertTrue(doc.getSelection().contains(doc.getMesh().getCell(1)));
		assertEquals(1, got.size());

		// document to tree
		LayerRegion rgn = doc.getModelMgr().getLayers().get(0).getRegions(doc).get(0);
		// The document's selection, cleared and refilled with the first layer's first region,
		// becomes the tree's single selected path.
		Gui.edt(() -> {doc.getSelection().clear(); doc.getSelection().add(rgn); return null;});
		assertEquals(1, tree.getSelectionCount());
		assertEquals(path(tree, "Layers", "Layer 1", "Region 1"), tree.getSelectionPath());

		// a document change rebuilds the main window's tree and keeps the selection
		Gui.edt(() -> {doc.getSelection().add(new Material(doc.getMaterials().get(0))); doc.updateViews(); return null;});
		assertEquals(2, doc.getSelection().filter(Object.class).size());
		assertEquals(2, Gui.find(app.getMainFrame().getContentPane(), JTree.class).getSelectionCount());

		// a click below the nodes clears the selection
		Gui.edt(() -> {
			// The tree is given a size so that y = 390 lies inside it but below its last row.
			tree.setSize(200, 400);
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 390, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertTrue(doc.getSelection().filter(Object.class).isEmpty());
		assertEquals(0, tree.getSelectionCount());
	}

	@Test
	void renamingNodesRenamesObjectsAndInactiveOnesAreGreyed() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		ToughDoc doc = buildDoc();
		JTree tree = Gui.edt(() -> {
			app.setDocument(doc, null);
			return cellTree(doc).d_tree;
		});
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		Gui.edt(() -> {
			// valueForPathChanged is the call a JTree's cell editor makes when a node is renamed.
			// Each call here renames the object behind its node.
			model.valueForPathChanged(path(tree, "Materials", "Sand"), "Shale");
			model.valueForPathChanged(path(tree, "Layers", "Layer 2"), "Base");
			model.valueForPathChanged(path(tree, "Named/Print Cells", "Inj"), "Prod");
			return null;
		});
		// The material, the layer and the cell name each take the new text, and the document is
		// marked modified.
		assertEquals("Shale", doc.getMaterials().get(0).getString("Name"));
		assertEquals("Base", doc.getModelMgr().getLayers().get(1).getName());
		assertEquals("Prod", doc.getAttributes(doc.getMesh().getCell(0)).getString("TOUGH_CellName"));
		assertTrue(doc.isModified());

		boolean[] enabled = Gui.edt(() -> {
			boolean[] e = new boolean[2];
			for (int i = 0; i < 2; i++) {
				Object node = path(tree, "Materials", i == 0 ? "Shale" : "Clay").getLastPathComponent();
				// Each material node is rendered unselected and unfocused. The label comes back
				// enabled for Shale and disabled for the inactive Clay.
				e[i] = ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, true, 0, false)).isEnabled();
			}
			return e;
		});
		assertTrue(enabled[0]);
		assertFalse(enabled[1]);
	}
}
