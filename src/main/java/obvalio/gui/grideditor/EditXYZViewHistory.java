package obvalio.gui.grideditor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Doubly linked list of view states, with back and forward actions whose enabled state follows the
 * current position.
 */
public class EditXYZViewHistory {

	//
	// Local classes
	//
	
	/**
	 * Record of a view state. 
	 */
	public class ViewRecord {
		public double offsetX;
		public double offsetY;
		public double zoom;
		public double zoomX;
		public double zoomY;
		public double zoomZ;
		public ViewRecord(double ox, double oy, double z, double zx, double zy, double zz) {set(ox, oy, z, zx, zy, zz);}
		private ViewRecord d_next;
		private ViewRecord d_prev;
		public void set(double ox, double oy, double z, double zx, double zy, double zz) {offsetX = ox; offsetY = oy; zoom = z; zoomX = zx; zoomY = zy; zoomZ = zz;}
		void setPrev(ViewRecord prev) {d_prev = prev;}
		ViewRecord getPrev() {return d_prev;}
		void setNext(ViewRecord next) {d_next = next;}
		ViewRecord getNext() {return d_next;}
	}
		
	//
	// Members
	//
	
	/** Actions for navigation. */
	private BackAction d_backAction = new BackAction();
	private ForwardAction d_forwardAction = new ForwardAction();

	/** Root of the linked list. */
	private ViewRecord d_head;
	/** Currently active item. */
	private ViewRecord d_current;
	
	/**
	 * While false, add overwrites the current record instead of appending, so a drag counts as one
	 * step.
	 */
	private boolean d_logging = true;
	
	
	/**
	 * Field initialisers have already created the actions that clearHistory disables. Afterwards
	 * d_current is never null, so the getters can dereference it.
	 */
	public EditXYZViewHistory() {
		clearHistory();
	}
	
	//
	// Public methods.
	//

	/**
	 * @return Offset in pixels for the view.
	 */
	public double getOffsetX() {
		return d_current.offsetX;
	}
	public double getOffsetY() {
		return d_current.offsetY;
	}
	/** @return Current zoom setting (fraction). */
	public double getZoom() {
		return d_current.zoom;
	}
	public double getZoomX() {
		return d_current.zoomX;
	}
	public double getZoomY() {
		return d_current.zoomY;
	}
	public double getZoomZ() {
		return d_current.zoomZ;
	}
	
	/** Start dragging mode. */
	public void startContinuous() {
		// Copies the current view into a new record before logging stops, so the drag updates the
		// copy and the pre-drag view stays one step back.
		add(
				getOffsetX(),
				getOffsetY(),
				getZoom(),
				getZoomX(),
				getZoomY(),
				getZoomZ());
		d_logging = false;
	}
	
	/** End dragging mode. */
	public void stopContinuous() {
		d_logging  = true;
	}
	
	/**
	 * Add a move from the current view.
	 * @param dx X pixels to offset.
	 * @param dy Y pixels to offset.
	 */
	public void shiftOffsets(double dx, double dy) {
		add(
				getOffsetX()+dx,
				getOffsetY()+dy,
				getZoom(),
				getZoomX(),
				getZoomY(),
				getZoomZ());
	}
	
	/**
	 * Add a zoom from the current view.
	 * @param dx Change in X offset.
	 * @param dy Change in Y offset.
	 * @param dz Change in zoom.
	 */
	public void zoom(double dx, double dy, double dz) {
		System.out.println("Zoom: "+dx+" "+dy+" "+dz);
		// Offsets add but zoom multiplies: zoom 0.5 with dz 2 gives 1.0.
		add(getOffsetX()+dx,
				getOffsetY()+dy,
				getZoom()*dz,
				getZoomX(),
				getZoomY(),
				getZoomZ());
	}
	
	public void resetView() {
		// Restores offset and zoom but keeps the per-axis zooms.
		add(0,0,1,
				getZoomX(),
				getZoomY(),
				getZoomZ());
	}
	
	/** Whether there is a point in history before this one. */
	public boolean hasPrev() {
		// The head has no predecessor.
		return d_current != null && d_current != d_head;
	}
	
	/** Whether there is a point in history after this one. */
	public boolean hasNext() {
		return d_current != null && d_current.getNext() != null;
	}
	
	public void add(double offX, double offY, double zoom, double zoomX, double zoomY, double zoomZ) {
		if (!d_logging && d_current != null) {
			d_current.set(offX, offY, zoom, zoomX, zoomY, zoomZ);
		}
		else if (d_head == null) {
			d_head = new ViewRecord(offX, offY, zoom, zoomX, zoomY, zoomZ);
			d_current = d_head;
		}
		else {
			ViewRecord vr = new ViewRecord(offX, offY, zoom, zoomX, zoomY, zoomZ);
			vr.setPrev(d_current);
			// Adding after going back replaces the old forward chain, so those records can no
			// longer be reached.
			d_current.setNext(vr);
			d_current = vr;
			d_backAction.setEnabled(true);
			d_forwardAction.setEnabled(false);
		}
	}
	
	public void back() {
		if (hasPrev()) {
			d_current = d_current.getPrev();
			d_forwardAction.setEnabled(true);
			if (d_current.getPrev() == null) d_backAction.setEnabled(false);
		}
	}
	
	public void forward() {
		if (hasNext()) {
			d_current = d_current.getNext();
			d_backAction.setEnabled(true);
			if (d_current.getNext() == null) d_forwardAction.setEnabled(false);
		}
	}
	
	public void clearHistory() {
		d_head = null;
		d_current = null;
		d_backAction.setEnabled(false);
		d_forwardAction.setEnabled(false);
		// Seeds the default view with zero offsets and all zooms 1.
		add(0.0, 0.0, 1.0, 1.0, 1.0, 1.0);
	}
	
	public Action getPrevAction() {return d_backAction;}
	public Action getNextAction() {return d_forwardAction;}
	
	//
	// Local classes.
	//
	
	/**
	 * Go back to the previous view.
	 */
	public class BackAction extends AbstractAction {
		
		public BackAction() {
			super("Back", new ImageIcon(ClassLoader.getSystemResource("thunderheadeng/gui/graphics/Back16.gif")));
			this.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_B));
			this.putValue(Action.SHORT_DESCRIPTION, "Previous View");
			this.putValue(Action.LONG_DESCRIPTION, "Show the previous view.");
			this.setEnabled(false);
	    }

	    public void actionPerformed(ActionEvent e) {
	        back();
	    }
	}
	
	/**
	 * Go forward to the next view.
	 */
	public class ForwardAction extends AbstractAction {
		
		public ForwardAction() {
			super("Forward", new ImageIcon(ClassLoader.getSystemResource("thunderheadeng/gui/graphics/Forward16.gif")));
			this.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_F));
			this.putValue(Action.SHORT_DESCRIPTION, "Next View");
			this.putValue(Action.LONG_DESCRIPTION, "Show the next view.");
			this.setEnabled(false);
	    }

	    public void actionPerformed(ActionEvent e) {
	        forward();
	    }
	}
	
	
	
	
}
