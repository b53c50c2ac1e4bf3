// Stand-in for the maker's thunderheadeng GUI library: a file chooser that adds the filter's
// extension to a typed save name.
package thunderheadeng.gui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import thunderheadeng.io.ExampleFileFilter;

@SuppressWarnings("serial")
public class guiFileChooser extends JFileChooser {
	private boolean d_save;

	public guiFileChooser() {}

	public guiFileChooser(String ext, String desc) {
		ExampleFileFilter f = new ExampleFileFilter(ext, desc);
		addChoosableFileFilter(f);
		setFileFilter(f);
	}

	@Override
	public int showSaveDialog(java.awt.Component parent) {
		d_save = true;
		return super.showSaveDialog(parent);
	}

	@Override
	public int showOpenDialog(java.awt.Component parent) {
		d_save = false;
		return super.showOpenDialog(parent);
	}

	/** Starts in dir; with select, the folder itself is also the selected file. */
	public void setCurrentDirectory(File dir, boolean select) {
		setCurrentDirectory(dir);
		if (select) setSelectedFile(dir);
	}

	/** The chosen file's absolute path, with the filter's extension added to a save name that has none. */
	public String getFilename() {
		File f = getSelectedFile();
		if (f == null) return null;
		String name = f.getAbsolutePath();
		FileFilter ff = getFileFilter();
		if (d_save && ff instanceof ExampleFileFilter && f.getName().indexOf('.') < 0)
			name += "." + ((ExampleFileFilter) ff).getExtension();
		return name;
	}
}
