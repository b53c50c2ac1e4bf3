package obvalio.model;

/**
 * The ids that tag the faces of the model: the outer sides, then the surfaces from the top down.
 */
public class ModelIds {
	public static final Integer BOUNDARY = 0;
	public static final int FIRST_SURFACE = 1;
}
