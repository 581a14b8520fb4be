package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.tocbook.TOCProject;
import com.ixvitec.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * represents a book:
 * has a list of page layouts available for this book
 * has a photo tray that contains all the photos used in the book
 * has a main book and possibly many book customizations
 * @see com.ixvitec.bookdesigner.book.Book
 */

public class Project {

  private static final Logger logger = Log.getLogger();

  private static final String BASE_BOOK_EMPTY_NAME_EN = "My Book";
  private static final String BASE_BOOK_EMPTY_NAME_FR = "Mon livre";

  private String name;

  private String version; // version of the software used to open this book file

  /**
   * Width and height come from the description size. computePhotoSurfaceOnPage divides by this
   * dimension's surface.
   */
  private final Dimension dimension;

  private final PhotoTray photoTray;

  // list of available page layouts, mapped by their id
  // the pages use that id to find their corresponding page layout
  private HashMap<Integer, PageLayout> pageLayouts;

  private Book baseBook; // the main Book object

  private List<Book> bookVariations; // more Book objects

  private Map<String, String> metadata;

  private Book currentBook;

  private Type type;

  private TOCProject tocProject;
  private CalendarProject calendarProject;

  /**
   * Project Type lets the application open different types of projects: a photobook, a toc
   * (table of content) or a calendar.
   */
  public static class Type {

    public static enum TypeNames {
      photobook,
      toc,
      calendar
    }

    private TypeNames typeName;
    private String tocProjectTemplate;

    public Type() {
      this.typeName = TypeNames.photobook;
      this.tocProjectTemplate = null;
    }

    public Type(TypeNames typeName, String tocProjectTemplate) {
      this.typeName = typeName;
      this.tocProjectTemplate = tocProjectTemplate;
    }

    public TypeNames getTypeName() {
      return typeName;
    }

    public String getTocProjectTemplate() {
      return tocProjectTemplate;
    }
  }

  // Constructor from ProjectLoader
  public Project(
    Type type,
    String name,
    String version,
    PhotoTray photoTray,
    PageLayout[] pageLayoutsArray,
    int descriptionSizeWidth,
    int descriptionSizeHeight,
    Map<String, String> metadata) {

    this.type = type;
    this.dimension = new Dimension(descriptionSizeWidth, descriptionSizeHeight);

    this.name = name;
    this.version = version;
    this.photoTray = photoTray;

    this.pageLayouts = new HashMap<Integer, PageLayout>(pageLayoutsArray.length);
    // The array is walked from the end, so on duplicate layout ids the entry with the lowest index
    // is the one kept. Null entries are logged and skipped.
    for (int i = pageLayoutsArray.length; --i >= 0;) {
      if (pageLayoutsArray[i] != null) {
        this.pageLayouts.put(new Integer(pageLayoutsArray[i].getId()), pageLayoutsArray[i]);
      } else {
        logger.error("Error creating book - page layout [: " + i + "] is null");
      }
    }
    // Now we add "by hand" a layout with id=-1 that will each be used by the base page that
    // represents
    // the jacket and the base book cover... Is the position of this page hard-coded ?!
    // TODO This is a bit dodgy. Should just add this as the last presetLayout
    PageLayoutType layoutType = PageLayoutType.STANDARD;
    // Put after the loop, so it always overwrites any loaded layout with id -1.
    this.pageLayouts.put(new Integer(-1), new PageLayout(-1, descriptionSizeWidth, descriptionSizeHeight,
      PageLayout.Side.BOTH, layoutType, -1, false, new PlaceHolder[0], false));

    // create empty customizations - will be populated when the other books are (or are not) created
    this.bookVariations = new ArrayList<Book>();
    if (metadata == null) {
      this.metadata = new HashMap<String, String>();
    } else {
      // The given map is stored by reference, not copied.
      this.metadata = metadata;
    }
  }

  // Constructor for copying enough to do layout
  public Project(Project srcProject, int copyWidth, int copyHeight) {
    // these fields are just reused
    this.name = srcProject.name;
    this.version = srcProject.version;
    // The photo tray is shared with the source project, not copied.
    this.photoTray = srcProject.photoTray;

    // create a new copy of the dimension description
    this.dimension = new Dimension(copyWidth, copyHeight);

    this.type = srcProject.type;

    // calculate scaling
    final Dimension srcDim = srcProject.getDimension();
    final double srcRatio = (double) srcDim.getWidth() / srcDim.getHeight();
    final double copyRatio = (double) copyWidth / copyHeight;
    // Ratios must agree within 0.005. An 800x600 source gives ratio 1.333; a 400x300 copy passes
    // with scale 0.5.
    if (Math.abs(srcRatio - copyRatio) > 0.005) {
      throw new IllegalArgumentException("Requested copy size don't have the same ratio as the source srcbook");
    }
    final double scale = (double) copyWidth / srcDim.getWidth();

    // we clone and scale the pageLayouts
    this.pageLayouts = new HashMap<Integer, PageLayout>(srcProject.pageLayouts.size());
    // Includes the id -1 layout, since the source map already holds it.
    Iterator<PageLayout> iter = srcProject.pageLayouts.values().iterator();
    while (iter.hasNext()) { // scale XMLPageLayout
      final PageLayout srcPageLayout = iter.next();
      this.pageLayouts.put(new Integer(srcPageLayout.getId()),
        new PageLayout(srcPageLayout, scale, false)); // false: we keep IDs
    }

    // we clone and scale the baseBook and the customizations
    this.baseBook = new Book(this, srcProject.baseBook, copyWidth, copyHeight);
    this.bookVariations = new ArrayList<Book>();
    for (Book bookVariation : srcProject.bookVariations) {
      addBook(new Book(this, bookVariation, copyWidth, copyHeight));
    }
    copyMetadata(srcProject);
  }

