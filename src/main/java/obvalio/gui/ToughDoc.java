package obvalio.gui;

import obvalio.mesh.ICell;
import obvalio.mesh.IConnectionFilter;

/**
 * The document of the TOUGH modes.
 */
public class ToughDoc extends ObvaLioDoc {
	private static final long serialVersionUID = 1L;

	/** Passes the connections between two cells that are not inactive. */
	public IConnectionFilter getCxnFilterActive() {
		return (a, b) -> isActive(a) && isActive(b);
	}

	private boolean isActive(ICell cell) {
		return getAttributes(cell).getBoolSafe("Active", true);
	}
}
