package obvalio.mesh;

/**
 * A connection between two cells that share a face.
 */
public interface IConnection {
	ICell getCellA();

	ICell getCellB();

	/** The area of the shared face. */
	double getCxArea();

	/** The distance from cell A's node to the shared face. */
	double getD1();

	/** The distance from cell B's node to the shared face. */
	double getD2();
}
