package com.ixvitec.gui.wizard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.swing.UI;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * The Wizard class is responsible for managing a sequence of wizard steps.
 * You can add external dependencies on wizard-steps (member variables)
 * and make sure, for example, the user tries to redo wrong inputs on other wizard steps
 * in regard to existing inputs on the current step.
 * If you override the onFinish method, it is called when the user has successfully applied the last step.
 */
public abstract class Wizard extends JDialog {
    private final Component owner;
    private JPanel contentPane;
    private JButton buttonCancel;
    private JPanel cardPanel;
    private JButton buttonBack;
    private JButton buttonNext;
    private JButton buttonFinish;
    private JPanel panelButtons;
    private JTextPane descriptionTextPane;
    private int currentPageIndex = 0;
    private ArrayList<IWizardStep> wizardPages;
    private ArrayList<Boolean> wizardPagesVisited;

    /**
     * This is the content pane (the main panel), of this wizard
     */
    @Override
    public JPanel getContentPane() {
        return contentPane;
    }

    public void addWizardPage(IWizardStep wizardPage) {
        wizardPages.add(wizardPage);
        cardPanel.add(wizardPage.getMainPanel(), Integer.valueOf(wizardPages.size() - 1).toString());
        wizardPagesVisited.add(false);
        wizardPage.setParentWizard(this);
        if (wizardPages.size() == 1) {
            initCurrentPage();
        }
    }

    /**
     * This removes a page from internal page list, at specified index
     * @param index
     */
    public void removeWizardPage(int index){
        disposeCurrentPage();
        wizardPages.remove(index);
        wizardPagesVisited.remove(index);
        cardPanel.remove(index);
        if (!wizardPages.isEmpty()) {
            if (index < currentPageIndex || currentPageIndex == wizardPages.size()) {
                currentPageIndex--;
            }
            CardLayout cardLayout = (CardLayout) (cardPanel.getLayout());
            cardLayout.first(cardPanel);
            for (int i = 0; i < currentPageIndex; i++) {
                cardLayout.next(cardPanel);
            }
            initCurrentPage();
        }
    }

    /**
     * Returns the page at the current index
     */
    private IWizardStep getCurrentPage() {
        return wizardPages.get(currentPageIndex);
    }

    /**
     * This property is the current wizard title
     */
    protected abstract String getWizardTitle();

    /**
     * Called when the cancel button is pressed
     */
    public void onCancel() {
        getCurrentPage().dispose();
        dispose();
    }

    /**
     * Called when back button is pressed
     */
    public void onBack() {
        assert (currentPageIndex > 0);

        disposeCurrentPage();
        CardLayout cardLayout = (CardLayout) (cardPanel.getLayout());
        cardLayout.previous(cardPanel);
        currentPageIndex--;
        initCurrentPage();
    }

    /**
     * Called when next button is pressed. There might be validation logic on the nextButton
     *
     * @see com.ixvitec.gui.wizard.IWizardStep#onApply
     */
    public void onNext() {
        assert (currentPageIndex < wizardPages.size() - 1);

        IWizardStep iWizardPage = getCurrentPage();
        if (iWizardPage.onApply()) {
            disposeCurrentPage();
            CardLayout cardLayout = (CardLayout) (cardPanel.getLayout());
            cardLayout.next(cardPanel);
            currentPageIndex++;
            initCurrentPage();
        }
    }

    /**
     * @see #onFinish
     */
    public void onFinishInternal() {
        assert (currentPageIndex == wizardPages.size() - 1);
        if (getCurrentPage().onApply()) {
            onFinish();
        }
    }

    /**
     * Called when an event to finish the wizard is fired.
     * You should override this to set the return value on the wizard object
     */
    protected void onFinish() {
        dispose();
    }

    public void enableCancel(boolean value) {
        buttonCancel.setEnabled(value);
    }

    public void enableBack(boolean value) {
        buttonBack.setEnabled(value);
    }

    public void enableNext(boolean value) {
        buttonNext.setEnabled(value);
    }

    public void enableFinish(boolean value) {
        buttonFinish.setEnabled(value);
    }

    public void setCancelVisible(boolean value){
        buttonCancel.setVisible(value);
    }

    public void setBackVisible(boolean value) {
        buttonBack.setVisible(value);
    }

    public void setNextVisible(boolean value){
        buttonNext.setVisible(value);
    }

    public void setFinishVisible(boolean value) {
        buttonFinish.setVisible(value);
    }

    public void setBackCaption(String value) {
        buttonBack.setText(value);
    }

    public void setCancelCaption(String value) {
        buttonCancel.setText(value);
    }

