/*
 * Holds the default English user-interface text as a java.util ListResourceBundle. Every public
 * String constant but one has its own name as its value, and that value is the lookup key. The
 * private contents table pairs those keys with message, label, tooltip and dialog-title text.
 * Callers read strings through the shared BUNDLE field, which is loaded under this class's own
 * base name, so the standard ResourceBundle lookup prefers a locale-specific bundle with that base
 * name when one exists and otherwise uses this class. Many texts carry literal __NAME__ tokens or
 * %s and %d format specifiers, which callers must fill in after the lookup.
 */
package com.ixvitec.bookdesigner.resources;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * No constructor is declared, so the implicit public no-argument one is what
 * ResourceBundle.getBundle calls when it instantiates this class by name; adding only a
 * constructor with parameters would make loading fail. In the standard lookup chain,
 * locale-specific bundles with this base name get this class as their parent, so any key they omit
 * falls back to the English text here. When this class is itself the bundle found, a key with no
 * row in contents makes getString throw MissingResourceException.
 */
public class Resource extends ListResourceBundle
{
	/**
	 * Resolved once, while the class initializes, for whatever default locale the JVM has at that
	 * moment; the field is final, so a later Locale.setDefault call never reaches it and a
	 * language change only shows through this field in a new JVM. Because the base name is this
	 * very class, getBundle can construct a Resource while Resource's static initializer is still
	 * running. Static fields are set in textual order, so contents is assigned after this line
	 * runs.
	 */
	public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.ixvitec.bookdesigner.resources.Resource");

	/**
	 * The string value, not the Java identifier, is the key. The same string must appear as a key
	 * in contents and in any locale bundle with this base name. Renaming only the identifier is
	 * harmless because the table below refers to the constants and not to literals. Changing the
	 * value means every other bundle has to be rekeyed, or lookups for it miss.
	 */
	public static final String NOT_ENOUGH_MEM_TO_START_APP = "NOT_ENOUGH_MEM_TO_START_APP";

	/**
	 * Both option labels in the table end in "...", so the text already carries its own ellipsis
	 * and callers need not add one.
	 */
	public static final String ABOUT_RECOVERY_TOOL_OPTION = "ABOUT_RECOVERY_TOOL_OPTION";
	public static final String ABOUT_SUPPORT_UPLOAD_OPTION = "ABOUT_SUPPORT_UPLOAD_OPTION";

	/**
	 * Two texts are incomplete on their own. The text for this key ends with a colon and the one
	 * for PROBLEM_DELETING_FILES ends with ": ". Each reads as a sentence only when the caller
	 * appends a directory or a file list after the text it looks up; the bundle appends nothing.
	 */
	public static final String NO_WRITE_PERMISSION_PROJECT_DIR = "NO_WRITE_PERMISSION_PROJECT_DIR";
	public static final String INSTALLATION_PROBLEM = "INSTALLATION_PROBLEM";
	/**
	 * The texts for this key and FONT_INSTALLED_RESTART hold embedded \n breaks. They come out of
	 * the bundle as multi-line strings, and whatever shows them decides how those newlines are
	 * rendered.
	 */
	public static final String BOOK_VERSION_TOO_RECENT = "BOOK_VERSION_TOO_RECENT";
	public static final String FONT_INSTALLED_RESTART = "FONT_INSTALLED_RESTART";
	public static final String PROBLEM_DELETING_FILES = "PROBLEM_DELETING_FILES";
	public static final String INVALID_IMPORT_FILE = "INVALID_IMPORT_FILE";
	/**
	 * IMPORT_OVERWRITE_MSG and IMPORT_OVERWRITE_TITLE form a message and title pair for one
	 * confirmation. The message ends with a yes/no question, so it suits a dialog that offers both
	 * choices.
	 */
	public static final String IMPORT_OVERWRITE_MSG = "IMPORT_OVERWRITE_MSG";
	public static final String IMPORT_OVERWRITE_TITLE = "IMPORT_OVERWRITE_TITLE";
	public static final String IMPORT_DONE_EXIT_MSG = "IMPORT_DONE_EXIT_MSG";
	/**
	 * The success text ends with the literal token __PATH__ on its own line. It stays in the
	 * string until a caller replaces it. For example, replacing it with "backup.zip" makes the
	 * last line read "backup.zip". The error text for EXPORT_ERROR_MSG ends with a trailing \n.
	 */
	public static final String EXPORT_SUCCESS_MSG = "EXPORT_SUCCESS_MSG";
	public static final String EXPORT_ERROR_MSG = "EXPORT_ERROR_MSG";
	/**
	 * These texts state fixed rules as plain prose: jpeg only, sRGB and not CMYK, at least 800x600
	 * pixels or a 300 dpi scan, and at most 8000x8000 pixels. No code here reads or enforces those
	 * numbers, so they are only what the user is told.
	 */
	public static final String NOT_JPEG_FILE = "NOT_JPEG_FILE";
	public static final String UNSUPPORTED_IMAGE_TYPE = "UNSUPPORTED_IMAGE_TYPE";
	/**
	 * The text for this key lists the supported languages inline, with \n breaks in it. It is one
	 * fixed string, so adding a language means editing the text in every locale bundle as well.
	 */
	public static final String UNSUPPORTED_CHARACTER_SET = "UNSUPPORTED_CHARACTER_SET";
	public static final String NOT_ENOUGH_RESOLUTION = "NOT_ENOUGH_RESOLUTION";
	public static final String TOO_BIG_RESOLUTION = "TOO_BIG_RESOLUTION";
	/**
	 * The four PROBLEM_CREATING texts end in "cancelling operation" except the per-page one. That
	 * one carries __PAGENO__, so a caller replacing it with 7 gets "Problem creating the preview
	 * for page 7."
	 */
	public static final String PROBLEM_CREATING_WEB_VIEW = "PROBLEM_CREATING_WEB_VIEW";
	public static final String PROBLEM_CREATING_PDF = "PROBLEM_CREATING_PDF";
	public static final String PROBLEM_CREATING_PREVIEW_BOOK = "PROBLEM_CREATING_PREVIEW_BOOK";
	public static final String PROBLEM_CREATING_PREVIEW_PAGE = "PROBLEM_CREATING_PREVIEW_PAGE";
	/**
	 * SAVEAS_COMPLETED wraps __PROJECTNAME__ in angle brackets, so a name "Trip" comes out as
	 * "<Trip>". SAVEAS_EXCEPTION ends with ": " and reads as a sentence only with the cause
	 * appended after it.
	 */
	public static final String PROJECTNAME_ALREADY_EXIST = "PROJECTNAME_ALREADY_EXIST";
	public static final String SAVEAS_COMPLETED = "SAVEAS_COMPLETED";
	public static final String SAVEAS_EXCEPTION = "SAVEAS_EXCEPTION";
	public static final String CANT_LAUNCH_DEFAULT_EMAIL_PROGRAM = "CANT_LAUNCH_DEFAULT_EMAIL_PROGRAM";
	public static final String CANT_LAUNCH_3D_VIEWER = "CANT_LAUNCH_3D_VIEWER";
	/**
	 * The two texts are identical apart from the support code in them, 44 for the first and 45 for
	 * the second. That number is the only thing in the shown text that tells the user which of the
	 * two keys was used.
	 */
	public static final String UTF_XML_READING_EXCEPTION1 = "UTF_XML_READING_EXCEPTION1";
	public static final String UTF_XML_READING_EXCEPTION2 = "UTF_XML_READING_EXCEPTION2";
	/**
	 * CANNOT_OPEN_PROJECT says the operation was aborted. PROBLEM_OPENING_PROJECT and
	 * PROBLEM_OPENING_TOC_PROJECT say the project opens with backgrounds or the table of contents
	 * missing. The text under CANNOT_OPEN_PROJECT_CODE_60 carries support code 60.
	 */
	public static final String CANNOT_OPEN_PROJECT = "CANNOT_OPEN_PROJECT";
	public static final String PROBLEM_OPENING_PROJECT = "PROBLEM_OPENING_PROJECT";
	public static final String CANNOT_OPEN_PROJECT_CODE_60 = "CANNOT_OPEN_PROJECT_CODE_60";
	public static final String PROBLEM_OPENING_TOC_PROJECT = "PROBLEM_OPENING_TOC_PROJECT";
	/**
	 * The text carries __PAGENO__ and tells the user the photo has been removed from the project.
	 * The bundle only supplies the wording; the removal itself is done, if at all, by whichever
	 * code shows this text.
	 */
	public static final String PROBLEM_OPENING_PROJECT_IMAGE = "PROBLEM_OPENING_PROJECT_IMAGE";

	public static final String PROBLEM_SAVING_PROJECT = "PROBLEM_SAVING_PROJECT";
	/**
	 * The rename text carries error code 333 and the I/O text carries code 34. When rewording,
	 * keep those numbers unchanged in every locale bundle, or what the user reports will no longer
	 * match the key.
	 */
	public static final String PROBLEM_SAVING_PROJECT_RENAME = "PROBLEM_SAVING_PROJECT_RENAME";
	public static final String PROBLEM_SAVING_PROJECT_IO = "PROBLEM_SAVING_PROJECT_IO";

	/**
	 * Codes 51 and 52 say the problem happened while saving. The text under code 53 and the one
	 * under code 54 on the next group say "Can't load project", so the code in the name matches
	 * the number in the text, not the operation the name suggests.
	 */
	public static final String PROBLEM_UPGRADING_BOOK_VERSION_CODE_51 = "PROBLEM_UPGRADING_BOOK_VERSION_CODE_51";
	public static final String PROBLEM_UPGRADING_BOOK_VERSION_CODE_52 = "PROBLEM_UPGRADING_BOOK_VERSION_CODE_52";
	public static final String PROBLEM_UPGRADING_BOOK_VERSION_CODE_53 = "PROBLEM_UPGRADING_BOOK_VERSION_CODE_53";

	public static final String PROBLEM_UPGRADING_BOOK_VERSION_CODE_54 = "PROBLEM_UPGRADING_BOOK_VERSION_CODE_54";

	public static final String EMAIL_MESSAGE_SUBJECT = "EMAIL_MESSAGE_SUBJECT";
	public static final String EMAIL_MESSAGE_BODY = "EMAIL_MESSAGE_BODY";
	/**
	 * Each ASK_ pair is a prompt text plus a matching title. Both prompts end with a colon, which
	 * suits an input dialog where the user types an address under the message.
	 */
	public static final String ASK_SENDER_EMAIL_MESSAGE = "ASK_SENDER_EMAIL_MESSAGE";
	public static final String ASK_SENDER_EMAIL_TITLE = "ASK_SENDER_EMAIL_TITLE";
	public static final String ASK_EMAIL_MESSAGE = "ASK_EMAIL_MESSAGE";
	public static final String ASK_EMAIL_TITLE = "ASK_EMAIL_TITLE";
	/**
	 * WARNING maps to the single word "Warning", short enough to serve as a dialog title next to
	 * longer message keys.
	 */
	public static final String FUNCTION_NOT_SUPPORTED = "FUNCTION_NOT_SUPPORTED";
	public static final String WARNING = "WARNING";

