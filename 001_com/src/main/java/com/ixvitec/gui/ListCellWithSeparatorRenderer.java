package com.ixvitec.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * <code>ListCellRenderer</code> that adds system-independent <code>-</code> separator between the list items. This
 * <code>ListCellRenderer</code> can delegate the rendering to some other <code>ListCellRenderer</code>, it only adds
 * the <code>-</code> separator if the item's string form starts with prefix <code>---</code>.
 *
 * <br/><strong>Note:</strong> this class is only compatible with <code>String</code>-based list items.
 */
public class ListCellWithSeparatorRenderer implements ListCellRenderer {

	/**
	 * String prefix to be used for <code>String</code> list item that is to be rendered with a simple separator above
	 * it.
	 */
	public static String SIMPLE_SEPARATOR_PREFIX = "---";

	/**
	 * String prefix to be used for <code>String</code> list item that is to be rendered with a named separator above
	 * it, at the start of a group of items.
	 *
	 * <p>The item string has the format <code>&lt;&lt;&lt;Separator&gt;&gt;&gt;Item</code>. The separator name will be
	 * extracted from the item string, and the item itself will be the part after the suffix.
	 */
	public static String NAMED_SEPARATOR_PREFIX = "<<<";

	/**
	 * See {@link ListCellWithSeparatorRenderer#NAMED_SEPARATOR_PREFIX}.
	 */
	public static String NAMED_SEPARATOR_SUFFIX = ">>>";

	/**
	 * String prefix to be used for <code>String</code> list item that is to be rendered in bold letters.
	 */
	public static String BOLD_SEPARATOR_ITEM_PREFIX = "**";

	/**
	 * String prefix to be used for <code>String</code> list item that is to be rendered with a disabled state.
	 */
	public static String DISABLED_ITEM_PREFIX = "xx";

	private static String SECTION_INDENT = "    ";

	/**
	 * String prefix to be used for <code>String</code> list item that is to be rendered in bold letters.
	 */
	public static String BOLD_ITEM_PREFIX = "<html><b>";

	private ListCellRenderer delegate;

	/**
	 * One panel and one separator are reused for every separator row. Each call empties and
	 * refills them, so a returned panel is only valid until the next call.
	 */
	private JPanel separatorPanel;

	private JSeparator separator;

	private boolean namedSeparators;

