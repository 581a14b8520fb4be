/*
 * Static Java2D helpers that draw centred multi-line text, a dashed distance marker with a label
 * box and a horizontal arrow, and that rotate, flip, crop, scale and mask images, set
 * rendering-hint presets and copy an image to the system clipboard. The drawStrings overloads all
 * end in the seven-argument form, which measures the lines with getMaxDimensions and the
 * line-height helpers and then renders each line through a translucent scratch image. The rotate
 * and flip methods each draw the source into a new BufferedImage through a transformed Graphics2D.
 * setClipboard hands the image to ImageTransferable, which writes a temporary PNG only when a file
 * list is first requested.
 */
package com.ixvitec.bookdesigner.util.graphics;

import com.jhlabs.image.GradientWipeFilter;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.font.FontRenderContext;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class Drawing {

    /**
     * Margin added around each rendered line image; the drawing position is
     * shifted back by the same amount.
     */
    private static int MARGIN = 0;

    /**
     * Splits on newline and centres the lines in the box from (0,0) of the given size;
     * String.split drops trailing empty strings, so a final newline adds no row.
     */
    public static void drawStrings(Graphics g, String string, Color backgroundColor,
                                   int width, int height)
    {
        drawStrings(g, string.split("\n"), backgroundColor, 0, 0, width, height);
    }

    /**
     * Same as the seven-argument form with the box placed at the origin.
     */
    public static void drawStrings(Graphics g, String[] strings, Color backgroundColor,
                                   int width, int height)
    {
        drawStrings(g, strings, backgroundColor, 0, 0, width, height);
    }

    public static void drawStrings(Graphics g, String[] strings, Color backgroundColor,
                                   int x, int y, int width, int height)
    {
        // A null array draws nothing; a null or empty entry inside it is skipped below.
        if (strings == null)
            return;

        // Works on a copy so the rendering hints set below do not stay on the caller's graphics;
        // the copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        // The caller's current colour becomes the text colour, and the caller's font is used for
        // both measuring and drawing.
        Color originalColor = g.getColor();

        Font font = g2d.getFont();
        Point2D.Double dimensions = getMaxDimensions(g2d, font, strings);
        double maxWidth   = dimensions.getX();
        double totalHeight = dimensions.getY();


        // Centres the block vertically, e.g. height 100 with three lines of height 20 gives
        // totalHeight 60 and startY 20, so line i starts at y + 20 + 20·i. The row index i also
        // counts skipped empty entries, so they leave a blank row, while totalHeight does not
        // count them.
        int startY = (int) ((height - totalHeight ) / 2d);

        int lineHeight = getTextLineHeight(g2d);
        int maxAscent = getTextMaxAscent(g2d);

        for (int i = 0; i < strings.length; i++)
        {
            String string = strings[i];
            if (string == null || string.isEmpty())
                continue;

            Rectangle2D stringBounds = g2d.getFontMetrics().getStringBounds(string, g2d);

            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        
            // Each line is rendered into its own translucent image, which is then drawn centred.
            GraphicsConfiguration gc = g2d.getDeviceConfiguration();
            // Every line image has the same width, the widest line, so each is placed at the same
            // x and the text is centred inside it; e.g. width 200 and maxWidth 120 put the image
            // at x + 40.
            BufferedImage image = gc.createCompatibleImage((int)(maxWidth + 2*MARGIN), lineHeight  + 2*MARGIN, Transparency.TRANSLUCENT);
            
            Graphics2D ig = image.createGraphics();
            ig.setFont(g2d.getFont());
            ig.setColor(originalColor);       
            ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            ig.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            ig.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);    
            ig.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            
            // With a null background colour the first drawImage below draws a fully transparent
            // image.
            if (backgroundColor != null)
            {
                ig.setComposite(AlphaComposite.SrcOver);
                ig.setColor(backgroundColor);
                ig.fillRect(MARGIN, MARGIN, (int)maxWidth, lineHeight);
                ig.setColor(originalColor);
            }
            
            // This first draw puts only the background band on the target; the same image is then
            // cleared and reused for the text.
            g2d.drawImage(image, (int) (x + (width - maxWidth) / 2d ) - MARGIN, y + (startY + (i * lineHeight)) - MARGIN, null);

            // Clearing to transparent removes the band, so the second draw adds only the glyphs
            // over the band already drawn.
            ig.setComposite(AlphaComposite.Clear);
            ig.fillRect(0, 0, image.getWidth(), image.getHeight());
            ig.setComposite(AlphaComposite.SrcOver);
            // The baseline at maxAscent puts the tallest possible glyph flush with the image top,
            // and maxDescent fills the rest of the line height.
            ig.drawString(string, (float) ((image.getWidth() - stringBounds.getWidth()) / 2d), maxAscent + MARGIN);
            ig.dispose();
                      
            g2d.drawImage(image, (int) (x + (width - maxWidth) / 2d ) - MARGIN, y + (startY + (i * lineHeight)) - MARGIN, null);
        }

        g2d.dispose();
    }

    /**
     * Returns the widest line width as x and the line height times the number of non-null,
     * non-empty lines as y; an array with no such lines gives (0, 0).
     */
    private static Point2D.Double getMaxDimensions(Graphics2D g2d, Font font, String[] strings)
    {
        FontRenderContext frc = g2d.getFontRenderContext();
        int lineHeight = getTextLineHeight(g2d);

        double maxWidth = 0;
        double totalHeight = 0;

        for (String string : strings)
        {
            if ((string == null) || (string.isEmpty()))
                continue;

            Rectangle2D bounds = font.getStringBounds(string, frc);
            maxWidth = Math.max(maxWidth, bounds.getWidth());
            totalHeight += lineHeight;
        }
        return new Point2D.Double(maxWidth, totalHeight);
    }

    /**
     * Ascent plus descent without leading, e.g. 15 + 4 = 19, so lines drawn at this pitch touch
     * with no gap.
     */
    public static int getTextLineHeight(Graphics2D g2d)
    {
        FontMetrics metrics = g2d.getFontMetrics();
        int maxAscent = metrics.getMaxAscent();
        int maxDescent = metrics.getMaxDescent();
        return maxAscent + maxDescent;
    }

    public static int getTextMaxAscent(Graphics2D g2d)
    {
        FontMetrics metrics = g2d.getFontMetrics();
        return metrics.getMaxAscent();
    }

    /**
     * @param g
     * @param string          string to show at centre of distance (if null no string is shown)
     * @param distance        length of line to draw
     */
    public static void drawDashedDistanceMarker(Graphics2D g, String string, double distance)
    {
        // A null label is measured as an empty rectangle, so the box below shrinks to one pixel
        // and no text is drawn.
        Rectangle2D strBounds;
        if (string != null)
            strBounds = g.getFont().getStringBounds(string, g.getFontRenderContext());
        else
            strBounds = new Rectangle2D.Double();

        FontMetrics metrics = g.getFontMetrics();
        int maxAscent = metrics.getMaxAscent();
        int maxDescent = metrics.getMaxDescent();

        Stroke oldStroke = g.getStroke();
        // Dashes of 2 units on and 2 off; the previous stroke is restored right after the line so
        // the label box and text use the caller's stroke.
        g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10.0f, new float[]{2.0f, 2.0f}, 0.0f));
        // The marker always runs from the origin along the x axis, so the caller positions and
        // orients it by transforming g beforehand.
        g.drawLine(0, 0, (int) distance, 0);
        g.setStroke(oldStroke);

        // Centres the label on the line and sets its baseline 2 units above the descent, e.g.
        // distance 100 and label width 30 give tx = 35, so the label sits above the line.
        float tx = (float) ((distance - strBounds.getWidth()) / 2d);
        float ty = -maxDescent - 2.0f;

        // The box top is the label's top (baseline minus max ascent), with one extra pixel in
        // width and height; on return the graphics colour is left at whichever tooltip colour was
        // set last.
        g.setColor(Application.DEFAULT_TEXT_TOOLTIP_BACKGROUND);
        g.fillRect((int) ((distance - strBounds.getWidth()) / 2d),
                (int) (ty - maxAscent),
                (int) strBounds.getWidth() + 1,
                (int) strBounds.getHeight() + 1);

        if (string != null)
        {
            g.setColor(Application.DEFAULT_TEXT_TOOLTIP_FOREGROUND);
            g.drawString(string, tx, ty);
        }
    }

    public static Paint getBackgroundPaint()
    {
        return Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR;
    }

    /**
     * Fills the rectangle with the paint from getBackgroundPaint and leaves that paint set on g.
     */
    public static void fillGradientBackground(Graphics2D g, int x, int y, int width, int height)
    {
        g.setPaint(getBackgroundPaint());
        g.fillRect(x, y, width, height);
    }

    public static void maskImage(BufferedImage origImage, BufferedImage mask, BufferedImage outputImage)
    {
        Drawing.createFullQualityGraphics(outputImage).dispose();

        // The mask image is handed to the filter, which writes its result from origImage into
        // outputImage.
        GradientWipeFilter filter = new GradientWipeFilter();
        filter.setMask(mask);
        filter.filter(origImage, outputImage);
    }

    /**
     * Stretches to exactly w by h without keeping the aspect ratio; the full-quality hints make
     * the resample bicubic.
     */
    public static BufferedImage scaleImage(int w, int h, BufferedImage image)
    {
        BufferedImage result = GraphicsUtil.createCompatibleImage(image, w,h);
        Graphics2D imageGraphics = Drawing.createFullQualityGraphics(result);
        imageGraphics.drawImage(image, 0, 0, w, h, null);
        imageGraphics.dispose();

        return result;
    }

    public static BufferedImage rotateImageClockwise90(BufferedImage srcImage)
    {
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        int type = srcImage.getType();
        // new BufferedImage rejects TYPE_CUSTOM, so such sources are copied into a 3-byte BGR
        // image, which has no alpha channel.
        if (type == BufferedImage.TYPE_CUSTOM)
            type = BufferedImage.TYPE_3BYTE_BGR;

        // Width and height are swapped for a quarter turn.
        BufferedImage result = new BufferedImage(srcHeight, srcWidth, type);

        Graphics2D g2 = result.createGraphics();
        // Translate then rotate maps source (x, y) to (srcHeight − y, x), so with a 4×3 source the
        // top-left pixel lands in the top-right corner of the 3×4 result.
        g2.translate(srcHeight, 0);
        g2.rotate(Math.toRadians(90));
        g2.drawImage(srcImage, 0, 0, null);

        g2.dispose();
        return result;
    }

    public static BufferedImage rotateImage180(BufferedImage srcImage)
    {
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        int type = srcImage.getType();
        if (type == BufferedImage.TYPE_CUSTOM)
            type = BufferedImage.TYPE_3BYTE_BGR;

        BufferedImage result = new BufferedImage(srcWidth, srcHeight, type);

        Graphics2D g2 = result.createGraphics();
        // Rotating about the centre maps (x, y) to (w − x, h − y) and keeps the same size.
        g2.rotate(Math.toRadians(180), srcWidth / 2d, srcHeight / 2d);
        g2.drawImage(srcImage, 0, 0, null);

        g2.dispose();
        return result;
    }

    public static BufferedImage rotateImageCounterClockwise90(BufferedImage srcImage)
    {
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        int type = srcImage.getType();
        if (type == BufferedImage.TYPE_CUSTOM)
            type = BufferedImage.TYPE_3BYTE_BGR;

        BufferedImage result = new BufferedImage(srcHeight, srcWidth, type);

        Graphics2D g2 = result.createGraphics();
        // Maps (x, y) to (y, srcWidth − x), so the source's top-right corner becomes the result's
        // top-left.
        g2.translate(0, srcWidth);
        g2.rotate(Math.toRadians(-90));
        g2.drawImage(srcImage, 0, 0, null);
        g2.dispose();
        return result;
    }

    public static BufferedImage flipImageVertically(BufferedImage srcImage)
    {
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        int type = srcImage.getType();
        if (type == BufferedImage.TYPE_CUSTOM)
            type = BufferedImage.TYPE_3BYTE_BGR;

        BufferedImage result = new BufferedImage(srcWidth, srcHeight, type);

        Graphics2D g2 = result.createGraphics();
        // Translating by the height before scaling y by −1 maps (x, y) to (x, srcHeight − y) and
        // keeps the image inside the result.
        g2.translate(0, srcHeight);
        g2.scale(1, -1);
        g2.drawImage(srcImage, 0, 0, null);
        g2.dispose();
        return result;
    }

    public static BufferedImage flipImageHorizontally(BufferedImage srcImage)
    {
        // Null in gives null out; this is the only transform here that checks for null.
        if (srcImage == null)
            return null;

        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        int type = srcImage.getType();
        if (type == BufferedImage.TYPE_CUSTOM)
            type = BufferedImage.TYPE_3BYTE_BGR;

        BufferedImage result = new BufferedImage(srcWidth, srcHeight, type);

        Graphics2D g2 = result.createGraphics();
        // Maps (x, y) to (srcWidth − x, y).
        g2.translate(srcWidth, 0);
        g2.scale(-1, 1);
        g2.drawImage(srcImage, 0, 0, null);
        g2.dispose();
        return result;
    }

    public static BufferedImage crop(BufferedImage srcImage, int x, int y, int width, int height)
    {
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();

        // Width and height are clamped so the region ends at the source edge, e.g. x 50, width 80
        // on a 100-wide source gives width 50; x and y themselves are not checked.
        if (x + width > srcWidth)
        {
            Utilities.print("Cropping bounds outside source bounds: (x+width) > srcWidth ==> ("+ (x+width)+ ") > " + srcWidth + "  -- result crop width=" + srcWidth);
            width = srcWidth - x;
        }
        if (y + height > srcHeight)
        {
            Utilities.print("Cropping bounds outside source bounds: (y+height) > srcHeight ==> ("+ (y+height) + ") > " + srcHeight + "  -- result crop height=" + srcHeight);
            height = srcHeight - y;
        }

        // getSubimage shares pixel data with the source, so later drawing on either image shows in
        // the other.
        BufferedImage result = srcImage.getSubimage(x, y, width, height);

        return result;
    }

    public static void setClipboard(Image image)
    {
        ImageTransferable transferable = new ImageTransferable(image, "image", "png");
        // A null owner means no notification when another program replaces the clipboard contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    }

    /**
     * Offers the image both as an image and as a one-file list, the file being written on first
     * request and reused by later requests.
     */
    private static class ImageTransferable implements Transferable
    {
        private Image img;

        private List<File> files = null;
        private String exportName;
        private String exportFormat;

        public ImageTransferable(Image img, String exportName, String exportFormat)
        {
            this.img = img;
            this.exportName = exportName;
            this.exportFormat = exportFormat;
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            return new DataFlavor[]{DataFlavor.imageFlavor, DataFlavor.javaFileListFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            // Flavors are compared by identity, so only the shared DataFlavor constants match.
            if (flavor == DataFlavor.imageFlavor)
                return true;
            if (flavor == DataFlavor.javaFileListFlavor)
                return true;
            return false;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
            if (flavor == DataFlavor.imageFlavor)
                return img;
            else if (flavor == DataFlavor.javaFileListFlavor)
            {
                // write the file to some temporary location and return it here ..
                if (files == null)
                {
                    files = new ArrayList<File>();
                    // The temp file name uses exportName as prefix and exportFormat as extension,
                    // and the file is deleted when the JVM exits, so a pasted file path stops
                    // working after the application closes.
                    File file = File.createTempFile(exportName, "." + exportFormat);
                    file.deleteOnExit();
                    // ImageIO.write needs a rendered image, so the plain Image is first converted;
                    // the format string also selects the writer.
                    ImageIO.write(GraphicsUtil.convertToBufferedImage(img), exportFormat, file);
                    files.add(file);
                }
                return files;
            }

            // Any other flavor yields null instead of throwing.
            return null;
        }
    }

    /**
     * The caller owns the returned graphics and must dispose it.
     */
    public static Graphics2D createFullQualityGraphics(BufferedImage image) {
    	 Graphics2D offScreen = image.createGraphics();
    	      
    	 setFullQualityRenderingHints(offScreen);
    	 
    	return offScreen;
    }
    
    public static void setFullQualityRenderingHints(Graphics2D offScreen)
    {	
    	offScreen.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    	offScreen.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    	offScreen.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    	offScreen.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    	offScreen.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    	offScreen.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
    	offScreen.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    	offScreen.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
    }       
    
    /**
     * Same as the full-quality version but with the speed-oriented hints below; the caller must
     * dispose the result.
     */
    public static Graphics2D createMediumQualityGraphics(BufferedImage image) {
   	 Graphics2D offScreen = image.createGraphics();
   	      
   	 setMediumQualityRenderingHints(offScreen);
   	 
   	return offScreen;
    }
        
    public static void setMediumQualityRenderingHints(Graphics2D offScreen)
    {
    	offScreen.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
    	offScreen.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	offScreen.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
    	offScreen.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    	offScreen.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
    	offScreen.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
    	offScreen.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
    	offScreen.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
    }    
    
    public static void drawHorizontalLineArrow(Graphics2D g, float startX, float endX, float Y, int headLength, int headHeight) {
    	Path2D.Float path = new Path2D.Float();
    	// The signed head length points the arrowhead toward endX whichever way the arrow runs;
    	// equal start and end give zero and a flat head.
    	float dx = Math.signum(endX-startX) * headLength;
    	path.moveTo(endX, Y);
    	// The head is a triangle whose tip is at endX and whose base lies headLength back, e.g.
    	// endX 100 and headLength 10 put the base at x 90.
    	path.lineTo(endX-dx, Y-headHeight/2.0);
    	path.lineTo(endX-dx, Y+headHeight/2.0);
    	path.closePath();
    	
    	// The shaft stops halfway into the head (x 95 in that example), so the filled triangle
    	// covers its end; coordinates are truncated to int for drawLine.
    	g.drawLine((int)startX, (int)Y, (int)(endX+-dx/2f), (int) Y);
    	
    	g.fill(path);
    }
}
