package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumTextEncoding;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.texteditor.TextEditorForm;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A style-able text caption in a Page
 */
public class BasicCaption extends PageElement {
    /**
     * Default text alignment
     */
    public static final int DEFAULT_TEXT_ALIGNMENT = 0;

    /**
     * Default vertical text alignment
     */
    public static final EnumVertAlignment DEFAULT_TEXT_ALIGNMENTV = null;

    /**
     * Default text color
     */
    public static final Color DEFAULT_TEXT_COLOR = Color.black;

    /**
     * Default box attributes (no box)
     */
    public static final BoxAttr DEFAULT_TEXT_BOX_ATTR = null;
    
    /**
     * Amount of extra room allowed before the text is considered overflowing.
     */
    private static final int TEXT_OVERFLOW_SAFE_MARGIN = 4;
    protected String text;
    protected CaptionLine[] lines;
    /*
     * Some captions may have a default text, shown in place of the text depending on the mode.
     */
    protected String defaultText;
    protected CaptionLine[] defaultTextLines;

    /*
     * Text Style
     * If the font name or size is not set, the one currently selected in the text editor is used
     */
    protected String fontname;
    protected int fontsize;
    protected Color fontcolor;
    /**
     * Text alignment option
     */
    protected int alignment;
    /**
     * Vertical text alignment option
     */
    protected EnumVertAlignment alignmentv;
    /**
     * Shadow override for this caption
     */
    protected EnumPageShadow shadowOverride;
    /**
     * Optional BoxAttr (single line or classic color box)
     */
    protected BoxAttr boxAttr;
    private boolean saveEvenIfEmpty;
    private Map<String, String> metadata;
    /**
     * Text encoding
     */
    protected EnumTextEncoding encoding;
    /**
     * If text does not fit within the caption holder
     */
    private boolean overflow;
    /**
     * If not null, contains a file that is to be printed below the text layer
     */
    private File underlayForPrint;
    /**
     * If not null, contains a file that is to be printed clipped and at the exact text location
     */
    private File textImageForPrint;
    /**
     * If not null, contains a file that is to be printed above the text
     */
    private File overlayForPrint;
    /**
     * Offset for the two layers underlayForPrint and overlayForPrint
     */
    private Point layersOffsetForPrint;
    /**
     * Bounding box constrained by the decorator, for printing. If null, getBoundingBox() is used instead.
     */
    private BoundingBox decoratorConstrainedBoundingBoxForPrint;
    /**
     * Output DPI of the print layers
     */
    private double layersOutputDPIForPrint;

    private String getDefaultFontName() {
        return TextEditorForm.currentMenuFontname;
    }

    private int getDefaultFontSize() {
        return TextEditorForm.currentMenuFontSize;
    }

    /**
     * Creates a basic Caption with preset styles
     */
    public BasicCaption(int id, String text, String defaultText) {
        // These preset values are the ones isDefaultFontName and isDefaultFontSize compare
        // against.
        this(id, text, defaultText,
                "Liberation Sans",
                12,
                DEFAULT_TEXT_COLOR,
                DEFAULT_TEXT_ALIGNMENT,
                DEFAULT_TEXT_ALIGNMENTV,
                DEFAULT_TEXT_BOX_ATTR,
                false,
                null);

        // Only in design mode, and only with an open project, do the project's metadata entries
        // override the preset font. A non-numeric size makes Integer.parseInt throw
        // NumberFormatException out of the constructor.
        if (Application.DESIGN_MODE) {
            final Project currentProject = CommandFactory.getMainWindowHack().getCurrentProject();
            if (currentProject != null) {
                final Map<String, String> projectMetadata = currentProject.getMetadata();
                if (projectMetadata != null) {
                    // The project may define an initial font for new captions
                    final String initialFont = projectMetadata.get("page_caption_initial_font");
                    final String initialFontSize = projectMetadata.get("page_caption_initial_font_size");
                    if (initialFont != null) {
                        setFontname(initialFont);
                    }
                    if (initialFontSize != null) {
                        setFontsize(Integer.parseInt(initialFontSize));
                    }
                }
            }
        }
    }

