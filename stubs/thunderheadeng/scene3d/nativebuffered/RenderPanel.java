// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): a panel that paints its Scene through its Camera, flat and orthographic.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class RenderPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Scene d_scene = new Scene();
	private final Camera d_camera = new Camera();
	private ILayoutManager d_layout;

	public Scene getScene() {
		return d_scene;
	}

	public Camera getCamera() {
		return d_camera;
	}

	/** Paint layout's content instead of the scene; null paints the scene again. */
	public void setLayoutManager(ILayoutManager layout) {
		d_layout = layout;
		repaint();
	}

	/** Paints the scene through the camera into g, over width x height. */
	public void paintScene(Graphics2D g, int width, int height) {
		FlatRenderer r = new FlatRenderer(d_camera, width, height, getBackground());
		d_scene.render(r);
		g.drawImage(r.getImage(), 0, 0, null);
	}

	/** Paints what this panel shows into g over width x height. */
	public void paintContent(Graphics2D g, int width, int height) {
		if (d_layout != null)
			d_layout.paint(g, width, height);
		else
			paintScene(g, width, height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		paintContent((Graphics2D)g, getWidth(), getHeight());
	}
}
