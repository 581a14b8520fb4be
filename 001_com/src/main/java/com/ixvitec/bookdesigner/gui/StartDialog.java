package com.ixvitec.bookdesigner.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.enums.EnumMainView;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ProjectManager;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class StartDialog extends JDialog
{
   private static final Color BACKGROUND_COLOR = new Color(222, 222, 222);
   
   protected MainWindow mainWindow;

   protected EnumMainView modeOnBookLoaded;

   private JPanel mainPanel;

   private JButton newButton;
   private JButton openButton;
   private JButton deleteButton;
   private JTextField projectNameTextField;
   
   private JScrollPane existingProjectsScrollPane;
   private JPanel newProjectPanel;
   private JPanel openProjectPanel;
   protected JLabel dialogTitleLabel;
   private JList existingProjectsList;

   private String basedOnEmptyBook;

   private boolean openingChildWindows;

   private JPanel newProjectInnerPanel;
   private JPanel openProjectInner2Panel;

   private JLabel projectNameLabel;
   private JLabel newProjectLabel;
   private JLabel openProjectLabel;

   protected void openProject(String projectName)
   {
      Utilities.print("opening project <" + projectName + "> ...");
      mainWindow.loadProject(projectName, modeOnBookLoaded);
      dispose();
   }

   /**
    * creates a new project with the given name, based on the given project
    * @param projectName name of the project to create
    * @param basedOnProjectName name of the project to base the new one on; can be one of the basedOn* fields that designate templates
    */
   protected void createNewProject(String projectName, String basedOnProjectName)
   {
      boolean nameAccepted = ProjectManager.isValidFolderName(projectName);
      if (nameAccepted == false)
      {
         Utilities.print("Invalid project name <"+projectName+">");
         JOptionPane.showMessageDialog(this, Resource.BUNDLE.getString("START_INVALID_PROJECT_NAME"));
         return;
      }

      Utilities.print("creating new project <" + projectName + "> based on <" + basedOnProjectName + "> ...");

      //create new from empty book
      if (basedOnProjectName == basedOnEmptyBook)
         mainWindow.newProject(projectName);

      dispose();
   }

   private void deleteProject(String projectName)
   {
      if (projectName == null)
         return;
      String currentProjectName = mainWindow.getProjectName();
      if (currentProjectName != null && currentProjectName.equals(projectName))
      {
         Utilities.print("can't delete project <" + projectName + "> -- the project is open.");
         JOptionPane.showMessageDialog(this, Resource.BUNDLE.getString("START_DIALOG_CANT_DELETE_CURRENT"));
         return;
      }
      
      this.setVisible(true);
      int selectedOption = JOptionPane.showConfirmDialog(this,
            Resource.BUNDLE.getString("START_DIALOG_DEL_CONFIRM_MSG").replace("__NAME__", projectName),
            Resource.BUNDLE.getString("START_DIALOG_DEL_CONFIRM_TITLE"),
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
      this.setVisible(true);   

      //user really wants to delete the project?
      if (selectedOption == JOptionPane.OK_OPTION)
      {
         Utilities.print("deleting project <" + projectName + "> ...");
        
         ProjectManager.deleteProject(projectName);
         updateExistingProjectList();
      }
   }

   protected String[] updateExistingProjectList()
   {
      return updateExistingProjectList(Utilities.getExistingProjectList());
   }

   protected String[] updateExistingProjectList(String[] projects)
   {
      existingProjectsList = new JList<String>(projects);
      existingProjectsScrollPane.setViewportView(existingProjectsList);
      if (projects.length > 0)
         existingProjectsList.setSelectedIndex(0);
      existingProjectsList.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // double click => open project
            if (e.getClickCount() == 2)
               openProject((String) existingProjectsList.getSelectedValue());
         }
      });

      existingProjectsList.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent e)
         {
            super.keyPressed(e);
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
               openProject((String) existingProjectsList.getSelectedValue()); 
         }
      });

      basedOnEmptyBook = Resource.BUNDLE.getString("START_DIALOG_EMPTY_PROJECT"); 

      return projects;
   }

   /**
    * Returns a new project name based on the existing list of projects so as to make sure
    * the name returned is unique
    */
   private String getDefaultProjectName(String[] existingProjectsList)
   {
      String defaultName = Resource.BUNDLE.getString("START_DIALOG_DEFAULT_PROJECT_NAME");
      int id = 0;
      for (int i = 0; i < existingProjectsList.length; i++)
      {
         if (existingProjectsList[i].startsWith(defaultName))
         {
            String sid = existingProjectsList[i].substring(defaultName.length(), existingProjectsList[i].length());
            int existingId = 0;
            try
            {
               existingId = Integer.parseInt(sid);
            }
            catch (Exception e)
            {
               // don't worry, project name is incremented by one
            }
            if (existingId > id)
               id = existingId;
         }
      }
      return new StringBuffer(defaultName).append(id+1).toString();
   }

   public StartDialog(MainWindow owner, EnumMainView modeOnBookLoaded) throws HeadlessException
      {
      super(owner);
      $$$setupUI$$$();
      mainWindow = owner;
      this.modeOnBookLoaded = modeOnBookLoaded;
      openingChildWindows = false;

      setResizable(false);
      setContentPane(mainPanel);
      if (Application.getLanguage().equals("fr"))
         dialogTitleLabel.setIcon(new ImageIcon(Application.SD_TITLE_FR));
      else
         dialogTitleLabel.setIcon(new ImageIcon(Application.SD_TITLE));
      dialogTitleLabel.setOpaque(true);
      dialogTitleLabel.setText(null);
      projectNameTextField.setSelectionColor(BACKGROUND_COLOR);
      existingProjectsScrollPane.setForeground(BACKGROUND_COLOR);
      
      Font font = new Font("Arial", Font.PLAIN, 12);
      newProjectLabel.setFont(font);
      openProjectLabel.setFont(font);
      
      mainPanel.setBackground(BACKGROUND_COLOR);
      newProjectPanel.setBackground(BACKGROUND_COLOR);
      openProjectPanel.setBackground(BACKGROUND_COLOR);
      newProjectInnerPanel.setBackground(Color.WHITE);
      openProjectInner2Panel.setBackground(BACKGROUND_COLOR);
      newButton.setBackground(BACKGROUND_COLOR);
      openButton.setBackground(BACKGROUND_COLOR);
      deleteButton.setBackground(BACKGROUND_COLOR);

      newButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            createNewProject(projectNameTextField.getText(), basedOnEmptyBook);
         }
      });

      openButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            openProject((String) existingProjectsList.getSelectedValue());
         }
      });

      deleteButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            openingChildWindows = true;
            deleteProject((String) existingProjectsList.getSelectedValue());
            openingChildWindows = false;
         }
      });

      projectNameTextField.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            createNewProject(projectNameTextField.getText(), basedOnEmptyBook);
         }
      });

      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      addWindowListener(new WindowAdapter()
      {
         public void windowClosed(WindowEvent e)
         {
            mainWindow.startDialogClosed();
         }
      });

      String[] projects = updateExistingProjectList();
      String defaultProjectName = getDefaultProjectName(projects);
      projectNameTextField.setText(defaultProjectName);
      projectNameTextField.selectAll();
   }

   /**
    * Method generated by IntelliJ IDEA GUI Designer
    * >>> IMPORTANT!! <<<
    * DO NOT edit this method OR call it in your code!
    *
    * @noinspection ALL
    */
   private void $$$setupUI$$$() {
      mainPanel = new JPanel();
      mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
      mainPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      dialogTitleLabel = new JLabel();
      dialogTitleLabel.setHorizontalAlignment(0);
      dialogTitleLabel.setBackground(new Color(-1));
      dialogTitleLabel.setText("Photo In Press - Book Designer v1.0");
      mainPanel.add(dialogTitleLabel, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      openProjectPanel = new JPanel();
      openProjectPanel.setLayout(new GridLayoutManager(3, 1, new Insets(5, 0, 5, 0), -1, -1, false, false));
      mainPanel.add(openProjectPanel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(225, -1), new Dimension(225, -1)));
      existingProjectsScrollPane = new JScrollPane();
      openProjectPanel.add(existingProjectsScrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(210, 135), null));
      openProjectInner2Panel = new JPanel();
      openProjectInner2Panel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      openProjectPanel.add(openProjectInner2Panel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
      openButton = new JButton();
      $$$loadButtonText$$$(openButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Start_open_project"));
      openButton.setHorizontalAlignment(0);
      openProjectInner2Panel.add(openButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(125, -1), null));
      deleteButton = new JButton();
      $$$loadButtonText$$$(deleteButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Start_delete_project"));
      openProjectInner2Panel.add(deleteButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(75, -1), null));
      openProjectLabel = new JLabel();
      $$$loadLabelText$$$(openProjectLabel, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Start_open_project_label"));
      openProjectPanel.add(openProjectLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      newProjectPanel = new JPanel();
      newProjectPanel.setLayout(new GridLayoutManager(3, 1, new Insets(5, 0, 5, 0), -1, -1, false, false));
      mainPanel.add(newProjectPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(225, -1), new Dimension(225, -1)));
      newButton = new JButton();
      $$$loadButtonText$$$(newButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Start_new_project"));
      newButton.setVerticalAlignment(0);
      newProjectPanel.add(newButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(125, -1), null));
      newProjectInnerPanel = new JPanel();
      newProjectInnerPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      newProjectPanel.add(newProjectInnerPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(-1, 135), null));
      newProjectInnerPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      projectNameTextField = new JTextField();
      newProjectInnerPanel.add(projectNameTextField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(215, -1), null));
      projectNameLabel = new JLabel();
      $$$loadLabelText$$$(projectNameLabel, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Start_project_name"));
      newProjectInnerPanel.add(projectNameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      newProjectLabel = new JLabel();
      $$$loadLabelText$$$(newProjectLabel, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("Start_new_project_label"));
      newProjectPanel.add(newProjectLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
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
   private void $$$loadLabelText$$$(JLabel component, String text) {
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
      component.setText(result.toString());
      if (haveMnemonic) {
         component.setDisplayedMnemonic(mnemonic);
         component.setDisplayedMnemonicIndex(mnemonicIndex);
      }
   }

   /**
    * @noinspection ALL
    */
   private void $$$loadButtonText$$$(AbstractButton component, String text) {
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
      component.setText(result.toString());
      if (haveMnemonic) {
         component.setMnemonic(mnemonic);
         component.setDisplayedMnemonicIndex(mnemonicIndex);
      }
   }
}