    /**
     * Creates a fully styled basic caption.
     */
    public BasicCaption(int id, String text, String defaultText, String fontname, int fontsize, Color fontcolor, int alignment, EnumVertAlignment alignmentv,
            BoxAttr boxAttr, boolean saveEvenIfEmpty, Map<String, String> metadata) {
        super(id);
        this.text = text;
        this.defaultText = defaultText;
        // The setters apply the fallbacks: a null font name or a size of -1 takes the text
        // editor's current choice, alignment -1 becomes 0, and a null color becomes black.
        setFontname(fontname);
        setFontsize(fontsize);
        setAlignment(alignment);
        setVertAlignment(alignmentv);
        setColor(fontcolor);
        setBoxAttr(boxAttr);
        setSaveEvenIfEmpty(saveEvenIfEmpty);
        // The map is copied so later edits here do not touch the caller's map. metadata is never
        // null after construction, which setText and setLines rely on.
        if (metadata == null) {
            this.metadata = new HashMap<String, String>();
        } else {
            this.metadata = new HashMap<String, String>(metadata);
        }
    }

    public BasicCaption(int id,
            String text, CaptionLine[] lines,
            String defaultText, CaptionLine[] defaultTextLines,
            String fontname, int fontsize, Color fontcolor,
            int alignment,
            EnumVertAlignment alignmentv,
            BasicCaption.BoxAttr boxAttr,
            boolean saveEvenIfEmpty,
            Map<String, String> metadata) {

        this(id, text, defaultText, fontname, fontsize, fontcolor, alignment, alignmentv, boxAttr, saveEvenIfEmpty, metadata);
        // Lines are assigned directly rather than through setLines, so an empty array is kept and
        // no default_text routing applies.
        this.lines = lines;
        this.defaultTextLines = defaultTextLines;

    }
    /*
     * Same as the previous constructor, plus the print layer fields
     */

    public BasicCaption(int id, String text, CaptionLine[] lines,
            String defaultText, CaptionLine[] defaultTextLines,
            String fontname, int fontsize, Color fontcolor,
            int alignment,
            EnumVertAlignment alignmentv,
            BasicCaption.BoxAttr boxAttr,
            File underlayFileForPrint,
            File textImageForPrint,
            File overlayFileForPrint,
            Point layersOffsetForPrint,
            BoundingBox decoratorConstrainedBoundingBoxForPrint,
            double layersOutputDPI,
            boolean saveEvenIfEmpty, Map<String, String> metadata) {

        this(id, text, lines, defaultText, defaultTextLines, fontname, fontsize, fontcolor, alignment, alignmentv, boxAttr, saveEvenIfEmpty, metadata);
        // In this class these print fields are only set here or copied; no setter changes them
        // afterwards.
        this.underlayForPrint = underlayFileForPrint;
        this.textImageForPrint = textImageForPrint;
        this.overlayForPrint = overlayFileForPrint;
        this.layersOffsetForPrint = layersOffsetForPrint;
        this.decoratorConstrainedBoundingBoxForPrint = decoratorConstrainedBoundingBoxForPrint;
        this.layersOutputDPIForPrint = layersOutputDPI;

    }

