package obvalio.mesh;

/**
 * A cell of a layered mesh: a column of the layer plan cut by two layer surfaces.
 */
public interface ILayeredCell extends ICell {
}
