package com.ixvitec.bookdesigner.gui.texteditor;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PaginationCaption;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.MenuFactory;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.UndoManager;

/**
 * Class PaginationSettings <- edit pagination captions
 */
public class PaginationSettings extends JDialog
{
   private static final ResourceBundle TEXT_MENU_RESOURCE_BUNDLE = ResourceBundle.getBundle("com.ixvitec.bookdesigner.resources.paginationsettings");

   private JPanel contentPane;
   private JButton buttonOK;
   private JButton buttonRemove;
   private JPanel previewPanel;
   private JCheckBox checkBoxShowOnFirstPage;
   private JButton buttonCancel;
   private JPanel previewPanelLeft;
   private JPanel previewPanelRight;
   private HashMap actions;
   private JMenuBar menuBar;
   protected UndoManager undo;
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
   private JCheckBoxMenuItem checkItemSize10;
   private JCheckBoxMenuItem checkItemSize12;
   private JCheckBoxMenuItem checkItemSize14;
   private JCheckBoxMenuItem checkItemSize18;
   private JCheckBoxMenuItem checkItemAlignmentOuter;
   private JCheckBoxMenuItem checkItemAlignmentCenter;
   private JCheckBoxMenuItem checkItemVertAlignmentTop;
   private JCheckBoxMenuItem checkItemVertAlignmentBottom;
   private JCheckBoxMenuItem checkItemShadowOn;

   private Map<Color, JCheckBoxMenuItem> colorMenuItems;

   private Book.Pagination currentPagination;

   private String selectedFontName;
   private Color selectedFontColor;
   private int selectedFontSize;
   private int selectedAlignment;
   private EnumVertAlignment selectedVerticalAlignment;



   PaginationCaption workingCaptionLeft;
   PaginationCaption workingCaptionRight;
   private Book book;

