// Stand-in for the maker's thunderheadeng GUI library: listener for the buttons of a guiDialog.
package thunderheadeng.gui;

public interface DlgListener {
	void applyPressed();
	void cancelPressed();
	void closePressed();
	void helpPressed();
	void okPressed();
	void resetPressed();
	void runPressed();
}
