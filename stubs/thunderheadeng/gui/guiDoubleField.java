// Stand-in for the maker's thunderheadeng GUI library: a text field for a number, which may be
// allowed to stay empty, and which knows whether its text was changed since it was last set.
package thunderheadeng.gui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class guiDoubleField extends JTextField {
	private boolean d_emptyAllowed;
	private String d_setText = "";

	public guiDoubleField() {
		super(8);
		// focus stays in the field while it holds text that is not a number, or is emptied when it may not be
		setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent c) {
				return isEmpty() ? d_emptyAllowed || !isModified() : getValue() != null;
			}
		});
	}

	public guiDoubleField(double value) {
		this();
		setValue(value);
	}

	/** The number entered as a Double; null when empty or not a number. */
	public Object getValue() {
		try {
			return Double.valueOf(getText().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setValue(double value) {
		setText(Double.toString(value));
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		d_setText = text;
	}

	public boolean isEmpty() {
		return getText().trim().isEmpty();
	}

	/** True when the text differs from what the program last put in. */
	public boolean isModified() {
		return !getText().equals(d_setText);
	}

	/** False, after a message, when the text is not a number or is empty where that is not allowed. */
	public boolean validateData(boolean showMessages, boolean focusOnError) {
		if (isEmpty() ? d_emptyAllowed : getValue() != null) return true;
		if (showMessages) guiDialog.showInvalidEntryMessage(this, "Enter a number: " + getText());
		if (focusOnError) requestFocusInWindow();
		return false;
	}

	public boolean getEmptyAllowed() {
		return d_emptyAllowed;
	}

	public void setEmptyAllowed(boolean allowed) {
		d_emptyAllowed = allowed;
	}
}
