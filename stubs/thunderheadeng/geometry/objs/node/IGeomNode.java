// Stand-in for the maker's thunderheadeng geometry library: a geometry node carrying local per-element data (e.g. UV maps).
package thunderheadeng.geometry.objs.node;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.util.IPropertySet;

public interface IGeomNode {
	/** Plain geometry has no local elements. */
	default IPropertySet getLocalElements() {
		return Elements.EMPTY;
	}

	/** The same geometry with elems as its local elements; this node is unchanged. */
	default IGeomNode applyLocalElements(IPropertySet elems) {
		return new WithElements((IGeom)this, elems);
	}

	/** A geometry paired with its local elements. */
	public static class WithElements implements IGeomNode {
		private final IGeom d_geom;
		private final IPropertySet d_elems;

		public WithElements(IGeom geom, IPropertySet elems) {
			d_geom = geom;
			d_elems = elems;
		}

		public IGeom getGeom() {
			return d_geom;
		}

		@Override
		public IPropertySet getLocalElements() {
			return d_elems;
		}

		@Override
		public IGeomNode applyLocalElements(IPropertySet elems) {
			return new WithElements(d_geom, elems);
		}
	}
}