   public PaginationSettings(Book book)
   {
      $$$setupUI$$$();
      undo = new UndoManager();
      colorMenuItems = new HashMap<Color, JCheckBoxMenuItem>();

      selectedFontName = FontBook.LIBERATION_SANS.getName();
      selectedFontColor = Color.BLACK;
      selectedFontSize = 12;
      selectedAlignment = 0;
      selectedVerticalAlignment = EnumVertAlignment.BOTTOM;

      this.book = book;
      currentPagination = book.getPagination();
      TextEditorForm.checkForDeprecatedFontsInProject(book.getProject());

      setTitle(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("pagination_settings_title"));
      setIconImage(Application.TEXT_ICON_IMAGE);
      setContentPane(contentPane);
      getRootPane().setDefaultButton(buttonOK);

      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

      buttonOK.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onOK();
         }
      });

      buttonRemove.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onRemove();
         }
      });

      buttonCancel.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onCancel();
         }
      });

      // call onCancel() when cross is clicked
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            onCancel();
         }
      });

      // call onCancel() on ESCAPE
      contentPane.registerKeyboardAction(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onCancel();
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      try
      {
         setMinimumSize(new Dimension(350, 300));

         initActions();
         findCheckItems(menuBar);
         setJMenuBar(menuBar);

         checkBoxShowOnFirstPage.addChangeListener(new ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               updatePreview();
               repaint();
            }
         });
      }
      catch (Exception e)
      {
         Utilities.print(e.toString());
      }


      try
      {
         selectFontSize(getCurrentFontSize());
         selectFont(getCurrentFont());
         selectAlignment(getCurrentAlignment());
         selectVertAlignment(getCurrentVertAlignment());
         selectColor(getCurrentColor());
         selectShadow(getCurrentShadow());
         selectShowOnFirstPage(getCurrentShowOnFirstPage());
      }
      catch (Exception e)
      {
         Utilities.print(e.toString());
      }

      previewPanel.setPreferredSize(new Dimension(500, 386));
      invalidate();
      updatePreview();
   }

   private void updatePreview()
   {
      Book.Pagination pagination = buildPagination();     // build a pagination settings object from current form settings

      updatePreviewPage(pagination, previewPanelLeft, 2);
      updatePreviewPage(pagination, previewPanelRight, 3);

      validate();
      repaint();
   }

   /**
    * Update the preview pagination on the page provided
    * @param pagination  the pagination object to preview
    * @param previewPanel the preview panel to update
    * @param pageNumber pagenumber to be used by the pagination object
    */
   private void updatePreviewPage(Book.Pagination pagination, JPanel previewPanel, int pageNumber)
   {
      previewPanel.removeAll();

      if (book.getPageCount() < pageNumber)
         return;

      // create new pagination caption from the pagination settings
      PaginationCaption workingCaption = new PaginationCaption(1000001,
                                                               pageNumber,
                                                               pagination.getFontName(),
                                                               (int)(1.75 * pagination.getFontSize()),
                                                               pagination.getColor(),
                                                               pagination.getAlignment(),
                                                               pagination.getVerticalAlignment(),
                                                               1.0);      // 100% scale in preview panel
      workingCaption.setShadowOverride(pagination.getShadowStyle());

      // set the page we need to get the page number for the pagination display
      Page page = book.getPage(pageNumber);
      workingCaption.setPage(page);

      // display the preview caption component
      int mirrorWidth = page.isOddPage() ? 792 : -1;
      JComponent captionComponent = new PaginationCaptionUI(null, workingCaption, 1.0,
                                                            mirrorWidth, PagePane.DecorationTypes.None);
      captionComponent.setPreferredSize(new Dimension(75, 75));

      JPanel p = new JPanel(new BorderLayout());
      p.setBorder(new EmptyBorder(8, 0, 0, 8));
      p.add(captionComponent, BorderLayout.CENTER);

      JComponent spacer = new JPanel();
      spacer.setOpaque(false);
      spacer.setPreferredSize(new Dimension(5, 5));
      p.add(spacer, BorderLayout.SOUTH);
      p.setBackground(Color.WHITE);

      previewPanel.add(p, pagination.getVerticalAlignment() == EnumVertAlignment.TOP
                          ? BorderLayout.NORTH : BorderLayout.SOUTH);
   }

   private EnumVertAlignment getCurrentVertAlignment()
   {
      if (currentPagination == null)
         return EnumVertAlignment.BOTTOM;
      else
         return currentPagination.getVerticalAlignment();
   }

   private EnumPageShadow getCurrentShadow()
   {
      if (currentPagination == null)
         return null;
      else
         return currentPagination.getShadowStyle();
   }

   private void selectShowOnFirstPage(boolean currentShowOnFirstPage)
   {
      checkBoxShowOnFirstPage.setSelected(currentShowOnFirstPage);
   }

   public boolean getCurrentShowOnFirstPage()
   {
      if (currentPagination == null)
         return false;

      return currentPagination.isShownOnFirstPage();
   }


   /**
    * Return the font of the current pagination, or Liberation Sans if there is none.
    *
    * @return the current font
    */
   public FontBook getCurrentFont()
   {
      if (currentPagination == null)
         return FontBook.LIBERATION_SANS;
      else
         return FontBook.get(currentPagination.getFontName());
   }


   /**
    * Return the font-point size of the current pagination, or 12 if there is none.
    *
    * @return the current font size
    */
   public int getCurrentFontSize()
   {
      if (currentPagination == null)
         return 12;
      else
         return currentPagination.getFontSize();
   }

   public int getCurrentAlignment()
   {
      if (currentPagination == null)
         return 0;
      else
         return currentPagination.getAlignment();
   }

   /**
    * Return the color of the current pagination, or black if there is none.
    *
    * @return the current color of the font
    */
   public Color getCurrentColor()
   {
      if (currentPagination == null)
         return Color.BLACK;
      else
         return currentPagination.getColor();
   }

   private void initActions()
   {
      actionMap = new HashMap<Object, Object>();

      // build font actions
      actionMap.put("Bold", new StyledEditorKit.BoldAction());
      actionMap.put("Italic", new StyledEditorKit.ItalicAction());
      actionMap.put("Underline", new StyledEditorKit.UnderlineAction());

      // build font size actions
      actionMap.put("FontSize10", new FontSizeAction("10"));
      actionMap.put("FontSize12", new FontSizeAction("12"));
      actionMap.put("FontSize14", new FontSizeAction("14"));
      actionMap.put("FontSize18", new FontSizeAction("18"));
      actionMap.put("FontSize24", new FontSizeAction("24"));
      actionMap.put("FontSize36", new FontSizeAction("36"));

      if (TextEditorForm.isArialUsedInProject())
         actionMap.put("Arial", new FontAction(FontBook.ARIAL.getName()));
      actionMap.put("LiberationSans", new FontAction(FontBook.LIBERATION_SANS.getName()));
      if (TextEditorForm.isTimesUsedInProject())
         actionMap.put("Times", new FontAction(FontBook.TIMES.getName()));
      actionMap.put("LiberationSerif", new FontAction(FontBook.LIBERATION_SERIF.getName()));
      if (TextEditorForm.isComicUsedInProject())
         actionMap.put("Comic", new FontAction(FontBook.COMIC.getName()));
      if (TextEditorForm.isPalatinoUsedInProject())
         actionMap.put("Palatino", new FontAction(FontBook.PALATINO.getName()));
      actionMap.put("Allegro", new FontAction(FontBook.ALLEGRO.getName()));
      actionMap.put("Ascot", new FontAction(FontBook.ASCOT.getName()));
      actionMap.put("Jenny", new FontAction(FontBook.JENNY.getName()));

      // build font color actions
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

      // build alignment actions
      actionMap.put("Outer", new AlignmentAction(Integer.toString(0)));
      actionMap.put("Center", new AlignmentAction(Integer.toString(1)));

      // build vertical alignment actions
      actionMap.put("Top", new VertAlignmentAction(EnumVertAlignment.TOP.toString()));
      actionMap.put("Bottom", new VertAlignmentAction(EnumVertAlignment.BOTTOM.toString()));

      // build shadow action
      actionMap.put("ShadowState", new ShadowState());

      MenuFactory.configureActionMap(TEXT_MENU_RESOURCE_BUNDLE, actionMap);

      menuBar = MenuFactory.createMenuBar(TEXT_MENU_RESOURCE_BUNDLE, actionMap);
   }

   /**
    * Get the named action from the management list.
    */
   private Action getActionByName(String name)
   {
      return (Action)actions.get(name);
   }

   private void findCheckItems(JMenuBar menuBar)
   {
      findCheckItems((MenuElement)menuBar);
      if (checkItemArial == null ||
          checkItemLiberationSans == null ||
          checkItemTimes == null ||
          checkItemLiberationSerif == null ||
          checkItemComic == null ||
          checkItemPalatino == null ||
          checkItemAllegro == null ||
          checkItemAscot == null ||
          checkItemJenny == null ||
          checkItemSize10 == null ||
          checkItemSize12 == null ||
          checkItemSize14 == null ||
          checkItemSize18 == null ||
          checkItemAlignmentOuter == null ||
          checkItemAlignmentCenter == null ||
          checkItemVertAlignmentTop == null ||
          checkItemVertAlignmentBottom == null ||
          checkItemShadowOn == null ||
          colorMenuItems.size() == 0)
      {
         Utilities.print("ERROR - Can't find a check menu item (it won't appear checked when selected)");
      }
   }

   private void findCheckItems(MenuElement menuelement)
   {
      if (menuelement instanceof JCheckBoxMenuItem)
      {
         JCheckBoxMenuItem item = (JCheckBoxMenuItem)menuelement;
         Action menuAction = ((JCheckBoxMenuItem)menuelement).getAction();
         if (menuAction == actionMap.get("Arial"))
            checkItemArial = item;
         else if (menuAction == actionMap.get("LiberationSans"))
            checkItemLiberationSans = item;
         else if (menuAction == actionMap.get("Times"))
            checkItemTimes = item;
         else if (menuAction == actionMap.get("LiberationSerif"))
            checkItemLiberationSerif = item;
         else if (menuAction == actionMap.get("Comic"))
            checkItemComic = item;
         else if (menuAction == actionMap.get("Palatino"))
            checkItemPalatino = item;
         else if (menuAction == actionMap.get("Allegro"))
            checkItemAllegro = item;
         else if (menuAction == actionMap.get("Ascot"))
            checkItemAscot = item;
         else if (menuAction == actionMap.get("Jenny"))
            checkItemJenny = item;
         else if (menuAction == actionMap.get("FontSize10"))
            checkItemSize10 = item;
         else if (menuAction == actionMap.get("FontSize12"))
            checkItemSize12 = item;
         else if (menuAction == actionMap.get("FontSize14"))
            checkItemSize14 = item;
         else if (menuAction == actionMap.get("FontSize18"))
            checkItemSize18 = item;
         else if (menuAction == actionMap.get("Outer"))
            checkItemAlignmentOuter = item;
         else if (menuAction == actionMap.get("Center"))
            checkItemAlignmentCenter = item;
         else if (menuAction == actionMap.get("Top"))
            checkItemVertAlignmentTop = item;
         else if (menuAction == actionMap.get("Bottom"))
            checkItemVertAlignmentBottom = item;
         else if (menuAction == actionMap.get("ShadowState"))
            checkItemShadowOn = item;

         else if (menuAction == actionMap.get(FontColor.BLANC.toString()))
            colorMenuItems.put(FontColor.BLANC.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.GRIS_50.toString()))
            colorMenuItems.put(FontColor.GRIS_50.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.BLACK.toString()))
            colorMenuItems.put(FontColor.BLACK.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.CREME.toString()))
            colorMenuItems.put(FontColor.CREME.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.ROSE_PALE.toString()))
            colorMenuItems.put(FontColor.ROSE_PALE.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.BLEU_PALE.toString()))
            colorMenuItems.put(FontColor.BLEU_PALE.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.VERT_CLAIR.toString()))
            colorMenuItems.put(FontColor.VERT_CLAIR.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.JAUNE_FONCE.toString()))
            colorMenuItems.put(FontColor.JAUNE_FONCE.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.CORAIL.toString()))
            colorMenuItems.put(FontColor.CORAIL.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.BLEU_DUR.toString()))
            colorMenuItems.put(FontColor.BLEU_DUR.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.VERT.toString()))
            colorMenuItems.put(FontColor.VERT.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.ORANGE.toString()))
            colorMenuItems.put(FontColor.ORANGE.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.ROSE_TROPICAL.toString()))
            colorMenuItems.put(FontColor.ROSE_TROPICAL.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.BLEU_ELECT.toString()))
            colorMenuItems.put(FontColor.BLEU_ELECT.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.VERT_AVOCAT.toString()))
            colorMenuItems.put(FontColor.VERT_AVOCAT.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.ROUGE.toString()))
            colorMenuItems.put(FontColor.ROUGE.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.ROUGE_RUBIS.toString()))
            colorMenuItems.put(FontColor.ROUGE_RUBIS.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.BLEU_FONCE.toString()))
            colorMenuItems.put(FontColor.BLEU_FONCE.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.VERT_FONCE.toString()))
            colorMenuItems.put(FontColor.VERT_FONCE.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.MARRON_FONCE.toString()))
            colorMenuItems.put(FontColor.MARRON_FONCE.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.LILAS.toString()))
            colorMenuItems.put(FontColor.LILAS.getColor(), item);
         else if (menuAction == actionMap.get(FontColor.TURQUOISE.toString()))
            colorMenuItems.put(FontColor.TURQUOISE.getColor(), item);
      }

      MenuElement menuElement[] = menuelement.getSubElements();
      for (int i = menuElement.length - 1; i >= 0; --i)
         findCheckItems(menuElement[i]);
   }

   public void paintComponents(Graphics g)
   {
      super.paintComponents(g);
   }

   private void onOK()
   {
      Book.Pagination newPagination = buildPagination();
      CommandFactory.execute(EnumCommand.SET_BOOK_PAGINATION, new Object[]{newPagination});
      setVisible(false);
   }

   private void onRemove()
   {
      CommandFactory.execute(EnumCommand.SET_BOOK_PAGINATION, new Object[]{null});
      setVisible(false);
   }

   private void onCancel()
   {
      setVisible(false);
   }

   private Book.Pagination buildPagination()
   {
      return new Book.Pagination(checkBoxShowOnFirstPage.isSelected(),
                                 selectedFontColor,
                                 selectedFontName,
                                 selectedFontSize,
                                 (checkItemShadowOn.isSelected() ?
                                  EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR_PHOTOS_ONLY : EnumPageShadow.NONE),
                                 selectedAlignment,
                                 selectedVerticalAlignment);
   }

   /**
    * Action for font menu items.
    */
   private class FontAction extends AbstractAction
   {
      public FontAction(String actionCommand)
      {
         putValue(AbstractAction.ACTION_COMMAND_KEY, actionCommand);
      }

      public void actionPerformed(ActionEvent evt)
      {
         String command = evt.getActionCommand();
         FontBook font = FontBook.get(command);
         selectFont(font);
         selectedFontName = font.getName();

         updatePreview();
         repaint();
      }
   }

   private void selectFont(FontBook font)
   {
      if (checkItemArial != null)
         checkItemArial.setSelected(font == FontBook.ARIAL);
      if (checkItemLiberationSans != null)
         checkItemLiberationSans.setSelected(font == FontBook.LIBERATION_SANS);
      if (checkItemTimes != null)
         checkItemTimes.setSelected(font == FontBook.TIMES);
      if (checkItemLiberationSerif != null)
         checkItemLiberationSerif.setSelected(font == FontBook.LIBERATION_SERIF);
      if (checkItemComic != null)
         checkItemComic.setSelected(font == FontBook.COMIC);
      if (checkItemPalatino != null)
         checkItemPalatino.setSelected(font == FontBook.PALATINO);
      if (checkItemAllegro != null)
         checkItemAllegro.setSelected(font == FontBook.ALLEGRO);
      if (checkItemAscot != null)
         checkItemAscot.setSelected(font == FontBook.ASCOT);
      if (checkItemJenny != null)
         checkItemJenny.setSelected(font == FontBook.JENNY);

      selectedFontName = font.getName();
   }

   private class FontSizeAction extends AbstractAction
   {
      public FontSizeAction(String actionCommand)
      {
         putValue(AbstractAction.ACTION_COMMAND_KEY, actionCommand);
      }

      public void actionPerformed(ActionEvent evt)
      {
         String command = evt.getActionCommand();
         int fontsize = Integer.parseInt(command);
         selectFontSize(fontsize);
         selectedFontSize = fontsize;

         updatePreview();
         repaint();
      }
   }

   private void selectFontSize(int fontsize)
   {
      if (checkItemSize10 != null)
      {
         checkItemSize10.setSelected((fontsize == 10));
         checkItemSize12.setSelected((fontsize == 12));
         checkItemSize14.setSelected((fontsize == 14));
         checkItemSize18.setSelected((fontsize == 18));
      }

      selectedFontSize = fontsize;
   }

   /**
    * Actions for color menu items.
    */
   private class ColorAction extends AbstractAction
   {
      public ColorAction(String colorName)
      {
         putValue(AbstractAction.ACTION_COMMAND_KEY, colorName);
      }

      public void actionPerformed(ActionEvent evt)
      {
         Color color = FontColor.get(evt.getActionCommand()).getColor();
         if (color != null)
         {
            selectedFontColor = color;
         }

         selectColor(color);

         updatePreview();
         repaint();
      }
   }

   public void selectColor(Color color)
   {
      for (JCheckBoxMenuItem menuItem : colorMenuItems.values())
         menuItem.setSelected(false);

      JCheckBoxMenuItem menuItem = colorMenuItems.get(color);
      if (menuItem != null)
         menuItem.setSelected(true);

      selectedFontColor = color;
   }

   private class AlignmentAction extends AbstractAction
   {
      public AlignmentAction(String alignment)
      {
         putValue(AbstractAction.ACTION_COMMAND_KEY, alignment);
      }

      public void actionPerformed(ActionEvent evt)
      {
         int alignment = 0;

         String command = evt.getActionCommand();
         try {
            alignment = Integer.parseInt(command, 10);
         }
         catch (NumberFormatException e) {
            // ignore invalid/null selection
         }

         selectAlignment(alignment);
         selectedAlignment = alignment;

         updatePreview();
         repaint();
      }
   }

   private void selectAlignment(int alignment)
   {
      if (checkItemAlignmentOuter != null)
         checkItemAlignmentOuter.setSelected((alignment == 0));
      if (checkItemAlignmentCenter != null)
         checkItemAlignmentCenter.setSelected((alignment == 1));

      selectedAlignment = alignment;
   }

   /**
    * Actions for Vert Alignment menu items ("Top", "Bottom").
    */
   private class VertAlignmentAction extends AbstractAction
   {
      public VertAlignmentAction(String alignmentValue)
      {
         putValue(AbstractAction.ACTION_COMMAND_KEY, alignmentValue);
      }

      public void actionPerformed(ActionEvent evt)
      {
         EnumVertAlignment alignment = null;

         String command = evt.getActionCommand();
         if (command != null)
         {
            alignment = EnumVertAlignment.get(command);

            selectVertAlignment(alignment);
            selectedVerticalAlignment = alignment;

            updatePreview();
            repaint();
         }
      }
   }

   private void selectVertAlignment(EnumVertAlignment alignment)
   {
      if (checkItemVertAlignmentTop != null)
         checkItemVertAlignmentTop.setSelected((alignment == EnumVertAlignment.TOP));
      if (checkItemVertAlignmentBottom != null)
         checkItemVertAlignmentBottom.setSelected((alignment == EnumVertAlignment.BOTTOM));

      selectedVerticalAlignment = alignment;
   }

   /**
    * Action for Shadow menu item
    */
   private class ShadowState extends AbstractAction
   {
      public ShadowState()
      {
         putValue(AbstractAction.ACTION_COMMAND_KEY, null);
      }

      public void actionPerformed(ActionEvent evt)
      {
         updatePreview();
         repaint();
      }
   }

   private void selectShadow(EnumPageShadow shadow)
   {
      if (checkItemShadowOn != null)
      {
         checkItemShadowOn.setSelected((shadow != null) && (shadow != EnumPageShadow.NONE));
         updatePreview();
      }

      repaint();
   }

   /**
    * Method generated by IntelliJ IDEA GUI Designer
    *
    * @noinspection ALL
    */
   private void $$$setupUI$$$() {
      contentPane = new JPanel();
      contentPane.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
      final JPanel panel1 = new JPanel();
      panel1.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
      contentPane.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      final Spacer spacer1 = new Spacer();
      panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null, 0, false));
      buttonCancel = new JButton();
      this.$$$loadButtonText$$$(buttonCancel, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("pagination_settings_cancel"));
      panel1.add(buttonCancel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      buttonRemove = new JButton();
      this.$$$loadButtonText$$$(buttonRemove, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("pagination_settings_remove"));
      panel1.add(buttonRemove, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      buttonOK = new JButton();
      this.$$$loadButtonText$$$(buttonOK, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("pagination_settings_apply"));
      panel1.add(buttonOK, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      previewPanel = new JPanel();
      previewPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, -1, false, false));
      previewPanel.setBackground(new Color(-1));
      contentPane.add(previewPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      previewPanelLeft = new JPanel();
      previewPanelLeft.setLayout(new BorderLayout(0, 0));
      previewPanelLeft.setBackground(new Color(-1));
      previewPanel.add(previewPanelLeft, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      previewPanelLeft.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16777216)), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      previewPanelRight = new JPanel();
      previewPanelRight.setLayout(new BorderLayout(0, 0));
      previewPanelRight.setBackground(new Color(-1));
      previewPanel.add(previewPanelRight, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      previewPanelRight.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      checkBoxShowOnFirstPage = new JCheckBox();
      this.$$$loadButtonText$$$(checkBoxShowOnFirstPage, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("pagination_settings_showOnFirstPage"));
      contentPane.add(checkBoxShowOnFirstPage, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() { return contentPane; }

  /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for( int i=0; i<text.length(); i++ ) {
        if( text.charAt(i) == '&' ) {
          i++;
          if( i == text.length() ) break;
          if( !haveMnemonic && text.charAt(i) != '&' ) {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            mnemonicIndex = result.length();
          }
        }
        result.append( text.charAt(i) );
      }
      component.setText( result.toString() );
      if( haveMnemonic ) {
        component.setMnemonic( mnemonic );
        component.setDisplayedMnemonicIndex( mnemonicIndex );
      }
    }

}