	/**
	 * These keys cover the update check: progress lines while connecting, a no-update notice, and
	 * the outcome texts after a download. UPDATE_DOWNLOAD_FAILED and UPDATE_DOWNLOAD_MANUAL both
	 * say OK opens the browser, so the two share the same follow-up step.
	 */
	public static final String CONNECTING_TO_INTERNET = "CONNECTING_TO_INTERNET";
	public static final String CONNECTING_TO_SERVER = "CONNECTING_TO_SERVER";
	public static final String UPDATE_DIALOG_TITLE = "UPDATE_DIALOG_TITLE";
	public static final String NO_UPDATE_AVAILABLE_MSG = "NO_UPDATE_AVAILABLE_MSG";
	/**
	 * NEW_BACKGROUND_TO_DOWNLOAD carries __COUNT__. NEW_PLUGIN_TO_DOWNLOAD carries only __LIST__,
	 * while NEW_PLUGINS_TO_DOWNLOAD carries both, so substituting a count into the singular text
	 * has no effect. With 3 and a list, the plural reads "These 3 content packages are either new
	 * or have been updated:" followed by the list.
	 */
	public static final String NEW_BACKGROUND_TO_DOWNLOAD = "NEW_BACKGROUND_TO_DOWNLOAD";
	public static final String SHOW_DOWNLOADED_BACKGROUND = "SHOW_DOWNLOADED_BACKGROUND";
	public static final String NEW_PLUGIN_TO_DOWNLOAD = "NEW_PLUGIN_TO_DOWNLOAD";
	public static final String NEW_PLUGINS_TO_DOWNLOAD = "NEW_PLUGINS_TO_DOWNLOAD";
	/**
	 * The text for NEW_PLUGINS_DOWNLOADED says the new content appears only after a restart. Its
	 * companion NEW_PLUGINS_DOWNLOADED_BUTTON supplies the label for the quit choice offered with
	 * it.
	 */
	public static final String NEW_PLUGINS_DOWNLOADED = "NEW_PLUGINS_DOWNLOADED";
	public static final String NEW_PLUGINS_DOWNLOADED_BUTTON = "NEW_PLUGINS_DOWNLOADED_BUTTON";
	public static final String NO_BACKGROUND_FOLDER = "NO_BACKGROUND_FOLDER";
	public static final String NO_PHOTO_CORDER_FOLDER = "NO_PHOTO_CORDER_FOLDER";
	/**
	 * UPDATE_CANNOT_OPEN_BROWSER holds a %s for the download address. String.format(text, address)
	 * drops the address into the second line, and formatting without an argument throws
	 * MissingFormatArgumentException.
	 */
	public static final String INSTALL_NOW_BUTTON = "INSTALL_NOW_BUTTON";
	public static final String INSTALL_LATER_BUTTON = "INSTALL_LATER_BUTTON";
	public static final String UPDATE_DOWNLOAD_COMPLETED = "UPDATE_DOWNLOAD_COMPLETED";
	public static final String UPDATE_DOWNLOAD_FAILED = "UPDATE_DOWNLOAD_FAILED";
	public static final String UPDATE_DOWNLOAD_MANUAL = "UPDATE_DOWNLOAD_MANUAL";
	public static final String UPDATE_CANNOT_OPEN_BROWSER = "UPDATE_CANNOT_OPEN_BROWSER";
	/**
	 * The text embeds a support address inside escaped double quotes, so the returned string
	 * contains literal quote characters around it.
	 */
	public static final String INSTALL_MANDATORY_TO_ORDER = "INSTALL_MANDATORY_TO_ORDER";

	/**
	 * Both texts are lower-case single words ("landscape", "portrait"), so they read naturally
	 * when placed inside a longer sentence rather than at its start.
	 */
	public static final String LANDSCAPE = "LANDSCAPE";
	public static final String PORTRAIT = "PORTRAIT";

	/**
	 * The photo and drop-in texts contain \n breaks, for example "Drag and Drop\nPhoto Here", so
	 * each comes back as two lines. Their display is left to the component that receives them.
	 */
	public static final String PHOTO_TOOLTIP = "PHOTO_TOOLTIP";
	public static final String NO_IMAGE_IN_DIRECTORY_TOOLTIP = "NO_IMAGE_IN_DIRECTORY_TOOLTIP";

	public static final String PHOTO_DROPIN_TOOLTIP = "PHOTO_DROPIN_TOOLTIP";
	public static final String PHOTO_DROPIN_CAPTION = "PHOTO_DROPIN_CAPTION";
	public static final String CAPTION_DROPIN_TOOLTIP = "CAPTION_DROPIN_TOOLTIP";
	public static final String CAPTION_DROPIN_CAPTION = "CAPTION_DROPIN_CAPTION";
	/**
	 * TEXTUI_ERROR_MESSAGE carries support code 72. MINIMUM_SCREEN_SIZE_MSG ends with "of " and is
	 * only complete once the caller appends a size after it.
	 */
	public static final String TEXTUI_ERROR_MESSAGE = "TEXTUI_ERROR_MESSAGE";
	public static final String MINIMUM_SCREEN_SIZE_MSG = "MINIMUM_SCREEN_SIZE_MSG";
	/**
	 * The texts name limits of 80 pages for leather-bound books, 100 for suede-like books and 120
	 * overall. They are prose only; nothing here exposes those numbers to code, so they have to be
	 * kept in step by hand with wherever the limits are applied.
	 */
	public static final String MAXIMUM_PAGE_COUNT_LEATHER_WARNING = "MAXIMUM_PAGE_COUNT_LEATHER_WARNING";
	public static final String MAXIMUM_PAGE_COUNT_ABSOLUTE_WARNING = "MAXIMUM_PAGE_COUNT_ABSOLUTE_WARNING";
	public static final String EMAIL_SUPPORT_MSG = "EMAIL_SUPPORT_MSG";
	public static final String PRINT_AT_HOME_WARNING_MSG = "PRINT_AT_HOME_WARNING_MSG";
	public static final String NO_PAGE_LAYOUT_FOR_X_PHOTO_PER_PAGE = "NO_PAGE_LAYOUT_FOR_X_PHOTO_PER_PAGE";

	/**
	 * The CONFIRM_ keys come as message and title pairs. The rotation text states that the photo
	 * leaves the book before rotating; the remove text is a plain yes/no question under the shared
	 * title "Removing photo from project".
	 */
	public static final String IMAGE_ALREADY_IN_PHOTO_TRAY = "IMAGE_ALREADY_IN_PHOTO_TRAY";
	public static final String PHOTO_TRAY_EMPTY_TAB_NAME = "PHOTO_TRAY_EMPTY_TAB_NAME";
	public static final String PHOTO_TRAY_TAB_TOOLTIP = "PHOTO_TRAY_TAB_TOOLTIP";
	public static final String PHOTO_TRAY_DND_MSG = "PHOTO_TRAY_DND_MSG";
	public static final String CONFIRM_ROTATING_PHOTO_FROM_TRAY_MSG = "CONFIRM_ROTATING_PHOTO_FROM_TRAY_MSG";
	public static final String CONFIRM_REMOVE_PHOTO_FROM_TRAY_MSG = "CONFIRM_REMOVE_PHOTO_FROM_TRAY_MSG";
	public static final String CONFIRM_REMOVE_PHOTO_FROM_TRAY_TITLE = "CONFIRM_REMOVE_PHOTO_FROM_TRAY_TITLE";
	/**
	 * This is the longest single-purpose text here. It uses \n\n to split its three paragraphs and
	 * ends by stating that printing still goes ahead, so the wording frames it as a warning rather
	 * than an error.
	 */
	public static final String RESOLUTION_WARNING_DIALOG_MSG = "RESOLUTION_WARNING_DIALOG_MSG";

	/**
	 * There are eight tab names but only six _TOOLTIP keys. TAB_NAME_EDIT_TOC_BOOK and
	 * TAB_NAME_ORDER_CALENDAR have no tooltip key in this class.
	 */
	public static final String TAB_NAME_SELECT_PICTURES = "TAB_NAME_SELECT_PICTURES";
	public static final String TAB_NAME_EDIT_TOC_BOOK = "TAB_NAME_EDIT_TOC_BOOK";
	public static final String TAB_NAME_EDIT_CALENDAR = "TAB_NAME_EDIT_CALENDAR";
	public static final String TAB_NAME_EDIT_BOOK = "TAB_NAME_EDIT_BOOK";
	public static final String TAB_NAME_ORDER_BOOK = "TAB_NAME_ORDER_BOOK";
	public static final String TAB_NAME_ORDER_CALENDAR = "TAB_NAME_ORDER_CALENDAR";
	public static final String TAB_NAME_SUPPORT = "TAB_NAME_SUPPORT";
	public static final String TAB_NAME_PREVIEW = "TAB_NAME_PREVIEW";
	public static final String TAB_NAME_SELECT_PICTURES_TOOLTIP = "TAB_NAME_SELECT_PICTURES_TOOLTIP";
	public static final String TAB_NAME_EDIT_BOOK_TOOLTIP = "TAB_NAME_EDIT_BOOK_TOOLTIP";
	public static final String TAB_NAME_EDIT_CALENDAR_TOOLTIP = "TAB_NAME_EDIT_CALENDAR_TOOLTIP";
	public static final String TAB_NAME_ORDER_BOOK_TOOLTIP = "TAB_NAME_ORDER_BOOK_TOOLTIP";
	public static final String TAB_NAME_SUPPORT_TOOLTIP = "TAB_NAME_SUPPORT_TOOLTIP";
	public static final String TAB_NAME_PREVIEW_TOOLTIP = "TAB_NAME_PREVIEW_TOOLTIP";

	public static final String HELP_BUTTON = "HELP_BUTTON";

	/**
	 * CUSTOMIZATION_EDITING_CUSTOM_BOOK is "Editing: %s", so String.format(text, "Summer") gives
	 * "Editing: Summer". The other three keys here are fixed strings used as-is.
	 */
	public static final String CUSTOMIZATION_NAME_ALREADY_EXISTS = "CUSTOMIZATION_NAME_ALREADY_EXISTS";
	public static final String CUSTOMIZATION_PLEASE_ENTER_A_NAME = "CUSTOMIZATION_PLEASE_ENTER_A_NAME";
	public static final String CUSTOMIZATION_EDITING_BASE_BOOK = "CUSTOMIZATION_EDITING_BASE_BOOK";
	public static final String CUSTOMIZATION_EDITING_CUSTOM_BOOK = "CUSTOMIZATION_EDITING_CUSTOM_BOOK";

	public static final String NAV_TOOLBAR_PREVIOUS_BUTTON = "NAV_TOOLBAR_PREVIOUS_BUTTON";
	public static final String NAV_TOOLBAR_NEXT_BUTTON = "NAV_TOOLBAR_NEXT_BUTTON";
	public static final String NAV_TOOLBAR_ADD_BUTTON = "NAV_TOOLBAR_ADD_BUTTON";
	public static final String NAV_TOOLBAR_PAGE_DROP_LIST = "NAV_TOOLBAR_PAGE_DROP_LIST";

	/**
	 * The text under the FOUR and SIX keys says "many pages of medium size" and "many pages of
	 * small size" without any count. What the user sees does not repeat the numbers in the names.
	 */
	public static final String VIEW_TOOLBAR_TWO_PAGES_BUTTON = "VIEW_TOOLBAR_TWO_PAGES_BUTTON";
	public static final String VIEW_TOOLBAR_FOUR_PAGES_BUTTON = "VIEW_TOOLBAR_FOUR_PAGES_BUTTON";
	public static final String VIEW_TOOLBAR_SIX_PAGES_BUTTON = "VIEW_TOOLBAR_SIX_PAGES_BUTTON";
	public static final String VIEW_TOOLBAR_3D_PREVIEW_TOOLTIPS = "VIEW_TOOLBAR_3D_PREVIEW_TOOLTIPS";

