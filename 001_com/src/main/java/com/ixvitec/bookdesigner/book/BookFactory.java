/*
 * Converts book projects between XML text and the in-memory Project, Book, Page, PageLayout and
 * PhotoTray objects, and also writes backups and print exports. Loading runs through
 * createProject, which reads the photo tray first, then the page layouts, then the base and
 * customized books, because pages look up image ids in the tray that was already parsed. Saving
 * and exporting append XML to caller-owned StringBuffers through the TagHelper class. A save
 * numbers the tray from the project's existing files. An export renders cropped photos and
 * decorator layers into the print folder, hands out tray ids as each image is first written, and
 * shares a list of ExportedPhotoInfo records so that identical images are written only once. The
 * static savingProject and exportingProject flags and phototrayParsingProblemIdList are state
 * shared by every call in the process.
 */
package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.calendar.CalendarRenderer;
import com.ixvitec.bookdesigner.db.BackgroundsRatings;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumOrientation;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumTextEncoding;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.BackgroundPhotoUI;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.gui.texteditor.TextUI;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.BuilderPlugin;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.IDecoratorWantsShadow;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.plugins.Plugins;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.tocbook.TOCProject;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.ProgressListener;
import com.ixvitec.bookdesigner.util.ProjectManager;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;
import com.room4me.xml.Node;
import com.room4me.xml.SmallXMLParser;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UTFDataFormatException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * BookFactory is an abstract class that parses a Book XML file.
 * 
 * Static helpers that turn parsed book XML nodes into pages, captions and decorators. Integer
 * attributes that are read without a null check throw NumberFormatException when absent or not
 * numeric.
 * 
 * Holds static helpers that write page XML and the photo tray while a book is saved or exported;
 * the class is never instantiated for them.
 * 
 * Static helpers that append book XML to caller-owned StringBuffers. Page markup goes to pagesXml
 * and image-file entries go to the photo tray buffer, and both are kept in step through tray ids.
 * 
 * Builds the XML describing projects and books, either for saving the project
 * or for exporting it.
 * 
 * Creates, loads, saves, backs up and exports book projects.
 * 
 * @see Book
 */
public abstract class BookFactory {
    private static final Logger logger = Log.getLogger();

    // ================================================================================================================
    // Constants

    /**
     * the full-bleed bounding box for page layout 1002, used for free-style books
     * Photo holders in user layouts keep full bleed only when their box matches this one within
     * epsilon; every other full-bleed holder there is cleared on parse.
     */
    private static final BoundingBox PAGE_LAYOUT_1002_FULL_BLEED_FIX_FOR_FREE_STYLE = new BoundingBox(-12.0, 0.0,
            817.0 - 1.0, 613.0 - 1.0);

    /**
     * Name of the zip whose first entry holds a PageLayouts XML document. getPageLayoutsZip reads
     * it, recoverPageLayoutsNodeFromPinppl takes it from the software data folder when a file has
     * no PageLayouts node, and getPageLayouts prefers a copy in the project's home folder.
     */
    public static final String PAGE_LAYOUTS_TEMPLATE_ZIP_FILENAME = "pinppl.dat";

    /**
     * appendPhotoTrayInnerXml leaves tray images with this file name out of the saved photo tray.
     * On export, a photo that uses it keeps this name instead of the usual page-and-element name.
     */
    public static final String SPINE_IMAGE_FILENAME = "spine.jpg";
    public static final int SPINE_PRINT_IMAGE_WIDTH = 266;
    public static final int SPINE_PRINT_IMAGE_HEIGHT = 5100;

    /**
     * Minimum gap before a second backup on the same day: backupBook writes a new copy only when
     * the minutes since the newest same-day backup exceed this value. With the newest at 10:02, a
     * save at 10:07 (5 minutes) writes nothing and one at 10:08 does.
     */
    private static final int BACKUP_INTERVAL_MINUTES = 5;

    // BOOK FILE NODES

    public static final String PROJECT_NODE = "Project";
    /**
     * The element and attribute names below form the file format. The parsing and writing code
     * further down mostly spells the same names as string literals, so changing a constant here
     * does not by itself change what is read or written.
     */
    public static final String PROJECT_TYPE_NODE = "Type";
    public static final String PROJECT_TEMPLATE_NODE = "ProjectTemplate";

    public static final String BOOK_NODE = "Book";
    public static final String CUSTOMIZED_BOOKS_NODE = "CustomizedBooks";

    public static final String PHOTO_TRAY_NODE = "PhotoTray";

    // PHOTO TRAY NODES

    public static final String IMAGE_FILE_NODE = "ImageFile";

    // PAGE LAYOUTS NODES

    public static final String PAGE_LAYOUTS_NODE = "PageLayouts";
    /**
     * Layout and placeholder elements use the short names PL, PH and BB; parsePageLayoutsNode
     * accepts only children named PL.
     */
    public static final String PAGE_LAYOUT_NODE = "PL";
    public static final String PHOTO_HOLDER_NODE = "PH";
    public static final String CAPTION_HOLDER_NODE = "CaptionHolder";

    // PAGES NODES

    public static final String PAGES_NODE = "Pages";
    /**
     * Both sit next to Pages inside a Book; appendBookInnerXml writes them after Pages, and only
     * when the book has such pages.
     */
    public static final String JACKET_PAGES_NODE = "JacketPages";
    public static final String CUSTOM_COVER_PAGES_NODE = "CustomCoverPages";

    public static final String PAGE_NODE = "Page";
    public static final String PHOTO_NODE = "Photo";
    public static final String BASIC_CAPTION_NODE = "BasicCaption";
    public static final String PAGINATION_NODE = "Pagination";
    /**
     * BoxAttr holds a caption background box: an optional Color child written with alpha, and an
     * empty BlackHairline child whose mere presence turns the outline on.
     */
    public static final String CAPTION_BOX_ATTR_NODE = "BoxAttr";
    public static final String CAPTION_BLACK_OUTLINE_ATTR_NODE = "BlackHairline";
    public static final String METADATA_NODE = "Metadata";
    public static final String METADATA_KEY_NODE = "Key";
    public static final String DESCRIPTION_SIZE_NODE = "DescriptionSize";
    public static final String BOUNDING_BOX_NODE = "BB";
    public static final String TEXT_NODE = "Text";
    public static final String DEFAULT_TEXT_NODE = "DefaultText";
    public static final String LINE_NODE = "Line";
    public static final String DEFAULT_TEXT_LINE_NODE = "DefaultTextLine";
    public static final String COLOR_NODE = "Color";
    public static final String COLOR_ALPHA_NODE = "AlphaColor";
    public static final String PAGE_BACKGROUND_NODE = "Background";
    public static final String COMMENT_NODE = "Comment";
    /**
     * CropZoomData is nested: an outer CropZoomData element wraps one inner CropZoomData element
     * per entry from Photo.getCropZoomData, each with ratio, zoom, x, y, w and h attributes.
     */
    public static final String CROP_ZOOM_DATA_NODE = "CropZoomData";
    public static final String IMAGE_PROCESSING_DATA_NODE = "ImageProcessingData";
    /**
     * Flip is a child of ImageProcessingData. Text content of "true", ignoring letter case and
     * surrounding spaces, turns on flipping for a photo or a page background.
     */
    public static final String FLIP_NODE = "Flip";
    public static final String DECORATOR_NODE = "Decorator";
    public static final String TITLE_DECORATOR_NODE = "TitleDecorator";
    public static final String MASK_NODE = "Mask";
    public static final String UNDERLAY_NODE = "Underlay";
    public static final String TEXT_IMAGE_NODE = "TextImage";
    public static final String OVERLAY_NODE = "Overlay";
    public static final String TITLE_UNDERLAY_NODE = "TitleUnderlay";
    public static final String TITLE_OVERLAY_NODE = "TitleOverlay";
    /**
     * Written only in print exports, when a decorator's box differs from its placeholder's box;
     * parsing stores it in DecoratorPrintLayers.
     */
    public static final String DECORATOR_CONSTRAINED_BB_NODE = "DecoratorConstrainedBB";

    // BOOK FILE ATTRIBUTE NAMES

    public static final String ID_ATTRIBUTE = "id";
    /**
     * Attributes that the parser reads without a default, such as id on photos and placeholders,
     * make parsing throw when they are missing.
     */
    public static final String NAME_ATTRIBUTE = "name";
    public static final String SIZE_ATTRIBUTE = "size";
    public static final String ALIGNMENT_ATTRIBUTE = "alignment";
    public static final String VERT_ALIGNMENT_ATTRIBUTE = "vertalign";
    public static final String FILENAME_ATTRIBUTE = "filename";
    public static final String COVER_ATTRIBUTE = "cover";
    public static final String JACKET_ATTRIBUTE = "jacket";
    public static final String CUSTOM_COVER_ATTRIBUTE = "custom_cover";
    public static final String IMAGE_FILE_ID_ATTRIBUTE = "imagefileid";
    public static final String X_ATTRIBUTE = "x";
    public static final String Y_ATTRIBUTE = "y";
    public static final String WIDTH_ATTRIBUTE = "w";
    public static final String HEIGHT_ATTRIBUTE = "h";
    /**
     * Angles are written with four decimals and only when non-zero; parseBoundingBox falls back to
     * 0 when the attribute is absent.
     */
    public static final String ANGLE_RAD_ATTRIBUTE = "angle";
    public static final String ZOOM_ATTRIBUTE = "zoom";
    public static final String RATIO_ATTRIBUTE = "ratio";
    public static final String OUTPUT_DPI_ATTRIBUTE = "output_dpi";
    public static final String CLIPART_MODE_ATTRIBUTE = "clipart_mode";
    public static final String CLIPART_WANTS_SHADOW = "clipart_wants_shadow";
    public static final String BORDER_ATTRIBUTE = "border";
    public static final String SHADOW_ATTRIBUTE = "shadow";
    public static final String ALLOW_LAYOUT_CHANGES_ATTRIBUTE = "allow_layout_changes";
    public static final String UUID_ATTRIBUTE = "uuid";
    /**
     * Orientation takes exactly "P" or "L"; parsePhotoHolderNode rejects any other value.
     */
    public static final String ORIENTATION_ATTRIBUTE = "o";
    public static final String FULL_BLEED_ATTRIBUTE = "full_bleed";
    public static final String CROSSPAGE_ATTRIBUTE = "crosspage";
    public static final String ENCODING_ATTRIBUTE = "encoding";
    public static final String ALIGN_ON_TOP_ATTRIBUTE = "aligntop";
    public static final String VERTICAL_TEXT_ATTRIBUTE = "vertical";
    public static final String IS_ON_JACKET_SPINE_ATTRIBUTE = "on_jacket_spine";
    public static final String HIDDEN_ATTRIBUTE = "hidden";
    /**
     * Written only for captions whose text is empty and that either request it or are saved in
     * design mode; parsing accepts only the exact string "true".
     */
    public static final String SAVE_EVEN_IF_EMPTY_ATTRIBUTE = "save_even_if_empty";
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String NUMBER_ATTRIBUTE = "number";
    public static final String LAYOUT_ID_ATTRIBUTE = "layoutid";
    public static final String LAYOUT_SIDE_ATTRIBUTE = "side";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String LAYOUT_TYPE_LOCATION_ATTRIBUTE = "location";
    /**
     * -1 means there is no paired layout, and appendPageLayoutXmlTag does not write it.
     */
    public static final String LAYOUT_PAIR_ATTRIBUTE = "pair_layout_id";
    /**
     * A comma-separated list of layout ids without spaces, e.g. "1000,1002,1". Each token goes
     * through Integer.parseInt, so a space or an empty token makes parsing fail.
     */
    public static final String LAYOUT_ALLOWED_ATTRIBUTE = "layouts_allowed";
    public static final String MIRROR_ATTRIBUTE = "mirror";
    public static final String LEFT_ATTRIBUTE = "left";
    public static final String RIGHT_ATTRIBUTE = "right";
    public static final String TOP_ATTRIBUTE = "top";
    public static final String BOTTOM_ATTRIBUTE = "bottom";
    public static final String RED_ATTRIBUTE = "r";
    public static final String GREEN_ATTRIBUTE = "g";
    public static final String BLUE_ATTRIBUTE = "b";
    public static final String ALPHA_ATTRIBUTE = "a";
    /**
     * Filled from the left and top decorator margins when exported; a missing offset reads as 0
     * through parseIntDefaultZero.
     */
    public static final String OFFSET_X_ATTRIBUTE = "offset_x";
    public static final String OFFSET_Y_ATTRIBUTE = "offset_y";
    /**
     * appendPaginationXmlTag always writes every pagination attribute; when parsing, missing ones
     * fall back to their defaults.
     */
    public static final String PAGINATION_ON_FIRST_PAGE_ATTRIBUTE = "show_on_first_page";
    public static final String PAGINATION_FONT_ATTRIBUTE = "font";
    public static final String PAGINATION_FONT_SIZE_ATTRIBUTE = "font_size";
    public static final String PAGINATION_ALIGNMENT_ATTRIBUTE = "alignment";
    public static final String PAGINATION_VERT_ALIGNMENT_ATTRIBUTE = "vertalign";
    public static final String PAGINATION_SHADOW_ATTRIBUTE = "shadow";
    public static final String METADATA_KEY_ATTRIBUTE = "key";

    /**
     * Selects how captions and tray entries are written: the hidden flag is emitted only for save,
     * and export drops default-text content from captions.
     * Passed to appendPhotoTrayXmlTag; the exporting helpers always pass export.
     */
    public enum SaveType {
        /**
         * Project-file mode: photos point at ids from the tray built by appendPhotoTrayInnerXml,
         * nothing is rendered, and the decorators of photos and captions go into XML comments.
         */
        save,
        /**
         * Print mode: photos, user backgrounds and decorator layers are rendered into the print
         * folder, and tray ids are handed out in the order the images are first written.
         */
        export
    }

    /**
     * Static flags are shared by every caller in the process, not held per project.
     * saveProject returns false without writing while either flag is set. Both are plain static
     * fields, so they only coordinate callers that see each other's writes.
     */
    private static boolean savingProject = false;
    /**
     * Set for the whole of exportProjectForPrint and cleared in its finally block, so a failing
     * export does not leave saving blocked.
     */
    private static boolean exportingProject = false;
    /**
     * Shared by all calls. Each parsePhotoTrayNode call resets it to null, so it lists only the
     * image ids from the most recent call whose add failed with a non-XML exception. It stays null
     * when none failed.
     * When this is non-null after parsing, createProject shows one message line per id, with the
     * page where that image is used.
     */
    private static ArrayList<Integer> phototrayParsingProblemIdList = null;

    // ================================================================================================================
    // Parsing Methods

