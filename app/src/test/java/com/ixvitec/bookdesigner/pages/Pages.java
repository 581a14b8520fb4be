package com.ixvitec.bookdesigner.pages;

import com.ixvitec.bookdesigner.TestProgram;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.gui.EditBookView;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.PageToolbarManager;
import com.ixvitec.bookdesigner.gui.PhotoTrayView;
import com.ixvitec.bookdesigner.gui.PhotoUI;
import com.ixvitec.bookdesigner.gui.RotatedCustomToolbar;
import com.ixvitec.bookdesigner.gui.TwoPageView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import kiyut.swing.shell.io.FileTransferable;

/** Steps the page tests share: a new project, drops through the transfer handlers, mouse and key events. */
final class Pages {

	private Pages() {
	}

	/** A new project shown in the two-page view of the edit tab. */
	static MainWindow open(String name) throws Exception {
		MainWindow window = TestProgram.newProject(name);
		// the edit view is shared by the projects and keeps the view last chosen (all pages)
		if (window.getCurrentPageNo() != 0)
			TestProgram.execute(EnumCommand.GO_TO_PAGE, EnumGoToPage.FORCED_AT, 0);
		return window;
	}

	static PhotoTrayView tray(MainWindow window) throws Exception {
		return TestProgram.field(window, "photoTrayView");
	}

	/** Drops files on a component through its transfer handler, as a drop from the desktop does. */
	static boolean dropFiles(JComponent target, File... files) throws Exception {
		List<File> list = Arrays.asList(files);
		boolean accepted = TestProgram.onEdt(() -> target.getTransferHandler().importData(new TransferHandler.TransferSupport(target, new FileTransferable(list))));
		TestProgram.idle();
		return accepted;
	}

	/** Adds photos to the tray by dropping them on it and waits until they are all there. */
	static void addToTray(MainWindow window, File... photos) throws Exception {
		int before = window.getPhotoTray().getSize();
		dropFiles(tray(window), photos);
		TestProgram.waitUntil("photos in the tray", () -> window.getPhotoTray().getSize() == before + photos.length);
	}

	/** Sends a mouse event to a component as the Swing event queue would. */
	static void mouse(Component c, int id, int x, int y) throws Exception {
		mouse(c, id, x, y, id == MouseEvent.MOUSE_CLICKED ? 1 : 0);
	}

	static void mouse(Component c, int id, int x, int y, int clicks) throws Exception {
		TestProgram.onEdt(() -> {
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, false, MouseEvent.BUTTON1));
			return null;
		});
		TestProgram.idle();
	}

	/** The photo slot (element index among the page's photos) of a page shown in the two-page view. */
	static PhotoUI slot(MainWindow window, int pageNo, int index) throws Exception {
		return TestProgram.onEdt(() -> {
			TwoPageView pages = twoPageView(window);
			PagePane pane = pages.leftPagePane.getPage() != null && pages.leftPagePane.getPage().getPageNumber() == pageNo ? pages.leftPagePane : pages.rightPagePane;
			int k = 0;
			for (Component c : pane.getComponents())
				if (c instanceof PhotoUI && k++ == index)
					return (PhotoUI) c;
			throw new AssertionError("no photo slot " + index + " on page " + pageNo);
		});
	}

	/**
	 * Drags the tray photo at index onto a target the way Swing's drag and drop calls the two
	 * transfer handlers: the tray cell's handler makes the transferable, the target's imports it,
	 * then the cell's handler hears that the drag is done.
	 */
	static boolean dragFromTray(MainWindow window, int index, JComponent target) throws Exception {
		PhotoTrayView tray = tray(window);
		JComponent cell = TestProgram.onEdt(() -> (JComponent) tray.getComponent(index));
		TransferHandler source = cell.getTransferHandler();
		Method create = source.getClass().getDeclaredMethod("createTransferable", JComponent.class);
		Method done = source.getClass().getDeclaredMethod("exportDone", JComponent.class, Transferable.class, int.class);
		create.setAccessible(true);
		done.setAccessible(true);
		boolean imported = TestProgram.onEdt(() -> {
			Transferable t = (Transferable) create.invoke(source, cell);
			TransferHandler.TransferSupport drop = new TransferHandler.TransferSupport(target, t);
			boolean ok = target.getTransferHandler().canImport(drop) && target.getTransferHandler().importData(drop);
			done.invoke(source, cell, t, TransferHandler.COPY);
			return ok;
		});
		TestProgram.idle();
		return imported;
	}

	/** Presses and releases the button with this tooltip on a toolbar shown over a page. */
	static void press(Container pane, String tooltip) throws Exception {
		TestProgram.onEdt(() -> {
			for (Component c : pane.getComponents())
				if (c instanceof RotatedCustomToolbar && c.isVisible())
					for (RotatedCustomToolbar.FakeButton b : ((RotatedCustomToolbar) c).getFakeButtons())
						if (tooltip.equals(TestProgram.field(b, "toolTipText"))) {
							b.mousePressed(new Point(1, 1));
							b.mouseReleased(new Point(1, 1), true, 0);
							return null;
						}
			throw new AssertionError("no toolbar button " + tooltip);
		});
		TestProgram.idle();
	}

	static EditBookView editView(MainWindow window) {
		return TestProgram.find(window.getContentPane(), EditBookView.class);
	}

	/** Presses a key on a component of the main window. */
	static void key(Component c, int keyCode) throws Exception {
		TestProgram.onEdt(() -> {
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		TestProgram.idle();
	}

	/** Waits for a question (JOptionPane) and answers it with the given option. */
	static void answer(int option) throws Exception {
		TestProgram.waitUntil("a question", () -> {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? TestProgram.find((JDialog) w, JOptionPane.class) : null;
				if (pane != null) {
					SwingUtilities.invokeLater(() -> pane.setValue(option));
					return true;
				}
			}
			return false;
		});
		TestProgram.idle();
	}

	static TwoPageView twoPageView(MainWindow window) throws Exception {
		return TestProgram.field(editView(window), "twoPageView");
	}

	/** The first photo of a page. */
	static Photo photo(Book book, int pageNo) {
		for (PageElement e : book.getPage(pageNo).getPageElements())
			if (e instanceof Photo)
				return (Photo) e;
		throw new AssertionError("no photo on page " + pageNo);
	}

	/** Moves the mouse over a page of the two-page view, which shows the page toolbar; returns its manager. */
	static PageToolbarManager pageToolbar(MainWindow window, int pageNo) throws Exception {
		EditBookView view = editView(window);
		TestProgram.onEdt(() -> {
			TwoPageView pages = twoPageView(window);
			PagePane pane = pages.leftPagePane.getPage() != null && pages.leftPagePane.getPage().getPageNumber() == pageNo ? pages.leftPagePane : pages.rightPagePane;
			Point p = SwingUtilities.convertPoint(pane, pane.getWidth() / 2, pane.getHeight() / 2, view);
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.x, p.y, 0, false));
			return null;
		});
		TestProgram.idle();
		return view.getPageToolbarMgr();
	}

	/** The button with this text inside a container. */
	static JButton button(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText()))
				return (JButton) c;
			if (c instanceof Container) {
				JButton inner = button((Container) c, text);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}
}