	/**
	 * This key and LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST both map to "Page Layouts". A
	 * translation that separates them has to change both rows, since nothing links them.
	 */
	public static final String LAYOUT_TOOLBAR_PAGE_LAYOUT_DROP_DOWN = "LAYOUT_TOOLBAR_PAGE_LAYOUT_DROP_DOWN";
	public static final String LAYOUT_TOOLBAR_PREVIOUS_BUTTON = "LAYOUT_TOOLBAR_PREVIOUS_BUTTON";
	public static final String LAYOUT_TOOLBAR_NEXT_BUTTON = "LAYOUT_TOOLBAR_NEXT_BUTTON";
	public static final String LAYOUT_TOOLBAR_UNDO_BUTTON = "LAYOUT_TOOLBAR_UNDO_BUTTON";
	public static final String LAYOUT_TOOLBAR_BACKGROUND_BUTTON = "LAYOUT_TOOLBAR_BACKGROUND_BUTTON";
	public static final String LAYOUT_TOOLBAR_BORDER_BUTTON = "LAYOUT_TOOLBAR_BORDER_BUTTON";
	public static final String LAYOUT_TOOLBAR_SHADOW_BUTTON = "LAYOUT_TOOLBAR_SHADOW_BUTTON";
	public static final String LAYOUT_TOOLBAR_COLOR_DROP = "LAYOUT_TOOLBAR_COLOR_DROP";
	public static final String LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON = "LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON";
	/**
	 * The JACKET_PAGES and CUSTOM_COVER_PAGES variants replace the photo-count wording of
	 * LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON with "all page layouts" for that part.
	 */
	public static final String LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON_JACKET_PAGES = "LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON_JACKET_PAGES";
	public static final String LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON_CUSTOM_COVER_PAGES = "LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON_CUSTOM_COVER_PAGES";
	public static final String LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST = "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST";
	public static final String LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_TOOLTIP = "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_TOOLTIP";
	/**
	 * The NONE_ALLOWED text holds a \n and comes back as two lines. The NO_USER_LAYOUT text is a
	 * single sentence.
	 */
	public static final String LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_NONE_ALLOWED = "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_NONE_ALLOWED";
	public static final String LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_NO_USER_LAYOUT = "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_NO_USER_LAYOUT";

	/**
	 * The three texts are lower-case phrases for three counts. After a number they read "0 photo
	 * (text only)", "1 photo per page" and "3 photos per page"; the code choosing which key to use
	 * has to pick TEXT_0 for zero, TEXT_1 for one and the plural key otherwise.
	 */
	public static final String LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_0 = "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_0";
	public static final String LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_1 = "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_1";
	public static final String LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT = "LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT";

	/**
	 * The button text is the single word "Advanced", while its tooltip key spells out that it
	 * edits the page layout. The CUSTOM_LAYOUTS text and icon tooltip are short headings.
	 */
	public static final String LAYOUT_TOOLBAR_FREESTYLE_BUTTON = "LAYOUT_TOOLBAR_FREESTYLE_BUTTON";
	public static final String LAYOUT_TOOLBAR_FREESTYLE_BUTTON_TOOLTIP = "LAYOUT_TOOLBAR_FREESTYLE_BUTTON_TOOLTIP";
	public static final String LAYOUT_TOOLBAR_CUSTOM_LAYOUTS_TEXT = "LAYOUT_TOOLBAR_CUSTOM_LAYOUTS_TEXT";
	public static final String LAYOUT_ICON_CUSTOM_LAYOUTS_TOOLTIP = "LAYOUT_ICON_CUSTOM_LAYOUTS_TOOLTIP";

	/**
	 * The three calendar layout labels are plain titles ("Horizontal Photo", "Vertical Photo",
	 * "Full Page Photo") with no tooltip keys of their own here.
	 */
	public static final String LAYOUT_CALENDAR_TOOLBAR_HORIZONTAL_BUTTON = "LAYOUT_CALENDAR_TOOLBAR_HORIZONTAL_BUTTON";
	public static final String LAYOUT_CALENDAR_TOOLBAR_VERTICAL_BUTTON = "LAYOUT_CALENDAR_TOOLBAR_VERTICAL_BUTTON";
	public static final String LAYOUT_CALENDAR_TOOLBAR_FULLPAGE_BUTTON = "LAYOUT_CALENDAR_TOOLBAR_FULLPAGE_BUTTON";

	/**
	 * The community keys come as text and tooltip pairs. The share text ends with "...", matching
	 * the other labels that lead to a further step.
	 */
	public static final String LAYOUT_TOOLBAR_COMMUNITY_LAYOUTS_TEXT = "LAYOUT_TOOLBAR_COMMUNITY_LAYOUTS_TEXT";
	public static final String LAYOUT_TOOLBAR_COMMUNITY_LAYOUTS_TOOLTIP = "LAYOUT_TOOLBAR_COMMUNITY_LAYOUTS_TOOLTIP";
	public static final String LAYOUT_TOOLBAR_SHARE_COMMUNITY_LAYOUTS_TEXT = "LAYOUT_TOOLBAR_SHARE_COMMUNITY_LAYOUTS_TEXT";
	public static final String LAYOUT_TOOLBAR_SHARE_COMMUNITY_LAYOUTS_TOOLTIP = "LAYOUT_TOOLBAR_SHARE_COMMUNITY_LAYOUTS_TOOLTIP";

	public static final String PAGE_TOOLBAR_SWAP_PAGES_BUTTON_TOOLTIP = "PAGE_TOOLBAR_SWAP_PAGES_BUTTON_TOOLTIP";

	/**
	 * PHOTO_TOOLBAR_REMOVE_EMPTY_PHOTO_BUTTON and PHOTO_TOOLBAR_REMOVE_TEXT_BUTTON map to the same
	 * English text, so they look identical to the user unless a locale bundle words them
	 * differently.
	 */
	public static final String PHOTO_TOOLBAR_FLIP_BUTTON = "PHOTO_TOOLBAR_FLIP_BUTTON";
	public static final String PHOTO_TOOLBAR_ROTATE_BUTTON = "PHOTO_TOOLBAR_ROTATE_BUTTON";
	public static final String PHOTO_TOOLBAR_CROP_ZOOM_BUTTON = "PHOTO_TOOLBAR_CROP_ZOOM_BUTTON";
	public static final String PHOTO_TOOLBAR_SET_AS_BACKGROUND_BUTTON = "PHOTO_TOOLBAR_SET_AS_BACKGROUND_BUTTON";
	public static final String PHOTO_TOOLBAR_ZOOMIN_BUTTON = "PHOTO_TOOLBAR_ZOOMIN_BUTTON";
	public static final String PHOTO_TOOLBAR_ZOOMOUT_BUTTON = "PHOTO_TOOLBAR_ZOOMOUT_BUTTON";
	public static final String PHOTO_TOOLBAR_REMOVE_BUTTON = "PHOTO_TOOLBAR_REMOVE_BUTTON";
	public static final String PHOTO_TOOLBAR_REMOVE_EMPTY_PHOTO_BUTTON = "PHOTO_TOOLBAR_REMOVE_EMPTY_PHOTO_BUTTON";
	public static final String PHOTO_TOOLBAR_REMOVE_TEXT_BUTTON = "PHOTO_TOOLBAR_REMOVE_TEXT_BUTTON";
	public static final String PHOTO_TOOLBAR_DECORATOR_OPTIONS = "PHOTO_TOOLBAR_DECORATOR_OPTIONS";	

	/**
	 * The four freestyle labels on these lines pair one-to-one with the _TOOLTIP keys declared
	 * below. FREESTYLE_TOOLBAR_SNAPPING_TOOLTIP is the only one of those tooltip keys with no
	 * matching label key.
	 */
	public static final String FREESTYLE_TOOLBAR_APPLY = "FREESTYLE_TOOLBAR_APPLY";
	public static final String FREESTYLE_TOOLBAR_CANCEL = "FREESTYLE_TOOLBAR_CANCEL";
	public static final String FREESTYLE_TOOLBAR_ADD_PHOTO = "FREESTYLE_TOOLBAR_ADD_PHOTO";
	public static final String FREESTYLE_TOOLBAR_ADD_TEXT = "FREESTYLE_TOOLBAR_ADD_TEXT";
	
	public static final String FREESTYLE_TOOLBAR_APPLY_TOOLTIP = "FREESTYLE_TOOLBAR_APPLY_TOOLTIP";
	public static final String FREESTYLE_TOOLBAR_CANCEL_TOOLTIP = "FREESTYLE_TOOLBAR_CANCEL_TOOLTIP";
	public static final String FREESTYLE_TOOLBAR_ADD_PHOTO_TOOLTIP = "FREESTYLE_TOOLBAR_ADD_PHOTO_TOOLTIP";
	public static final String FREESTYLE_TOOLBAR_ADD_TEXT_TOOLTIP = "FREESTYLE_TOOLBAR_ADD_TEXT_TOOLTIP";
	public static final String FREESTYLE_TOOLBAR_SNAPPING_TOOLTIP = "FREESTYLE_TOOLBAR_SNAPPING_TOOLTIP";	
	
	/**
	 * NAV_TOOLBAR_PAGE and NAV_TOOLBAR_PAGES give the singular and plural words. A caller shows
	 * "Page" or "Pages" by choosing one key or the other; the bundle itself does no pluralising.
	 */
	public static final String NAV_TOOLBAR_COVER = "NAV_TOOLBAR_COVER";
	public static final String NAV_TOOLBAR_PAGE = "NAV_TOOLBAR_PAGE";
	public static final String NAV_TOOLBAR_PAGES = "NAV_TOOLBAR_PAGES";
	public static final String NAV_TOOLBAR_VIEW_ALL_PAGES = "NAV_TOOLBAR_VIEW_ALL_PAGES";
	public static final String NAV_TOOLBAR_FLYLEAF_PAGE = "NAV_TOOLBAR_FLYLEAF_PAGE";
	
	public static final String CROP_TOOLBAR_ACCEPT_BUTTON = "CROP_TOOLBAR_ACCEPT_BUTTON";
	public static final String CROP_TOOLBAR_CANCEL_BUTTON = "CROP_TOOLBAR_CANCEL_BUTTON";

	/**
	 * TEXT_DIALOG_CANT_GROW_WINDOW holds a \n. The two dialog titles after it are short headings,
	 * and "Borders and Shadows" covers both the border and the shadow toolbar actions.
	 */
	public static final String TEXT_DIALOG_TITLE = "TEXT_DIALOG_TITLE";
	public static final String TEXT_DIALOG_CANT_GROW_WINDOW = "TEXT_DIALOG_CANT_GROW_WINDOW";
	public static final String BACKGROUND_DIALOG_TITLE = "BACKGROUND_DIALOG_TITLE";
	public static final String BORDER_DIALOG_TITLE = "BORDER_DIALOG_TITLE";

