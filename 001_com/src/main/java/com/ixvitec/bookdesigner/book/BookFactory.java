package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;
import com.room4me.xml.Node;
import com.room4me.xml.SmallXMLParser;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import org.apache.log4j.Logger;

/**
 * BookFactory is an abstract class that parses a Book XML file.
 * 
 * @see Book
 */
public abstract class BookFactory {
    private static final Logger logger = Log.getLogger();

    // ================================================================================================================
    // Constants

    /**
     * the full-bleed bounding box for page layout 1002, used for free-style books
     */
    private static final BoundingBox PAGE_LAYOUT_1002_FULL_BLEED_FIX_FOR_FREE_STYLE = new BoundingBox(-12.0, 0.0,
            817.0 - 1.0, 613.0 - 1.0);

    /**
     * File name of the page layouts template in the app data directory, read when an old book file
     * has no PageLayouts node.
     */
    public static final String PAGE_LAYOUTS_TEMPLATE_ZIP_FILENAME = "pinppl.dat";

    public static final String SPINE_IMAGE_FILENAME = "spine.jpg";
    public static final int SPINE_PRINT_IMAGE_WIDTH = 266;
    public static final int SPINE_PRINT_IMAGE_HEIGHT = 5100;

    private static final int BACKUP_INTERVAL_MINUTES = 5;

    // BOOK FILE NODES

    public static final String PROJECT_NODE = "Project";
    /**
     * Element names of the project file, which holds the project type, its template, the books and
     * the photo tray.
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
     * These names are matched against saved files, so changing any string breaks reading files
     * already written with the old name.
     */
    public static final String PAGE_LAYOUT_NODE = "PL";
    public static final String PHOTO_HOLDER_NODE = "PH";
    public static final String CAPTION_HOLDER_NODE = "CaptionHolder";

    // PAGES NODES

    public static final String PAGES_NODE = "Pages";
    public static final String JACKET_PAGES_NODE = "JacketPages";
    public static final String CUSTOM_COVER_PAGES_NODE = "CustomCoverPages";

    public static final String PAGE_NODE = "Page";
    public static final String PHOTO_NODE = "Photo";
    public static final String BASIC_CAPTION_NODE = "BasicCaption";
    public static final String PAGINATION_NODE = "Pagination";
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
    public static final String CROP_ZOOM_DATA_NODE = "CropZoomData";
    public static final String IMAGE_PROCESSING_DATA_NODE = "ImageProcessingData";
    public static final String FLIP_NODE = "Flip";
    public static final String DECORATOR_NODE = "Decorator";
    public static final String TITLE_DECORATOR_NODE = "TitleDecorator";
    public static final String MASK_NODE = "Mask";
    public static final String UNDERLAY_NODE = "Underlay";
    public static final String TEXT_IMAGE_NODE = "TextImage";
    public static final String OVERLAY_NODE = "Overlay";
    public static final String TITLE_UNDERLAY_NODE = "TitleUnderlay";
    public static final String TITLE_OVERLAY_NODE = "TitleOverlay";
    public static final String DECORATOR_CONSTRAINED_BB_NODE = "DecoratorConstrainedBB";

    // BOOK FILE ATTRIBUTE NAMES

    public static final String ID_ATTRIBUTE = "id";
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
    public static final String ORIENTATION_ATTRIBUTE = "o";
    public static final String FULL_BLEED_ATTRIBUTE = "full_bleed";
    public static final String CROSSPAGE_ATTRIBUTE = "crosspage";
    public static final String ENCODING_ATTRIBUTE = "encoding";
    public static final String ALIGN_ON_TOP_ATTRIBUTE = "aligntop";
    public static final String VERTICAL_TEXT_ATTRIBUTE = "vertical";
    public static final String IS_ON_JACKET_SPINE_ATTRIBUTE = "on_jacket_spine";
    public static final String HIDDEN_ATTRIBUTE = "hidden";
    public static final String SAVE_EVEN_IF_EMPTY_ATTRIBUTE = "save_even_if_empty";
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String NUMBER_ATTRIBUTE = "number";
    public static final String LAYOUT_ID_ATTRIBUTE = "layoutid";
    public static final String LAYOUT_SIDE_ATTRIBUTE = "side";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String LAYOUT_TYPE_LOCATION_ATTRIBUTE = "location";
    public static final String LAYOUT_PAIR_ATTRIBUTE = "pair_layout_id";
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
    public static final String OFFSET_X_ATTRIBUTE = "offset_x";
    public static final String OFFSET_Y_ATTRIBUTE = "offset_y";
    public static final String PAGINATION_ON_FIRST_PAGE_ATTRIBUTE = "show_on_first_page";
    public static final String PAGINATION_FONT_ATTRIBUTE = "font";
    public static final String PAGINATION_FONT_SIZE_ATTRIBUTE = "font_size";
    /**
     * Same attribute string as ALIGNMENT_ATTRIBUTE, and the two constants below likewise match
     * VERT_ALIGNMENT_ATTRIBUTE and SHADOW_ATTRIBUTE. Changing one alone makes pagination read a
     * different attribute than other nodes use.
     */
    public static final String PAGINATION_ALIGNMENT_ATTRIBUTE = "alignment";
    public static final String PAGINATION_VERT_ALIGNMENT_ATTRIBUTE = "vertalign";
    public static final String PAGINATION_SHADOW_ATTRIBUTE = "shadow";
    public static final String METADATA_KEY_ATTRIBUTE = "key";

