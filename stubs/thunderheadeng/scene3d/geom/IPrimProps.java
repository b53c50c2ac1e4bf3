// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): how a face or an edge primitive is drawn.
package thunderheadeng.scene3d.geom;

import java.awt.Color;

public interface IPrimProps {
	/** Solid line: one bit per pixel along the line, 16 pixels a repeat. */
	public static final int DEF_STIPPLE = 0xFFFF;

	Color getColor();

	/** Filled faces; offset pushes them back (in pixels of depth) behind coplanar lines. */
	public static class Face implements IPrimProps {
		public final Color color;
		public final int offset;

		public Face(Color color, IMaterial material, int offset) {
			this.color = color;
			this.offset = offset;
		}

		@Override
		public Color getColor() {
			return color;
		}
	}

	/** Lines of a width in pixels and a stipple pattern; offset pulls them forward. */
	public static class Edge implements IPrimProps {
		public final Color color;
		public final int width, stipple, offset;

		public Edge(Color color, int width, int stipple, int offset) {
			this.color = color;
			this.width = width;
			this.stipple = stipple;
			this.offset = offset;
		}

		@Override
		public Color getColor() {
			return color;
		}
	}
}
