/*
 * A Swing panel for editing one caption's text and style, showing a live scaled preview above a
 * menu bar, a text pane and two confirm/cancel buttons. The constructor builds the action table,
 * builds the menu bar from a resource bundle, finds its check-box items by matching their actions,
 * and then seeds font size, font, alignment, colour and vertical alignment from the caption or
 * from static last-used menu values. Each menu action writes straight into the working caption and
 * repaints. paint copies the pane's text into the caption, re-wraps it and rebuilds the preview.
 * Undo/redo, an optional background spell checker and a decorator options panel all hang off the
 * same text pane, and apply, cancel and decorator removal each detach the decorator listener
 * before handing control back to the host.
 */
package com.ixvitec.bookdesigner.gui.texteditor;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.MenuFactory;
import com.ixvitec.bookdesigner.gui.SpellBackgroundChecker;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.DecoratorCapabilityTypes;
import com.ixvitec.bookdesigner.plugins.DecoratorOptionsForm;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanelHost;
import com.ixvitec.bookdesigner.plugins.DecoratorUserValuesExchangeUI;
import com.ixvitec.bookdesigner.plugins.IDecoratorCapabilitiesExchange;
import com.ixvitec.bookdesigner.plugins.IDecoratorUI;
import com.ixvitec.bookdesigner.plugins.IDecoratorUserValuesExchange;
import com.ixvitec.bookdesigner.plugins.RemotePluginsList;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.util.Log;
import com.wintertree.ssce.LicenseKey;
import com.wintertree.ssce.PropSpellingSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.plaf.basic.BasicMenuBarUI;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.apache.log4j.Logger;

/**
 * Implements ChangeListener so decorator changes trigger a repaint. Implements
 * DecoratorUIPanelHost so a decorator's own options panel can ask this form to apply, cancel or
 * remove it; those calls are forwarded to glassPaneHost.
 */
public class TextEditorForm extends JPanel implements ChangeListener, DecoratorUIPanelHost {
	private static final Logger logger = Log.getLogger();

	/**
	 * Supplies both the menu structure and its labels; the "*.Name" keys read from it later are
	 * how the constructor locates top-level menus inside menuBar.
	 */
	private static final ResourceBundle TEXT_MENU_RESOURCE_BUNDLE = ResourceBundle.getBundle("com.ixvitec.bookdesigner.resources.textmenu");

	/**
	 * Relative to the application's absolute path; setupSpellCheckerSession resolves both files
	 * against it.
	 */
	private static String SPELL_CHECKER_PROPERTIES_FILENAME_EN = "lex/ssce_en.properties";
	private static String SPELL_CHECKER_PROPERTIES_FILENAME_FR = "lex/ssce_fr.properties";
	// Wintertree SSCE license key
	private static final int SPELL_CHECKER_LICENSE_KEY = 0;
	
	// --- Preferences : checker enabled
	private static boolean spellCheckerEnabled = true;
	// --- Preferences : if false, the English dictionary will be used
	private static boolean isFrenchDictionary = Application.getLanguage().equals("fr");
	
	/**
	 * Loaded once per run and shared by every editor. They stay null until the first editor built
	 * with spell checking enabled calls setupSpellCheckerSession.
	 */
	private static Properties spellPropertiesEnglish = null;
	private static Properties spellPropertiesFrench = null;
	/**
	 * Created only when spell checking is enabled at construction, so it is null otherwise;
	 * checkPopup is registered in the same place, so it never runs without it.
	 */
	private SpellBackgroundChecker spellBackgroundChecker;
	
	/**
	 * Receives the final apply, cancel or decorator-removal request once this form has detached
	 * itself from the decorator.
	 */
	private final DecoratorUIPanelHost glassPaneHost;
	/**
	 * Edited in place by every menu action and by paint; this form keeps no separate copy to roll
	 * back to.
	 */
	private final BasicCaption workingCaption;
	private final CaptionDecorator decorator;
	private JTextPane textPane;
	/**
	 * Never added to the layout; it is only handed to CaptionLine.wordWrap as the surface used to
	 * re-wrap the caption.
	 */
	private JTextPane wordWrapTextPane;
	private final JButton okButton; 
	/**
	 * Static, so it is shared by all editors: it holds the last size set by selectFontSize and is
	 * written back into the caption whenever selectFont runs, which keeps the size when only the
	 * font changes.
	 */
	private static int currentFontSize = 0;

	/**
	 * Raw map from an editor-kit action's NAME value to the action, filled by createActionTable.
	 * If two actions share a name, the later one in the array wins.
	 */
	private HashMap actions;

	private JMenuBar menuBar;

	protected UndoManager undo = new UndoManager();

	protected UndoAction undoAction;

	protected RedoAction redoAction;

	/**
	 * Key-to-action map that drives menu creation. findCheckItems also uses it to identify menu
	 * items by the identity of the action they carry.
	 */
	private Map actionMap;

	private JCheckBoxMenuItem checkItemArial;
	private JCheckBoxMenuItem checkItemLiberationSans;
	private JCheckBoxMenuItem checkItemTimes;
	private JCheckBoxMenuItem checkItemLiberationSerif;
	private JCheckBoxMenuItem checkItemComic;
	private JCheckBoxMenuItem checkItemPalatino;
	private JCheckBoxMenuItem checkItemAllegro;
	private JCheckBoxMenuItem checkItemAscot;
	private JCheckBoxMenuItem checkItemJenny;
	private JCheckBoxMenuItem checkItemDosis;
	private JCheckBoxMenuItem checkItemSacramento;
	private JCheckBoxMenuItem checkItemDancingScript;
	private JCheckBoxMenuItem checkItemHandlee;
	private JCheckBoxMenuItem checkItemJosefinSans;
	private JCheckBoxMenuItem checkItemOpenSans;
	private JCheckBoxMenuItem checkItemAmaticSC;
	private JCheckBoxMenuItem checkItemAmaticSCBold;

	private JCheckBoxMenuItem checkItemSize10;
	private JCheckBoxMenuItem checkItemSize12;
	private JCheckBoxMenuItem checkItemSize14;
	private JCheckBoxMenuItem checkItemSize18;
	private JCheckBoxMenuItem checkItemSize24;
	private JCheckBoxMenuItem checkItemSize36;
	private JCheckBoxMenuItem checkItemSize48;
	private JCheckBoxMenuItem checkItemSize60;
	private JCheckBoxMenuItem checkItemSize72;

	private JCheckBoxMenuItem checkItemAlignmentLeft;
	private JCheckBoxMenuItem checkItemAlignmentCenter;
	private JCheckBoxMenuItem checkItemAlignmentRight;

	// bubble
	private JCheckBoxMenuItem checkItemBubbleTalkingLineNone;
	private JCheckBoxMenuItem checkItemBubbleTalkingLineSingleLine;
	private JCheckBoxMenuItem checkItemBubbleTalkingLineStraight;
	private JCheckBoxMenuItem checkItemBubbleTalkingLineCurved;
    private JCheckBoxMenuItem checkItemBubbleTalkingLineCloud;
    private JCheckBoxMenuItem checkItemBubbleDashedLine;

	private JCheckBoxMenuItem checkItemVertAlignmentTop;
	private JCheckBoxMenuItem checkItemVertAlignmentCenter;
	private JCheckBoxMenuItem checkItemVertAlignmentBottom;
	
	private JMenuItem itemUndo;
	private JMenuItem itemRedo;

	/**
	 * Keyed by Color, so a lookup succeeds only for a colour equal to one of the palette entries;
	 * any other colour finds no item.
	 */
	private Map<Color, JCheckBoxMenuItem> colorMenuItems = new HashMap<Color, JCheckBoxMenuItem>();
	private PreviewPanel textUIPanel;
	private Image removeButtonImage;
	private Image removeButtonOverImage;
	private Dimension removeButtonDimension;

	/**
	 * Last choices made through the menus. Being static, they outlive this editor and become the
	 * defaults for the next caption that still holds default values.
	 */
	public static String currentMenuFontname = "Liberation Sans";
	public static int currentMenuFontSize = 12;
	public static int currentMenuAlignment = StyleConstants.ALIGN_LEFT;
	public static Color currentMenuColor = Application.DEFAULT_TEXT_COLOR;

	/**
	 * Sticky for the whole run: checkForDeprecatedFontsInProject only ever turns them on. Their
	 * values decide which deprecated font actions initActions creates.
	 */
	private static boolean arialUsedInBook = false;
	private static boolean timesUsedInBook = false;
	private static boolean comicUsedInBook = false;
	private static boolean palatinoUsedInBook = false;

	public static boolean isArialUsedInProject() {
		return arialUsedInBook;
	}

	public static boolean isTimesUsedInProject() {
		return timesUsedInBook;
	}

	public static boolean isComicUsedInProject() {
		return comicUsedInBook;
	}

	public static boolean isPalatinoUsedInProject() {
		return palatinoUsedInBook;
	}

	/**
	 * Read only in the constructor, so a change affects editors created afterwards, not one
	 * already open.
	 */
	public static void setSpellCheckerEnabled(boolean spellCheckerEnabled) {
		TextEditorForm.spellCheckerEnabled = spellCheckerEnabled;
	}
	public static boolean getSpellCheckerEnabled() {
		return spellCheckerEnabled;
	}

	/**
	 * Both dictionaries are loaded together on first use, so switching only changes which property
	 * set the next editor's spelling session is built from.
	 */
	public static void setFrenchDictionary(boolean frenchDictionary) {
		TextEditorForm.isFrenchDictionary = frenchDictionary;
	}
	
