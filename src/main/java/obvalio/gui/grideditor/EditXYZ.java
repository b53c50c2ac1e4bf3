package obvalio.gui.grideditor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * A window showing a flat view of a grid: the left button picks (click) or drags a box to select,
 * the right or middle button pans, the wheel zooms about the pointer. Each pan and zoom is a step
 * of the view history, whose Back and Forward actions are on the toolbar. View coordinates have
 * v growing downwards on the screen.
 */
@SuppressWarnings("serial")
public abstract class EditXYZ extends JFrame {
	private static final int MARGIN = 20;

	protected final EditXYZViewHistory d_history = new EditXYZViewHistory();
	protected final JToolBar d_toolBar = new JToolBar();
	protected final JPanel d_canvas = new JPanel() {
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			paintModel(g2, getViewTransform());
			if (d_press != null && d_drag != null) {
				g2.setColor(Color.BLUE);
				g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {4, 4}, 0));
				g2.draw(box(d_press, d_drag));
			}
		}
	};
	private Point d_press, d_drag, d_pan;

	protected EditXYZ(String title) {
		super(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		d_canvas.setBackground(Color.WHITE);
		d_canvas.setPreferredSize(new java.awt.Dimension(640, 480));
		d_toolBar.setFloatable(false);
		for (Action a : new Action[] {d_history.getPrevAction(), d_history.getNextAction(), zoomAction("Zoom In", 1.25),
			zoomAction("Zoom Out", 0.8), new AbstractAction("Reset View") {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					d_history.resetView();
				}
			}})
			d_toolBar.add(a).addActionListener(e -> d_canvas.repaint());
		d_toolBar.addSeparator();
		getContentPane().add(d_toolBar, BorderLayout.NORTH);
		getContentPane().add(d_canvas, BorderLayout.CENTER);
		MouseAdapter m = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					d_press = e.getPoint();
				} else {
					d_pan = e.getPoint();
					d_history.startContinuous();
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (d_pan != null) {
					d_history.add(d_history.getOffsetX() + e.getX() - d_pan.x, d_history.getOffsetY() + e.getY() - d_pan.y,
						d_history.getZoom(), d_history.getZoomX(), d_history.getZoomY(), d_history.getZoomZ());
					d_pan = e.getPoint();
				} else if (d_press != null) {
					d_drag = e.getPoint();
				}
				d_canvas.repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (d_pan != null) {
					d_history.stopContinuous();
					d_pan = null;
				} else if (d_press != null) {
					Rectangle r = box(d_press, e.getPoint());
					r.grow(r.width < 3 && r.height < 3 ? 1 : 0, r.width < 3 && r.height < 3 ? 1 : 0);
					select(toView(r), e.isShiftDown() || e.isControlDown());
					d_press = d_drag = null;
				}
				d_canvas.repaint();
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				zoomAbout(e.getX(), e.getY(), Math.pow(1.25, -e.getWheelRotation()));
			}
		};
		d_canvas.addMouseListener(m);
		d_canvas.addMouseMotionListener(m);
		d_canvas.addMouseWheelListener(m);
	}

	private Action zoomAction(String name, double f) {
		return new AbstractAction(name) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				zoomAbout(d_canvas.getWidth() / 2.0, d_canvas.getHeight() / 2.0, f);
			}
		};
	}

	/** Zooms by f keeping the point at screen (x, y) where it is. */
	protected void zoomAbout(double x, double y, double f) {
		double px = x - d_canvas.getWidth() / 2.0 - d_history.getOffsetX();
		double py = y - d_canvas.getHeight() / 2.0 - d_history.getOffsetY();
		d_history.zoom(px * (1 - f), py * (1 - f), f);
		d_canvas.repaint();
	}

	private static Rectangle box(Point a, Point b) {
		return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
	}

	/** View to screen: the view's bounds fitted to the canvas, then the history's zoom and offsets. */
	protected AffineTransform getViewTransform() {
		Rectangle2D b = getViewBounds();
		double w = d_canvas.getWidth(), h = d_canvas.getHeight();
		double s = d_history.getZoom() * Math.min((w - 2 * MARGIN) / Math.max(b.getWidth(), 1e-12),
			(h - 2 * MARGIN) / Math.max(b.getHeight(), 1e-12));
		AffineTransform t = AffineTransform.getTranslateInstance(w / 2 + d_history.getOffsetX(), h / 2 + d_history.getOffsetY());
		t.scale(s, s);
		t.translate(-b.getCenterX(), -b.getCenterY());
		return t;
	}

	private Rectangle2D toView(Rectangle r) {
		try {
			return getViewTransform().createInverse().createTransformedShape(r).getBounds2D();
		} catch (NoninvertibleTransformException e) {
			return new Rectangle2D.Double();
		}
	}

	/** The extent of what the view shows, in view coordinates. */
	protected abstract Rectangle2D getViewBounds();

	/** Paints the view; t takes view coordinates to the canvas. */
	protected abstract void paintModel(Graphics2D g, AffineTransform t);

	/** Selects what meets the area (view coordinates), added to the selection or replacing it. */
	protected abstract void select(Rectangle2D area, boolean add);
}
