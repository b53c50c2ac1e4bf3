package obvalio.results;

/**
 * The user canceled a read or a dialog.
 */
public class CanceledException extends Exception {
	private static final long serialVersionUID = 1L;

	public CanceledException() {
		super("Canceled");
	}
}
