package obvalio.mesh;

/**
 * Chooses which connections a mesh gives.
 */
public interface IConnectionFilter {
	boolean accept(ICell a, ICell b);
}
