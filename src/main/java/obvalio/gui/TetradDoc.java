package obvalio.gui;

/**
 * The document of TETRAD mode.
 */
public class TetradDoc extends ObvaLioDoc {
	private static final long serialVersionUID = 1L;
}
