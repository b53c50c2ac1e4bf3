package obvalio.gui;

import javax.swing.JFrame;

/**
 * The Add Well dialog of TETRAD mode: points as x, y and depth.
 */
@SuppressWarnings("serial")
public class AddWellDlgTetrad extends AddWellDlg {
	public AddWellDlgTetrad(JFrame owner) {
		super(owner, "Add Well", new String[] {"X", "Y", "Z (depth)"});
	}
}
