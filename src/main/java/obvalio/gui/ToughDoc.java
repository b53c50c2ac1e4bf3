package obvalio.gui;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import obvalio.core.Attributes;
import obvalio.mesh.ExtraCell;
import obvalio.mesh.ICell;
import obvalio.mesh.IConnectionFilter;

/**
 * The document of the TOUGH modes.
 */
public class ToughDoc extends ObvaLioDoc {
	private static final long serialVersionUID = 1L;

	/** The TOUGH elements outside the mesh; their ids follow the mesh's cells. */
	private final List<ExtraCell> d_extraCells = new ArrayList<>();
	private final Map<ExtraCell, Attributes> d_ecAttrs = new IdentityHashMap<>();

	public int getECCount() {
		return d_extraCells.size();
	}

	/** The extra cell of the id, counted on from the mesh's cell count. */
	public ExtraCell getEC(int id) {
		return d_extraCells.get(id - (getMesh() == null ? 0 : getMesh().getCellCount()));
	}

	public Attributes getAttributes(ExtraCell cell) {
		return d_ecAttrs.computeIfAbsent(cell, c -> new Attributes());
	}

	@Override
	protected Actions createActions() {
		return new ActionsTough();
	}

	/** Passes the connections between two cells that are not inactive. */
	public IConnectionFilter getCxnFilterActive() {
		return (a, b) -> isActive(a) && isActive(b);
	}

	private boolean isActive(ICell cell) {
		return getAttributes(cell).getBoolSafe("Active", true);
	}
}
