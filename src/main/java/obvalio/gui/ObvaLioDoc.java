package obvalio.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obvalio.core.Attributes;
import obvalio.mesh.ICell;
import obvalio.mesh.IMesh;
import obvalio.model.BackgroundImage;
import obvalio.model.ModelMgr;
import obvalio.model.Selection;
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

	// ---- The model: boundary and layers, objects kept as Attributes, cells, selection ----
	private final ModelMgr d_modelMgr = new ModelMgr();
	private final List<Attributes> d_materials = new ArrayList<>();
	private final List<Attributes> d_wells = new ArrayList<>();
	private final List<Attributes> d_statRegions = new ArrayList<>();
	private final Attributes d_globalAttrs = new Attributes();
	/** Attributes of the mesh cells by cell id. */
	private final Map<Integer, Attributes> d_cellAttrs = new HashMap<>();
	private IMesh d_mesh;
	private transient Selection d_selection;
	private transient Actions d_actions;

	public ModelMgr getModelMgr() {
		return d_modelMgr;
	}

	public List<Attributes> getMaterials() {
		return d_materials;
	}

	public List<Attributes> getWells() {
		return d_wells;
	}

	public List<Attributes> getStatRegions() {
		return d_statRegions;
	}

	public Attributes getGlobalAttributes() {
		return d_globalAttrs;
	}

	/** The cell's attributes (made on first use, "Active" true); the cell is one of getMesh()'s. */
	public Attributes getAttributes(ICell cell) {
		return d_cellAttrs.computeIfAbsent(getMesh().getId(cell), id -> {
			Attributes a = new Attributes();
			a.add("Active", true);
			return a;
		});
	}

	/** The mesh; null until one is made. */
	public IMesh getMesh() {
		return d_mesh;
	}

	public void setMesh(IMesh mesh) {
		d_mesh = mesh;
		d_cellAttrs.clear();
	}

	/** The image draped on the top; none yet. */
	public BackgroundImage getTopImg() {
		return null;
	}

	public Selection getSelection() {
		if (d_selection == null) d_selection = new Selection();
		return d_selection;
	}

	public Actions getActions() {
		if (d_actions == null) d_actions = createActions();
		return d_actions;
	}

	/** The actions of the mode; the mode's document gives its own. */
	protected Actions createActions() {
		return new Actions() {};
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