	/**
	 * The validation texts state formats only as prose: at most 34 characters per address line, a
	 * 5-digit zip code, a postal code shaped like "A1A 1A1", and a phone number with area code.
	 * Changing the actual checks does not update this wording.
	 */
	public static final String ORDER_SELECT_COUNTRY = "ORDER_SELECT_COUNTRY";
	public static final String ORDER_SELECT_COUNTRY_REVIEWED = "ORDER_SELECT_COUNTRY_REVIEWED";
	public static final String ORDER_SELECT_STATE = "ORDER_SELECT_STATE";
	public static final String ORDER_SELECT_PROVINCE = "ORDER_SELECT_PROVINCE";
	public static final String ORDER_ENTER_VALID_QUANTITY = "ORDER_ENTER_VALID_QUANTITY";
	public static final String ORDER_SELECTED_SALUTATION = "ORDER_SELECTED_SALUTATION";
	public static final String ORDER_ENTER_FIRSTNAME = "ORDER_ENTER_FIRSTNAME";
	public static final String ORDER_ENTER_LASTNAME = "ORDER_ENTER_LASTNAME";
	public static final String ORDER_ENTER_ADDRESS = "ORDER_ENTER_ADDRESS";
	public static final String ORDER_ENTER_CITY = "ORDER_ENTER_CITY";
	public static final String ORDER_ENTER_VALID_ZIP = "ORDER_ENTER_VALID_ZIP";
	public static final String ORDER_ENTER_VALID_POSTAL_CODE = "ORDER_ENTER_VALID_POSTAL_CODE";
	public static final String ORDER_ENTER_INTL_POSTAL_CODE = "ORDER_ENTER_INTL_POSTAL_CODE";
	public static final String ORDER_ENTER_VALID_PHONE = "ORDER_ENTER_VALID_PHONE";
	public static final String ORDER_ENTER_EMAIL = "ORDER_ENTER_EMAIL";
	public static final String ORDER_ENTER_INTL_PHONE = "ORDER_ENTER_INTL_PHONE";
	/**
	 * This text uses <BR/> tags instead of \n, so only a component that renders HTML shows its
	 * line breaks. The "10 seconds" in it is prose, not a timeout value anything reads from here.
	 * ORDER_CONNECTING_PAYPAL_BUTTON gives the reload label it refers to.
	 */
	public static final String ORDER_CONNECTING_PAYPAL = "ORDER_CONNECTING_PAYPAL";
	public static final String ORDER_CONNECTING_PAYPAL_BUTTON = "ORDER_CONNECTING_PAYPAL_BUTTON";
	/**
	 * Several error texts in this group end with a trailing \n. ORDER_UPLOAD_SENDING_FILES_99
	 * gives the wording for the final step and mentions up to 2 minutes as prose.
	 */
	public static final String ORDER_ERROR_STEP1 = "ORDER_ERROR_STEP1";
	public static final String ORDER_UPLOAD_PREPARE_FILES = "ORDER_UPLOAD_PREPARE_FILES";
	public static final String ORDER_UPLOAD_SENDING_FILES = "ORDER_UPLOAD_SENDING_FILES";
	public static final String ORDER_UPLOAD_SENDING_FILES_99 = "ORDER_UPLOAD_SENDING_FILES_99";
	public static final String ORDER_UPLOAD_COMPLETED = "ORDER_UPLOAD_COMPLETED";
	public static final String ORDER_UPLOAD_SENDING_ERROR = "ORDER_UPLOAD_SENDING_ERROR";

	public static final String ORDER_UPLOAD_PREPARE_ERROR = "ORDER_UPLOAD_PREPARE_ERROR";

	public static final String ORDER_UPLOAD_SERVER_ERROR = "ORDER_UPLOAD_SERVER_ERROR";
	public static final String ORDER_UPLOAD_COMPLETED_LABEL = "ORDER_UPLOAD_COMPLETED_LABEL";
	/**
	 * ORDER_UPLOAD_CANT_CONNECT_SERVER says that OK switches to the alternative procedure.
	 * ORDER_UPLOAD_CANT_CONNECT_INTERNET instead tells the user to quit and retry, so the two
	 * failure texts lead to different next steps.
	 */
	public static final String ORDER_UPLOAD_CANT_CONNECT_SERVER = "ORDER_UPLOAD_CANT_CONNECT_SERVER";
	public static final String ORDER_UPLOAD_CANT_CONNECT_INTERNET = "ORDER_UPLOAD_CANT_CONNECT_INTERNET";
	public static final String ORDER_UPLOAD_MUST_UPDATE = "ORDER_UPLOAD_MUST_UPDATE";
	/**
	 * The payment prompt ends with two \n, leaving blank lines after the confirmation sentence for
	 * anything appended or laid out below it. ORDER_UPLOAD_CANCEL_RESTART_PROMPT states that the
	 * program will close.
	 */
	public static final String ORDER_UPLOAD_PAYMENT_PROMPT = "ORDER_UPLOAD_PAYMENT_PROMPT";
	public static final String ORDER_UPLOAD_CANCEL_PROMPT = "ORDER_UPLOAD_CANCEL_PROMPT";
	public static final String ORDER_UPLOAD_CANCEL_RESTART_PROMPT = "ORDER_UPLOAD_CANCEL_RESTART_PROMPT";

	/**
	 * The format text mixes HTML with a %s inside <b> tags. String.format(text, url) gives two
	 * line breaks and then the address in bold, which only reads correctly where HTML is rendered.
	 * The TRY_AGAIN key gives the retry button label.
	 */
	public static final String OPENING_URL_IN_BROWSER_STRING_FORMAT = "OPENING_URL_IN_BROWSER_STRING_FORMAT";
	public static final String OPENING_URL_IN_BROWSER_TRY_AGAIN_BUTTON = "OPENING_URL_IN_BROWSER_TRY_AGAIN_BUTTON";

	/**
	 * The ORDER_UPLOAD2 error and cancel labels are framed with "**" markers, as in "** Cancelled
	 * **", which sets them apart from the progress labels that share the same display.
	 */
	public static final String ORDER_UPLOAD2_PREPARE_FILES = "ORDER_UPLOAD2_PREPARE_FILES";
	public static final String ORDER_UPLOAD2_PREPARE_ERROR_LABEL = "ORDER_UPLOAD2_PREPARE_ERROR_LABEL";
	public static final String ORDER_UPLOAD2_ERROR_LABEL = "ORDER_UPLOAD2_ERROR_LABEL";
	public static final String ORDER_UPLOAD2_CREATE_SHOPPING_CART = "ORDER_UPLOAD2_CREATE_SHOPPING_CART";
	public static final String ORDER_UPLOAD2_SHOPPING_CART_READY = "ORDER_UPLOAD2_SHOPPING_CART_READY";
	public static final String ORDER_UPLOAD2_SHOPPING_CART_ERROR = "ORDER_UPLOAD2_SHOPPING_CART_ERROR";

	/**
	 * The two choice labels answer the three failure texts declared next. Each of those texts ends
	 * with the same resume-or-alternative question and two trailing \n.
	 */
	public static final String ORDER_UPLOAD2_RETRY_CHOICE = "ORDER_UPLOAD2_RETRY_CHOICE";
	public static final String ORDER_UPLOAD2_ALTERNATIVE_CHOICE = "ORDER_UPLOAD2_ALTERNATIVE_CHOICE";

	public static final String ORDER_UPLOAD2_INTERNET_CONNECTION_FAILURE_MSG = "ORDER_UPLOAD2_INTERNET_CONNECTION_FAILURE_MSG";
	public static final String ORDER_UPLOAD2_UPLOAD_SERVER_CONNECTION_FAILURE_MSG = "ORDER_UPLOAD2_UPLOAD_SERVER_CONNECTION_FAILURE_MSG";
	public static final String ORDER_UPLOAD2_UPLOAD_GENERIC_FAILURE_MSG = "ORDER_UPLOAD2_UPLOAD_GENERIC_FAILURE_MSG";

	public static final String ORDER_UPLOAD2_INTERRUPTED = "ORDER_UPLOAD2_INTERRUPTED";
	/**
	 * Two %d specifiers, current item first, then total. String.format(text, 3, 10) gives
	 * "Transferring file 3 of 10", and passing a non-integer argument throws
	 * IllegalFormatConversionException. MERGE_PROJECTS_COMMAND_COPYING_IMAGE and ADDING_PAGE
	 * follow the same order.
	 */
	public static final String TRANSFERRING_FILE_OPERATION_MESSAGE = "TRANSFERRING_FILE_OPERATION_MESSAGE";

	public static final String ORDER_NO_SMALL_LEATHER = "ORDER_NO_SMALL_LEATHER";
	public static final String ORDER_NO_SMALL_JACKET = "ORDER_NO_SMALL_JACKET";

	public static final String ORDER_TAB_EXIT_FROM_BROWSER = "ORDER_TAB_EXIT_FROM_BROWSER";
	public static final String ORDER_TAB_PAYPAL_BROWSER = "ORDER_TAB_PAYPAL_BROWSER";
	public static final String ORDER_CANNOT_OPEN_BROWSER_PAYPAL = "ORDER_CANNOT_OPEN_BROWSER_PAYPAL";
	public static final String ORDER_TAB_FREE_ORDER = "ORDER_TAB_FREE_ORDER";
	/**
	 * The ORDER_TAB_CANCEL question has its own YES/NO button labels. The YES text, "Yes, cancel
	 * this order", repeats the action so the button is clear without the message.
	 */
	public static final String ORDER_TAB_CANCEL = "ORDER_TAB_CANCEL";
	public static final String ORDER_TAB_CANCEL_YES = "ORDER_TAB_CANCEL_YES";
	public static final String ORDER_TAB_CANCEL_NO= "ORDER_TAB_CANCEL_NO";
	public static final String ORDER_MIN_PAGE_COUNT= "ORDER_MIN_PAGE_COUNT";
	public static final String ORDER_MIN_PAGE_COUNT_YES= "ORDER_MIN_PAGE_COUNT_YES";
	public static final String ORDER_MIN_PAGE_COUNT_NO= "ORDER_MIN_PAGE_COUNT_NO";
	/**
	 * Singular and plural texts both carry __PAGES__, so the caller picks the key by page count.
	 * Replacing the token with "3, 7" in the plural text gives "Pages 3, 7 are empty (no photo, no
	 * text)." ORDER_BLACK_TEXT uses the same token but has only one form.
	 */
	public static final String ORDER_EMPTY_PAGES_SINGULAR = "ORDER_EMPTY_PAGES_SINGULAR";
	public static final String ORDER_EMPTY_PAGES_PLURAL = "ORDER_EMPTY_PAGES_PLURAL";
	public static final String ORDER_BLACK_TEXT = "ORDER_BLACK_TEXT";
	public static final String ORDER_EMPTY_PAGES_YES= "ORDER_EMPTY_PAGES_YES";
	public static final String ORDER_EMPTY_PAGES_NO= "ORDER_EMPTY_PAGES_NO";
	
	public static final String ORDER_TEXT_OVERFLOW_PAGES_SINGULAR = "ORDER_TEXT_OVERFLOW_PAGES_SINGULAR";
	public static final String ORDER_TEXT_OVERFLOW_PAGES_PLURAL = "ORDER_TEXT_OVERFLOW_PAGES_PLURAL";
	public static final String ORDER_TEXT_OVERFLOW_PAGES_YES = "ORDER_TEXT_OVERFLOW_PAGES_YES";
	public static final String ORDER_TEXT_OVERFLOW_PAGES_NO= "ORDER_TEXT_OVERFLOW_PAGES_NO";
	
	/**
	 * ORDER_COUPON_NOT_APPLIED wraps __COUPON__ in angle brackets, so a code "SPRING" comes out as
	 * "<SPRING>". The other two coupon texts are fixed.
	 */
	public static final String ORDER_INVALID_COUPON = "ORDER_INVALID_COUPON";
	public static final String ORDER_COUPON_MIN_PURCHASE = "ORDER_COUPON_MIN_PURCHASE";
	public static final String ORDER_COUPON_NOT_APPLIED = "ORDER_COUPON_NOT_APPLIED";

	/**
	 * The text names a fixed date twice as literal prose; nothing in this class computes or checks
	 * it.
	 */
	public static final String ORDER_LAUNCH_DATE = "ORDER_LAUNCH_DATE";

	public static final String ORDER_ALTERNATIVE_WITHOUT_PROJECT = "ORDER_ALTERNATIVE_WITHOUT_PROJECT";
	/**
	 * The text describes characters being replaced by "[", "]" or a space. The bundle only returns
	 * the wording; any replacement is done by whoever shows it.
	 */
	public static final String TEXT_BRACKET_MSG = "TEXT_BRACKET_MSG";

