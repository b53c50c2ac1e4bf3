// Stand-in for the maker's thunderheadeng GUI library: enables components only while a button is selected and enabled.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;

public class LinkStatus {
	private LinkStatus() {
	}

	/** The targets are enabled while src is selected and enabled; disabling a linked button passes down its links. */
	public static void link(AbstractButton src, Component... targets) {
		Runnable r = () -> {
			boolean on = src.isSelected() && src.isEnabled();
			for (Component c : targets) c.setEnabled(on);
		};
		src.addItemListener(e -> r.run());
		src.addPropertyChangeListener("enabled", e -> r.run());
		r.run();
	}

	/** The isosurface controls: the check box enables the button and both radios, each radio its own control. */
	public static void link2(JCheckBox ck, JButton btn, guiRadioButton autoRB, SpinBox spin, guiRadioButton customRB,
			HTMLBtn customBtn) {
		link(autoRB, spin);
		link(customRB, customBtn);
		link(ck, btn, autoRB, customRB);
	}
}
