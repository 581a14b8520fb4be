package com.ixvitec.bookdesigner;

import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.StartDialog;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/**
 * Starts the program once per test run the way its user does (BookDesigner.main, from the
 * application folder the tests run in) and drives its windows on the Swing thread.
 */
public final class TestProgram {

	private static MainWindow mainWindow;

	/** The windows of the program in the order they opened, from its start on. */
	public static final List<Window> OPENED = new CopyOnWriteArrayList<>();

	private TestProgram() {
	}

	/** The main window of the running program; the first call starts it and waits for its start dialog. */
	public static synchronized MainWindow start() throws Exception {
		if (mainWindow == null) {
			// each run starts from an empty app-data folder in the tests' own home folder
			FileUtils.deleteDirectory(new File(System.getProperty("user.home"), "Application Data"));
			Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
				if (e.getID() == WindowEvent.WINDOW_OPENED)
					OPENED.add(((WindowEvent) e).getWindow());
			}, AWTEvent.WINDOW_EVENT_MASK);
			// the program downloads its catalogue once, at start
			CatalogueStandIn.start();
			BookDesigner.main(new String[0]);
			StartDialog dialog = waitForWindow(StartDialog.class);
			mainWindow = (MainWindow) dialog.getOwner();
		}
		return mainWindow;
	}

	/** Starts the program and opens a new project: from the start dialog while it shows, else as its "New project" does. */
	public static MainWindow newProject(String name) throws Exception {
		MainWindow window = start();
		StartDialog dialog = onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof StartDialog && w.isShowing())
					return (StartDialog) w;
			return null;
		});
		if (dialog != null) {
			JTextField field = field(dialog, "projectNameTextField");
			AbstractButton newButton = field(dialog, "newButton");
			later(() -> {
				field.setText(name);
				newButton.doClick();
			});
		} else
			later(() -> window.newProject(name));
		waitUntil("project " + name + " open", () -> name.equals(window.getProjectName()) && window.getCurrentBook() != null);
		idle();
		return window;
	}

	/** Runs a book command as the screens do, then lets the Swing thread finish what it queued. */
	public static void execute(EnumCommand command, Object... params) throws Exception {
		onEdt(() -> {
			CommandFactory.execute(command, params);
			return null;
		});
		idle();
	}

	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Waits until the Swing thread has run what is queued so far (twice, for what that queues). */
	public static void idle() throws Exception {
		for (int i = 0; i < 2; i++)
			SwingUtilities.invokeAndWait(() -> { });
	}

	public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	public static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitUntil(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) {
					found.set(type.cast(w));
					return true;
				}
			return false;
		});
		return found.get();
	}

	/** Waits for a message box (JOptionPane), closes it and returns its message. */
	public static String closeMessage() throws Exception {
		AtomicReference<String> message = new AtomicReference<>();
		waitUntil("a message box", () -> {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog) w, JOptionPane.class) : null;
				if (pane != null) {
					message.set(String.valueOf(pane.getMessage()));
					SwingUtilities.invokeLater(w::dispose);
					return true;
				}
			}
			return false;
		});
		idle();
		return message.get();
	}

	/** The first component of the given type inside a container, or null. */
	public static <T> T find(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T inner = find((Container) c, type);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	/** Clicks the main window's menu item with this label (a guiform text). */
	public static void clickMenu(MainWindow window, String label) throws Exception {
		JMenuBar bar = onEdt(window::getJMenuBar);
		for (int m = 0; m < bar.getMenuCount(); m++)
			for (Component c : bar.getMenu(m).getMenuComponents())
				if (c instanceof JMenuItem && label.equals(((JMenuItem) c).getText())) {
					later(((JMenuItem) c)::doClick);
					return;
				}
		throw new AssertionError("no menu item " + label);
	}

	/** A private field of one of the program's objects. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Waits for a message box with options and answers it (JOptionPane.YES_OPTION...); returns its message. */
	public static String answerMessage(int answer) throws Exception {
		AtomicReference<String> message = new AtomicReference<>();
		waitUntil("a question", () -> {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog) w, JOptionPane.class) : null;
				if (pane != null) {
					message.set(String.valueOf(pane.getMessage()));
					SwingUtilities.invokeLater(() -> pane.setValue(answer));
					return true;
				}
			}
			return false;
		});
		idle();
		return message.get();
	}

	/** Clicks the button with this text inside a window or panel (on the Swing thread, without waiting for it). */
	public static void clickButton(Container root, String text) throws Exception {
		AbstractButton button = onEdt(() -> findButton(root, text));
		if (button == null)
			throw new AssertionError("no button " + text);
		later(button::doClick);
	}

	private static AbstractButton findButton(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton inner = findButton((Container) c, text);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}
}