	/**
	 * Construct an instance of this renderer with specified delegate renderer.
	 * @param delegate
	 *  the delegate renderer
	 * @param namedSeparators
	 *  whether separators can contain a name, in which case the items are indented.
	 */
	public ListCellWithSeparatorRenderer(ListCellRenderer delegate, boolean namedSeparators) {
		separatorPanel = new JPanel(new BorderLayout());
		separator = new JSeparator();

		this.delegate = delegate;
		this.namedSeparators = namedSeparators;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
	        boolean cellHasFocus) {
		boolean isSeparator = false;
		String separatorName = null;
		String itemName = null;

		if (value != null) {
			itemName = value.toString();
		}

		if (itemName != null) {
			// The replace calls below strip every occurrence of a marker, not only the leading
			// one: "---a---b" becomes "ab".
			if (itemName.startsWith(SIMPLE_SEPARATOR_PREFIX)) {
				isSeparator = true;
				itemName = itemName.replace(SIMPLE_SEPARATOR_PREFIX, "");
			}
			else if (itemName.startsWith(NAMED_SEPARATOR_PREFIX)) {
				isSeparator = true;
				// Greedy groups split at the last suffix: "<<<Fonts>>>Arial" gives separator
				// "Fonts" and item "Arial". Without a suffix the match fails, so the item keeps
				// its "<<<" text and is drawn as a simple separator.
				Pattern pattern = Pattern.compile(NAMED_SEPARATOR_PREFIX + "(.*)" + NAMED_SEPARATOR_SUFFIX + "(.*)");
				Matcher matcher = pattern.matcher(itemName);

				if (matcher.find() && matcher.groupCount() == 2) {
					separatorName = matcher.group(1);
					itemName = matcher.group(2);
				}
			}
		}

		boolean disabled = false;
		// Checked after the separator markers are removed, so "---xxItem" is both a separator and
		// disabled.
		if (itemName != null && itemName.startsWith(DISABLED_ITEM_PREFIX)) {
			disabled = true;
			itemName = itemName.replace(DISABLED_ITEM_PREFIX, "");
		}

		// A negative index renders the value outside the list, as in a combo box's display area.
		// It gets no separator, and only the HTML bold prefix is removed.
		if (index < 0) {
			if (itemName != null) {
				itemName = itemName.replace(BOLD_ITEM_PREFIX, "");
			}
			return delegate.getListCellRendererComponent(list, itemName, index, isSelected, cellHasFocus);
		}
		else {
			// The delegate's component is used only for its font, and a fresh JLabel is returned.
			// XOR flips the bold bit, so an already bold font turns plain.
			if (itemName != null && itemName.startsWith(BOLD_SEPARATOR_ITEM_PREFIX)) {
				itemName = itemName.replace(BOLD_SEPARATOR_ITEM_PREFIX, "");

				Component actualItem = delegate.getListCellRendererComponent(list, itemName, index, isSelected,
				        cellHasFocus);

				JLabel itemLabel = new JLabel(itemName);
				itemLabel.setOpaque(true);
				if (!isSelected) {
					setBackgroundColorIfMouseHover(index, itemLabel, disabled);
				}
				itemLabel.setFont(actualItem.getFont().deriveFont(actualItem.getFont().getStyle() ^ java.awt.Font.BOLD));

				return itemLabel;
			}
			else if (isSeparator) {
				separatorPanel.removeAll();
				separatorPanel.setBackground(Color.WHITE);

				if (separatorName == null) {
					Component actualItem = delegate.getListCellRendererComponent(list, itemName, index, isSelected,
					        cellHasFocus);
					if (!isSelected) {
						setBackgroundColorIfMouseHover(index, actualItem, disabled);
					}
					// Adding the shared separator detaches it from any earlier parent, since a
					// Swing component has only one parent.
					separatorPanel.add(separator, BorderLayout.NORTH);
					separatorPanel.add(actualItem, BorderLayout.CENTER);
					separatorPanel.invalidate();
					separatorPanel.setSize(separatorPanel.getPreferredSize());
					return separatorPanel;
				}
				else {
					// Items under a named header are indented by SECTION_INDENT.
					Component actualItem = delegate.getListCellRendererComponent(list, SECTION_INDENT + itemName, index,
					        isSelected, cellHasFocus);
					if (!isSelected) {
						setBackgroundColorIfMouseHover(index, actualItem, disabled);
					}

					JLabel separatorLabel = new JLabel(separatorName);
					separatorLabel
					        .setFont(actualItem.getFont().deriveFont(actualItem.getFont().getStyle() ^ java.awt.Font.BOLD));

					JPanel separatorMiniPanel = new JPanel(new BorderLayout());
					separatorMiniPanel.setBackground(list.getBackground());

					separatorMiniPanel.add(separatorLabel, BorderLayout.WEST);
					separatorMiniPanel.add(separator, BorderLayout.CENTER);
					separatorPanel.add(separatorMiniPanel, BorderLayout.NORTH);
					separatorPanel.add(actualItem, BorderLayout.CENTER);
					separatorPanel.invalidate();
					separatorPanel.setSize(separatorPanel.getPreferredSize());
					return separatorPanel;
				}
			}
			else {
				// With named separators every plain item is indented so it lines up under its
				// header. A null value becomes "    null" through string concatenation.
				Component component = delegate.getListCellRendererComponent(list,
				        namedSeparators ? SECTION_INDENT + itemName : itemName, index, isSelected, cellHasFocus);

				if (!isSelected) {
					setBackgroundColorIfMouseHover(index, component, disabled);
				}
				return component;
			}
		}
	}

	/**
	 * Hover colors win over normal ones, except on disabled items, which never show hover. Callers
	 * skip this for selected rows so the delegate's selection colors stay.
	 */
	private void setBackgroundColorIfMouseHover(int index, Component component, boolean disabled) {
		if (!disabled && currentMouseHoverIndex == index) {
			Color colorB = (Color) UIManager.getDefaults().get("List.selectionBackground");
			Color colorF = (Color) UIManager.getDefaults().get("List.selectionForeground");
			component.setBackground(colorB);
			component.setForeground(colorF);
		}
		else {
			Color colorB;
			Color colorF;
			if (disabled) {
				colorB = (Color) UIManager.getDefaults().get("List.background");
				colorF = (Color) UIManager.getDefaults().get("Label.disabledForeground");
			}
			else {
				colorB = (Color) UIManager.getDefaults().get("List.background");
				colorF = (Color) UIManager.getDefaults().get("List.foreground");
			}

			component.setBackground(colorB);
			component.setForeground(colorF);
		}
	}

	/**
	 * The index of the item that the mouse is currently hovering over. -1 when no item being hovered.
	 */
	private int currentMouseHoverIndex = -1;

	public int getCurrentMouseHoverIndex() {
		return currentMouseHoverIndex;
	}

	/**
	 * Only stores the index; the list shows the change on its next repaint.
	 */
	public void setCurrentMouseHoverIndex(int currentMouseHoverIndex) {
		this.currentMouseHoverIndex = currentMouseHoverIndex;
	}
}
