package pexit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Starts the host on a HOME of a test's own and answers its dialogs as a user would. */
public class TestHost {
	public static File newHome() throws Exception {
		return Files.createTempDirectory("pexit").toFile();
	}

	public static void write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** Starts the host on home with these lines as its pexit.properties. */
	public static void start(File home, String... settings) throws Exception {
		write(new File(home, "pexit.properties"), String.join("\n", settings).getBytes());
		Main.main(new String[] { home.getPath() });
	}

	public static Object plugin(Class type) {
		for (Object plugin : Main.plugins) {
			if (type.isInstance(plugin)) return plugin;
		}
		return null;
	}

	/** The transfer of that name in the window's transfers. */
	public static DefaultCopier transfer(String name) {
		for (Object copier : UserInterface.transfers) {
			if (copier.toString().equals(name)) return (DefaultCopier) copier;
		}
		return null;
	}

	/** The host's peers, as the dialogs list them. */
	public static java.util.Vector peers() {
		return Main.db.peers;
	}

	/** Shows that zone in the window, as the zone chooser does. */
	public static void showZone(String zone) {
		Main.ui.zones.setSelectedItem(zone);
	}

	/** The Table attached to the zone, or null. */
	public static Table table(String zone) {
		return Main.db.getTable(zone);
	}

	public static void onEDT(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/** From another thread, presses each button, in turn, in the window that shows it. */
	public static Thread answer(String... buttons) {
		Thread thread = new Thread(() -> {
			for (String label : buttons) {
				AbstractButton button = null;
				for (int i = 0; i < 1200 && button == null; i++) {
					sleep(50);
					Window[] windows = Window.getWindows();
					// the newest window first: the one that a modal dialog puts in front
					for (int w = windows.length - 1; w >= 0 && button == null; w--) {
						if (windows[w].isShowing() && windows[w] != Main.getFrame()) button = find(windows[w], label);
					}
				}
				if (button == null) throw new AssertionError("no button " + label);
				SwingUtilities.invokeLater(button::doClick);
				sleep(300);
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** The window that shows a label with that text, after waiting for it up to ten seconds. */
	public static Window waitFor(String text) {
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && hasLabel(window, text)) return window;
			}
			sleep(50);
		}
		throw new AssertionError("no window shows " + text);
	}

	private static boolean hasLabel(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof javax.swing.JLabel && text.equals(((javax.swing.JLabel) component).getText())) return true;
			if (component instanceof Container && hasLabel((Container) component, text)) return true;
		}
		return false;
	}

	public static AbstractButton find(Container container, String label) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && label.equals(((AbstractButton) component).getText()) && component.isShowing()) return (AbstractButton) component;
			if (component instanceof Container) {
				AbstractButton button = find((Container) component, label);
				if (button != null) return button;
			}
		}
		return null;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
