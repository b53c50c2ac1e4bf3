package obvalio.itough;

import obvalio.gui.ToughDoc;

/**
 * The document of iTOUGH2 mode: a TOUGH model with the iTOUGH2 settings.
 */
public class iTOUGHDoc extends ToughDoc {
	private static final long serialVersionUID = 1L;
}