    private static Book parseBookNode(Node node, Project project) {
        // Reads one Book element of the current format into a Book attached to the given project.
        // The project's dimension sizes every page and its photo tray resolves image ids, so the
        // project must already hold its tray when this is called, as createProject arranges. A
        // book without a Pages child throws XmlParseException.
        Book.Pagination pagination = null;
        Page[] pages = null;
        JacketPage[] jacketPages = null;
        String coverId;
        boolean jacketStatus = false;
        CustomCoverPage[] customCoverPages = null;
        boolean customCoverStatus = false;

        // Only customized books carry a name. appendBookXmlTag leaves it off for the base book, so
        // it stays null there.
        String name = node.getAttributeValue(BookFactory.NAME_ATTRIBUTE);
        coverId = node.getAttributeValue(BookFactory.COVER_ATTRIBUTE);
        String jacketStatusStr = node.getAttributeValue(BookFactory.JACKET_ATTRIBUTE);
        // Missing jacket or custom_cover attributes keep false; Boolean.parseBoolean yields true
        // only for "true" in any letter case.
        if (jacketStatusStr != null) {
            jacketStatus = Boolean.parseBoolean(jacketStatusStr);
        }
        String customCoverStatusStr = node.getAttributeValue(BookFactory.CUSTOM_COVER_ATTRIBUTE);
        if (customCoverStatusStr != null) {
            customCoverStatus = Boolean.parseBoolean(customCoverStatusStr);
        }

        // pagination
        Node paginationNode = node.getNode(BookFactory.PAGINATION_NODE);
        // Defaults: Liberation Sans, size 12, alignment -1, no vertical alignment, shadow NONE and
        // black text. Any failure inside, such as a non-numeric font_size, becomes an
        // XmlParseException that abandons the whole book.
        if (paginationNode != null) {
            try {
                String showOnFirstPageAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_ON_FIRST_PAGE_ATTRIBUTE);
                // An absent attribute reads as false, because Boolean.parseBoolean returns false
                // for null.
                boolean showOnFirstPage = Boolean.parseBoolean(showOnFirstPageAttr);
                Color fontColor = Color.BLACK;
                Node colorNode = paginationNode.getNode(COLOR_NODE);
                if (colorNode != null) {
                    fontColor = parseColor(colorNode);
                }
                String fontName = FontBook.LIBERATION_SANS.getName();
                String fontNameAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_FONT_ATTRIBUTE);
                if (fontNameAttr != null) {
                    fontName = fontNameAttr;
                }
                String fontSizeAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_FONT_SIZE_ATTRIBUTE);
                int fontSize = (fontSizeAttr != null) ? Integer.parseInt(fontSizeAttr, 10) : 12;
                String alignmentAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_ALIGNMENT_ATTRIBUTE);
                int alignment = (alignmentAttr != null) ? Integer.parseInt(alignmentAttr, 10) : -1;
                String vertAlignmentAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_VERT_ALIGNMENT_ATTRIBUTE);
                EnumVertAlignment vertAlignment = (vertAlignmentAttr != null) ? EnumVertAlignment.get(vertAlignmentAttr)
                        : null;
                EnumPageShadow shadowStyle = EnumPageShadow.NONE;
                // When EnumPageShadow.get finds no match, the NONE default set just above is kept.
                EnumPageShadow shadowStyleAttr = EnumPageShadow.get(
                        paginationNode.getAttributeValue(BookFactory.PAGINATION_SHADOW_ATTRIBUTE));
                if (shadowStyleAttr != null) {
                    shadowStyle = shadowStyleAttr;
                }
                pagination = new Book.Pagination(showOnFirstPage, fontColor, fontName, fontSize,
                        shadowStyle, alignment, vertAlignment);
            } catch (Exception e) {
                throw new XmlParseException(
                        "Invalid book xml: problem with <" + BookFactory.PAGINATION_NODE + ">" + "; " + e.toString());
            }
        }

        Dimension dimension = project.getDimension();
        int width = dimension.getWidth();
        int height = dimension.getHeight();

        // Jacket and custom cover pages are only looked at when Pages exists; a book without Pages
        // throws below.
        Node pagesNode = node.getNode(BookFactory.PAGES_NODE);
        if (pagesNode != null) {
            pages = parsePagesNode(pagesNode, width, height, project.getPhotoTray());
            Node jacketPagesNode = node.getNode(BookFactory.JACKET_PAGES_NODE);
            if (jacketPagesNode != null) {
                // parseJacketPagesNode returns null for fewer than five children, which leaves the
                // book without jacket pages rather than failing.
                jacketPages = parseJacketPagesNode(jacketPagesNode, width, height, project.getPhotoTray());
            }
            Node customCoverPagesNode = node.getNode(BookFactory.CUSTOM_COVER_PAGES_NODE);
            if (customCoverPagesNode != null) {
                customCoverPages = parseCustomCoverPagesNode(customCoverPagesNode, width, height,
                        project.getPhotoTray());
            }

            Book book = new Book(project, pagination, pages, jacketPages, customCoverPages, coverId, jacketStatus,
                    customCoverStatus);
            book.setCustomizationName(name);
            return book;
        }
        throw new XmlParseException("Invalid book xml: no <" + BookFactory.PAGES_NODE
                + "> node under <" + BookFactory.BOOK_NODE + "> node");
    }

    /**
     * Reads the older format, in which Book is the root element and holds the tray, layouts and
     * pages itself. It wraps the book in a Project with a default Type and no metadata, sets the
     * book as base book and returns the project.
     */
    private static Project parseOldBookNode(Node node, File xmlSourceDir, boolean loadOnlyUsedImages) {
        Book.Pagination pagination = null;
        PhotoTray photoTray = null;
        PageLayout[] pagelayouts = null;
        Page[] pages = null;
        JacketPage[] jacketPages = null;
        String coverId;
        boolean jacketStatus = false;
        CustomCoverPage[] customCoverPages = null;
        boolean customCoverStatus = false;

        String bookname = node.getAttributeValue(BookFactory.NAME_ATTRIBUTE);
        // The project name comes from the source folder when one is given and its name does not
        // end in ".xml". A folder named "Holiday" names the project "Holiday" whatever the name
        // attribute says.
        if (xmlSourceDir != null) {
            String realbookname = xmlSourceDir.getName();
            if (realbookname != null && !realbookname.endsWith(".xml")) {
                bookname = realbookname;
            }
        }
        String fileversion = node.getAttributeValue(BookFactory.VERSION_ATTRIBUTE);
        coverId = node.getAttributeValue(BookFactory.COVER_ATTRIBUTE);
        String jacketStatusStr = node.getAttributeValue(BookFactory.JACKET_ATTRIBUTE);
        if (jacketStatusStr != null) {
            jacketStatus = Boolean.parseBoolean(jacketStatusStr);
        }
        int descriptionWidth;
        int descriptionHeight;

        // DescriptionSize is required here. A missing node causes a NullPointerException and bad
        // numbers a NumberFormatException; both become XmlParseException.
        Node descriptionSizeNode = node.getNode(BookFactory.DESCRIPTION_SIZE_NODE);
        try {
            descriptionWidth = Integer.parseInt(descriptionSizeNode.getAttributeValue(BookFactory.WIDTH_ATTRIBUTE));
            descriptionHeight = Integer.parseInt(descriptionSizeNode.getAttributeValue(BookFactory.HEIGHT_ATTRIBUTE));
        } catch (Exception e) {
            throw new XmlParseException(
                    "Invalid book xml: problem with <" + BookFactory.DESCRIPTION_SIZE_NODE + ">" + "; " + e.toString());
        }

        // pagination
        Node paginationNode = node.getNode(BookFactory.PAGINATION_NODE);
        if (paginationNode != null) {
            try {
                String showOnFirstPageAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_ON_FIRST_PAGE_ATTRIBUTE);
                boolean showOnFirstPage = Boolean.parseBoolean(showOnFirstPageAttr);
                Color fontColor = Color.BLACK;
                Node colorNode = paginationNode.getNode(COLOR_NODE);
                if (colorNode != null) {
                    fontColor = parseColor(colorNode);
                }
                String fontName = FontBook.LIBERATION_SANS.getName();
                String fontNameAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_FONT_ATTRIBUTE);
                if (fontNameAttr != null) {
                    fontName = fontNameAttr;
                }
                String fontSizeAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_FONT_SIZE_ATTRIBUTE);
                int fontSize = (fontSizeAttr != null) ? Integer.parseInt(fontSizeAttr, 10) : 12;
                String alignmentAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_ALIGNMENT_ATTRIBUTE);
                int alignment = (alignmentAttr != null) ? Integer.parseInt(alignmentAttr, 10) : -1;
                String vertAlignmentAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_VERT_ALIGNMENT_ATTRIBUTE);
                EnumVertAlignment vertAlignment = (vertAlignmentAttr != null) ? EnumVertAlignment.get(vertAlignmentAttr)
                        : null;
                EnumPageShadow shadowStyle = EnumPageShadow.NONE;
                EnumPageShadow shadowStyleAttr = EnumPageShadow.get(
                        paginationNode.getAttributeValue(BookFactory.PAGINATION_SHADOW_ATTRIBUTE));
                if (shadowStyleAttr != null) {
                    shadowStyle = shadowStyleAttr;
                }
                pagination = new Book.Pagination(showOnFirstPage, fontColor, fontName, fontSize,
                        shadowStyle, alignment, vertAlignment);
            } catch (Exception e) {
                throw new XmlParseException(
                        "Invalid book xml: problem with <" + BookFactory.PAGINATION_NODE + ">" + "; " + e.toString());
            }
        }
        // The tray is read before the pages because parsePageNode and parsePhotoNode look up image
        // files by id in it.
        photoTray = parsePhotoTrayNode(node, bookname, xmlSourceDir, loadOnlyUsedImages);

        Node pageLayoutsNode = node.getNode(BookFactory.PAGE_LAYOUTS_NODE);
        if (pageLayoutsNode != null) {
            pagelayouts = parsePageLayoutsNode(pageLayoutsNode, descriptionWidth, descriptionHeight);
        } else {
            // Without a PageLayouts node, the layouts are taken from the installed template zip;
            // the file is rejected only if that also fails.
            pageLayoutsNode = recoverPageLayoutsNodeFromPinppl();
            if (pageLayoutsNode == null) {
                throw new XmlParseException("Invalid book xml: no <" + BookFactory.PAGE_LAYOUTS_NODE + "> node under <"
                        + BookFactory.BOOK_NODE + "> node - tried to recover but also failed");
            } else {
                pagelayouts = parsePageLayoutsNode(pageLayoutsNode, descriptionWidth, descriptionHeight);
            }
        }

        Node pagesNode = node.getNode(BookFactory.PAGES_NODE);
        if (pagesNode != null) {
            pages = parsePagesNode(pagesNode, descriptionWidth, descriptionHeight, photoTray);
            Node jacketPagesNode = node.getNode(BookFactory.JACKET_PAGES_NODE);
            if (jacketPagesNode != null) {
                jacketPages = parseJacketPagesNode(jacketPagesNode, descriptionWidth, descriptionHeight, photoTray);
            }
            Node customCoverPagesNode = node.getNode(BookFactory.CUSTOM_COVER_PAGES_NODE);

            if (customCoverPagesNode != null) {
                customCoverPages = parseCustomCoverPagesNode(customCoverPagesNode, descriptionWidth, descriptionHeight,
                        photoTray);
            }

            // Old files have no Type element, so the no-argument Type is used.
            Project.Type projectType = new Project.Type();
            Project project = new Project(projectType, bookname, fileversion, photoTray, pagelayouts, descriptionWidth,
                    descriptionHeight, null);

            Book book = new Book(project, pagination, pages, jacketPages, customCoverPages, coverId, jacketStatus,
                    customCoverStatus);
            project.setBaseBook(book);

            return project;
        }
        throw new XmlParseException("Invalid book xml: no <" + BookFactory.PAGES_NODE
                + "> node under <" + BookFactory.BOOK_NODE + "> node");
    }

    /**
     * Rebuilds a PageLayouts node from the template zip in the software data folder. Any exception
     * is logged and gives null, so the caller can throw its own message.
     */
    private static Node recoverPageLayoutsNodeFromPinppl() {
        try {
            File pinpplApp = new File(Utilities.getSoftwareAppDataDir(), PAGE_LAYOUTS_TEMPLATE_ZIP_FILENAME);
            String pinpplAppStr = getPageLayoutsZip(pinpplApp);

            SmallXMLParser XMLParser = new SmallXMLParser(pinpplAppStr);
            return XMLParser.getRootNode();
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    /**
     * Maps one child of a Page element to a page element. Photo and BasicCaption are built.
     * Comment, Color, Background, Decorator and Metadata are page-level data that parsePageNode
     * reads itself, so they yield null and are skipped. Any other name is logged and skipped
     * rather than failing the page.
     */
    private static PageElement createPageElement(Node node, PhotoTray photoTray) {
        String nodename = node.getName();

        if (PHOTO_NODE.equals(nodename)) {
            return parsePhotoNode(node, photoTray);
        }
        if (BASIC_CAPTION_NODE.equals(nodename)) {
            return parseBasicCaptionNode(node, photoTray);
        }
        if (COMMENT_NODE.equals(nodename)) {
            return null;
        }
        if (COLOR_NODE.equals(nodename)) {
            return null;
        }
        if (PAGE_BACKGROUND_NODE.equals(nodename)) {
            return null;
        }
        if (DECORATOR_NODE.equals(nodename)) {
            return null;
        }
        if (METADATA_NODE.equals(nodename)) {
            return null;
        }

        logger.error("Unsupported page element node <" + nodename + ">");
        return null;
    }

    /**
     * Same dispatch for the children of a PL element. PH and CaptionHolder become placeholders.
     * Decorator and TitleDecorator belong to their holders, and Comment and Color are ignored.
     * Unknown names are logged and yield null, which parsePageLayoutNode drops.
     */
    private static PlaceHolder createPlaceHolder(Node node) {
        String nodename = node.getName();

        if (PHOTO_HOLDER_NODE.equals(nodename)) {
            return parsePhotoHolderNode(node);
        }
        if (CAPTION_HOLDER_NODE.equals(nodename)) {
            return parseCaptionHolderNode(node);
        }
        if (COMMENT_NODE.equals(nodename)) {
            return null;
        }
        if (COLOR_NODE.equals(nodename)) {
            return null;
        }
        if (DECORATOR_NODE.equals(nodename)) {
            return null;
        }
        if (TITLE_DECORATOR_NODE.equals(nodename)) {
            return null;
        }

        logger.error("Unsupported place holder element node <" + nodename + ">");
        return null;
    }

	/**
	 * Builds the PhotoTray from the ImageFile children of the PhotoTray element under projectNode;
	 * that element must exist. With loadOnlyUsedImages, only ids that some page refers to are
	 * added, so tray entries no page uses are left out.
	 */
	private static PhotoTray parsePhotoTrayNode(Node projectNode, String projectName, File xmlSourceDir, boolean loadOnlyUsedImages) {

		phototrayParsingProblemIdList  = null;

		Node node = projectNode.getNode("PhotoTray");
		if (node == null) {
			throw new XmlParseException("Invalid book xml: no <PhotoTray> node under ROOT node");
		}

		Set<Integer> usedImages = null;

		// The used set is filled from the base book, from top-level Pages, JacketPages and
		// CustomCoverPages as in the older root layout, and from every Book under CustomizedBooks.
		if (loadOnlyUsedImages) {
			usedImages = new HashSet<Integer>();
			try {
				//load only used images
				Node baseBookNode = projectNode.getNode("Book");
				if (baseBookNode != null) {
					extractUsedImagesFromNode(baseBookNode.getNode("Pages"), usedImages);
					extractUsedImagesFromNode(baseBookNode.getNode("JacketPages"), usedImages);
					extractUsedImagesFromNode(baseBookNode.getNode("CustomCoverPages"), usedImages);
				}

				Node pagesNode = projectNode.getNode("Pages");
				if (pagesNode != null) {
					extractUsedImagesFromNode(pagesNode, usedImages);
					extractUsedImagesFromNode(projectNode.getNode("JacketPages"), usedImages);
					extractUsedImagesFromNode(projectNode.getNode("CustomCoverPages"), usedImages);
				}

				Node customizedBooksNode = projectNode.getNode("CustomizedBooks");
				if (customizedBooksNode != null) {
					for (Node customizedBookNode : customizedBooksNode.getChildNodesList()) {
						if (customizedBookNode != null && customizedBookNode.getName().equals("Book")) {
							extractUsedImagesFromNode(customizedBookNode.getNode("Pages"), usedImages);
							extractUsedImagesFromNode(customizedBookNode.getNode("JacketPages"), usedImages);
							extractUsedImagesFromNode(customizedBookNode.getNode("CustomCoverPages"), usedImages);
						}
					}
				}

			} catch (Exception e) {
				// If collecting fails, for example on a non-numeric imagefileid, the ids found so
				// far stay in the set and only those images are loaded.
				logger.error("Problem obtaining used image list: ", e);
			}
		}

		PhotoTray photoTray = new PhotoTray();

		ArrayList childnodes = node.getChildNodesList();
		ListIterator it = childnodes.listIterator();
		while (it.hasNext()) {
			Node n = (Node) it.next();
			if (n.getName().equals("ImageFile")) {

				// id is mandatory. A missing or non-numeric value throws NumberFormatException out
				// of this method; createProject then logs it and returns no project.
				int id = Integer.parseInt(n.getAttributeValue("id"));

				// With loadOnlyUsedImages, any id not in the collected set is skipped.
				if (loadOnlyUsedImages && (usedImages == null || !usedImages.contains(id))) {
					continue;
				}

				String filename=n.getAttributeValue("filename");

				boolean hidden = false;
				String hiddenStr = n.getAttributeValue("hidden");
				if (hiddenStr != null) {
					hidden = Boolean.parseBoolean(hiddenStr);
				}

				// A failing add does not stop the tray. XmlParseException is only logged; any
				// other exception also records the id, so createProject can tell the user which
				// page uses that image.
				try {
					photoTray.add(id, projectName, filename, hidden, xmlSourceDir);
				} catch (XmlParseException e) {
					logger.error("Caught XmlParseException : "+e.getMessage());
				} catch (Exception anye) {
					logger.error("parsePhotoTrayNode ERROR: ", anye);
					if (phototrayParsingProblemIdList == null) {
						phototrayParsingProblemIdList = new ArrayList<Integer>();
					}
					phototrayParsingProblemIdList.add(id);
				}
			}
		}
		return photoTray;
	}

	/**
	 * Returns null when the node has no Metadata child. Otherwise returns a map from each child's
	 * key attribute to its text; a repeated key keeps its last value.
	 */
	private static Map<String, String> parseMetadataNode(Node node) {

		Node metadataNode = node.getNode("Metadata");
		if (metadataNode != null) {
			final Map<String, String> metadata = new HashMap<String, String>();

			for (Node itemNode : metadataNode.getChildNodesList()) {
				String key = itemNode.getAttributeValue("key");
				String value = itemNode.getText();
				metadata.put(key, value);
			}
			return metadata;
		}
		return null;
	}

	/**
	 * Adds every image id that a Pages element refers to: user page backgrounds, photos with their
	 * Mask, Overlay, Underlay, TitleOverlay and TitleUnderlay layers, and the TextImage of
	 * captions. A null node adds nothing. A Photo without imagefileid throws
	 * NumberFormatException. Clipart photos are written with imagefileid -1, so -1 may end up in
	 * the set.
	 */
	private static void extractUsedImagesFromNode(Node pagesNode, Set<Integer> usedImages) {

		if (pagesNode != null) {
			ArrayList<Node> childnodes = pagesNode.getChildNodesList();
			for (Node n : childnodes) {
				if (n.getName().equals("Page")) {

					Page.ImageBackgroundType pageBackgroundType = null;
					Node backgroundNode = n.getNode("Background");
					if (backgroundNode != null) {
						String pageBackgroundStr = backgroundNode.getAttributeValue("type");
						if (pageBackgroundStr != null) {
							// Only user backgrounds refer to tray images; other background types
							// carry just a file name.
							if (pageBackgroundStr.equals("user")) {
								String filenameIdStr = backgroundNode.getAttributeValue("imagefileid");
								if (filenameIdStr != null) {
									int imagefileid = Integer.parseInt(filenameIdStr);
									usedImages.add(imagefileid);
								}
							}
						}
					}

					ArrayList pageElementsNode = n.getChildNodesList();
					for (Object pageElementNodeObject : pageElementsNode) {
						Node pageElementNode = (Node) pageElementNodeObject;
						String nodename = pageElementNode.getName();
						if ("Photo".equals(nodename)) {
							int imagefileid = Integer.parseInt(pageElementNode.getAttributeValue("imagefileid"));

							usedImages.add(imagefileid);

							Node maskNode = pageElementNode.getNode("Mask");
							if (maskNode != null) {
								int maskFileID = Integer.parseInt(maskNode.getAttributeValue("imagefileid"));
								usedImages.add(maskFileID);
							}

							Node overlayNode = pageElementNode.getNode("Overlay");
							if (overlayNode != null) {
								int overlayFileID = Integer.parseInt(overlayNode.getAttributeValue("imagefileid"));
								usedImages.add(overlayFileID);
							}

							Node underlayNode = pageElementNode.getNode("Underlay");
							if (underlayNode != null) {
								int underlayFileID = Integer.parseInt(underlayNode.getAttributeValue("imagefileid"));
								usedImages.add(underlayFileID);
							}

							Node titleOverlayNode = pageElementNode.getNode("TitleOverlay");
							if (titleOverlayNode != null) {
								int overlayFileID = Integer.parseInt(titleOverlayNode.getAttributeValue("imagefileid"));
								usedImages.add(overlayFileID);
							}

							Node titleUnderlayNode = pageElementNode.getNode("TitleUnderlay");
							if (titleUnderlayNode != null) {
								int overlayFileID = Integer.parseInt(titleUnderlayNode.getAttributeValue("imagefileid"));
								usedImages.add(overlayFileID);
							}
						}

						if ("BasicCaption".equals(nodename)) {
							Node textImageNode = pageElementNode.getNode("TextImage");
							if (textImageNode != null) {
								int fileID = Integer.parseInt(textImageNode.getAttributeValue("imagefileid"));
								usedImages.add(fileID);
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Finds the number attribute of the first Page whose user background or Photo uses
	 * imagefileid; masks, overlays and captions are not searched. Returns -1 when the node is
	 * null, no page matches, or any number fails to parse.
	 */
	private static int getPageNoForImagesFromNode(Node pagesNode, int imagefileid) {
		if (pagesNode != null) {
			try {

				ArrayList<Node> childnodes = pagesNode.getChildNodesList();
				for (Node n : childnodes) {
					if (n.getName().equals("Page")) {
						int pageno = Integer.parseInt(n.getAttributeValue("number"));

						Node backgroundNode = n.getNode("Background");
						if (backgroundNode != null) {
							String pageBackgroundStr = backgroundNode.getAttributeValue("type");
							if (pageBackgroundStr != null) {
								if (pageBackgroundStr.equals("user")) {
									String filenameIdStr = backgroundNode.getAttributeValue("imagefileid");
									if (filenameIdStr != null && imagefileid == Integer.parseInt(filenameIdStr)) {
										return pageno;
									}
								}
							}
						}

						ArrayList pageElementsNode = n.getChildNodesList();
						for (Object pageElementNodeObject : pageElementsNode) {
							Node pageElementNode = (Node) pageElementNodeObject;
							String nodename = pageElementNode.getName();
							if ("Photo".equals(nodename)) {
								if (imagefileid == Integer.parseInt(pageElementNode.getAttributeValue("imagefileid"))) {
									return pageno;
								}
							}
						}
					}
				}

			} catch (NumberFormatException e) {
				logger.error("", e);
			}
		}
		return -1;
	}

	/**
	 * Writes the PageLayouts element with built-in layouts before user layouts; nothing is written
	 * when the buffer, project or layout map is null. Width and height are passed on, so each PL
	 * carries w and h only when they differ from the book size.
	 */
	private static void appendPageLayoutsXmlTag(StringBuffer buf, Project project) {
		if (buf != null && project != null && project.getPageLayouts() != null) {
			TagHelper t = new TagHelper(buf, "PageLayouts");
			t.open();

			Dimension dimension = project.getDimension();

			int width = dimension.getWidth();
			int height = dimension.getHeight();

			for (PageLayout pl : project.getPageLayouts().values()) {
				// first the non-user layouts, then the user layouts
				if (!pl.isUserLayout()) {
					appendPageLayoutXmlTag(buf, pl, pl.getId(), width, height);
				}
			}

			for (PageLayout pl : project.getPageLayouts().values()) {
				if (pl.isUserLayout()) {
					if (pl.isHidden() || Application.DESIGN_MODE) {
						// hidden layouts, and all user layouts in design mode, are written only when a page uses them

						boolean found = false;
						Integer id = pl.getId();
						for (Page page : project.getPagesIncludingJacketAndCover()) {
							if (page.getPageLayoutId() != null && page.getPageLayoutId().equals(id)) {
								found = true;
								break;
							}
						}

						if (!found) {
							continue;
						}
					}
					Integer id = pl.getId();

					// this reserved id is written as the next free user layout id
					if (id == 2147483646) {
						// The replacement id comes from the base book, whichever book is being
						// written.
						id = project.getBaseBook().nextUserPageLayoutId();
					}

					appendPageLayoutXmlTag(buf, pl, id, width, height);
				}
			}

			t.close();
		}
	}
	/**
	 * Builds one PageLayout per PL child in document order and ignores other children. A PL that
	 * fails to parse comes back as null from parsePageLayoutNode and is still placed in the array,
	 * so callers can receive null entries.
	 */
	public static PageLayout[] parsePageLayoutsNode(Node node, int width, int height) {
		ArrayList childnodes = node.getChildNodesList();
		ArrayList<PageLayout> result = new ArrayList<PageLayout>(childnodes.size());
		ListIterator it = childnodes.listIterator();
		while (it.hasNext()) {
			Node n = (Node) it.next();
			if (n.getName().equals("PL")) {
				result.add(parsePageLayoutNode(n, width, height));
			}
		}
		return result.toArray(new PageLayout[result.size()]);
	}

	/**
	 * Writes one PL element. Attributes that equal the parser's defaults (both sides, standard
	 * type, book location, no pair, book-sized w and h, not hidden, not mirrored) are left out.
	 * Placeholders follow as children in layout order.
	 */
	private static void appendPageLayoutXmlTag(StringBuffer xmlString, PageLayout pl, Integer pageLayoutID, int bookWidth, int bookHeight) {
		if (xmlString != null && pl != null) {
			TagHelper t = new TagHelper(xmlString, "PL");
			t.addAttribute("id", pageLayoutID.toString());

			PageLayout.Side side = pl.getSide();
			if (side != PageLayout.Side.BOTH) {
				switch (side) {
				case LEFT:
					t.addAttribute("side", "left");
					break;
				case RIGHT:
					t.addAttribute("side", "right");
					break;
				default:
					break;
				}
			}

			PageLayoutType type = pl.getType();
			// type and location are written independently, while parsePageLayoutNode uses them
			// only when both are present.
			if (!type.isStandard()) {
				t.addAttribute("type", type.categoryStr());
			}
			if (!type.isBookLocation()) {
				t.addAttribute("location", type.locationStr());
			}

			int pairLayoutId = pl.getPairLayoutId();

			if (pairLayoutId != -1) {
				t.addAttribute("pair_layout_id", Integer.toString(pairLayoutId));
			}

			if (pl.getName() != null) {
				t.addAttribute("name", pl.getName());
			}

			if (pl.isMirror()) {
				t.addAttribute("mirror", "true");
			}

			if (pl.getWidth() != bookWidth) {
				t.addAttribute("w", Integer.toString(pl.getWidth()));
			}

			if (pl.getHeight() != bookHeight) {
				t.addAttribute("h", Integer.toString(pl.getHeight()));
			}

			if (pl.isHidden()) {
				t.addAttribute("hidden", String.valueOf(pl.isHidden()));
			}

			t.open();
			for (PlaceHolder ph : pl.getPlaceHolders()) {
				if (ph instanceof PhotoHolder) {
					appendPhotoHolderXmlTag(xmlString, (PhotoHolder)ph);
				} else if (ph instanceof CaptionHolder) {
					appendCaptionHolderXmlTag(xmlString, (CaptionHolder)ph);
				}
			}
			t.close();
		}
	}

	/**
	 * Parses one PL element. Any exception is logged with the layout id and gives null, so one
	 * broken layout does not stop the others.
	 */
	private static PageLayout parsePageLayoutNode(Node node, int width, int height) {

		int id = -1;
		try {
			id = Integer.parseInt(node.getAttributeValue("id"));

			PageLayout.Side side = PageLayout.Side.BOTH;
			String lside = node.getAttributeValue("side");
			if (lside != null) {
				lside = lside.toLowerCase();
				if (lside.equals("left")) {
					side = PageLayout.Side.LEFT;
				} else if (lside.equals("right")) {
					side = PageLayout.Side.RIGHT;
				} else if (lside.equals("both")) {
					side = PageLayout.Side.BOTH;
				}
			}

			PageLayoutType type = PageLayoutType.STANDARD;
			final String typeAttrValue = node.getAttributeValue("type");
			final String typeLocationAttrValue = node.getAttributeValue("location");

			// type and location are parallel comma lists read index by index, e.g.
			// type="jacket_friendly,jacket_only" with location="jacket_front,jacket_back". Tokens
			// are compared in lower case, and an unknown token is skipped only in its own list.
			assert (typeAttrValue != null && typeLocationAttrValue != null)
				|| (typeAttrValue == null && typeLocationAttrValue == null);

			if (typeAttrValue != null && typeLocationAttrValue != null) {
				final String[] typeValues = typeAttrValue.split(",");
				final String[] locationValues = typeLocationAttrValue.split(",");
				assert typeValues.length == locationValues.length;
				ArrayList<PageLayoutType.Category> cat = new ArrayList<PageLayoutType.Category>();
				ArrayList<PageLayoutType.Location> loc = new ArrayList<PageLayoutType.Location>();
				for (int i = 0; i < typeValues.length; i++) {
					final String typeStr = typeValues[i].toLowerCase();
					final String locationStr = locationValues[i].toLowerCase();

					if (typeStr.equals("jacket_friendly")) {
						cat.add(PageLayoutType.Category.JACKET_FRIENDLY);
					} else if (typeStr.equals("jacket_only")) {
						cat.add(PageLayoutType.Category.JACKET_ONLY);
					} else if (typeStr.equals("custom_cover_friendly")) {
						cat.add(PageLayoutType.Category.CUSTOM_COVER_FRIENDLY);
					} else if (typeStr.equals("custom_cover_only")) {
						cat.add(PageLayoutType.Category.CUSTOM_COVER_ONLY);
					}

					if (locationStr != null) {
						if (locationStr.equals("book")) {
							loc.add(PageLayoutType.Location.BOOK);
						} else if (locationStr.equals("jacket_front")) {
							loc.add(PageLayoutType.Location.JACKET_FRONT);
						} else if (locationStr.equals("jacket_back")) {
							loc.add(PageLayoutType.Location.JACKET_BACK);
						} else if (locationStr.equals("jacket_front_back")) {
							loc.add(PageLayoutType.Location.JACKET_FRONT_BACK);
						} else if (locationStr.equals("jacket_flap")) {
							loc.add(PageLayoutType.Location.JACKET_FLAP);
						} else if (locationStr.equals("jacket_back_flap")) {
							loc.add(PageLayoutType.Location.JACKET_BACK_FLAP);
						} else if (locationStr.equals("jacket_front_flap")) {
							loc.add(PageLayoutType.Location.JACKET_FRONT_FLAP);
						} else if (locationStr.equals("jacket_spine")) {
							loc.add(PageLayoutType.Location.JACKET_SPINE);
						} else if (locationStr.equals("custom_cover_front_back")) {
							loc.add(PageLayoutType.Location.CUSTOM_COVER_FRONT_BACK);
						} else if (locationStr.equals("custom_cover_front")) {
							loc.add(PageLayoutType.Location.CUSTOM_COVER_FRONT);
						} else if (locationStr.equals("custom_cover_spine")) {
							loc.add(PageLayoutType.Location.CUSTOM_COVER_SPINE);
						} else if (locationStr.equals("custom_cover_back")) {
							loc.add(PageLayoutType.Location.CUSTOM_COVER_BACK);
						}
					}
				}
				type = new PageLayoutType(cat.toArray(new PageLayoutType.Category[cat.size()]), loc.toArray(new PageLayoutType.Location[cat.size()]));
			}

			// -1 marks no paired layout, the value appendPageLayoutXmlTag leaves out.
			int pairLayoutId = -1;

			String attributeValue = node.getAttributeValue("pair_layout_id");
			if (attributeValue != null) {
				pairLayoutId = Integer.parseInt(attributeValue);
			}

			String name = node.getAttributeValue("name");

			boolean mirror = false;
			attributeValue = node.getAttributeValue("mirror");
			if (attributeValue != null) {
				if (attributeValue.toLowerCase().equals("true")) {
					mirror = true;
				}
			}

			// w and h override the book size passed in, so only layouts of a different size need
			// them.
			String widthStr = node.getAttributeValue("w");
			if (widthStr != null) {
				width = Integer.parseInt(widthStr);
			}

			String heightStr = node.getAttributeValue("h");
			if (heightStr != null) {
				height = Integer.parseInt(heightStr);
			}

			boolean hidden = false;
			String hiddenStr = node.getAttributeValue("hidden");
			if (hiddenStr != null) {
				hidden = Boolean.parseBoolean(hiddenStr);
			}

			ArrayList childnodes = node.getChildNodesList();
			ArrayList<PlaceHolder> placeHolderList = new ArrayList<PlaceHolder>(childnodes.size());
			ListIterator it = childnodes.listIterator();
			while (it.hasNext()) {
				// Each child is turned into a placeholder; unsupported children come back null and
				// are skipped.
				PlaceHolder element = createPlaceHolder((Node) it.next());
				if (element != null) {
					placeHolderList.add(element);
				}

				// in user layouts full bleed is kept only for the free style full page box
				if (PageLayout.isUserLayout(id) && element instanceof PhotoHolder) {
					final PhotoHolder ph = (PhotoHolder) element;
					if (ph.isFullBleed()) {
						if (!ph.getBoundingBox().isEqualWithEpsilon(PAGE_LAYOUT_1002_FULL_BLEED_FIX_FOR_FREE_STYLE)) {
							ph.setFullBleed(false);
						}
					}
				}
			}

			return new PageLayout(id, name, width, height, side, type, pairLayoutId, mirror,
					placeHolderList.toArray(new PlaceHolder[placeHolderList.size()]), hidden);
		} catch (Exception e) {
			logger.error("Error parsing <PageLayout id=" + id + ">", e);
		}
		return null;
	}

	/**
	 * Writes one PH element. Orientation goes out as P or L, and full_bleed and crosspage only
	 * when true. The decorators follow as real elements, so parseDecoratorNode can rebuild them,
	 * and the BB comes last.
	 */
	private static void appendPhotoHolderXmlTag(StringBuffer xmlString, PhotoHolder ph) {
		if (xmlString != null && ph != null) {
			TagHelper t = new TagHelper(xmlString, "PH");
			t.addAttribute("id", ph.getElementId().toString());
			t.addAttribute("o", ph.isPortrait() ? "P" : "L");
			if (ph.isFullBleed()) {
				t.addAttribute("full_bleed", "true");
			}
			if (ph.isCrosspage()) {
				t.addAttribute("crosspage", "true");
			}
			t.open();

			PhotoDecorator decorator = ph.getDecorator();
			if (decorator != null) {
				appendDecoratorXmlTag(xmlString, decorator, "Decorator", false);
			}

			PhotoTitleDecorator titleDecorator = ph.getTitleDecorator();
			if (titleDecorator != null) {
				appendDecoratorXmlTag(xmlString, titleDecorator, "TitleDecorator", false);
			}

			appendBoundingBoxXmlTag(xmlString, ph.getBoundingBox());
			t.close();
		}
	}

	/**
	 * Rebuilds a PhotoHolder; id, o and the BB child are required. An o other than P or L throws
	 * XmlParseException and a missing one a NullPointerException. parsePageLayoutNode catches both
	 * and drops the whole layout.
	 */
	private static PhotoHolder parsePhotoHolderNode(Node node) {
		int id = Integer.parseInt(node.getAttributeValue("id"));
		String orientationString = node.getAttributeValue("o");
		EnumOrientation orientation = null;
		if (orientationString.equals("P")) {
			orientation = EnumOrientation.PORTRAIT;
		} else if (orientationString.equals("L")) {
			orientation = EnumOrientation.LANDSCAPE;
		} else {
			throw new XmlParseException("Wrong photo orientation attribute <" + orientationString + ">");
		}

		boolean fullBleed = false;

		// full_bleed and crosspage count as set only for "true" in any letter case.
		String fullBleedString = node.getAttributeValue("full_bleed");
		if (fullBleedString != null) {
			if (fullBleedString.toLowerCase().equals("true")) {
				fullBleed = true;
			}
		}

		boolean crosspage = false;
		String crossPageString = node.getAttributeValue("crosspage");
		if (crossPageString != null) {
			if (crossPageString.toLowerCase().equals("true")) {
				crosspage = true;
			}
		}

		BoundingBox bbox = parseBoundingBox(node.getNode("BB"));

		// Both decorators are optional; parseDecoratorNode returns null when the child is absent.
		PhotoDecorator decorator = (PhotoDecorator) parseDecoratorNode(node, "Decorator", PhotoDecorator.class);
		PhotoTitleDecorator titleDecorator = (PhotoTitleDecorator) parseDecoratorNode(node, "TitleDecorator", PhotoTitleDecorator.class);

		return new PhotoHolder(id, bbox, orientation, fullBleed, crosspage, decorator, titleDecorator);
	}

	/**
	 * Writes one CaptionHolder element. aligntop is written only when false and on_jacket_spine
	 * only when true, which matches the parser's defaults. vertical is never written, because the
	 * parser turns vertical holders into spine holders.
	 */
	private static void appendCaptionHolderXmlTag(StringBuffer xmlString, CaptionHolder ch) {
		if (xmlString != null && ch != null) {
			TagHelper t = new TagHelper(xmlString, "CaptionHolder");
			t.addAttribute("id", ch.getElementId().toString());
			if (!ch.isAlignOnTop()) {
				t.addAttribute("aligntop", "false");
			}

			if (ch.isOnJacketSpine()) {
				t.addAttribute("on_jacket_spine", String.valueOf(ch.isOnJacketSpine()));
			}

			t.open();

			Decorator decorator = ch.getDecorator();
			if (decorator != null) {
				appendDecoratorXmlTag(xmlString, decorator, "Decorator", false);
			}

			appendBoundingBoxXmlTag(xmlString, ch.getBoundingBox());

			t.close();
		}
	}

	/**
	 * Rebuilds a CaptionHolder; id and BB are required. aligntop defaults to true, and vertical
	 * and on_jacket_spine to false; each is set only by "true" in any letter case.
	 */
	private static CaptionHolder parseCaptionHolderNode(Node node) {
		int id = Integer.parseInt(node.getAttributeValue("id"));
		boolean alignOnTop = true;
		String onTopString = node.getAttributeValue("aligntop");
		if (onTopString != null) {
			alignOnTop = onTopString.toLowerCase().equals("true");
		}

		boolean verticalText = false;
		String verticalString = node.getAttributeValue("vertical");
		if (verticalString != null) {
			verticalText = verticalString.toLowerCase().equals("true");
		}

		boolean onJacketSpine = false;
		String onJacketSpineString = node.getAttributeValue("on_jacket_spine");
		if (onJacketSpineString != null) {
			onJacketSpine = onJacketSpineString.toLowerCase().equals("true");
		}

		BoundingBox bbox = parseBoundingBox(node.getNode("BB"));

		// Vertical captions are turned into jacket spine captions with a fixed, rotated bounding box
		if (verticalText) {
			verticalText = false;
			onJacketSpine = true;
			// This replaces whatever BB was read from the file.
			bbox = new BoundingBox(-284, 289, 594, 34, 1.5707963267948966);
		}

		CaptionDecorator decorator = (CaptionDecorator)parseDecoratorNode(node, "Decorator", CaptionDecorator.class);

		return new CaptionHolder(id, bbox, alignOnTop, onJacketSpine, decorator);
	}

	/**
	 * Returns the Page children in document order. Non-Page children are ignored, and every page
	 * uses the book size passed in.
	 */
	private static Page[] parsePagesNode(Node node, int width, int height, PhotoTray photoTray) {
		ArrayList<Node> childnodes = node.getChildNodesList();
		ArrayList<Page> result = new ArrayList<Page>(childnodes.size());
		for (Node n : childnodes) {
			if (n.getName().equals("Page")) {
				result.add(parsePageNode(n, width, height, photoTray));
			}
		}
		return result.toArray(new Page[result.size()]);
	}

	/**
	 * Reads the five jacket parts by position: the child at each Jacket.Part ordinal is parsed
	 * with that part's width. The XML children must therefore come in enum order, and any non-Page
	 * child counts as a position. Fewer than five children are logged and give null; extra
	 * children are ignored.
	 */
	private static JacketPage[] parseJacketPagesNode(Node node, int width, int height, PhotoTray photoTray) {
		ArrayList<Node> childnodes = node.getChildNodesList();
		ArrayList<JacketPage> result = new ArrayList<JacketPage>(childnodes.size());

		if (childnodes.size() >= 5) {
			// The result list is built in the fixed order back flap, back, spine, front, front
			// flap, whatever the ordinals are.
			Node n = childnodes.get(Jacket.Part.back_flap.ordinal());
			result.add((JacketPage)parsePageNode(n, Jacket.getFlapWidth(width), height, photoTray, Jacket.Part.back_flap, null));

			n = childnodes.get(Jacket.Part.back.ordinal());
			result.add((JacketPage)parsePageNode(n, Jacket.getFrontBackWidth(width), height, photoTray, Jacket.Part.back, null));

			n = childnodes.get(Jacket.Part.spine.ordinal());
			JacketPage spinePage = (JacketPage)parsePageNode(n, Jacket.getSpineWidth(width), height, photoTray, Jacket.Part.spine, null);
			for (PageElement pageElement : spinePage.getPageElements()) {
				if (pageElement instanceof BasicCaption) {
					BasicCaption caption = (BasicCaption)pageElement;
					BasicCaption.BoxAttr boxAttr = caption.getBoxAttr();
					if (boxAttr != null) {
						// The caption box is dropped and its color moves to the spine page
						caption.setBoxAttr(null);
						spinePage.setColor(boxAttr.color);
					}
				}
			}
			result.add(spinePage);

			n = childnodes.get(Jacket.Part.front.ordinal());
			result.add((JacketPage)parsePageNode(n, Jacket.getFrontBackWidth(width), height, photoTray, Jacket.Part.front, null));

			n = childnodes.get(Jacket.Part.front_flap.ordinal());
			result.add((JacketPage)parsePageNode(n, Jacket.getFlapWidth(width), height, photoTray, Jacket.Part.front_flap, null));
		} else {
			logger.error("Error parsing Jacket Pages");
			return null;
		}
		return result.toArray(new JacketPage[result.size()]);
	}

	/**
	 * Same positional reading for the three custom cover parts, each sized with CustomCover's
	 * width helpers and front/back height helper. Fewer than three children are logged and give
	 * null.
	 */
	private static CustomCoverPage[] parseCustomCoverPagesNode(Node node, int width, int height, PhotoTray photoTray) {
		ArrayList<Node> childnodes = node.getChildNodesList();
		ArrayList<CustomCoverPage> result = new ArrayList<CustomCoverPage>(childnodes.size());

		if (childnodes.size() >= 3) {
			Node n = childnodes.get(CustomCover.Part.back.ordinal());
			result.add((CustomCoverPage)parsePageNode(n, CustomCover.getFrontBackWidth(width), CustomCover.getFrontBackHeight(height), photoTray, null, CustomCover.Part.back));

			n = childnodes.get(CustomCover.Part.spine.ordinal());
			CustomCoverPage spinePage = (CustomCoverPage)parsePageNode(n, CustomCover.getSpineWidth(width), CustomCover.getFrontBackHeight(height), photoTray, null, CustomCover.Part.spine);
			for (PageElement pageElement : spinePage.getPageElements()) {
				if (pageElement instanceof BasicCaption) {
					BasicCaption caption = (BasicCaption)pageElement;
					BasicCaption.BoxAttr boxAttr = caption.getBoxAttr();
					if (boxAttr != null) {
						// The caption box is dropped and its color moves to the spine page
						caption.setBoxAttr(null);
						spinePage.setColor(boxAttr.color);
					}
				}
			}
			result.add(spinePage);

			n = childnodes.get(CustomCover.Part.front.ordinal());
			result.add((CustomCoverPage)parsePageNode(n, CustomCover.getFrontBackWidth(width), CustomCover.getFrontBackHeight(height), photoTray, null, CustomCover.Part.front));

		} else {
			logger.error("Error parsing Custom Cover Pages");
			return null;
		}
		return result.toArray(new CustomCoverPage[result.size()]);
	}

	/**
	 * A plain book page: neither a jacket part nor a custom cover part.
	 */
	private static Page parsePageNode(Node node, int width, int height, PhotoTray photoTray) {
		return parsePageNode(node, width, height, photoTray, null, null);
	}

	/**
	 * Builds one page. A jacket part gives a JacketPage, otherwise a custom cover part gives a
	 * CustomCoverPage, otherwise a plain Page. After construction, every element gets the page set
	 * as its owner.
	 */
	private static Page parsePageNode(Node node, int width, int height, PhotoTray photoTray, Jacket.Part part, CustomCover.Part customCoverPart) {
		// A missing layoutid leaves -1.
		int layoutid = -1;
		String layoutIdAttribute = node.getAttributeValue("layoutid");
		if (layoutIdAttribute != null) {
			layoutid = Integer.parseInt(layoutIdAttribute);
		}

		int[] layoutsAllowed = null;
		String layoutsAllowedStr = node.getAttributeValue("layouts_allowed");
		if (layoutsAllowedStr != null) {
			String[] split = layoutsAllowedStr.split(",");
			layoutsAllowed = new int[split.length];
			for (int i = 0; i < split.length; i++) {
				layoutsAllowed[i] = Integer.parseInt(split[i]);
			}
		}

		// A page without Color gets a null color, which appendPageColorXmlTag also leaves
		// unwritten.
		Color pageColor = parseColor(node.getNode("Color"));
		String pageBackground = null;
		Page.ImageBackgroundType pageBackgroundType = null;
		boolean pageBackgroundFlipped = false;
		Node backgroundNode = node.getNode("Background");
		if (backgroundNode != null) {
			pageBackground = backgroundNode.getAttributeValue("filename");
			// Backgrounds are PINP_HUE_THUMBNAIL unless type is "user".
			pageBackgroundType = Page.ImageBackgroundType.PINP_HUE_THUMBNAIL;
			String pageBackgroundStr = backgroundNode.getAttributeValue("type");
			if (pageBackgroundStr != null && pageBackgroundStr.equals("user")) {
				pageBackgroundType = Page.ImageBackgroundType.USER_IMAGE;
				String filenameIdStr = backgroundNode.getAttributeValue("imagefileid");
				if (filenameIdStr != null) {
					int imagefileid = Integer.parseInt(filenameIdStr);
					// For user backgrounds, the tray file's name overrides the filename attribute
					// whenever the id resolves to a file.
					File imageFile = photoTray.getImageFile(imagefileid);
					if (imageFile != null) {
						pageBackground = imageFile.getName();
					}
				}
			}
			// Flip data may sit under the background node or directly under the page node
			Node ipDataNode = backgroundNode.getNode("ImageProcessingData");
			if (ipDataNode == null) {
				ipDataNode = node.getNode("ImageProcessingData");
			}
			if (ipDataNode != null) {
				ArrayList<Node> ipDataNodeList = ipDataNode.getChildNodesList();
				for (Node data : ipDataNodeList) {
					if (data.getName().equals("Flip")) {
						if (data.getText() != null && data.getText().trim().toLowerCase().equals("true")) {
							pageBackgroundFlipped = true;
						}
					}
				}
			}
		}

		EnumBorder border = EnumBorder.get(node.getAttributeValue("border"));
		EnumPageShadow shadowStyle = EnumPageShadow.get(node.getAttributeValue("shadow"));
		
		String allowLayoutChangesString = node.getAttributeValue("allow_layout_changes");
		// A missing attribute allows layout changes. When present, only the exact string "true"
		// keeps them allowed, so "TRUE" disables them.
		boolean layoutChangesAllowed = allowLayoutChangesString == null ? true : allowLayoutChangesString.equals("true");

		// The page-level Decorator is the decorator for all photos on the page, which
		// appendPagesXmlTag writes from getPhotosDecorator.
		Decorator decorator = parseDecoratorNode(node, "Decorator", PhotoDecorator.class);
		Map<String, String> metadata = parseMetadataNode(node);

		// get uuid
		UUID uuid = null;
		// A page without a uuid gets a random one, so it gets a different id on every load until
		// it is saved. A malformed uuid throws IllegalArgumentException.
		String uuidString = node.getAttributeValue("uuid");
		if (uuidString != null) {
			uuid = UUID.fromString(uuidString);
		} else {
			uuid = UUID.randomUUID();
		}

		ArrayList childnodes = node.getChildNodesList();
		ArrayList<PageElement> bookElementList = new ArrayList<PageElement>(childnodes.size());
		for (ListIterator it = childnodes.listIterator(); it.hasNext();) {
			PageElement element = createPageElement((Node)it.next(), photoTray);
			if (element != null) {
				bookElementList.add(element);
			}
		}

		Page page = null;
		if (part != null) {
			page = new JacketPage(layoutid, bookElementList, width, height, pageColor, layoutsAllowed, pageBackground, pageBackgroundType, border, decorator, shadowStyle, part, uuid, metadata, layoutChangesAllowed);
		} else if (customCoverPart != null) {
			page = new CustomCoverPage(layoutid, bookElementList, width, height, pageColor, layoutsAllowed, pageBackground, pageBackgroundType, border, decorator, shadowStyle, customCoverPart, uuid, metadata, layoutChangesAllowed);
		} else {
			page = new Page(layoutid, bookElementList, width, height, pageColor, layoutsAllowed, pageBackground, pageBackgroundType, border, decorator, shadowStyle, uuid, metadata, layoutChangesAllowed);
		}

		// Set after construction because the constructors take no flip argument.
		page.setBackgroundFlipped(pageBackgroundFlipped);

		// The elements were built before the page existed, so their back-reference is filled in
		// here.
		for (PageElement pageElement : bookElementList) {
			pageElement.setPage(page);
		}
		return page;
	}

	/**
	 * Builds the decorator stored in the named child of node, or returns null when that child is
	 * absent. The plugin is found by the name attribute, and its init data is the text of the
	 * first CDATA child.
	 */
	private static Decorator parseDecoratorNode(Node node, String nodeNameToParse, Class<?> expectedDecoratorClass) {
		Node decorationsNode = node.getNode(nodeNameToParse);
		if (decorationsNode != null) {
			String name = decorationsNode.getAttributeValue("name");
			String version = decorationsNode.getAttributeValue("version");
			String initData = null;
			// The first CDATA child holds the plugin's init data
			Vector children = decorationsNode.getChildNodes(32L);
			if (children.size() > 0) {
				Node cdata = (Node)children.get(0);
				initData = cdata.getText();
			}

			// Create the builderPlugin and check the version
			BuilderPlugin builder = Plugins.instance().getPluginWhileLoadingBook(name);
			// A file version newer than the installed plugin is only logged; the installed plugin
			// still builds the decorator.
			if (builder != null) {
				if (version != null) {
					try {
						int versionInt = Integer.parseInt(version);
						String pluginVersion = Plugins.instance()
								.getPluginVersion(builder);
						int pluginVersionInt = Integer.parseInt(pluginVersion);
						if (pluginVersionInt < versionInt) {
							logger.info("Required plugin version not installed... "
									+ name
									+ " current version: "
									+ pluginVersion
									+ " desired version: "
									+ version);
						}
					} catch (NumberFormatException e) {
						logger.error("", e);
					}
				}
				// A plugin whose build returns null leads to the null returned at the end of the
				// method.
				Buildable basePlugin = builder.build(initData);
				if (basePlugin != null) {
					return (Decorator)basePlugin;
				}
			} else {
				// In PDF mode, builder stays null and the method returns null. Otherwise the
				// replacement builder is chosen by the expected class, checked photo first, title
				// second and caption last, so a class that is a supertype of several gets the
				// photo one.
				if (!Application.isPDFMode()) {
					logger.error(String.format(
							"Error loading referenced PhotoDecorator plugin '%s'. Missing plugin? Skipping.", name));
	
					// To avoid losing info and skipping unimplemented decorations,
					// let's use the PlaceHolder plugins
					if (expectedDecoratorClass.isAssignableFrom(PhotoDecorator.class)) {
						builder = Plugins.instance().getPluginWhileLoadingBook("MissingPhotoDecoPlaceHolder");
					} else if (expectedDecoratorClass.isAssignableFrom(PhotoTitleDecorator.class)) {
						builder = Plugins.instance().getPluginWhileLoadingBook("MissingPhotoTitleDecoPlaceHolder");
					} else if (expectedDecoratorClass.isAssignableFrom(CaptionDecorator.class)) {
						builder = Plugins.instance().getPluginWhileLoadingBook("MissingCaptionPlaceHolder");
					}
					assert builder != null;
				}

				if (builder != null) {
					// Build and initialize separately so the unknown plugin's name and data are kept as-is
					Buildable deco = builder.build(null);
					deco.init(name, initData);
					return (Decorator)deco;
				}
			}
		}
		return null;
	}

	/**
	 * Layer files and their placement, read back from a print export in which a photo or caption
	 * carries its rendered Mask, Underlay, Overlay, TextImage and title layers as tray images.
	 * Defaults are no files, zero offsets and the application's default decorator DPI.
	 */
	private static class DecoratorPrintLayers {
		BoundingBox constrainedBoundingBox = null;

		public File maskFile = null;
		public File underlayFile = null;
		public File textImageFile = null;
		public File overlayFile = null;
		public Point layersOffset = new Point(0, 0);
		public double layersOutputDPI = Application.getDefaultDpiForDecoratorsPrintOutput();

		public File titleUnderlayFile = null;
		public File titleOverlayFile = null;
		public Point titleLayersOffset = new Point(0, 0);

		/**
		 * Each layer node is optional, but a present one must have an imagefileid. Mask, underlay,
		 * text image and overlay share layersOffset, so when several are present the last one read
		 * in the order below sets it. The two title layers share titleLayersOffset. Any layer's
		 * output_dpi overwrites layersOutputDPI, so the last present one wins.
		 */
		private void parseDecoratorExportedForPrint(Node node, PhotoTray photoTray) {
			Node decoratorConstrainedBoundingBoxNode = node.getNode("DecoratorConstrainedBB");
			if (decoratorConstrainedBoundingBoxNode != null) {
				constrainedBoundingBox = parseBoundingBox(decoratorConstrainedBoundingBoxNode);
			}

			Node maskNode = node.getNode("Mask");
			if (maskNode != null) {
				int maskFileID = Integer.parseInt(maskNode.getAttributeValue("imagefileid"));
				int offsetX = parseIntDefaultZero(maskNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(maskNode.getAttributeValue("offset_y"));
				maskFile = photoTray.getImageFile(maskFileID);
				layersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = maskNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}

			Node underlayNode = node.getNode("Underlay");
			if (underlayNode != null) {
				int underlayFileID = Integer.parseInt(underlayNode.getAttributeValue("imagefileid"));
				underlayFile = photoTray.getImageFile(underlayFileID);
				int offsetX = parseIntDefaultZero(underlayNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(underlayNode.getAttributeValue("offset_y"));
				layersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = underlayNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}

			Node textImageNode = node.getNode("TextImage");
			if (textImageNode != null) {
				int textImageFileID = Integer.parseInt(textImageNode.getAttributeValue("imagefileid"));
				textImageFile = photoTray.getImageFile(textImageFileID);
				int offsetX = parseIntDefaultZero(textImageNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(textImageNode.getAttributeValue("offset_y"));
				layersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = textImageNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}

			Node overlayNode = node.getNode("Overlay");
			if (overlayNode != null) {
				int overlayFileID = Integer.parseInt(overlayNode.getAttributeValue("imagefileid"));
				overlayFile = photoTray.getImageFile(overlayFileID);
				int offsetX = parseIntDefaultZero(overlayNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(overlayNode.getAttributeValue("offset_y"));
				layersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = overlayNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}

			Node titleUnderlayNode = node.getNode("TitleUnderlay");
			if (titleUnderlayNode != null) {
				int udnerlayFileID = Integer.parseInt(titleUnderlayNode.getAttributeValue("imagefileid"));
				titleUnderlayFile = photoTray.getImageFile(udnerlayFileID);
				int offsetX = parseIntDefaultZero(titleUnderlayNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(titleUnderlayNode.getAttributeValue("offset_y"));
				titleLayersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = titleUnderlayNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}

			Node titleOverlayNode = node.getNode("TitleOverlay");
			if (titleOverlayNode != null) {
				int overlayFileID = Integer.parseInt(titleOverlayNode.getAttributeValue("imagefileid"));
				titleOverlayFile = photoTray.getImageFile(overlayFileID);
				int offsetX = parseIntDefaultZero(titleOverlayNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(titleOverlayNode.getAttributeValue("offset_y"));
				titleLayersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = titleOverlayNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}
		}

		/**
		 * True when any layer file or the constrained box was found; this selects the constructors
		 * that take print layers.
		 */
		private boolean containsInfo() {
			return constrainedBoundingBox != null || maskFile != null || underlayFile != null || textImageFile != null || overlayFile != null || titleUnderlayFile != null || titleOverlayFile != null;
		}
	}

	/**
	 * Rebuilds a Photo; id, output_dpi and imagefileid are required. Clipart photos get no file
	 * and are never hidden, while other photos take their file and hidden flag from the tray. Crop
	 * data and the flip flag are applied after construction.
	 */
	private static Photo parsePhotoNode(Node node, PhotoTray photoTray) {
		int id = Integer.parseInt(node.getAttributeValue("id"));
		// Saved projects write -1 here; print exports write the DPI computed for the exported
		// image.
		double outputDPI = Double.parseDouble(node.getAttributeValue("output_dpi"));
		int imagefileid = Integer.parseInt(node.getAttributeValue("imagefileid"));
		String clipartModeAttribute = node.getAttributeValue("clipart_mode");
		boolean clipartMode =  (clipartModeAttribute != null) && Boolean.parseBoolean(clipartModeAttribute);
		String clipartWantsShadowAttribute = node.getAttributeValue("clipart_wants_shadow");
		boolean clipartWantsShadow =  (clipartWantsShadowAttribute != null) && Boolean.parseBoolean(clipartWantsShadowAttribute);
		final Map<String, String> metadata = parseMetadataNode(node);

		final DecoratorPrintLayers decoratorPrintLayers = new DecoratorPrintLayers();
		decoratorPrintLayers.parseDecoratorExportedForPrint(node, photoTray);

		final Photo photo;
		if (decoratorPrintLayers.containsInfo()) {
			if (clipartMode)
				photo = new Photo(id, null, decoratorPrintLayers.maskFile, decoratorPrintLayers.underlayFile, decoratorPrintLayers.overlayFile, decoratorPrintLayers.layersOffset, decoratorPrintLayers.constrainedBoundingBox  ,decoratorPrintLayers.titleUnderlayFile ,decoratorPrintLayers.titleOverlayFile,decoratorPrintLayers.titleLayersOffset ,outputDPI, decoratorPrintLayers.layersOutputDPI, clipartMode, clipartWantsShadow, metadata, false);
			else
				photo = new Photo(id, photoTray.getImageFile(imagefileid), decoratorPrintLayers.maskFile, decoratorPrintLayers.underlayFile, decoratorPrintLayers.overlayFile, decoratorPrintLayers.layersOffset, decoratorPrintLayers.constrainedBoundingBox , decoratorPrintLayers.titleUnderlayFile ,decoratorPrintLayers.titleOverlayFile,decoratorPrintLayers.titleLayersOffset ,outputDPI, decoratorPrintLayers.layersOutputDPI, clipartMode, clipartWantsShadow, metadata, photoTray.isImageHidden(imagefileid));
		}
		else if (clipartMode) {
			photo = new Photo(id, null, outputDPI, metadata, false);
		}
		else
			photo = new Photo(id, photoTray.getImageFile(imagefileid),outputDPI, metadata, photoTray.isImageHidden(imagefileid));

		// Each inner entry is passed to setRelativeLocation in document order; each of ratio,
		// zoom, x, y, w and h is required.
		Node czDataNode = node.getNode("CropZoomData");
		if (czDataNode != null) {
			ArrayList<Node> czDataNodeList = czDataNode.getChildNodesList();

			for (Node data : czDataNodeList) {
				double aspectRatio = Double.parseDouble(data.getAttributeValue("ratio"));
				double zoomFactor = Double.parseDouble(data.getAttributeValue("zoom"));
				double relativex = Double.parseDouble(data.getAttributeValue("x"));
				double relativey = Double.parseDouble(data.getAttributeValue("y"));
				double imgWidth = Double.parseDouble(data.getAttributeValue("w"));
				double imgHeight = Double.parseDouble(data.getAttributeValue("h"));
				photo.setRelativeLocation(aspectRatio, relativex, relativey, imgWidth, imgHeight, zoomFactor);
			}
		}
		
		Node ipDataNode = node.getNode("ImageProcessingData");
		if (ipDataNode != null) {
			ArrayList<Node> ipDataNodeList = ipDataNode.getChildNodesList();

			for (Node data : ipDataNodeList) {
				final String nodeName = data.getName();
				// flip() is called once for each Flip child whose text is "true".
				if (nodeName.equals("Flip")) {
					if ((data.getText() != null && data.getText().trim().toLowerCase().equals("true")) ) {
						photo.flip();
					}
				}
			}
		}
		

		return photo;
	}
	/**
	 * Returns 0 for an absent attribute; a present non-numeric value still throws.
	 */
	private static int parseIntDefaultZero(String text) {
		return (text!=null)?Integer.parseInt(text):0;
	}
	/**
	 * Rebuilds a BasicCaption. id is required, name may be null, size and alignment default to -1
	 * and the color to black. A Text child with no text throws, while a caption without any Text
	 * child keeps null text. Line and DefaultTextLine need y and h, though lines without text are
	 * dropped, and empty line lists become null.
	 */
	private static BasicCaption parseBasicCaptionNode(Node node, PhotoTray photoTray) {
		
		String text = null; 
		String defaultText = null;
		ArrayList<CaptionLine> linesArray = new ArrayList<CaptionLine>();
		ArrayList<CaptionLine> defaultTextLinesArray = new ArrayList<CaptionLine>();
		int id = Integer.parseInt(node.getAttributeValue("id"));
		String fontname = node.getAttributeValue("name");
		String sizeAttr = node.getAttributeValue("size");
		int fontsize = sizeAttr!=null?Integer.parseInt(sizeAttr, 10):-1;
		String alignmentAttr = node.getAttributeValue("alignment");
		int alignment = alignmentAttr!=null?Integer.parseInt(alignmentAttr, 10):-1;
		String vertAlignmentAttr = node.getAttributeValue("vertalign");
		EnumVertAlignment vertalign = vertAlignmentAttr!=null?EnumVertAlignment.get(vertAlignmentAttr):null;
		String saveEvenIfEmptyAttr = node.getAttributeValue("save_even_if_empty");
		boolean saveEvenIfEmpty = saveEvenIfEmptyAttr!=null?saveEvenIfEmptyAttr.equals("true"):false;
		Color fontcolor = Color.black;
		Node colorNode = node.getNode("Color");
		if (colorNode!=null) {
			fontcolor = parseColor(colorNode);
		}
		final Map<String, String> metadata = parseMetadataNode(node);
		BasicCaption.BoxAttr boxAttr = null;
		Node boxAttrNode = node.getNode("BoxAttr");
		if (boxAttrNode!=null) {
			// The outline is on whenever a BlackHairline child exists; its content is not read.
			boolean blackOutline = boxAttrNode.getNode("BlackHairline")!=null;
			// A box without a Color child gets a null box color.
			Color boxColor = parseColor(boxAttrNode.getNode("Color"));
			boxAttr = new BasicCaption.BoxAttr(boxColor, blackOutline);
		}

		ArrayList<Node> nodes = node.getChildNodesList();
		for (Node cnode : nodes)
		{
			if (cnode.getName().equals("Text")) {
				text = cnode.getText();
				if (text==null) {
					throw new XmlParseException("Invalid book xml: <BasicCaption> without <Text>");
				}
			}
			if (cnode.getName().equals("DefaultText")) {
				defaultText = cnode.getText();
			}
			if (cnode.getName().equals("Line"))
			{
				String textline =  cnode.getText();
				float liney = Float.parseFloat(cnode.getAttributeValue("y"));
				float lineheight =  Float.parseFloat(cnode.getAttributeValue("h"));
				if (textline!=null) {
					linesArray.add(new CaptionLine(textline, liney, lineheight));
				}
			}
			if (cnode.getName().equals("DefaultTextLine"))
			{
				String textline =  cnode.getText();
				float liney = Float.parseFloat(cnode.getAttributeValue("y"));
				float lineheight =  Float.parseFloat(cnode.getAttributeValue("h"));
				if (textline!=null) {
					defaultTextLinesArray.add(new CaptionLine(textline, liney, lineheight));
				}
			}
		}

		final DecoratorPrintLayers decoratorPrintLayers = new DecoratorPrintLayers();
		decoratorPrintLayers.parseDecoratorExportedForPrint(node, photoTray );

		CaptionLine[] lines = linesArray.size()>0?linesArray.toArray(new CaptionLine[linesArray.size()]):null;
		CaptionLine[] defaultTextLines = defaultTextLinesArray.size()>0?defaultTextLinesArray.toArray(new CaptionLine[defaultTextLinesArray.size()]):null;
		// When the file carries rendered layers, the longer constructor passes them on; otherwise
		// the shorter one is used.
		if (decoratorPrintLayers.containsInfo())
			return new BasicCaption(id, text, lines, defaultText, defaultTextLines,fontname, fontsize, fontcolor, alignment, vertalign, boxAttr, decoratorPrintLayers.underlayFile, decoratorPrintLayers.textImageFile, decoratorPrintLayers.overlayFile, decoratorPrintLayers.layersOffset, decoratorPrintLayers.constrainedBoundingBox, decoratorPrintLayers.layersOutputDPI,saveEvenIfEmpty, metadata);
		else
			return new BasicCaption(id, text, lines, defaultText, defaultTextLines, fontname, fontsize, fontcolor, alignment, vertalign, boxAttr,saveEvenIfEmpty, metadata);

	}

	/**
	 * Writes an empty BB element with US-locale three-decimal numbers, so the decimal separator is
	 * always a point. TagHelper then strips a trailing ".000": 12.0 is written "12" and 12.5 as
	 * "12.500". The angle is written with four decimals, only when non-zero.
	 */
	private static void appendBoundingBoxXmlTag(StringBuffer xmlString, BoundingBox bbox) {
		if (xmlString==null || bbox==null)
			return;
		TagHelper t = new TagHelper(xmlString, "BB");
		t.addAttribute("x", String.format(Locale.US, "%1.3f", bbox.getX()));
		t.addAttribute("y",String.format(Locale.US, "%1.3f", bbox.getY()));
		t.addAttribute("w",String.format(Locale.US, "%1.3f", bbox.getWidth()));
		t.addAttribute("h",String.format(Locale.US, "%1.3f", bbox.getHeight()));
		if (bbox.getAngle() != 0.0)
			t.addAttribute("angle", String.format(Locale.US, "%1.4f", bbox.getAngle()));
		t.writeEmpty();
	}

	/**
	 * x, y, w and h are required: Double.parseDouble throws NullPointerException for a missing
	 * one, and a null node also throws. A missing angle means 0.
	 */
	private static BoundingBox parseBoundingBox(Node node) {
		double x = Double.parseDouble(node.getAttributeValue("x"));
		double y = Double.parseDouble(node.getAttributeValue("y"));
		double width = Double.parseDouble(node.getAttributeValue("w"));
		double height = Double.parseDouble(node.getAttributeValue("h"));
		double rad = 0.0;
		String radStr = node.getAttributeValue("angle");
		if (radStr != null) {
			rad = Double.parseDouble(radStr);
		}
		return new BoundingBox(x, y, width, height, rad);
	}
	
	/**
	 * Returns null for a null node. r, g and b are required, and a present a adds alpha.
	 * java.awt.Color throws IllegalArgumentException for components outside 0 to 255.
	 */
	public static Color parseColor(Node node) {
		if (node!=null) {
			int red = Integer.parseInt(node.getAttributeValue("r"));
			int green = Integer.parseInt(node.getAttributeValue("g"));
			int blue = Integer.parseInt(node.getAttributeValue("b"));
			String alphaStr = node.getAttributeValue("a");
			if (alphaStr!=null) {
				return new Color(red, green, blue, Integer.parseInt(alphaStr));
			}
			else {
				return new Color(red, green, blue);
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Describes one image already written during a print export, so later photos or layers with
	 * the same content can point at the same tray file instead of writing another. One list of
	 * these lives for the whole export, across books.
	 */
	private static class ExportedPhotoInfo {
		public int photoTrayID;  //not final: may be reassigned on an existing instance
		public final String photoFileName;
		public final String trayName;
		public final double dpi;
		public final BoundingBox bb;
		public final boolean imageProcessed;
		public final boolean fullBleed;
		public final Rectangle croppedBounds;
		public final String decoName;
		public final String decoInitData;
		public final String text;
		public final Insets decoMargins;
		public final String decoLayerName;
		/**
		 * Whether the current book's tray already lists this image. writeProjectPrintFiles resets
		 * it before each book, so a reused image gets a fresh tray entry and id in every book that
		 * uses it.
		 */
		public boolean hasBeenAddedToTheTray;

		/**
		 * Photo record: keeps the source file name, crop bounds and processing flags; the
		 * decorator fields stay null.
		 */
		private ExportedPhotoInfo(int photoTrayID, String fileName, String trayName, double dpi,
		                          BoundingBox bb, boolean imageProcessed, boolean fullBleed, Rectangle croppedBounds) {
			this.photoTrayID = photoTrayID;
			this.photoFileName = fileName;
			this.trayName = trayName;
			this.dpi = dpi;
			this.bb = bb;
			this.imageProcessed = imageProcessed;
			this.fullBleed = fullBleed;
			this.croppedBounds = croppedBounds;
			this.decoName = null;
			this.decoInitData = null;
			this.text = null;
			this.decoMargins =null;
			this.decoLayerName =null;
		}

		/**
		 * Decorator layer record for a mask, underlay or overlay: compared on decorator name, init
		 * data, margins and layer name, with text left null.
		 */
		private ExportedPhotoInfo(int photoTrayID, String trayName, double dpi, BoundingBox bb, String decoName,
		                          String decoInitData, Insets decoMargins, String decoLayerName) {
			this.photoTrayID = photoTrayID;
			this.photoFileName = null;
			this.trayName = trayName;
			this.dpi = dpi;
			this.bb = bb;
			this.imageProcessed = false;
			this.fullBleed = false;
			this.croppedBounds = null;
			this.decoName = decoName;
			this.decoInitData = decoInitData;
			this.text = null;
			this.decoMargins = decoMargins;
			this.decoLayerName = decoLayerName;
		}

		/**
		 * Caption text image record: like the layer record, but also compared on the caption text,
		 * so captions with different text never share a file.
		 */
		private ExportedPhotoInfo(int photoTrayID, String trayName, double photoDPI, BoundingBox bb, String decoName,
		                          String decoInitData, String text, Insets decoMargins, String decoLayerName) {
			this.photoTrayID = photoTrayID;
			this.photoFileName = null;
			this.trayName = trayName;
			this.dpi = photoDPI;
			this.bb = bb;
			this.imageProcessed = false;
			this.fullBleed = false;
			this.croppedBounds = null;
			this.decoName = decoName;
			this.decoInitData = decoInitData;
			this.text = text;
			this.decoMargins = decoMargins;
			this.decoLayerName = decoLayerName;
		}

		/**
		 * Decides whether this exported image can serve for obj. DPI must agree within 0.000001
		 * and bounding boxes within epsilon. Processing, full bleed, crop bounds, decorator name,
		 * init data, text, margins, source file name and layer name must all be equal, where null
		 * matches only null. trayName and photoTrayID are not compared, so the same picture placed
		 * the same way on two pages shares one tray file.
		 */
		public boolean canReusePhoto(Object obj) {
			if (obj == this)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ExportedPhotoInfo))
				return false;
			ExportedPhotoInfo other = (ExportedPhotoInfo) obj;
			return Geometry.equalsWithEpsilon(this.dpi, other.dpi, 0.000001) &&
					this.bb.isEqualWithEpsilon(other.bb) &&
					(this.imageProcessed == other.imageProcessed) &&
					(this.fullBleed == other.fullBleed) &&
					((this.croppedBounds == null && other.croppedBounds== null) || (this.croppedBounds != null && this.croppedBounds.equals(other.croppedBounds))) &&
					((this.decoName == null && other.decoName == null) || (this.decoName != null && this.decoName.equals(other.decoName))) &&
					((this.decoInitData == null && other.decoInitData == null) || (this.decoInitData != null && this.decoInitData.equals(other.decoInitData))) &&
					((this.text == null && other.text == null) || (this.text != null && this.text.equals(other.text))) &&
					((this.decoMargins == null && other.decoMargins == null) || (this.decoMargins != null && this.decoMargins.equals(other.decoMargins))) &&
					((this.photoFileName == null && other.photoFileName == null) || (this.photoFileName != null && this.photoFileName.equals(other.photoFileName))) &&
					((this.decoLayerName == null && other.decoLayerName == null) || (this.decoLayerName != null && this.decoLayerName.equals(other.decoLayerName)));
		}

	}

	/**
	 * Maps an encoding keyword to EnumTextEncoding; the keywords must match exactly, and anything
	 * else, null included, gives null.
	 */
	private static EnumTextEncoding getEncoding(String encodingtext) {
		EnumTextEncoding encoding=null;
		if ("european".equals(encodingtext)) {
			encoding = EnumTextEncoding.EUROPEAN;
		}
		else if ("japanese".equals(encodingtext)) {
			encoding = EnumTextEncoding.JAPANESE;
		}
		else if ("korean".equals(encodingtext)) {
			encoding = EnumTextEncoding.KOREAN;
		}
		else if ("symplified_chinese".equals(encodingtext)) {
			encoding = EnumTextEncoding.SIMPLIFIED_CHINESE;
		}
		else if ("traditional_chinese".equals(encodingtext)) {
			encoding = EnumTextEncoding.TRADITIONAL_CHINESE;
		}
		else {
			encoding = null;
		}
		return encoding;
	}
	
	/**
	 * Reads page layout XML from the zip filenameNoPath, preferring the copy in the project's home
	 * folder over the one in the software data folder. The file name is appended to the folder
	 * string without a separator, so both folder strings must end with one. Returns null when the
	 * zip cannot be read.
	 */
	private static String getPageLayouts(String projectName, String filenameNoPath) {
		File file = null;
		final File projectLayouts = new File(Utilities.getProjectHomeDir(projectName) + filenameNoPath);

		if (projectLayouts.exists()) {
			file =  projectLayouts;
			logger.info("saving using the project template file");
		}
		else {
			file = new File(Utilities.getSoftwareAppDataDir() + filenameNoPath);
			logger.info("saving using the main template file");
		}
		
		String layoutStr = getPageLayoutsZip(file);
		return layoutStr;
	}

	/**
	 * Calculate bounds for photograph to crop
	 *
	 * @param photo
	 * @param pageWidth (scaled)
	 * @param imagePixelWidth
	 * @param imagePixelHeight
	 * @param fullBleed
	 * @return
	 *  if fullBleed, the legacy computation is used
	 */
	private static Rectangle computeCropBounds(Photo photo, int pageWidth, int imagePixelWidth, int imagePixelHeight, boolean fullBleed) {
		// Non-full-bleed path. xscale and yscale convert the photo's image size to source pixels;
		// the crop starts at the scaled relative position, its width is the scaled photo width,
		// and its height follows the placeholder aspect ratio. Example: an image 3000 px wide with
		// a photo image width of 600 gives xscale 5. Photo width 300 then gives width 1500, aspect
		// 1.5 gives height 1000, and relative x 400 gives x 2000, which 2000 + 1500 > 3000 pulls
		// back to 1500.
		if (fullBleed) {
			return legacyComputeCropBounds(photo, pageWidth, imagePixelWidth, imagePixelHeight, fullBleed);
		}
		double photoWidth = photo.getWidth();
		double aspectRatio = photo.getPlaceHolderAspectRatio();
		
		double xscale = ((double)imagePixelWidth) / photo.getImageWidth(aspectRatio);
		double yscale = ((double)imagePixelHeight) / photo.getImageHeight(aspectRatio);
		
		Rectangle bounds = new Rectangle();
		
		bounds.x = (int)(photo.getRelativeX(aspectRatio) * xscale);
		bounds.y = (int)(photo.getRelativeY(aspectRatio) * yscale);
		bounds.width = (int)(photoWidth * xscale);

		bounds.height = (int)(bounds.width / aspectRatio);
		/// Computed relative height (to keep aspect ratio)
		
		
		if (bounds.x + bounds.width > imagePixelWidth) {
			bounds.x = imagePixelWidth - bounds.width;
		}
		if (bounds.y + bounds.height > imagePixelHeight) {
			bounds.y = imagePixelHeight - bounds.height;
		}
		if (bounds.x < 0) { bounds.x = 0; }
		if (bounds.y < 0) { bounds.y = 0; }
		
		return bounds;
	}

	/**
	 * Calculate bounds for photograph to crop
	 *
	 * @param photo
	 * @param pageWidth (scaled)
	 * @param imagePixelWidth
	 * @param imagePixelHeight
	 * @param fullBleed
	 * @return
	 *  if fullBleed, it uses the height of the photoholder
	 */
	private static Rectangle legacyComputeCropBounds(Photo photo, int pageWidth, int imagePixelWidth, int imagePixelHeight, boolean fullBleed) {
		// Older crop rule, still used for full-bleed photos. For full bleed the crop is shifted
		// right and its height comes from the photo height instead of the aspect ratio. Its width
		// is capped at the page width whenever the photo is wider than the page: page width 792,
		// photo width 800 and xscale 2 give round(1584) = 1584 instead of 1600.
		double photoWidth = photo.getWidth();
		double aspectRatio = photo.getPlaceHolderAspectRatio();
		
		double xscale = ((double)imagePixelWidth) / photo.getImageWidth(aspectRatio);
		double yscale = ((double)imagePixelHeight) / photo.getImageHeight(aspectRatio);
		
		Rectangle bounds = new Rectangle();
		
		bounds.x = (int)(photo.getRelativeX(aspectRatio) * xscale);
		if (fullBleed) {
			bounds.x += (int) (0.014705882352941176 * imagePixelWidth);  //full bleed shifts the crop right by 1/68 of the image width
		}
		bounds.y = (int)(photo.getRelativeY(aspectRatio) * yscale);
		if (photoWidth > pageWidth) {
			bounds.width = (int)Math.round(pageWidth * xscale);
		}
		else {
			bounds.width = (int)(photoWidth * xscale);
		}
		if (fullBleed) {
			bounds.height = (int)(photo.getHeight() * yscale);
		}
		else {
			bounds.height = (int)(bounds.width / aspectRatio);  // Computed relative height (to keep aspect ratio)
		}
		
		if (bounds.x + bounds.width > imagePixelWidth) {
			bounds.x = imagePixelWidth - bounds.width;
		}
		if (bounds.y + bounds.height > imagePixelHeight) {
			bounds.y = imagePixelHeight - bounds.height;
		}
		if (bounds.x < 0) { bounds.x = 0; }
		if (bounds.y < 0) { bounds.y = 0; }
		
		return bounds;
	}

	/**
	 * Builds the save-mode tray. Each item with a file, except spine.jpg, gets the next id from 1
	 * upward in the tray's item order, and photoTrayMap records file name to id so photos and
	 * backgrounds can refer to it. Two items with the same file name both get entries, but the map
	 * keeps the later id.
	 */
	private static void appendPhotoTrayInnerXml(Project project, StringBuffer photoTrayInnerXml, HashMap<String, Integer> photoTrayMap) {
		int nextPhotoTrayId = 1;
		project.getPhotoTray().getImageFiles(true);
		Collection<PhotoTray.PhotoTrayItem> photoTrayItems = project.getPhotoTray().getItems();
		for (PhotoTray.PhotoTrayItem photoTrayItem : photoTrayItems) {
			File file = photoTrayItem.getFile();
			if (file != null) {
				String name = file.getName();
				if (name != null) {
					//the internal book-spine image is not saved
					if (!name.equals("spine.jpg")) {
						appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayId, name, photoTrayItem.isHidden(), SaveType.save);
						photoTrayMap.put(name, nextPhotoTrayId);
						nextPhotoTrayId++;
					}
				}
			}
		}	
	}
	
	/**
	 * Writes one Key element per entry, sorted by key so repeated saves give the same output. The
	 * key goes through attribute escaping and the value is appended as it is. The map must not be
	 * null.
	 */
	private static void appendMetadataInnerXml(Map<String, String> metadata, StringBuffer metadataInnerXml) {
		Collection<String> keys = metadata.keySet();
		final ArrayList<String> list = new ArrayList<>(keys);
		Collections.sort(list);
		for (String key : list) {
			final String value = metadata.get(key);
			TagHelper t = new TagHelper(metadataInnerXml, "Key");
			t.addAttribute("key",key);
			t.open(false);
			metadataInnerXml.append(value);
			t.close();
		}

	}

	/**
	 * Execute image processing
	 *
	 * @param photo
	 * @param image
	 * @return the processed image
	 */
	private static BufferedImage applyImageProcessing(Photo photo, BufferedImage image) {
		// Flip is the only processing applied; an unflipped photo returns the same image object.
		if (photo.isFlipped()) {
			image = Drawing.flipImageHorizontally(image);
		}
		return image;
	}

	/**
	 * Writes the <Photo> tag in pagesXml, optionally saves the image if necessary (or 
	 * adds it to the tray if it was already saved), optionally writes the decorator
	 * tag if there are photo and title decorators. Update the photoTrayInnerXml by
	 * adding a tag if necessary when saving or exporting.
	 *  
	 * @param projectPrintDir the directory that will contain all prepared images
	 * @param photo the photo to be exported
	 * @param nextPhotoTrayIdWhileExporting the current ID where to continue numbering
	 * @param exportedPhotoInfos the list of all photos exported so far
 	 * @param photoTrayInnerXml the XML string in the photo tray in which this photo should be added
	 * @param pagesXml the XML string of the page currently prepared for export
	 * @return the next free photo tray ID
	 */
	private static int exportPhoto(String projectPrintDir, Photo photo, int bookWidth,
		String pageName,
		int nextPhotoTrayIdWhileExporting, 
		List<ExportedPhotoInfo> exportedPhotoInfos, 
		StringBuffer photoTrayInnerXml,
		StringBuffer pagesXml) {

		// Clipart photos write imagefileid -1 and a fixed output_dpi of 300, with no image. Other
		// photos go through createExportedPhotoInfo and are either written by optimizeSaveJpeg or
		// pointed at an earlier identical export. The tray name is the page name, a dash and the
		// element id, e.g. "page3-5.jpg".
		assert (photo.getFile() != null || photo.isClipartMode());

		// A photo without a placeholder writes nothing and leaves the id unchanged.
		if (photo != null && photo.getPlaceHolder() != null) {
			final String trayName;  // path and new pathname for the file
			
			File file = photo.getFile();
			if (file != null && file.getName().equals("spine.jpg")) {
				trayName = "spine.jpg";
			} else {
				trayName = new StringBuffer().append(pageName).append('-').append(
					photo.getElementId()).append(".jpg").toString();
			}

			// The tag is not opened yet; it ends as an empty element unless decorators or metadata
			// need children.
			TagHelper photoTag = new TagHelper(pagesXml, "Photo");
			
			if (photo.isClipartMode()) {
				photoTag.addAttribute("id", String.valueOf(photo.getElementId()));
				photoTag.addAttribute("imagefileid", String.valueOf(-1));
				photoTag.addAttribute("output_dpi", String.valueOf(300));
				photoTag.addAttribute("clipart_mode", "true");

				PhotoDecorator photoDecorator = photo.getDecorator();
				if (photoDecorator != null && photoDecorator instanceof IDecoratorWantsShadow &&
					((IDecoratorWantsShadow) photoDecorator).wantsShadow()) {
					photoTag.addAttribute("clipart_wants_shadow", "true");
				}
								
			} else {
					// Ein ExportedPhotoInfo fuer dieses Photo anlegen
					ExportedPhotoInfo thisPhotoInfo = createExportedPhotoInfo(photo,
							nextPhotoTrayIdWhileExporting, trayName, bookWidth);

					// Schauen ob dasselbe Foto schon exportiert wurde
					// In diesem Fall wird es nicht nochmals exportiert, sondern es wird
					// derselbe ImageFileID-Verweis verwendet wie beim urspruenglichen Photo,
					// folglich existiert nur eine Foto im Tray fuer mehrere Photo-Verweise
					// des Photo-Tags
					ExportedPhotoInfo alreadyExportedPhotoInfo =
						canReusePhoto(thisPhotoInfo, exportedPhotoInfos);

						if (alreadyExportedPhotoInfo == null) {
						// Foto existiert noch nicht im Tray, also hinzufuegen
						final String newpathname = new StringBuffer(projectPrintDir).append(trayName).toString();
						// Renders the cropped image into the print folder and measures its DPI;
						// the new record joins exportedPhotoInfos so later identical photos reuse
						// it.
						ExportedPhotoInfo exportedPhotoInfo = optimizeSaveJpeg(
							photo, nextPhotoTrayIdWhileExporting, newpathname, trayName, bookWidth);

						// ...and add it to the list so that it can be reused
						exportedPhotoInfos.add(exportedPhotoInfo);

						// Tag hinzufuegen
						appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, trayName, false, SaveType.export);
						exportedPhotoInfo.hasBeenAddedToTheTray = true;

						// In <Photo>: Id, ImageFileId und Output_DPI
						photoTag.addAttribute("id", String.valueOf(photo.getElementId()));
						photoTag.addAttribute("imagefileid", String.valueOf(nextPhotoTrayIdWhileExporting));
						photoTag.addAttribute("output_dpi", String.valueOf(exportedPhotoInfo.dpi));

						// Neue Photo-ID fuer naechstes Photo
						nextPhotoTrayIdWhileExporting++;
					} else {
						// Photo existiert schon im Tray!!!
						if (!alreadyExportedPhotoInfo.hasBeenAddedToTheTray) {
							// Tray-Tag hinzufuegen
							appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, alreadyExportedPhotoInfo.trayName, false, SaveType.export);		
							// A reused image first written for an earlier book gets a new id in
							// this book's tray, and the record keeps that id for further reuse
							// within the book.
							alreadyExportedPhotoInfo.photoTrayID = nextPhotoTrayIdWhileExporting;
							alreadyExportedPhotoInfo.hasBeenAddedToTheTray = true;
							nextPhotoTrayIdWhileExporting++;
						}
						
						// In <Photo>: Id, ImageFileId und Output_DPI
						photoTag.addAttribute("id", String.valueOf(photo.getElementId()));
						photoTag.addAttribute("imagefileid", String.valueOf(alreadyExportedPhotoInfo.photoTrayID));
						photoTag.addAttribute("output_dpi", String.valueOf(alreadyExportedPhotoInfo.dpi));
					}
				}

			// Die Decorators...
			PhotoDecorator photoDecorator = photo.getDecoratorToApply();
			PhotoTitleDecorator titleDecorator = photo.getTitleDecorator();
			// Decorators go into XML comments. The rendered layers follow as Mask, Underlay,
			// Overlay and title elements, which parseDecoratorExportedForPrint reads back.
			if (photoDecorator != null || titleDecorator != null) {
					
				// Eventuellen Photo-Tag aktivieren
				if (!photoTag.isOpened())
					photoTag.open();
				
				// Photo-Decorator hinzufuegen, wenn nicht in Decorators-For-All-Photos enthalten
				if (photoDecorator != null && photo.getPage().getPhotosDecorator() == null)
					appendDecoratorXmlTag(pagesXml, photoDecorator, "Decorator", true);

				// Title-Decorator hinzufuegen
				if (titleDecorator != null)
					appendDecoratorXmlTag(pagesXml, titleDecorator, "TitleDecorator", true);
				
				// Und jetzt die Masken, Overlays und Underlays...					
				// Die allg. Methode verwenden, TitleDecorator ist nur ein besonderer Fall
				if (photoDecorator != null) {
					nextPhotoTrayIdWhileExporting = appendDecoratorXmlTagsWhileExporting(
							pagesXml, projectPrintDir, pageName, 
							nextPhotoTrayIdWhileExporting,
							exportedPhotoInfos,
							photoTrayInnerXml,
							photoDecorator,
							photo.getPlaceHolder(), 
							photo.getBoundingBox(), 
							photo.getLayersOutputDPI(), 
							photo.getPlaceHolderBoundingBox(),
							photo.getElementId(),
							"Mask", "Underlay", "Overlay",
							"-mask", "-un", "-ov"
					);
				}
				
				// Title Decorator alles gleich wie bei PhotoDecorator
				if (titleDecorator != null) {
					// Und der TitleDeco ist NUR in Bezug auf die verkleinerte Photo-BB zentriert
					BoundingBox bb = photo.getBoundingBox();
					if (photoDecorator != null) bb = photoDecorator.constrainBoundingBox(bb);

					nextPhotoTrayIdWhileExporting = appendDecoratorXmlTagsWhileExporting(
							pagesXml, projectPrintDir, pageName,
							nextPhotoTrayIdWhileExporting, 
							exportedPhotoInfos, 
							photoTrayInnerXml,
							titleDecorator,
							photo.getPlaceHolder(), 
							bb, // SIC!!! Relative zur Photo-BB wird positioniert, nicht zur vollen PhotoDecoPlaceholder-BB!!!
							photo.getLayersOutputDPI(), 
							bb,
							photo.getElementId(),
							null,
							"TitleUnderlay", "TitleOverlay", null,
							"-tun", "-tov");
				}
			}

			// Metadata
			if (photo.getMetadata() != null && photo.getMetadata().size() > 0) {
				// Metadata forces the tag open. Otherwise the tag is closed if decorators opened
				// it, or written empty.
				if (!photoTag.isOpened())
					photoTag.open();

				TagHelper metadataTag = new TagHelper(pagesXml, "Metadata");
				metadataTag.open();
				appendMetadataInnerXml(photo.getMetadata(), pagesXml);
				metadataTag.close();
				
				photoTag.close(); // don't forget the photoTag open earlier
			}
			else if (photoTag.isOpened())
				photoTag.close();
			else
				photoTag.writeEmpty();
		}

		return nextPhotoTrayIdWhileExporting;
	}

	/**
	 * Writes the mask, underlay and overlay tags & images to the pagesXml and updates
	 * the photoTrayInnerXml while exporting to XML.
	 * 
	 * @param pagesXml XML buffer to which deco XML tags should be written
	 * @param projectPrintDir the subfolder in which everything will be written
	 * @param pageName used as the base component of new file names
	 * @param nextPhotoTrayIdWhileExporting ID to be assigned to the tag (see ImageFileId and ImageFileName in the photo tray)
	 * @param exportedPhotoInfos list of images exported so far, image not added again if equal to another image (already exported)
	 * @param photoTrayInnerXml XML to provide information about this tray image (and all others)
	 * @param decorator the photo or title decorator
	 * @param placeHolder the actual placeholder on this page (must not be null)
	 * @param boundingBox BB in which to draw the decoration (i.e. the actual photo BB, not the placeholder's!)
	 * @param layersOutputDPI Output DPI for the deco layers (equal to the photo DPI)
	 * @param placeHolderBoundingBox BB of original PlaceHolder (for calculations only, i.e. getLayersMarginsInPixels)
	 * @param elementId the id of this photo element
	 * @param maskNodeName XML tag name for the mask node (can be null)
	 * @param underlayNodeName XML tag name for the underlay node
	 * @param overlayNodeName XML tag name for the overlay node
	 * @param maskFileSuffix suffix for the mask file name (can be null)
	 * @param underlayFileSuffix suffix for the underlay file name
	 * @param overlayFileSuffix suffix for the overlay file name
	 * @return new value of nextPhotoTrayIdWhileExporting (max ++3)
	 */
	private static int appendDecoratorXmlTagsWhileExporting(StringBuffer pagesXml,
		String projectPrintDir, String pageName, int nextPhotoTrayIdWhileExporting,
		List<ExportedPhotoInfo> exportedPhotoInfos, StringBuffer photoTrayInnerXml,
		Decorator decorator, PlaceHolder placeHolder,
		BoundingBox boundingBox, double layersOutputDPI, BoundingBox placeHolderBoundingBox, Integer elementId,
		String maskNodeName, String underlayNodeName, String overlayNodeName, 
		String maskFileSuffix, String underlayFileSuffix, String overlayFileSuffix) {
		
		// Geaenderte Photo BB berechnen (falls eine verwendet wird, ansonsten ist es dieselbe)
		// Und zusaetzlich die Decorator-BB-Verschiebung
		BoundingBox originalBB = placeHolder.getBoundingBox();
		// The constrained box is written only for non-title decorators whose box differs from the
		// placeholder's; title decorators never write one.
		BoundingBox photoBoundingBox = boundingBox;
		
		// Nur der PhotoDecorator kann sein BB verkleinern
		if (!(decorator instanceof PhotoTitleDecorator) && !originalBB.isEqualWithEpsilon(photoBoundingBox))
		{
			// Ist nicht mehr equal, also verkleinerte BB (nur der PhotoDecorator kann sein BB verkleinern)
			// Tag schreiben
			TagHelper t = new TagHelper(pagesXml, "DecoratorConstrainedBB");
			t.addAttribute("x", String.format(Locale.US, "%1.3f", photoBoundingBox.getX()));
			t.addAttribute("y", String.format(Locale.US, "%1.3f", photoBoundingBox.getY()));
			t.addAttribute("w", String.format(Locale.US, "%1.3f", photoBoundingBox.getWidth()));
			t.addAttribute("h", String.format(Locale.US, "%1.3f", photoBoundingBox.getHeight()));
			if (photoBoundingBox.getAngle() != 0d)
				t.addAttribute("angle", String.format(Locale.US, "%1.4f", photoBoundingBox.getAngle()));
			t.writeEmpty();
		}
		
		// Margins are computed with the factor layersOutputDPI / 72, so 300 DPI scales by about
		// 4.17.
		java.awt.Insets margins = decorator.getLayersMarginsInPixels(placeHolderBoundingBox, layersOutputDPI / 72d);

		// Photo-Decorator-Build-Informationen, conveniently used as key
		String photoDecoratorName = decorator.getBuilderSerializationName();
		String photoDecoratorInitData = decorator.getInitData();
		// Version 4 plugins answer hasMask, hasUnderlay and hasOverlay without rendering, so each
		// layer is rendered only when it will be written. Older plugins render every layer up
		// front to learn whether it exists.
		boolean pluginIsVersion4 = Plugins.instance().getPluginVersionInt(
				decorator.getBuiltBy()) >= 4;

		// the old versions will request it globally, otherwise once for mask and underlay
		BufferedImage mask = null; 
		boolean hasMask;
		if (pluginIsVersion4)
			hasMask = decorator.hasMask();
		else {
			mask = decorator.getMask(placeHolderBoundingBox, layersOutputDPI / 72, true);
			hasMask = mask != null;
		}

		// Mask
		if (hasMask) {
			// Page "page3", element 5 and suffix "-mask" give "page3-5-mask.png".
			final String maskTrayName = new StringBuffer().append(pageName).append(
				'-').append(elementId).append(maskFileSuffix).append(".png").toString();

			// Info fuellen
			ExportedPhotoInfo maskPhotoInfo = new ExportedPhotoInfo(
				nextPhotoTrayIdWhileExporting, maskTrayName, 
				layersOutputDPI, 
				photoBoundingBox, photoDecoratorName, photoDecoratorInitData, 
				margins, "mask" + maskFileSuffix);
			
			// Schauen ob dasselbe Mask schon exportiert wurde
			ExportedPhotoInfo alreadyExportedPhotoInfo =
					canReusePhoto(maskPhotoInfo, exportedPhotoInfos);
			
			if (alreadyExportedPhotoInfo == null) {
				// Mask existiert noch nicht im Tray, also hinzufuegen
				final String maskPathName = new StringBuffer(projectPrintDir).append(maskTrayName).toString();

				// When exporting without images, the PNG is neither rendered nor written, but the
				// tray entry, the tag and the id are still produced.
				if (!Application.isExportingWithoutImages()) {
					// Falls noch nicht geholt (Plugin V4), jetzt holen
					if (mask == null)
						mask = decorator.getMask(placeHolderBoundingBox, layersOutputDPI / 72d, true);
	
					JPEGManipulation.saveAsPNG(mask, new File(maskPathName));
				}

				// ...add it to the list so that it can be reused
				exportedPhotoInfos.add(maskPhotoInfo);
				
				// add the tray tag
				appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
						maskTrayName, false, SaveType.export);
				maskPhotoInfo.hasBeenAddedToTheTray = true;
				
				// In <Mask>: ImageFileId und Output_DPI
				TagHelper maskTag = new TagHelper(pagesXml, maskNodeName);

				maskTag.addAttribute("imagefileid", String.valueOf(nextPhotoTrayIdWhileExporting));
				maskTag.addAttribute("offset_x", String.valueOf(margins.left));
				maskTag.addAttribute("offset_y", String.valueOf(margins.top));
				maskTag.addAttribute("output_dpi", String.valueOf(layersOutputDPI));
				maskTag.writeEmpty();

				// Neue Photo-ID fuer naechstes Photo
				nextPhotoTrayIdWhileExporting++;
			} else {
				// Foto existiert schon im Tray!!!
				if (!alreadyExportedPhotoInfo.hasBeenAddedToTheTray) {
					// Tray-Tag hinzufuegen
					appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
							alreadyExportedPhotoInfo.trayName, 
							false, SaveType.export);
					alreadyExportedPhotoInfo.photoTrayID = nextPhotoTrayIdWhileExporting;
					alreadyExportedPhotoInfo.hasBeenAddedToTheTray = true;
					nextPhotoTrayIdWhileExporting++;
				}
				
				// In <Mask>: ImageFileId und Output_DPI
				TagHelper maskTag = new TagHelper(pagesXml, maskNodeName);
				
				maskTag.addAttribute("imagefileid", String.valueOf(alreadyExportedPhotoInfo.photoTrayID));
				// Offsets and DPI come from the reused record; its margins compared equal, so they
				// match the current values.
				maskTag.addAttribute("offset_x", String.valueOf(alreadyExportedPhotoInfo.decoMargins.left));
				maskTag.addAttribute("offset_y", String.valueOf(alreadyExportedPhotoInfo.decoMargins.top));
				maskTag.addAttribute("output_dpi", String.valueOf(alreadyExportedPhotoInfo.dpi));
				maskTag.writeEmpty();
			}
		}	 // end mask
		
		// the old versions will request it globally, otherwise once for mask and underlay
		BufferedImage underlayImage = null;
		boolean hasUnderlayImage;
		if (pluginIsVersion4)
			hasUnderlayImage = decorator.hasUnderlay();
		else {
			// Same render-or-ask rule as for the mask, applied to the underlay.
			underlayImage = decorator.getUnderlay(placeHolderBoundingBox, layersOutputDPI / 72.0, true);
			hasUnderlayImage = underlayImage != null;
		}
		
		// Underlay
		if (hasUnderlayImage) {
			// Mit dem selben 'alreadyexported' Mechanismus wie bei Photo
			final String underlayTrayName = new StringBuffer().append(pageName).append(
				'-').append(elementId).append(underlayFileSuffix).append(".png").toString();

			// Info fuellen
			ExportedPhotoInfo underlayPhotoInfo = new ExportedPhotoInfo(
				nextPhotoTrayIdWhileExporting, underlayTrayName, 
				layersOutputDPI, 
				photoBoundingBox, photoDecoratorName, photoDecoratorInitData, 
				margins, "underlay" + underlayFileSuffix);
			
			// Schauen ob dasselbe Underlay schon exportiert wurde
			ExportedPhotoInfo alreadyExportedPhotoInfo =
					canReusePhoto(underlayPhotoInfo, exportedPhotoInfos);

			if (alreadyExportedPhotoInfo == null) {
				// Underlay existiert noch nicht im Tray, also hinzufuegen
				
				final String underlayPathName = new StringBuffer(projectPrintDir).append(underlayTrayName).toString();

				if (!Application.isExportingWithoutImages()) {
					// Falls noch nicht geholt (Plugin V4), jetzt holen
					if (underlayImage == null)
						underlayImage = decorator.getUnderlay(placeHolderBoundingBox, 
							layersOutputDPI / 72d, true);
	
					JPEGManipulation.saveAsPNG(underlayImage, new File(underlayPathName));
				}

				// ...and add it to the list so that it can be reused
				exportedPhotoInfos.add(underlayPhotoInfo);
				
				// add the tray tag
				appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
						underlayTrayName, false, SaveType.export);
				underlayPhotoInfo.hasBeenAddedToTheTray = true;

				// In <Underlay>: ImageFileId und Output_DPI
				TagHelper underlayTag = new TagHelper(pagesXml, underlayNodeName);

				underlayTag.addAttribute("imagefileid", String.valueOf(nextPhotoTrayIdWhileExporting));
				underlayTag.addAttribute("offset_x", String.valueOf(margins.left));
				underlayTag.addAttribute("offset_y", String.valueOf(margins.top));
				underlayTag.addAttribute("output_dpi", String.valueOf(layersOutputDPI));
				underlayTag.writeEmpty();

				// Neue Photo-ID fuer naechstes Photo
				nextPhotoTrayIdWhileExporting++;
			} else {
				// Photo existiert schon im Tray!!!
				if (!alreadyExportedPhotoInfo.hasBeenAddedToTheTray) {
					// Tray-Tag hinzufuegen
					appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
							alreadyExportedPhotoInfo.trayName, 
							false, SaveType.export);
					alreadyExportedPhotoInfo.photoTrayID = nextPhotoTrayIdWhileExporting;
					alreadyExportedPhotoInfo.hasBeenAddedToTheTray = true;
					nextPhotoTrayIdWhileExporting++;
				}
				
				// In <Underlay>: ImageFileId und Output_DPI
				TagHelper underlayTag = new TagHelper(pagesXml, underlayNodeName);
				
				underlayTag.addAttribute("imagefileid", String.valueOf(alreadyExportedPhotoInfo.photoTrayID));
				underlayTag.addAttribute("offset_x", String.valueOf(alreadyExportedPhotoInfo.decoMargins.left));
				underlayTag.addAttribute("offset_y", String.valueOf(alreadyExportedPhotoInfo.decoMargins.top));
				underlayTag.addAttribute("output_dpi", String.valueOf(alreadyExportedPhotoInfo.dpi));
				underlayTag.writeEmpty();
			}
		} // end underlay
		
		// the old versions will request it globally, otherwise once for mask and overlay
		BufferedImage overlayImage = null; 
		boolean hasOverlay;
		if (pluginIsVersion4)
			hasOverlay = decorator.hasOverlay();
		else {
			// Same render-or-ask rule again, for the overlay.
			overlayImage = decorator.getOverlay(placeHolderBoundingBox, layersOutputDPI / 72.0, true);
			hasOverlay = overlayImage != null;
		}

		// Overlay
		if (hasOverlay) {
			// Mit dem selben 'alreadyexported' Mechanismus wie bei Photo
			final String overlayTrayName = new StringBuffer().append(pageName).append(
				'-').append(elementId).append(overlayFileSuffix).append(".png").toString();

			// Info fuellen
			ExportedPhotoInfo overlayPhotoInfo = new ExportedPhotoInfo(
				nextPhotoTrayIdWhileExporting, overlayTrayName, 
				layersOutputDPI, 
				photoBoundingBox, photoDecoratorName, photoDecoratorInitData, 
				margins, "overlay" + overlayFileSuffix);
			
			// Schauen ob dasselbe Overlay schon exportiert wurde
			ExportedPhotoInfo alreadyExportedPhotoInfo =
					canReusePhoto(overlayPhotoInfo, exportedPhotoInfos);

			if (alreadyExportedPhotoInfo == null) {
				// Overlay existiert noch nicht im Tray, also hinzufuegen
			
				final String overlayPathName = new StringBuffer(projectPrintDir).append(overlayTrayName).toString();
				
				if (!Application.isExportingWithoutImages()) {
					// Falls noch nicht geholt (Plugin V4), jetzt holen
					if (overlayImage == null)
						overlayImage = decorator.getOverlay(placeHolderBoundingBox, layersOutputDPI / 72.0, true);
	
					JPEGManipulation.saveAsPNG(overlayImage, new File(overlayPathName));
				}
				// ...and add it to the list so that it can be reused
				exportedPhotoInfos.add(overlayPhotoInfo);

				// add the tray tag
				appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
						overlayTrayName, false, SaveType.export);
				overlayPhotoInfo.hasBeenAddedToTheTray = true;

				// In <Overlay>: ImageFileId und Output_DPI
				TagHelper overlayTag = new TagHelper(pagesXml, overlayNodeName);

				overlayTag.addAttribute("imagefileid", String.valueOf(nextPhotoTrayIdWhileExporting));
				overlayTag.addAttribute("offset_x", String.valueOf(margins.left));
				overlayTag.addAttribute("offset_y", String.valueOf(margins.top));
				overlayTag.addAttribute("output_dpi", String.valueOf(layersOutputDPI));
				overlayTag.writeEmpty();

				// Neue Photo-ID fuer naechstes Photo
				nextPhotoTrayIdWhileExporting++;
			} else {
				// Photo existiert schon im Tray!!!
				if (!alreadyExportedPhotoInfo.hasBeenAddedToTheTray) {
					// Tray-Tag hinzufuegen
					appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
							alreadyExportedPhotoInfo.trayName, 
							false, SaveType.export);
					alreadyExportedPhotoInfo.photoTrayID = nextPhotoTrayIdWhileExporting;
					alreadyExportedPhotoInfo.hasBeenAddedToTheTray = true;
					nextPhotoTrayIdWhileExporting++;
				}
				
				// In <Overlay>: ImageFileId und Output_DPI
				TagHelper overlayTag = new TagHelper(pagesXml, overlayNodeName);
				
				overlayTag.addAttribute("imagefileid", String.valueOf(alreadyExportedPhotoInfo.photoTrayID));
				overlayTag.addAttribute("offset_x", String.valueOf(alreadyExportedPhotoInfo.decoMargins.left));
				overlayTag.addAttribute("offset_y", String.valueOf(alreadyExportedPhotoInfo.decoMargins.top));
				overlayTag.addAttribute("output_dpi", String.valueOf(alreadyExportedPhotoInfo.dpi));
				overlayTag.writeEmpty();
			}
		}
		return nextPhotoTrayIdWhileExporting;
	}

    /**
     * Writes the general decorator layers first. Then, unless the caption shows the decorator's
     * default text, it writes the constrained box and a text image named
     * "<page>-<element>-tx.png". The text image record includes the caption text, so it is reused
     * only for identical text.
     */
    private static int appendCaptionDecoratorXmlTagsWhileExporting(StringBuffer pagesXml,
            String projectPrintDir, String pageName,
            int nextPhotoTrayIdWhileExporting,
            List<ExportedPhotoInfo> exportedPhotoInfos, StringBuffer photoTrayInnerXml,
            CaptionDecorator decorator, BasicCaption caption, PlaceHolder placeHolder,
            BoundingBox boundingBox, double layersOutputDPI,
            BoundingBox placeHolderBoundingBox, Integer elementID) {

        nextPhotoTrayIdWhileExporting = appendDecoratorXmlTagsWhileExporting(pagesXml,
                projectPrintDir, pageName, nextPhotoTrayIdWhileExporting,
                exportedPhotoInfos, photoTrayInnerXml, decorator, placeHolder, boundingBox,
                layersOutputDPI, placeHolderBoundingBox, elementID, "Mask", "Underlay",
                "Overlay", "-mask", "-un", "-ov");

        boolean hasTextImage = decorator.providesTextImage();
        boolean defaultDecoratorText = caption.isDefaultDecoratorText();

        if (hasTextImage && !defaultDecoratorText) {
            BoundingBox originalBB = placeHolder.getBoundingBox();
            BoundingBox captionBoundingBox = boundingBox;

            // Same rule as for photo layers: the box is written only when it differs from the
            // placeholder box.
            if (!originalBB.isEqualWithEpsilon(captionBoundingBox)) {
                // Flag the caption with its constrained bounding box when it differs
                // from the placeholder's bounding box
                TagHelper t = new TagHelper(pagesXml, "DecoratorConstrainedBB");
                t.addAttribute("x", String.format(Locale.US, "%1.3f", captionBoundingBox.getX()));
                t.addAttribute("y", String.format(Locale.US, "%1.3f", captionBoundingBox.getY()));
                t.addAttribute("w", String.format(Locale.US, "%1.3f", captionBoundingBox.getWidth()));
                t.addAttribute("h", String.format(Locale.US, "%1.3f", captionBoundingBox.getHeight()));
                if (captionBoundingBox.getAngle()!=0) {
                    t.addAttribute("angle", String.format(Locale.US, "%1.4f", captionBoundingBox.getAngle()));
                }
                t.writeEmpty();
            }

            // Export the text image
            Insets margins = decorator.getLayersMarginsInPixels(
                    placeHolderBoundingBox,
                    layersOutputDPI/72.0);
            String decoName = decorator.getBuilderSerializationName();           
            String decoInitData = decorator.getInitData();                
            String textImageTrayName = new StringBuffer()
            	.append(pageName)
            	.append('-')
            	.append(elementID)
            	.append("-tx.png").toString();

                    
            ExportedPhotoInfo textImagePhotoInfo = new ExportedPhotoInfo(
                    nextPhotoTrayIdWhileExporting,
                    textImageTrayName, 
                    layersOutputDPI, 
                    captionBoundingBox, 
                    decoName,
                    decoInitData,
                    caption.getText(),
                    margins, "textImage");

            ExportedPhotoInfo alreadyExportedPhotoInfo =
                canReusePhoto(textImagePhotoInfo, exportedPhotoInfos);

            if (alreadyExportedPhotoInfo == null) {
                // Export the layer
                String overlayPathName = new StringBuffer(projectPrintDir).append(textImageTrayName).toString();
                // When the decorator renders no text image, nothing is added to the tray, no
                // TextImage tag is written and the id is not advanced.
                boolean shouldAddElementToPhotoTray = true;
                if (!Application.isExportingWithoutImages()) {
                    BufferedImage textImage = decorator.getTextImage(
                        caption, placeHolderBoundingBox, layersOutputDPI/72.0, false);
                    JPEGManipulation.saveAsPNG(textImage, new File(overlayPathName));
                    if ( textImage==null ) {
                        shouldAddElementToPhotoTray = false;
                    }
                }
                if (shouldAddElementToPhotoTray) {
                    exportedPhotoInfos.add(textImagePhotoInfo);

                    appendPhotoTrayXmlTag(photoTrayInnerXml,
                            nextPhotoTrayIdWhileExporting, textImageTrayName,
                            false, SaveType.export); // not hidden

                    textImagePhotoInfo.hasBeenAddedToTheTray = true;

                    TagHelper overlayTag = new TagHelper(pagesXml, "TextImage");
                    overlayTag.addAttribute("imagefileid", String.valueOf(nextPhotoTrayIdWhileExporting));
                    overlayTag.addAttribute("offset_x", String.valueOf(margins.left));
                    overlayTag.addAttribute("offset_y", String.valueOf(margins.top));
                    // The text image DPI comes from the decorator itself; appendPagesXmlTag passes
                    // that same value as layersOutputDPI.
                    overlayTag.addAttribute("output_dpi", String.valueOf(decorator.getLayersOutputDPI()));
                    overlayTag.writeEmpty();

                    nextPhotoTrayIdWhileExporting++;
                }
            } else {
                // We can reuse the text image
                if (!alreadyExportedPhotoInfo.hasBeenAddedToTheTray) {
                    appendPhotoTrayXmlTag(photoTrayInnerXml,
                            nextPhotoTrayIdWhileExporting, alreadyExportedPhotoInfo.trayName,
                            false, SaveType.export); // not hidden

                    alreadyExportedPhotoInfo.photoTrayID = nextPhotoTrayIdWhileExporting;
                    alreadyExportedPhotoInfo.hasBeenAddedToTheTray = true;

                    nextPhotoTrayIdWhileExporting++;
                }

                TagHelper overlayTag = new TagHelper(pagesXml, "TextImage");
                overlayTag.addAttribute("imagefileid", String.valueOf(alreadyExportedPhotoInfo.photoTrayID));
                overlayTag.addAttribute("offset_x", String.valueOf(alreadyExportedPhotoInfo.decoMargins.left));
                overlayTag.addAttribute("offset_y", String.valueOf(alreadyExportedPhotoInfo.decoMargins.top));
                overlayTag.addAttribute("output_dpi", String.valueOf(decorator.getLayersOutputDPI()));
                overlayTag.writeEmpty();
            }
        }

        return nextPhotoTrayIdWhileExporting;
    }


    /**
     * Linear search that returns the first matching record and skips null entries. Returns null
     * when nothing matches.
     */
    private static ExportedPhotoInfo canReusePhoto(ExportedPhotoInfo photoInfo,
            List<ExportedPhotoInfo> exportedPhotoInfos) {
        for (ExportedPhotoInfo exportedPhotoInfo : exportedPhotoInfos) {
            if (exportedPhotoInfo == null) {
                continue;
            }
            if (exportedPhotoInfo.canReusePhoto(photoInfo)) {
                return exportedPhotoInfo;
            }
        }
        return null;
    }
    

    /**
     * Appends one empty ImageFile element. Design mode marks every entry hidden, but the hidden
     * attribute is written only on save, never on export.
     */
    private static void appendPhotoTrayXmlTag(StringBuffer photoTrayInnerXml,
            int photoTrayId, String fileName, boolean hidden, SaveType saveType) {
    	
        TagHelper t = new TagHelper(photoTrayInnerXml, "ImageFile");
        t.addAttribute("id", String.valueOf(photoTrayId));
        t.addAttribute("filename", fileName);
        hidden = hidden || Application.DESIGN_MODE;
        if (hidden && saveType==SaveType.save ) {
            t.addAttribute("hidden", String.valueOf(hidden));
        }
        t.writeEmpty();
    	
    }
    
    /**
     * Writes the exported JPEG and returns its record. A photo that is not cropped, not flipped
     * and not full bleed is optimized straight from its file. Anything else is read, flipped if
     * needed, cropped by computeCropBounds and optimized. Full-bleed output is sized to the book
     * width and a fixed fraction of it in height. When exporting without images, only the DPI is
     * computed, from the recorded pixel size. The DPI stays 300 when no size is known or the file
     * cannot be read.
     */
    private static ExportedPhotoInfo optimizeSaveJpeg(Photo photo, 
            int nextPhotoTrayIdWhileExporting, String savePathname,
            String trayName, int bookWidth) {
        // The photo can be left unchanged if its BB and AR correspond exactly to the
        // area you crop in the photo manipulation UI, and if no post-processing (flip, etc)
        // occurred.
        assert photo.getFile() != null;

        File file = photo.getFile();
        double photoDPI = 300.0; // default
        double aspectRatio = photo.getPlaceHolderAspectRatio();
        double imageAspectRatio = Utilities.getAspectRatio(file);
        boolean isImageCropped = photo.isCropped(aspectRatio, imageAspectRatio);
        boolean isImageProcessed = photo.isFlipped();
        boolean fullBleed = photo.isFullBleed();
        Rectangle croppedBounds = null;

        if (!isImageCropped && !isImageProcessed && !fullBleed) {
            if (Application.isExportingWithoutImages()) {
                java.awt.Dimension dimension = (java.awt.Dimension)Application.getPhotoDimensionMap().get(file.getName());
                if (dimension!=null) {
                    photoDPI = JPEGManipulation.computeImageDPI(dimension, photo.getWidth(), photo.getHeight());
                }
            } else {
                photoDPI = JPEGManipulation.optimize(file, new File(savePathname), photo.getWidth(), photo.getHeight());                
            }
        } else {
            double width = photo.getWidth();
            double height = photo.getHeight();
            
            if (fullBleed) {
                width = bookWidth;
                height = (int)(bookWidth * 0.7727272727272727);
            }
            
            if (Application.isExportingWithoutImages()) {
                java.awt.Dimension dimension = (java.awt.Dimension)Application.getPhotoDimensionMap().get(file.getName());
                if (dimension!=null) {
                    croppedBounds = computeCropBounds(photo, bookWidth, 
                            dimension.width, dimension.height, fullBleed);
                    photoDPI = JPEGManipulation.computeImageDPI(
                            new java.awt.Dimension(croppedBounds.width, croppedBounds.height),
                            photo.getWidth(), photo.getHeight());
                }
            } else {
                BufferedImage srcImage = JPEGManipulation.readBufferedImage(file);
                // an unreadable image file is skipped without throwing
                if (srcImage!=null) {
                    BufferedImage processedImage = applyImageProcessing(photo, srcImage);
                    
                    croppedBounds = computeCropBounds(photo, bookWidth, srcImage.getWidth(), srcImage.getHeight(), fullBleed);
                    
                    BufferedImage croppedProcessedImage = Drawing.crop(processedImage, 
                            croppedBounds.x, croppedBounds.y, croppedBounds.width, croppedBounds.height);
                    photoDPI = JPEGManipulation.optimize(croppedProcessedImage, 
                            new File(savePathname), width, height);	
                }
            }
        }

        // A negative DPI from the optimizer is only logged; the record is still returned with it.
        if (photoDPI<0) logger.error("ERROR OPTIMIZING JPEG: " + file);

        return new ExportedPhotoInfo(nextPhotoTrayIdWhileExporting, photo.getFile().getName(),
                trayName, photoDPI, photo.getBoundingBox(), isImageProcessed, fullBleed, croppedBounds);
    }

    /**
     * Makes the same decisions as optimizeSaveJpeg but writes nothing. DPI and crop bounds come
     * from the file's pixel size, so the record can be compared with earlier exports before any
     * image is rendered.
     */
    private static ExportedPhotoInfo createExportedPhotoInfo(Photo photo,
            int nextPhotoTrayIdWhileExporting, String trayName, int bookWidth) {
        // The photo can be left unchanged if its BB and AR correspond exactly to the
        // area you crop in the photo manipulation UI, and if no post-processing (flip, etc)
        // occurred.
        assert photo.getFile() != null;

        File file = photo.getFile();
        double photoDPI = 300.0; // default
        double aspectRatio = photo.getPlaceHolderAspectRatio();
        double imageAspectRatio = Utilities.getAspectRatio(file);
        boolean isImageCropped = photo.isCropped(aspectRatio, imageAspectRatio);
        boolean isImageProcessed = photo.isFlipped();
        boolean fullBleed = photo.isFullBleed();
        Rectangle croppedBounds = null;

        if (!isImageCropped && !isImageProcessed && !fullBleed) {
            photoDPI = JPEGManipulation.computeImageDPI(file, photo.getWidth(), photo.getHeight());
        } else {
            java.awt.Dimension imageResolution = Utilities.getImageResolution(file);
            if (imageResolution!=null) {
                double width = photo.getWidth();
                double height = photo.getHeight();

                if (fullBleed) {
                    width = bookWidth;
                    height = (int)(bookWidth * 0.7727272727272727);
                }

                croppedBounds = computeCropBounds(photo, bookWidth,
                        (int)imageResolution.getWidth(), (int)imageResolution.getHeight(), fullBleed);

                photoDPI = JPEGManipulation.computeImageDPI(
                        new java.awt.Dimension(croppedBounds.width, croppedBounds.height),
                        width, height);
            }
        }

        return new ExportedPhotoInfo(nextPhotoTrayIdWhileExporting, photo.getFile().getName(),
                trayName, photoDPI, photo.getBoundingBox(), isImageProcessed, fullBleed, croppedBounds);
    }

    /**
     * Renders a user page background for print. The image is flipped if needed, scaled to fill a
     * 3300 by 2550 pixel box, cropped from the top-left corner to that box, and optimized for the
     * book width and a fixed fraction of it in height. An unreadable file writes nothing.
     */
    private static void createUserBackgroundJpegForPrint(Photo photo, 
            String savePathname, int bookWidth) {
        
        final int desiredImageWidth = 3300;
        final int desiredImageHeight = 2550;

        BufferedImage srcImage = JPEGManipulation.readBufferedImage(photo.getFile());
        if (srcImage==null) {
            // an unreadable image file is skipped without throwing
            return;
        }
        int width = bookWidth;
        int height = (int)(bookWidth * 0.7727272727272727);
        
        BufferedImage processedImage = applyImageProcessing(photo, srcImage);
        
        // 1. Make the processed image fit in the page
        BufferedImage fittedImage = makeItFit(processedImage, desiredImageWidth, desiredImageHeight);
        
        // 2. Crop the image
        BufferedImage croppedProcessedImage = Drawing.crop(fittedImage, 0, 0, desiredImageWidth, desiredImageHeight);
        
        // 3. Save the optimized image
        JPEGManipulation.optimize(croppedProcessedImage, new File(savePathname), width, height);	
    }

    /**
     * Scales both sides by the factor from Utilities.scaleToFill, truncating to whole pixels; the
     * caller crops the result to the target box.
     */
    private static BufferedImage makeItFit(BufferedImage srcImage, int fitWidth, int fitHeight) {
        int imagew = srcImage.getWidth();
        int imageh = srcImage.getHeight();

        double scale = Utilities.scaleToFill(new java.awt.Dimension(imagew, imageh), new java.awt.Dimension(fitWidth, fitHeight));

        BufferedImage scaledImage = Utilities.scaleImage(srcImage, (int)(imagew*scale), (int)(imageh*scale));
        return scaledImage;
    }

    /**
     * Writes a BasicCaption start tag and its content, and returns the tag still open so the
     * caller can add export layers inside before closing it. null means nothing was written and
     * the caller must not close anything. A caption with no text, no default text, no box, no
     * decorator and no save-even-if-empty request is skipped, unless it belongs to a TOC project.
     */
    private static TagHelper appendBasicCaptionXmlTag(BasicCaption basicCaption, StringBuffer pagesXml, SaveType savetype) {
        
        String text = basicCaption.getText(true);
        String defaultText = basicCaption.getDefaultText(true);
        
        boolean saveRequired = basicCaption.isSaveEvenIfEmpty()
                || !TextUI.isTextFieldEmpty(text)
                || !TextUI.isTextFieldEmpty(defaultText)
                || basicCaption.getBoxAttr()!=null
                || basicCaption.getDecorator()!=null
                ;

        // Empty text with the save-even-if-empty flag, or any empty caption in design mode, is
        // always kept.
        if (TextUI.isTextFieldEmpty(text) &&
                (basicCaption.isSaveEvenIfEmpty() || Application.DESIGN_MODE) ) {
            saveRequired = true;
        }
        
        if (!saveRequired && !basicCaption.isTOCProjectType()) {
            return null;
        }
        
        CaptionLine[] lines = basicCaption.getLines(true);
        CaptionLine[] defaultTextLines = basicCaption.getDefaultTextLines(true);
        
        // Special case: user-text is empty, but there is a default text set:
        // we want to write the first two TagHelper open tags in this case:
        //   <BasicCaption attrs ...>
        // followed by 
        //   <Decorator [DontRestoreScaling="true"]>
        // and nothing more!
        boolean printEmptyDecoSpecialCase = false;
        if (savetype==SaveType.export
                && basicCaption.getMetadata().get("default_text")!=null
                    && text==null) {
            lines = null;
            defaultText = null;
            defaultTextLines = null;
            printEmptyDecoSpecialCase = true;
        }
        try {
            // On export, a caption using the decorator's default text also drops its text, lines
            // and default text.
            if (savetype==SaveType.export
                && basicCaption.isDefaultDecoratorText()) {
                text = null;
                lines = null;
                defaultText = null;
                defaultTextLines = null;
                printEmptyDecoSpecialCase = true;
            }
        } catch (Exception e) {
            logger.error(e);
        }
        
        if (!printEmptyDecoSpecialCase) {
            // Text without computed lines skips the whole caption with an error, unless default
            // text exists.
            if (!TextUI.isTextFieldEmpty(text) && lines==null
                    && TextUI.isTextFieldEmpty(defaultText) ) {
                logger.error("** appendBasicCaptionXmlTag() ** Exception: lines == null with text <" + text + ">");
                return null;
            }

            if (!TextUI.isTextFieldEmpty(defaultText) && defaultTextLines==null && defaultTextLines==null && defaultText!=null) {
                logger.error("** appendBasicCaptionXmlTag() ** Exception: defaultTextLines == null with defaultText <"
                        + defaultText + ">");
                return null;
            }
        }

        TagHelper basicCaptionTag = new TagHelper(pagesXml, "BasicCaption");
        basicCaptionTag.addAttribute("id", String.valueOf(basicCaption.getElementId()));
        basicCaptionTag.addAttribute("name", basicCaption.getFontName());
        basicCaptionTag.addAttribute("size", String.valueOf(basicCaption.getFontSize()));
        
        basicCaptionTag.addAttribute("alignment", String.valueOf(basicCaption.getAlignment()));
        if (basicCaption.getVertAlignment()!=null) {
            basicCaptionTag.addAttribute("vertalign", String.valueOf(basicCaption.getVertAlignment()));
        }
        
        // Save even if empty: general rule
        if (TextUI.isTextFieldEmpty(text) &&
                (basicCaption.isSaveEvenIfEmpty() || Application.DESIGN_MODE) ) {
            basicCaptionTag.addAttribute("save_even_if_empty", "true");
        }
        basicCaptionTag.open();

        Decorator decorator = basicCaption.getDecorator();
        if (decorator!=null) {
            appendDecoratorXmlTag(pagesXml, decorator, "Decorator", true);
        }
        
        if (basicCaption.getMetadata()!=null && basicCaption.getMetadata().size()>0) {
            TagHelper metadataTag = new TagHelper(pagesXml, "Metadata");
            metadataTag.open();
            appendMetadataInnerXml(basicCaption.getMetadata(), pagesXml);
            metadataTag.close();
        }
        
        // In design mode, a caption that has default text keeps only the default text; outside
        // design mode, both are written when present.
        if (!Application.DESIGN_MODE || TextUI.isTextFieldEmpty(defaultText)) {
            if (TextUI.isTextFieldEmpty(text) && TextUI.isTextFieldEmpty(defaultText)) {
                // No Text or Line tags for an empty caption
            } else {
                if (text != null) {
                    TagHelper textNode = new TagHelper(pagesXml, "Text");
                    textNode.open(false);
                    pagesXml.append(text);
                    textNode.close();
                }
                // Each line is written with its text as element content and carries y and h.
                if (lines != null) {
                    for (int i=0; i<lines.length; i++) {
                        TagHelper lineNode = new TagHelper(pagesXml, "Line");
                        lineNode.addAttribute("y", String.valueOf(lines[i].y));
                        lineNode.addAttribute("h", String.valueOf(lines[i].height));
                        lineNode.open(false);
                        pagesXml.append(lines[i].text);
                        lineNode.close();
                    }
                }
            }
        }
        
        if (!TextUI.isTextFieldEmpty(defaultText)) {
            TagHelper defaultTextNode = new TagHelper(pagesXml, "DefaultText");
            defaultTextNode.open(false);
            if (defaultText!=null) {
            	pagesXml.append(defaultText);            	
            }
            defaultTextNode.close();        
            if (defaultTextLines!=null) {
                for (int i=0; i<defaultTextLines.length; i++) {
                    TagHelper lineNode = new TagHelper(pagesXml, "DefaultTextLine");
                    lineNode.addAttribute("y", String.valueOf(defaultTextLines[i].y));
                    lineNode.addAttribute("h", String.valueOf(defaultTextLines[i].height));
                    lineNode.open(false);
                    pagesXml.append(defaultTextLines[i].text);
                    lineNode.close();
                }
            }
        }

        Color fontcolor = basicCaption.getColor();
        // Compares by reference, so only the Color.black instance is skipped.
        // parseBasicCaptionNode uses that same instance as its default, so a caption loaded
        // without Color is saved without one.
        if (fontcolor!=null && fontcolor != Color.black) {
            appendColorXmlTag(pagesXml, fontcolor);
        }
        
        // The box color is written with alpha, so translucent boxes keep their transparency.
        if (basicCaption.getBoxAttr()!=null) {
            BasicCaption.BoxAttr boxattr = basicCaption.getBoxAttr();
            TagHelper t = new TagHelper(pagesXml,"BoxAttr");
            t.open();
            if (boxattr.color!=null) {
                appendColorXmlTag(pagesXml, boxattr.color, true);
            }
            if (boxattr.blackOutline) {
                new TagHelper(pagesXml, "BlackHairline").writeEmpty();
            }
            t.close();
        }

        return basicCaptionTag;
    }

	/**
	 * Writes one Photo element for a saved project. photoTrayId comes from the map built by
	 * appendPhotoTrayInnerXml, and output_dpi is -1 because nothing is rendered on save.
	 * Decorators are written only as XML comments, which parsePhotoNode does not read back.
	 */
	private static void savePhoto(final Photo photo, final Integer photoTrayId, final StringBuffer pagesXml) {
		if (photo != null && photo.getPlaceHolder() != null) {
			TagHelper t = new TagHelper(pagesXml, "Photo");
			t.addAttribute("id", String.valueOf(photo.getElementId()));

			if (photo.isClipartMode()) {
				t.addAttribute("imagefileid", String.valueOf(-1));
				t.addAttribute("output_dpi", "-1");
				t.addAttribute("clipart_mode", "true");

				final PhotoDecorator photoDecorator = photo.getDecorator();
				if (photoDecorator != null && photoDecorator instanceof IDecoratorWantsShadow) {
					if (((IDecoratorWantsShadow) photoDecorator).wantsShadow()) {
						t.addAttribute("clipart_wants_shadow", "true");
					}
				}
			}

			if (!photo.isClipartMode()) {
				t.addAttribute("imagefileid", String.valueOf(photoTrayId));
				t.addAttribute("output_dpi", "-1");
				// With crop data, the decorator comments, the nested CropZoomData block and, when
				// flipped, the Flip entry are written. Without crop data, only the decorator
				// comments are written, and no Flip entry.
				final Iterator<CropZoomData> it = photo.getCropZoomData();
				if (it.hasNext()) {
					if (!t.isOpened())
						t.open();

					final PhotoDecorator photoDecorator = photo.getDecorator();
					if (photoDecorator != null)
						appendDecoratorXmlTag(pagesXml, photoDecorator, "Decorator", true);
					final PhotoTitleDecorator photoTitleDecorator = photo.getTitleDecorator();
					if (photoTitleDecorator != null)
						appendDecoratorXmlTag(pagesXml, photoTitleDecorator, "TitleDecorator", true);

					final TagHelper cropZoomDataTag = new TagHelper(pagesXml, "CropZoomData");
					cropZoomDataTag.open();
					while (it.hasNext()) {
						final CropZoomData data = it.next();
						TagHelper cropTag = new TagHelper(pagesXml, "CropZoomData");
						cropTag.addAttribute("ratio", String.format(Locale.US, "%1.6f", data.aspectRatio));
						cropTag.addAttribute("zoom", String.format(Locale.US, "%1.6f", data.zoomFactor));
						cropTag.addAttribute("x", String.format(Locale.US, "%1.6f", data.relativex));
						cropTag.addAttribute("y", String.format(Locale.US, "%1.6f", data.relativey));
						cropTag.addAttribute("w", String.format(Locale.US, "%1.6f", data.imageWidth));
						cropTag.addAttribute("h", String.format(Locale.US, "%1.6f", data.imageHeight));
						cropTag.writeEmpty();
					}
					cropZoomDataTag.close();
					if (photo.isFlipped()) {
						TagHelper imageProcessingTag = new TagHelper(pagesXml, "ImageProcessingData");
						imageProcessingTag.open();
						TagHelper flipNode = new TagHelper(pagesXml, "Flip");
						flipNode.open(false);
						pagesXml.append("true");
						flipNode.close();
						imageProcessingTag.close();
					}
				} else {
					final PhotoDecorator decoration = photo.getDecorator();
					final PhotoTitleDecorator titleDecoration = photo.getTitleDecorator();
					if (decoration != null || titleDecoration != null) {
						if (!t.isOpened())
							t.open();
						if (decoration != null)
							BookFactory.appendDecoratorXmlTag(pagesXml, decoration, "Decorator", true);
						if (titleDecoration != null)
							BookFactory.appendDecoratorXmlTag(pagesXml, titleDecoration, "TitleDecorator", true);
					}
				}
			}
			// Clipart photos always write their decorator comment.
			if (photo.isClipartMode()) {
				if (!t.isOpened())
					t.open();
				appendDecoratorXmlTag(pagesXml, photo.getDecorator(), "Decorator", true);
			}

			// Metadata opens the tag if nothing else did. The tag is then closed, or written empty
			// when it has no children.
			if (photo.getMetadata() != null && photo.getMetadata().size() > 0) {
				if (!t.isOpened())
					t.open();

				TagHelper metadataTag = new TagHelper(pagesXml, "Metadata");
				metadataTag.open();
				appendMetadataInnerXml(photo.getMetadata(), pagesXml);
				metadataTag.close();
			}

			if (t.isOpened())
				t.close();
			else
				t.writeEmpty();
		}
	}

	private static void appendDecoratorXmlTag(final StringBuffer pagesXml, final Decorator decoration, final String nodeNameToWrite,
			final boolean commentOnly) {
		// The element form carries the plugin's serialization name and version, with the init data
		// as CDATA content, or is an empty element when there is no init data. parseDecoratorNode
		// reads it back from the first CDATA child.
		final String serializedName = decoration.getBuilderSerializationName();
		final String initData = decoration.getInitData();
		// With commentOnly, the decorator goes into an XML comment holding its name and raw init
		// data rather than into an element. Photos and captions pass true; layout holders and
		// pages pass false.
		if (commentOnly) {
			TagHelper.openComment(pagesXml);
			pagesXml.append(nodeNameToWrite);
			pagesXml.append(": ");
			pagesXml.append('"');
			pagesXml.append(serializedName);
			pagesXml.append('"');
			pagesXml.append(", data: ");
			pagesXml.append(initData);
			TagHelper.closeComment(pagesXml);
		} else {
			final TagHelper decorationsTag = new TagHelper(pagesXml, nodeNameToWrite);
			decorationsTag.addAttribute("name", serializedName);
			decorationsTag.addAttribute("version", Plugins.instance().getPluginVersion(decoration.getBuiltBy()));
			if (initData == null) {
				decorationsTag.writeEmpty();
			} else {
				decorationsTag.open();
				if (initData != null) {
					decorationsTag.openCDATA();
					pagesXml.append(initData);
					decorationsTag.closeCDATA();
				}
				decorationsTag.close();
			}
		}
	}

	/**
	 * A null color or the Page.DEFAULT_PAPER_COLOR instance writes nothing; the parser reads a
	 * page without Color as having a null color.
	 */
	private static void appendPageColorXmlTag(final StringBuffer xmlString, final Color pageColor) {

		if (pageColor == null || pageColor == Page.DEFAULT_PAPER_COLOR) {
			return;
		}
		appendColorXmlTag(xmlString, pageColor);
	}

	private static void appendColorXmlTag(final StringBuffer xmlString, final Color color) {
		appendColorXmlTag(xmlString, color, false);
	}

	/**
	 * Writes an empty Color element with r, g and b, adding alpha only on request, as for caption
	 * boxes. The color must not be null.
	 */
	private static void appendColorXmlTag(final StringBuffer xmlString, final Color color, boolean writeAlphaValue) {
		TagHelper colorTag = new TagHelper(xmlString, "Color");
		colorTag.addAttribute("r", String.valueOf(color.getRed()));
		colorTag.addAttribute("g", String.valueOf(color.getGreen()));
		colorTag.addAttribute("b", String.valueOf(color.getBlue()));
		if (writeAlphaValue) {
			colorTag.addAttribute("a", String.valueOf(color.getAlpha()));
		}
		colorTag.writeEmpty();
	}

	/**
	 * Writes a Background element. type is "user" for user images and "pinp" otherwise, and
	 * imagefileid is left out for -1. A flipped background gets a nested ImageProcessingData/Flip
	 * entry, which parsePageNode reads back.
	 */
	private static void appendPageBackgroundXmlTag(final StringBuffer xmlString, final String pageBackground, final int phototrayId,
			final Page.ImageBackgroundType pageBackgroundType, final boolean userBackgroundFlipped) {
		if (pageBackground != null) {
			String typeStr = "pinp";
			if (pageBackgroundType == Page.ImageBackgroundType.USER_IMAGE)
				typeStr = "user";
			TagHelper t = new TagHelper(xmlString, "Background");
			t.addAttribute("filename", pageBackground);
			if (phototrayId != -1)
				t.addAttribute("imagefileid", String.valueOf(phototrayId));
			t.addAttribute("type", typeStr);
			if (userBackgroundFlipped) {
				t.open();
				TagHelper imageProcessingTag = new TagHelper(xmlString, "ImageProcessingData");
				imageProcessingTag.open();
				TagHelper flipNode = new TagHelper(xmlString, "Flip");
				flipNode.open(false);
				xmlString.append("true");
				flipNode.close();
				imageProcessingTag.close();
				t.close();
			} else {
				t.writeEmpty();
			}

		}
	}

	/**
	 * Opens a Page element and returns it still open, so the caller can write the children and
	 * close it. number and layoutid are always written, allow_layout_changes only when false, and
	 * uuid must not be null.
	 */
	private static TagHelper openPageTag(final StringBuffer pagesXml, final int pagenumber, final int layoutid, final int[] allowedLayoutId,
			final EnumBorder photoborder, final EnumPageShadow shadowStyle, final UUID uuid, final boolean allowLayoutChanges) {

		// <Page number="1" layoutid="3000"/>\n"
		TagHelper t = new TagHelper(pagesXml, "Page");
		t.addAttribute("number", String.valueOf(pagenumber));
		t.addAttribute("layoutid", String.valueOf(layoutid));
		// An array {1000, 1002} becomes "1000,1002".
		if (allowedLayoutId != null) {
			final StringBuffer allowedLayoutsString = new StringBuffer();
			for (int i = 0; i < allowedLayoutId.length; i++) {
				if (i != 0)
					allowedLayoutsString.append(',');
				allowedLayoutsString.append(allowedLayoutId[i]);
			}
			t.addAttribute("layouts_allowed", allowedLayoutsString.toString());
		}
		if (photoborder != null) {
			t.addAttribute("border", photoborder.toString());
		}
		if (shadowStyle != null) {
			t.addAttribute("shadow", shadowStyle.toString());
		}
		if (allowLayoutChanges == false) {
			t.addAttribute("allow_layout_changes", "false");
		}

		t.addAttribute("uuid", uuid.toString());

		t.open();
		return t;
	}

	/**
	 * Serializes an entire project in an XML string and saves it to disk.
	 */
	public static boolean writeProjectFile(final Project project, final String filePath, ProgressListener listener)
			throws InterruptedException {
		// Builds the whole project XML and writes it, then writes the TOC project as JSON and
		// saves the calendar project. A failure in any step makes the result false, but the later
		// steps still run. Errors thrown by the progress listener are ignored.
		if (project == null)
			return false;
		StringBuffer xmlString = new StringBuffer(50 * 1024);
		appendProjectXmlTag(xmlString, project, listener);
		boolean writeSuccess = false;
		writeSuccess = BookFactory.writeProjectString(filePath, xmlString.toString());

		TOCProject tocProject = project.getTocProject();
		if (tocProject != null) {
			String jsonString = JsonSerializer.toJSONPrettyPrintSkipNulls(tocProject);
			File tocProjectFile = new File(Utilities.getTOCProjectFile(project.getName()));
			try {
				FileUtils.writeStringToFile(tocProjectFile, jsonString, "UTF-8");
			} catch (IOException e) {
				logger.error("Error writing TOCProject json to file:" + tocProjectFile);
				writeSuccess = false;
			}
			// The template and the written JSON file are passed on; the outcome does not change
			// writeSuccess.
			TOCProject.postPagesStats(project.getType().getTocProjectTemplate(), tocProjectFile);
		}

		CalendarProject calendarProject = project.getCalendarProject();
		if (calendarProject != null) {
			if (!calendarProject.save()) {
				writeSuccess = false;
			}
		}

		try {
			if (listener != null) {
				listener.progressComplete();
			}
		} catch (Exception e) {
			// We don't interrupt the execution if there's a problem while
			// reporting the progress.
		}
		return writeSuccess;
	}

	/**
	 * Serializes the passed books to print files in the same folder as xmlFilename.
	 * <p>
	 * If selectedBooks is NULL, the base book and all book customizations are written.
	 */
	private static boolean writeProjectPrintFiles(final Project project, final List<Book> selectedBooks, final String xmlFilename,
			final String email, int[] pagesToInclude, final String projectType, final ProgressListener listener)
			throws InterruptedException {
		// Writes one JSON info file and one print XML per book. Books are collected without
		// duplicates, with the base book first when selectedBooks is null. exportedPhotoInfos
		// spans all books, so an image rendered for an earlier book is reused, while each book
		// still gets its own tray.
		if (project == null) {
			return false;
		}
		File origFile = new File(xmlFilename);

		boolean writeSuccess = true;

		List<Book> booksToWrite = new ArrayList<Book>();
		if (selectedBooks == null) {
			booksToWrite.add(project.getBaseBook());
			for (Book book : project.getBookCustomizations()) {
				if (!booksToWrite.contains(book)) {
					booksToWrite.add(book);
				}
			}
		} else {
			for (Book selectedBook : selectedBooks) {
				if (!booksToWrite.contains(selectedBook)) {
					booksToWrite.add(selectedBook);
				}
			}
		}

		// Set total number of progress groups equal to the total number of books.
		if (listener != null) {
			// One progress group per book; photo progress inside a group is scaled into that
			// group's share.
			listener.setNumberOfProgressGroups(booksToWrite.size());
			listener.setCurrentProgressGroup(0);
		}

		List<ExportedPhotoInfo> exportedPhotoInfos = new ArrayList<ExportedPhotoInfo>();
		int bookCounter = 0;
		int customBookCounter = 0;
		for (Book book : booksToWrite) {
			bookCounter++;

			// The base book is written differently than all other custom books
			// We treat the base book differently by giving its book.json file and its print files
			// standard names that can be reused if there are no custom books, otherwise
			// the save files are renamed to contain a "base-" prefix
			if (book.isBaseBook()) {
				String baseBookJsonFileName;
				// With customizations, the base book's files get a base- prefix; without any, they
				// keep the plain names.
				if (project.getBookCustomizations().size() > 0) {
					baseBookJsonFileName = "base-book.json";
				} else {
					baseBookJsonFileName = "book.json";
				}
				Book baseBook = project.getBaseBook();

				// With a page list, only entries below 2000 count as pages, so {1, 2, 5, 2001}
				// counts 3.
				int pageCount = baseBook.getPageCount();
				if (pagesToInclude != null) {
					pageCount = 0;
					for (int p : pagesToInclude) {
						if (p < 2000) {
							pageCount++;
						}
					}
				} else if (project.isTOCProjectType()) {
					// For TOC projects the page list is built here: 2003 and 2001 first, then the
					// ids of selected, visible, non-cover pages in key order. The count is the
					// number of those pages. The list replaces pagesToInclude for the rest of the
					// method, including customized books and calendar pages.
					pageCount = 0;
					ArrayList<Integer> myPagesIDs = new ArrayList<Integer>();
					myPagesIDs.add(2003);
					myPagesIDs.add(2001);

					// Ensure that pages are processed in order
					TreeSet<Integer> sortedKeys = new TreeSet<Integer>(book.getProject().getTocProject().getMy_pages().keySet());
					HashMap<Integer, TOCProject.Page> my_pages = book.getProject().getTocProject().getMy_pages();
					for (Integer key : sortedKeys) {
						TOCProject.Page page = my_pages.get(key);
						if (!page.getUnselected() && !page.isHidden_by_user() && !page.isIs_cover_front() && !page.isIs_cover_back()) {
							pageCount++;
							myPagesIDs.add(Integer.parseInt(page.getId()));
						}
					}
					pagesToInclude = ArrayUtils.toPrimitive(myPagesIDs.toArray(new Integer[myPagesIDs.size()])); // convert to int array
				}

				String json = BookInfo.createJSON(
						Application.isTomcatMode()
								? "TOMCAT"
								: (Application.isMacOSX() ? "MACOSX" : "PC"),
						Application.getAppVersionNumberShortStr(),
						Application.isTomcatMode() && Application.getTomcatModeBookInfoLocale() != null
								? Application.getTomcatModeBookInfoLocale()
								: Application.getLanguage(),
						email, baseBook.getProjectName(), baseBook.getCustomizationName(), pageCount,
						baseBook.isJacketEmpty(), baseBook.isCustomCoverEmpty(), baseBook.isJacket(),
						baseBook.isCustomCover(), baseBook.getCover(), baseBook.isCoverWithWindow(),
						Application.PRO, Application.AIRTRANSAT,
						"IXVITEC" + " v" + "9.0.0" + " b" + Application.BUILD_NUMBER,
						projectType);

				File jsonFile = new File(origFile.getParentFile(), baseBookJsonFileName);
				// writeSuccess && ... short-circuits, so once any write has failed, the later JSON
				// and XML files are not written.
				writeSuccess = writeSuccess && BookFactory.saveJsonFile(json, jsonFile);

				// the pageNamePrefixWhileExporting str is used as prefix for the page<xx>.jpeg filenames generated inside
				// appendBookXmlTagWhileExporting
				String pageNamePrefixWhileExporting = "page";

				// Create baseBook filename
				String baseBookPrintFileName;
				if (project.getBookCustomizations().size() > 0) {
					baseBookPrintFileName = String.format("base-%s", origFile.getName());
					pageNamePrefixWhileExporting = "base-page";
				} else {
					// If there are no other custom books, the base-book will be assigned standard names
					baseBookPrintFileName = origFile.getName();
					pageNamePrefixWhileExporting = "page";
				}

				StringBuffer xmlString = new StringBuffer(50 * 1024);
				appendXmlHeaderTag(xmlString);
				// Reset so that this book's tray lists every image it uses under its own ids, even
				// images first rendered for another book.
				for (ExportedPhotoInfo exportedPhotoInfo : exportedPhotoInfos) {
					exportedPhotoInfo.hasBeenAddedToTheTray = false;
				}
				appendBookXmlTagWhileExporting(xmlString, project.getBaseBook(), pageNamePrefixWhileExporting, exportedPhotoInfos,
						pagesToInclude, listener);
				File baseBookPrintFile = new File(origFile.getParentFile(), baseBookPrintFileName);
				writeSuccess = writeSuccess && BookFactory.writeProjectString(baseBookPrintFile.getPath(), xmlString.toString());
			}
			// Export a pip+json and pages for the current custom book
			else {
				customBookCounter++;
				if (listener != null) {
					listener.setCurrentProgressGroup(bookCounter);
				}
				String bookJsonFileName = String.format("custom%d-book.json", customBookCounter);

				int pageCount = book.getPageCount();
				if (pagesToInclude != null) {
					pageCount = 0;
					for (int p : pagesToInclude) {
						if (p < 2000) {
							pageCount++;
						}
					}
				}

				String json = BookInfo.createJSON(
						Application.isTomcatMode()
								? "TOMCAT"
								: (Application.isMacOSX() ? "MACOSX" : "PC"),
						Application.getAppVersionNumberShortStr(),
						Application.isTomcatMode() && Application.getTomcatModeBookInfoLocale() != null
								? Application.getTomcatModeBookInfoLocale()
								: Application.getLanguage(),
						email, book.getProjectName(), book.getCustomizationName(), pageCount, book.isJacketEmpty(),
						book.isCustomCoverEmpty(), book.isJacket(), book.isCustomCover(), book.getCover(),
						book.isCoverWithWindow(), Application.PRO, Application.AIRTRANSAT,
						"IXVITEC" + " v" + "9.0.0" + " b" + Application.BUILD_NUMBER,
						projectType);

				File jsonFile = new File(origFile.getParentFile(), bookJsonFileName);
				writeSuccess = writeSuccess && BookFactory.saveJsonFile(json, jsonFile);

				// the pageNamePrefixWhileExporting str is used as prefix for the page<xx>.jpeg filenames generated inside
				// appendBookXmlTagWhileExporting
				String pageNamePrefixWhileExporting = String.format("custom%d-page", customBookCounter);

				// Create custom book-print-file
				StringBuffer xmlString = new StringBuffer(50 * 1024);
				appendXmlHeaderTag(xmlString);
				for (ExportedPhotoInfo exportedPhotoInfo : exportedPhotoInfos) {
					exportedPhotoInfo.hasBeenAddedToTheTray = false;
				}
				appendBookXmlTagWhileExporting(xmlString, book, pageNamePrefixWhileExporting, exportedPhotoInfos, pagesToInclude, listener);

				// Create book-print-file filename
				String customBookPrintFileName = String.format("custom%d-%s", customBookCounter, origFile.getName());

				File customBookPrintFile = new File(origFile.getParentFile(), customBookPrintFileName);
				writeSuccess = writeSuccess && BookFactory.writeProjectString(customBookPrintFile.getPath(), xmlString.toString());

			}
		}
		// Calendar projects also get calendar.json and, unless the server setting turns it off,
		// one rendered JPEG per month named page<N>-b.jpg. With a page list, N is the position of
		// the month's page in that list plus one: a month on page 7 with list {5, 7, 9} becomes
		// page2-b.jpg. Months not in the list are skipped.
		if (project.isCalendarProjectType()) {
			boolean shouldRenderCalendarBottomPages = true;
			String calendarJson = project.getCalendarProject().toJson();
			File calendarJsonFile = new File(origFile.getParentFile(), "calendar.json");
			saveJsonFile(calendarJson, calendarJsonFile);

			if (Application.isTomcatMode()) {
				Boolean calendarRenderBottomPages = (Boolean) Application.getTomcatValue("calendar_render_bottom_pages");
				if (calendarRenderBottomPages != null) {
					shouldRenderCalendarBottomPages = calendarRenderBottomPages;
				}
			}

			if (shouldRenderCalendarBottomPages) {
				CalendarProject calendarProject = project.getCalendarProject();
				if (calendarProject != null) {
					File printFolder = new File(Utilities.getProjectPrintDir(project.getName()));
					// Months 0 to 11
					for (int monthIndex = 0; monthIndex < 12; monthIndex++) {
						int pageNumber = calendarProject.getPageNumberFromMonthIndex(monthIndex, true);
						if (pagesToInclude != null) {
							int pageIndexInPagesToInclude = ArrayUtils.indexOf(pagesToInclude, pageNumber);
							// Doesn't exist in pagesToInclude
							if (pageIndexInPagesToInclude == -1) {
								continue;
							}
							// Page numbers start at 1
							pageNumber = pageIndexInPagesToInclude + 1;
						}
						File projectPhotoProxyFolder = new File(Utilities.getProjectProxyDir(calendarProject.getProject().getName()));
						if (Application.isTomcatMode()) {
							projectPhotoProxyFolder = new File((String) Application.getTomcatValue("calendar_background_images_path"));
						}
						CalendarRenderer renderer = new CalendarRenderer(calendarProject, projectPhotoProxyFolder);
						CalendarRenderer.Result result = renderer.renderMonth(monthIndex, CalendarRenderer.PRINT_WIDTH,
								CalendarRenderer.PRINT_HEIGHT);
						BufferedImage bufferedImage = JPEGManipulation.removeAlphaChannel(result.image);
						File outputFile = new File(printFolder, String.format("page%d-b.jpg", pageNumber));
						JPEGManipulation.saveAsJPEG(outputFile, bufferedImage, 0.95f);

						if (listener != null) {
							listener.progressUpdate(monthIndex + 1, 12, monthIndex / 12.0);
						}
					}
				}
			}
		}

		try {
			if (listener != null) {
				listener.progressComplete();
			}
		} catch (Exception e) {
			// We don't interrupt the execution if there's a problem while
			// reporting the progress.
		}
		return writeSuccess;
	}

	/**
	 * When the in-memory mode is on, stores the JSON in the text file map under its bare file
	 * name; otherwise writes it as UTF-8. An IOException is logged and gives false.
	 */
	private static boolean saveJsonFile(String json, File jsonFile) {
		if (Application.isSavingFilesToMemoryMap()) {
			Map<String, String> textFiles = Application.getInMemoryFiles().getTextFiles();
			textFiles.put(jsonFile.getName(), json);
		} else {
			try {
				if (Application.isSavingFilesToMemoryMap()) {
					Map<String, String> textFiles = Application.getInMemoryFiles().getTextFiles();
					textFiles.put(jsonFile.getName(), json);
				} else {
					OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(jsonFile), "UTF-8");
					out.write(json);
					out.close();
				}
			} catch (IOException e1) {
				logger.info("FAILURE saving to disk - <" + jsonFile + "> - " + "UTF-8" + " : " + e1.toString());
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends the Book tag of a single book, exporting its photos and
	 * building its own photo tray.
	 */
	private static void appendBookXmlTagWhileExporting(StringBuffer xmlString, Book book,
															String pageNamePrefixWhileExporting,
															List<ExportedPhotoInfo> exportedPhotoInfos,
															int[] pagesToInclude,
															ProgressListener listener) throws InterruptedException  {
		// The book's inner XML is built first into its own buffer, because the tray entries are
		// known only once the pages have been exported, while PhotoTray must come before the pages
		// in the file. Tray ids start at 1 for every book. The element order is DescriptionSize,
		// PhotoTray, the page sections, then PageLayouts.
		StringBuffer bookInnerXml = new StringBuffer(50 * 1024);
		int nextPhotoTrayIdWhileExporting = 1;
		StringBuffer photoTrayInnerXmlWhileExporting = new StringBuffer();
		HashMap<String, Integer> photoTrayMap = new HashMap<String, Integer>();
		String projectPrintDir = Utilities.getProjectPrintDir(book.getProjectName());
		appendBookInnerXml(bookInnerXml, photoTrayInnerXmlWhileExporting, photoTrayMap, nextPhotoTrayIdWhileExporting,
				exportedPhotoInfos, book, pageNamePrefixWhileExporting, SaveType.export, projectPrintDir, pagesToInclude, listener);
		TagHelper bookTag = new TagHelper(xmlString, "Book");
		if (book.getCustomizationName() != null) { // that's not the BaseBook
			// Project "Trip" with customization "Gift" gives "Trip - Gift"; the base book gives
			// "Trip - Base".
			bookTag.addAttribute("name", String.format("%s - %s", book.getProjectName(), book.getCustomizationName()));
		} else { // it's the BaseBook
			bookTag.addAttribute("name", String.format("%s - Base", book.getProjectName()));
		}
		bookTag.addAttribute("version", book.getVersion());
		bookTag.addAttribute("cover", book.getCover());
		bookTag.addAttribute("jacket", String.valueOf(book.isJacket()));
		bookTag.addAttribute("custom_cover", String.valueOf(book.isCustomCover()));

		bookTag.open();
		appendDimensionXmlTag(xmlString, book.getProject());

		TagHelper photoTrayTag = new TagHelper(xmlString, "PhotoTray");
		photoTrayTag.open();
		xmlString.append(photoTrayInnerXmlWhileExporting);
		photoTrayTag.close();

		xmlString.append(bookInnerXml);
		appendPageLayoutsXmlTag(xmlString, book.getProject());
		bookTag.close();
	}

	/**
	 * Writes a full project file in this order: Type, DescriptionSize, Metadata, PhotoTray, base
	 * Book, CustomizedBooks, PageLayouts. The tray is built first from the project's files so that
	 * books can refer to its ids. Book XML is buffered so the tray can be written before it.
	 * Returns the same buffer.
	 */
	public static StringBuffer appendProjectXmlTag(StringBuffer xmlString, Project project,
														ProgressListener listener) throws InterruptedException  {
		String projectPrintDir = Utilities.getProjectPrintDir(project.getName());
		appendXmlHeaderTag(xmlString);

		TagHelper projectTag = new TagHelper(xmlString, "Project");
		projectTag.addAttribute("name", project.getName());
		// The file version written is always the fixed value 900.
		projectTag.addAttribute("version", String.valueOf(900));
		projectTag.open();

		appendProjectTypeXmlTag(xmlString, project.getType());

		appendDimensionXmlTag(xmlString, project);

		StringBuffer photoTrayInnerXml = new StringBuffer(512);
		HashMap<String, Integer> photoTrayMap = new HashMap<String, Integer>();

		appendPhotoTrayInnerXml(project, photoTrayInnerXml, photoTrayMap);
		// Generate Book XML
		int nextPhotoTrayIdWhileExporting = 1;
		List<ExportedPhotoInfo> exportingPhotoInfos = new ArrayList<ExportedPhotoInfo>();
		StringBuffer bookXmlString = new StringBuffer();
		// get the Base Book
		nextPhotoTrayIdWhileExporting = appendBookXmlTag(bookXmlString, photoTrayInnerXml, photoTrayMap,
				nextPhotoTrayIdWhileExporting, exportingPhotoInfos, project.getBaseBook(), "Page", projectPrintDir, listener);

		StringBuffer customizedBooksXmlString = new StringBuffer();
		int customizationIndex = 1;
		for (Book book : project.getBookCustomizations()) {
			// Customization page names are numbered from 1, e.g. "Customization2-Page".
			String pageNamePrefixWhileExporting = String.format("Customization%d-Page", customizationIndex++);
			nextPhotoTrayIdWhileExporting = appendBookXmlTag(customizedBooksXmlString, photoTrayInnerXml,
					photoTrayMap, nextPhotoTrayIdWhileExporting, exportingPhotoInfos, book, pageNamePrefixWhileExporting,
					projectPrintDir, listener);
		}

		if (project.getMetadata() != null && project.getMetadata().size() > 0) {
			TagHelper metadataTag = new TagHelper(xmlString, "Metadata");
			metadataTag.open();
			appendMetadataInnerXml(project.getMetadata(), xmlString);
			metadataTag.close();
		}

		TagHelper photoTrayTag = new TagHelper(xmlString, "PhotoTray");
		photoTrayTag.open();
		xmlString.append(photoTrayInnerXml.toString());
		photoTrayTag.close();
		xmlString.append(bookXmlString);

		if (customizedBooksXmlString.length() > 0) {
			TagHelper customizedBook = new TagHelper(xmlString, "CustomizedBooks");
			customizedBook.open();
			xmlString.append(customizedBooksXmlString);
			customizedBook.close();
		}

		appendPageLayoutsXmlTag(xmlString, project);

		projectTag.close();
		return xmlString;
	}

	/**
	 * A TOC type carries its project template as the text of a ProjectTemplate child; other types
	 * are an empty Type element holding only the name.
	 */
	private static void appendProjectTypeXmlTag(StringBuffer xmlString, Project.Type type) {
		TagHelper projectTypeTag = new TagHelper(xmlString, "Type");
		projectTypeTag.addAttribute("name", type.getTypeName().toString());
		if (type.getTypeName() == Project.Type.TypeNames.toc) {
			projectTypeTag.open();
			TagHelper projectTemplateTag = new TagHelper(xmlString, "ProjectTemplate");
			projectTemplateTag.open(false);
			xmlString.append(type.getTocProjectTemplate());
			projectTemplateTag.close();
			projectTypeTag.close();
		} else {
			projectTypeTag.writeEmpty();
		}
	}

	private static void appendXmlHeaderTag(StringBuffer xmlString) {
		xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append('\n');
	}

	/**
	 * Writes one Book element in save mode: a name only for customizations, no version and no page
	 * selection. Returns the next tray id, which is handed on to the next book.
	 */
	private static int appendBookXmlTag(StringBuffer xmlString, StringBuffer photoTrayInnerXmlWhileExporting,
			HashMap<String, Integer> photoTrayMap, int nextPhotoTrayIdWhileExporting,
			List<ExportedPhotoInfo> exportedPhotoInfos, Book book, String pageNamePrefixWhileExporting,
			String projectPrintDir, ProgressListener listener) throws InterruptedException {

		TagHelper bookTag = new TagHelper(xmlString, "Book");
		if (book.getCustomizationName() != null) { // that's not the BaseBook
			bookTag.addAttribute("name", book.getCustomizationName());
		}
		bookTag.addAttribute("cover", book.getCover());
		bookTag.addAttribute("jacket", String.valueOf(book.isJacket()));
		bookTag.addAttribute("custom_cover", String.valueOf(book.isCustomCover()));

		bookTag.open();

		nextPhotoTrayIdWhileExporting = appendBookInnerXml(xmlString, photoTrayInnerXmlWhileExporting, photoTrayMap,
				nextPhotoTrayIdWhileExporting, exportedPhotoInfos, book, pageNamePrefixWhileExporting, SaveType.save, projectPrintDir, null, listener);

		bookTag.close();

		return nextPhotoTrayIdWhileExporting;
	}

	/**
	 * Order of appended XML:
	 * 1- Pagination
	 * 2- Pages
	 * 3- JacketPages
	 * 4- CustomCoverPages
	 */
	private static int appendBookInnerXml(StringBuffer xmlString, StringBuffer photoTrayInnerXmlWhileExporting,
			HashMap<String, Integer> photoTrayMap, int nextPhotoTrayIdWhileExporting,
			List<ExportedPhotoInfo> exportedPhotoInfos, Book book, String pageNamePrefixWhileExporting,
			SaveType savetype, String projectPrintDir, int[] pagesToInclude, ProgressListener listener) throws InterruptedException {
		// Pages, jacket pages and custom cover pages are each built in their own buffer and
		// appended in that order after Pagination. With a page list, only entries below 2000 are
		// passed to getPage, jacket pages are left out entirely, and custom cover pages are
		// included only when 2001 or 2003 is listed.
		int pageWidth = book.getDimension().getWidth();
		appendPaginationXmlTag(xmlString, book);

		// The photo count only feeds the progress fractions.
		int photoCount = book.getPhotoCountForProgressCounter();
		Page[] pages = book.getPages();
		if (pagesToInclude != null)
		{
			List<Page> pagesList = new ArrayList<Page>();
			for (int i = 0; i < pagesToInclude.length; i++)
			{
				int pageNumber = pagesToInclude[i];
				if (pageNumber < 2000)
					pagesList.add(book.getPage(pageNumber));
			}
			pages = pagesList.toArray(new Page[pagesList.size()]);
		} else
		{
			pages = book.getPages();
		}
		StringBuffer pagesXml = new StringBuffer(2048);
		TagHelper pagesTag = new TagHelper(pagesXml, "Pages");
		pagesTag.open();

		nextPhotoTrayIdWhileExporting = appendPagesXmlTag(book, projectPrintDir, pages, pagesXml,
				pageNamePrefixWhileExporting, photoTrayInnerXmlWhileExporting, photoTrayMap,
				nextPhotoTrayIdWhileExporting, exportedPhotoInfos, pageWidth, photoCount, savetype, false, false, listener);
		pagesTag.close();

		Page[] jacketPages = null;
		if (pagesToInclude == null)
		{
			// Jacket pages are written only when no page list is given.
			jacketPages = book.getJacketPages();
		}
		StringBuffer jacketPagesXml = null;
		if (jacketPages != null)
		{
			jacketPagesXml = new StringBuffer(2048);
			photoCount = book.getPhotoCountJacketPagesForProgressCounter();
			TagHelper jacketPagesTag = new TagHelper(jacketPagesXml, "JacketPages");

			jacketPagesTag.open();
			nextPhotoTrayIdWhileExporting = appendPagesXmlTag(book, projectPrintDir, jacketPages, jacketPagesXml,
					pageNamePrefixWhileExporting, photoTrayInnerXmlWhileExporting, photoTrayMap,
					nextPhotoTrayIdWhileExporting, exportedPhotoInfos, pageWidth, photoCount, savetype, true, false, listener);
			jacketPagesTag.close();
		}

		Page[] customCoverPages = null;
		if (pagesToInclude != null)
		{
			// only take the custom cover pages when one of them is requested
			for (int i = 0; i < pagesToInclude.length; i++)
			{
				int pageNumber = pagesToInclude[i];
				if (pageNumber == 2001 || pageNumber == 2003)
				{
					customCoverPages = book.getCustomCoverPages();
					break;
				}
			}
		} else
		{
			customCoverPages = book.getCustomCoverPages();
		}
		StringBuffer customCoverPagesXml = null;
		if (customCoverPages != null)
		{
			customCoverPagesXml = new StringBuffer(2048);
			photoCount = book.getPhotoCountCustomCoverPagesForProgressCounter();
			TagHelper customCoverPagesTag = new TagHelper(customCoverPagesXml, "CustomCoverPages");

			customCoverPagesTag.open();
			nextPhotoTrayIdWhileExporting = appendPagesXmlTag(book, projectPrintDir, customCoverPages, customCoverPagesXml,
					pageNamePrefixWhileExporting, photoTrayInnerXmlWhileExporting, photoTrayMap,
					nextPhotoTrayIdWhileExporting, exportedPhotoInfos, pageWidth, photoCount, savetype, false, true, listener);
			customCoverPagesTag.close();
		}

		xmlString.append(pagesXml.toString());
		if (jacketPagesXml != null)
			xmlString.append(jacketPagesXml.toString());
		if (customCoverPagesXml != null)
			xmlString.append(customCoverPagesXml.toString());

		return nextPhotoTrayIdWhileExporting;
	}

	private static void appendDimensionXmlTag(StringBuffer xmlString, Project project) {
		Dimension bookDimension = project.getDimension();
		TagHelper dimensionTag = new TagHelper(xmlString, "DescriptionSize");
		dimensionTag.addAttribute("w", String.valueOf(bookDimension.getWidth()));
		dimensionTag.addAttribute("h", String.valueOf(bookDimension.getHeight()));
		dimensionTag.writeEmpty();
	}

	/**
	 * Appends one Page tag per page into pagesXml, with its metadata, photos,
	 * captions, color and background. Returns the next free photo tray id.
	 */
	private static int appendPagesXmlTag(Book book, String projectPrintDir, Page[] pages, StringBuffer pagesXml,
			String pageNamePrefixWhileExporting, StringBuffer photoTrayInnerXmlWhileExporting,
			HashMap<String, Integer> photoTrayMap, int nextPhotoTrayIdWhileExporting,
			List<ExportedPhotoInfo> exportedPhotoInfos, int pageWidth, int photoCount, SaveType savetype,
			boolean isJacketPages, boolean isCustomCoverPage, ProgressListener listener) throws InterruptedException {
		// Writes one Page element per array entry, numbered from 1 by position in the array, so
		// selected pages are renumbered 1, 2, 3. Each page gets a Metadata element, written even
		// when empty, then its photos decorator, its elements sorted by id, its color and its
		// background. Returns the next free tray id.
		int photoIndex = 0;
		for (int p = 0; p < pages.length; p++) {
			Page page = pages[p];

			Integer id = page.getPageLayoutId();
			// The reserved id is replaced by this book's next user layout id, as
			// appendPageLayoutsXmlTag does for the layout itself.
			if (id == 2147483646) {
				id = book.nextUserPageLayoutId();
			}
			TagHelper pageTag = openPageTag(pagesXml, p + 1, id, page.getAllowedLayouts(),
					page.getPhotosBorder(), page.getShadow(), page.getUUID(), page.isLayoutChangesAllowed());

			TagHelper metadataTag = new TagHelper(pagesXml, "Metadata");
			metadataTag.open();
			appendMetadataInnerXml(page.getMetadata(), pagesXml);
			metadataTag.close();

			PhotoDecorator pagePhotoDecorator = page.getPhotosDecorator();
			if (pagePhotoDecorator != null) {
				appendDecoratorXmlTag(pagesXml, pagePhotoDecorator, "Decorator", false);
			}

			PageElement[] elements = page.getPageElementsSortedByElementID();

			for (PageElement element : elements) {
				if (element instanceof Photo) {
					Photo photo = (Photo) element;
					if (photo.getFile() != null || photo.isClipartMode()) {
						if (listener != null) {
							int progressGroups = listener.getNumberOfProgressGroups();
							int currentProgressGroup = listener.getCurrentProgressGroup();
							photoIndex++;
							// Progress across groups: for group 1 of 2 at photo 3 of 10, the value
							// is 1/2 + 3/10/2 = 0.65.
							double progress = (double) currentProgressGroup / (double) progressGroups + (double) photoIndex
									/ (double) photoCount / progressGroups;
							logger.info("write book - progress " + photoIndex + " of " + photoCount + " group " + currentProgressGroup + " of " + progressGroups);
							listener.progressUpdate(p + 1, pages.length, progress);
						}

						switch (savetype) {
							case save:
								String name = "";
								if (photo.getFile() != null) {
									name = photo.getFile().getName();
								}
								// Clipart photos without a file look up the empty name and may
								// have a null id. Other photos missing from the map are logged and
								// skipped.
								Integer photoTrayId = photoTrayMap.get(name);
								if (photoTrayId == null && !photo.isClipartMode()) {
									logger.error(String.format(
											"!!! photo.getFile() is not NULL, but the photo was not found in the photo tray!!! Skipping this photo... --> photo.getFile().getName():%s ; photo.getFile().getAbsolutePath():%s",
											photo.getFile().getName(), photo.getFile().getAbsolutePath()));
									break;
								}

								savePhoto(photo, photoTrayId, pagesXml);
								break;
							case export:
								try {
									String pageName = getPageNameWhileExporting(pageNamePrefixWhileExporting, isJacketPages,
											isCustomCoverPage, p);
									nextPhotoTrayIdWhileExporting = exportPhoto(projectPrintDir, photo, pageWidth,
											pageName, nextPhotoTrayIdWhileExporting, exportedPhotoInfos,
											photoTrayInnerXmlWhileExporting, pagesXml);
								} catch (OutOfMemoryError outofmem) {
								    if( !Application.isTomcatMode() )
								    {
								    	logger.error("*** OUT OF MEMORY ERROR CATCHED *** - exporting photo in page " + (p + 1),
												outofmem);
								    	JOptionPane.showMessageDialog(null,
														"Out of memory processing page " + (p + 1)
														+ " - please restart your computer and try again.\n\nManque de mÃ©moire lors du traitement de la page "
														+ (p + 1) + " - SVP redÃ©marrez votre ordinateur et essayez de nouveau.");
								    	System.exit(-1);
								    }
								    else
								    {
								    	logger.error("*** OUT OF MEMORY ERROR CATCHED *** - exporting photo in page " + (p + 1),
												outofmem);
								    	throw outofmem;
								    }
								}
								break;
						}
					}
				} else if (element instanceof BasicCaption) {
					// The caption tag comes back open, so export layers can be written inside it
					// before it is closed here.
					TagHelper tagHelper = appendBasicCaptionXmlTag((BasicCaption) element, pagesXml, savetype);
					if (tagHelper != null) {
						BasicCaption caption = (BasicCaption) element;
						CaptionDecorator decorator = caption.getDecorator();
						if (savetype == SaveType.export && decorator != null) {
							String pageName = getPageNameWhileExporting(pageNamePrefixWhileExporting, isJacketPages,
									isCustomCoverPage, p);
							nextPhotoTrayIdWhileExporting = appendCaptionDecoratorXmlTagsWhileExporting(pagesXml,
									projectPrintDir, pageName, nextPhotoTrayIdWhileExporting, exportedPhotoInfos,
									photoTrayInnerXmlWhileExporting, decorator, caption, caption.getPlaceHolder(),
									caption.getBoundingBox(), decorator.getLayersOutputDPI(),
									caption.getPlaceHolderBoundingBox(), caption.getElementId());
						}
						tagHelper.close();
					}
				}
			}

			appendPageColorXmlTag(pagesXml, page.getColor());

			String pageBackground = page.getBackground();
			if (pageBackground != null) {
				Page.ImageBackgroundType backgroundType = page.getBackgroundType();

				int phototrayId = -1;
				// On export, a user background is rendered to a new tray entry named "<page
				// name>-b.jpg". On save, or for other background types, the id comes from
				// photoTrayMap by file name and stays -1 when not found.
				if (savetype == SaveType.export && backgroundType == Page.ImageBackgroundType.USER_IMAGE) {
					String pageName = getPageNameWhileExporting(pageNamePrefixWhileExporting, isJacketPages,
							isCustomCoverPage, p);
					String name = new StringBuffer(pageName).append('-').append("b.jpg").toString();
					phototrayId = nextPhotoTrayIdWhileExporting;
					appendPhotoTrayXmlTag(photoTrayInnerXmlWhileExporting, phototrayId, name, false, savetype);

					Photo bgPhotoElement = BackgroundPhotoUI.getPhotoElementInstance(page.getBackgroundFile(),
							page.isCustomCoverPage(), page.getPageNumber());
					if (page.isBackgroundFlipped()) {
						bgPhotoElement.flip();
					}
					String newpathname = new StringBuffer(projectPrintDir).append(name).toString();
					createUserBackgroundJpegForPrint(bgPhotoElement, newpathname, pageWidth);
					nextPhotoTrayIdWhileExporting++;
				}
				if (phototrayId == -1) {
					Integer trayID = photoTrayMap.get(page.getBackground());
					if (trayID != null) {
						phototrayId = trayID.intValue();
					}
				}
				appendPageBackgroundXmlTag(pagesXml, pageBackground, phototrayId, backgroundType,
						page.isBackgroundFlipped());
			}

			pageTag.close();
		}

		if (listener != null) {
			listener.progressUpdate(pages.length, pages.length, 1.0);
		}

		return nextPhotoTrayIdWhileExporting;
	}

	/**
	 * Builds a unique page name from the prefix by adding 1000 for jacket pages and 2000 for
	 * custom cover pages to the 1-based position. Prefix "page" with jacket index 2 gives
	 * "page1003", and custom cover index 0 gives "page2001".
	 */
	private static String getPageNameWhileExporting(String pageNamePrefixWhileExporting, boolean isJacketPages,
			boolean isCustomCoverPage, int p) {
		int i = 0;
		if (isJacketPages)
			i += 1000;
		else if (isCustomCoverPage) i += 2000;
		i += p + 1;
		String pageName = String.format("%s%d", pageNamePrefixWhileExporting, i);
		return pageName;
	}

	/**
	 * Writes Pagination with every attribute, a missing shadow style written as NONE, and the font
	 * color as a Color child, which must not be null.
	 */
	private static void appendPaginationXmlTag(StringBuffer bookXml, Book book) {
		Book.Pagination pagination = book.getPagination();
		if (pagination != null) {
			TagHelper t = new TagHelper(bookXml, "Pagination");
			EnumPageShadow shadowStyle = EnumPageShadow.NONE;
			if (pagination.getShadowStyle() != null) {
				shadowStyle = pagination.getShadowStyle();
			}

			t.addAttribute("show_on_first_page", String.valueOf(pagination.isShownOnFirstPage()));
			t.addAttribute("font", pagination.getFontName());
			t.addAttribute("font_size", String.valueOf(pagination.getFontSize()));
			t.addAttribute("shadow", shadowStyle.toString());
			t.addAttribute("alignment", String.valueOf(pagination.getAlignment()));
			t.addAttribute("vertalign", String.valueOf(pagination.getVerticalAlignment()));

			t.open();
			appendColorXmlTag(bookXml, pagination.getColor());
			t.close();
		}
	}

	/**
	 * Writes one XML element into a shared StringBuffer. Attributes are collected first and
	 * written, escaped, at open or writeEmpty, so children must be appended after open and close
	 * must be called after them. opened and closed guard against writing the start or end tag
	 * twice.
	 */
	private static class TagHelper {

		private String name;
		private List<String[]> attributes = new ArrayList<String[]>();
		private StringBuffer sb;
		/**
		 * opened becomes true at open or writeEmpty; closed becomes true at close or writeEmpty.
		 */
		private boolean opened = false;
		private boolean closed = false;

		public TagHelper(StringBuffer sb, String name) {
			this.sb = sb;
			this.name = name;
		}

		public void addAttribute(String name, String value) {
			// "12.000" becomes "12", while "12.500" is kept.
			if (value != null && value.endsWith(".000")) { // drop a trailing ".000"
				value = value.substring(0, value.length() - 4);
			}
			attributes.add(new String[] { name, value });
		}

		public void open() {
			open(true);
		}

		/**
		 * open(false) is used before text content, so no newline ends up inside the text.
		 */
		public void open(boolean newline) {
			assert opened == false;
			if (!opened) {
				write(false, newline);
				opened = true;
			}
		}

		/**
		 * Writes "<name ... />" and marks the tag both opened and closed, so a later close does
		 * nothing.
		 */
		public void writeEmpty() {
			assert opened == false && closed == false;
			if (!opened && !closed) {
				write(true, true);
				closed = true;
				opened = true;
			}
		}

		private void write(boolean close, boolean newline) {
			sb.append('<').append(name);
			if (attributes != null) {
				for (String[] attrValue : attributes) {
					sb.append(" ").append(attrValue[0]).append("=\"");
					appendEscapedAttributeValue(sb, attrValue[1]);
					sb.append("\"");
				}
			}
			if (close) {
				sb.append(" /");
			}
			sb.append(">");
			if (newline)
				sb.append("\n");
		}

		/**
		 * Escapes the five XML special characters; a null value is written as the text "null".
		 */
		private static void appendEscapedAttributeValue(StringBuffer sb, String value) {
			if (value == null) {
				sb.append(value);
				return;
			}
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
					case '&': sb.append("&amp;"); break;
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '"': sb.append("&quot;"); break;
					case '\'': sb.append("&apos;"); break;
					default: sb.append(c);
				}
			}
		}

		public void close() {
			assert closed == false;
			if (!closed) {
				sb.append("</").append(name).append('>').append('\n');
				closed = true;
			}
		}

		/**
		 * CDATA and comment markers are written straight into the buffer and do not change the
		 * tag's state.
		 */
		public void openCDATA() {
			sb.append("<![CDATA[");
		}

		public void closeCDATA() {
			sb.append("]]>\n");
		}

		public static void openComment(StringBuffer sb) {
			sb.append("<!-- ");
		}

		public static void closeComment(StringBuffer sb) {
			sb.append(" -->\n");
		}

		private boolean isOpened() {
			return opened;
		}
	}

	/**
	 * Loads a project from a file, using the file's folder to locate tray images. A UTF-8 decoding
	 * failure is logged and shown in a dialog on the Swing event thread; any other failure is
	 * logged. Both return null.
	 */
	public static Project createProjectFromFile(String xmlFilename) {
		try {
			File xmlSourceDir = new File(xmlFilename).getParentFile();
			String xmlstring = getProjectString(xmlFilename);
			if (xmlstring == null) {
				return null;
			}
			return createProject(xmlstring, xmlSourceDir);
		} catch (UTFDataFormatException utfe) {
			// just catching the exception type in order to show proper message
			logger.error(Resource.BUNDLE
					.getString("UTF_XML_READING_EXCEPTION2"), utfe);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(null, Resource.BUNDLE
							.getString("UTF_XML_READING_EXCEPTION2"));
				}
			});
			return null;
		} catch (Exception e) {
			logger.error("Problem parsing book XML file:", e);
			return null;
		}
	}

	/**
	 * Loads only the images the pages use and has no source folder. Being synchronized on the
	 * class, two calls of this method never parse at once. Any failure returns null.
	 */
	public synchronized static Project createProjectFromString(String xmlstring) {
		try {
			if (xmlstring == null) {
				return null;
			}
			return createProject(xmlstring, null, true);
		} catch (Exception e) {
			logger.error("Problem parsing book XML file:", e);
			return null;
		}
	}

	/**
	 * Reads the file as UTF-8 line by line and joins the lines with "\n", so CR LF endings become
	 * LF and a final newline is always added.
	 */
	public static String getProjectString(String xmlFilename)
			throws IOException {

		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(xmlFilename), "UTF-8"));
		StringBuffer sb = new StringBuffer();
		String line;
		while ((line = in.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}
		in.close();

		return sb.toString();
	}

	/**
	 * When the in-memory mode is on, stores xml in the map under the bare file name; otherwise
	 * writes it as UTF-8. On a write failure, the desktop application shows a dialog and exits,
	 * and server mode just returns false.
	 */
	public static boolean writeProjectString(String xmlFilename, String xml) {

		if (Application.isSavingFilesToMemoryMap()) {
			// store the xml in the in-memory text files map, keyed by file name
			String fileName = new File(xmlFilename).getName();
			Map<String, String> textFiles = Application.getInMemoryFiles()
					.getTextFiles();
			textFiles.put(fileName, xml);

		} else {

			// Write the file using UTF-8 as encoding

			try {
				OutputStreamWriter out = new OutputStreamWriter(
						new FileOutputStream(xmlFilename), "UTF-8");
				out.write(xml);
				out.close();

			} catch (Exception e) {
				logger.error("FAILURE saving to disk - <" + xmlFilename
						+ "> - UTF-8 : ", e);
				if (!Application.isTomcatMode()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(null, Resource.BUNDLE
									.getString("PROBLEM_SAVING_PROJECT_IO"));
							System.exit(-1);
						}
					});
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Saves by writing a temporary file, deleting the old project file and renaming the temporary
	 * one over it, so the old file stays until a complete new one exists. After a successful
	 * rename it also writes a backup and the deprecated book file. Returns false without writing
	 * while another save or export runs.
	 */
	public static boolean saveProject(Project project)
			throws InterruptedException {

		// If the project is currently being saved or exported, we just exit
		// the treatment
		if (!BookFactory.savingProject && !BookFactory.exportingProject) {

			// Set before the try, so the finally block clears it on every path out of the save.
			BookFactory.savingProject = true;
			boolean writeSuccess = false;
			try {
				// We write the project in a temporary file. If the operation
				// succeeds, we replace the old file with the new one
				String tempXmlFilePathWhileSaving = Utilities
						.getProjectFileWhileSaving(project.getName());
				writeSuccess = BookFactory.writeProjectFile(project,
						tempXmlFilePathWhileSaving, null);

				if (writeSuccess) {
					File tempProjectFile = new File(
							tempXmlFilePathWhileSaving);
					File projectFileDestination = new File(
							Utilities.getProjectFile(project.getName()));

					if (projectFileDestination.exists()) {
						// If the old file cannot be deleted, the rename is not tried and the save
						// fails.
						if (!projectFileDestination.delete()) {
							writeSuccess = false;
						}

					}

					if (writeSuccess
							&& Utilities.renameFile(tempProjectFile,
									projectFileDestination, 10, 100)) {
						// force backup
						backupBook(project.getName());

						// No problem writing the project file.
						// Now write the deprecated book file which contains a
						// static default content for older versions.

						File deprecatedBookFileDestination = new File(
								Utilities.getDeprecatedBookFile(project
										.getName()));

						// The deprecated file is rewritten each time with fixed content; a failure
						// there is only logged and does not fail the save.
						deprecatedBookFileDestination.delete();

						try {
							FileOutputStream fos = new FileOutputStream(
									deprecatedBookFileDestination);
							OutputStreamWriter out = new OutputStreamWriter(
									fos, "UTF-8");
							out
									.write(BookFactory.DEPRECATED_BOOK_XML_CONTENTS);
							out.close();
						} catch (IOException e) {
							logger.error("", e);
						}

					} else {
						writeSuccess = false;

						if (!Application.isTomcatMode()) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									logger
											.error(Resource.BUNDLE
													.getString("PROBLEM_SAVING_PROJECT_RENAME"));
									JOptionPane
											.showMessageDialog(
													null,
													Resource.BUNDLE
															.getString("PROBLEM_SAVING_PROJECT_RENAME"));
									System.exit(-1);
								}
							});
						}
					}
				}
			} finally {
				BookFactory.savingProject = false;
			}
			return writeSuccess;
		}

		logger
				.error("Exception handled: Already currently saving the project - exit saving method");
		return false;
	}

	public static void backupBook(String projectName) {
		BookFactory.backupBook(projectName, new Date());
	}

	/**
	 * Backups are copies named "<project>__<yyyy-MM-dd>__<HH-mm>__.xml" in the project folder.
	 * First, xml and json backups from other days are moved into one zip named with the current
	 * timestamp and deleted once the zip has closed. Then a new backup is written if no same-day
	 * xml backup remains, or if the newest one is more than BACKUP_INTERVAL_MINUTES old. The
	 * public overload passes the current time.
	 */
	static void backupBook(String projectName, Date now) {

		String projectHomeDir = Utilities.getProjectHomeDir(projectName);

		boolean shouldCreateFirstBackupToday = true;

		File projectFile = new File(Utilities
				.getExistingProjectFile(projectName));
		String bareFilename = FileUtilities.getBaseName(projectFile);

		SimpleDateFormat format = new SimpleDateFormat(
				"__yyyy-MM-dd__HH-mm__");
		String nowText = format.format(now);

		String projectBackupFilename = String.format("%s%s.xml", bareFilename,
				nowText);

		try {

			Pattern regex = Pattern
					.compile("__(\\d\\d\\d\\d-\\d\\d-\\d\\d)__(\\d\\d)-(\\d\\d)");
			Matcher matcher = regex.matcher(nowText);

			// The pattern always matches nowText, which the date format has just produced.
			matcher.find();
			String date = matcher.group(1);

			File homeDirectory = new File(projectHomeDir);

			if (!homeDirectory.exists()) {
				logger.error("backup to disk - Invalid home directory");
				return;
			}

			String[] xmlBackupFiles = homeDirectory.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith("__.xml") || name.endsWith("__.json");
				}
			});

			ArrayList<File> filesAddedToZip = new ArrayList<File>();

			if (xmlBackupFiles.length > 0) {

				ZipOutputStream zos = null;

				try {

					// backups from earlier days are moved into a zip archive
					for (String fileName : xmlBackupFiles) {

						matcher = regex.matcher(fileName);
						matcher.find();
						String fileDate = matcher.group(1);

						// Any error while zipping, such as a backup name the pattern cannot match,
						// closes the zip and deletes none of the originals.
						if (!fileDate.equals(date)) {

							if (zos == null) {
								BufferedOutputStream fos = new BufferedOutputStream(
										new FileOutputStream(
												projectHomeDir
														+ String
																.format(
																		"%s%s.zip",
																		bareFilename,
																		nowText)));
								zos = new ZipOutputStream(fos);
							}

							ZipEntry ze = new ZipEntry(fileName);
							zos.putNextEntry(ze);
							File fileToZip = new File(projectHomeDir, fileName);
							BufferedInputStream is = new BufferedInputStream(
									new FileInputStream(fileToZip));
							try {

							// compress it
							int i;
							while ((i = is.read()) != -1) {
								zos.write(i);
							}

							zos.closeEntry();
							} finally {
								is.close();
							}
							filesAddedToZip.add(fileToZip);
						}
					}

				} catch (Exception e) {
					logger.error("backup to disk - <" + projectBackupFilename
							+ "> failed. Error writing to Zip file: ", e);
					if (zos != null) {
						try {
							zos.close();
						} catch (Exception ce) {
							logger.error("", ce);
						}
					}
					zos = null;
				}

				if (zos != null) {
					try {
						zos.close();

						for (File file : filesAddedToZip) {
							file.delete();
						}
					} catch (Exception e) {
						logger.error("backup to disk - <"
								+ projectBackupFilename + "> failed", e);
					}
				}

				String[] xmlBackupFilesAfterZip = homeDirectory
						.list(new FilenameFilter() {
							public boolean accept(File dir, String name) {
								return name.endsWith("__.xml");
							}
						});

				if (xmlBackupFilesAfterZip.length > 0) {

					shouldCreateFirstBackupToday = false;

					// Sorting by name puts the backups in time order, because the timestamp fields
					// are fixed-width and zero-padded.
					Arrays.sort(xmlBackupFilesAfterZip);

					matcher = regex
							.matcher(xmlBackupFilesAfterZip[xmlBackupFilesAfterZip.length - 1]);
					matcher.find();
					int hours = Integer.parseInt(matcher.group(2));
					int minutes = Integer.parseInt(matcher.group(3));
					int latestFileInMinutes = hours * 60 + minutes;

					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(now);
					int nowInMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60
							+ cal.get(Calendar.MINUTE);

					// Minutes since midnight are compared: newest at 14:50 and now 14:56 gives 6 >
					// 5, so a backup is written.
					if (nowInMinutes - latestFileInMinutes > BACKUP_INTERVAL_MINUTES) {
						writeBackupFiles(projectHomeDir, projectBackupFilename,
								nowText);
					}
				}
			}

		} catch (Exception e) {
			logger.error("backup to disk - <" + projectBackupFilename
					+ "> failed: ", e);
		}

		if (shouldCreateFirstBackupToday) {
			writeBackupFiles(projectHomeDir, projectBackupFilename, nowText);
		}
	}

	/**
	 * Copies project.xml and, when present, calendar.json into timestamped backup files; failures
	 * are only logged.
	 */
	private static void writeBackupFiles(String projectHomeDir,
			String projectBackupFilename, String nowText) {
		try {
			Utilities.copyFile(new File(projectHomeDir + "project.xml"),
					new File(projectHomeDir + projectBackupFilename));

			File calendarProjectFile = new File(projectHomeDir + "calendar.json");
			if (calendarProjectFile.exists()) {

				String calendarJsonBackupFilename = String.format("%s%s.json",
						"calendar", nowText);

				Utilities.copyFile(calendarProjectFile,
						new File(projectHomeDir + calendarJsonBackupFilename));
			}

		} catch (Exception e) {
			logger.error("backup to disk - <" + projectBackupFilename
					+ "> failed", e);
		}
	}

	/**
	 * Marks an export as running so that saveProject holds off, optionally updates background
	 * usage ratings (errors only logged), empties the print folder when writing to disk, and
	 * writes the print files for the selected books.
	 */
	public static boolean exportProjectForPrint(Project project,
			List<Book> selectedBooks, String email, boolean updateRatings,
			int[] pagesToInclude, String projectType, ProgressListener listener)
			throws InterruptedException {

		BookFactory.exportingProject = true;

		try {
			if (updateRatings) {
				try {
					BackgroundsRatings
							.incrementUsageCountsFromProjectAndSyncWithWS(project);
				} catch (Exception e) {
					logger.error("", e);
				}
			}

			if (!Application.isSavingFilesToMemoryMap()) {
				ProjectManager.makeSurePrintFolderExist(project.getName());
				File printDir = new File(Utilities.getProjectPrintDir(project
						.getName()));
				Utilities.deleteFolderContent(printDir, false);
			}

			String xmlFilename = Utilities.getProjectPrintBookFile(project
					.getName());

			return writeProjectPrintFiles(project, selectedBooks, xmlFilename,
					email, pagesToInclude, projectType, listener);

		} finally {
			BookFactory.exportingProject = false;
		}
	}

	public static Project createProject(String xmlstring, File xmlSourceDir) {
		return BookFactory.createProject(xmlstring, xmlSourceDir, false);
	}

	/**
	 * Parses a project XML string. A Project root is read in the order Type, DescriptionSize,
	 * Metadata, PhotoTray, PageLayouts, then the base Book and CustomizedBooks; a Book root goes
	 * to parseOldBookNode. Every exception is logged. One thrown before the Project exists gives
	 * null; one thrown later returns the partly built project.
	 */
	public static Project createProject(String xmlstring, File xmlSourceDir,
			boolean loadOnlyUsedImages) {

		Project project = null;

		try {
			SmallXMLParser XMLParser = new SmallXMLParser(xmlstring);
			// parse the XML stream
			Node rootNode = XMLParser.getRootNode();

			if (rootNode.getName().equals("Project")) {

				if (xmlSourceDir != null) {
					logger.info("Creating book <" + xmlSourceDir.getName()
							+ ">");
				} else {
					logger.info("Creating book from xml and images in memory");
				}

				// get some book level information
				String projectName = rootNode.getAttributeValue("name");
				String version = rootNode.getAttributeValue("version");

				// parse project type
				Node projectTypeNode = rootNode.getNode("Type");
				Project.Type projectType = parseProjectTypeNode(projectTypeNode);

				// read the book (pages/photo descriptions) size
				Node descriptionSizeNode = rootNode.getNode("DescriptionSize");
				int descriptionWidth = 0;
				int descriptionHeight = 0;
				try {
					descriptionWidth = Integer.parseInt(descriptionSizeNode
							.getAttributeValue("w"));
					descriptionHeight = Integer.parseInt(descriptionSizeNode
							.getAttributeValue("h"));
				} catch (Exception e) {
					throw new XmlParseException(
							"Invalid book xml: problem with <DescriptionSize>; "
									+ e.toString());
				}

				// Parse the book Metadata
				Map<String, String> metadata = BookFactory
						.parseMetadataNode(rootNode);
				// =====================================================================================
				// parse phototray
				// =====================================================================================
				PhotoTray photoTray = null;
				photoTray = parsePhotoTrayNode(rootNode, projectName,
						xmlSourceDir, loadOnlyUsedImages);

				// =====================================================================================
				// Parse Layouts
				// =====================================================================================
				Node pageLayoutsNode = rootNode.getNode("PageLayouts");
				PageLayout[] pagelayouts = null;

				if (pageLayoutsNode != null) {
					pagelayouts = parsePageLayoutsNode(pageLayoutsNode,
							descriptionWidth, descriptionHeight);
				} else {

					pageLayoutsNode = recoverPageLayoutsNodeFromPinppl();

					if (pageLayoutsNode == null) {

						throw new XmlParseException(
								"Invalid book xml: no <PageLayouts> node under <Book> node - "
										+ "tried to recover but also failed");

					} else {

						pagelayouts = parsePageLayoutsNode(pageLayoutsNode,
								descriptionWidth, descriptionHeight);
					}
				}

				project = new Project(projectType, projectName, version,
						photoTray, pagelayouts, descriptionWidth,
						descriptionHeight, metadata);

				Node baseBookNode = rootNode.getNode("Book");

				if (baseBookNode != null) {
					Book book = parseBookNode(baseBookNode, project);
					project.setBaseBook(book);
				}

				Node customizedBooksNode = rootNode.getNode("CustomizedBooks");
				if (customizedBooksNode != null) {

					for (Node node : customizedBooksNode.getChildNodesList()) {

						if (node != null && node.getName().equals("Book")) {
							Book book = parseBookNode(node, project);
							project.addBook(book);
						}
					}
				}
			} else if (rootNode.getName().equals("Book")) {
				// No Project top level node: assume this is an old book file
				project = parseOldBookNode(rootNode, xmlSourceDir,
						loadOnlyUsedImages);

			} else {
				throw new XmlParseException(
						"Invalid book xml string: can't find <Project> node at root level");
			}

			// Images whose tray entry failed are listed in one dialog, each line with the page
			// number from getPageNoForImagesFromNode, or -1 when no page is found.
			if (phototrayParsingProblemIdList != null) {
				final StringBuilder msgBuilder = new StringBuilder();

				for (Integer integer : phototrayParsingProblemIdList) {
					int id = integer.intValue();
					int pageno = getPageNoForImagesFromNode(rootNode
							.getNode("Pages"), id);

					msgBuilder.append(
							Resource.BUNDLE.getString(
									"PROBLEM_OPENING_PROJECT_IMAGE").replace(
									"__PAGENO__", Integer.toString(pageno)))
							.append("\n");
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(null, msgBuilder);
					}
				});
			}

			XMLParser = null;

		}
		// Unexpected errors.
		catch (Exception e) {
			logger.error("Problem parsing book XML string:", e);
		}

		return project;
	}

	/**
	 * A missing Type node gives the default type. An unknown name makes TypeNames.valueOf throw
	 * IllegalArgumentException, which createProject catches.
	 */
	private static Project.Type parseProjectTypeNode(Node node) {

		Project.Type projectType;
		if (node != null) {
			String typeNameString = node.getAttributeValue("name");
			Project.Type.TypeNames typeName = Project.Type.TypeNames
					.valueOf(typeNameString);
			String projectTemplate = node.getNodeValue("ProjectTemplate");
			projectType = new Project.Type(typeName, projectTemplate);
		} else {
			projectType = new Project.Type();
		}
		return projectType;
	}

	/**
	 * Creates a new page for a layout: one empty element per placeholder through createDropIn, and
	 * the page class chosen from part and customCoverPart as in parsePageNode. The placeholders
	 * are then assigned and each element's page is set.
	 */
	public static Page createPage(PageLayout pageLayout, int width, int height,
			Color pageColor, int[] layoutsAllowed, String pageBackground,
			Page.ImageBackgroundType pageBackgroundType,
			EnumBorder photosBorder, PhotoDecorator photoDecorator,
			EnumPageShadow shadowStyle, Jacket.Part part, CustomCover.Part customCoverPart,
			UUID uuid, Map<String, String> metadata,
			boolean layoutChangesAllowed, boolean pageBackgroundFlipped) {

		// =====================================================================================
		// create the page and fill all pageElements (holders + photos...)
		// =====================================================================================
		final List<PlaceHolder> placeHolders = pageLayout.getPlaceHolders();
		final ArrayList<PageElement> pageElements = new ArrayList<PageElement>(
				placeHolders.size());

		for (PlaceHolder placeHolder : placeHolders) {
			pageElements.add(BookFactory.createDropIn(placeHolder));
		}

		Page page;

		if (part != null) {
		    page = new JacketPage(pageLayout.getId().intValue(),
		            pageElements, width, height, pageColor,
		            layoutsAllowed, pageBackground, pageBackgroundType,
		            photosBorder, photoDecorator, shadowStyle, part, uuid,
		            metadata, layoutChangesAllowed);
		} else if (customCoverPart != null) {
		    page = new CustomCoverPage(pageLayout.getId().intValue(),
                    pageElements, width, height, pageColor,
                    layoutsAllowed, pageBackground, pageBackgroundType,
                    photosBorder, photoDecorator, shadowStyle, customCoverPart, uuid,
                    metadata, layoutChangesAllowed);
		} else {
	        page = new Page(pageLayout.getId().intValue(), pageElements,
	                width, height, pageColor, layoutsAllowed,
	                pageBackground, pageBackgroundType, photosBorder,
	                photoDecorator, shadowStyle, uuid, metadata,
	                layoutChangesAllowed);
		}

		page.setBackgroundFlipped(pageBackgroundFlipped);

		page.assignPlaceHoldersToPageElements(pageLayout);

		for (PageElement pageElement : pageElements) {

			pageElement.setPage(page);
		}

		return page;
	}

	/**
	 * Photo holders get a Photo with no file and caption holders an empty BasicCaption; any other
	 * placeholder type throws RuntimeException.
	 */
	public static PageElement createDropIn(PlaceHolder placeHolder) {

		// Book factory only creates Photos and BasicCaptions
		if (placeHolder instanceof PhotoHolder) {
			return new Photo(placeHolder, null);
		} else if (placeHolder instanceof CaptionHolder) {
			return new BasicCaption(placeHolder);
		} else {
			throw new RuntimeException(
					"createDropIn - Unknown place holder: "
							+ placeHolder.toString());
		}
	}

	/**
	 * Returns the text of the zip's first entry, read into a buffer the size of that entry, or
	 * null when the zip cannot be opened or read. The zip is closed whenever it was opened.
	 */
	public static String getPageLayoutsZip(File templateZipFile) {

		String xmlstring = null;
		ZipFile zipFile = null;

		try {
			zipFile = new ZipFile(templateZipFile);

			// Only the first entry is read, and its declared size limits how much text is taken.
			ZipEntry entry = (ZipEntry) zipFile.entries().nextElement();
			int filesize = (int) entry.getSize();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					zipFile.getInputStream(entry)));

			char[] fileCharArray = new char[filesize];
			int total = 0;
			int n;
			while (total < filesize && (n = reader.read(fileCharArray, total, filesize - total)) > 0) {
				total += n;
			}

			xmlstring = new StringBuffer(total + 256).append(
					fileCharArray, 0, total).toString();

		} catch (IOException e) {
			logger.error("", e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}

		return xmlstring;
	}

	//
	// Minimal valid book content written next to the project file so that
	// older versions of the application show a message asking to upgrade.
	//
	private static String DEPRECATED_BOOK_XML_CONTENTS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<Book name=\"deprecated\" version=\"1000000\">"
            + "\n"
            + "<DescriptionSize w=\"792\" h=\"612\" />"
            + "\n"
            + "<PhotoTray>"
            + "\n"
            + "</PhotoTray>"
            + "\n<Pages>"
            + "\n"
            + "<Page number=\"1\" layoutid=\"200000\" layouts_allowed=\"1000,1002,1,13000\">"
            + "\n"
            + "<BasicCaption id=\"2\" name=\"Liberation Sans\" size=\"14\" alignment=\"0\" vertalign=\"center\">"
            + "\n"
            + "<Text>This project has been created by a more recent version of BookDesigner.\n\nPlease install the latest version of BookDesigner to read this project.\n\n------------------------------------------------\n\nCe projet a \u00c3\u00a9t\u00c3\u00a9 cr\u00c3\u00a9\u00c3\u00a9 avec une version plus r\u00c3\u00a9cente de BookDesigner.\n\nSVP t\u00c3\u00a9l\u00c3\u00a9chargez la nouvelle version de BookDesigner pour ouvrir ce projet.</Text>"
            + "\n"
            + "<Line y=\"0.0\" h=\"15.0\">This project has been created by a </Line>"
            + "\n"
            + "<Line y=\"15.0\" h=\"15.0\">more recent version of BookDesigner.</Line>"
            + "\n"
            + "<Line y=\"45.0\" h=\"15.0\">Please install the latest version of </Line>"
            + "\n"
            + "<Line y=\"60.0\" h=\"15.0\">BookDesigner to read this project.</Line>"
            + "\n"
            + "<Line y=\"90.0\" h=\"15.0\">------------------------------------------------</Line>"
            + "\n"
            + "<Line y=\"120.0\" h=\"15.0\">Ce projet a \u00c3\u00a9t\u00c3\u00a9 cr\u00c3\u00a9\u00c3\u00a9 avec une version </Line>"
            + "\n"
            + "<Line y=\"135.0\" h=\"15.0\">plus r\u00c3\u00a9cente de BookDesigner.</Line>"
            + "\n"
            + "<Line y=\"165.0\" h=\"15.0\">SVP t\u00c3\u00a9l\u00c3\u00a9chargez la nouvelle version de </Line>"
            + "\n"
            + "<Line y=\"180.0\" h=\"15.0\">BookDesigner pour ouvrir ce projet.</Line>"
            + "\n" + "</BasicCaption>" + "\n" + "</Page>" + "\n"
            + "</Pages>" + "\n" + "<PageLayouts>" + "\n"
            + "<PL id=\"200000\" type=\"jacket_friendly\" location=\"jacket_front_back\" name=\"default_jacket_back\">"
            + "\n"
            + "<CaptionHolder id=\"2\" aligntop=\"false\">"
            + "\n"
            + "<BB x=\"284.022\" y=\"171.067\" w=\"260.214\" h=\"239.090\" />"
            + "\n" + "</CaptionHolder>" + "\n" + "</PL>" + "\n"
            + "<PL id=\"-1\">" + "\n" + "</PL>" + "\n" + "</PageLayouts>"
            + "\n" + "</Book>";

}
