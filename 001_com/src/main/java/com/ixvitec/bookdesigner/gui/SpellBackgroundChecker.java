package com.ixvitec.bookdesigner.gui;

import com.ixvitec.util.Log;
import com.wintertree.ssce.PropSpellingSession;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

import org.apache.log4j.Logger;

/**
 * Checks the spelling of a text pane as the user types and underlines misspelt words with a
 * zig-zag line. A right click on such a word offers suggestions, "Ignore All" and "Add"
 * (createPopupMenu).
 */
public class SpellBackgroundChecker {
	private static Logger logger = Log.getLogger();

	/** Typing restarts the wait, so the text is checked once the user pauses. */
	private static final int RECHECK_DELAY_MS = 300;

	private final JTextPane textPane;
	private final PropSpellingSession session;
	private final ZigZagPainter painter = new ZigZagPainter();
	private final Timer recheckTimer;
	private Color zigZagColor = Color.red;

	public SpellBackgroundChecker(JTextPane textPane, PropSpellingSession session) {
		this.textPane = textPane;
		this.session = session;

		recheckTimer = new Timer(RECHECK_DELAY_MS, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				recheckAll();
			}
		});
		recheckTimer.setRepeats(false);

		final DocumentListener documentListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				recheckTimer.restart();
			}

			public void removeUpdate(DocumentEvent e) {
				recheckTimer.restart();
			}

			public void changedUpdate(DocumentEvent e) {
				// Style changes leave the words as they are.
			}
		};
		textPane.getDocument().addDocumentListener(documentListener);
		textPane.addPropertyChangeListener("document", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getOldValue() instanceof Document) {
					((Document) evt.getOldValue()).removeDocumentListener(documentListener);
				}
				if (evt.getNewValue() instanceof Document) {
					((Document) evt.getNewValue()).addDocumentListener(documentListener);
				}
				recheckTimer.restart();
			}
		});
	}

	public void setZigZagColor(Color color) {
		zigZagColor = color;
		textPane.repaint();
	}

	/**
	 * Checks every word of the text now and underlines the misspelt ones. Words are runs of letters,
	 * with apostrophes inside (can't, l'été); words with digits and single letters are skipped.
	 */
	public void recheckAll() {
		recheckTimer.stop();
		Highlighter highlighter = textPane.getHighlighter();
		for (Highlighter.Highlight highlight : highlighter.getHighlights()) {
			if (highlight.getPainter() == painter) {
				highlighter.removeHighlight(highlight);
			}
		}

		Document document = textPane.getDocument();
		String text;
		try {
			text = document.getText(0, document.getLength());
		} catch (BadLocationException e) {
			logger.error("Cannot read the text to check", e);
			return;
		}
		int i = 0;
		while (i < text.length()) {
			if (!Character.isLetterOrDigit(text.charAt(i))) {
				i++;
				continue;
			}
			int start = i;
			boolean hasDigit = false;
			while (i < text.length()) {
				char c = text.charAt(i);
				if (Character.isLetterOrDigit(c)) {
					hasDigit |= Character.isDigit(c);
					i++;
				} else if ((c == '\'' || c == '\u2019') && i + 1 < text.length() && Character.isLetter(text.charAt(i + 1))) {
					i++;
				} else {
					break;
				}
			}
			if (!hasDigit && i - start > 1 && !session.check(text.substring(start, i))) {
				try {
					highlighter.addHighlight(start, i, painter);
				} catch (BadLocationException e) {
					logger.error("Cannot underline a misspelt word", e);
				}
			}
		}
	}

	public boolean isInMisspelledWord(Point point) {
		return getMisspelledWordAt(point) != null;
	}

	/**
	 * The menu for the misspelt word at (x, y) of the text pane, or null if there is none there:
	 * up to maxSuggestions replacements (or a disabled noSuggestionsText), then "Ignore All" and
	 * "Add".
	 */
	public JPopupMenu createPopupMenu(int x, int y, int maxSuggestions, String ignoreAllText, String addText, String noSuggestionsText) {
		final Highlighter.Highlight highlight = getMisspelledWordAt(new Point(x, y));
		if (highlight == null) {
			return null;
		}
		final String word;
		try {
			word = textPane.getDocument().getText(highlight.getStartOffset(), highlight.getEndOffset() - highlight.getStartOffset());
		} catch (BadLocationException e) {
			logger.error("Cannot read the misspelt word", e);
			return null;
		}

		JPopupMenu popup = new JPopupMenu();
		String[] suggestions = session.suggest(word, maxSuggestions);
		for (final String suggestion : suggestions) {
			JMenuItem item = new JMenuItem(suggestion);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The highlight's offsets follow the edits made since the menu opened.
					textPane.select(highlight.getStartOffset(), highlight.getEndOffset());
					textPane.replaceSelection(suggestion);
				}
			});
			popup.add(item);
		}
		if (suggestions.length == 0) {
			JMenuItem item = new JMenuItem(noSuggestionsText);
			item.setEnabled(false);
			popup.add(item);
		}
		popup.addSeparator();
		JMenuItem ignoreAllItem = new JMenuItem(ignoreAllText);
		ignoreAllItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				session.ignoreAll(word);
				recheckAll();
			}
		});
		popup.add(ignoreAllItem);
		JMenuItem addItem = new JMenuItem(addText);
		addItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				session.addWord(word);
				recheckAll();
			}
		});
		popup.add(addItem);
		return popup;
	}

	/**
	 * The underline of the misspelt word drawn under the point, or null.
	 */
	private Highlighter.Highlight getMisspelledWordAt(Point point) {
		int offset = textPane.viewToModel2D(point);
		if (offset < 0) {
			return null;
		}
		for (Highlighter.Highlight highlight : textPane.getHighlighter().getHighlights()) {
			if (highlight.getPainter() != painter || offset < highlight.getStartOffset() || offset > highlight.getEndOffset()) {
				continue;
			}
			try {
				// The nearest offset can lie past the end of a line: check the point is over the word.
				Rectangle2D start = textPane.modelToView2D(highlight.getStartOffset());
				Rectangle2D end = textPane.modelToView2D(highlight.getEndOffset());
				if (start != null && end != null && start.getY() == end.getY()
						&& (point.x < start.getX() || point.x > end.getX())) {
					continue;
				}
			} catch (BadLocationException e) {
				continue;
			}
			return highlight;
		}
		return null;
	}

	/**
	 * Draws a zig-zag line along the bottom of the highlighted text.
	 */
	private class ZigZagPainter extends LayeredHighlighter.LayerPainter {
		public void paint(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c) {
			try {
				Rectangle2D start = c.modelToView2D(offs0);
				Rectangle2D end = c.modelToView2D(offs1);
				if (start != null && end != null && start.getY() == end.getY()) {
					drawZigZag(g, new Rectangle((int) start.getX(), (int) start.getY(), (int) (end.getX() - start.getX()), (int) start.getHeight()));
				}
			} catch (BadLocationException e) {
				// Nothing to draw for a range that is gone.
			}
		}

		public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
			Rectangle r;
			if (offs0 == view.getStartOffset() && offs1 == view.getEndOffset()) {
				r = bounds.getBounds();
			} else {
				try {
					r = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds).getBounds();
				} catch (BadLocationException e) {
					return null;
				}
			}
			drawZigZag(g, r);
			return r;
		}

		private void drawZigZag(Graphics g, Rectangle r) {
			g.setColor(zigZagColor);
			int bottom = r.y + r.height - 1;
			int x = r.x;
			boolean down = true;
			while (x < r.x + r.width) {
				int next = Math.min(x + 2, r.x + r.width);
				g.drawLine(x, down ? bottom - 2 : bottom, next, down ? bottom : bottom - 2);
				x = next;
				down = !down;
			}
		}
	}
}
