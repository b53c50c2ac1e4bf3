// Stand-in for the maker's thunderheadeng GUI library: a text field holding a value of type T,
// with the unit it shows.
package thunderheadeng.gui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public abstract class ValueField<T> extends JPanel {
	private final JTextField d_text = new JTextField(8);
	private final JLabel d_unit = new JLabel();

	protected ValueField() {
		super(new java.awt.BorderLayout(4, 0));
		add(d_text, java.awt.BorderLayout.CENTER);
		add(d_unit, java.awt.BorderLayout.EAST);
	}

	/** The text for v, and the unit it is shown in. */
	protected abstract String format(T v);

	protected abstract String unitLabel();

	/** The value of the text; throws IllegalArgumentException for text that is not one. */
	protected abstract T parse(String s);

	public void setValue(T v) {
		d_text.setText(format(v));
		d_unit.setText(unitLabel());
	}

	/** The value typed; throws IllegalArgumentException when the text is not valid. */
	public Object getValue() {
		return parse(d_text.getText().trim());
	}

	public boolean validateData(boolean showMessages, boolean focusOnError) {
		try {
			getValue();
			return true;
		} catch (IllegalArgumentException e) {
			if (showMessages) guiDialog.showInvalidEntryMessage(this, "Invalid value: " + d_text.getText());
			if (focusOnError) d_text.requestFocusInWindow();
			return false;
		}
	}
}
