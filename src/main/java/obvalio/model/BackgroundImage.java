package obvalio.model;

import java.io.Serializable;

/**
 * An image draped over the top of the model. No action sets one yet.
 */
public class BackgroundImage implements Serializable {
	private static final long serialVersionUID = 1L;
}
