/*
 * Exercises the application shell: starting in each mode, save as and open, a failed open or save
 * as, and the save prompt on New. Every dialog the shell shows is answered by a Gui handler queued
 * before the call that opens it.
 */
package obvalio.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.itough.iTOUGHDoc;

class ObvaLioTest {
	@TempDir
	Path dir;

	@Test
	void startsInEachModeWithItsTitle() throws Exception {
		for (String mode : new String[] {"TETRAD", "TOUGH", "iTOUGH2"}) {
			ObvaLio.main(new String[] {mode});
			// Waits until the startup that main queued on the event thread has run.
			Gui.edt(() -> null);
			ObvaLio app = ObvaLio.getApp();
			assertTrue(app.getMainFrame().getTitle().contains(Version.BASE_TITLE + " " + mode), app.getMainFrame().getTitle());
			app.getMainFrame().dispose();
		}
		// The last mode started is iTOUGH2, so the current document is an iTOUGHDoc.
		assertTrue(ObvaLio.document() instanceof iTOUGHDoc);
	}

	@Test
	void saveAsThenOpenReadsTheModelBack() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TETRAD));
		File f = dir.resolve("model.obv").toFile();
		app.getDocument().setModified();
		Gui.chooseLater(f);
		assertTrue(Gui.edt(app::saveAs));
		assertTrue(f.isFile());
		assertFalse(app.getDocument().isModified());
		assertTrue(app.getMainFrame().getTitle().contains("model.obv"));

		ObvaLioDoc saved = app.getDocument();
		Gui.chooseLater(f);
		Gui.edt(() -> {app.open(); return null;});
		assertNotSame(saved, app.getDocument());
		assertTrue(app.getDocument() instanceof TetradDoc);

		// a TOUGH program refuses the TETRAD model
		ObvaLio tough = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		// OK dismisses the refusal, and openFile returns false.
		Gui.clickLater("OK");
		assertFalse(Gui.edt(() -> tough.openFile(f.getPath())));
	}

	@Test
	void aFailedOpenOrSaveAsLeavesTheModelOnItsOwnFile() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		File m1 = dir.resolve("m1.obv").toFile(), notes = dir.resolve("notes.obv").toFile();
		java.nio.file.Files.writeString(notes.toPath(), "not a model");
		Gui.chooseLater(m1);
		assertTrue(Gui.edt(app::saveAs));
		// Two failures: opening a file that is not a model, and saving into a missing folder.
		for (File f : new File[] {notes, dir.resolve("missing/m2.obv").toFile()}) {
			Gui.onDialog(d -> {
				// Queued inside the chooser handler, so the chooser is already in its snapshot and
				// it answers the error dialog that follows.
				Gui.clickLater("OK"); // the error
				JFileChooser fc = Gui.find(d, JFileChooser.class);
				fc.setSelectedFile(f);
				fc.approveSelection();
			});
			if (f == notes) Gui.edt(() -> {app.open(); return null;});
			else assertFalse(Gui.edt(app::saveAs));
			// After either failure the model keeps the name of the file it was saved to.
			assertEquals(m1.getPath(), app.getFilename());
		}
		assertTrue(Gui.edt(app::save));
		// The failed open and the later save leave the notes file unchanged.
		assertEquals("not a model", java.nio.file.Files.readString(notes.toPath()));
	}

	@Test
	void newOnAModifiedModelAsksToSaveFirst() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		ObvaLioDoc doc = app.getDocument();
		doc.setModified();
		// Cancel on the save prompt keeps the same document.
		Gui.clickLater("Cancel");
		Gui.edt(() -> {app.newFile(); return null;});
		assertSame(doc, app.getDocument());

		Gui.onDialog(d -> {
			Gui.button(d, "No").doClick();
			// Accepts the new model's boundary dialog as shown.
			Gui.clickLater("OK"); // the new model's boundary
		});
		Gui.edt(() -> {app.newFile(); return null;});
		assertNotSame(doc, app.getDocument());
		assertFalse(app.getDocument().isModified());

		// Yes saves first
		File f = dir.resolve("yes.obv").toFile();
		app.getDocument().setModified();
		Gui.onDialog(d -> {
			Gui.button(d, "Yes").doClick();
			// After Yes a save-as chooser appears; the handler is queued for it here.
			Gui.chooseLater(f);
		});
		assertTrue(Gui.edt(() -> app.checkSaveFile(true)));
		assertTrue(f.isFile());
	}
}
