// Stand-in for the maker's thunderheadeng GUI library: a whole-number spinner that reports user changes as actions.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

@SuppressWarnings("serial")
public class SpinBox extends JComponent {
	private final JSpinner d_spin;
	private boolean d_setting;

	public SpinBox(int value, int min, int max) {
		setLayout(new BorderLayout());
		d_spin = new JSpinner(new SpinnerNumberModel(value, min, max, 1));
		add(d_spin, BorderLayout.CENTER);
		d_spin.addChangeListener(e -> {
			if (d_setting) return;
			ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "changed");
			for (ActionListener l : listenerList.getListeners(ActionListener.class)) l.actionPerformed(ae);
		});
	}

	public int getValue() {
		return (Integer) d_spin.getValue();
	}

	/** Sets the value without reporting an action. */
	public void setValue(int value) {
		d_setting = true;
		try {
			d_spin.setValue(value);
		} finally {
			d_setting = false;
		}
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_spin.setEnabled(enabled);
	}
}
