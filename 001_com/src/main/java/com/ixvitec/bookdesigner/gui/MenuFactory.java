package com.ixvitec.bookdesigner.gui;

import com.ixvitec.util.Log;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.apache.log4j.Logger;

/**
 * Builds a menu bar from a resource bundle and a map of actions (key to Action).
 * <p>
 * Bundle format:
 * <pre>
 * MenuBar=Edit Font                   the menus, left to right, by menu key
 * Font.Name=Font                      a menu's label
 * Font.Items=LiberationSans - Jenny   its items by action key; "-" is a separator
 * Font.Check=true                     every item of this menu is a check item
 * ShadowState.Check=true              this item is a check item
 * Jenny.Name=Jenny                    an item's label (and the action's NAME if it has none)
 * </pre>
 * An item whose key has no action in the map is left out, so a caller offers an item by putting
 * its action in the map. Menus and items are named after their keys, so getMenuItem finds them by
 * key as well as by label, whatever the language.
 */
public class MenuFactory {
	private static Logger logger = Log.getLogger();

	public static final String MENU_BAR = "MenuBar";
	public static final String NAME_SUFFIX = ".Name";
	public static final String ITEMS_SUFFIX = ".Items";
	public static final String CHECK_SUFFIX = ".Check";
	public static final String SEPARATOR = "-";

	/**
	 * Gives each action that has no NAME yet the label of its key ("key.Name"). Named actions are
	 * left alone: some are shared, such as the text components' select-all action, whose NAME is
	 * the key text components look it up by.
	 */
	public static void configureActionMap(ResourceBundle bundle, Map actionMap) {
		for (Object entry : actionMap.entrySet()) {
			Map.Entry e = (Map.Entry) entry;
			if (!(e.getValue() instanceof Action)) {
				continue;
			}
			String key = String.valueOf(e.getKey());
			Action action = (Action) e.getValue();
			String name = getString(bundle, key + NAME_SUFFIX);
			if (name != null && action.getValue(Action.NAME) == null) {
				action.putValue(Action.NAME, name);
			}
		}
	}

	/**
	 * Lays out the menus listed under MenuBar. Each item is built on the map's own Action
	 * instance, a JCheckBoxMenuItem for check items and a JMenuItem otherwise, and shows the
	 * bundle's label for its key.
	 */
	public static JMenuBar createMenuBar(ResourceBundle bundle, Map actionMap) {
		JMenuBar menuBar = new JMenuBar();
		String menus = getString(bundle, MENU_BAR);
		if (menus == null) {
			logger.error("No " + MENU_BAR + " entry in bundle " + bundle.getBaseBundleName());
			return menuBar;
		}
		for (String menuKey : menus.trim().split("\\s+")) {
			JMenu menu = createMenu(bundle, actionMap, menuKey);
			if (menu != null) {
				menuBar.add(menu);
			}
		}
		return menuBar;
	}

	private static JMenu createMenu(ResourceBundle bundle, Map actionMap, String menuKey) {
		String items = getString(bundle, menuKey + ITEMS_SUFFIX);
		if (items == null) {
			logger.error("No " + menuKey + ITEMS_SUFFIX + " entry in bundle " + bundle.getBaseBundleName());
			return null;
		}
		String label = getString(bundle, menuKey + NAME_SUFFIX);
		JMenu menu = new JMenu(label != null ? label : menuKey);
		menu.setName(menuKey);
		boolean allCheck = "true".equalsIgnoreCase(getString(bundle, menuKey + CHECK_SUFFIX));
		boolean separatorPending = false;
		for (String itemKey : items.trim().split("\\s+")) {
			if (itemKey.equals(SEPARATOR)) {
				// Only between two items that are present.
				separatorPending = menu.getMenuComponentCount() > 0;
				continue;
			}
			Object action = actionMap.get(itemKey);
			if (!(action instanceof Action)) {
				continue;
			}
			boolean check = allCheck || "true".equalsIgnoreCase(getString(bundle, itemKey + CHECK_SUFFIX));
			JMenuItem item = check ? new JCheckBoxMenuItem((Action) action) : new JMenuItem((Action) action);
			item.setName(itemKey);
			String itemLabel = getString(bundle, itemKey + NAME_SUFFIX);
			if (itemLabel != null) {
				item.setText(itemLabel);
			}
			if (separatorPending) {
				menu.addSeparator();
				separatorPending = false;
			}
			menu.add(item);
		}
		return menu;
	}

	/**
	 * Finds a menu or item of the bar, at any depth, whose label or key equals the given string.
	 * Returns null if there is none.
	 */
	public static JMenuItem getMenuItem(JMenuBar menuBar, String labelOrKey) {
		return findMenuItem(menuBar, labelOrKey);
	}

	private static JMenuItem findMenuItem(MenuElement element, String labelOrKey) {
		if (element instanceof JMenuItem) {
			JMenuItem item = (JMenuItem) element;
			if (labelOrKey.equals(item.getText()) || labelOrKey.equals(item.getName())) {
				return item;
			}
		}
		for (MenuElement child : element.getSubElements()) {
			JMenuItem found = findMenuItem(child, labelOrKey);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String getString(ResourceBundle bundle, String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
