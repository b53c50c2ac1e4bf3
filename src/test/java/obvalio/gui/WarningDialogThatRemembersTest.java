/*
 * Checks that WarningDialogThatRemembers.maybeShow stores a ticked OK in the given Properties
 * under its key and afterwards returns true without a dialog, and that Cancel returns false and
 * leaves the key unset.
 */
package obvalio.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

import obvalio.Gui;

class WarningDialogThatRemembersTest {
	@Test
	void tickedOkIsRememberedAndThenSkipsTheDialog() throws Exception {
		Properties props = new Properties();
		Gui.onDialog(d -> {
			Gui.find(d, JCheckBox.class).setSelected(true);
			Gui.button(d, "OK").doClick();
		});
		assertTrue(Gui.edt(() -> WarningDialogThatRemembers.maybeShow(null, "Careful", "warn", props)));
		assertEquals("true", props.getProperty("warn"));
		// no dialog now: the call returns at once
		assertTrue(Gui.edt(() -> WarningDialogThatRemembers.maybeShow(null, "Careful", "warn", props)));
	}

	@Test
	void cancelLeavesThePropertyAlone() throws Exception {
		Properties props = new Properties();
		// clickLater presses Cancel on the dialog that maybeShow opens.
		Gui.clickLater("Cancel");
		assertFalse(Gui.edt(() -> WarningDialogThatRemembers.maybeShow(null, "Careful", "warn", props)));
		assertNull(props.getProperty("warn"));
	}
}
