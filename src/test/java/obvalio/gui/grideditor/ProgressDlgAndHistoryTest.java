package obvalio.gui.grideditor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import obvalio.Gui;

class ProgressDlgAndHistoryTest {
	@Test
	void progressDialogShowsForALongTaskAndHidesAtItsMaximum() throws Exception {
		ProgressDlg dlg = Gui.edt(() -> new ProgressDlg(null));
		dlg.setMax(10);
		dlg.setDescription("Working");
		dlg.setProgress(0);
		Thread.sleep(100);
		dlg.setProgress(1);
		for (int i = 0; i < 100 && !dlg.isVisible(); i++) Thread.sleep(20);
		assertTrue(dlg.isVisible());
		dlg.setProgress(10);
		for (int i = 0; i < 100 && dlg.isVisible(); i++) Thread.sleep(20);
		assertFalse(dlg.isVisible());
		// a quick second task: its time starts with it, and the dialog stays hidden
		Thread.sleep(500);
		dlg.setProgress(0);
		dlg.setProgress(5);
		Gui.edt(() -> null);
		assertFalse(dlg.isVisible());
	}

	@Test
	void aNewViewAfterGoingBackCutsTheForwardChain() {
		EditXYZViewHistory h = new EditXYZViewHistory();
		h.shiftOffsets(10, 0);
		h.zoom(0, 0, 2);
		// a new view after going back cuts the forward chain, and Forward is disabled
		h.back();
		h.shiftOffsets(5, 5);
		assertFalse(h.hasNext());
		assertFalse(h.getNextAction().isEnabled());
		assertTrue(h.getPrevAction().isEnabled());
	}
}
