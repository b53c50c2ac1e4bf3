// Stand-in for the maker's thunderheadeng GUI library: a modal dialog with a row of buttons
// chosen by flags, reporting the pressed button to DlgListeners and as the doModal result.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class guiDialog extends JDialog {
	public static final int OK = 1, APPLY = 2, CANCEL = 8, RUN = 64;

	private JPanel d_pane = new JPanel();
	private List<DlgListener> d_listeners = new ArrayList<>();
	private int d_result = CANCEL;

	public guiDialog(Window owner, String title, int flags) {
		super(owner, title, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		String[] names = {"OK", "Apply", "Reset", "Cancel", "Help", "Close", "Run"};
		for (int i = 0; i < names.length; i++) {
			final int flag = 1 << i;
			if ((flags & flag) == 0) continue;
			JButton b = new JButton(names[i]);
			b.addActionListener(e -> press(flag));
			buttons.add(b);
			if (flag == OK) getRootPane().setDefaultButton(b);
		}
		d_pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
		getContentPane().add(d_pane, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	public Container getDialogPane() {
		return d_pane;
	}

	public void addDlgListener(DlgListener l) {
		d_listeners.add(l);
	}

	/** Shows the dialog and blocks until it closes; returns the button that closed it (OK = 1). */
	public int doModal() {
		d_result = CANCEL;
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return d_result;
	}

	/** Checked before OK closes the dialog: the panels and value fields held must be valid. */
	protected boolean validateData() {
		return guiPanel.validateAll(d_pane, true, true);
	}

	public static void showInvalidEntryMessage(java.awt.Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, "Invalid Entry", JOptionPane.ERROR_MESSAGE);
	}

	private void press(int flag) {
		if (flag == OK && !validateData()) return;
		for (DlgListener l : new ArrayList<>(d_listeners)) {
			switch (flag) {
			case OK: l.okPressed(); break;
			case APPLY: l.applyPressed(); break;
			case CANCEL: l.cancelPressed(); break;
			default: l.runPressed();
			}
		}
		if (flag == OK || flag == CANCEL) {
			d_result = flag;
			dispose();
		}
	}
}