    /**
     * Copy constructor. Used by BasicCaption.getScaledCopy()
     */
    public BasicCaption(BasicCaption srcCaption, double scale) {
        // Text and style are copied as they are. shadowOverride and the overflow flag are not
        // carried over and start at their defaults.
        super(srcCaption, scale);
        text = srcCaption.text;
        defaultText = srcCaption.defaultText;
        fontname = srcCaption.fontname;
        fontsize = srcCaption.fontsize;
        fontcolor = srcCaption.fontcolor;
        alignment = srcCaption.alignment;
        alignmentv = srcCaption.alignmentv;
        saveEvenIfEmpty = srcCaption.saveEvenIfEmpty;
        copyMetadata(srcCaption);
        boxAttr = null;
        if (srcCaption.boxAttr != null) {
            boxAttr = new BoxAttr(srcCaption.boxAttr.color, srcCaption.boxAttr.blackOutline);
        }
        if (srcCaption.lines == null) {
            lines = srcCaption.lines;
        } else {
            // The copy gets its own array and its own CaptionLine objects, so replacing lines on
            // one caption does not touch the other.
            int lineCount = srcCaption.lines.length;
            lines = new CaptionLine[lineCount];
            for (int i = 0; i < lineCount; i++) {
                lines[i] = new CaptionLine(srcCaption.lines[i]);
            }
        }

        if (srcCaption.defaultTextLines == null) {
            defaultTextLines = null;
        } else {
            int lineCount = srcCaption.defaultTextLines.length;
            defaultTextLines = new CaptionLine[lineCount];
            for (int i = 0; i < lineCount; i++) {
                defaultTextLines[i] = new CaptionLine(srcCaption.defaultTextLines[i]);
            }
        }
        // The print files and the offset Point are shared with the source rather than copied, and
        // the offset is not scaled.
        underlayForPrint = srcCaption.underlayForPrint;
        textImageForPrint = srcCaption.textImageForPrint;
        overlayForPrint = srcCaption.overlayForPrint;
        layersOffsetForPrint = srcCaption.layersOffsetForPrint;
        // Unlike the offset, a stored print box is scaled with the copy.
        decoratorConstrainedBoundingBoxForPrint = srcCaption.decoratorConstrainedBoundingBoxForPrint == null
                ? null
                : new BoundingBox(srcCaption.decoratorConstrainedBoundingBoxForPrint, scale);
        // The layers keep their pixel size, so DPI scales inversely: a 300 DPI layer on a copy
        // scaled by 2 prints at 150 DPI. A scale of 0 gives an infinite value.
        layersOutputDPIForPrint = srcCaption.layersOutputDPIForPrint / scale;
    }

    public void copyMetadata(BasicCaption srcCaption) {
        if (srcCaption.getMetadata() == null) {
            metadata = new HashMap<String, String>();
        } else {
            metadata = new HashMap<String, String>(srcCaption.getMetadata());
        }
    }

    public BasicCaption(PlaceHolder placeHolder) {
        this(placeHolder.getElementId(), null, null);
    }

    /**
     * Creates an unscaled copy of the original caption attached to the given page and caption holder.
     */
    static public BasicCaption createFakeBasicCaption(BasicCaption original, Page page, CaptionHolder captionHolder) {
        // A scale of 1 leaves sizes and the print DPI unchanged.
        BasicCaption fake = new BasicCaption(original, 1);
        fake.setPage(page);
        fake.setPlaceHolder(captionHolder);
        return fake;
    }

    /**
     * replaces unsupported and maybe invisible characters by closest look alikes so that they can be printed in pdf, and/or
     * later edited
     */
    static public String replaceCuteCharacters(String text) {
        if (text != null) {
            return text.
                    replace("’", "'").
                    replace("‘", "'").
                    replace("–", "-").
                    replace("œ", "oe").
                    replace("Œ", "OE").
                    replace("æ", "ae").
                    replace("Æ", "AE").
                    replace("“", "\"").
                    replace("”", "\"").
                    replace("…", "...").
                    replace("\u00A0", " ");
        }
        return text;
    }

    static public String replaceSupportedCharacters(String in) {
        if (in != null) {
            // The euro sign is spelled out, so "5€" becomes "5 Euro".
            return in.replace("€", " Euro");
        }
        return in;
    }

    /**
     * replaces the XML special characters (<, > and &) by harmless ones, then replaces the cute characters
     */
    static public String replaceBracketsAndCuteCharacters(String in) {
        if (in != null) {
            String out;
            // Angle brackets become square brackets and an ampersand becomes a space, so "a<b>&c"
            // turns into "a[b] c". The result always passes isValidTextEntry.
            out = in.replace('<', '[').replace('>', ']').replace('&', ' ');
            out = replaceCuteCharacters(out);
            return out;
        }

        return in;
    }

