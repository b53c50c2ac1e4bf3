// Stand-in for the maker's thunderheadeng io library: a file filter by extension.
package thunderheadeng.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class ExampleFileFilter extends FileFilter {
	private List<String> d_exts = new ArrayList<>();
	private String d_desc;

	public ExampleFileFilter(String ext, String desc) {
		d_exts.add(ext.toLowerCase());
		d_desc = desc;
	}

	public String getExtension() {
		return d_exts.get(0);
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		String name = f.getName().toLowerCase();
		for (String e : d_exts) {
			if (name.endsWith("." + e)) return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return d_desc + " (*." + String.join(", *.", d_exts) + ")";
	}

	public ExampleFileFilter() {}

	public String[] getFilters() {
		return d_exts.toArray(new String[0]);
	}

	public void addExtension(String ext) {
		d_exts.add(ext.toLowerCase());
	}

	public void setDescription(String desc) {
		d_desc = desc;
	}
}
