/*
 * Drives the Swing EditValue editor on the event thread through the Gui helpers, storing values in
 * °C and showing them in °F. It checks a round trip of each value kind and the linear function
 * dialog's per-length conversion. It also checks loading a surface from a file: the enclosing
 * dialog refuses OK until a surface is loaded, and a loader error is reported before a good file
 * succeeds. Dialogs opened by a click are answered by handlers registered beforehand with
 * Gui.onDialog, and later results are polled with waitFor.
 */
package obvalio.value;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioOptions;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.ConstantUnitSrc;

class EditValueTest {
	@TempDir
	java.nio.file.Path dir;

	/** Stored in °C, shown in °F. */
	static EditValue editor(int type) throws Exception {
		return Gui.edt(() -> new EditValue("T", type, new ConstantUnitSrc(NonSI.FAHRENHEIT), SI.CELSIUS));
	}

	/**
	 * Polls s on the event thread up to 200 times, 50 ms apart (about ten seconds), and returns
	 * the first non-null result.
	 */
	static <T> T waitFor(Supplier<T> s) throws Exception {
		for (int i = 0; i < 200; i++) {
			T t = Gui.edt(s::get);
			if (t != null) return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	@Test
	void setValueThenGetValueForEachKind() throws Exception {
		EditValue ev = editor(EditValue.TYPE_CONST | EditValue.TYPE_LINEAR3D | EditValue.TYPE_CONTOUR2D);
		Value c = Gui.edt(() -> { ev.setValue(new ValueConst(20)); return ev.getValue(); });
		assertEquals(20, ((ValueConst) c).getValue(), 1e-9);
		// The stored 20 °C shows as 68 °F.
		assertEquals("68", Gui.find(ev, JTextField.class).getText());

		ValueLinear3D l3 = (ValueLinear3D) Gui.edt(() -> { ev.setValue(new ValueLinear3D(1, 2, 3, 4)); return ev.getValue(); });
		assertEquals(4, l3.getSlopeZ());
		Value f = ValueTest.square();
		// A surface comes back as the very instance that was set.
		assertSame(f, Gui.edt(() -> { ev.setValue(f); return ev.getValue(); }));
	}

	@Test
	void functionDialogConvertsPerLengthFahrenheitToCelsius() throws Exception {
		EditValue ev = editor(EditValue.TYPE_LINEAR2D);
		Value start = new ValueLinear2D(20, 1, 0);
		HTMLBtn btn = Gui.edt(() -> { ev.setValue(start); return Gui.find(ev, HTMLBtn.class); });
		// 1 °C/m is 1.8 °F/m
		assertEquals("<html>68 + 1.8<i>x</i>", btn.getToolTipText());

		StringBuilder shown = new StringBuilder();
		// The handler is registered before the click opens the modal dialog; fields 0, 1 and 2
		// hold the constant, the x slope and the y slope.
		Gui.onDialog(d -> {
			List<JTextField> flds = Gui.all(d).stream().filter(JTextField.class::isInstance).map(JTextField.class::cast).toList();
			shown.append(flds.get(1).getText());
			flds.get(0).setText("212");
			flds.get(1).setText("1");
			flds.get(2).setText("-1.8");
			Gui.button(d, "OK").doClick();
		});
		Gui.edt(() -> { btn.doClick(); return null; });
		// The editor holds a new instance once OK is processed, so waiting for a value other than
		// start waits for the dialog's result.
		ValueLinear2D v = (ValueLinear2D) waitFor(() -> ev.getValue() != start ? ev.getValue() : null);
		assertEquals("1.8", shown.toString());
		// 212 °F is 100 °C; the slopes take only the scale factor, so 1 °F/m is 1/1.8 °C/m and
		// -1.8 °F/m is -1 °C/m.
		assertEquals(100, v.getConstant(), 1e-9);
		assertEquals(1 / 1.8, v.getSlopeX(), 1e-9);
		assertEquals(-1, v.getSlopeY(), 1e-9);
	}

	@Test
	void fromFileLoadsASurfaceAndRefusesOkBeforeThat() throws Exception {
		// Starts the application so that a main frame exists to own the dialog.
		ObvaLio.main(new String[] {"TETRAD"});
		ObvaLio app = Gui.edt(ObvaLio::getApp);
		EditValue ev = editor(EditValue.TYPE_CONST | EditValue.TYPE_CONTOUR2D);
		guiDialog dlg = Gui.edt(() -> {
			guiDialog g = new guiDialog(app.getMainFrame(), "Top", guiDialog.OK | guiDialog.CANCEL);
			g.getDialogPane().add(ev);
			ev.setValue(new ValueConst(0));
			Gui.find(ev, javax.swing.JComboBox.class).setSelectedItem(EditValue.STR_CONTOUR2D);
			return g;
		});
		AtomicBoolean refused = new AtomicBoolean();
		Gui.onDialog(d -> {
			// The inner handler catches the message shown when OK is pressed with no surface yet;
			// Cancel then closes the dialog.
			Gui.onDialog(msg -> { refused.set(true); Gui.button(msg, "OK").doClick(); });
			Gui.button(d, "OK").doClick();
			Gui.button(d, "Cancel").doClick();
		});
		assertEquals(guiDialog.CANCEL, (int) Gui.edt(dlg::doModal));
		assertTrue(refused.get());

		java.io.File bad = Files.writeString(dir.resolve("bad.xyz"), "0 0 0\n10 0 10\n1 2 x\n").toFile();
		java.io.File f = Files.writeString(dir.resolve("top.xyz"), "0 0 0\n10 0 10\n10 10 30\n0 10 20\n").toFile();
		List<Integer> filters = new java.util.ArrayList<>(); // the combined one and one a format, each time
		StringBuilder said = new StringBuilder();
		for (int i = 0; i < 2; i++) {
			java.io.File pick = i == 0 ? bad : f;
			Gui.onDialog(d -> {
				if (pick == bad) Gui.onDialog(msg -> { // the start reports the loader's error
					said.append(Gui.find(msg, javax.swing.JOptionPane.class).getMessage());
					Gui.button(msg, "OK").doClick();
				});
				JFileChooser fc = Gui.find(d, JFileChooser.class);
				filters.add(fc.getChoosableFileFilters().length);
				fc.setSelectedFile(pick);
				fc.approveSelection();
			});
			// The first button not inside a combo box, which skips the combo's arrow button, opens
			// the file chooser.
			Gui.edt(() -> { Gui.all(ev).stream().filter(c -> c instanceof JButton && !(c.getParent() instanceof javax.swing.JComboBox))
					.map(JButton.class::cast).findFirst().get().doClick(); return null; });
			int n = i + 1;
			// Waits until this round's chooser handler has run.
			waitFor(() -> filters.size() == n ? n : null);
			if (pick == bad) assertEquals(bad.getPath() + ": line 3: expected numbers", waitFor(() -> said.length() > 0 ? said.toString() : null));
		}
		assertEquals(List.of(4, 4), filters);
		ValueContour2D v = (ValueContour2D) waitFor(ev::getValue);
		assertEquals(f.getAbsolutePath(), v.toString());
		// The four points lie on z = x + 2y, so (5, 5) gives 15.
		assertEquals(15, v.getValue(5, 5), 1e-9);
		assertTrue(Gui.edt(() -> ev.validateData(false, false)));
		Gui.edt(() -> { app.getMainFrame().dispose(); return null; });
	}
}
