package obvalio.gui;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;

import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

public class WarningDialogThatRemembers {

	
	/**
	 * Show a warning dialog that can be suppressed (saves the suppressed/shown state 
	 * to a Properties object).
	 * @param owner Owning frame.
	 * @param message Message to show in the dialog.
	 * @param key String to use as the key in the properties object for storing 
	 * whether the dialog should be suppressed.
	 * @param props Properties to use for key/value pair. 
	 * @return True if the warning was OK'd.
	 */
	public static boolean maybeShow(
			JFrame owner,
			String message,
			String key,
			Properties props) {
		// A stored "true" means the user asked to suppress the warning, so it counts as accepted
		// without showing anything. A missing key, "false" or any other text shows the dialog.
		String suppressed = props.getProperty(key);
		if (suppressed != null) {
			if (Boolean.parseBoolean(suppressed)) return true;
		}
		
		URL warningURL = ClassLoader.getSystemResource("obvalio/gui/graphics/windows-warning.png");
		ImageIcon icon = new ImageIcon(warningURL);
		JLabel lbl = new JLabel(icon);
		guiDialog dlg = new guiDialog(owner, "Warning", guiDialog.OK | guiDialog.CANCEL);
		Container cont = dlg.getDialogPane();
		cont.setLayout(new GridBagLayout());
		DlgResult result = new DlgResult();
		dlg.addDlgListener(result);
		
		guiCheckBox chk = new guiCheckBox("Do not show this warning again.");
		guiLabel txt = new guiLabel(message);
		
		GridBagUtil.add(cont, lbl, 0, 0, 1, 1, 0, 0, 0, 12);
		GridBagUtil.add(cont, txt, 1, 0, 1, 1, 0, 0, 0, 0);
		GridBagUtil.add(cont, chk, 0, 1, 2, 1, 12, 0, 0, 0);
		
		dlg.pack();
		dlg.setLocationRelativeTo(owner);
		// The result is read as soon as this call returns, so this relies on the dialog blocking
		// until it is dismissed.
		dlg.setVisible(true);
		
		// The checkbox is saved only on OK. Cancel or close leaves the property untouched, and an
		// unticked OK writes "false".
		if (result.ok) {
			props.setProperty(key, Boolean.toString(chk.isSelected()));
		}
		return result.ok;
	}
	
	
	
	
	
	
	/**
	 * Only OK sets the flag; every other button leaves it false.
	 */
	private static class DlgResult implements DlgListener {
		public boolean ok = false;
		public void applyPressed() {}
		public void cancelPressed() {}
		public void closePressed() {}
		public void helpPressed() {}
		public void resetPressed() {}
		public void runPressed() {}
		public void okPressed() {ok = true;}
	}
	
	
	public static void main(String[] args) throws Throwable {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		Properties props = new Properties();
		props.setProperty("hello", Boolean.toString(false));
		
		WarningDialogThatRemembers.maybeShow(null, "Hello, World!", "hello", props);
		System.out.println(props.getProperty("hello"));
	}
}
