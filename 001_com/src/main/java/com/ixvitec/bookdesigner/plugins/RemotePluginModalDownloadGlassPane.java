/*
 * Overlay shown over the main window while a dropped decorator plugin is obtained; it then applies
 * the built decorator to a photo or caption. The constructor starts a pool thread that waits on
 * the plugin future; a result is built and applied on the event thread, while a null result swaps
 * in an error panel. open sets a wait cursor and, after a one-second delay, shows a downloading
 * panel with a Cancel button. close sets the cancelled flag the worker checks, so a late result is
 * discarded. While either panel is up, a repaint timer drives a white fade drawn by
 * paintComponent.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.gui.GlassPane;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class RemotePluginModalDownloadGlassPane extends GlassPane {

  private static final Logger logger = Log.getLogger();

  /**
   * Delay in ms before the downloading panel appears; loads that finish sooner never show it. The
   * fade repaints every 100 ms and reaches its end alpha of 0.75 after 800 ms.
   */
  private static final int VISIBLE_DELAY = 1000;
  private static final int ANIMATION_REPAINT_RATE = 100;
  private static final int ANIMATION_DURATION = 800;
  private static final float ANIMATION_END_ALPHA = 0.75f;

  /**
   * Started by the first panel shown and never reset, so switching from the downloading panel to
   * the error panel continues the fade rather than restarting it.
   */
  private Stopwatch stopwatch;

  /**
   * Set once the error panel is up; the show timer checks it so the downloading panel cannot
   * replace the error.
   */
  private boolean error;
  private Timer repaintTimer;

  /**
   * Clicks on the overlay beep while loading; once the error panel appears, a click anywhere
   * closes the pane instead.
   */
  private final MouseAdapter beepMouseAdapter, closeMouseAdapter;
  private Timer showTimer;

  @Override
  public void open() {
    super.open();

    // Runs once on the event thread after VISIBLE_DELAY, and does nothing if the error panel came
    // first.
    showTimer = new Timer(VISIBLE_DELAY, new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        if (!error) {
          addDownloadingComponents();
          }
        }
      });
    showTimer.setRepeats(false);
    showTimer.start();

    setCursor (Application.WAIT_CURSOR);
    }

  @Override
  public void close() {

    // Set before anything else so a worker still blocked on the future returns without applying
    // its result once the pane is gone.
    cancelled = true;

    super.close();
    // a load faster than the show delay closes the pane before the downloading UI is shown
    if (showTimer != null) {
      showTimer.stop();
      }
    // Stopped unconditionally; it is created in the constructor, so it exists even when no panel
    // was shown.
    repaintTimer.stop();

    setCursor(Application.DEFAULT_CURSOR);
    }

  private boolean cancelled;

  /**
   * When page is non-null, a new photo or caption is created on it; otherwise photoDest or
   * captionDest is decorated in place. initData is passed to the plugin's build.
   */
  public RemotePluginModalDownloadGlassPane (final MainWindow mainWindow,
                                             final PagePane pagePane,
                                             final Page page,
                                             final Photo photoDest,
                                             final BasicCaption captionDest,
                                             final Future<BuilderPlugin>
                                                   pluginFuture,
                                             final String initData) {

    super(mainWindow);

    setLayout(new BorderLayout());

    beepMouseAdapter = new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            Toolkit.getDefaultToolkit().beep();
            }
          };
    closeMouseAdapter = new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            RemotePluginModalDownloadGlassPane.this.close();
            }
          };

    // Installed at construction, so clicks on the overlay beep even before open's delayed panel
    // appears.
    addMouseListener(beepMouseAdapter);

    // future.get blocks, so the wait runs on the application pool rather than the event thread.
    Application.threadPool().submit(new Runnable() {

      @Override
      public void run() {

        BuilderPlugin builderPlugin;

        try {
          builderPlugin = pluginFuture.get();
          // A Cancel or any other close during the wait ends the task here, with the plugin
          // unused.
          if (cancelled) {
            return;
            }
          if (builderPlugin != null) {
            SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {
                // build runs on the event thread before close, so the overlay stays up while the
                // decorator is made.
                Decorator decorator = (Decorator) builderPlugin.
                      build(initData);

                close();

                // Photo and photo-title decorators share the photo path; a decorator of any other
                // kind than these and captions is built but not applied.
                if (decorator instanceof PhotoDecorator ||
                    decorator instanceof PhotoTitleDecorator) {
                  setPhotoDecorator (pagePane, page, photoDest,
                                     decorator);
                  }
                else if (decorator instanceof CaptionDecorator) {
                  setCaptionDecorator (pagePane, page, captionDest,
                                       (CaptionDecorator) decorator);
                  }
                }
              });
            }
          else {
            // decorator could not be instantiated: the error is shown on the EDT
            SwingUtilities.invokeLater(RemotePluginModalDownloadGlassPane.this::addDownloadErrorComponents);
            }
          }
        catch (Exception e) {
          // Failures of the future or of scheduling are only logged here; errors thrown later
          // inside build occur on the event thread, outside this catch.
          logger.error("Error instantiating plugin", e);
          }
        }
      });

    // Fires every 100 ms, but is started only when a panel is added; paintComponent stops it once
    // the fade ends.
    repaintTimer = new Timer(ANIMATION_REPAINT_RATE, new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            repaint();
            }
          });
        }
      });
    }

  /**
   * Replaces the overlay's content with a centered icon and a Cancel button. Glue on all sides
   * centers them, and a 50-pixel strut separates them. Cancel calls close, which also flags the
   * worker as cancelled.
   */
  private void addDownloadingComponents() {
    // create components
    JLabel label = new JLabel();
    label.setIcon(new ImageIcon(Application.getImageResource
          ("telecharge_deco", "png", true)));

    JButton cancel = new JButton("Cancel");

    Box v = Box.createVerticalBox();
    v.add(Box.createVerticalGlue());

    Box imageHBox = Box.createHorizontalBox();
    Box okHBox = Box.createHorizontalBox();

    imageHBox.add(Box.createHorizontalGlue());
    imageHBox.add(label);
    imageHBox.add(Box.createHorizontalGlue());

    v.add(imageHBox);
    v.add(Box.createVerticalStrut(50));

    okHBox.add(Box.createHorizontalGlue());
    okHBox.add(cancel);
    okHBox.add(Box.createHorizontalGlue());

    v.add(okHBox);
    v.add(Box.createVerticalGlue());

    // removeAll first so panels never stack, and revalidate at the end lays out the new box.
    removeAll();
    add(v, BorderLayout.CENTER);

    cancel.addActionListener(new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        close();
        }
      });

    if (stopwatch == null) {
      stopwatch = new Stopwatch();
      }
    repaintTimer.start();

    revalidate();
    }

  /**
   * Stopping the show timer and setting error together keep the downloading panel from appearing
   * over the error, whichever runs first; both run on the event thread.
   */
  private void addDownloadErrorComponents() {
    if (showTimer != null) {
      showTimer.stop();
      }
    error = true;
    // create components
    JLabel label = new JLabel();
    label.setIcon(new ImageIcon(Application.getImageResource
          ("prob_telecharge_deco", "png", true)));

    JButton ok = new JButton("Ok");

    Box v = Box.createVerticalBox();
    v.add(Box.createVerticalGlue());

    Box imageHBox = Box.createHorizontalBox();
    Box okHBox = Box.createHorizontalBox();

    imageHBox.add(Box.createHorizontalGlue());
    imageHBox.add(label);
    imageHBox.add(Box.createHorizontalGlue());

    v.add(imageHBox);
    v.add(Box.createVerticalStrut(50));

    okHBox.add(Box.createHorizontalGlue());
    okHBox.add(ok);
    okHBox.add(Box.createHorizontalGlue());

    v.add(okHBox);
    v.add(Box.createVerticalGlue());

    removeAll();
    add(v, BorderLayout.CENTER);

    ok.addActionListener(new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        close();
        }
      });

    // Swapping listeners makes any click on the overlay a dismissal, in addition to the Ok button.
    removeMouseListener(beepMouseAdapter);
    addMouseListener(closeMouseAdapter);

    // Undoes the wait cursor set by open, since nothing is loading any more.
    setCursor (Application.DEFAULT_CURSOR);

    if (stopwatch == null) {
      stopwatch = new Stopwatch();
      }
    repaintTimer.start();

    revalidate();
    }

  /**
   * With a page, a new photo sized for the decorator is first added at the mouse position and
   * becomes the target; without a page, the given photoDest is decorated. Either way the decorator
   * is applied through a command, with true as its third argument.
   */
  private static void setPhotoDecorator (PagePane pagePane,
                                         Page page, Photo photoDest,
                                         Decorator decorator) {

    if (page != null) {
      // The version is read from the plugin that built the decorator; plugins older than version 4
      // are not asked for an initial size.
      boolean pluginIsVersion4 = Plugins.instance()
            .getPluginVersionInt(decorator.getBuiltBy()) >= 4;
      Dimension initialDimensionOnPage = null;
      if (pluginIsVersion4) {
        // the initial dimension on page is only asked from
        // plugins of version 4 or later
        initialDimensionOnPage =
              decorator.getInitialDimensionOnPageInPoints();
        }
      double width, height;

      if (initialDimensionOnPage != null) {
        width = initialDimensionOnPage.width;
        height = initialDimensionOnPage.height;
        }
      else {
        // Default size is landscape: the big side as width and the big side times the default
        // landscape ratio as height.
        int bigSide = Application.DEFAULT_ADDED_PHOTO_BIG_SIDE_SIZE;
        int smallSide = (int)(bigSide * Application.DEFAULT_ADDED_PHOTO_DEFAULT_LANDSCAPE_RATIO);
        width = bigSide;
        height = smallSide;

        // constrainBoundingBox gets a square of the big side. If it returns the same object, there
        // is no constraint and the landscape default stays; a different object supplies only the
        // aspect ratio.
        BoundingBox maxBB = new BoundingBox(0.0, 0.0, bigSide, bigSide);
        BoundingBox constrainedBB = decorator
              .constrainBoundingBox(maxBB);

        if (maxBB != constrainedBB) {
          double ratio = constrainedBB.getWidth() / constrainedBB
                .getHeight();
          // Examples: ratio 1.2 gives width smallSide and height smallSide/1.2; ratio 2 gives
          // width bigSide and height bigSide/2; ratio 0.5 gives height bigSide and width
          // bigSide/2.
          if (ratio>=1) {
            width = (ratio < 1.5) ? smallSide : bigSide;
            height = width / ratio;
            }
          else {
            height = bigSide;
            width = height * ratio;
            }
          }
        }

      AddPhotoToPageMethodObject result =
            new AddPhotoToPageMethodObject(pagePane, page, photoDest,
                                           width, height)
                  .invoke();
      // Both values are taken from the helper because it reads the page back from the book after
      // its commands run.
      photoDest = result.getPhotoDest();
      page = result.getPage();
      }

    if (decorator instanceof PhotoDecorator) {
      CommandFactory.execute(EnumCommand.SET_PHOTO_DECORATOR,
            new Object[] {
                  photoDest,
                  decorator,
                  true
            }
            );
      }
    else {
      CommandFactory.execute(EnumCommand.SET_PHOTO_TITLE_DECORATOR,
            new Object[] {
                  photoDest,
                  decorator,
                  true
            }
            );
      }

    // After a new photo is added, the EDIT_PAGE_LAYOUT command runs if the photo's page has a user
    // layout that is not hidden, with both flags false.
    if (page != null) {
      PageLayout pageLayout = photoDest.getPage().getPageLayout();
      if (pageLayout != null
          && pageLayout.isUserLayout()
          && !pageLayout.isHidden()) {
        SystemCommandFactory.execute(EnumSystemCommand.EDIT_PAGE_LAYOUT,
              new Object[] {
                    page.getBook(),
                    page,
                    pagePane,
                    Boolean.FALSE,
                    Boolean.FALSE
              }
        );
        }
      }
    }

  /**
   * Works like setPhotoDecorator, for captions. With a page, a new caption is added at the mouse
   * position, given starting text from the guiform bundle chosen by the decorator's kind, and
   * passed to initCaption before the decorator is set by command. Without a page, the existing
   * captionDest is decorated as it is.
   */
  private static void setCaptionDecorator (PagePane pagePane, Page page,
                                           BasicCaption captionDest,
                                           CaptionDecorator decorator) {
    if (page != null) {
      AddCaptionToPageMethodObject result =
            new AddCaptionToPageMethodObject(pagePane, page, captionDest,
                                             decorator).invoke();
      captionDest = result.getCaptionDest();

      // A kind not listed here leaves the caption's text as the add command set it.
      switch (decorator.kind()) {
        case alphabet:
          captionDest.setText(ResourceBundle.getBundle
                ("com/ixvitec/bookdesigner/resources/guiform")
                .getString("deco_caption_initial_text_alphabet"));
          break;
        case bubble:
          captionDest.setText(ResourceBundle.getBundle
                ("com/ixvitec/bookdesigner/resources/guiform")
                .getString("deco_caption_initial_text_bubble"));
          break;
        case decoration:
          captionDest.setText(ResourceBundle.getBundle
                ("com/ixvitec/bookdesigner/resources/guiform")
                .getString("deco_caption_initial_text_generic"));
          break;
        }

      decorator.initCaption(captionDest);

      page = result.getPage();
      }
    CommandFactory.execute(EnumCommand.SET_CAPTION_DECORATOR,
          new Object[] {
                captionDest,
                decorator
          }
          );
    }

  /**
   * Adds an empty photo to the page at the current mouse position and finds which element was
   * added. invoke must run before the getters, since it replaces page and photoDest with the
   * objects read back from the book.
   */
  private static class AddPhotoToPageMethodObject {

    private PagePane pagePane;
    private Page page;
    private Photo photoDest;
    private final double decoWidth;
    private final double decoHeight;

    public AddPhotoToPageMethodObject (PagePane pagePane,
                                       Page page, Photo photoDest,
                                       double decoWidth,
                                       double decoHeight) {
      this.pagePane = pagePane;
      this.page = page;
      this.photoDest = photoDest;
      this.decoWidth = decoWidth;
      this.decoHeight = decoHeight;
      }

    public Page getPage() {
      return page;
      }

    public Photo getPhotoDest() {
      return photoDest;
      }

    public AddPhotoToPageMethodObject invoke() {
      // add a photo sized for the decorator at the mouse position
      int pageno = page.getPageNumber();

      // The pointer's screen position minus the pane's gives a pane-relative point, expressed as
      // fractions of the pane size. Example: a 400 by 600 pane at (100,50) with the pointer at
      // (300,350) gives (200,300), so both ratios are 0.5.
      Point mouseLocationOnScreen = MouseInfo
            .getPointerInfo().getLocation();
      Point locationOnScreen = pagePane.getLocationOnScreen();
      Point mouseLocation = new Point(
            (int) (mouseLocationOnScreen.getX() - locationOnScreen
                  .getX()),
            (int) (mouseLocationOnScreen.getY() - locationOnScreen
                  .getY()));

      double mouseRatioX = mouseLocation.getX() / pagePane.getWidth();
      double mouseRatioY = mouseLocation.getY() / pagePane
            .getHeight();

      Book book = page.getBook();
      PageElement[] pageElementsBefore = page.getPageElements();

      PageLayout pageLayout = page.getPageLayout();

      // copy the user layout if other pages share it
      if (pageLayout != null && pageLayout.isUserLayout()) {
        List<Page> pagesUsingLayout = book.getProject()
              .pagesUsingLayout(page.getPageLayoutId());
        // A user layout used by more than one page is copied under a new id, and this page is
        // switched to the copy, so the page no longer shares its layout before the photo is added.
        if (pagesUsingLayout.size() > 1) {
          int newPageLayoutID = book.nextUserPageLayoutId();
          pageLayout = PageLayout.createScaledCopyWithNewID(
                pageLayout, newPageLayoutID, false,
                pageLayout.isHidden()
                );
          CommandFactory
                .execute(EnumCommand.ADD_PAGE_LAYOUT,
                      new Object[] { pageLayout }
                      );
          CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT,
                new Object[] {
                      pageno,
                      newPageLayoutID, // page layout id
                      false,
                      false,
                      false
                }
                );
          // Commands address the page by number, so the Page object is read back from the book
          // after they run.
          page = book.getPage(pageno);
          }
        }

      // The ratios give the photo's position, and the size computed by the caller is passed as its
      // width and height.
      CommandFactory.execute(EnumCommand.ADD_PHOTO_TO_PAGE,
            new Object[] {
                  null,
                  pageno,
                  mouseRatioX,
                  mouseRatioY,
                  decoWidth,
                  decoHeight
            }
            );

      page = book.getPage(pageno);
      // a photo has been added to the page - find out
      // which one
      PageElement[] pageElementsAfter = page.getPageElements();
      // In sorted order, after matches before up to the new element, so the first index where the
      // ids differ holds it. Example: before a,c and after a,b,c differ at index 1, giving b;
      // before a,b and after a,b,c never differ, so the last element, c, is taken. This relies on
      // after having at least as many elements as before.
      Arrays.sort(pageElementsBefore);
      Arrays.sort(pageElementsAfter);

      PageElement addedPageElement = null;
      for (int i = 0; i < pageElementsBefore.length; i++) {
        PageElement pb = pageElementsBefore[i];
        PageElement pa = pageElementsAfter[i];
        if (!pb.getElementId().equals(pa.getElementId())) {
          addedPageElement = pa;
          break;
          }
        }
      if (addedPageElement == null) {
        addedPageElement = pageElementsAfter[pageElementsAfter.length - 1];
        }

      photoDest = (Photo) addedPageElement;
      return this;
      }
    }


  /**
   * Caption version of the photo helper: it adds a caption at the mouse position with the
   * decorator's initial size and angle, then finds the added element by the same sorted
   * comparison.
   */
  private static class AddCaptionToPageMethodObject {

    private PagePane pagePane;
    private Page page;
    private BasicCaption captionDest;
    private final CaptionDecorator decorator;

    public AddCaptionToPageMethodObject (PagePane pagePane,
                                         Page page,
                                         BasicCaption captionDest,
                                         CaptionDecorator decorator) {
      this.pagePane = pagePane;
      this.page = page;
      this.captionDest = captionDest;
      this.decorator = decorator;
      }

    public Page getPage() {
      return page;
      }

    public BasicCaption getCaptionDest() {
      return captionDest;
      }

    public AddCaptionToPageMethodObject invoke() {
      int pageno = page.getPageNumber();

      Point mouseLocationOnScreen = MouseInfo
            .getPointerInfo().getLocation();
      Point locationOnScreen = pagePane.getLocationOnScreen();
      Point mouseLocation = new Point(
            (int) (mouseLocationOnScreen.getX() - locationOnScreen
                  .getX()),
            (int) (mouseLocationOnScreen.getY() - locationOnScreen
                  .getY()));

      double mouseRatioX = mouseLocation.getX() / pagePane.getWidth();
      double mouseRatioY = mouseLocation.getY() / pagePane
            .getHeight();

      Book book = page.getBook();
      PageElement[] pageElementsBefore = page.getPageElements();

      // A null initial dimension is passed as -1 for both width and height; the angle comes in
      // degrees and is converted to radians for the command.
      Dimension initialDimension = decorator.initialDimensionsInPoint();
      double angle = Geometry.degToRad(decorator.initialAngle());

      CommandFactory.execute(EnumCommand.ADD_CAPTION_TO_PAGE,
            new Object[] {
                  pageno,
                  mouseRatioX,
                  mouseRatioY,
                  (initialDimension != null ?
                        initialDimension.width : -1),
                  (initialDimension != null ?
                        initialDimension.height : -1),
                  angle
            }
            );

      page = book.getPage(pageno);
      // a caption has been added to the page - find out which one
      PageElement[] pageElementsAfter = page.getPageElements();
      Arrays.sort(pageElementsBefore);
      Arrays.sort(pageElementsAfter);

      PageElement addedPageElement = null;
      for (int i = 0; i < pageElementsBefore.length; i++) {
        PageElement pb = pageElementsBefore[i];
        PageElement pa = pageElementsAfter[i];
        if (!pb.getElementId().equals(pa.getElementId())) {
          addedPageElement = pa;
          break;
          }
        }
      if (addedPageElement == null) {
        addedPageElement = pageElementsAfter[pageElementsAfter.length - 1];
        }

      captionDest = (BasicCaption) addedPageElement;
      return this;
      }
    }

  /**
   * Fills the overlay with white at an alpha that grows linearly to 0.75 over 800 ms, then stops
   * the repaint timer. Example: at 400 ms the alpha is 0.75 * 400 / 800 = 0.375. Nothing is drawn
   * until a panel starts the stopwatch.
   */
  @Override
  protected void paintComponent(Graphics g) {
    final Graphics2D g2d = (Graphics2D) g.create();

    if (stopwatch != null) {
      double animTime = stopwatch.elapsed();
      float alpha = Math.min(ANIMATION_END_ALPHA,
            (float) (ANIMATION_END_ALPHA
                  * animTime / ANIMATION_DURATION));
      AlphaComposite alphaComposite = AlphaComposite.SrcOver
            .derive(alpha);
      g2d.setComposite(alphaComposite);
      g2d.setColor(Color.WHITE);
      g2d.fillRect(0, 0, getWidth(), getHeight());
      if (stopwatch.elapsed() > ANIMATION_DURATION) {
        repaintTimer.stop();
        }
      }
    // The fill is drawn through a copy of the graphics, so its alpha composite does not carry into
    // the painting that super does on g.
    g2d.dispose();
    super.paintComponent(g);
    }
  }