    public enum SaveType {
        save,
        export
    }

    /**
     * Static flags are shared by every caller in the process, not held per project.
     */
    private static boolean savingProject = false;
    private static boolean exportingProject = false;
    private static ArrayList<Integer> phototrayParsingProblemIdList = null;

    // ================================================================================================================
    // Parsing Methods

    private static Book parseBookNode(Node node, Project project) {
        Book.Pagination pagination = null;
        Page[] pages = null;
        JacketPage[] jacketPages = null;
        String coverId;
        boolean jacketStatus = false;
        CustomCoverPage[] customCoverPages = null;
        boolean customCoverStatus = false;

        String name = node.getAttributeValue(BookFactory.NAME_ATTRIBUTE);
        coverId = node.getAttributeValue(BookFactory.COVER_ATTRIBUTE);
        String jacketStatusStr = node.getAttributeValue(BookFactory.JACKET_ATTRIBUTE);
        // A missing attribute leaves the flag false, and any value other than "true"
        // (case-insensitive) also yields false.
        if (jacketStatusStr != null) {
            jacketStatus = Boolean.parseBoolean(jacketStatusStr);
        }
        String customCoverStatusStr = node.getAttributeValue(BookFactory.CUSTOM_COVER_ATTRIBUTE);
        if (customCoverStatusStr != null) {
            customCoverStatus = Boolean.parseBoolean(customCoverStatusStr);
        }

        // pagination
        Node paginationNode = node.getNode(BookFactory.PAGINATION_NODE);
        if (paginationNode != null) {
            // Any error inside the pagination node is rethrown as XmlParseException, so one bad
            // attribute rejects the whole book. For example, font_size="12pt" fails the base-10
            // parse.
            try {
                // A missing show_on_first_page parses as false, since Boolean.parseBoolean returns
                // true only for "true" in any case.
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
                // Defaults when attributes are absent: font size 12, alignment -1, no vertical
                // alignment, and no shadow. The font color defaults to black and the font name to
                // Liberation Sans.
                int fontSize = (fontSizeAttr != null) ? Integer.parseInt(fontSizeAttr, 10) : 12;
                String alignmentAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_ALIGNMENT_ATTRIBUTE);
                int alignment = (alignmentAttr != null) ? Integer.parseInt(alignmentAttr, 10) : -1;
                String vertAlignmentAttr = paginationNode.getAttributeValue(BookFactory.PAGINATION_VERT_ALIGNMENT_ATTRIBUTE);
                EnumVertAlignment vertAlignment = (vertAlignmentAttr != null) ? EnumVertAlignment.get(vertAlignmentAttr)
                        : null;
                EnumPageShadow shadowStyle = EnumPageShadow.NONE;
                // Only a non-null result from EnumPageShadow.get replaces NONE, so an unrecognised
                // shadow value keeps NONE.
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

        // Pages are parsed against the project's dimensions, so the project must already have its
        // size when a Book node is read.
        Dimension dimension = project.getDimension();
        int width = dimension.getWidth();
        int height = dimension.getHeight();

        Node pagesNode = node.getNode(BookFactory.PAGES_NODE);
        // Jacket and custom cover pages are read only when a Pages node exists. Without Pages the
        // whole node is rejected, even if those other sections are present.
        if (pagesNode != null) {
            pages = parsePagesNode(pagesNode, width, height, project.getPhotoTray());
            Node jacketPagesNode = node.getNode(BookFactory.JACKET_PAGES_NODE);
            if (jacketPagesNode != null) {
                jacketPages = parseJacketPagesNode(jacketPagesNode, width, height, project.getPhotoTray());
            }
            Node customCoverPagesNode = node.getNode(BookFactory.CUSTOM_COVER_PAGES_NODE);
            if (customCoverPagesNode != null) {
                customCoverPages = parseCustomCoverPagesNode(customCoverPagesNode, width, height,
                        project.getPhotoTray());
            }

            Book book = new Book(project, pagination, pages, jacketPages, customCoverPages, coverId, jacketStatus,
                    customCoverStatus);
            // The customization name may be null when the name attribute is absent.
            book.setCustomizationName(name);
            return book;
        }
        throw new XmlParseException("Invalid book xml: no <" + BookFactory.PAGES_NODE
                + "> node under <" + BookFactory.BOOK_NODE + "> node");
    }

    /**
     * Reads the older format, where photo tray, page layouts and pages all sit under one Book
     * node, and builds a whole Project from it.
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
        // Only the jacket flag is read from old files. The custom-cover status stays false here
        // even when CustomCoverPages are present.
        boolean customCoverStatus = false;

        String bookname = node.getAttributeValue(BookFactory.NAME_ATTRIBUTE);
        // A source directory's own name overrides the name attribute, unless that name ends in
        // ".xml". So when a file rather than a directory is passed, the stored name is kept.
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

        Node descriptionSizeNode = node.getNode(BookFactory.DESCRIPTION_SIZE_NODE);
        // A missing DescriptionSize node also lands in this catch, because reading an attribute
        // from a null node throws. So do absent or non-numeric w/h values, since Integer.parseInt
        // rejects null and non-decimal text. All of these are rethrown as XmlParseException, so
        // old files without a valid description size cannot be loaded at all.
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
        // The photo tray must be parsed before the pages, because every page parser below receives
        // it to resolve its photos.
        photoTray = parsePhotoTrayNode(node, bookname, xmlSourceDir, loadOnlyUsedImages);

        Node pageLayoutsNode = node.getNode(BookFactory.PAGE_LAYOUTS_NODE);
        if (pageLayoutsNode != null) {
            pagelayouts = parsePageLayoutsNode(pageLayoutsNode, descriptionWidth, descriptionHeight);
        } else {
            // Old files may lack PageLayouts. In that case the root node parsed from the template
            // file in the app data directory is used in its place. Only when that also fails does
            // loading stop with an error.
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

            // Old book files carry no project type, so a default Type is created. The description
            // size stands in for the project's width and height.
            Project.Type projectType = new Project.Type();
            Project project = new Project(projectType, bookname, fileversion, photoTray, pagelayouts, descriptionWidth,
                    descriptionHeight, null);

            // The book needs the project in its constructor, and the project then gets the book as
            // its base book. This two-step link is why the project is built first.
            Book book = new Book(project, pagination, pages, jacketPages, customCoverPages, coverId, jacketStatus,
                    customCoverStatus);
            project.setBaseBook(book);

            return project;
        }
        throw new XmlParseException("Invalid book xml: no <" + BookFactory.PAGES_NODE
                + "> node under <" + BookFactory.BOOK_NODE + "> node");
    }

    private static Node recoverPageLayoutsNodeFromPinppl() {
        try {
            File pinpplApp = new File(Utilities.getSoftwareAppDataDir(), PAGE_LAYOUTS_TEMPLATE_ZIP_FILENAME);
            String pinpplAppStr = getPageLayoutsZip(pinpplApp);

            SmallXMLParser XMLParser = new SmallXMLParser(pinpplAppStr);
            return XMLParser.getRootNode();
        } catch (Exception e) {
            // Any failure while reading or parsing the template file is logged and turned into
            // null, so the caller reports the combined error.
            logger.error("", e);
            return null;
        }
    }

    /**
     * Returns null both for known non-element children, without logging, and for unknown names,
     * with an error logged. Callers must skip null results. Metadata is silent here, but
     * TitleDecorator is not, so it is logged as unsupported.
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
     * Same null contract as createPageElement, but over a different set of silent names.
     * TitleDecorator is silent here, while Background and Metadata are logged as unsupported.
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

}
