package com.ixvitec.bookdesigner.gui.texteditor;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.TextAttr;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.ReplaceCaptionCmd;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.MenuFactory;
import com.ixvitec.bookdesigner.gui.SpellBackgroundChecker;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;
import com.wintertree.ssce.LicenseKey;
import com.wintertree.ssce.PropSpellingSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Text editor/UI: dialog that contains a text panel (where you edit the text) and
 * a text rendering panel (where you see what the text looks like).
 *
 */
public class TextEditor extends JDialog {
    private static final ResourceBundle TEXT_MENU_RESOURCE_BUNDLE = ResourceBundle.getBundle("com.ixvitec.bookdesigner.resources.textmenu");
    private static final int SPELL_CHECKER_LICENSE_KEY = 0;

    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;

    private JTextPane textPane1;
    private JPanel renderingPanel;
    private JSplitPane splitPane;
    private JScrollPane textScrollPane;
    private JButton buttonMaximize;
    private JPanel topSplitPanel;

    private JTextPane wordWrapTextPane; // carrier to use IxviTec word wrapping

    private BasicCaption workingCaption;

    private static int currentFontSize = 0;
    private HashMap actions;
    private JMenuBar menuBar;

    // code for undo & redo      -----------------------------------------------
    protected UndoManager       undo = new UndoManager();
    protected UndoAction        undoAction;
    protected RedoAction        redoAction;
    // end code for UNDO & REDO

    private static String SPELL_CHECKER_PROPERTIES_FILENAME_EN = "lex/ssce_en.properties";
    private static String SPELL_CHECKER_PROPERTIES_FILENAME_FR = "lex/ssce_fr.properties";
    private SpellBackgroundChecker spellBackgroundChecker;
    private static boolean spellCheckerEnabled = true;
    private Color pageBackgroundColor;
    public static void setSpellCheckerEnabled(boolean spellCheckerEnabled) {
        TextEditor.spellCheckerEnabled = spellCheckerEnabled;
    }
    public static boolean getSpellCheckerEnabled() {
        return spellCheckerEnabled;
    }

    private static boolean isFrenchDictionary = Application.getLanguage().equals("fr");
    public static void setFrenchDictionary(boolean frenchDictionary) {
        isFrenchDictionary = frenchDictionary;
    }

      private static Properties spellPropertiesEnglish = null;
      private static Properties spellPropertiesFrench = null;

    private Map actionMap;

    private JCheckBoxMenuItem checkItemArial;
    private JCheckBoxMenuItem checkItemTimes;
    private JCheckBoxMenuItem checkItemComic;
    private JCheckBoxMenuItem checkItemPalatino;
    private JCheckBoxMenuItem checkItemAllegro;
    private JCheckBoxMenuItem checkItemAscot;
    private JCheckBoxMenuItem checkItemJenny;
    private JCheckBoxMenuItem checkItemSize10;
    private JCheckBoxMenuItem checkItemSize12;
    private JCheckBoxMenuItem checkItemSize14;
    private JCheckBoxMenuItem checkItemSize18;
    private JCheckBoxMenuItem checkItemSize24;
    private JCheckBoxMenuItem checkItemSize36;
    private JCheckBoxMenuItem checkItemAlignmentLeft;
    private JCheckBoxMenuItem checkItemAlignmentCenter;
    private JCheckBoxMenuItem checkItemAlignmentRight;
    private JCheckBoxMenuItem checkItemVertAlignmentTop;
    private JCheckBoxMenuItem checkItemVertAlignmentCenter;
    private JCheckBoxMenuItem checkItemVertAlignmentBottom;
    private JCheckBoxMenuItem checkItemShadowOn;

    private Map<Color, JCheckBoxMenuItem> colorMenuItems = new HashMap<Color, JCheckBoxMenuItem>();

    boolean hasBeenMaximized = false;
    private Rectangle originalBounds;

    /**
     * Creates the dialog for the caption to be edited.
     * @param caption Caption text editing starts from, and replace text command is executed on.
     * @param pageBackgroundColor Color of the text editor rendering area.
     * @param backgroundImage Image of the background image associated with the text editor rendering area.
     * @param backgroundImageBoxAlignedBounds Bounds of the background image in page document pixels.
     */
    public TextEditor(BasicCaption caption, Color pageBackgroundColor, BufferedImage backgroundImage, Rectangle backgroundImageBoxAlignedBounds) {
        $$$setupUI$$$();
        workingCaption = new BasicCaption(caption, 1.0);
        this.pageBackgroundColor = pageBackgroundColor;
        setTitle(Resource.BUNDLE.getString("TEXT_DIALOG_TITLE"));
        setIconImage(Application.TEXT_ICON_IMAGE);
        setContentPane(contentPane);
        getRootPane().setDefaultButton(buttonOK);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        buttonMaximize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onMaximize();
            }
        });

