/*
 * Parses text pasted into an editable area, in the block layout written by the proofreading
 * export, and matches each block to a caption in the book by page and element number. Blocks whose
 * element is a BasicCaption go into textInfos; when their text differs from the caption's current
 * text, fresh wrapped lines are computed. Other blocks whose page exists go into textInfosNoMatch.
 * A document listener re-runs the parse after every edit, paste, undo or redo, so both lists and
 * the status label follow the current text. Next is enabled only when at least one caption
 * matched.
 */
package com.ixvitec.bookdesigner.gui.dialog.textproofreadingimportwizard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CaptionHolder;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * First step of the Text proofreading import wizard
 */
public class TextProofreadingImportStep1 implements IWizardStep {

    /**
     * Holds the pasted text; every change to its document triggers parseText through the listener
     * added in the constructor.
     */
    private JTextArea    textArea;

    private JPanel mainPanel;
    private JButton pasteButton;
    private JLabel errorLabel;
    private Wizard parentWizard;
    private Book book;

    /**
     * Passed to CaptionLine.wordWrap when a changed caption is re-wrapped; it is never added to
     * mainPanel.
     */
    JTextPane hiddenTextPane;

    /**
     * Collects each undoable edit of textArea's document; undoAction and redoAction read its state
     * to enable and name themselves.
     */
    protected UndoManager undo;
    protected UndoAction undoAction;
    protected RedoAction redoAction;

    /**
     * One parsed block: the page and element as written in its header, the body text, the caption
     * lines and whether the text differs from the caption's current text. Entries in
     * textInfosNoMatch have null captionLines and changed false.
     */
    static class TextElementInfo {

        public final int page;
        public final int element;
        public final String text;
        public boolean changed;

        public CaptionLine[] captionLines;

        TextElementInfo(int page,int element,String text, CaptionLine[] captionLines, boolean changed) {
            this.element = element;
            this.page = page;
            this.text = text;
            this.captionLines = captionLines;
            this.changed = changed;
        }
    }

    /**
     * Both lists are cleared and refilled on every parse, and the getters return these same
     * objects, so a caller always sees the result of the most recent parse.
     */
    private List<TextElementInfo> textInfos;
    private List<TextElementInfo> textInfosNoMatch;

    public List<TextElementInfo> getTextInfos() {
        return textInfos;
    }

    public List<TextElementInfo> getTextInfosNoMatch() {
        return textInfosNoMatch;
    }