    public void setFinishCaption(String value) {
        buttonFinish.setText(value);
        buttonFinish.setDefaultCapable(true);
    }

    public void setNextCaption(String value) {
        buttonNext.setText(value);
    }

    public void resetNextCaption() {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("com/ixvitec/gui/wizard/properties/Wizard");
        String next = resourceBundle.getString("Next");
        buttonNext.setText(next);
    }

    public void setFinishAsDefaultButton() {
        getRootPane().setDefaultButton(buttonFinish);
        buttonFinish.requestFocus();
    }

    public void setNextAsDefaultButton() {
        getRootPane().setDefaultButton(buttonNext);
        buttonNext.requestFocus();
    }

    /**
     * This method is used to initialize the current page whenever it is shown
     */
    private void initCurrentPage() {
        Timer t = null;
        try {
            t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    Wizard.this.setCursor(Application.WAIT_CURSOR);
                }
            }, 250);

            manageButtonsVisibility();
            IWizardStep currentWizardPage = getCurrentPage();
            currentWizardPage.init();

            setTitle(getWizardTitle());
            String caption = currentWizardPage.getTitle();
            String description = getCurrentPage().getDescription();

            setHeaderCaption(descriptionTextPane, caption, description);

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    pack();
                    if (owner != null) {
                        UI.centerComponent(Wizard.this, owner);
                    }
                }
            });

        } finally {
            if (t != null) {
                t.cancel();
            }
            setCursor(Application.DEFAULT_CURSOR);
        }
    }

    /**
     * This method is called to dispose the current page before it is left or removed
     */
    private void disposeCurrentPage() {
        if (wizardPages.size() > 0) {
            IWizardStep wizardPage = getCurrentPage();
            wizardPage.dispose();
        }
    }

    private void manageButtonsVisibility() {
        if (wizardPages.size() == 1) {
            // single page wizard
            buttonBack.setVisible(false);
            buttonNext.setVisible(false);
            buttonFinish.setVisible(true);
        } else if (currentPageIndex == 0) {
            // first page
            buttonBack.setVisible(false);
            buttonNext.setVisible(true);
            buttonFinish.setVisible(false);
        } else if (currentPageIndex == wizardPages.size() - 1) {
            // last page
            buttonBack.setVisible(true);
            buttonNext.setVisible(false);
            buttonFinish.setVisible(true);
        } else {
            // this is a page between first and last
            buttonBack.setVisible(true);
            buttonNext.setVisible(true);
            buttonFinish.setVisible(false);
        }
        enableNext(wizardPagesVisited.get(currentPageIndex));
        enableFinish(false);
    }

    /**
     * Wizard constructor
     *
     * @param wizardOwner
     */
    public Wizard(Frame wizardOwner) {
        super(wizardOwner);

        $$$setupUI$$$();

        wizardPages = new ArrayList<IWizardStep>();
        wizardPagesVisited = new ArrayList<Boolean>();

        owner = wizardOwner;
        cardPanel.setLayout(new MyCardLayout());
        setContentPane(contentPane);
        setModal(true);
        getRootPane().setDefaultButton(buttonNext);

        buttonCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        buttonBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onBack();
            }
        });

        buttonNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onNext();
            }
        });

        buttonFinish.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onFinishInternal();
            }
        });

// call onCancel() when cross is clicked
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

