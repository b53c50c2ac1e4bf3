// Stand-in for the maker's thunderheadeng GUI library: a view that shows a Document.
package thunderheadeng.gui;

public interface View {
	/** Brings the view up to date with the document. */
	void update(Document doc);

	/** Detaches the view; false if it refuses to close. */
	boolean close();
}
