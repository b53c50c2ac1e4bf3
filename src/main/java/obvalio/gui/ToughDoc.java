package obvalio.gui;

/**
 * The document of the TOUGH modes.
 */
public class ToughDoc extends ObvaLioDoc {
	private static final long serialVersionUID = 1L;
}