	/**
	 * Builds the whole form. The later select* calls assume menuBar and the check items already
	 * exist, and selectAlignment assumes textUIPanel does, so the order of the blocks below
	 * matters.
	 */
	public TextEditorForm(final DecoratorUIPanelHost glassPaneHost, final BasicCaption workingCaption, Rectangle applicationDimension,
			BufferedImage backgroundImage, Rectangle backgroundImageBoxAlignedBounds, boolean decoratorIsEditable) {
		this.glassPaneHost = glassPaneHost;
		this.workingCaption = workingCaption;
		this.backgroundImage = backgroundImage;
		this.backgroundImageBoxAlignedBounds = backgroundImageBoxAlignedBounds;
		this.decorator = workingCaption.getDecorator();

		textPane = new JTextPane();
		wordWrapTextPane = new JTextPane();

		setLayout(new BorderLayout());

		// Order inside this block: the editor-kit action table must exist before initActions looks
		// up select-all. The undo/redo actions must exist before initActions stores them. The
		// deprecated-font flags must be set before initActions decides which font actions to
		// create. menuBar must exist before findCheckItems walks it.
		try {
			createActionTable(textPane);

			undoAction = new UndoAction();
			redoAction = new RedoAction();

			// Only upgrades the static flags, so a font found in an earlier project keeps its menu
			// entry for the rest of the run.
			checkForDeprecatedFontsInProject(workingCaption.getPage().getBook().getProject());

			initActions();

			findCheckItems(menuBar);

			// getMenuShortcutKeyMask is the Command key on macOS, giving Command+Z for undo and
			// Command+Shift+Z for redo. This branch binds them directly on the pane and shows them
			// as accelerators on the items findCheckItems found.
			if (Application.isMacOSX()) {
				// Bind the undo/redo shortcuts on the text pane and show them as menu accelerators.
				int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
				final KeyStroke undoKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask);
				final KeyStroke redoKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask | InputEvent.SHIFT_MASK);

				textPane.registerKeyboardAction(undoAction, undoKeyStroke, JComponent.WHEN_FOCUSED);
				textPane.registerKeyboardAction(redoAction, redoKeyStroke, JComponent.WHEN_FOCUSED);

				// Update menu accelerators.
				itemUndo.setAccelerator(undoKeyStroke);
				itemRedo.setAccelerator(redoKeyStroke);
			}
			// Ctrl+Enter runs the same apply as the confirm button. It is bound WHEN_FOCUSED, so
			// it works only while the text pane has focus.
			textPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ctrl pressed ENTER"), "apply");
			textPane.getActionMap().put("apply", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					apply();
				}
			});
			
			// The Color menu's first sub-element is its popup. GridLayout(0, 2) gives it two
			// columns and as many rows as the colour items need.
			JMenuItem menuItem = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Color.Name"));
            MenuElement[] subElements = menuItem.getSubElements();
			final JPopupMenu popup = (JPopupMenu)subElements[0];
			popup.setLayout(new GridLayout(0,2));

			
			// Design-mode colour button: selectColor stores any chosen colour in the caption, but
			// only palette colours get a check mark in the menu.
			if (Application.DESIGN_MODE) {
				JButton designModeFontColorButton = new JButton("Design Mode...");
				popup.add(designModeFontColorButton);
				designModeFontColorButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						popup.setVisible(false);
						Color selectedColor = Utilities.showDesignModeColorChooser(popup);
						if (selectedColor != null) {
							selectColor(selectedColor);
							TextEditorForm.this.repaint();
						}
					}
				});
			}

			// A caption on the jacket spine cannot use the Frame menu.
			menuItem = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Frame.Name"));
			menuItem.setEnabled(!workingCaption.isOnJacketSpine());
			
			// Table-of-contents captions get no styling at all: the font, size, colour, frame,
			// alignment and vertical alignment menus are all disabled and hidden.
			if (workingCaption.isTOCProjectType()) {
				menuItem = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Font.Name"));
				menuItem.setEnabled(false);
				menuItem.setVisible(false);
				menuItem = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Size.Name"));
				menuItem.setEnabled(false);
				menuItem.setVisible(false);
				menuItem = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Color.Name"));
				menuItem.setEnabled(false);
				menuItem.setVisible(false);
				menuItem = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Frame.Name"));
				menuItem.setEnabled(false);
				menuItem.setVisible(false);
				menuItem = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Alignment.Name"));
				menuItem.setEnabled(false);
				menuItem.setVisible(false);
				menuItem = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Vertical.Name"));
				menuItem.setEnabled(false);
				menuItem.setVisible(false);
			}
			
			if (Application.DESIGN_MODE) {
				JMenu designModeMenu = new JMenu("Design Mode");
				menuBar.add(designModeMenu);

				// The metadata holds the flag as text; only a case-insensitive "true" counts, so a
				// missing key or any other value leaves the box unchecked.
				String default_text = (String)workingCaption.getMetadata().get("default_text");
				boolean isDefaultText = default_text != null && default_text.equalsIgnoreCase("true");

				final JMenuItem defaultTextMenuItem = new JCheckBoxMenuItem("Is default text", isDefaultText);
				designModeMenu.add(defaultTextMenuItem);

				final TextEditorForm textEditorForm = this;
				defaultTextMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						// Checking or unchecking swaps the caption's text with its default text;
						// the repaint then brings the preview up to date.
						workingCaption.swapTextAndDefaultText(defaultTextMenuItem.isSelected());
						textEditorForm.repaint();
					}
				});
				
				JMenu groupingMenu = new JMenu("Grouping...");
				designModeMenu.add(groupingMenu);
				
				JMenuItem item = new JMenuItem("None");
				groupingMenu.add(item);
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// "None" removes the key entirely rather than storing an empty id.
						workingCaption.getMetadata().remove("grouping_id");
					}
				});
				
				// Adds items labelled 1 to 10. finalI gives each anonymous listener its own fixed
				// copy of the loop index, so picking item "3" stores grouping_id "3".
				for (int i = 0; i < 10; i++) {
					item = new JMenuItem(String.valueOf(i + 1));
					groupingMenu.add(item);
					final int finalI = i;
					item.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							workingCaption.getMetadata().put("grouping_id", String.valueOf(finalI + 1));
						}
					});
				}
			}
		} catch (Exception e) {
			// Any failure while building menus is only printed and construction carries on, so the
			// form can open with some of this setup skipped.
			Utilities.print(e.toString());
		}

		// --- Setting the default Caption text font to Liberation Sans
		textPane.setFont(FontBook.getFont(FontBook.LIBERATION_SANS, 14));

		textPane.setName("CaptionEditorUI_editorPane");
		textPane.setEditable(true);

		// Set before the undoable-edit and document listeners are attached below, so loading the
		// existing text is neither an undo step nor a trigger for those listeners.
		textPane.setText(workingCaption.getText());

		try {
			// Spell-checker failures are printed and swallowed; the editor still works, just
			// without underlining.
			if (spellCheckerEnabled == true) {
				setupSpellCheckerSession(textPane);
			}
		} catch (Exception e) {
			Utilities.print(e.toString());
		}
		
		textUIPanel = new PreviewPanel(workingCaption);

		// This first view is a placeholder. PreviewPanel.replaceUI removes it on the panel's first
		// resize and builds a correctly scaled view in its place.
		TextUI textUI = TextUI.createForTextEditor(workingCaption, backgroundImage, backgroundImageBoxAlignedBounds, false);
		textUI.enableDnD(false);
		textUIPanel.add(textUI, BorderLayout.CENTER);
		add(textUIPanel, BorderLayout.CENTER);

		Box lowerPanel = Box.createVerticalBox();
		add(lowerPanel, BorderLayout.SOUTH);
		{
			Box textAndOptionsAndMenu = Box.createHorizontalBox();
			Box centered = Box.createVerticalBox();
			{
				textAndOptionsAndMenu.add(Box.createHorizontalGlue());
				textAndOptionsAndMenu.add(centered);
				textAndOptionsAndMenu.add(Box.createHorizontalGlue());
			}
			{
				Box menuBox = Box.createHorizontalBox();
				menuBar.setBorder(new EmptyBorder(20, 0, 0, 0));
				menuBar.setAlignmentX(Component.RIGHT_ALIGNMENT);
				// Capping the maximum size at the preferred size stops the vertical Box from
				// stretching the menu bar across the whole width.
				menuBar.setMaximumSize(menuBar.getPreferredSize());
				menuBox.add(menuBar);
				menuBox.add(Box.createHorizontalGlue());
				centered.add(menuBox);
			}
			{
				Box textPaneBoxPanel = Box.createHorizontalBox();
				{
					JScrollPane scroll = new JScrollPane(textPane);
					int fixedHeight = 200;
					// The scroll pane gets 40% of the application's width and a fixed 200 px
					// height; for a 1500 px wide window that is 600 x 200.
					scroll.setPreferredSize(new Dimension((int) (applicationDimension.getWidth() * 0.4), fixedHeight));
					scroll.setBorder(DecoratorOptionsForm.IconBorder.build(scroll, null, null, null, null, null, false));
					textPaneBoxPanel.add(scroll);
				}
				// ICON DECORATION
				if (decorator != null && decoratorIsEditable) {

					removeButtonImage = Application.getImageResource("remove_deco", "png", true);
					removeButtonOverImage = Application.getImageResource("remove_deco_over", "png", true);
					// Waits for both button images to finish loading, so that getWidth(null) and
					// getHeight(null) below return real sizes. An interrupt just stops waiting.
					MediaTracker mt = new MediaTracker(new JLabel());
					mt.addImage(removeButtonImage, 0);
					mt.addImage(removeButtonOverImage, 1);
					try {
						mt.waitForID(0);
						mt.waitForID(1);
					} catch (InterruptedException e1) {
					}

					removeButtonDimension = new Dimension(removeButtonImage.getWidth(null), removeButtonImage.getHeight(null));

					JComponent decoratorUI = createDecoratorUI(decorator);

					// A decorator that offers no UI still gets an empty box, so the bordered frame
					// and its remove button are shown anyway.
					if (decoratorUI == null) {
						decoratorUI = Box.createVerticalBox();
					}
					Box vbox = Box.createVerticalBox();
					vbox.add(Box.createVerticalGlue());
					vbox.add(decoratorUI);
					vbox.add(Box.createVerticalGlue());

					{
						BufferedImage icon = null;
						File file = null;
						if (decorator != null) {
							file = RemotePluginsList.RemotePluginInfo.getThumbnailCacheFile(decorator.getBuilderSerializationName());
						}
						// The thumbnail comes from a local cache file. If the file is missing or
						// cannot be read, the border is built with no icon and the error is
						// logged.
						if (file != null && file.exists()) {
							try {
								icon = ImageIO.read(file);
							} catch (IOException e1) {
								logger.error("Error loading image: " + file.getPath(), e1);
							}
						}

						// Half the application's width at most; the very large height leaves
						// vertical growth effectively unbounded.
						vbox.setMaximumSize(new Dimension((int) (applicationDimension.getWidth() / 2), 100000));
						// The border carries the remove button, whose listener calls
						// removeCaptionDecorator. The last argument tells the border whether the
						// decorator UI has no components of its own.
						vbox.setBorder(DecoratorOptionsForm.IconBorder.build(vbox, icon, new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								removeCaptionDecorator();
							}
						}, removeButtonImage, removeButtonOverImage, removeButtonDimension, decoratorUI.getComponentCount() == 0));
					}
					// The strut is added only after the border was built, so the emptiness flag
					// passed above reflects the decorator's real content. It then gives an empty
					// panel 100 px of width.
					if (decoratorUI.getComponentCount() == 0) {
						decoratorUI.add(Box.createHorizontalStrut(100));
					}
					textPaneBoxPanel.add(Box.createHorizontalStrut(20));
					textPaneBoxPanel.add(vbox);
				}
				centered.add(textPaneBoxPanel);
			}
			lowerPanel.add(textAndOptionsAndMenu);
		}

		final JButton cancelButton;
		{
			Box buttonsPanel = Box.createHorizontalBox();
			{
				// Both button labels come from the guiform bundle; the listeners are attached at
				// the end of the constructor.
				okButton = new JButton(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("texteditorpanel_apply"));
				cancelButton = new JButton(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("texteditorpanel_cancel"));
				buttonsPanel.add(Box.createHorizontalGlue());
				buttonsPanel.add(okButton);
				buttonsPanel.add(cancelButton);
				buttonsPanel.add(Box.createHorizontalGlue());
				buttonsPanel.setBorder(new EmptyBorder(20, 5, 5, 5));
				buttonsPanel.setOpaque(true);
				buttonsPanel.setBackground(Color.GREEN);
			}
			lowerPanel.add(buttonsPanel);
			lowerPanel.add(Box.createVerticalGlue());
		}

		UI.setBackgroundOnAllChildComponents(this, Color.WHITE);

		// Size is selected before font because selectFont writes the static currentFontSize back
		// into the caption. In the other order, the size left over from a previous editor would
		// overwrite this caption's size.
		try {
			selectFontSize(getCurrentFontSize());
			selectFont(getCurrentFont());
			selectAlignment(getCurrentAlignment());
			selectColor(getCurrentColor());
			// select current vertical alignment (default from isAlignOnTop: top or bottom)
			EnumVertAlignment vertalign = workingCaption.isAlignOnTop() ? EnumVertAlignment.TOP : EnumVertAlignment.BOTTOM;
			// An explicit vertical alignment stored on the caption overrides the default derived
			// from isAlignOnTop.
			if (workingCaption.getVertAlignment() != null) {
				vertalign = workingCaption.getVertAlignment(); 
			}
			selectVertAlignment(vertalign);
		} catch (Exception e) {
			Utilities.print(e.toString());
		}

		// spine specific font size and vert alignment
		try {
			// The spine always uses vertical centring, whatever was stored before. Top and bottom
			// are disabled, and sizes 18 and up are disabled, which matches selectFontSize
			// reducing anything above 14 to 12 on the spine.
			if (workingCaption.isOnJacketSpine()) {
				workingCaption.setVertAlignment(EnumVertAlignment.CENTER);
				selectVertAlignment(EnumVertAlignment.CENTER);
				checkItemVertAlignmentTop.setSelected(false);
				checkItemVertAlignmentTop.setEnabled(false);
				checkItemVertAlignmentCenter.setSelected(true);
				checkItemVertAlignmentCenter.setEnabled(true);
				checkItemVertAlignmentBottom.setSelected(false);
				checkItemVertAlignmentBottom.setEnabled(false);
				checkItemSize18.setEnabled(false);
				checkItemSize24.setEnabled(false);
				checkItemSize36.setEnabled(false);
				checkItemSize48.setEnabled(false);
				checkItemSize60.setEnabled(false);
				checkItemSize72.setEnabled(false);
			}
		} catch (Exception e) {
			Utilities.print(e.toString());
		}

		// Add listener for undoable events
		Document doc = textPane.getDocument();
		// Every edit goes into the UndoManager and refreshes the enabled state of both undo and
		// redo.
		doc.addUndoableEditListener(new MyUndoableEditListener());
		
		// Bind a listener so we can see text changes
		textPane.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				// Each insert, removal or attribute change repaints. paint is where the text is
				// copied into the caption and the preview rebuilt, so the preview follows typing.
				TextEditorForm.this.repaint();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				TextEditorForm.this.repaint();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				TextEditorForm.this.repaint();
			}			
		});

		if (decorator != null) {
			// The decorator keeps a reference to this form until dispose removes it; every exit
			// path below calls dispose first.
			decorator.addChangeListener(this);
			final CaptionDecorator.Kind kind = CaptionDecorator.kind(decorator.getBuilderSerializationName());
			// Alphabet-kind decorators lock font, size and colour. They still go through the
			// capability check on the next line.
			if (kind == CaptionDecorator.Kind.alphabet) {
				disableMenuForAlphabetDecorator();
			}
			enableDecoratorCapabilitiesExchangeMenus();
		}

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				apply();
			}
		});
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
	}

	/**
	 * Tries the decorator's user-values interface first, then its own UI panel; a decorator
	 * offering neither is logged and yields null, as does a null decorator or a null panel.
	 */
	private JComponent createDecoratorUI(Decorator deco) {
		if (deco != null) {
			if (deco instanceof IDecoratorUserValuesExchange) {
				Box ui = Box.createVerticalBox();
				DecoratorUserValuesExchangeUI.createUI(((IDecoratorUserValuesExchange)deco), ui);
				return ui;
			} else if (deco instanceof IDecoratorUI) {
				DecoratorUIPanel uiPanel = ((IDecoratorUI)deco).getUI();
				if (uiPanel != null) {
					// The panel gets this form as its host, so its apply, cancel or remove
					// requests come back through the methods of this class.
					uiPanel.setHost(this);
					return uiPanel.getPanel();
				}
			} else {
				logger.warn("Cannot create UI for decorator : " + deco.getBuilderSerializationName());
			}
		}
		return null;
	}
	
	/**
	 * Only detaches this form from the decorator's change events. apply, cancel and
	 * removeCaptionDecorator all call it before notifying the host.
	 */
	public void dispose() {
		if (decorator != null) {
			decorator.removeChangeListener(this);
		}
	}

	/**
	 * The caption's own font is used when the caption has text, must be saved even if empty,
	 * belongs to a table of contents, or already has a non-default font. Otherwise, for an empty
	 * caption in design mode, the project's page_caption_initial_font metadata is tried. Failing
	 * that, the last font picked from the menu is used.
	 */
	public FontBook getCurrentFont() {
		if (workingCaption != null && (workingCaption.isEmpty() == false || workingCaption.isSaveEvenIfEmpty() || workingCaption.isTOCProjectType() || workingCaption.isDefaultFontName() == false)) {
			return FontBook.get(workingCaption.getFontName());
		} else if (Application.DESIGN_MODE && workingCaption != null && workingCaption.isEmpty()) {
			// design mode and the caption is modifiable... get the latest font for this project
			Project currentProject = CommandFactory.getMainWindowHack().getCurrentProject();
			if (currentProject != null) {
				Map<String, String> projectMetadata = currentProject.getMetadata();
				if (projectMetadata != null) {
					String initialFont = projectMetadata.get("page_caption_initial_font");
					if (initialFont != null) {
						return FontBook.get(initialFont);
					}
				}
			}
		}
		// Reached for an empty default-font caption outside design mode, or when the project, its
		// metadata or the key is missing.
		return FontBook.get(currentMenuFontname);
	}

	/**
	 * Same precedence as getCurrentFont, with page_caption_initial_font_size as the design-mode
	 * source. A non-numeric stored value throws NumberFormatException; in the constructor that is
	 * caught and skips the remaining initial selections.
	 */
	public int getCurrentFontSize() {
		if (workingCaption != null && (workingCaption.isEmpty() == false || workingCaption.isSaveEvenIfEmpty() || workingCaption.isTOCProjectType() || workingCaption.isDefaultFontSize() == false)) {
			return workingCaption.getFontSize();
		} else if (Application.DESIGN_MODE && workingCaption != null && workingCaption.isEmpty()) {
			// design mode and the caption is modifiable... get the latest font size for this project
			Project currentProject = CommandFactory.getMainWindowHack().getCurrentProject();
			if (currentProject != null) {
				Map<String, String> projectMetadata = currentProject.getMetadata();
				if (projectMetadata != null) {
					String initialFont = projectMetadata.get("page_caption_initial_font");
					String initialFontSize = projectMetadata.get("page_caption_initial_font_size");
					if (initialFontSize != null) {
						return Integer.parseInt(initialFontSize);
					}
				}
			}
		}
		return currentMenuFontSize;
	}

	/**
	 * Same caption-first test as the font getters, with no design-mode project lookup; the
	 * fallback is the last alignment picked from the menu.
	 */
	public int getCurrentAlignment() {
		if (workingCaption != null && (workingCaption.isEmpty() == false || workingCaption.isSaveEvenIfEmpty() || workingCaption.isTOCProjectType() || workingCaption.isDefaultAlignement() == false)) {
			return workingCaption.getAlignment();
		} 
		return currentMenuAlignment;
	}

	/**
	 * Falls back to the last palette colour chosen through ColorAction when the caption still has
	 * its default colour and nothing forces its own value.
	 */
	public Color getCurrentColor() {
		if (workingCaption != null && (workingCaption.isEmpty() == false || workingCaption.isSaveEvenIfEmpty() || workingCaption.isTOCProjectType() || workingCaption.isDefaultTextColor() == false)) {
			return workingCaption.getColor();
		}
		return currentMenuColor;
	}
	
	/**
	 * An event has occurred on the Decorator and we need to render it again.
	 */
	public void stateChanged(ChangeEvent e) {
		repaint();
	}
	
	/**
	 * Painting doubles as the synchronisation point: any repaint after an edit pushes the pane's
	 * text into the caption first, then draws the children.
	 */
	public void paint(Graphics g) {

		// Sync the caption with the text pane when the text changed, including an empty caption text
		if ((workingCaption.getText() == null) && (textPane.getText() != null)
				|| !workingCaption.getText().equals(textPane.getText())) {
			workingCaption.setText(textPane.getText());
			// The caption is re-wrapped after its text changes and before replaceUI builds a new
			// preview from it.
			CaptionLine.wordWrap(workingCaption, wordWrapTextPane);

			textUIPanel.replaceUI();

		}
		// Call parent on last task of paint
		super.paint(g);
	}

	/**
	 * Indexes the text component's built-in actions by their NAME value, so initActions can reuse
	 * standard ones such as select-all by name.
	 */
	private void createActionTable(JTextComponent textComponent) {
		actions = new HashMap();
		Action[] actionsArray = textComponent.getActions();
		for (int i = 0; i < actionsArray.length; i++) {
			Action action = actionsArray[i];
			actions.put(action.getValue(Action.NAME), action);
		}
	}

	/**
	 * Each key here must match an action key named in the menu resource bundle. Menu items are
	 * created only for actions found in this map, and findCheckItems later finds the items by the
	 * same keys.
	 */
	private void initActions() {
		actionMap = new HashMap();

		actionMap.put("Undo", undoAction);
		actionMap.put("Redo", redoAction);
		actionMap.put("Cut", new DefaultEditorKit.CutAction());
		actionMap.put("Copy", new DefaultEditorKit.CopyAction());
		actionMap.put("Paste", new DefaultEditorKit.PasteAction());
		// Needs createActionTable to have run first, since it reuses the pane's own select-all
		// action.
		actionMap.put("select-all", getActionByName(DefaultEditorKit.selectAllAction));
		actionMap.put("Bold", new StyledEditorKit.BoldAction());
		actionMap.put("Italic", new StyledEditorKit.ItalicAction());
		actionMap.put("Underline", new StyledEditorKit.UnderlineAction());
		actionMap.put("FontSize10", new FontSizeAction("10"));
		actionMap.put("FontSize12", new FontSizeAction("12"));
		actionMap.put("FontSize14", new FontSizeAction("14"));
		actionMap.put("FontSize18", new FontSizeAction("18"));
		actionMap.put("FontSize24", new FontSizeAction("24"));
		actionMap.put("FontSize36", new FontSizeAction("36"));
		actionMap.put("FontSize48", new FontSizeAction("48"));
		actionMap.put("FontSize60", new FontSizeAction("60"));
		actionMap.put("FontSize72", new FontSizeAction("72"));
		
		// Deprecated fonts only get a menu action when the current book uses them.
		if (isArialUsedInProject()) {
			actionMap.put("Arial", new FontAction(FontBook.ARIAL.getName()));
		}
		
		actionMap.put("LiberationSans", new FontAction(FontBook.LIBERATION_SANS.getName()));
		
		if (isTimesUsedInProject()) {
			actionMap.put("Times", new FontAction(FontBook.TIMES.getName()));
		}
		
		actionMap.put("LiberationSerif", new FontAction(FontBook.LIBERATION_SERIF.getName()));
		
		if (isComicUsedInProject()) {
			actionMap.put("Comic", new FontAction(FontBook.COMIC.getName()));
		}
		
		if (isPalatinoUsedInProject()) {
			actionMap.put("Palatino", new FontAction(FontBook.PALATINO.getName()));
		}

		actionMap.put("Allegro", new FontAction(FontBook.ALLEGRO.getName()));
		actionMap.put("Ascot", new FontAction(FontBook.ASCOT.getName()));
		actionMap.put("Jenny", new FontAction(FontBook.JENNY.getName()));
		actionMap.put("Dosis", new FontAction(FontBook.DOSIS.getName()));
		actionMap.put("Sacramento", new FontAction(FontBook.SACRAMENTO.getName()));
		actionMap.put("DancingScript", new FontAction(FontBook.DANCING_SCRIPT.getName()));
		actionMap.put("Handlee", new FontAction(FontBook.HANDLEE.getName()));
		actionMap.put("JosefinSans", new FontAction(FontBook.JOSEFIN_SANS.getName()));
		actionMap.put("OpenSans", new FontAction(FontBook.OPEN_SANS.getName()));

		if (Application.DESIGN_MODE) {
			// Created only in design mode; findCheckItems checks for these two items only in that
			// mode.
			actionMap.put("AmaticSC", new FontAction(FontBook.AMATIC_SC_SANS.getName()));
			actionMap.put("AmaticSCBold", new FontAction(FontBook.AMATIC_SC_SANS_BOLD.getName()));
		}
		
		// Built with a null owner, so the colour dialog it opens has no owning dialog.
		actionMap.put("Background", new BackgoundColorAction(null));
		// Colour keys are the enum's toString values. FontColor.get reverses them in ColorAction,
		// and findCheckItems maps them back to their Color.
		actionMap.put(FontColor.BLANC.toString(), new ColorAction(FontColor.BLANC.toString()));
		actionMap.put(FontColor.GRIS_50.toString(), new ColorAction(FontColor.GRIS_50.toString()));
		actionMap.put(FontColor.BLACK.toString(), new ColorAction(FontColor.BLACK.toString()));
		actionMap.put(FontColor.CREME.toString(), new ColorAction(FontColor.CREME.toString()));

		actionMap.put(FontColor.ROSE_PALE.toString(), new ColorAction(FontColor.ROSE_PALE.toString()));
		actionMap.put(FontColor.BLEU_PALE.toString(), new ColorAction(FontColor.BLEU_PALE.toString()));
		actionMap.put(FontColor.VERT_CLAIR.toString(), new ColorAction(FontColor.VERT_CLAIR.toString()));

		actionMap.put(FontColor.JAUNE_FONCE.toString(), new ColorAction(FontColor.JAUNE_FONCE.toString()));
		actionMap.put(FontColor.CORAIL.toString(), new ColorAction(FontColor.CORAIL.toString()));
		actionMap.put(FontColor.BLEU_DUR.toString(), new ColorAction(FontColor.BLEU_DUR.toString()));

		actionMap.put(FontColor.VERT.toString(), new ColorAction(FontColor.VERT.toString()));
		actionMap.put(FontColor.ORANGE.toString(), new ColorAction(FontColor.ORANGE.toString()));
		actionMap.put(FontColor.ROSE_TROPICAL.toString(), new ColorAction(FontColor.ROSE_TROPICAL.toString()));

		actionMap.put(FontColor.BLEU_ELECT.toString(), new ColorAction(FontColor.BLEU_ELECT.toString()));
		actionMap.put(FontColor.VERT_AVOCAT.toString(), new ColorAction(FontColor.VERT_AVOCAT.toString()));
		actionMap.put(FontColor.ROUGE.toString(), new ColorAction(FontColor.ROUGE.toString()));

		actionMap.put(FontColor.ROUGE_RUBIS.toString(), new ColorAction(FontColor.ROUGE_RUBIS.toString()));
		actionMap.put(FontColor.BLEU_FONCE.toString(), new ColorAction(FontColor.BLEU_FONCE.toString()));
		actionMap.put(FontColor.VERT_FONCE.toString(), new ColorAction(FontColor.VERT_FONCE.toString()));

		actionMap.put(FontColor.MARRON_FONCE.toString(), new ColorAction(FontColor.MARRON_FONCE.toString()));
		actionMap.put(FontColor.LILAS.toString(), new ColorAction(FontColor.LILAS.toString()));
		actionMap.put(FontColor.TURQUOISE.toString(), new ColorAction(FontColor.TURQUOISE.toString()));

		actionMap.put(FontColor.ROSE_VIF.toString(), new ColorAction(FontColor.ROSE_VIF.toString()));
		actionMap.put(FontColor.VERT_LIME.toString(), new ColorAction(FontColor.VERT_LIME.toString()));
		actionMap.put(FontColor.BLEU_VERT.toString(), new ColorAction(FontColor.BLEU_VERT.toString()));

		actionMap.put(FontColor.ROUGE_CLASSIQUE.toString(), new ColorAction(FontColor.ROUGE_CLASSIQUE.toString()));
		actionMap.put(FontColor.VERT_OLIVE.toString(), new ColorAction(FontColor.VERT_OLIVE.toString()));
		actionMap.put(FontColor.BLEU_SARCELLE.toString(), new ColorAction(FontColor.BLEU_SARCELLE.toString()));

		actionMap.put(FontColor.ROUGE_BRIQUE.toString(), new ColorAction(FontColor.ROUGE_BRIQUE.toString()));
		actionMap.put(FontColor.BLEU_OCEAN.toString(), new ColorAction(FontColor.BLEU_OCEAN.toString()));
		// Alignment commands are the StyleConstants integers written as decimal strings;
		// AlignmentAction parses them back into ints.
		actionMap.put("Left", new AlignmentAction(Integer.toString(StyleConstants.ALIGN_LEFT)));
		actionMap.put("Right", new AlignmentAction(Integer.toString(StyleConstants.ALIGN_RIGHT)));
		actionMap.put("Center", new AlignmentAction(Integer.toString(StyleConstants.ALIGN_CENTER)));
		
		// Vertical commands are enum names, turned back into values by EnumVertAlignment.get in
		// VertAlignmentAction.
		actionMap.put("Top", new VertAlignmentAction(EnumVertAlignment.TOP.toString()));
		actionMap.put("Bottom", new VertAlignmentAction(EnumVertAlignment.BOTTOM.toString()));
		actionMap.put("CenterV", new VertAlignmentAction(EnumVertAlignment.CENTER.toString()));

		MenuFactory.configureActionMap(TEXT_MENU_RESOURCE_BUNDLE, actionMap);

		// From here on, menu items hold the action instances stored in actionMap, which is what
		// the identity comparisons in findCheckItems rely on.
		menuBar = MenuFactory.createMenuBar(TEXT_MENU_RESOURCE_BUNDLE, actionMap);

		// Transparent menu bar with the basic look
		menuBar.setOpaque(false);
		menuBar.setUI(new BasicMenuBarUI());

	}

	private Action getActionByName(String name) {
		// Returns null when the text component offers no action of that name.
		return (Action) (Action) actions.get(name);
	}

	/**
	 * Walks the whole menu tree, then reports whether any always-present item was not found. The
	 * deprecated font items are left out of the check because their actions exist only when a
	 * project uses those fonts.
	 */
	private void findCheckItems(JMenuBar menuBar) {
		findCheckItems((MenuElement) menuBar);
		if (checkItemLiberationSans == null || 
				checkItemLiberationSerif == null || 
				checkItemAllegro == null || 
				checkItemAscot == null || 
				checkItemJenny == null ||
				checkItemDosis == null ||
				checkItemSacramento == null ||
				checkItemDancingScript == null ||
				checkItemHandlee == null ||
				checkItemJosefinSans == null ||
				checkItemOpenSans == null ||
				checkItemSize10 == null ||
				checkItemSize12 == null ||
				checkItemSize14 == null || 
				checkItemSize18 == null || 
				checkItemSize24 == null || 
				checkItemSize36 == null || 
				checkItemSize48 == null || 
				checkItemSize60 == null || 
				checkItemSize72 == null || 
				checkItemAlignmentLeft == null || 
				checkItemAlignmentCenter == null || 
				checkItemAlignmentRight == null || 
				checkItemVertAlignmentTop == null || 
				checkItemVertAlignmentCenter == null || 
				checkItemVertAlignmentBottom == null || 
				colorMenuItems.size() == 0)
		{
			Utilities.print("ERROR - Can't find a check menu item (it won't appear checked when selected)");
		}

		if (Application.DESIGN_MODE) {
			if (checkItemAmaticSC == null || checkItemAmaticSCBold == null) {
				Utilities.print("ERROR - Can't find a check menu item (it won't appear checked when selected)");
			}
		}
	}

	/**
	 * Menu items are identified by comparing their action with actionMap entries by reference.
	 * JCheckBoxMenuItem is tested before JMenuItem because it is a subclass and would otherwise
	 * take the plain-item branch.
	 */
	private void findCheckItems(MenuElement menuelement) {
		if (menuelement instanceof JCheckBoxMenuItem) {
			final JCheckBoxMenuItem item = (JCheckBoxMenuItem) menuelement;
			final Action menuAction = ((JCheckBoxMenuItem) menuelement).getAction();
			if (menuAction == actionMap.get("Undo")) {
				itemUndo = item;
			} else if (menuAction == actionMap.get("Redo")) {
				itemRedo = item;
			} else if (menuAction == actionMap.get("Arial")) {
				checkItemArial = item;
			} else if (menuAction == actionMap.get("LiberationSans")) {
				checkItemLiberationSans = item;
			} else if (menuAction == actionMap.get("Times")) {
				checkItemTimes = item;
			} else if (menuAction == actionMap.get("LiberationSerif")) {
				checkItemLiberationSerif = item;
			} else if (menuAction == actionMap.get("Comic")) {
				checkItemComic = item;
			} else if (menuAction == actionMap.get("Palatino")) {
				checkItemPalatino = item;
			} else if (menuAction == actionMap.get("Allegro")) {
				checkItemAllegro = item;
			} else if (menuAction == actionMap.get("Ascot")) {
				checkItemAscot = item;
			} else if (menuAction == actionMap.get("Jenny")) {
				checkItemJenny = item;
			} else if (menuAction == actionMap.get("Dosis")) {
				checkItemDosis = item;
			} else if (menuAction == actionMap.get("Sacramento")) {
				checkItemSacramento = item;
			} else if (menuAction == actionMap.get("DancingScript")) {
				checkItemDancingScript = item;
			} else if (menuAction == actionMap.get("Handlee")) {
				checkItemHandlee = item;
			} else if (menuAction == actionMap.get("JosefinSans")) {
				checkItemJosefinSans = item;
			} else if (menuAction == actionMap.get("OpenSans")) {
				checkItemOpenSans = item;
			} else if (menuAction == actionMap.get("AmaticSC")) {
				checkItemAmaticSC = item;
			} else if (menuAction == actionMap.get("AmaticSCBold")) {
				checkItemAmaticSCBold = item;
			} else if 
				(menuAction == actionMap.get("FontSize10")) {
				checkItemSize10 = item;
			} else if (menuAction == actionMap.get("FontSize12")) {
				checkItemSize12 = item;
			} else if (menuAction == actionMap.get("FontSize14")) {
				checkItemSize14 = item;
			} else if (menuAction == actionMap.get("FontSize18")) {
				checkItemSize18 = item;
			} else if (menuAction == actionMap.get("FontSize24")) {
				checkItemSize24 = item;
			} else if (menuAction == actionMap.get("FontSize36")) {
				checkItemSize36 = item;
			} else if (menuAction == actionMap.get("FontSize48")) {
				checkItemSize48 = item;
			} else if (menuAction == actionMap.get("FontSize60")) {
				checkItemSize60 = item;
			} else if (menuAction == actionMap.get("FontSize72")) {
				checkItemSize72 = item;
			} else if (menuAction == actionMap.get("Left")) {
				checkItemAlignmentLeft = item;
			} else if (menuAction == actionMap.get("Center")) {
				checkItemAlignmentCenter = item;
			} else if (menuAction == actionMap.get("Right")) {
				checkItemAlignmentRight = item;
			} else if (menuAction == actionMap.get("Top")) {
				checkItemVertAlignmentTop = item;
			} else if (menuAction == actionMap.get("CenterV")) {
				checkItemVertAlignmentCenter = item;
			} else if (menuAction == actionMap.get("Bottom")) {
				checkItemVertAlignmentBottom = item;
			} 
			else if (menuAction == actionMap.get("BubbleNoTalkingLine")) {
                checkItemBubbleTalkingLineNone = item;
            } 
			else if (menuAction == actionMap.get("BubbleSingleLineTalkingLine")) {
                checkItemBubbleTalkingLineSingleLine = item;
            } 
			else if (menuAction == actionMap.get("BubbleStraightTalkingLine")) {
                checkItemBubbleTalkingLineStraight = item;
            } 
			else if (menuAction == actionMap.get("BubbleCurvedTalkingLine")) {
                checkItemBubbleTalkingLineCurved = item;
            } 
			else if (menuAction == actionMap.get("BubbleCloudTalkingLine")) {
                checkItemBubbleTalkingLineCloud = item;
            } 
			else if (menuAction == actionMap.get("BubbleDashedLine")) {
                checkItemBubbleDashedLine = item;
            }
			else if (menuAction == actionMap.get(FontColor.BLANC.toString())) {
				colorMenuItems.put(FontColor.BLANC.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.GRIS_50.toString())) {
				colorMenuItems.put(FontColor.GRIS_50.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.BLACK.toString())) {
				colorMenuItems.put(FontColor.BLACK.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.CREME.toString())) {
				colorMenuItems.put(FontColor.CREME.getColor(), item);
			} 
			else if (menuAction == actionMap.get(FontColor.ROSE_PALE.toString())) {
				colorMenuItems.put(FontColor.ROSE_PALE.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.BLEU_PALE.toString())) {
				colorMenuItems.put(FontColor.BLEU_PALE.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.VERT_CLAIR.toString())) {
				colorMenuItems.put(FontColor.VERT_CLAIR.getColor(), item);
			} 
			else if (menuAction == actionMap.get(FontColor.JAUNE_FONCE.toString())) {
				colorMenuItems.put(FontColor.JAUNE_FONCE.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.CORAIL.toString())) {
				colorMenuItems.put(FontColor.CORAIL.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.BLEU_DUR.toString())) {
				colorMenuItems.put(FontColor.BLEU_DUR.getColor(), item);
			} 
			else if (menuAction == actionMap.get(FontColor.VERT.toString())) {
				colorMenuItems.put(FontColor.VERT.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.ORANGE.toString())) {
				colorMenuItems.put(FontColor.ORANGE.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.ROSE_TROPICAL.toString())) {
				colorMenuItems.put(FontColor.ROSE_TROPICAL.getColor(), item);
			} 
			else if (menuAction == actionMap.get(FontColor.BLEU_ELECT.toString())) {
				colorMenuItems.put(FontColor.BLEU_ELECT.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.VERT_AVOCAT.toString())) {
				colorMenuItems.put(FontColor.VERT_AVOCAT.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.ROUGE.toString())) {
				colorMenuItems.put(FontColor.ROUGE.getColor(), item);
			} 
			else if (menuAction == actionMap.get(FontColor.ROUGE_RUBIS.toString())) {
				colorMenuItems.put(FontColor.ROUGE_RUBIS.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.BLEU_FONCE.toString())) {
				colorMenuItems.put(FontColor.BLEU_FONCE.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.VERT_FONCE.toString())) {
				colorMenuItems.put(FontColor.VERT_FONCE.getColor(), item);
			} 
			else if (menuAction == actionMap.get(FontColor.MARRON_FONCE.toString())) {
				colorMenuItems.put(FontColor.MARRON_FONCE.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.LILAS.toString())) {
				colorMenuItems.put(FontColor.LILAS.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.TURQUOISE.toString())) {
				colorMenuItems.put(FontColor.TURQUOISE.getColor(), item);
			} 
			else if (menuAction == actionMap.get(FontColor.ROSE_VIF.toString())) {
				colorMenuItems.put(FontColor.ROSE_VIF.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.VERT_LIME.toString())) {
				colorMenuItems.put(FontColor.VERT_LIME.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.BLEU_VERT.toString())) {
				colorMenuItems.put(FontColor.BLEU_VERT.getColor(), item);
			} 
			else if (menuAction == actionMap.get(FontColor.ROUGE_CLASSIQUE.toString())) {
				colorMenuItems.put(FontColor.ROUGE_CLASSIQUE.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.VERT_OLIVE.toString())) {
				colorMenuItems.put(FontColor.VERT_OLIVE.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.BLEU_SARCELLE.toString())) {
				colorMenuItems.put(FontColor.BLEU_SARCELLE.getColor(), item);
			} 
			else if (menuAction == actionMap.get(FontColor.ROUGE_BRIQUE.toString())) {
				colorMenuItems.put(FontColor.ROUGE_BRIQUE.getColor(), item);
			} else if (menuAction == actionMap.get(FontColor.BLEU_OCEAN.toString())) {
				colorMenuItems.put(FontColor.BLEU_OCEAN.getColor(), item);
			} 
			else if (menuAction == actionMap.get(FontColor.BLEU_OCEAN.toString())) {
				colorMenuItems.put(FontColor.BLEU_OCEAN.getColor(), item);
			}
		} else if (menuelement instanceof JMenuItem) {
			final JMenuItem item = (JMenuItem) menuelement;
			final Action menuAction = ((JMenuItem) menuelement).getAction();
			// Plain menu items are inspected only for undo and redo, which findCheckItems also
			// needs for the macOS accelerators.
			if (menuAction == actionMap.get("Undo")) {
				itemUndo = item;
			} else if (menuAction == actionMap.get("Redo")) {
				itemRedo = item;
			}
		}

		// Recurses into every sub-element, so items nested in popups and submenus are reached.
		MenuElement[] elements = menuelement.getSubElements();
		int i = elements.length;
		while (--i >= 0) {
			findCheckItems(elements[i]);
		}
	}

	// Disable menus items if the current decorator doesn't support specific capabilities.
	private void enableDecoratorCapabilitiesExchangeMenus() {
		// align horizontally
		JMenuItem menuItem = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Alignment.Name"));
		if (menuItem != null) {
			boolean canAlignHorizontally = true;
			if (decorator != null && decorator instanceof IDecoratorCapabilitiesExchange) {
				Boolean capability = ((IDecoratorCapabilitiesExchange) decorator).getCapability(DecoratorCapabilityTypes.canAlignHorizontally.name());
				// An absent capability (null) counts as supported; only an explicit false disables
				// the menu.
				if (capability != null && capability.booleanValue() == false) {
					canAlignHorizontally = false;
				}
			}
			menuItem.setEnabled(canAlignHorizontally);
		}
		
		// align vertically
		menuItem = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Vertical.Name"));
		if (menuItem != null) {
			boolean canAlignVertically = true;
			if (decorator != null && decorator instanceof IDecoratorCapabilitiesExchange) {
				Boolean capability = ((IDecoratorCapabilitiesExchange) decorator).getCapability(DecoratorCapabilityTypes.canAlignVertically.name());
				if (capability != null && capability.booleanValue() == false) {
					canAlignVertically = false;
				}
			}
			menuItem.setEnabled(canAlignVertically);
		}

		// Background color
		boolean enable = !workingCaption.isOnJacketSpine() && decorator == null;
		JMenuItem backgroundColorMenuItem = MenuFactory.getMenuItem(menuBar, "Background");
		backgroundColorMenuItem.setEnabled(enable);
	}
	
	private void disableMenuForAlphabetDecorator() {
		JMenuItem menuItemFont = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Font.Name"));
		if (menuItemFont != null) {
			menuItemFont.setEnabled(false);
		}
		JMenuItem menuItemSize = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Size.Name"));
		if (menuItemSize != null) {
			menuItemSize.setEnabled(false);
		}
		JMenuItem menuItemColor = MenuFactory.getMenuItem(menuBar, TEXT_MENU_RESOURCE_BUNDLE.getString("Color.Name"));
		if (menuItemColor != null) {
			menuItemColor.setEnabled(false);
		}
	}

	/**
	 * Package-private fields read by PreviewPanel.replaceUI whenever it builds a new preview.
	 */
	BufferedImage backgroundImage;
	Rectangle backgroundImageBoxAlignedBounds;
	/**
	 * Static, so the spine notice is shown at most once per run across all editors.
	 */
	private static boolean hasDisplayedSpineTextMessage = false;

	public void apply() {
		// Detach from the decorator before the host takes over, so later decorator changes do not
		// repaint a form that is closing.
		dispose();
		glassPaneHost.apply();
		
		// display a message for Spine Text not visible in a soft cover book
		if (!hasDisplayedSpineTextMessage) {
			// The flag is set on the first apply of a spine caption, so at most one
			// notice is shown per run.
			if (workingCaption != null && workingCaption.isOnJacketSpine()) {
				hasDisplayedSpineTextMessage = true;
				// If the book lookup throws, the caption is treated as being on a custom cover, so
				// the notice is still shown.
				boolean isCustomCover = true;
				try {
					isCustomCover = workingCaption.getPage().getBook().isCustomCover();
				} catch (Exception e1) {}
				if (isCustomCover) {
					// Deferred with invokeLater, so the message dialog opens after the host's
					// apply has completed.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("texteditor_spine_text_soft_cover_warning"), "", JOptionPane.INFORMATION_MESSAGE);
						}
					});
				}
			}
		}
	}

	public void removeCaptionDecorator() {
		dispose();
		// Same order as apply: stop listening to the decorator before the host removes it.
		glassPaneHost.removeCaptionDecorator();
	}

	public void removePhotoDecorator() {
	}

	public void removePhotoTitleDecorator() {
	}

	public void cancel() {
		dispose();
		glassPaneHost.cancel();
	}

	/**
	 * Focusing and selecting all lets the user replace the existing caption text by typing right
	 * away.
	 */
	public void setInitialFocus() {
		this.textPane.requestFocusInWindow();
		this.textPane.selectAll();
	}

	protected class MyUndoableEditListener implements UndoableEditListener {
		public void undoableEditHappened(UndoableEditEvent e) {
			// Every edit from the document ends up here. Both actions are refreshed, because a new
			// edit makes undo possible and clears any redo.
			undo.addEdit(e.getEdit());
			undoAction.updateUndoState();
			redoAction.updateRedoState();
		}
	}

	/**
	 * A failed undo is only printed. The enabled states are refreshed either way, so the buttons
	 * match what the UndoManager still holds.
	 */
	private void undo() {
		try {
			undo.undo();
		} catch (CannotUndoException ex) {
			System.out.println("Unable to undo: " + ex);
			ex.printStackTrace();
		}
		undoAction.updateUndoState();
		redoAction.updateRedoState();
	}

	class UndoAction extends AbstractAction {
		public UndoAction() {
			// The NAME "Undo" matches the actionMap key. It starts disabled because nothing has
			// been recorded yet.
			super("Undo");
			this.setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			TextEditorForm.this.undo();
		}

		protected void updateUndoState() {
			if (undo.canUndo()) {
				setEnabled(true);

			} else {
				setEnabled(false);
			}
		}
	}

	class RedoAction extends AbstractAction {
		public RedoAction() {
			super("Redo");
			this.setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			try {
				undo.redo();
			} catch (CannotRedoException ex) {
				System.out.println("Unable to redo: " + ex);
				ex.printStackTrace();
			}
			// After a redo, undo becomes possible again, hence both states are refreshed.
			updateRedoState();
			undoAction.updateUndoState();
		}

		protected void updateRedoState() {
			if (undo.canRedo()) {
				setEnabled(true);

			} else {
				setEnabled(false);
			}
		}
	}

	// --- Spell checker session
	private void setupSpellCheckerSession(JTextPane textPane) {
		
		// The null check makes the property loading happen only once per run. A file that fails to
		// load leaves an empty but non-null Properties, so it is not retried.
		if (spellPropertiesEnglish == null) {
			// --- Load the lexicon properties, with full dictionary paths.
			spellPropertiesEnglish = new Properties();
			try {
				FileInputStream inEnglish = new FileInputStream(new File(Utilities.getApplicationAbsolutePath(), SPELL_CHECKER_PROPERTIES_FILENAME_EN));
				try {
					spellPropertiesEnglish.load(inEnglish);
				} finally {
					inEnglish.close();
				}
				// Relative dictionary paths inside the file must become absolute before a spelling
				// session can open them.
				addFullPathToSpellCheckerProperties(spellPropertiesEnglish);
			} catch (Exception e) {
				Utilities.print("English Spell Checker Properties setting: " + e.toString());
			}

			spellPropertiesFrench = new Properties();
			try {
				FileInputStream inFrench = new FileInputStream(new File(Utilities.getApplicationAbsolutePath(), SPELL_CHECKER_PROPERTIES_FILENAME_FR));
				try {
					spellPropertiesFrench.load(inFrench);
				} finally {
					inFrench.close();
				}
				addFullPathToSpellCheckerProperties(spellPropertiesFrench);
			} catch (Exception e) {
				Utilities.print("French Spell Checker Properties setting: " + e.toString());
			}
			
			LicenseKey.setKey(SPELL_CHECKER_LICENSE_KEY);
		}
			
		// A new spelling session is created for every editor, using whichever language is selected
		// at that moment.
		PropSpellingSession sentry = new PropSpellingSession(isFrenchDictionary ? spellPropertiesFrench : spellPropertiesEnglish);
		Utilities.print("Sentry Java SDK Version: " + PropSpellingSession.version());

		spellBackgroundChecker = new SpellBackgroundChecker(textPane, sentry);
		spellBackgroundChecker.setZigZagColor(Color.red);

		// isPopupTrigger fires on mouse press on some platforms and on release on others, so every
		// mouse event is routed to checkPopup, which ignores non-triggers.
		textPane.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				checkPopup(e);
			}
			public void mousePressed(MouseEvent e) {
				checkPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				checkPopup(e);
			}
			public void mouseEntered(MouseEvent e) {
				checkPopup(e);
			}
			public void mouseExited(MouseEvent e) {
				checkPopup(e);
			}
		});

		// Deferred so the first full check runs after construction finishes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				spellBackgroundChecker.recheckAll();
			}
		});
	}

	/**
	 * Prefixes the application path to every string value that contains "lex/" anywhere. For
	 * example, a value "lex/words" becomes the application path followed by "lex/words"; values
	 * without "lex/" are kept as they are.
	 */
	private void addFullPathToSpellCheckerProperties(Properties spellProperties) {
		for (Object k : spellProperties.keySet()) {
			Object o = spellProperties.get(k);
			if (o != null && o instanceof String) {
				String s = (String) o;
				if (s.contains("lex/")) {
					String newValue = Utilities.getApplicationAbsolutePath() + s;
					spellProperties.put(k, newValue);
				}
			}
		}
	}

	/**
	 * A suggestion menu is shown only for a popup trigger over a word the checker marked as
	 * misspelled; a null menu from the checker means nothing is shown.
	 */
	private void checkPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			Point pt = new Point(e.getX(), e.getY());
			if (spellBackgroundChecker.isInMisspelledWord(pt)) {
				JPopupMenu popup = spellBackgroundChecker.createPopupMenu(e.getX(), e.getY(), 8, "Ignore All", "Add", "(No suggestions)");
				if (popup == null) {
					return;
				}
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * The action command holds the font name. Besides changing this caption, the choice is stored
	 * as the static default for later empty captions.
	 */
	private class FontAction extends AbstractAction {
		public FontAction(String actionCommand) {
			putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		}

		public void actionPerformed(ActionEvent evt) {
			String command = evt.getActionCommand();
			FontBook font = FontBook.get(command);
			currentMenuFontname = font.getName();

			selectFont(font);

			// Force the screen view to repaint following a menu selection
			TextEditorForm.this.repaint();
		}
	}

	/**
	 * Also re-applies currentFontSize so a font change never drops the selected size. It then
	 * re-wraps, because line breaks depend on the font, and checks exactly the item for the chosen
	 * font; items absent from the menu are skipped.
	 */
	private void selectFont(FontBook font) {
		workingCaption.setFontname(font.getName());
		workingCaption.setFontsize(currentFontSize);
		CaptionLine.wordWrap(workingCaption, wordWrapTextPane);

		if (checkItemArial != null) {
			checkItemArial.setSelected(font == FontBook.ARIAL);
		}
		if (checkItemLiberationSans != null) {
			checkItemLiberationSans.setSelected(font == FontBook.LIBERATION_SANS);
		}
		if (checkItemTimes != null) {
			checkItemTimes.setSelected(font == FontBook.TIMES);
		}
		if (checkItemLiberationSerif != null) {
			checkItemLiberationSerif.setSelected(font == FontBook.LIBERATION_SERIF);
		}
		if (checkItemComic != null) {
			checkItemComic.setSelected(font == FontBook.COMIC);
		}
		if (checkItemPalatino != null) {
			checkItemPalatino.setSelected(font == FontBook.PALATINO);
		}
		if (checkItemAllegro != null) {
			checkItemAllegro.setSelected(font == FontBook.ALLEGRO);
		}
		if (checkItemAscot != null) {
			checkItemAscot.setSelected(font == FontBook.ASCOT);
		}
		if (checkItemJenny != null) {
			checkItemJenny.setSelected(font == FontBook.JENNY);
		}
		if (checkItemDosis != null) {
			checkItemDosis.setSelected(font == FontBook.DOSIS);
		}
		if (checkItemSacramento != null) {
			checkItemSacramento.setSelected(font == FontBook.SACRAMENTO);
		}
		if (checkItemDancingScript != null) {
			checkItemDancingScript.setSelected(font == FontBook.DANCING_SCRIPT);
		}
		if (checkItemHandlee != null) {
			checkItemHandlee.setSelected(font == FontBook.HANDLEE);
		}
		if (checkItemJosefinSans != null) {
			checkItemJosefinSans.setSelected(font == FontBook.JOSEFIN_SANS);
		}
		if (checkItemOpenSans != null) {
			checkItemOpenSans.setSelected(font == FontBook.OPEN_SANS);
		}
		if (checkItemAmaticSC != null) {
			checkItemAmaticSC.setSelected(font == FontBook.AMATIC_SC_SANS);
		}
		if (checkItemAmaticSCBold != null) {
			checkItemAmaticSCBold.setSelected(font == FontBook.AMATIC_SC_SANS_BOLD);
		}
	}

	private class FontSizeAction extends AbstractAction {

		public FontSizeAction(String actionCommand) {
			putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		}

		/**
		 * The command is one of the fixed size strings from initActions, so parseInt always gets a
		 * number here.
		 */
		public void actionPerformed(ActionEvent evt) {
			String command = evt.getActionCommand();
			int fontsize = Integer.parseInt(command);
			currentMenuFontSize = fontsize;

			selectFontSize(fontsize);

			// Force the screen view to repaint following a menu selection
			TextEditorForm.this.repaint();
		}
	}

	/**
	 * Stores the size in the static currentFontSize and the caption, re-wraps, and checks the
	 * matching size item. A size that matches no item, such as 16, leaves every size item
	 * unchecked.
	 */
	private void selectFontSize(int fontsize) {
		// HACK HACK HACK for font sizing for caption on book spine: allows smallest font sizes only
		if (workingCaption.isOnJacketSpine()) {
			// Spine limit: any request above 14 becomes 12. For example, 18 becomes 12, while 14
			// and 10 are kept.
			if (fontsize > 14) {
				Utilities.print("--- HACK HACK HACK --- NO TEXT BIGGER THAN 14 PTS ON SPINE");
				fontsize = 12;
			}
		}

		currentFontSize = fontsize;
		workingCaption.setFontsize(currentFontSize);
		CaptionLine.wordWrap(workingCaption, wordWrapTextPane);
		// All nine size items are assumed to be found together, so only the first is tested before
		// setting the rest.
		if (checkItemSize10 != null) { // To check first menu item as touchstone
			checkItemSize10.setSelected(fontsize == 10);
			checkItemSize12.setSelected(fontsize == 12);
			checkItemSize14.setSelected(fontsize == 14);
			checkItemSize18.setSelected(fontsize == 18);
			checkItemSize24.setSelected(fontsize == 24);
			checkItemSize36.setSelected(fontsize == 36);
			checkItemSize48.setSelected(fontsize == 48);
			checkItemSize60.setSelected(fontsize == 60);
			checkItemSize72.setSelected(fontsize == 72);
		}
	}

	private class BackgoundColorAction extends AbstractAction {
		private Dialog modalOwner;

		public BackgoundColorAction(Dialog modalOwner) {
			this.modalOwner = modalOwner;
			putValue(Action.ACTION_COMMAND_KEY, "Background");
		}

		/**
		 * Opens a background colour dialog seeded with the caption's current box attributes.
		 */
		public void actionPerformed(ActionEvent e) {
			final TextEditorBackgroundColorChooser dialog = new TextEditorBackgroundColorChooser(modalOwner, workingCaption.getBoxAttr());
			
			dialog.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Both the final-change and in-progress listeners copy the attributes into the
					// caption and repaint, so the preview follows the dialog while values are
					// still being adjusted.
					workingCaption.setBoxAttr(dialog.getBoxAttr());
					TextEditorForm.this.repaint();
				}
			});

			dialog.addChangingListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					workingCaption.setBoxAttr(dialog.getBoxAttr());
					TextEditorForm.this.repaint();
				}
			});
			
			// Copied once before the dialog is shown, so the preview reflects the dialog's
			// starting values immediately.
			workingCaption.setBoxAttr(dialog.getBoxAttr());
			TextEditorForm.this.repaint();
	        
			// APPLICATION_MODAL makes setVisible below block until the dialog closes.
			dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

			dialog.pack();
			UI.centerComponent(dialog, TextEditorForm.this);
			dialog.setVisible(true);
		}
	}

	
	private class ColorAction extends AbstractAction {
		public ColorAction(String alignment) {
			putValue(Action.ACTION_COMMAND_KEY, alignment);
		}

		public void actionPerformed(ActionEvent evt) {
			if (textPane != null) {
				// An unknown colour name (null from FontColor.get) is ignored without changing
				// anything.
				FontColor color = FontColor.get(evt.getActionCommand());

				if (color != null && workingCaption != null) {
					Color textcolor = color.getColor();
					currentMenuColor = textcolor;
					selectColor(textcolor);

					// Force the screen view to repaint following a menu selection
					TextEditorForm.this.repaint();
				}
			}
		}
	}

	/**
	 * Clears every palette check mark, then checks the one whose Color equals the new colour. A
	 * colour outside the palette is still stored in the caption but leaves no item checked.
	 */
	public void selectColor(Color color) {
		workingCaption.setColor(color);
		for (JCheckBoxMenuItem menuItem : colorMenuItems.values()) {
			menuItem.setSelected(false);
		}
		JCheckBoxMenuItem menuItem = colorMenuItems.get(color);
		if (menuItem != null) {
			menuItem.setSelected(true);
		}
	}

	private class AlignmentAction extends AbstractAction {
		public AlignmentAction(String alignment) {
			putValue(Action.ACTION_COMMAND_KEY, alignment);
		}

		public void actionPerformed(ActionEvent evt) {
			if (textPane != null) {
				int alignment = 0;
				String command = evt.getActionCommand();
				try {
					// An unparsable command leaves alignment at 0, which is
					// StyleConstants.ALIGN_LEFT.
					alignment = Integer.parseInt(command, 10);
				} catch (NumberFormatException e) {
				}
				currentMenuAlignment = alignment;
				TextEditorForm.this.selectAlignment(alignment);

				// Force the screen view to repaint following a menu selection
				TextEditorForm.this.repaint();
			}
		}
	}

	/**
	 * Unlike the other select methods, this one rebuilds the preview immediately. It therefore
	 * needs textUIPanel to exist, which the constructor ensures by calling it after the preview
	 * panel is created.
	 */
	private void selectAlignment(int alignment) {
		workingCaption.setAlignment(alignment);
		if (checkItemAlignmentLeft != null) {
			checkItemAlignmentLeft.setSelected(alignment == StyleConstants.ALIGN_LEFT);
		}
		if (checkItemAlignmentCenter != null) {
			checkItemAlignmentCenter.setSelected(alignment == StyleConstants.ALIGN_CENTER);
		}
		if (checkItemAlignmentRight != null) {
			checkItemAlignmentRight.setSelected(alignment == StyleConstants.ALIGN_RIGHT);
		}
		textUIPanel.replaceUI();
	}

	private class VertAlignmentAction extends AbstractAction {
		public VertAlignmentAction(String alignmentv) {
			putValue(Action.ACTION_COMMAND_KEY, alignmentv);
		}

		public void actionPerformed(ActionEvent evt) {
			if (textPane != null) {
				EnumVertAlignment alignment = null;
				String command = evt.getActionCommand();
				// A null command or caption ignores the selection entirely.
				if (workingCaption != null && command != null) {
					alignment = EnumVertAlignment.get(command);
					TextEditorForm.this.selectVertAlignment(alignment);

					// Force the screen view to repaint following a menu selection
					TextEditorForm.this.repaint();
				}
			}
		}
	}

	/**
	 * Stores the alignment in the caption and checks the single matching item; items that were not
	 * found are skipped.
	 */
	private void selectVertAlignment(EnumVertAlignment alignment) {
		workingCaption.setVertAlignment(alignment);
		if (checkItemVertAlignmentTop != null) {
			checkItemVertAlignmentTop.setSelected(alignment == EnumVertAlignment.TOP);
		}
		if (checkItemVertAlignmentCenter != null) {
			checkItemVertAlignmentCenter.setSelected(alignment == EnumVertAlignment.CENTER);
		}
		if (checkItemVertAlignmentBottom != null) {
			checkItemVertAlignmentBottom.setSelected(alignment == EnumVertAlignment.BOTTOM);
		}
	}

	/**
	 * Holds exactly one preview view at a time. replaceUI throws the old one away and builds a new
	 * one scaled to the panel's current size.
	 */
	private class PreviewPanel extends JPanel {
		private final CaptionDecorator decorator;
		private final BasicCaption caption;

		private PreviewPanel(BasicCaption caption) {
			this.caption = caption;
			this.decorator = caption.getDecorator();
			// A null layout means the view appears only at the position set by setLocation in
			// replaceUI.
			setLayout(null);
			addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					// Every resize rebuilds the preview at the new scale; this is also what
					// replaces the constructor's placeholder view.
					replaceUI();
					repaint();
				}
			});
		}
		/**
		 * The scale fits the caption box, plus any decorator layers, inside the panel minus a
		 * margin on each side. For example, with a 600 x 400 panel, a 10 px margin and a 200 x 100
		 * box, scaleW is 580/200 = 2.9 and scaleH is 380/100 = 3.8, so 2.9 is used and the whole
		 * box fits.
		 */
		public void replaceUI() {

			removeAll();
			
			// get the size of the available panel, we will scale to fit (size - 2*GLASSPANES_MARGIN)
			BoundingBox boundingBox = caption.getPlaceHolderBoundingBox();
			if (decorator != null) {
				// With a decorator, fitting uses the full size of its layers at scale 1.0, so a
				// frame or bubble around the text also fits.
				boundingBox = decorator.getLayersDimensionInPixels(boundingBox, 1.0d);
			}
			double scaleW = ((getWidth() - Application.GLASSPANES_MARGIN * 2.0d) / boundingBox.getWidth());
			double scaleH = ((getHeight() - Application.GLASSPANES_MARGIN * 2.0d) / boundingBox.getHeight());
			double scale = Math.min(scaleW, scaleH);
			
			TextUI textUI = TextUI.createForTextEditor(workingCaption, scale, backgroundImage, backgroundImageBoxAlignedBounds, false);
			textUI.enableDnD(false);
			double width = textUI.getWidth();
			double height = textUI.getHeight();
			if (workingCaption.getDecorator() != null) {
				Insets marginsInPixels = workingCaption.getDecorator().getLayersMarginsInPixels(workingCaption.getBoundingBox(), scale);
				BoundingBox dimensionInPixels = workingCaption.getDecorator().getLayersDimensionInPixels(workingCaption.getBoundingBox(), scale);
				
				width = dimensionInPixels.getWidth();
				height = dimensionInPixels.getHeight();
				// Centres the decorator's full area in the panel, then shifts the text view right
				// and down by the decorator's left and top margins so the text sits inside it.
				textUI.setLocation((int)((getWidth() - width)/2 + marginsInPixels.left), (int)(getHeight() - height)/2 + marginsInPixels.top);
			} else {
				// Without a decorator the text view itself is centred, e.g. a 200 x 100 view in a
				// 600 x 400 panel lands at (200, 150).
				textUI.setLocation((int)(getWidth() - width)/2, (int)(getHeight() - height)/2);
			}
			add(textUI);
			repaint();
		}
	}
	
	// Deprecated fonts used in older projects; their menu items are kept only for projects that use them
	public static void checkForDeprecatedFontsInProject(Project project) {

		// arial
		if (!arialUsedInBook) {
			arialUsedInBook = project.isFontUsedInBook("Arial");
		}
		// times
		if (!timesUsedInBook) {
			timesUsedInBook = project.isFontUsedInBook("Times");
		}
		// comic
		if (!comicUsedInBook) {
			comicUsedInBook = project.isFontUsedInBook("Comic");
		}
		// palatino
		if (!palatinoUsedInBook) {
			palatinoUsedInBook = project.isFontUsedInBook("Palatino");
		}
	}
}
