package obvalio.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import obvalio.itough.iTOUGH2InputFile;
import obvalio.itough.iTOUGHDoc;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;

/**
 * The TOUGH-mode menu actions: Create Mesh, and in iTOUGH2 mode Write iTOUGH2 File. Each is one
 * shared instance; updateEnabled switches them on or off for the current document.
 */
public class ActionsTough extends Actions {

	@Override
	public void updateEnabled(ObvaLioDoc doc) {
		super.updateEnabled(doc);
		CREATE_MESH.setEnabled(doc.getModelMgr().isBoundaryDefined());
		WRITE_ITOUGH2_FILE.setEnabled(doc instanceof iTOUGHDoc);
	}

	/** Makes a rectangular or Voronoi mesh inside the boundary and sets it on the document. */
	public static final Action CREATE_MESH = new AbstractAction("Create Mesh...") {
		{
			putValue(MNEMONIC_KEY, (int) 'C');
			putValue(SHORT_DESCRIPTION, "Divide the model into cells");
		}

		public void actionPerformed(ActionEvent e) {
			ObvaLio app = ObvaLio.getApp();
			ObvaLioDoc doc = app.getDocument();
			CreateMeshDialogTough dlg = new CreateMeshDialogTough(app.getMainFrame(), doc.getModelMgr());
			if (dlg.doModal() != guiDialog.OK) return;
			doc.setMesh(dlg.getMesh());
			doc.setModified();
			doc.updateViews();
			app.getEvents().changed(doc, ObvaLio.DOC_CHANGED);
		}
	};

	/** Writes the iTOUGH2 command file of the document. */
	public static final Action WRITE_ITOUGH2_FILE = new AbstractAction("Write iTOUGH2 File...") {
		{
			putValue(MNEMONIC_KEY, (int) 'W');
			putValue(SHORT_DESCRIPTION, "Write the iTOUGH2 command file");
		}

		public void actionPerformed(ActionEvent e) {
			ObvaLio app = ObvaLio.getApp();
			String model = app.getFilename();
			File proposed = model == null ? null : new File(model.replaceFirst("\\.obv$", "") + ".in");
			guiFileChooser fc = app.getFilenameManager().getFileChooser("Write iTOUGH2 File", proposed,
					new String[] {"in", "iTOUGH2 command files"});
			if (fc.showSaveDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION) return;
			String name = fc.getFilename();
			try (PrintStream out = new PrintStream(new FileOutputStream(name))) {
				iTOUGH2InputFile.write((iTOUGHDoc) app.getDocument(), out);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(app.getMainFrame(), "Unable to write " + name + ":\n" + ex.getMessage(),
						"Write iTOUGH2 File", JOptionPane.ERROR_MESSAGE);
			}
		}
	};
}