  private void copyMetadata(Project srcProject) {
    // copy metadata if there are any
    this.metadata = new HashMap<String, String>();
    for (Map.Entry<String, String> entry : srcProject.getMetadata().entrySet()) {
      this.metadata.put(entry.getKey(), entry.getValue());
    }
  }

  public Type getType() {
    return this.type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public boolean isTOCProjectType() {
    return this.type.getTypeName() == Type.TypeNames.toc;
  }

  public boolean isCalendarProjectType() {
    return this.type.getTypeName() == Type.TypeNames.calendar;
  }

  public TOCProject getTocProject() {
    return this.tocProject;
  }

  public void setTocProject(TOCProject tocProject) {
    this.tocProject = tocProject;
  }

  /**
   * @return the calendarProject
   */
  public CalendarProject getCalendarProject() {
    return calendarProject;
  }

  /**
   * @param calendarProject the calendarProject to set
   */
  public void setCalendarProject(CalendarProject calendarProject) {
    this.calendarProject = calendarProject;
    // Links back to this project, so the argument must not be null.
    this.calendarProject.setProject(this);
  }

  public void setBaseBook(Book book) {
    this.baseBook = book;
    this.currentBook = book;
  }

  public void addBook(Book book) {
    this.bookVariations.add(book);
  }

  public void removeBook(Book book) {
    // The base book is never removed. The assert only fires with assertions enabled.
    assert !isBaseBook(book);
    if (!isBaseBook(book)) {
      this.bookVariations.remove(book);
    }
  }

  public boolean isBaseBook(Book book) {
    // Identity check: an equal but distinct book is not the base book.
    return book != null && book == this.baseBook;
  }

  /**
   * compute the relative surface of the photo on the page
   * @param photow photo width
   * @param photoh photo height
   * @return photosurface / pagesurface
   */
  public double computePhotoSurfaceOnPage(double photow, double photoh) {
    // Fraction of the page covered. If computeSurface returns 500000, a 500x250 photo gives 0.25.
    return photow * photoh / this.dimension.computeSurface();
  }

  /**
   * add a new customization to the project
   * @param name customization name
   */
  public void addCustomization(String name) {
    logger.info("Adding customization: " + name);
    Dimension dimension = this.getDimension();
    // Each new customization starts as a full-size copy of the base book. Name uniqueness is not
    // checked here.
    Book newBook = new Book(this, this.baseBook, dimension.getWidth(), dimension.getHeight());
    newBook.setCustomizationName(name);
    this.addBook(newBook);
  }

  /**
   * remove an existing customization
   * @param name customization name
   */
  public void removeCustomization(String name) {
    Book bookToRemove = null;
    for (Book book : this.getBookCustomizations()) {
      // Only the first match is removed. A null name never matches.
      if (book.getCustomizationName() != null && book.getCustomizationName().equals(name)) {
        bookToRemove = book;
        break;
      }
    }
    if (bookToRemove != null) {
      // user specified customization remove operation - print message in log indicating the same.
      logger.info("Removing customization: " + name);
      this.removeBook(bookToRemove);
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public HashMap<Integer, PageLayout> getPageLayouts() {
    return pageLayouts;
  }

  public Collection<PageLayout> getUsedPageLayouts() {
    Collection<PageLayout> layouts = this.getPageLayouts().values();
    List<PageLayout> usedLayouts = new ArrayList<PageLayout>();
    for (PageLayout layout : layouts) {
      // Non-user layouts are always kept, so only user layouts are filtered. Order follows the
      // HashMap and is unspecified.
      if (layout.isUserLayout()) {
        if (isPageLayoutUsed(layout.getId())) {
          usedLayouts.add(layout);
        }
      } else {
        usedLayouts.add(layout); // always return the layouts which are not user defined
      }
    }
    return usedLayouts;
  }

  public PhotoTray getPhotoTray() {
    return photoTray;
  }

  public String getVersion() {
    return version;
  }

  public Dimension getDimension() {
    return dimension;
  }

  public Book getBaseBook() {
    return baseBook;
  }

  /**
   * @return customization name if the baseBook has one. Otherwise return the default base book
   *         name in the current language
   */
  public String getBaseBookCustomizationName() {
    // Never returns null. The localized default counts as the base book's name in
    // isCustomizationNameUnique.
    String customizationName = baseBook.getCustomizationName();
    // if customization name is null then return a default name
    // as some other calling functions manipulate this string.
    if (customizationName == null) {
      if (Application.isLanguageFrench()) {
        customizationName = BASE_BOOK_EMPTY_NAME_FR;
      } else {
        customizationName = BASE_BOOK_EMPTY_NAME_EN;
      }
    }
    return customizationName;
  }

  public List<Page> getPagesIncludingJacketAndCover() {
    List<Page> allPages = new ArrayList<Page>();

    if (getBaseBook() != null)
      allPages.addAll(Arrays.asList(getBaseBook().getPagesIncludingJacketAndCover()));
    for (Book book : getBookCustomizations()) {
      if (book != null)
        allPages.addAll(Arrays.asList(book.getPagesIncludingJacketAndCover()));
    }
    return allPages;
  }

  public boolean hasSomeCustomizations() {
    return this.getBookCustomizations().size() > 0;
  }

  public List<Book> getBookCustomizations() {
    return this.bookVariations;
  }

  public Book getCurrentBook() {
    return this.currentBook;
  }

  public void setCurrentBook(Book currentBook) {
    assert currentBook != null;
    this.currentBook = currentBook;
  }

  /**
   * Gives 0 when there is no base book and no customization.
   */
  public int getMaxPageCount() {
    int max = 0;
    if (getBaseBook() != null)
      max = getBaseBook().getPageCount();
    for (Book book : getBookCustomizations()) {
      if (book != null)
        max = Math.max(max, book.getPageCount());
    }
    return max;
  }

  /**
   * Verify if the specified name is a unique customization name for this project.
   * @param name Name of the substitution or customization to validate
   * @return true if the name is unique for customization, false
   */
  public boolean isCustomizationNameUnique(String name) {
    assert this.getBaseBook() != null;
    if (getBaseBook() != null) {
      String baseBookName = this.getBaseBookCustomizationName();
      if (baseBookName == null && name == null) {
        // it is possible that baseBook name is set to null instead of 'My Book'
        // return false as it is considered a "valid" base book name.
        return false;
      }
      if (baseBookName != null && baseBookName.equals(name)) {
        return false;
      }
    }
    List<Book> bookCustomizations = this.getBookCustomizations();
    if (bookCustomizations != null) {
      for (Book bookCustomization : bookCustomizations) {
        if (bookCustomization != null) {
          // if parameter name is null and book's customization name is also null
          // then the name isn't unique
          String customizationName = bookCustomization.getCustomizationName();
          // Two null names count as a clash, as do equal non-null names.
          if (customizationName == null && name == null
              || customizationName != null && customizationName.equals(name)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Remove all unused layouts from the project
   */
  public void optimizeLayouts() {
    // Ids are collected first because removing while iterating the entry set would throw
    // ConcurrentModificationException. Unlike getUsedPageLayouts, this also drops unused non-user
    // layouts and the id -1 layout.
    List<Integer> toRemove = new ArrayList<Integer>();
    for (Map.Entry<Integer, PageLayout> entry : this.pageLayouts.entrySet()) {
      Integer id = entry.getKey();
      if (!isPageLayoutUsed(id)) {
        toRemove.add(id);
      }
    }
    for (Integer id : toRemove) {
      this.pageLayouts.remove(id);
    }
  }

  public boolean isPageLayoutUsed(int id) {
    assert this.getBaseBook() != null;
    if (getBaseBook() != null && getBaseBook().isPageLayoutUsed(id))
      return true;
    List<Book> bookCustomizations = this.getBookCustomizations();
    if (bookCustomizations != null) {
      for (Book bookCustomization : bookCustomizations) {
        if (bookCustomization != null && bookCustomization.isPageLayoutUsed(id))
          return true;
      }
    }
    return false;
  }

  /**
   * create the list of pages of all customizations that use the specified pageLayoutID
   * @param pageLayoutID the pageLayout
   * @return a list of pages
   */
  public List<Page> pagesUsingLayout(int pageLayoutID) {
    List<Page> result = new ArrayList<Page>();
    // Spans the base book and every customization, including jackets and covers.
    for (Page page : this.getPagesIncludingJacketAndCover()) {
      if (page.getPageLayoutId().intValue() == pageLayoutID) {
        result.add(page);
      }
    }
    return result;
  }

  public Map<String, String> getMetadata() {
    return this.metadata;
  }

  // process all elements in this project for checking if font is used
  public boolean isFontUsedInBook(String fontName) {
    List<Page> allPages = getPagesIncludingJacketAndCover();
    for (Page page : allPages) {
      for (PageElement pageElement : page.getPageElements()) {
        if (pageElement instanceof BasicCaption) {
          BasicCaption caption = (BasicCaption) pageElement;
          if (caption.getFontName().equals(fontName))
            return true;
        }
      }
    }
    // Captions are checked in every book, but pagination only in the base book.
    Book.Pagination pagination = getBaseBook().getPagination();
    if (pagination != null) {
      if (pagination.getFontName().equals(fontName))
        return true;
    }
    return false;
  }
}
