package obvalio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives modal dialogs from a test: acts on the next dialog that shows, on the event thread. */
public final class Gui {
	private Gui() {}

	/** A callback's failure, thrown by the next edt call. */
	private static final AtomicReference<Throwable> s_failed = new AtomicReference<>();

	/**
	 * Runs action on the event thread, once a dialog not yet seen shows (within 10 s). An action
	 * that throws closes the dialog, so that a modal one cannot hang the test.
	 */
	public static void onDialog(Consumer<Dialog> action) {
		final java.util.Set<Window> before = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
		for (Window w : Window.getWindows()) if (w.isShowing()) before.add(w);
		Thread t = new Thread(() -> {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing() && !before.contains(w)) {
						SwingUtilities.invokeLater(() -> {
							try {
								action.accept((Dialog) w);
							} catch (RuntimeException | Error e) {
								s_failed.compareAndSet(null, e);
								w.dispose();
							}
						});
						return;
					}
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Clicks the button labelled text in the next dialog. */
	public static void clickLater(String text) {
		onDialog(d -> button(d, text).doClick());
	}

	/** Chooses f in the next file chooser. */
	public static void chooseLater(File f) {
		onDialog(d -> {
			JFileChooser fc = find(d, JFileChooser.class);
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	/**
	 * Clicks OK in d (on the event thread); the message of a dialog d then shows (closed), or null
	 * when none shows. The check runs in the message's modal loop, or after the click when none.
	 */
	public static String refusal(Dialog d) {
		AtomicReference<String> msg = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> {
			for (Window m : Window.getWindows())
				if (m.getOwner() == d && m instanceof Dialog && m.isShowing()) {
					msg.set(String.valueOf(find((Dialog) m, JOptionPane.class).getMessage()));
					m.dispose();
				}
		});
		button(d, "OK").doClick();
		return msg.get();
	}

	public static AbstractButton button(Container c, String text) {
		for (Component comp : all(c)) {
			if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))
				return (AbstractButton) comp;
		}
		throw new AssertionError("no button " + text);
	}

	public static <T> T find(Container c, Class<T> type) {
		for (Component comp : all(c)) if (type.isInstance(comp)) return type.cast(comp);
		throw new AssertionError("no " + type.getSimpleName());
	}

	public static java.util.List<Component> all(Container c) {
		java.util.List<Component> out = new java.util.ArrayList<>();
		for (Component comp : c.getComponents()) {
			out.add(comp);
			if (comp instanceof Container) out.addAll(all((Container) comp));
		}
		return out;
	}

	/** Calls body on the event thread and returns its result. */
	public static <T> T edt(Callable<T> body) throws Exception {
		AtomicReference<T> res = new AtomicReference<>();
		AtomicReference<Exception> err = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				res.set(body.call());
			} catch (Exception e) {
				err.set(e);
			}
		});
		if (err.get() != null) throw err.get();
		Throwable failed = s_failed.getAndSet(null);
		if (failed != null) throw new AssertionError("a dialog callback failed", failed);
		return res.get();
	}
}