// call onOK() when cross is clicked
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onOK();
            }
        });

// call onCancel() on ESCAPE
        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        try {
            textScrollPane.setMinimumSize(new Dimension(100,100));
            textPane1.setFont(FontBook.getFont(FontBook.ARIAL, 14));
            textPane1.setText(workingCaption.getText());
            wordWrapTextPane = new JTextPane();

            // Code for undo redo -----------------------------------------------------------------------

            Document doc = textPane1.getDocument();
            doc.addUndoableEditListener(new MyUndoableEditListener());

            // Repaint on every document change so the rendering follows the text immediately.
            textPane1.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent e) {
                    TextEditor.this.repaint();
                }

                public void removeUpdate(DocumentEvent e) {
                    TextEditor.this.repaint();
                }

                public void changedUpdate(DocumentEvent e) {
                    TextEditor.this.repaint();
                }
            });

            addWindowListener(new WindowAdapter() {
                public void windowActivated(WindowEvent e) {
                    splitPane.setVisible(true);
                    if (workingCaption.getWidth() < workingCaption.getHeight()) {
                        splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
                    } else {
                        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
                    }
                    validate();
                    splitPane.setDividerLocation(0.5);
                    textPane1.requestFocusInWindow();
                    repaint();
                }
            });

            textPane1.setName("CaptionEditorUI_editorPane");
            textPane1.setEditable(true);
        }
        catch(Exception e) {
            Utilities.print(e.toString());
        }

        try {
            createActionTable(textPane1);
            undoAction = new UndoAction();
            redoAction = new RedoAction();
            if (Application.isMacOSX()) {
                int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
                textPane1.registerKeyboardAction(undoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask), JComponent.WHEN_FOCUSED);
                textPane1.registerKeyboardAction(redoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask | InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
            }
        }
        catch(Exception e) {
            Utilities.print(e.toString());
        }

        try {
            renderingPanel.setLayout(new TextRenderingPanelLayout());
            TextUI textUI = TextUI.createForTextEditor(workingCaption, backgroundImage, backgroundImageBoxAlignedBounds, false);
            renderingPanel.add(textUI);
            setMinimumSize(new Dimension(350, 300));

            initActions();
            findCheckItems(menuBar);
            setJMenuBar(menuBar);
            setEditorShadow(workingCaption.getPageShadow());

            if (workingCaption.isOnJacketSpine()) {
                // Show the spine message and disable background color menu item
                JLabel label = new JLabel(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("texteditor_jacket_spine_message"));
                Font f = label.getFont();
                label.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
                label.setHorizontalAlignment(SwingConstants.CENTER);
                topSplitPanel.add(label, BorderLayout.PAGE_END);

                JMenuItem backgroundColorMenuItem = MenuFactory.getMenuItem(menuBar, "Background");
                backgroundColorMenuItem.setEnabled(false);
            }

        }
        catch(Exception e) {
            Utilities.print(e.toString());
        }

        try {
            selectFontSize(getCurrentFontSize());
            selectFont(getCurrentFont());
            selectAlignment(getCurrentAlignment());
            selectColor(getCurrentColor());
            EnumVertAlignment vertalign = workingCaption.isAlignOnTop() ? EnumVertAlignment.TOP : EnumVertAlignment.BOTTOM;
            if (workingCaption.getVertAlignment() != null) {
                vertalign = workingCaption.getVertAlignment();
            }
            selectVertAlignment(vertalign);
        }
        catch(Exception e) {
            Utilities.print(e.toString());
        }

        try {
            // On the spine, force vertical centering and disable the other vertical
            // alignments and the large font sizes.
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
            }
        }
        catch(Exception e) {
            Utilities.print(e.toString());
        }

        try {
            if (spellCheckerEnabled) {
                setupSpellCheckerSession(textPane1);
            }
        }
        catch(Exception e) {
            Utilities.print(e.toString());
        }

        splitPane.setVisible(false);  // Must be invisible BEFORE WindowActivated STEP!!!
        splitPane.getBottomComponent().setMinimumSize(new Dimension(100, 100));
    }

    public FontBook getCurrentFont() {
        if (workingCaption == null || workingCaption.isEmpty()) {
            return FontBook.get(ReplaceCaptionCmd.currentFontname);
        } else {
            return FontBook.get(workingCaption.getFontName());
        }
    }

    public int getCurrentFontSize() {
        if (workingCaption == null || workingCaption.isEmpty()) {
            return ReplaceCaptionCmd.currentFontsize;
        } else {
            return workingCaption.getFontSize();
        }
    }
    public int getCurrentAlignment() {
        if (workingCaption == null || workingCaption.isEmpty()) {
            return ReplaceCaptionCmd.currentAlignment;
        } else {
            return workingCaption.getAlignment();
        }
    }

    public Color getCurrentColor() {
        if (workingCaption == null || workingCaption.isEmpty()) {
            return ReplaceCaptionCmd.currentColor;
        } else {
            return workingCaption.getColor();
        }
    }

    private void setupSpellCheckerSession(JTextPane textPane) {
        if (spellPropertiesEnglish == null) {
            spellPropertiesEnglish = new Properties();
            try {
                loadProperties(spellPropertiesEnglish, SPELL_CHECKER_PROPERTIES_FILENAME_EN);
            } catch (Exception e) {
                Utilities.print("English Spell Checker Properties setting: " + e.toString());
            }
            spellPropertiesFrench = new Properties();
            try {
                loadProperties(spellPropertiesFrench, SPELL_CHECKER_PROPERTIES_FILENAME_FR);
            } catch (Exception e) {
                Utilities.print("French Spell Checker Properties setting: " + e.toString());
            }
            LicenseKey.setKey(SPELL_CHECKER_LICENSE_KEY);
        }
        PropSpellingSession sentry = new PropSpellingSession(isFrenchDictionary ? spellPropertiesFrench : spellPropertiesEnglish);
        Utilities.print("Sentry Java SDK Version: " + PropSpellingSession.version());
        spellBackgroundChecker = new SpellBackgroundChecker(textPane, sentry);
        spellBackgroundChecker.setZigZagColor(Color.red);


        // configure right-click popup
        textPane.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {checkPopup(e);}
            public void mousePressed(MouseEvent e) {checkPopup(e);};
            public void mouseReleased(MouseEvent e) {checkPopup(e);};
            public void mouseEntered(MouseEvent e) {checkPopup(e);};
            public void mouseExited(MouseEvent e) {checkPopup(e);};
        });

        // initial spelling check
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                spellBackgroundChecker.recheckAll();
            }
        });
    }

    private static void loadProperties(Properties props, String filename) throws Exception {
        FileInputStream in = new FileInputStream(filename);
        try {
            props.load(in);
        } finally {
            in.close();
        }
    }

    private void checkPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            Point pt = new Point(e.getX(), e.getY());
            if (spellBackgroundChecker.isInMisspelledWord(pt)) {
                final JPopupMenu popup = spellBackgroundChecker.createPopupMenu(e.getX(), e.getY(), // location
                        8, // limit of suggestions to show
                        "Ignore All", // text to show for Ignore command
                        "Add", // text to show for Add command
                        "(No suggestions)"); // text to show if no suggestions available
                if (popup == null) {
                    return; // should never be null here, but code safely nonetheless.
                }

                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    private void createActionTable(JTextComponent textComponent) {
        actions = new HashMap();
        Action[] actionsArray = textComponent.getActions();
        for (int i = 0; i < actionsArray.length; i++) {
            Action a = actionsArray[i];
            actions.put(a.getValue("Name"), a);
        }
    }

    private void initActions() {
        actionMap = new HashMap();
        actionMap.put("Undo", undoAction);
        actionMap.put("Redo", redoAction);
        actionMap.put("Cut", new DefaultEditorKit.CutAction());
        actionMap.put("Copy", new DefaultEditorKit.CopyAction());
        actionMap.put("Paste", new DefaultEditorKit.PasteAction());
        actionMap.put("select-all", getActionByName(DefaultEditorKit.selectAllAction));

        actionMap.put("Bold", new StyledEditorKit.BoldAction());
        actionMap.put("Italic", new StyledEditorKit.ItalicAction());
        actionMap.put("Underline", new StyledEditorKit.UnderlineAction());

        actionMap.put("FontSize10",    new FontSizeAction("10"));
        actionMap.put("FontSize12",    new FontSizeAction("12"));
        actionMap.put("FontSize14",    new FontSizeAction("14"));
        actionMap.put("FontSize18",    new FontSizeAction("18"));
        actionMap.put("FontSize24",    new FontSizeAction("24"));
        actionMap.put("FontSize36",    new FontSizeAction("36"));

        actionMap.put("Arial",    new FontAction(FontBook.ARIAL.getName()));
        actionMap.put("Times",    new FontAction(FontBook.TIMES.getName()));
        actionMap.put("Comic",    new FontAction(FontBook.COMIC.getName()));
        actionMap.put("Palatino", new FontAction(FontBook.PALATINO.getName()));
        actionMap.put("Allegro",  new FontAction(FontBook.ALLEGRO.getName()));
        actionMap.put("Ascot",    new FontAction(FontBook.ASCOT.getName()));
        actionMap.put("Jenny",    new FontAction(FontBook.JENNY.getName()));

        actionMap.put("Background", new BackgoundColorAction(this));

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

        actionMap.put("Left",   new AlignmentAction(Integer.toString(StyleConstants.ALIGN_LEFT)));
        actionMap.put("Right",  new AlignmentAction(Integer.toString(StyleConstants.ALIGN_RIGHT)));
        actionMap.put("Center", new AlignmentAction(Integer.toString(StyleConstants.ALIGN_CENTER)));

        actionMap.put("Top", new VertAlignmentAction(EnumVertAlignment.TOP.toString()));
        actionMap.put("Bottom", new VertAlignmentAction(EnumVertAlignment.BOTTOM.toString()));
        actionMap.put("CenterV", new VertAlignmentAction(EnumVertAlignment.CENTER.toString()));

        actionMap.put("ShadowState", new ShadowState());

        MenuFactory.configureActionMap(TEXT_MENU_RESOURCE_BUNDLE, actionMap);

        menuBar = MenuFactory.createMenuBar(TEXT_MENU_RESOURCE_BUNDLE, actionMap);
    }

    private Action getActionByName(String name) {
        return (Action) actions.get(name);
    }

    private void findCheckItems(JMenuBar menuBar) {
        findCheckItems((MenuElement)menuBar);
        if (   checkItemArial == null || checkItemTimes == null || checkItemComic == null || checkItemPalatino == null || checkItemAllegro == null || checkItemAscot == null || checkItemJenny == null
            || checkItemSize10 == null || checkItemSize12 == null || checkItemSize14 == null || checkItemSize18 == null || checkItemSize24 == null || checkItemSize36 == null
            || checkItemAlignmentLeft == null || checkItemAlignmentCenter == null || checkItemAlignmentRight == null
            || checkItemVertAlignmentTop == null || checkItemVertAlignmentCenter == null || checkItemVertAlignmentBottom == null
            || checkItemShadowOn == null
            || colorMenuItems.size() == 0) {
            Utilities.print("ERROR - Can't find a check menu item (it won't appear checked when selected)");
        }
    }

    private void findCheckItems(MenuElement menuelement) {
        if (menuelement instanceof JCheckBoxMenuItem) {
            JCheckBoxMenuItem item = (JCheckBoxMenuItem)menuelement;
            Action menuAction = ((JCheckBoxMenuItem) menuelement).getAction();
            if (menuAction == actionMap.get("Arial")) {
                checkItemArial = item;
            } else if (menuAction == actionMap.get("Times")) {
                checkItemTimes = item;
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
            } else if (menuAction == actionMap.get("FontSize10")) {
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
            } else if (menuAction == actionMap.get("ShadowState")) {
                checkItemShadowOn = item;
            } else if (menuAction == actionMap.get(FontColor.BLANC.toString())) {
                colorMenuItems.put(FontColor.BLANC.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.GRIS_50.toString())) {
                colorMenuItems.put(FontColor.GRIS_50.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.BLACK.toString())) {
                colorMenuItems.put(FontColor.BLACK.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.CREME.toString())) {
                colorMenuItems.put(FontColor.CREME.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.ROSE_PALE.toString())) {
                colorMenuItems.put(FontColor.ROSE_PALE.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.BLEU_PALE.toString())) {
                colorMenuItems.put(FontColor.BLEU_PALE.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.VERT_CLAIR.toString())) {
                colorMenuItems.put(FontColor.VERT_CLAIR.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.JAUNE_FONCE.toString())) {
                colorMenuItems.put(FontColor.JAUNE_FONCE.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.CORAIL.toString())) {
                colorMenuItems.put(FontColor.CORAIL.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.BLEU_DUR.toString())) {
                colorMenuItems.put(FontColor.BLEU_DUR.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.VERT.toString())) {
                colorMenuItems.put(FontColor.VERT.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.ORANGE.toString())) {
                colorMenuItems.put(FontColor.ORANGE.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.ROSE_TROPICAL.toString())) {
                colorMenuItems.put(FontColor.ROSE_TROPICAL.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.BLEU_ELECT.toString())) {
                colorMenuItems.put(FontColor.BLEU_ELECT.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.VERT_AVOCAT.toString())) {
                colorMenuItems.put(FontColor.VERT_AVOCAT.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.ROUGE.toString())) {
                colorMenuItems.put(FontColor.ROUGE.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.ROUGE_RUBIS.toString())) {
                colorMenuItems.put(FontColor.ROUGE_RUBIS.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.BLEU_FONCE.toString())) {
                colorMenuItems.put(FontColor.BLEU_FONCE.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.VERT_FONCE.toString())) {
                colorMenuItems.put(FontColor.VERT_FONCE.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.MARRON_FONCE.toString())) {
                colorMenuItems.put(FontColor.MARRON_FONCE.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.LILAS.toString())) {
                colorMenuItems.put(FontColor.LILAS.getColor(), item);
            } else if (menuAction == actionMap.get(FontColor.TURQUOISE.toString())) {
                colorMenuItems.put(FontColor.TURQUOISE.getColor(), item);
            }
        }

        MenuElement[] elements = menuelement.getSubElements();
        int i = elements.length;
        while(--i >= 0) {
            findCheckItems(elements[i]);
        }
    }

    @Override
    public void paint(Graphics g) {
        if (workingCaption.getText()==null && textPane1.getText() != null || !workingCaption.getText().equals(textPane1.getText())) {
            workingCaption.setText(textPane1.getText());
            CaptionLine.wordWrap(workingCaption, wordWrapTextPane);
        }
        super.paint(g);
    }

    private void onOK() {
        apply();
        setVisible(false);
    }

    private void onCancel() {
        cancel();
        setVisible(false);
    }

    private void onMaximize() {
        if (hasBeenMaximized) {
            hasBeenMaximized = false;
            buttonMaximize.setText(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("texteditor_maximize"));
            setBounds(originalBounds);
            validate();
        } else {
            hasBeenMaximized = true;
            originalBounds = getBounds();
            buttonMaximize.setText(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("texteditor_minimize"));
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int w = (int)(screenSize.width*0.05);
            int h = (int)(screenSize.height*0.05);
            setBounds(w, h,
                      (int)(screenSize.width*0.90), (int)(screenSize.height*0.90));
            validate();
        }
    }

    /**
     * Applies changes made in the text editor by issuing the appropriate command on the
     * original caption, with optional style changes applied to the whole text.
     */
    private void apply() {
        if (workingCaption != null) {
            String text = textPane1.getText();
            boolean isValidText = true;
            try {
                isValidText = BasicCaption.isValidTextEntry(text);
            }
            catch(Exception e) {
                Utilities.print(e.toString());
            }
            TextAttr textAttr = new TextAttr(workingCaption.getFontName(), workingCaption.getFontSize(), workingCaption.getColor(), workingCaption.getAlignment(), workingCaption.getVertAlignment(), workingCaption.getBoxAttr());
            Integer pageNumber = new Integer(workingCaption.getPageNumber().intValue());
            Utilities.print(text);
            CommandFactory.execute(EnumCommand.REPLACE_CAPTION,
                                   new Object[]
                                   {pageNumber, new Integer(workingCaption.getElementId().intValue()), text, textAttr, workingCaption.getLines()} );
            CommandFactory.execute(EnumCommand.SET_PAGE_SHADOW,
                    new Object[] {pageNumber, workingCaption.getShadowOverride()});
            if (!isValidText) JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("TEXT_BRACKET_MSG"));
        }
    }

    private void cancel() {
    }

// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
    private void $$$setupUI$$$() {
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1));
        contentPane = panel1;
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null));
        final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        panel2.add(spacer1, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        panel2.add(panel3, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, 3, null, null, null));
        buttonOK = new JButton();
        $$$loadButtonText$$$(buttonOK, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("texteditor_ok"));
        panel3.add(buttonOK, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonCancel = new JButton();
        $$$loadButtonText$$$(buttonCancel, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("texteditor_cancel"));
        panel3.add(buttonCancel, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonMaximize = new JButton();
        $$$loadButtonText$$$(buttonMaximize, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("texteditor_maximize"));
        panel2.add(buttonMaximize, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel4, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        splitPane = new JSplitPane();
        splitPane.setDividerLocation(297);
        splitPane.setResizeWeight(1.0);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setContinuousLayout(true);
        panel4.add(splitPane, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null));
        topSplitPanel = new JPanel();
        topSplitPanel.setLayout(new BorderLayout(0, 0));
        splitPane.setLeftComponent(topSplitPanel);
        renderingPanel = new JPanel();
        renderingPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        topSplitPanel.add(renderingPanel, BorderLayout.CENTER);
        textScrollPane = new JScrollPane();
        splitPane.setRightComponent(textScrollPane);
        textPane1 = new JTextPane();
        textScrollPane.setViewportView(textPane1);
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    /**
     * Sets the button text, using the first single '&' as the mnemonic marker.
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) {
                    break;
                }
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * Used by TextRenderingPanel to compute its layout.
     */
    private class TextRenderingPanelLayout implements LayoutManager {

        private boolean firstLayout = true;

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        public Dimension preferredLayoutSize(Container parent) {
            int nComps = parent.getComponentCount();
            if (nComps == 1) {
                Component comp = parent.getComponent(0);
                Rectangle bounds = comp.getBounds();

                if (bounds.getWidth() > bounds.getHeight()) {
                    return new Dimension(parent.getWidth(), (int) (parent.getWidth() * bounds.getHeight() / bounds.getWidth()));
                } else {
                    return new Dimension((int) (parent.getHeight() * bounds.getWidth() / bounds.getHeight()), parent.getHeight());
                }
            }
            return new Dimension();
        }

        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(100, 100);
        }

        public void layoutContainer(Container parent) {
            int nComps = parent.getComponentCount();
            assert nComps == 1;
            Component comp = parent.getComponent(0);
            Rectangle bounds = parent.getBounds();
            comp.setBounds(getTextUIBounds(bounds, captionRatio()));
            if (firstLayout) {
                splitPane.setDividerLocation(100);
            }
            firstLayout = false;
        }

        private double captionRatio() {
            return workingCaption.getWidth() / workingCaption.getHeight();
        }

        private Rectangle getTextUIBounds(Rectangle bounds, double captionRatio) {
            double panelRatio = bounds.getWidth()/bounds.getHeight();
            int    w, h;
            if (panelRatio > captionRatio) {
                w = (int)(bounds.getHeight() * captionRatio);
                h = (int)(bounds.getHeight());
            } else {
                w = (int)(bounds.getWidth());
                h = (int)(bounds.getWidth() / captionRatio);
            }
            // Here we add 5 to x & y and subtract 10 from w & h to leave room for the box and box shadow
            return new Rectangle(5 + (int)((bounds.getWidth() - w) / 2.0),
                                 5 + (int)((bounds.getHeight() - h) / 2.0),
                                 w - 10,
                                 h - 10);
        }
    }

    // code for undo & redo      -----------------------------------------------
    // This one listens for edits that can be undone.
    protected class MyUndoableEditListener
        implements UndoableEditListener {
        public void undoableEditHappened(UndoableEditEvent e) {
            //Remember the edit and update the menus.
            undo.addEdit(e.getEdit());
            undoAction.updateUndoState();
            redoAction.updateRedoState();
            }
        }

    // And for undo/redo itself.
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

    // Actions for undo / redo
    class UndoAction extends AbstractAction {
        public UndoAction() {
                super("Undo");
                setEnabled(false);
            }

        public void actionPerformed(ActionEvent e) {
            TextEditor.this.undo();
        }

        protected void updateUndoState() {
            if (undo.canUndo()) {
                setEnabled(true);
                putValue(Action.NAME, undo.getUndoPresentationName());
            } else {
                setEnabled(false);
                putValue(Action.NAME, "Undo");
            }
        }
    }

    class RedoAction extends AbstractAction {

        public RedoAction() {
            super("Redo");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            try {
                undo.redo();
            } catch (CannotRedoException ex) {
                System.out.println("Unable to redo: " + ex);
                ex.printStackTrace();
            }
            updateRedoState();
            undoAction.updateUndoState();
        }

        protected void updateRedoState() {
            if (undo.canRedo()) {
                setEnabled(true);
                putValue(Action.NAME, undo.getRedoPresentationName());
            } else {
                setEnabled(false);
                putValue(Action.NAME, "Redo");
            }
        }
    }
    // end code for undo/redo

    /**
     * Changes the font of the text in the text editor according to the selected
     * menu item.
     */
    private class FontAction extends AbstractAction {

        public FontAction(String actionCommand) {
            putValue(Action.ACTION_COMMAND_KEY, actionCommand);
        }

        public void actionPerformed(ActionEvent evt) {
            String command = evt.getActionCommand();
            FontBook font = FontBook.get(command);
            selectFont(font);
            repaint();
        }
    }

    /**
     * Modifies the caption's font according to the selected font item.
     *
     * @param  font  The selected font item.
     */
    private void selectFont(FontBook font) {
        workingCaption.setFontname(font.getName());
        workingCaption.setFontsize(currentFontSize);
        CaptionLine.wordWrap(workingCaption, wordWrapTextPane);
        if (checkItemArial != null) {
            checkItemArial.setSelected(font == FontBook.ARIAL);
        }
        if (checkItemTimes != null) {
            checkItemTimes.setSelected(font == FontBook.TIMES);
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
    }

    /**
     * Changes the font size of the text in the text editor according to the selected
     * menu item.
     */
    private class FontSizeAction extends AbstractAction {

        public FontSizeAction(String actionCommand) {
            putValue(Action.ACTION_COMMAND_KEY, actionCommand);
        }

        public void actionPerformed(ActionEvent evt) {
            String command = evt.getActionCommand();
            int fontsize = Integer.parseInt(command);
            selectFontSize(fontsize);
            repaint();
        }
    }

    /**
     * Modifies the caption's font size according to the selected font size item.
     *
     * @param  fontsize  The selected font size item.
     */
    private void selectFontSize(int fontsize) {
        if (workingCaption.isOnJacketSpine() && fontsize > 14) { // HACK HACK HACK HACK HACK HACK
            Utilities.print("--- HACK HACK HACK --- NO TEXT BIGGER THAN 14 PTS ON SPINE");
            fontsize = 12;
        }
        currentFontSize = fontsize;
        workingCaption.setFontsize(currentFontSize);
        CaptionLine.wordWrap(workingCaption, wordWrapTextPane);
        if (checkItemSize10 != null) {
            checkItemSize10.setSelected(fontsize == 10);
            checkItemSize12.setSelected(fontsize == 12);
            checkItemSize14.setSelected(fontsize == 14);
            checkItemSize18.setSelected(fontsize == 18);
            checkItemSize24.setSelected(fontsize == 24);
            checkItemSize36.setSelected(fontsize == 36);
        }
    }

    private class BackgoundColorAction extends AbstractAction {

        private Dialog modalOwner;

        /**
         * Backgound color action.
         * @param  modalOwner  Dialog that will block until background color dialog closes.
         */
        public BackgoundColorAction(Dialog modalOwner) {
            this.modalOwner = modalOwner;
            putValue(Action.ACTION_COMMAND_KEY, "Background");
        }

        public void actionPerformed(ActionEvent e) {
            final TextEditorBackgroundColorChooser dialog = new TextEditorBackgroundColorChooser(modalOwner, workingCaption.getBoxAttr());

            dialog.addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        workingCaption.setBoxAttr(dialog.getBoxAttr());
                        repaint();
                        checkColors();
                    }
            });

            dialog.addChangingListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        workingCaption.setBoxAttr(dialog.getBoxAttr());
                        repaint();
                    }
            });

            workingCaption.setBoxAttr(dialog.getBoxAttr());
            repaint();

            dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dialog.pack();
            dialog.setLocation(modalOwner.getX() + (modalOwner.getWidth() - dialog.getWidth()) / 2,
                               modalOwner.getY() + (modalOwner.getHeight() - dialog.getHeight()) / 2);
            dialog.setVisible(true);
        }
    }

    private void checkColors () {
        if (workingCaption == null) return;

        Color boxAttrColor = null;

        BasicCaption.BoxAttr boxAttr = workingCaption.getBoxAttr();
        if (boxAttr != null) {
            boxAttrColor = boxAttr.color;
        }

        boolean showColorWarning = false;

        // If the two colors are too close, the text likely cannot be seen by the user
        // Issue a warning when it's likely this will be the case
        Color textColor = workingCaption.getColor();
        if (textColor != null) {
            int squaredColorDsitanceThreshold = 10000;
            if (boxAttrColor != null) {
                if (pageBackgroundColor != null) {
                    // Composite the box color over the page background color
                    float as = boxAttrColor.getAlpha()/255f;
                    float rs = boxAttrColor.getRed()/255f*as;
                    float rd = pageBackgroundColor.getRed()/255f;
                    float rr = Math.min(1, rs + rd*(1-as));
                    float gs = boxAttrColor.getGreen()/255f*as;
                    float gd = pageBackgroundColor.getGreen()/255f;
                    float gr = Math.min(1, gs + gd*(1-as));
                    float bs = boxAttrColor.getBlue()/255f*as;
                    float bd = pageBackgroundColor.getBlue()/255f;
                    float br = Math.min(1, bs + bd*(1-as));
                    Color composedColor = new Color(rr, gr, br, 1.0f);
                    if (squaredColorDistance(composedColor, textColor) < squaredColorDsitanceThreshold) {
                        showColorWarning = true;
                    }
                }
            } else {
                if (pageBackgroundColor != null) {
                    if (squaredColorDistance(pageBackgroundColor, textColor) < squaredColorDsitanceThreshold) {
                        showColorWarning = true;
                    }
                }
            }
        }

        if (showColorWarning) {
            showColorWarning();
        }
    }

    private double squaredColorDistance(Color color1, Color color2) {
        double dr = color1.getRed() - color2.getRed();
        double dg = color1.getGreen() - color2.getGreen();
        double db = color1.getBlue() - color2.getBlue();
        return dr*dr + dg*dg + db*db;
    }

    private void showColorWarning() {
        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("texteditor_colors_too_close"), "", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Changes the color of the text in the text editor according to the selected
     * menu item.
     */
    private class ColorAction extends AbstractAction {

        public ColorAction(String alignment) {
            putValue(Action.ACTION_COMMAND_KEY, alignment);
        }

        public void actionPerformed(ActionEvent evt) {
            if (textPane1 != null) {
                FontColor color = FontColor.get(evt.getActionCommand());
                if (color != null && workingCaption != null) {
                    Color textcolor = color.getColor();
                    selectColor(textcolor);
                    repaint();
                    checkColors();
                }
            }
        }
    }

    /**
     * Modifies the caption's color according to the selected color item.
     *
     * @param  color  The selected color item.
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

    /**
     * Changes the alignment of the text in the text editor according to the selected
     * menu item.
     */
    private class AlignmentAction extends AbstractAction {

        public AlignmentAction(String alignment) {
            putValue(Action.ACTION_COMMAND_KEY, alignment);
        }

        public void actionPerformed(ActionEvent evt) {
            if (textPane1 != null) {
                int alignment = StyleConstants.ALIGN_LEFT;
                String command = evt.getActionCommand();
                try {
                    alignment = Integer.parseInt(command, 10);
                }
                catch(NumberFormatException nfe) {}
                selectAlignment(alignment);
                repaint();
            }
        }
    }

    /**
     * Modifies the caption's alignment according to the selected alignment item.
     *
     * @param  alignment  The selected alignment style item.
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
    }

    /**
     * Changes the vertical alignment of the text in the text editor according to the selected
     * menu item.
     */
    private class VertAlignmentAction extends AbstractAction {

        public VertAlignmentAction(String alignmentv) {
            putValue(Action.ACTION_COMMAND_KEY, alignmentv);
        }

        public void actionPerformed(ActionEvent evt) {
            if (textPane1 != null) {
                EnumVertAlignment alignment = null;
                String command = evt.getActionCommand();
                if (workingCaption != null && command != null) {
                    alignment = EnumVertAlignment.get(command);
                    selectVertAlignment(alignment);
                    repaint();
                }
            }
        }
    }

    /**
     * Modifies the caption's alignment according to the selected vertical alignment item.
     *
     * @param  alignment  The selected alignment style item.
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
     * Sets the text editor shadow and updates the shadow checkbox accordingly.
     *
     */
    private void setEditorShadow(EnumPageShadow shadowStyle) {
        workingCaption.setShadowOverride(shadowStyle);
        repaint();
        if (checkItemShadowOn != null) {
            checkItemShadowOn.setSelected(shadowStyle != null);
        }
    }

    /**
     * Toggles the caption's shadow override.
     */
    private class ShadowState extends AbstractAction {
        public ShadowState() {
            putValue(Action.ACTION_COMMAND_KEY, null);
        }

        public void actionPerformed(ActionEvent evt) {
            EnumPageShadow currentShadowStyle = workingCaption.getShadowOverride();
            EnumPageShadow newShadowStyle = currentShadowStyle != null ? null : EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR;
            setEditorShadow(newShadowStyle);
            repaint();
        }
    }
}