// call onCancel() on ESCAPE
        contentPane.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        buttonBack.setVisible(false);
        buttonNext.setVisible(false);
        buttonFinish.setVisible(false);
        buttonNext.setDefaultCapable(true);
        buttonFinish.setDefaultCapable(true);
    }

    public void setHeaderCaption(String title, String description){
       setHeaderCaption(descriptionTextPane, title, description);
    }

    public static void setHeaderCaption(JTextPane textPane, String title, String description){
        if (title == null) {
            title = "";
        }
        if (description == null) {
            description = "";
        }
        textPane.setOpaque(false);
        if (description.length() > 0) {
            textPane.setText(String.format("%s\n%s", title, description));
        }
        else {
            textPane.setText(title);
        }

        String WIZARD_TITLE_STYLE_NAME = "TITLE_STYLE";
        String WIZARD_PAGE_DESCRIPTION = "PAGE_DESCRIPTION_STYLE";

        StyledDocument styledDocument = textPane.getStyledDocument();
        Style style = styledDocument.getStyle(WIZARD_TITLE_STYLE_NAME);
        if (style == null) {
            style = styledDocument.addStyle(WIZARD_TITLE_STYLE_NAME, styledDocument.getStyle(StyleContext.DEFAULT_STYLE));
            StyleConstants.setFontSize(style, 16);
        }

        Style style2 = styledDocument.getStyle(WIZARD_PAGE_DESCRIPTION);
        if (style2 == null) {
            style2 = styledDocument.addStyle(WIZARD_PAGE_DESCRIPTION, styledDocument.getStyle(StyleContext.DEFAULT_STYLE));
            StyleConstants.setFontSize(style2, 12);
            StyleConstants.setForeground(style2, new Color(128, 128, 128));
            StyleConstants.setSpaceAbove(style2, 3.0f);
        }

        styledDocument.setParagraphAttributes(0, title.length(), style, true);
        if (description.length() > 0) {
            styledDocument.setParagraphAttributes(title.length() + 1, styledDocument.getEndPosition().getOffset(), style2, true);
        }
        textPane.setEditable(false);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel _contentPanel;
        _contentPanel = new JPanel();
        contentPane = _contentPanel;
        _contentPanel.setLayout(new GridLayoutManager(5, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        _contentPanel.setMinimumSize(new Dimension(400, 300));
        final JPanel _panelButtons;
        _panelButtons = new JPanel();
        panelButtons = _panelButtons;
        _panelButtons.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
        _contentPanel.add(_panelButtons, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JButton _buttonBack;
        _buttonBack = new JButton();
        buttonBack = _buttonBack;
        this.$$$loadButtonText$$$(_buttonBack, ResourceBundle.getBundle("com/ixvitec/gui/wizard/properties/Wizard").getString("Back"));
        _panelButtons.add(_buttonBack, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(60, -1), null, null));
        final Spacer _spacer1;
        _spacer1 = new Spacer();
        _panelButtons.add(_spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null));
        final JButton _buttonNext;
        _buttonNext = new JButton();
        buttonNext = _buttonNext;
        this.$$$loadButtonText$$$(_buttonNext, ResourceBundle.getBundle("com/ixvitec/gui/wizard/properties/Wizard").getString("Next"));
        _panelButtons.add(_buttonNext, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(60, -1), null, null));
        final JButton _buttonFinish;
        _buttonFinish = new JButton();
        buttonFinish = _buttonFinish;
        this.$$$loadButtonText$$$(_buttonFinish, ResourceBundle.getBundle("com/ixvitec/gui/wizard/properties/Wizard").getString("Finish"));
        _panelButtons.add(_buttonFinish, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(60, -1), null, null));
        final JButton _buttonCancel;
        _buttonCancel = new JButton();
        buttonCancel = _buttonCancel;
        this.$$$loadButtonText$$$(_buttonCancel, ResourceBundle.getBundle("com/ixvitec/gui/wizard/properties/Wizard").getString("Cancel"));
        _panelButtons.add(_buttonCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(60, -1), null, null));
        final JPanel _cardContainer;
        _cardContainer = new JPanel();
        _cardContainer.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        _contentPanel.add(_cardContainer, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel _cardPanel;
        _cardPanel = new JPanel();
        cardPanel = _cardPanel;
        _cardPanel.setLayout(new CardLayout(0, 0));
        _cardContainer.add(_cardPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator _separator1;
        _separator1 = new JSeparator();
        _contentPanel.add(_separator1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel _descriptionContainer;
        _descriptionContainer = new JPanel();
        _descriptionContainer.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        _contentPanel.add(_descriptionContainer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JTextPane _textPane1;
        _textPane1 = new JTextPane();
        descriptionTextPane = _textPane1;
        _textPane1.setBackground(UIManager.getColor("Button.background"));
        _textPane1.setEditable(false);
        _textPane1.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        _descriptionContainer.add(_textPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(50, 25), null));
        final Spacer _spacer2;
        _spacer2 = new Spacer();
        _contentPanel.add(_spacer2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 10), new Dimension(-1, 10), new Dimension(-1, 10)));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    private void $$$loadButtonText$$$(AbstractButton button, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        button.setText(result.toString());
        if (haveMnemonic) {
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    public static class MyCardLayout extends CardLayout {

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Component current = findCurrentComponent(parent);
            if (current != null) {
                Insets insets = parent.getInsets();
                Dimension pref = current.getPreferredSize();
                pref.width += insets.left + insets.right;
                pref.height += insets.top + insets.bottom;
                return pref;
            }
            return super.preferredLayoutSize(parent);
        }

        public Component findCurrentComponent(Container parent) {
            for (Component comp : parent.getComponents()) {
                if (comp.isVisible())
                    return comp;
            }
            return null;
        }
    }
}
