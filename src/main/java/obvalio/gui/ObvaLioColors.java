/*
 * Keeps one Color per string key, preset for the eight keys declared here, and tells each
 * registered listener after a set changes a stored colour. The event carries only this object as
 * its source, so a listener rereads whatever colours it needs.
 */
package obvalio.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;

/**
 * The program's colours by key; listeners hear of each change.
 */
public class ObvaLioColors {
	public static final String BACKGROUND_COLOR = "Background";
	public static final String SELECT_COLOR = "Selection";
	public static final String FACE_COLOR = "Face";
	public static final String EDGE_COLOR = "Edge";
	public static final String TEXT_COLOR = "Text";
	public static final String AXIS_BOX_COLOR = "AxisBox";
	public static final String VECTOR_COLOR = "Vector";
	public static final String WELL_COLOR = "Well";

	/**
	 * Any string may be used as a key; getColor gives null for a key that was never set.
	 */
	private final Map<String, Color> d_colors = new HashMap<>();
	private final List<ColorChangedListener> d_listeners = new ArrayList<>();

	public ObvaLioColors() {
		d_colors.put(BACKGROUND_COLOR, Color.WHITE);
		d_colors.put(SELECT_COLOR, new Color(255, 200, 0));
		d_colors.put(FACE_COLOR, new Color(190, 190, 190));
		d_colors.put(EDGE_COLOR, Color.BLACK);
		d_colors.put(TEXT_COLOR, Color.BLACK);
		d_colors.put(AXIS_BOX_COLOR, Color.DARK_GRAY);
		d_colors.put(VECTOR_COLOR, Color.BLUE);
		d_colors.put(WELL_COLOR, new Color(0, 0, 160));
	}

	public Color getColor(String key) {
		return d_colors.get(key);
	}

	public void setColor(String key, Color c) {
		// put returns the old colour; when it equals the new one nothing is announced, so setting
		// the same colour twice fires only once.
		if (c.equals(d_colors.put(key, c))) return;
		ColorChangedEvent e = new ColorChangedEvent(this);
		// The listener list is copied first so a listener can add or remove listeners during the
		// call.
		for (ColorChangedListener l : new ArrayList<>(d_listeners)) l.colorChanged(e);
	}

	public void addColorChangedListener(ColorChangedListener l) {
		d_listeners.add(l);
	}

	public void removeColorChangedListener(ColorChangedListener l) {
		d_listeners.remove(l);
	}
}
