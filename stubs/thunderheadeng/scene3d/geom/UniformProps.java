// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): one set of primitive props for a whole geometry.
package thunderheadeng.scene3d.geom;

public class UniformProps {
	private final IPrimProps d_props;

	public UniformProps(IPrimProps props) {
		d_props = props;
	}

	public IPrimProps getProps() {
		return d_props;
	}
}
