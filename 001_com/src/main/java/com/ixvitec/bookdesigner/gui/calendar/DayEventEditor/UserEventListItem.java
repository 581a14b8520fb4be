/*
 * Edits one CalendarProject.Event as a list item: a name field, a birthday checkbox that shows a
 * relationship combo, a repeat-yearly checkbox and a clear button. The constructor builds the
 * widgets through $$$setupUI$$$, and init must then bind an event and attach the listeners; each
 * call to init adds another set of listeners. From then on the listeners write every change
 * straight into the bound event's fields. Name edits also publish an EventModifiedBusEvent through
 * EventBusService, queued for the Swing thread.
 */
package com.ixvitec.bookdesigner.gui.calendar.DayEventEditor;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.swing.ComboxBoxWithHintTextRenderer;
import com.ixvitec.bookdesigner.util.swing.FlatButtonUI;
import com.ixvitec.bookdesigner.util.swing.TextFieldWithHintTextUI;
import com.ixvitec.eventbus.EventBusService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UserEventListItem {
    private JPanel mainPanel;
    private JTextField eventNameTextfield;
    private JCheckBox birthdayCheckbox;
    private JCheckBox repeatYearlyCheckbox;
    private JPanel relationshipPanel;
    private JComboBox relationshipCombo;
    private JLabel titleLabel;
    private JButton clearButton;
    private CalendarProject.Event event;

    public UserEventListItem() {
        $$$setupUI$$$();
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * The text and checkboxes are set before their listeners are attached, and programmatic
     * setSelected fires no ActionEvent, so loading the event does not write back into it.
     */
    public void init(CalendarProject.Event event, int index) {
        this.event = event;
        eventNameTextfield.setText(event.display_name);
        boolean isBirthday = event.isBirthday();
        birthdayCheckbox.setSelected(isBirthday);
        relationshipPanel.setVisible(isBirthday);
        // The index is shown exactly as passed; nothing is added to it.
        titleLabel.setText((Application.isLanguageFrench()?"Événement ":"Event ") + (index));
        eventNameTextfield.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                eventNameChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                eventNameChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                eventNameChanged();
            }
        });

        birthdayCheckbox.addActionListener(new BirthdayCheckboxActionListener());
        repeatYearlyCheckbox.addActionListener(new RepeatYearlyCheckboxActionListener());
        // This listener is attached before the model is set, so the selection calls below can also
        // run it and copy the combo's selection into event.relationship.
        relationshipCombo.addActionListener(new RelationshipComboChangeListener());
        relationshipCombo.setMinimumSize(new Dimension(150, 10));
        String relationshipList[];

        if (Application.isLanguageFrench()) {
            relationshipList = new String[]{"Enfant", "Parent", "Conjoint", "Autre"};
        } else {
            relationshipList = new String[]{"Child", "Parent", "Significant Other", "Other"};
        }
        relationshipCombo.setRenderer(new ComboxBoxWithHintTextRenderer(Application.isLanguageFrench()?"Sélection...":"Select..."));
        // A DefaultComboBoxModel built from an array starts with its first entry selected, so an
        // explicit selection follows.
        ComboBoxModel relationShipComboModel = new DefaultComboBoxModel(relationshipList);
        relationshipCombo.setModel(relationShipComboModel);
        if (event.relationship != null) {
            relationshipCombo.setSelectedItem(event.relationship);
        } else {
            // An index of -1 leaves the combo with no selected item.
            relationshipCombo.setSelectedIndex(-1);
        }

        repeatYearlyCheckbox.setSelected(event.repeats_yearly);

        Font font = FontBook.getFont("Liberation Sans", 10);
        clearButton.setUI(new FlatButtonUI(Color.WHITE, Color.WHITE, Color.WHITE, font, new Color(24, 24, 24)));
        clearButton.setBorder(null);
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                 onClear();
            }
        });
        // The clear button is shown only for a non-empty name; eventNameChanged keeps this rule as
        // the text changes.
        clearButton.setVisible(event.display_name != null && event.display_name.length() > 0);
        clearButton.setOpaque(false);
    }


    public static class EventModifiedBusEvent {

    }

    /**
     * Called for every document change; the text field's contents become event.display_name, and
     * an empty field also resets the birthday, relationship and repeat flags.
     */
    private void eventNameChanged() {
        String newText = eventNameTextfield.getText();
        // onClear calls setText(""), but the field is already empty here, so it makes no further
        // document change.
        if (newText.length() == 0) {
            onClear();
        }
        clearButton.setVisible(newText.length() > 0);
        // The first text typed into an unnamed event turns on yearly repetition. Example:
        // display_name is null and the user types "A", so repeats_yearly becomes true; typing "Ab"
        // afterwards leaves it unchanged.
        if (newText.length() > 0 && (event.display_name == null || event.display_name.length() == 0) ) {
            repeatYearlyCheckbox.setSelected(true);
            event.repeats_yearly = true;
        }

        // After a clear this holds an empty string, not null.
        event.display_name = newText;
        // The bus event carries no data, so listeners must read the state again themselves.
        EventBusService.instance().publishLaterToSwing(new EventModifiedBusEvent());
    }

    /**
     * Ties three fields to one click: checking sets is_birthday and repeats_yearly to true and
     * shows the relationship combo. Unchecking sets both to false, hides the combo and clears the
     * repeat-yearly checkbox.
     */
    private class BirthdayCheckboxActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            JCheckBox checkbox = (JCheckBox) e.getSource();
            boolean selected = checkbox.isSelected();
            event.is_birthday = selected;
            event.repeats_yearly = selected;
            if (!selected) {
                // Clearing the selection goes through the combo's action listener, which stores
                // the now-empty selection in event.relationship.
                relationshipCombo.setSelectedIndex(-1);
            }
            relationshipPanel.setVisible(selected);
            repeatYearlyCheckbox.setSelected(selected);
        }
    }

    private class RepeatYearlyCheckboxActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            JCheckBox checkbox = (JCheckBox) e.getSource();
            event.repeats_yearly = checkbox.isSelected();
        }
    }

    private class RelationshipComboChangeListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            JComboBox combo = (JComboBox) e.getSource();
            // Null when nothing is selected, for example after setSelectedIndex(-1).
            event.relationship = (String) combo.getSelectedItem();
        }
    }

    /**
     * Runs first in $$$setupUI$$$, so the field with the hint-text UI exists before the layout
     * adds it to the grid.
     */
    private void createUIComponents() {
                eventNameTextfield = new JTextField();
        eventNameTextfield.setUI(new TextFieldWithHintTextUI("Event Name", false, Color.LIGHT_GRAY));
    }

    void setFocus() {
        eventNameTextfield.requestFocusInWindow();
    }

    /**
     * The event fields are reset directly because setSelected fires no ActionEvent, so the
     * checkbox listeners do not run. The name reaches display_name through the document listener
     * whenever setText actually changes the field.
     */
    private void onClear() {
        eventNameTextfield.setText("");
        birthdayCheckbox.setSelected(false);
        relationshipCombo.setSelectedIndex(-1);
        relationshipPanel.setVisible(false);
        repeatYearlyCheckbox.setSelected(false);
        event.is_birthday = false;
        event.repeats_yearly = false;
        event.relationship = null;
    }

    /**
     * mainPanel has two rows: the bordered panel1 at the top and a spacer below that takes extra
     * height. panel1 is a 3x3 grid: row 0 holds the title and the name field spanning two columns.
     * Row 1 holds the birthday checkbox (west) and the relationship panel (east). Row 2 holds
     * repeat yearly over two columns and the clear button in column 2.
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(4, 4, 4, 4), -1, -1, false, false));
        mainPanel.setBackground(new Color(-1));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(3, 3, new Insets(4, 4, 4, 4), -1, -1, false, false));
        panel1.setBackground(new Color(-1381654));
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-2500650)), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        repeatYearlyCheckbox = new JCheckBox();
        // Button texts come from the guiform resource bundle and may mark a mnemonic with '&',
        // which $$$loadButtonText$$$ removes.
        this.$$$loadButtonText$$$(repeatYearlyCheckbox, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("calendar_event_repeats_yearly_label"));
        panel1.add(repeatYearlyCheckbox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        titleLabel = new JLabel();
        titleLabel.setForeground(new Color(-6911623));
        titleLabel.setText("Label");
        panel1.add(titleLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        panel1.add(eventNameTextfield, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new BorderLayout(0, 0));
        panel2.setOpaque(false);
        panel1.add(panel2, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        birthdayCheckbox = new JCheckBox();
        this.$$$loadButtonText$$$(birthdayCheckbox, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("calendar_event_birthday_label"));
        birthdayCheckbox.setVerticalAlignment(0);
        panel2.add(birthdayCheckbox, BorderLayout.WEST);
        relationshipPanel = new JPanel();
        relationshipPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 10, 0, 0), -1, -1, false, false));
        relationshipPanel.setOpaque(false);
        panel2.add(relationshipPanel, BorderLayout.EAST);
        relationshipCombo = new JComboBox();
        relationshipPanel.add(relationshipCombo, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        clearButton = new JButton();
        this.$$$loadButtonText$$$(clearButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("calendar_event_clear_button"));
        panel1.add(clearButton, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        // Copies the text but drops '&' markers. The character after the first single '&' becomes
        // the mnemonic, "&&" yields a literal '&', and a trailing '&' is dropped. Example:
        // "Re&peat" gives text "Repeat", mnemonic 'p' at index 2; "A&&B" gives "A&B" with no
        // mnemonic.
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
                    // The index is taken from the output length, so it already accounts for the
                    // markers removed earlier.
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

}