	/**
	 * SAVE_EMAILED_IMAGE_MESSAGE holds one %s for a file location between \n breaks.
	 * SAVE_EMAILED_IMAGE_TITLE and SAVE_EMAILED_IMAGE_MSG form the title and question of a
	 * separate prompt.
	 */
	public static final String SAVE_EMAILED_IMAGE_TITLE = "SAVE_EMAILED_IMAGE_TITLE";
	public static final String SAVE_EMAILED_IMAGE_MESSAGE = "SAVE_EMAILED_IMAGE_MESSAGE";
	public static final String SAVE_EMAILED_IMAGE_MSG = "SAVE_EMAILED_IMAGE_MSG";
	public static final String PREVIEW_IMAGE_CORRUPTED = "PREVIEW_IMAGE_CORRUPTED";

	public static final String LOAD_PROJECT_PHOTOTRAY_ERROR = "LOAD_PROJECT_PHOTOTRAY_ERROR";
	public static final String LOAD_PROJECT_ERROR = "LOAD_PROJECT_ERROR";

	public static final String ADD_PAGE_AT_THE_END_CONFIRM = "ADD_PAGE_AT_THE_END_CONFIRM";
	/**
	 * EXPORT_DAT_PROJECT_DONE carries two tokens, __FILENAME__ and __URL__, each on its own line.
	 * Both must be replaced for the message to read correctly.
	 */
	public static final String EXPORT_DAT_PROJECT_DONE = "EXPORT_DAT_PROJECT_DONE";

	public static final String ORDER_MAN_TITLE = "ORDER_MAN_TITLE";
	public static final String ORDER_WOMAN_TITLE = "ORDER_WOMAN_TITLE";
	public static final String ORDER_MISS_TITLE = "ORDER_MISS_TITLE";

	/**
	 * ORDER_KNOWUS_0 is the question itself and keys 1 to 5 are the answers. A list built from
	 * keys 0 to 5 in order therefore starts with the prompt as its first entry.
	 */
	public static final String ORDER_KNOWUS_0 = "ORDER_KNOWUS_0";
	public static final String ORDER_KNOWUS_1 = "ORDER_KNOWUS_1";
	public static final String ORDER_KNOWUS_2 = "ORDER_KNOWUS_2";
	public static final String ORDER_KNOWUS_3 = "ORDER_KNOWUS_3";
	public static final String ORDER_KNOWUS_4 = "ORDER_KNOWUS_4";
	public static final String ORDER_KNOWUS_5 = "ORDER_KNOWUS_5";

	public static final String ORDER_CONFIRM_NO_DIECUT_NO_JACKET = "ORDER_CONFIRM_NO_DIECUT_NO_JACKET";

	/**
	 * ORDER_SUEDE_DESC and ORDER_LEATHER_DESC map to the same text, "__COLOR__ cover", so the two
	 * are told apart only by the key chosen or by translation. ORDER_JACKET_DESK is a phrase meant
	 * to follow another description.
	 */
	public static final String ORDER_CLASSIC_BOOK_DESC = "ORDER_CLASSIC_BOOK_DESC";
	public static final String ORDER_SMALL_BOOK_DESC = "ORDER_SMALL_BOOK_DESC";
	public static final String ORDER_SUEDE_DESC = "ORDER_SUEDE_DESC";
	public static final String ORDER_LEATHER_DESC = "ORDER_LEATHER_DESC";
	public static final String ORDER_JACKET_DESK = "ORDER_JACKET_DESK";

	/**
	 * START_DIALOG_DEL_CONFIRM_MSG wraps __NAME__ in angle brackets, as in "<Trip>". The two
	 * default names, "Project" and "Calendar", are plain words.
	 */
	public static final String START_DIALOG_DEFAULT_PROJECT_NAME = "START_DIALOG_DEFAULT_PROJECT_NAME";
	public static final String START_DIALOG_DEFAULT_CALENDAR_PROJECT_NAME = "START_DIALOG_DEFAULT_CALENDAR_PROJECT_NAME";
	public static final String START_DIALOG_EMPTY_PROJECT = "START_DIALOG_EMPTY_PROJECT";
	public static final String START_DIALOG_DEL_CONFIRM_MSG = "START_DIALOG_DEL_CONFIRM_MSG";
	public static final String START_DIALOG_CANT_DELETE_CURRENT = "START_DIALOG_CANT_DELETE_CURRENT";
	public static final String START_DIALOG_DEL_CONFIRM_TITLE = "START_DIALOG_DEL_CONFIRM_TITLE";
	/**
	 * The project-name and version-name texts list the same forbidden characters, with \\ standing
	 * for a single backslash in the returned string. The list is prose and is not used for any
	 * check here.
	 */
	public static final String START_INVALID_PROJECT_NAME = "START_INVALID_PROJECT_NAME";
	public static final String START_INVALID_PROJECT_NAME_EXISTS = "START_INVALID_PROJECT_NAME_EXISTS";
	public static final String START_INVALID_PROJECT_NAME_EMPTY = "START_INVALID_PROJECT_NAME_EMPTY";
	public static final String START_INVALID_BOOK_VERSION_NAME = "START_INVALID_BOOK_VERSION_NAME";

	/**
	 * LANGUAGE_CHANGED_MSG says the change takes effect after a restart, which agrees with BUNDLE
	 * being resolved once when the class initializes.
	 */
	public static final String LANGUAGE_TITLE_DIALOG = "LANGUAGE_TITLE_DIALOG";
	public static final String LANGUAGE_CHANGED_MSG = "LANGUAGE_CHANGED_MSG";
	public static final String LANGUAGE_CHANGED_MSG_ERROR = "LANGUAGE_CHANGED_MSG_ERROR";

	public static final String ALL_PAGES_VIEW_DELETE_BUTTON = "ALL_PAGES_VIEW_DELETE_BUTTON";
	public static final String ALL_PAGES_VIEW_INSERT_BUTTON = "ALL_PAGES_VIEW_INSERT_BUTTON";

	/**
	 * There are five jacket parts (front, back, two flaps, spine) and three custom-cover parts
	 * (front, back, spine), each with one tooltip text.
	 */
	public static final String JACKET_TOOLTIPS_FRONT = "JACKET_TOOLTIPS_FRONT";
	public static final String JACKET_TOOLTIPS_BACK = "JACKET_TOOLTIPS_BACK";
	public static final String JACKET_TOOLTIPS_FRONTFLAP = "JACKET_TOOLTIPS_FRONTFLAP";
	public static final String JACKET_TOOLTIPS_BACKFLAP = "JACKET_TOOLTIPS_BACKFLAP";
	public static final String JACKET_TOOLTIPS_SPINE = "JACKET_TOOLTIPS_SPINE";
	public static final String CUSTOM_COVER_TOOLTIPS_FRONT = "CUSTOM_COVER_TOOLTIPS_FRONT";
	public static final String CUSTOM_COVER_TOOLTIPS_BACK = "CUSTOM_COVER_TOOLTIPS_BACK";
	public static final String CUSTOM_COVER_TOOLTIPS_SPINE = "CUSTOM_COVER_TOOLTIPS_SPINE";

	/**
	 * MERGE_PROJECTS_COMMAND_MERGE_COMPLETE and CALENDAR_IMPORT_EVENTS_COMMAND_COMPLETE map to the
	 * same text, "Import completed successfully".
	 */
	public static final String MERGE_PROJECTS_COMMAND_COPYING_IMAGE = "MERGE_PROJECTS_COMMAND_COPYING_IMAGE";
	public static final String MERGE_PROJECTS_COMMAND_ADDING_PAGE = "MERGE_PROJECTS_COMMAND_ADDING_PAGE";
	public static final String MERGE_PROJECTS_COMMAND_MERGE_COMPLETE = "MERGE_PROJECTS_COMMAND_MERGE_COMPLETE";
	public static final String CALENDAR_IMPORT_EVENTS_COMMAND_COMPLETE = "CALENDAR_IMPORT_EVENTS_COMMAND_COMPLETE";

	/**
	 * CLEAN_TEMP_FILES_ERROR_MSG ends with \n, leaving room for detail appended after it.
	 */
	public static final String CLEAN_TEMP_FILES_SUCCESS_MSG = "CLEAN_TEMP_FILES_SUCCESS_MSG";
	public static final String CLEAN_TEMP_FILES_ERROR_MSG = "CLEAN_TEMP_FILES_ERROR_MSG";

	/**
	 * The lookup key here is the string "COPY_OF_SUFFIX", so locale bundles must use that string
	 * as the key even though the identifier says PREFIX. The text "Copy of " keeps its trailing
	 * space, so "Copy of " + "Trip" gives "Copy of Trip".
	 */
	public static final String COPY_OF_PREFIX = "COPY_OF_SUFFIX";
	/**
	 * Both texts take two %d values, the user's rating first and the community rating second,
	 * inside <html> tags with a <br>. String.format(text, 4, 3) gives "<html>Set my rating to
	 * 4<br>(Community rating is 3)</html>".
	 */
	public static final String RATING_STARS = "RATING_STARS";
	public static final String RATING_STARS_COMMU = "RATING_STARS_COMMU";

	/**
	 * ASSET_IMAGE_ALREADY_IN_PHOTO_TRAY ends with "Replace?", a yes/no question.
	 * ASSET_IMAGE_COPIED and COPY_ASSET_FILE_ERROR_MSG report the two possible outcomes.
	 */
	public static final String COPY_ASSET_FILE_ERROR_MSG = "COPY_ASSET_FILE_ERROR_MSG";
	public static final String ASSET_IMAGE_ALREADY_IN_PHOTO_TRAY = "ASSET_IMAGE_ALREADY_IN_PHOTO_TRAY";
	public static final String ASSET_IMAGE_COPIED = "ASSET_IMAGE_COPIED";

	/**
	 * The text carries __START__ and __END__ and ends with a trailing space. Replacing them with
	 * two dates gives "Valid dates range from <start> to <end>." on the second line.
	 */
	public static final String CALENDAR_DATE_OUT_OF_RANGE = "CALENDAR_DATE_OUT_OF_RANGE";

	public static final String CALENDAR_COVER_STRING = "CALENDAR_COVER_STRING";

	/**
	 * The two calendar saving texts carry support codes 101 and 102, in the same wording as the
	 * project saving messages.
	 */
	public static final String CALENDAR_PROJECT_IS_NULL_WHILE_SAVING = "CALENDAR_PROJECT_IS_NULL_WHILE_SAVING";
	public static final String CALENDAR_EXCEPTION_WHILE_SAVING = "CALENDAR_EXCEPTION_WHILE_SAVING";
	
	public static final String CALENDAR_ADD_BACKGROUND_BUTTON = "CALENDAR_ADD_BACKGROUND_BUTTON";
	public static final String CALENDAR_REMOVE_BACKGROUND_BUTTON = "CALENDAR_REMOVE_BACKGROUND_BUTTON";
	
	public static final String DYNAMIC_CLIPART_MISSING_ASSET = "DYNAMIC_CLIPART_MISSING_ASSET";
	
