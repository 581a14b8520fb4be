/*
 * A modal dialog that lets the user pick an existing project from a combo box and passes the
 * choice back to the owning MainWindow. The constructor builds the Swing layout first. It then
 * fills the combo with project names cropped to a pixel budget and wires the two buttons. Continue
 * maps the selected index back to the full name in the project list and calls startExportProject,
 * while Cancel calls endExportProject. Both hide the dialog rather than dispose it. Label and
 * button captions come from a resource bundle and are parsed for '&' mnemonic markers.
 */
package com.ixvitec.bookdesigner.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Export project dialog.
 *
 */
public class ExportProjectDialog extends JDialog
{
  /**
   * Applied as the dialog's minimum size at the end of the constructor; the dialog itself is not
   * resizable.
   */
  private static final int MAX_WIDTH = 600;
  private static final int MAX_HEIGHT = 200;

  private JPanel mainPanel;
  private JButton cancelButton;
  private JButton continuButton;
  private JComboBox sourceProjectCombo;

  public ExportProjectDialog(MainWindow owner,
                             String title,
                             String projectName) throws HeadlessException
  {
    super(owner, title, true);
    // Must run first: it creates mainPanel, the combo and both buttons, which every following line
    // dereferences.
    $$$setupUI$$$();
    setResizable(false);
    setContentPane(mainPanel);

    // Source Project Combo box
    String saCurrentProjectList[] = Utilities.getExistingProjectList();

    // crop project name in source project combo
    if ((saCurrentProjectList != null) && (saCurrentProjectList.length > 0))
    {
      // Names are cropped by character count, estimated as this pixel budget divided by the width
      // of "A" in the combo's font. With an 8-pixel "A" that gives 75 characters, so an
      // 80-character name shows as its first 75 characters plus "...".
      int csWidthThreshold = 600;
      int cnCharWidth = owner.getFontMetrics(sourceProjectCombo.getFont()).stringWidth("A");
      int cnCharCounter = csWidthThreshold / cnCharWidth;

      for (String projectNameTmp : saCurrentProjectList)
      {
        String strDisplay = projectNameTmp;
        if (projectNameTmp.length() > cnCharCounter)
        {
          strDisplay = projectNameTmp.substring(0, cnCharCounter) + "...";
        }
        sourceProjectCombo.addItem(strDisplay);

        // The match is made against the full name, but the selection uses the displayed string,
        // since that is what the combo holds.
        if ((projectName != null) && (projectName.equals(projectNameTmp)))
        {
          sourceProjectCombo.setSelectedItem(strDisplay);
        }
      }
    }
    else
      continuButton.setEnabled(false);

    continuButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Determine source Project Name (the combo may show cropped names)
        int selectedIndex = sourceProjectCombo.getSelectedIndex();
        // The index lookup works because items were added one per list entry in the same order, so
        // cropped text never has to be reversed. With an empty list the button is disabled and
        // this listener is not reached.
        String strProjectName = (selectedIndex >= 0) ? saCurrentProjectList[selectedIndex] : null;

        // The dialog is hidden before the owner is told, so the modal dialog releases its caller
        // before the export starts; Cancel does these two steps in the reverse order.
        ExportProjectDialog.this.setVisible(false);
        owner.startExportProject(strProjectName);
      }
    });

    cancelButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        owner.endExportProject();
        ExportProjectDialog.this.setVisible(false);
      }
    });

    setMinimumSize(new Dimension(MAX_WIDTH, MAX_HEIGHT));
  }

  private void $$$setupUI$$$()
  {
    JPanel panel = new JPanel();
    mainPanel = panel;
    // Two rows: the project area on top and the buttons below, with 10-pixel padding on every
    // side.
    panel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    panel.setVerifyInputWhenFocusTarget(true);
    panel.setVisible(true);

    // Project selection area
    JPanel projectPanel = new JPanel();
    projectPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(projectPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    // This spacer in row 2 has a 15-pixel minimum height, which leaves a gap below the combo.
    projectPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 2, new Dimension(-1, 15), null, null));
    JLabel label = new JLabel();
    $$$loadLabelText$$$(label,
            ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform")
            .getString("ExportProject_project_name"));
    projectPanel.add(label, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JComboBox box = new JComboBox<>();
    sourceProjectCombo = box;
    // The combo spans both columns of the project grid.
    projectPanel.add(box, new GridConstraints(1, 0, 1, 2, 8, 1, 0, 0, null, null, null));
    projectPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));

    // Buttons area
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(buttonPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JButton exportButton = new JButton();
    continuButton = exportButton;
    $$$loadButtonText$$$(exportButton,
            ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform")
            .getString("ExportProject_button"));
    // The buttons sit in columns 1 and 2 between the growable spacers added in columns 0 and 3,
    // which keeps them centred.
    buttonPanel.add(exportButton, new GridConstraints(0, 1, 1, 1, 0, 1, 0, 0, null, null, null));
    JButton closeButton = new JButton();
    cancelButton = closeButton;
    $$$loadButtonText$$$(closeButton,
            ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Print_cancel"));
    closeButton.setToolTipText("");
    buttonPanel.add(closeButton, new GridConstraints(0, 2, 1, 1, 0, 1, 0, 0, null, null, null));
    buttonPanel.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 2, 1, null, null, null));
    buttonPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 2, 1, null, null, null));
  }

  public JComponent $$$getRootComponent$$$()
  {
    return mainPanel;
  }

  // Sets label text, using the first single '&' as mnemonic marker
  private void $$$loadLabelText$$$(JLabel label, String text)
  {
    // Scans the text once. Each '&' is dropped and the character after it is kept, becoming the
    // mnemonic if it is the first such character and is not itself '&'. So "Save && E&xit" shows
    // as "Save & Exit" with mnemonic 'x' at index 8, and a trailing '&' is dropped.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int index = 0; index < text.length(); index++)
    {
      if (text.charAt(index) == '&')
      {
        index++;
        if (index == text.length())
        {
          break;
        }
        if (!haveMnemonic && text.charAt(index) != '&')
        {
          haveMnemonic = true;
          mnemonic = text.charAt(index);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(index));
    }
    label.setText(result.toString());
    if (haveMnemonic)
    {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  // Sets button text, using the first single '&' as mnemonic marker
  private void $$$loadButtonText$$$(AbstractButton button, String text)
  {
    // Same parsing as for labels, but setMnemonic also lets the key activate the button.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int index = 0; index < text.length(); index++)
    {
      if (text.charAt(index) == '&')
      {
        index++;
        if (index == text.length())
        {
          break;
        }
        if (!haveMnemonic && text.charAt(index) != '&')
        {
          haveMnemonic = true;
          mnemonic = text.charAt(index);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(index));
    }
    button.setText(result.toString());
    if (haveMnemonic)
    {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
