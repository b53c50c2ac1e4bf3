package obvalio.gui.grideditor;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;

/**
 * Modal progress dialog that stays hidden until the estimated remaining time exceeds 400 ms.
 */
@SuppressWarnings("serial")
public class ProgressDlg extends JDialog {

	/** Static sub-class of GridBagConstraints. */
	private static class GBC extends GridBagConstraints {}
	
	private Runnable _task = null;
	private guiLabel _lblNote = new guiLabel();
	private guiLabel _lblDescription = new guiLabel();
	private JProgressBar _progBar;
	private int _min = 0;
	private int _max = 100;
	private long _start;
	
	

	public ProgressDlg(final Frame parent) {
		super(parent, true);
		
		this._progBar = new JProgressBar(_min, _max);
		// -1 means the clock has not started yet. The first setProgress call starts it.
		this._start = -1;
		
		// The user cannot close the dialog. Only progress reaching the maximum hides it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				
		
		Container cont = getContentPane();
		
		cont.setLayout(new GridBagLayout());
		_lblDescription.setFont(_lblDescription.getFont().deriveFont(Font.BOLD));
		GridBagUtil.add(cont, _lblDescription, 0, 0, 1, 1, 12, 12, 6, 12);
		GridBagUtil.add(cont, _lblNote, 0, 1, 1, 1, 0, 12, 6, 12);
		GridBagUtil.add(cont, _progBar, 0, 2, 1, 1, 0, 12, 12, 12, 2, 1.0, 0.0);
		
		setLocationRelativeTo(parent);
	}

	
	//
	// Public methods.
	//

	public void setMin(int min) {
		this._min = min;
		this._progBar.setMinimum(min);
	}
	
	public void setMax(int max) {
		this._max = max;
		this._progBar.setMaximum(max);
	}
	
	/**
	 * Primary property of interest, this is the note that is displayed to the user.
	 * @param note Note to user.
	 */
	public void setNote(String note) {
		this._lblNote.setText(note);
	}

	/**
	 * Description of the task being executed. This will be displayed in bold.
	 * @param description Description of the task being run.
	 */
	public void setDescription(String description) {
		this._lblDescription.setText(description);
	}
	
	/**
	 * Primary method of interest. It sets the amount of progress. If the estimated 
	 * remaining time exceeds a threshold, the progress bar will appear. If the progress 
	 * reaches the maximum, the bar will disappear.
	 * @param progress Progress so far. Must be within range set by {@link #setMax(int)} and {@link #setMin(int)}.
	 */
	public void setProgress(int progress) {
		this._progBar.setValue(progress);

		// If min equals max, this double division gives Infinity or NaN, not an exception.
		double fraction = (double)(progress-this._min)/(this._max - this._min);
		
		if (this._start == -1) {
			this._start = System.currentTimeMillis();
		}
		
		// avoid dividing by zero below
		if (fraction == 0) return;
		
		// If the estimated remaining time exceeds the threshold, make the 
		// progress dialog visible.
		final long thresholdMs = 400;
		long elapsed = System.currentTimeMillis() - this._start;
		// Linear estimate: at fraction 0.25 after 200 ms, remain = 0.75/0.25 * 200 = 600 ms, which
		// is above the threshold, so the dialog shows.
		long remain = (long)((1.0-fraction)/fraction*elapsed);
		if (remain > thresholdMs &&
				!isVisible()) {
			// Make sure the dialog is shown from the AWT event thread. This 
			// doesn't have to happen immediately, so invokeLater should work fine.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					pack();
					// make sure we're wide enough.
					if (getWidth() < 200) {
						setSize(200, getHeight());
					}
					setLocationRelativeTo(getOwner());
					setVisible(true);
				}
			});
		}
		
		// Hide from the AWT event thread. The clock starts again for the next task.
		if (fraction == 1.0) {
			this._start = -1;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					setVisible(false);
				}
			});
		}
	}
}
