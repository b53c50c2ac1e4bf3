// Stand-in for the maker's thunderheadeng io library: remembers the file of each named type and
// asks for one with a file chooser.
package thunderheadeng.io;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiFileChooser;

public class FilenameManager {
	private Map<String, ExampleFileFilter> d_filters = new HashMap<>();
	private Map<String, String> d_names = new HashMap<>();
	private guiFileChooser d_chooser;

	public void addFileType(String type, ExampleFileFilter filter) {
		d_filters.put(type, filter);
	}

	/** The name with its extension (after the last dot of the file name) replaced by ext. */
	public static String changeExtension(String name, String ext) {
		int dot = name.lastIndexOf('.');
		if (dot <= Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar))) dot = name.length();
		return name.substring(0, dot) + "." + ext;
	}

	/** The current file of the type, or null. */
	public String getFilename(String type) {
		return d_names.get(type);
	}

	public void setFilename(String type, String name) {
		d_names.put(type, name);
	}

	/**
	 * Asks for a file of the type with a chooser, starting at the current one, else in the model
	 * file's folder (never proposing the model file for another type); mode 0 opens, 1 saves.
	 * options is reserved and callers pass 0. Returns null when the user cancels.
	 */
	public String getFilename(String type, int options, int mode) {
		guiFileChooser fc = new guiFileChooser();
		ExampleFileFilter filter = d_filters.get(type);
		if (filter != null) {
			fc.addChoosableFileFilter(filter);
			fc.setFileFilter(filter);
		}
		String cur = d_names.get(type), sim = d_names.get("sim");
		if (cur != null) fc.setSelectedFile(new File(cur));
		else if (sim != null) fc.setCurrentDirectory(new File(sim).getAbsoluteFile().getParentFile());
		java.awt.Frame owner = Application.getApp() == null ? null : Application.getApp().getMainFrame();
		int ret = mode == 1 ? fc.showSaveDialog(owner) : fc.showOpenDialog(owner);
		if (ret != JFileChooser.APPROVE_OPTION) return null;
		String name = fc.getFilename();
		d_names.put(type, name);
		return name;
	}

	/** The application's shared chooser (it keeps its folder), without earlier callers' filters. */
	public guiFileChooser getFileChooser() {
		if (d_chooser == null) d_chooser = new guiFileChooser();
		d_chooser.resetChoosableFileFilters();
		return d_chooser;
	}

	/** A chooser titled title, proposing the file, with filters given as extension, description pairs. */
	public guiFileChooser getFileChooser(String title, File proposed, String[] extDescs) {
		guiFileChooser fc = new guiFileChooser();
		fc.setDialogTitle(title);
		for (int i = 0; i + 1 < extDescs.length; i += 2)
			fc.addChoosableFileFilter(new ExampleFileFilter(extDescs[i], extDescs[i + 1]));
		if (extDescs.length > 1) fc.setFileFilter(fc.getChoosableFileFilters()[1]);
		if (proposed != null) fc.setSelectedFile(proposed);
		return fc;
	}
}