	/**
	 * Each row is a two-element {key, text} pair whose first element is one of the constants
	 * above. ListResourceBundle builds its lookup from the pairs, so row order does not matter and
	 * the rows need not follow the order of the declarations.
	 */
	private static final Object[][] contents = {
		{NOT_ENOUGH_MEM_TO_START_APP, "Please restart your computer to free the computer memory and try again.\n\nThere is currently not enough free memory available for BookDesigner to work."},
		{ABOUT_RECOVERY_TOOL_OPTION, "Recovery Tool..."},
		{ABOUT_SUPPORT_UPLOAD_OPTION, "Troubleshooting..."},
		{NO_WRITE_PERMISSION_PROJECT_DIR, "No write permission, please contact your system administrator:"},
		{INSTALLATION_PROBLEM, "The software has not been installed correctly"},
		{BOOK_VERSION_TOO_RECENT, "This project has been created by a more recent version of BookDesigner.\nPlease install the latest version of BookDesigner to read this project."},
		{FONT_INSTALLED_RESTART, "New font types have been installed.\nPlease click OK and restart BookDesigner to get started."},
		{PROBLEM_DELETING_FILES, "Can't delete files: "},
		{INVALID_IMPORT_FILE, "The imported file is not a valid IxviTec BookDesigner project file"},
		{EXPORT_SUCCESS_MSG, "Export Successful!\n\nThe file has been saved on your disk at:\n__PATH__"},
		{EXPORT_ERROR_MSG, "Error Exporting the project. Operation cancelled.\n"},
		{IMPORT_DONE_EXIT_MSG, "Import successful!\n\nBookDesigner must be restarted.\nPlease click on OK to close BookDesigner."},
		{IMPORT_OVERWRITE_MSG, "There is an existing project with the same name.\nImporting this file will overwrite the existing project.\nDo you want to continue?\n\n(You can use the copy project option of file menu\nbefore importing the file to preserve the existing project)"},
		{IMPORT_OVERWRITE_TITLE, "Importing over an existing project"},
		{NOT_JPEG_FILE, "This image is not a jpeg file. Only jpeg files are supported for the moment."},
		{UNSUPPORTED_IMAGE_TYPE, "Unsupported jpeg type. Please convert this image into sRGB jpeg image (CMYK not supported)."},
		{UNSUPPORTED_CHARACTER_SET, "Some input characters are not supported by our printing system.\n\nHere is the list of supported language:\nAfrikaans, Basque, Catalan, Danish, Dutch, English, Faroese, Finnish, French\nGalician, German, Icelandic, Indonesian, Italian, Malay, Norwegian\nPortuguese, Spanish, Swahili, Swedish."},
		{NOT_ENOUGH_RESOLUTION, "The resolution of this image is too low for printing.\nImage size must be at least 800x600 pixels.\nFor scanned photo, please scan the photo again at 300 dpi or better."},
		{TOO_BIG_RESOLUTION, "The resolution of this image is too large.\nThe maximum size is 8000x8000 pixels."},
		{PROBLEM_CREATING_WEB_VIEW, "There was a problem creating the Internet book viewer, cancelling operation."},
		{PROBLEM_CREATING_PDF, "There was a problem creating the PDF, cancelling operation."},
		{PROBLEM_CREATING_PREVIEW_BOOK, "There was a problem creating the preview, cancelling operation."},
		{PROBLEM_CREATING_PREVIEW_PAGE, "Problem creating the preview for page __PAGENO__."},
		{PROJECTNAME_ALREADY_EXIST, "This project name already exist, please enter a new project name."},
		{SAVEAS_COMPLETED, "Project saved.  You can now open the project <__PROJECTNAME__> using the file menu."},
		{SAVEAS_EXCEPTION, "Problem creating new project: "},
		{CANT_LAUNCH_DEFAULT_EMAIL_PROGRAM, "Can't launch your default mail program."},
		{CANT_LAUNCH_3D_VIEWER, "Can't launch IxviTec BookViewer, make sure its correctly installed."},
		{UTF_XML_READING_EXCEPTION1, "Project's book.xml is corrupted.  Please contact support providing error code 44."},
		{UTF_XML_READING_EXCEPTION2, "Project's book.xml is corrupted.  Please contact support providing error code 45."},
		{CANNOT_OPEN_PROJECT, "Problem opening the project.  Operation aborted."},
		{PROBLEM_OPENING_PROJECT_IMAGE, "Problem reading a photo on page __PAGENO__, photo removed from the project."},
		{PROBLEM_OPENING_PROJECT, "Problem opening the project.\nSome page background can be missing."},
		{CANNOT_OPEN_PROJECT_CODE_60, "Can't load project... Please contact our technical support with error code 60."},
		{PROBLEM_OPENING_TOC_PROJECT, "Problem opening the project.\nOpening the project without its table of contents."},
		{PROBLEM_SAVING_PROJECT_RENAME, "A problem occurred... Please restart BookDesigner. (Error code 333)"},
		{PROBLEM_SAVING_PROJECT_IO, "A problem occurred while saving... Please contact our technical support with error code 34."},
		{PROBLEM_UPGRADING_BOOK_VERSION_CODE_51, "A problem occurred while saving... Please contact our technical support with error code 51."},
		{PROBLEM_UPGRADING_BOOK_VERSION_CODE_52, "A problem occurred while saving... Please contact our technical support with error code 52."},
		{PROBLEM_UPGRADING_BOOK_VERSION_CODE_53, "Can't load project... Please contact our technical support with error code 53."},
		{PROBLEM_UPGRADING_BOOK_VERSION_CODE_54, "Can't load project... Please contact our technical support with error code 54."},
		{EMAIL_MESSAGE_SUBJECT, "Photo Book: __PROJECTNAME__"},
		{EMAIL_MESSAGE_BODY, "\n--\nHow can I see the amazing photo book \"__PROJECTNAME__\" attached to this email?\nSimple:\n1- Download and install, if it's not already done, the free player BookViewer by following this link:\n   __LINK__\n2- Come back to this message and open the file \"__PROJECTNAME__.book\" attached to this email.\nAnd voil\u00e0!"},
		{ASK_SENDER_EMAIL_MESSAGE, "Please enter your email address:"},
		{ASK_SENDER_EMAIL_TITLE, "Sender email address"},
		{ASK_EMAIL_MESSAGE, "Please enter your email address to receive software updates\nand benefit from our special offers:"},
		{ASK_EMAIL_TITLE, "Software Update sign up"},
		{FUNCTION_NOT_SUPPORTED, "Sorry, this function is not supported by your system."},
		{WARNING, "Warning"},
		{CONNECTING_TO_INTERNET, "Connecting to the internet..."},
		{CONNECTING_TO_SERVER, "Connecting to IxviTec servers..."},
		{UPDATE_DIALOG_TITLE, "Check for update"},
		{NO_UPDATE_AVAILABLE_MSG, "No update available."},
		{INSTALL_NOW_BUTTON, "Install Now"},
		{INSTALL_LATER_BUTTON, "Later"},
		{UPDATE_DOWNLOAD_COMPLETED, "Download successful!\nClick OK to complete the installation."},
		{UPDATE_DOWNLOAD_FAILED, "Download failure...\nClicking OK will open your web browser and navigate to the manual installation process."},
		{UPDATE_DOWNLOAD_MANUAL, "Clicking OK will open your web browser and navigate to the manual installation process."},
		{UPDATE_CANNOT_OPEN_BROWSER, "Opening web browser failed...\nPlease visit %s to download the version of the software manually."},
		{INSTALL_MANDATORY_TO_ORDER, "You must update to the latest version of BookDesigner to place an order.\n\nDo not hesitate to contact \"support@vendor.example\" if you need assistance."},
		{NEW_BACKGROUND_TO_DOWNLOAD, "There are __COUNT__ new page backgrounds available for download.\n\nDo you want to download them now?"},
		{SHOW_DOWNLOADED_BACKGROUND, "Download successful!\n\nClick on OK to see the new downloaded backgrounds."},
		{NEW_PLUGIN_TO_DOWNLOAD, "There following content package is new or has been updated:\n\n__LIST__\nDo you want to download it now?"},
		{NEW_PLUGINS_TO_DOWNLOAD, "These __COUNT__ content packages are either new or have been updated:\n\n__LIST__\nDo you want to download them now?"},
		{NEW_PLUGINS_DOWNLOADED, "Download successful!\n\nClick to close BookDesigner.\n\nThe new content will be available after you have restarted BookDesigner."},
		{NEW_PLUGINS_DOWNLOADED_BUTTON, "Quit BookDesigner"},
		{NO_BACKGROUND_FOLDER, "No backgrounds available"},
		{NO_PHOTO_CORDER_FOLDER, "No photo borders available"},
		{TAB_NAME_SELECT_PICTURES, "Select Pictures"},
		{TAB_NAME_EDIT_TOC_BOOK, "Table of Contents"},
		{TAB_NAME_EDIT_CALENDAR, "Edit Calendar"},
		{TAB_NAME_EDIT_BOOK, "Edit Book"},
		{TAB_NAME_ORDER_BOOK, "Order Book"},
		{TAB_NAME_ORDER_CALENDAR, "Order Calendar"},
		{TAB_NAME_SUPPORT, "Help and support"},
		{TAB_NAME_PREVIEW, "Preview"},
		{TAB_NAME_SELECT_PICTURES_TOOLTIP, "Select pictures you would like to add to your book"},
		{TAB_NAME_EDIT_BOOK_TOOLTIP, "Design your book by placing pictures on pages"},
		{TAB_NAME_EDIT_CALENDAR_TOOLTIP, "Design your calendar by placing pictures on pages"},
		{TAB_NAME_ORDER_BOOK_TOOLTIP, "Order a printed book"},
		{TAB_NAME_SUPPORT_TOOLTIP, "Answers to most of your questions, including a user guide"},
		{TAB_NAME_PREVIEW_TOOLTIP, "Display the book as it will be printed"},
		{LANDSCAPE, "landscape"},
		{PORTRAIT, "portrait"},
		{PHOTO_TOOLTIP, "Drag and Drop a photo here\nto replace it"},
		{NO_IMAGE_IN_DIRECTORY_TOOLTIP, "No image in this directory. Select a directory in the left pane."},
		{PHOTO_DROPIN_TOOLTIP, "Drag and Drop a photo here\nto add it to the book"},
		{PHOTO_DROPIN_CAPTION, "Drag and Drop\nPhoto Here"},
		{CAPTION_DROPIN_TOOLTIP, "Click here to\nmodify text"},
		{CAPTION_DROPIN_CAPTION, "Click to\nadd text"},
		{TEXTUI_ERROR_MESSAGE, "Text Error! Code 72\n\nPlease contact support@vendor.example\n"},
		{MINIMUM_SCREEN_SIZE_MSG, "This application requires a minimum screen size of "},
		{MAXIMUM_PAGE_COUNT_LEATHER_WARNING, "Please take note that the maximum number of pages is:\n- 80 pages for leather-bound books\n- 100 pages for suede-like books"},
		{MAXIMUM_PAGE_COUNT_ABSOLUTE_WARNING, "The maximum of 120 pages has been reached."},
		{EMAIL_SUPPORT_MSG, "To contact customer service please send an email to:\nsupport@vendor.example"},
		{PRINT_AT_HOME_WARNING_MSG, "Please take note that the print at home function do not offer the same quality as offered by our print service.\nThe text printing technique is different and background image is limited to the low resolution images provided for screen viewing."},
		{NO_PAGE_LAYOUT_FOR_X_PHOTO_PER_PAGE, "There is no page layout that support this number of photo per page"},
		{IMAGE_ALREADY_IN_PHOTO_TRAY, "This image is already in the photo tray"},
		{PHOTO_TRAY_EMPTY_TAB_NAME, "No Picture"},
		{PHOTO_TRAY_TAB_TOOLTIP, "Click on the tab to display the pictures in the specified range"},
		{PHOTO_TRAY_DND_MSG, "Drag and Drop your pictures here or double-click on a picture to add it"},
		{CONFIRM_ROTATING_PHOTO_FROM_TRAY_MSG, "This photo is part of the book. The photo will be removed from the book before applying the rotation.\nDo you want to continue?"},
		{CONFIRM_REMOVE_PHOTO_FROM_TRAY_MSG, "This photo is part of the book. Do you really want to remove it?"},
		{CONFIRM_REMOVE_PHOTO_FROM_TRAY_TITLE, "Removing photo from project"},
		{RESOLUTION_WARNING_DIALOG_MSG, "The resolution of this picture is below the recommended minimum.\nYou can zoom out if you enlarged the picture or select a smaller location for this photo.\n\nEach time a picture won't have the recommended resolution,\nthe yellow warning icon will be displayed on the picture.\n\nThis is only a warning. The image will be printed, but its quality will be suboptimal."},
		{HELP_BUTTON, "Help"},
		{CUSTOMIZATION_NAME_ALREADY_EXISTS, "The provided version name already exist.\nPlease choose a new name."},
		{CUSTOMIZATION_PLEASE_ENTER_A_NAME, "Please provide a name for the new version."},
		{CUSTOMIZATION_EDITING_BASE_BOOK, "Editing Base book"},
		{CUSTOMIZATION_EDITING_CUSTOM_BOOK, "Editing: %s"},
		{NAV_TOOLBAR_PREVIOUS_BUTTON, "Go to previous page"},
		{NAV_TOOLBAR_NEXT_BUTTON, "Go to next page"},
		{NAV_TOOLBAR_ADD_BUTTON, "Add a page"},
		{NAV_TOOLBAR_PAGE_DROP_LIST, "List of pages"},
		{VIEW_TOOLBAR_TWO_PAGES_BUTTON, "Display two pages"},
		{VIEW_TOOLBAR_FOUR_PAGES_BUTTON, "Display many pages of medium size"},
		{VIEW_TOOLBAR_SIX_PAGES_BUTTON, "Display many pages of small size"},
		{VIEW_TOOLBAR_3D_PREVIEW_TOOLTIPS, "3D book preview (launch IxviTec BookViewer)"},
		{LAYOUT_TOOLBAR_PAGE_LAYOUT_DROP_DOWN, "Page Layouts"},
		{LAYOUT_TOOLBAR_PREVIOUS_BUTTON, "Previous Page Layout"},
		{LAYOUT_TOOLBAR_NEXT_BUTTON, "Next Page Layout"},
		{LAYOUT_TOOLBAR_UNDO_BUTTON, "Undo last page layout change"},
		{LAYOUT_TOOLBAR_BACKGROUND_BUTTON, "Page Background Pattern"},
		{LAYOUT_TOOLBAR_BORDER_BUTTON, "Photo Border"},
		{LAYOUT_TOOLBAR_SHADOW_BUTTON, "Add a shadow under texts and photos"},
		{LAYOUT_TOOLBAR_COLOR_DROP, "Page Background Color"},
		{LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON, "Show page layouts for the number of photos currently on the page"},
		{LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON_JACKET_PAGES, "Show all page layouts for this jacket part"},
		{LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON_CUSTOM_COVER_PAGES, "Show all page layouts for custom cover part"},
		{LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST, "Page Layouts"},
		{LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_TOOLTIP, "Show all page layouts"},
		{LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_NONE_ALLOWED, "This page does not allow\nthis photo count."},
		{LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_NO_USER_LAYOUT, "There is no custom layout yet."},

		{LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_0, "photo (text only)"},
		{LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_1, "photo per page"},
		{LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT, "photos per page"},

		{LAYOUT_TOOLBAR_FREESTYLE_BUTTON, "Advanced"},
		{LAYOUT_TOOLBAR_FREESTYLE_BUTTON_TOOLTIP, "Edit this page layout (Advanced mode)"},
		{LAYOUT_TOOLBAR_CUSTOM_LAYOUTS_TEXT, "Custom Layouts"},
		{LAYOUT_ICON_CUSTOM_LAYOUTS_TOOLTIP, "Custom layout"},
				
		{LAYOUT_CALENDAR_TOOLBAR_HORIZONTAL_BUTTON, "Horizontal Photo"},
		{LAYOUT_CALENDAR_TOOLBAR_VERTICAL_BUTTON, "Vertical Photo"},
		{LAYOUT_CALENDAR_TOOLBAR_FULLPAGE_BUTTON, "Full Page Photo"},		
		
		{LAYOUT_TOOLBAR_COMMUNITY_LAYOUTS_TEXT, "Community Layouts"},
		{LAYOUT_TOOLBAR_COMMUNITY_LAYOUTS_TOOLTIP, "Choose page layouts shared by the IxviTec community"},
		{LAYOUT_TOOLBAR_SHARE_COMMUNITY_LAYOUTS_TEXT, "Share this page layout..."},
		{LAYOUT_TOOLBAR_SHARE_COMMUNITY_LAYOUTS_TOOLTIP, "Share this page layout with the IxviTec community"},

		{PAGE_TOOLBAR_SWAP_PAGES_BUTTON_TOOLTIP, "Swap Pages"},
		{PHOTO_TOOLBAR_FLIP_BUTTON, "Horizontal Flip"},
		{PHOTO_TOOLBAR_ROTATE_BUTTON, "Rotate Clockwise"},
		{PHOTO_TOOLBAR_CROP_ZOOM_BUTTON, "Zoom and Crop photo"},
		{PHOTO_TOOLBAR_SET_AS_BACKGROUND_BUTTON, "Set this photo as background"},
		{PHOTO_TOOLBAR_ZOOMIN_BUTTON, "Zoom in photo"},
		{PHOTO_TOOLBAR_ZOOMOUT_BUTTON, "Zoom out photo"},
		{PHOTO_TOOLBAR_REMOVE_BUTTON, "Remove this photo from the page"},
		{PHOTO_TOOLBAR_REMOVE_EMPTY_PHOTO_BUTTON, "Remove this place holder from the page"},
		{PHOTO_TOOLBAR_REMOVE_TEXT_BUTTON, "Remove this place holder from the page"},
		{PHOTO_TOOLBAR_DECORATOR_OPTIONS, "Edit this Deco options"},
		
		{FREESTYLE_TOOLBAR_APPLY, "Apply"},
		{FREESTYLE_TOOLBAR_CANCEL, "Cancel"},
		{FREESTYLE_TOOLBAR_ADD_PHOTO, "New Photo"},
		{FREESTYLE_TOOLBAR_ADD_TEXT, "New Text"},
		{FREESTYLE_TOOLBAR_APPLY_TOOLTIP, "Apply changes to this page layout"},
		{FREESTYLE_TOOLBAR_CANCEL_TOOLTIP, "Cancel changes to this page layout"},
		{FREESTYLE_TOOLBAR_ADD_PHOTO_TOOLTIP, "Add a new photo place holder"},
		{FREESTYLE_TOOLBAR_ADD_TEXT_TOOLTIP, "Add a new text place holder"},
		{FREESTYLE_TOOLBAR_SNAPPING_TOOLTIP, "Enable/disable alignment guides snapping"},

		{NAV_TOOLBAR_COVER, "Cover"},
		{NAV_TOOLBAR_PAGE, "Page"},
		{NAV_TOOLBAR_PAGES, "Pages"},
		{NAV_TOOLBAR_VIEW_ALL_PAGES, "View All Pages"},
		{NAV_TOOLBAR_FLYLEAF_PAGE, "Flyleaf Page"},

		{CROP_TOOLBAR_ACCEPT_BUTTON, "Accept and apply the changes"},
		{CROP_TOOLBAR_CANCEL_BUTTON, "Cancel changes and quit crop mode"},
		
		{TEXT_DIALOG_TITLE, "Text"},
		{TEXT_DIALOG_CANT_GROW_WINDOW, "Text would go out of the text box,\ncan't perform the requested action"},
		{BACKGROUND_DIALOG_TITLE, "Page Background"},
		{BORDER_DIALOG_TITLE, "Borders and Shadows"},
		{ORDER_SELECT_COUNTRY, "Please select a country from the list."},
		{ORDER_SELECT_COUNTRY_REVIEWED, "Please check the box to confirm that you reviewed your book."},
		{ORDER_SELECT_STATE, "Please select a state from the list."},
		{ORDER_SELECT_PROVINCE, "Please select a province from the list."},
		{ORDER_ENTER_VALID_QUANTITY, "Please enter a valid book quantity."},
		{ORDER_SELECTED_SALUTATION, "Please select a salutation."},
		{ORDER_ENTER_FIRSTNAME, "Please enter your first name."},
		{ORDER_ENTER_LASTNAME, "Please enter your last name."},
		{ORDER_ENTER_ADDRESS, "Please enter your address (max 34 characters per line)."},
		{ORDER_ENTER_CITY, "Please enter your city."},
		{ORDER_ENTER_VALID_ZIP, "Please enter a valid 5 digits zip code."},
		{ORDER_ENTER_VALID_POSTAL_CODE, "Please enter a valid postal code.\nExample of a valid postal code: A1A 1A1"},
		{ORDER_ENTER_INTL_POSTAL_CODE, "Please enter your postal code."},
		{ORDER_ENTER_VALID_PHONE, "Please enter a valid phone number, including the area code.\nExample of a valid phone number: (555)555-0100"},
		{ORDER_ENTER_EMAIL, "Please enter a valid email address."},
		{ORDER_ENTER_INTL_PHONE, "Please enter your phone number."},
		{ORDER_CLASSIC_BOOK_DESC, "Classic Hardcover Photo Book"},
		{ORDER_SMALL_BOOK_DESC, "Small Hardcover Photo Book"},
		{ORDER_SUEDE_DESC, "__COLOR__ cover"},
		{ORDER_LEATHER_DESC, "__COLOR__ cover"},
		{ORDER_JACKET_DESK, "with custom jacket"},
		{ORDER_MAN_TITLE, "Mr."},
		{ORDER_WOMAN_TITLE, "Mrs."},
		{ORDER_MISS_TITLE, "Miss"},
		{ORDER_KNOWUS_0, "How do you know us?"},
		{ORDER_KNOWUS_1, "Friend referral"},
		{ORDER_KNOWUS_2, "Google Search"},
		{ORDER_KNOWUS_3, "Ad on a web site"},
		{ORDER_KNOWUS_4, "Magazine/Newspaper/TV"},
		{ORDER_KNOWUS_5, "Other"},

		{ORDER_CONFIRM_NO_DIECUT_NO_JACKET, "Selected Book Cover:\nNo window, no custom book jacket"},

		{ORDER_CONNECTING_PAYPAL, "Connecting to payment provider...<BR/><BR/>If this page appears for more than 10 seconds<BR/>click on the reload button below<BR/>"},
		{ORDER_CONNECTING_PAYPAL_BUTTON, "Reload"},
		{ORDER_ERROR_STEP1, "An error occurred, please contact our support team...\n"},
		{ORDER_UPLOAD_PREPARE_FILES, "Preparing your book for sending..."},
		{ORDER_UPLOAD_PREPARE_ERROR, "An error occurred while preparing your book for transfer\nPlease contact our support team.\n"},
		{ORDER_UPLOAD_SENDING_FILES, "Transferring your book to IxviTec..."},
		{ORDER_UPLOAD_SENDING_FILES_99, "Completing transfer (can take up to 2 minutes)"},
		{ORDER_UPLOAD_COMPLETED, "Transfer successful. Opening browser, please wait..."},
		{ORDER_UPLOAD_SENDING_ERROR, "An error occurred while sending your book to IxviTec\nPlease contact our support team.\n"},
		{ORDER_UPLOAD_SERVER_ERROR, "We are currently experiencing server issues.\nPlease try reordering in a few hours or contact our support team."},
		{ORDER_UPLOAD_COMPLETED_LABEL, "Connecting to online payment service (please wait)"},
		{ORDER_UPLOAD_CANT_CONNECT_SERVER, "Your computer is behind a Firewall that prevent the connection to our servers.\nClick OK to send your book using the alternative procedure.\n\nDo not hesitate to contact \"support@vendor.example\" if you need more assistance."},
		{ORDER_UPLOAD_CANT_CONNECT_INTERNET, "Cannot establish a connection to the internet.\nPlease make sure you have access to internet, then quit the software and try again."},
		{ORDER_UPLOAD_MUST_UPDATE, "We completed a server upgrade in order to enhance our service.\nAs a result of this upgrade, you must update your version of BookDesigner\nto place an order. We apologize for the inconvenience.\n\nClick the OK button to be directed to the download page."},
		{ORDER_UPLOAD_PAYMENT_PROMPT, "Your book has been transferred successfully!\n\nA confirmation email has been sent.\n\n"},
		{ORDER_UPLOAD_CANCEL_PROMPT, "Do you really want to cancel?"},
		{ORDER_UPLOAD_CANCEL_RESTART_PROMPT, "BookDesigner will now close. Please restart it afterward."},
		{OPENING_URL_IN_BROWSER_STRING_FORMAT, "Opening this URL in your web browser:<br/><br/><b>%s</b>"},
		{OPENING_URL_IN_BROWSER_TRY_AGAIN_BUTTON, "Try Again"},

		{ORDER_UPLOAD2_RETRY_CHOICE, "Try to resume transfer"},
		{ORDER_UPLOAD2_ALTERNATIVE_CHOICE, "Use the alternative order process"},
		{ORDER_UPLOAD2_INTERNET_CONNECTION_FAILURE_MSG, "Can't connect to the Internet.\nPlease confirm that you are having access to the internet or try to establish a connection.\nDo you want to try to resume the transfer or send your book via an alternative order process?\n\n"},
		{ORDER_UPLOAD2_UPLOAD_SERVER_CONNECTION_FAILURE_MSG, "The IxviTec server seems to have a problem.\nDo you want to try to resume the transfer or send your book via an alternative order process?\n\n"},
		{ORDER_UPLOAD2_UPLOAD_GENERIC_FAILURE_MSG, "There is a problem with the transfer process.\nDo you want to try to resume the transfer or send your book via an alternative order process?\n\n"},
		{ORDER_UPLOAD2_PREPARE_FILES, "Preparing your book for transfer..."},
		{ORDER_UPLOAD2_CREATE_SHOPPING_CART, "Transfer successful. Creating the shopping cart..."},
		{ORDER_UPLOAD2_PREPARE_ERROR_LABEL, "** Error while preparing the book for sending, the order has been cancelled **\nPlease contact our support team.\n"},
		{ORDER_UPLOAD2_ERROR_LABEL, "** Error while sending your book, the order has been cancelled **\nPlease contact our support team.\n"},
		{ORDER_UPLOAD2_SHOPPING_CART_READY, "The shopping cart is ready."},
		{ORDER_UPLOAD2_SHOPPING_CART_ERROR, "** There has been an error creating your shopping cart from the received files.**\nPlease contact our support team.\n"},
		{ORDER_UPLOAD2_INTERRUPTED, "** Cancelled **"},
		{TRANSFERRING_FILE_OPERATION_MESSAGE, "Transferring file %d of %d"},

		{ORDER_NO_SMALL_LEATHER, "Sorry, we do not offer small book in leather material."},
		{ORDER_NO_SMALL_JACKET, "Jacket available for classic size only."},

		{ORDER_TAB_CANCEL_YES,"Yes, cancel this order"},
		{ORDER_TAB_CANCEL_NO,"No"},
		{ORDER_TAB_CANCEL, "By leaving the order tab you are cancelling the current order.\nYou will be ask to send your book to our server again the\nnext time you click on the order tab.\n\nDo you really want to cancel this order?"},
		
		{ORDER_MIN_PAGE_COUNT_YES,"Yes, I will add pages"},
		{ORDER_MIN_PAGE_COUNT_NO,"No, please fill with blank pages"},
		{ORDER_MIN_PAGE_COUNT, "Your book do not have the minimum number of pages requiered.\nA photo book must have at least 20 pages to be ordered.\nWe suggest that you cancel the order, add pages and resubmit your order.\n\nDo you want to cancel this order?"},
		
		{ORDER_EMPTY_PAGES_YES,"Order with empty pages"},
		{ORDER_EMPTY_PAGES_NO,"Cancel, I'll fix it"},
		{ORDER_EMPTY_PAGES_SINGULAR,"Page __PAGES__ is empty (no photo, no text).\nWant do you want to do?"},
		{ORDER_EMPTY_PAGES_PLURAL,"Pages __PAGES__ are empty (no photo, no text).\nWant do you want to do?"},
		{ORDER_BLACK_TEXT,"There is some text box(es) on page __PAGES__ with black text on black background.\nPlease change the text color or remove the text."},
		
		{ORDER_TEXT_OVERFLOW_PAGES_YES,"Order as it appears"},
		{ORDER_TEXT_OVERFLOW_PAGES_NO,"Cancel, I'll fix it"},
		{ORDER_TEXT_OVERFLOW_PAGES_SINGULAR,"Page __PAGES__ contains a text caption with more characters\nthan allowed (red boxes around text)\nWant do you want to do?"},
		{ORDER_TEXT_OVERFLOW_PAGES_PLURAL,"Pages __PAGES__ contain a text caption with more characters\nthan allowed (red boxes around text)\nWant do you want to do?"},
		
		{ORDER_TAB_EXIT_FROM_BROWSER, "After completing the payment you will receive a payment\nconfirmation by email attesting that we are processing your order.\n\nThanks for your business!\nThe IxviTec team"},
		{ORDER_CANNOT_OPEN_BROWSER_PAYPAL, "Opening your internet browser on the payment service failed.\n\nAn invoice will be sent by email in the next 24 hours."},
		{ORDER_TAB_PAYPAL_BROWSER, "You will now be transferred to our payment provider's web site.\nthrough your web browser.\n\nThanks for your business!\nThe IxviTec team"},
		{ORDER_TAB_FREE_ORDER, "Your book has been sucessfully sent to our server.\n\nThanks for your business!\nThe IxviTec team"},

		{ORDER_INVALID_COUPON, "Invalid coupon code"},
		{ORDER_COUPON_MIN_PURCHASE, "This coupon is subject to a minimum purchase amount.\nThis order do not meet the coupon minimum amount (before tax and shipping)."},
		{ORDER_COUPON_NOT_APPLIED, "Do you want to apply the coupon <__COUPON__> to this order?"},

		{ORDER_LAUNCH_DATE, "Please take note that all orders made before May 29th 2006\nwill be process on May 29th 2006, the printing service launch date.\n\nOrder now and be among the first to receive your photo book!"},
		{ORDER_ALTERNATIVE_WITHOUT_PROJECT, "Please open your project before using the alternative order process."},

		{TEXT_BRACKET_MSG, "Characters \"<\", \">\" and \"&\" are not allowed in text caption. Those characters have been replaced by \"[\", \"]\" or space respectively."},

		{SAVE_EMAILED_IMAGE_TITLE, "Store page images"},
		{SAVE_EMAILED_IMAGE_MSG, "Do you want to save the images on your disk?"},
		{SAVE_EMAILED_IMAGE_MESSAGE, "The PDF file has been saved at this location:\n%s\n\nThis file can now be add as attachment to an email."},
		{PREVIEW_IMAGE_CORRUPTED, "An image is corrupted.\nThis image will not appear in preview mode.\nReplace this image before ordering."},

		{LOAD_PROJECT_PHOTOTRAY_ERROR, "Error loading project: can't find a picture, project may be corrupted."},
		{LOAD_PROJECT_ERROR, "Error loading project."},

		{ADD_PAGE_AT_THE_END_CONFIRM, "Do you want to add a page at the end of the book?"},

		{EXPORT_DAT_PROJECT_DONE, "The file has been created with success:\n__FILENAME__\n\nClick OK to open a browser on the upload page\n__URL__"},

		{START_DIALOG_DEFAULT_PROJECT_NAME, "Project"},
		{START_DIALOG_DEFAULT_CALENDAR_PROJECT_NAME, "Calendar"},
		{START_DIALOG_EMPTY_PROJECT, "Empty Book"},
		{START_DIALOG_DEL_CONFIRM_MSG, "Are you sure you want to delete project <__NAME__>?"},
		{START_DIALOG_DEL_CONFIRM_TITLE, "Delete Project"},
		{START_INVALID_PROJECT_NAME, "A project name cannot contain any of the following characters:\n* / \\ \" ? : ; . , [ ] | = < >"},
		{START_INVALID_PROJECT_NAME_EXISTS, "A project with this name already exists."},
		{START_INVALID_PROJECT_NAME_EMPTY, "Please provide a project name."},
		{START_INVALID_BOOK_VERSION_NAME, "A version name cannot contain any of the following characters:\n* / \\ \" ? : ; . , [ ] | = < >"},
		{START_DIALOG_CANT_DELETE_CURRENT, "This project is open.  Please close the projet before deleting it."},

		{LANGUAGE_TITLE_DIALOG, "Set Language"},
		{LANGUAGE_CHANGED_MSG, "The change has been done and will be effective on BookDesigner restart."},
		{LANGUAGE_CHANGED_MSG_ERROR, "An error occured, can't set language."},

		{ALL_PAGES_VIEW_DELETE_BUTTON, "Delete the two pages above"},
		{ALL_PAGES_VIEW_INSERT_BUTTON, "Insert two new pages after these ones"},

		{JACKET_TOOLTIPS_FRONT, "Jacket Front"},
		{JACKET_TOOLTIPS_BACK, "Jacket Back"},
		{JACKET_TOOLTIPS_FRONTFLAP, "Jacket Front Flap"},
		{JACKET_TOOLTIPS_BACKFLAP, "Jacket Back Flap"},
		{JACKET_TOOLTIPS_SPINE, "Spine"},
		
        {CUSTOM_COVER_TOOLTIPS_FRONT, "Cover Front"},
        {CUSTOM_COVER_TOOLTIPS_BACK, "Cover Back"},
        {CUSTOM_COVER_TOOLTIPS_SPINE, "Cover Spine"},

		{MERGE_PROJECTS_COMMAND_COPYING_IMAGE, "Copying image %d of %d"},
		{MERGE_PROJECTS_COMMAND_ADDING_PAGE, "Adding page %d of %d"},
		{MERGE_PROJECTS_COMMAND_MERGE_COMPLETE, "Import completed successfully"},

		{CALENDAR_IMPORT_EVENTS_COMMAND_COMPLETE, "Import completed successfully"},

		{CLEAN_TEMP_FILES_SUCCESS_MSG, "Temporary files removed successfully"},
		{CLEAN_TEMP_FILES_ERROR_MSG, "Error while removing temporary files\n"},

		{COPY_OF_PREFIX, "Copy of "},
		{RATING_STARS, "<html>Set my rating to %d<br>(Community rating is %d)</html>"},
		{RATING_STARS_COMMU, "<html>Change my rating to %d<br>(Community rating is %d)</html>"},

		{COPY_ASSET_FILE_ERROR_MSG, "Error while copying the file."},
		{ASSET_IMAGE_ALREADY_IN_PHOTO_TRAY, "An image with the same name is already in the Cliparts drawer.\n\nReplace?"},
		{ASSET_IMAGE_COPIED, "The image has been added to the Cliparts drawer."},

		{CALENDAR_DATE_OUT_OF_RANGE, "The date is not part of this calendar.\nValid dates range from __START__ to __END__. "},

		{CALENDAR_COVER_STRING, "Calendar Cover"},
		
		{CALENDAR_PROJECT_IS_NULL_WHILE_SAVING, "A problem occurred while saving... Please contact our technical support with error code 101."},
		{CALENDAR_EXCEPTION_WHILE_SAVING, "A problem occurred while saving... Please contact our technical support with error code 102."},
		
		{CALENDAR_ADD_BACKGROUND_BUTTON, "Add background"},
		{CALENDAR_REMOVE_BACKGROUND_BUTTON, "Remove background"}
	};

	/**
	 * Returns the shared static table itself rather than a copy, so every Resource that getBundle
	 * creates reads the same rows. ListResourceBundle calls this to build its key-to-text map.
	 */
	@Override
	protected Object[][] getContents()
	{
		return contents;
	}
}