    public TextProofreadingImportStep1(Book book) {

        setupUi();
        // These are created before any document listener is attached, because edit handling uses
        // undo, and parseText uses hiddenTextPane and the two lists.
        hiddenTextPane = new JTextPane();

        undo = new UndoManager();
        textInfos = new ArrayList<TextElementInfo>();
        textInfosNoMatch = new ArrayList<TextElementInfo>();
        this.book = book;


        pasteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pasteTextFromClipboard();
            }
        });

        Document doc = textArea.getDocument();
        // The document records insertions and removals, including the ones setText makes during a
        // paste, so a paste can be undone.
        doc.addUndoableEditListener(new MyUndoableEditListener());

        // All three callbacks reparse, so the lists never lag behind the text.
        textArea.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                parseText();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                parseText();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                parseText();
            }
        });

        // These actions must exist before the first edit, because the edit listener calls their
        // update methods.
        undoAction = new UndoAction();
        redoAction = new TextProofreadingImportStep1.RedoAction();
        // Ctrl+Z undoes and Ctrl+Shift+Z redoes while the text area has focus.
        textArea.registerKeyboardAction(undoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK), JComponent.WHEN_FOCUSED);
        textArea.registerKeyboardAction(redoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

        // On macOS the same bindings are also added with the platform menu shortcut mask, so that
        // key combined with Z works as well.
        if(Application.isMacOSX()) {
            int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            textArea.registerKeyboardAction(undoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKeyMask), JComponent.WHEN_FOCUSED);
            textArea.registerKeyboardAction(redoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKeyMask | KeyEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
        }

        // Clears the placeholder text that setupUi puts in the label.
        errorLabel.setText("");
    }


    /**
     * Sets this {@link IWizardStep} parent wizard
     *
     * @param wizard The parent wizard
     */
    @Override
    public void setParentWizard(Wizard wizard) {
        this.parentWizard = wizard;
    }

    /**
     * Gets this {@link IWizardStep} main panel
     *
     * @return The main panel
     */
    @Override
    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Gets this {@link IWizardStep} title
     *
     * @return The wizard step title
     */
    @Override
    public String getTitle() {
        return Resources.Bundle.getString("Step1_Title");
    }

    @Override
        public String getDescription() {
            return Resources.Bundle.getString("Step1_Description");
    }

    /**
     * Called by the Wizard when this step is shown
     */
    @Override
    public void init() {

        parentWizard.setNextVisible(true);
        parentWizard.setNextAsDefaultButton();
        parentWizard.setFinishVisible(false);
        // Reparsing on show sets Next and the label from the text the area already holds, for
        // example when the user returns to this step.
        parseText();
    }

    /**
     * Called by the Wizard when this step is hidden
     */
    @Override
    public void dispose() {
    }


    /**
     * Reads the clipboard as a string and replaces the whole text area with it.
     */
    private void pasteTextFromClipboard() {

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable clipData = clipboard.getContents(clipboard);
        // If the clipboard holds no string or reading it throws, Next is disabled. In that case,
        // and also when the clipboard has no contents at all, a fixed message replaces the text,
        // which itself fires the listener and reparses.
        if (clipData != null) {

            try {
                if (clipData.isDataFlavorSupported(DataFlavor.stringFlavor)) {

                    // setText fires the document listener, so the text is parsed before Next is
                    // set here from the result.
                    String s = (String)(clipData.getTransferData(DataFlavor.stringFlavor));
                    textArea.setText(s);
                    textArea.setCaretPosition(0);
                    parentWizard.enableNext(!textInfos.isEmpty());
                    return;
                }
            }
            catch (Exception e) {
            }

            parentWizard.enableNext(false);
        }

        textArea.setText("ERREUR DE CLIPBOARD");
    }



    /**
     * Expects the export format: a "---- page N, element M ----" header, body lines, then a
     * "--------" footer. Lines outside a block are ignored. Empty text clears the label and both
     * lists, and disables Next.
     */
    private void parseText() {

        String text = textArea.getText();
        if(text != null && text.length() > 0) {

            // The lists are rebuilt from scratch, so deleting a block from the text removes its
            // entry.
            textInfos.clear();
            textInfosNoMatch.clear();

            // Example: "---- page 3, element 12 ----" gives page 3 and element 12; matches()
            // requires the whole line to fit, so extra characters around the header stop it from
            // matching.
            Pattern startPattern = Pattern.compile("^---- page (\\d+), element (\\d+) ----$");
            Pattern endPattern = Pattern.compile("^--------$");
            Matcher matcher = null;

            StringBuilder sb = null;
            int page = -1;
            int element = -1;

            // Set by the first valid header and only ever set to true; after that, a null sb is
            // what marks lines outside a block.
            boolean globbingText = false;

            // split drops trailing empty strings, so blank lines at the very end are ignored.
            for (String line : text.split("\n")) {

                matcher = startPattern.matcher(line);
                if (matcher.matches() && matcher.groupCount() == 2) {

                    // \d+ accepts digit runs too long for an int; parseInt then throws, and the
                    // catch leaves sb null so that block's body lines are skipped.
                    try {

                        page = Integer.parseInt(matcher.group(1));
                        element = Integer.parseInt(matcher.group(2));
                        sb = new StringBuilder();
                        globbingText = true;

                        // The header line itself is never part of the body.
                        continue;
                    }
                    catch (Exception e) {

                        page = -1;
                        element = -1;
                        sb = null;
                    }
                }

                matcher = endPattern.matcher(line);
                if (matcher.matches()) {

                    // Before the first valid header, a footer is skipped with no effect.
                    if(globbingText) {

                        // When the page is not found, the block is added to neither list.
                        Page foundPage = book.getPage(page);
                        if(foundPage != null) {
                            PageElement e = foundPage.getPageElement(element);
                            // An element that is missing or is not a BasicCaption sends the block
                            // to textInfosNoMatch.
                            if (e != null && e instanceof BasicCaption) {

                                BasicCaption caption = (BasicCaption) e;
                                String innerText = sb.toString();
                                // With no current text, an empty body counts as unchanged and any
                                // other body as changed; otherwise the comparison is exact, so a
                                // difference in whitespace alone marks the block changed.
                                boolean changed = caption.getText() == null
                                        ? (innerText != null && !innerText.isEmpty())
                                        : !caption.getText().equals(innerText);

                                CaptionLine[] captionLines = null;
                                // the text differs, so the existing caption lines no longer fit and are recomputed
                                if(changed) {
                                    // The new text is set on a temporary caption built from the
                                    // original rather than on the caption itself, and only the
                                    // temporary caption's computed lines are kept.
                                    BasicCaption temp = BasicCaption.createFakeBasicCaption(caption, caption.getPage(), (CaptionHolder)caption.getPlaceHolder());
                                    temp.setText(innerText);
                                    CaptionLine.wordWrap(temp, hiddenTextPane);
                                    captionLines = temp.getLines();
                                }
                                else {
                                    // Unchanged blocks reuse the caption's current lines.
                                    captionLines = caption.getLines();
                                }
                                textInfos.add(new TextElementInfo(page, element, innerText, captionLines, changed));
                            }
                            else {
                                String innerText = sb.toString();
                                textInfosNoMatch.add(new TextElementInfo(page, element, innerText, null, false));
                            }
                        }
                    }

                    // Resetting after every footer means lines after it, up to the next header,
                    // are skipped.
                    page = -1;
                    element = -1;
                    sb = null;
                    continue;
                }

                // Example: body lines "Hello" and "World" give "Hello\nWorld". Joining with
                // newlines and no trailing one matches how the export writes a caption's text
                // followed by a single newline.
                if (globbingText && sb != null) {

                    boolean firstLine = sb.length() == 0;
                    if (!firstLine) {
                        sb.append("\n");
                    }
                    sb.append(line);
                }
            }

            // Only matched captions count; blocks that are only in textInfosNoMatch still leave
            // Next disabled.
            if (textInfos.size() == 0) {

                errorLabel.setForeground(Color.RED);
                errorLabel.setText(Resources.Bundle.getString("Step1_TextElementsNotFound"));

                parentWizard.enableNext(false);
            } else {

                errorLabel.setForeground(Color.BLACK);
                // Example: with 3 matches the format receives 3 and "s"; with 1 match it receives
                // 1 and an empty suffix.
                errorLabel.setText(String.format(Resources.Bundle.getString("Step1_TextElementsFound"), textInfos.size(), textInfos.size() > 1 ? "s" : ""));

                parentWizard.enableNext(true);

            }
        }
        else {
            errorLabel.setText("");
            textInfos.clear();
            textInfosNoMatch.clear();
            parentWizard.enableNext(false);
        }
    }


    /**
     * Called by the Wizard when this step is applied; parses the pasted text again
     *
     * @return always true
     */
    @Override
    public boolean onApply() {

        // Reparsing here leaves the lists current when the wizard moves on.
        parseText();
        return true;
    }

    // Listens for edits on the text area document and records them in the undo manager.

    protected class MyUndoableEditListener implements UndoableEditListener {
        /**
         * Each edit is stored, then both actions refresh so their enabled state and names follow
         * the manager.
         */
        public void undoableEditHappened(UndoableEditEvent e) {
            // Record current operation
            undo.addEdit(e.getEdit());
            undoAction.updateUndoState();
            redoAction.updateRedoState();
        }
    }

    /** Perform the actual aciton of undo */

    private void undo() {
        try {
            // A failed undo is printed, and the action states are refreshed either way.
            undo.undo();
        } catch (CannotUndoException ex) {
            System.out.println("Unable to undo: " + ex);
            ex.printStackTrace();
        }
        undoAction.updateUndoState();
        redoAction.updateRedoState();
    }


    /**
     * Starts disabled; updateUndoState enables it with the manager's presentation name when there
     * is something to undo, and otherwise falls back to "Undo".
     */
    class UndoAction extends AbstractAction {
        public UndoAction() {
            super("Undo");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            undo();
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

    /**
     * Mirrors UndoAction for redo; after a redo both actions refresh, since redoing makes an undo
     * possible again.
     */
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


    /**
     * Three rows: a left-aligned row holding the paste button, the scrollable text area that grows
     * with the dialog, and the status label.
     */
    private void setupUi() {

        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        pasteButton = new JButton();

        // The caption comes from the resource bundle and may mark its mnemonic with an ampersand,
        // which loadButtonText turns into the button text and mnemonic.
        loadButtonText(pasteButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/gui/dialog/textproofreadingimportwizard/TextProofreadingImportWizard").getString("Step2_PasteButton_caption"));
        panel1.add(pasteButton);

        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        textArea = new JTextArea();
        scrollPane1.setViewportView(textArea);
        errorLabel = new JLabel();
        errorLabel.setForeground(new Color(-65536));
        errorLabel.setText("Error label");
        mainPanel.add(errorLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * Loads the button's text and mnemonic from a resource string containing an
     * ampersand marker (&) to indicate where the mnemonic should go.
     * <p/>
     * The ampersand can also be escaped with a double-ampersand, &&
     *
     * @param button the button to set up
     * @param text   resource string
     */
    private void loadButtonText(AbstractButton button, String text) {

        StringBuffer bname = new StringBuffer();
        boolean menemonicFound = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;

        // Example: "&Paste" gives the text "Paste" with mnemonic 'P' at index 0, "A&&B" gives
        // "A&B" with no mnemonic, and a lone trailing ampersand is dropped. Only the first marked
        // character becomes the mnemonic.
        for (int i = 0; i < text.length(); i++) {

            if (text.charAt(i) == '&') {

                // Skips the ampersand and moves to the next character, which is appended either
                // way.
                i++;
                if (i == text.length()) {
                    break;
                }
                if (!menemonicFound && text.charAt(i) != '&') {

                    menemonicFound = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = bname.length();
                }
            }

            bname.append(text.charAt(i));
        }

        button.setText(bname.toString());
        if (menemonicFound) {

            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