    static public boolean isValidTextEntry(String text) {
        if (text != null) {
            int leftBraket = text.indexOf('<');
            int rightBraket = text.indexOf('>');
            int ampercent = text.indexOf('&');

            // Null is reported valid; any occurrence of <, > or & makes the text invalid.
            return (leftBraket == -1 && rightBraket == -1 && ampercent == -1);
        }
        return true;
    }

    /**
     * Returns the shadow of the page owning this caption
     */
    public EnumPageShadow getPageShadow() {
        return getPage().getShadow();
    }

    /**
     * gets the shadow override for this caption
     */
    public EnumPageShadow getShadowOverride() {
        return shadowOverride;
    }

    /**
     * Sets the shadow override for this caption
     */
    public void setShadowOverride(EnumPageShadow shadowOverride) {
        this.shadowOverride = shadowOverride;
    }

    /**
     * Sets the text for the caption
     */
    public void setText(String text) {
        // Text is sanitized before storing, so angle brackets and ampersands never reach either
        // field through this setter.
        text = replaceBracketsAndCuteCharacters(text);
        // In design mode, a caption flagged with default_text metadata edits its default text. The
        // actual text is cleared so the default shows through getText.
        if (Application.DESIGN_MODE && getMetadata().get("default_text") != null) {
            defaultText = text;
            this.text = null;
        } else {
            this.text = text;
        }
        // Reapplying the color keeps a set color and replaces a null one with black.
        setColor(fontcolor);
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    /**
     * For saving, the raw field is returned with no fallback to the default text, so null stays
     * null.
     */
    public String getText(boolean forSave) {
        if (forSave) {
            return text;
        } else {
            return getText();
        }
    }

    /**
     * Gets the text for the caption
     */
    public String getText() {

        // Precedence depends on the mode. Outside design mode the actual text wins over the
        // default text; in design mode the default text wins.
        if (!Application.DESIGN_MODE) {
            if (text != null) {
                return text;
            } else if (defaultText != null) {
                return defaultText;
            } else {
                return null;
            }
        } else {
            if (defaultText != null) {
                return defaultText;
            } else if (text != null) {
                return text;
            } else {
                return null;
            }
        }
    }

    /**
     * Gets the default text for the caption
     */
    public String getDefaultText(boolean forSave) {
        // The forSave flag is not used; the stored default text is always returned.
        return defaultText;
    }

    /**
     * Sets the styles from the passed attributes
     */
    public void setTextAttr(TextAttr attr) {
        if (attr != null) {
            setFontname(attr.fontname);
            setFontsize(attr.fontsize);
            setColor(attr.fontcolor);
            setAlignment(attr.alignment);
            // A null vertical alignment keeps the current one, whereas a null font name or color
            // falls back through the setters and a null box removes the box.
            if (attr.alignmentv != null) {
                setVertAlignment(attr.alignmentv);
            }
            setBoxAttr(attr.boxAttr);
        } else {
            Utilities.print("Cannot set text attributes attr == null");
        }
    }

    /**
     * @param forSave true if lines is to be used for writing into a file
     */
    public CaptionLine[] getLines(boolean forSave) {
        if (forSave) {
            return lines;
        } else {
            return getLines();
        }
    }

    public CaptionLine[] getLines() {
        // Outside design mode, default lines are used only while there is no actual text. A text
        // without lines yields null rather than the default lines.
        if (!Application.DESIGN_MODE) {
            if (lines != null) {
                return lines;
            } else if (text == null && defaultTextLines != null) {
                return defaultTextLines;
            } else {
                return null;
            }
        } else {
            if (defaultTextLines != null) {
                return defaultTextLines;
            } else if (lines != null) {
                return lines;
            } else {
                return null;
            }
        }
    }

    public CaptionLine[] getDefaultTextLines(boolean forSave) {
        return defaultTextLines;
    }

    public void setLines(CaptionLine[] lines) {
        // An empty array is stored as null, so a caption without lines has only one
        // representation.
        if (lines != null && lines.length == 0) {
            lines = null;
        }
        // This follows the same routing as setText: in design mode the lines go to the default
        // text and the actual lines are dropped.
        if (Application.DESIGN_MODE &&
                getMetadata().get("default_text") != null) {
            this.defaultTextLines = lines;
            this.lines = null;
        } else if (getMetadata().get("default_text") != null) {
            // only keep lines for an actual text, not for the default text
            if (getText(true) != null) {
                this.lines = lines;
            }
        } else {
            this.lines = lines;

        }
    }

    public void setDefaultTextLines(CaptionLine[] lines) {
        this.defaultTextLines = lines;
    }

    /**
     * Gets the font name
     */
    public String getFontName() {
        return fontname;
    }

    /**
     * Returns if the font used is the default one
     */
    public boolean isDefaultFontName() {
        // This compares with the preset constructor's font, not with the editor's current font
        // that a null name resolves to.
        return "Liberation Sans".equals(fontname);
    }

    /**
     * Sets the font name
     */
    public void setFontname(String fontname) {
        // The fallback reads the editor's current menu font at call time, so two captions built
        // with a null name can end up with different fonts.
        this.fontname = fontname != null ? fontname : getDefaultFontName();
    }

    /**
     * Gets the font size
     */
    public int getFontSize() {
        return fontsize;
    }

    /**
     * Sets the font size
     */
    public void setFontsize(int fontsize) {
        // -1 marks an unset size; any other value, including 0, is stored as is.
        this.fontsize = (fontsize != -1) ? fontsize : getDefaultFontSize();
    }

    /**
     * Returns if the font size used is the default one
     */
    public boolean isDefaultFontSize() {
        return 12 == fontsize;
    }

    public BoxAttr getBoxAttr() {
        return boxAttr;
    }

    public void setBoxAttr(BoxAttr attr) {
        this.boxAttr = attr;
    }

    /**
     * Returns if the box attributes are the default ones
     */
    public boolean isDefaultBoxAttr() {
        // True only when there is no box, since the default is null.
        return DEFAULT_TEXT_BOX_ATTR == boxAttr;
    }

    /**
     * Gets the text color
     */
    public Color getColor() {
        return fontcolor;
    }

    /**
     * Sets the text color
     */
    public void setColor(Color color) {
        fontcolor = (color != null) ? color : DEFAULT_TEXT_COLOR;
    }

    /**
     * Returns if this is the default text color
     */
    public boolean isDefaultTextColor() {
        return DEFAULT_TEXT_COLOR.equals(fontcolor);
    }

    /*
     * validate the text color against its containers background color: never let text fade into the background
     */
    public void validateTextColor(Color pageColor) {
        Color textColor = getColor();
        Color validatedColor = validateTextColor(textColor, pageColor);
        if (!textColor.equals(validatedColor)) {
            this.fontcolor = validatedColor;
        }
    }

    /**
     * Returns the text alignment
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * Returns the vertical text alignment
     */
    public EnumVertAlignment getVertAlignment() {
        return alignmentv;
    }

    /**
     * Sets the text alignment
     */
    public void setAlignment(int alignment) {
        this.alignment = (alignment != -1) ? alignment : DEFAULT_TEXT_ALIGNMENT;
    }

    /**
     * Returns if the text alignment is the default
     */
    public boolean isDefaultAlignement() {
        return DEFAULT_TEXT_ALIGNMENT == alignment;
    }

    /**
     * Sets the vertical text alignment
     */
    public void setVertAlignment(EnumVertAlignment alignmentv) {
        this.alignmentv = (alignmentv != null) ? alignmentv : DEFAULT_TEXT_ALIGNMENTV;
    }

    /**
     * Returns if the vertical text alignment is the default
     */
    public boolean isDefaultVertAlignement() {
        return DEFAULT_TEXT_ALIGNMENTV == alignmentv;
    }

    /**
     * True if the placeholder is set to align text on top
     */
    public boolean isAlignOnTop() {
        // This assumes the placeholder is a CaptionHolder. Unlike isOnJacketSpine there is no
        // instanceof guard, so another placeholder type throws ClassCastException.
        return ((CaptionHolder) placeHolder).isAlignOnTop();
    }

    public boolean isSaveEvenIfEmpty() {
        return saveEvenIfEmpty;
    }

    public void setSaveEvenIfEmpty(boolean saveEvenIfEmpty) {
        this.saveEvenIfEmpty = saveEvenIfEmpty;
    }

    /**
     * Scale this caption by the specified scaling factor
     *
     * @param scale scaling factor
     * @return A new scaled instance of this caption plus all fields
     */
    @Override
    public PageElement getScaledCopy(double scale) {
        return new BasicCaption(this, scale);
    }

    /**
     * @return the overflow
     */
    public boolean isOverflow() {
        return overflow;
    }

    /**
     * @param overflow the overflow to set
     */
    public void setOverflow(boolean overflow) {
        this.overflow = overflow;

    }

    @Override
    public boolean isEmpty() {
        // Empty means either no text with a missing or empty default, or an actual empty text.
        // Text "" with default "Title" is empty; text null with default "Title" is not.
        return (this.text == null && (defaultText == null || defaultText.isEmpty()))
                || (this.text != null && text.isEmpty());
    }

    /*
     * validate the text color against its containers background color: never let text fade into the background.
     * The text color is returned unchanged unless it equals the page color.
     */
    static public Color validateTextColor(Color textColor, Color pageColor) {

        Color validatedColor = textColor;
        // A null page color falls back to the default paper color. The next null check also covers
        // that constant being null.
        if (pageColor == null) {
            pageColor = Page.DEFAULT_PAPER_COLOR;
        }
        // Only an exact match with the page color is changed; close colors pass untouched. Black
        // text on a black page becomes white, and red text on a red page becomes black.
        if (pageColor != null && textColor != null && textColor.equals(pageColor)) {
            if (pageColor.equals(Color.black)) {
                validatedColor = Color.white;
            } else if (pageColor.equals(Color.white)) {
                validatedColor = Color.black;
            } else {
                // arbitrary choice for any other page color
                validatedColor = Color.black;
            }
        }
        return validatedColor;

    }

    public boolean isOnJacketSpine() {
        return placeHolder instanceof CaptionHolder && ((CaptionHolder) placeHolder).isOnJacketSpine();
    }

    @Override
    public BoundingBox getBoundingBox() {
        // With a decorator, every caller of getBoundingBox gets the constrained box, not the
        // placeholder's raw one.
        BoundingBox realBB = super.getBoundingBox();
        CaptionDecorator decorator = getDecorator();
        if (decorator != null) {
            // the decorator may constrain the text box
            return decorator.constrainBoundingBox(realBB);
        } else {
            return realBB;
        }
    }

    public CaptionDecorator getDecorator() {
        if (this.placeHolder != null) {
            // Any decorator on the placeholder is assumed to be a CaptionDecorator.
            return (CaptionDecorator) this.placeHolder.getDecorator();
        }
        return null;
    }

    public double getLayersOutputDPIForPrint() {
        return layersOutputDPIForPrint;
    }

    /**
     * If not null, contains a file that is to be printed below the text layer
     */
    public File getUnderlayForPrint() {
        return underlayForPrint;
    }

    /**
     * If not null, contains a file that is to be printed clipped and at the exact text location
     */
    public File getTextImageForPrint() {
        return textImageForPrint;
    }

    /**
     * If not null, contains a file that is to be printed above the text
     */
    public File getOverlayForPrint() {
        return overlayForPrint;
    }

    /**
     * Offset for the two layers underlayForPrint and overlayForPrint
     */
    public Point getLayersOffsetForPrint() {
        return layersOffsetForPrint;
    }

    /**
     * Bounding box constrained by the decorator, for printing. Falls back to getBoundingBox() if not set.
     */
    public BoundingBox getDecoratorConstrainedBoundingBoxForPrint() {
        // Without a stored print box, the box is recomputed, decorator included, on each call.
        // Each of the print getters below triggers that separately.
        if (decoratorConstrainedBoundingBoxForPrint != null) {
            return decoratorConstrainedBoundingBoxForPrint;
        } else {
            return getBoundingBox();
        }
    }

    public double getXForPrint() {
        return getDecoratorConstrainedBoundingBoxForPrint().getX();
    }

    public double getYForPrint() {
        return getDecoratorConstrainedBoundingBoxForPrint().getY();
    }

    public double getWidthForPrint() {
        return getDecoratorConstrainedBoundingBoxForPrint().getWidth();
    }

    public double getHeightForPrint() {
        return getDecoratorConstrainedBoundingBoxForPrint().getHeight();
    }

    public double getAngleForPrint() {
        return getDecoratorConstrainedBoundingBoxForPrint().getAngle();
    }

    /**
     * Generic metadata accessor
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * In design mode, moves the current text to the default text (isDefaultText=true),
     * or the default text back to the text (isDefaultText=false).
     *
     * @param isDefaultText if true, set up so as to be able to display default instead of text
     */
    public void swapTextAndDefaultText(boolean isDefaultText) {
        // Outside design mode the swap does nothing.
        if (Application.DESIGN_MODE) {
            new TextAttr(getFontName(), getFontSize(), getColor(), getAlignment(), getVertAlignment(), getBoxAttr());
            if (isDefaultText) {
                // setText and setLines test this flag to route edits into the default text.
                getMetadata().put("default_text", "true");
                defaultText = text;
                // Lines move with their text so each text keeps its own layout.
                defaultTextLines = lines;
                // Forget actual text which can now be empty
                text = null;
                lines = null;
            } else {
                getMetadata().remove("default_text");
                text = defaultText;
                lines = defaultTextLines;
                defaultText = null;
                defaultTextLines = null;
            }
        }
    }

    public boolean checkOverflow() {
        boolean overflow = false;
        if (getDecorator() != null) {
            // With a decorator, the overflow test is left entirely to it, measured against the
            // placeholder's bounding box.
            overflow = getDecorator().isTextOverflow(this, getPlaceHolderBoundingBox());
        } else {
            CaptionLine[] textLines = getLines();
            // Without a decorator, a caption with no lines or a single line never counts as
            // overflowing.
            if (textLines != null && textLines.length > 1) {
                float textHeight = textLines[textLines.length - 1].y + textLines[textLines.length - 1].height;
                // The bottom of the last line is compared with the height plus a 4-unit margin. A
                // last line at y 30 with height 12 ends at 42, which overflows a 37-high caption
                // but not a 38-high one.
                if (textHeight > getHeight() + TEXT_OVERFLOW_SAFE_MARGIN) {
                    overflow = true;
                }
            }
        }
        // The stored flag is rewritten on every check, so isOverflow reflects only the last call.
        setOverflow(overflow);
        return overflow;
    }

    /**
     * True if the text is the initial text of the decorator (alphabet, bubble or generic decoration)
     */
    public boolean isDefaultDecoratorText() {
        CaptionDecorator decorator = getDecorator();
        if (decorator != null) {
            String defaultDecoText;
            switch (decorator.kind()) {
                case alphabet:
                    // getString throws MissingResourceException if the key is absent from the
                    // bundle.
                    defaultDecoText = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("deco_caption_initial_text_alphabet");
                    break;
                case bubble:
                    defaultDecoText = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("deco_caption_initial_text_bubble");
                    break;
                case decoration:
                    defaultDecoText = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("deco_caption_initial_text_generic");
                    break;
                default:
                    defaultDecoText = null;
                    break;
            }
            // This compares the mode-dependent getText, so in design mode a default text equal to
            // the initial string also matches. Decorator kinds without an initial text never
            // match.
            return defaultDecoText != null && getText() != null && getText().equals(defaultDecoText);

        } else {
            return false;
        }
    }

    /*
     * Internal class for color and outline box around a text.
     */
    static public class BoxAttr {

        public final boolean blackOutline;
        public final Color color;

        /**
         * The fields are final, so a BoxAttr cannot change once built. A null color is stored as
         * given.
         */
        public BoxAttr(Color color, boolean blackOutline) {
            this.color = color;
            this.blackOutline = blackOutline;
        }
    }

}
