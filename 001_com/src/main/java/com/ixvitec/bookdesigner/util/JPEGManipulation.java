/*
 * Reads, writes and transforms raster images, mostly as JPEG, for the book designer. Every read
 * and write first checks Application.isSavingFilesToMemoryMap(); when it is set, encoded bytes go
 * into and come from the in-memory image map, keyed by the file's bare name, instead of the disk.
 * The file-level edits (compress, scale, flip, crop, rotate) share one path: readBufferedImage
 * loads the source, a Drawing or Utilities helper may transform it, and saveAsJPEG encodes the
 * result at a fixed quality. The optimize methods turn a layout size in points into pixels at the
 * application's print DPI, downscale wider sources, save the result and report the effective DPI
 * through computeImageDPI. Other helpers give image dimensions, PNG output, alpha stripping and
 * in-memory JPEG encoding.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.Log;
import com.sun.imageio.plugins.jpeg.JPEGImageWriter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class JPEGManipulation {
    private static final Logger logger = Log.getLogger();

    /**
     * Returns the fixed quality 0.85 for every input; the target colour difference and iteration
     * count passed by the optimize methods (0.01 and 4) do not change the result.
     */
    private static float getOptimizedJPEGQuality(BufferedImage image,
                                                double targetColorDiff,
                                                int maxNumberOfIteration) {
        float bestQuality = 0.85f;
        return bestQuality;
    }

    /**
     * Compares two same-sized images by splitting them into a 3x3 grid of tiles and scoring each
     * tile with the per-tile overload. It then averages the worst-scoring tiles, so a local
     * artefact weighs more than it would in a whole-image mean. Returns -1 when the sizes or types
     * differ or the type is unsupported.
     */
    private static double computeColorDistance(BufferedImage img1,
                                             BufferedImage img2){
        int width1 = img1.getWidth();
        int height1 = img1.getHeight();
        int width2 = img2.getWidth();
        int height2 = img2.getHeight();

        if (width1 != width2 || height1 != height2) {
            Utilities.print("Can't compare images with different size");
            return -1;
        }

        int type1 = img1.getType();
        int type2 = img2.getType();
        // Only int-packed RGB types are accepted because the tile overload reads one int per pixel
        // from the data buffer and unpacks its bytes.
        if (type1 != type2 || ((type1 != BufferedImage.TYPE_INT_RGB)
                && (type1 != BufferedImage.TYPE_INT_ARGB))) {
            Utilities.print("Images with different or unsupported (not RGB nor RGBA) image type");
            return -1;
        }

        // Integer division makes each tile a third of each side, and the last column and row of
        // tiles are anchored to the right and bottom edges; for width 10 the tiles start at x 0, 3
        // and 7.
        int partWidth = width1/3, partHeight = height1/3;
        ArrayList<Double> partialDiffs = new ArrayList<Double>(4);

        partialDiffs.add(new Double(computeColorDistance(img1, img2, 0, 0, partWidth, partHeight)));
        partialDiffs.add(new Double(computeColorDistance(img1, img2, partWidth, 0, partWidth, partHeight)));
        partialDiffs.add(new Double(computeColorDistance(img1, img2, width1-partWidth, 0, partWidth, partHeight)));
        partialDiffs.add(new Double(computeColorDistance(img1, img2, 0, partHeight, partWidth, partHeight)));
        partialDiffs.add(new Double(computeColorDistance(img1, img2, partWidth, partHeight, partWidth, partHeight)));
        partialDiffs.add(new Double(computeColorDistance(img1, img2, width1-partWidth, partHeight, partWidth, partHeight)));
        partialDiffs.add(new Double(computeColorDistance(img1, img2, 0, height1-partHeight, partWidth, partHeight)));
        partialDiffs.add(new Double(computeColorDistance(img1, img2,partWidth, height1-partHeight, partWidth, partHeight)));
        partialDiffs.add(new Double(computeColorDistance(img1, img2, width1-partWidth, height1-partHeight, partWidth, partHeight)));
        // Sorting ascending puts the three smallest differences at indices 0 to 2, which the
        // average below leaves out.
        Collections.sort(partialDiffs);
        // average of the six largest of the nine partial differences
        double average = (partialDiffs.get(3) + partialDiffs.get(4) + partialDiffs.get(5)+
                        partialDiffs.get(6) + partialDiffs.get(7) + partialDiffs.get(8))/6;
        return average;
    }

    /**
     * Sums the absolute red, green and blue differences over one tile and divides by the largest
     * possible sum, giving a ratio from 0 (identical) to 1. For a 2x2 tile with a total difference
     * of 306, the maximum is 2*2*3*255 = 3060 and the result is 0.1.
     */
    private static double computeColorDistance(BufferedImage img1, BufferedImage img2,
                                               int startX, int startY, int width, int height){
        long diff = 0;
        // A pixel's element index is row times full image width plus column, which holds for the
        // single-bank int rasters admitted by the caller; the tile's own width only bounds the
        // inner loop.
        int pixelsPerLine = img1.getWidth();
        DataBuffer db1 = img1.getRaster().getDataBuffer();
        DataBuffer db2 = img2.getRaster().getDataBuffer();

            for (int j = height; --j >= 0;) {
                int stop = (j + startY) * pixelsPerLine;
                for (int i = width; --i >= 0;) {
                    int position = stop + i + startX;
                    int rgba1 = db1.getElem(position);
                    int rgba2 = db2.getElem(position);
                    // The top byte, alpha in ARGB images, is never compared; only the three colour
                    // bytes count.
                    int r1 = (rgba1 >> 16) & 0xFF;
                    int r2 = (rgba2 >> 16) & 0xFF;
                    int g1 = (rgba1 >> 8) & 0xFF;
                    int g2 = (rgba2 >> 8) & 0xFF;
                    int b1 = (rgba1 >> 0) & 0xFF;
                    int b2 = (rgba2 >> 0) & 0xFF;
                    diff += Math.abs(r1-r2) + Math.abs(g1-g2) + Math.abs(b1-b2);
                }
            }
        double MAX_DIFF = width*height*3*255;
        double ratio = diff/MAX_DIFF;
        return ratio;
    }

    /**
     * Converts from sRGB to a grey colour space; calling filter with a null destination lets
     * ColorConvertOp allocate a new image and leaves the source unchanged.
     */
    private BufferedImage grayscale(BufferedImage srcImage) {
        RenderingHints hints = new RenderingHints(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        ColorConvertOp op = new ColorConvertOp(
                ColorSpace.getInstance(ColorSpace.CS_sRGB),
                ColorSpace.getInstance(ColorSpace.CS_GRAY), hints);

        BufferedImage grayImage = op.filter(srcImage, null);
        return grayImage;
    }


    /**
     * This method returns a buffered image with the contents of an image
     */
    public static BufferedImage getBufferedImage(Image image) {
        // Draws the image into a new opaque TYPE_3BYTE_BGR buffer, so transparent areas end up
        // over the zero-filled black background. The image's size must already be known, because
        // getWidth(null) and getHeight(null) return -1 for an image still loading and the
        // constructor rejects that. A null input gives null.
        BufferedImage bi2 = null;
        if(image != null){
            bi2 = new BufferedImage(
                    image.getWidth(null),
                    image.getHeight(null),
                    BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g2 = bi2.createGraphics();
            g2.drawImage(image, 0, 0, null);
            g2.dispose();
        }
        return bi2;
    }

    /**
     * Works like getBufferedImage but draws into TYPE_4BYTE_ABGR, so transparency is kept; a null
     * input gives null.
     */
    public static BufferedImage getAlphaBufferedImage(Image image) {
        BufferedImage bi2 = null;
        if(image != null){
            bi2 = new BufferedImage(
                    image.getWidth(null),
                    image.getHeight(null),
                    BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g2 = bi2.createGraphics();
            g2.drawImage(image, 0, 0, null);
            g2.dispose();
        }
        return bi2;
    }

    /**
     * This method saves the image as a jpeg
     */
    public static boolean saveAsJPEG(File destFile, Image image, float quality) {
        // The && short-circuits, so a null image returns false without any conversion; otherwise
        // the image is first flattened to opaque BGR.
        return (image != null) && saveAsJPEG(destFile,
                                             getBufferedImage(image),
                                             quality);
    }

    /**
     * Encodes the image as JPEG at the given quality (0 to 1) and returns whether writing
     * succeeded. In memory-map mode the bytes collect in a ByteArrayOutputStream and are stored
     * under destFile's bare name only after a successful write, so same-named files in different
     * folders share one entry; otherwise destFile is written directly.
     */
    public static boolean saveAsJPEG(File destFile, BufferedImage bi2, float quality) {
        OutputStream os = null;
        JPEGImageWriter imageWriter = null;
        ImageOutputStream ios = null;
        boolean written = false;
        try {
            if(Application.isSavingFilesToMemoryMap()){
                os = new ByteArrayOutputStream();
            } else {
                os = new FileOutputStream(destFile);
            }

            // Takes the first writer registered for the "jpeg" suffix and casts it to the JDK's
            // built-in JPEG writer class; if another provider came first, the cast would throw and
            // the method would return false.
            imageWriter = (JPEGImageWriter) ImageIO.getImageWritersBySuffix("jpeg").next();
            ios = ImageIO.createImageOutputStream(os);
            imageWriter.setOutput(ios);

            JPEGImageWriteParam jpegParams = (JPEGImageWriteParam)imageWriter.getDefaultWriteParam();
            // Explicit mode must be set before setCompressionQuality is accepted.
            jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            jpegParams.setCompressionQuality(quality);

            // Metadata is derived from the image's type and the chosen parameters, so the written
            // header matches the pixel layout.
            IIOMetadata imageMetaData = imageWriter.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(bi2), jpegParams);

            imageWriter.write(imageMetaData, new IIOImage(bi2, null, null), jpegParams);

            // The image stream is closed before os so its buffered bytes are flushed into os
            // first; in memory mode the byte array copied in the finally block would otherwise be
            // incomplete.
            ios.close();
            imageWriter.dispose();
            os.close();
            // Set only after every step succeeded; the finally block uses it to decide whether to
            // publish the bytes to the memory map.
            written = true;
        } catch (Exception e) {
            Utilities.printStack(e);
            if(ios != null){
                try {
                    ios.close();
                } catch (IOException ignore) {
                }
            }
            if(imageWriter != null){
                imageWriter.dispose();
            }
            // The finally block still runs after this return and closes os; written is false, so
            // nothing is stored.
            return false;
        } finally{
            if(os != null){
                try {
                    if(written && Application.isSavingFilesToMemoryMap()){
                        Application.getInMemoryFiles().getImages().put(
                                        destFile.getName(),
                                        ((ByteArrayOutputStream)os).toByteArray()
                        );
                    }
                    os.flush();
                    os.close();
                } catch (IOException ignore) {
                }
            }
            os = null;
        }
        return true;
    }

    /**
     * Wraps readBufferedImageWithException: any exception is printed, a localized corrupted-image
     * message is shown, and null is returned. A missing file also yields null, but without the
     * message.
     */
    public static BufferedImage readBufferedImage(File srcFile) {
        BufferedImage bi = null;
        try{
            bi = readBufferedImageWithException(srcFile);
        } catch(Exception ex){
            ex.printStackTrace();
            // invokeLater queues the dialog on the Swing event thread, so this method returns null
            // without waiting for the user to close it.
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run(){
                    JOptionPane.showMessageDialog(
                            null,
                            Resource.BUNDLE.getString("PREVIEW_IMAGE_CORRUPTED")
                    );
                }
            });
            return null;
        }

        return bi;
    }

    public static BufferedImage readBufferedImageWithException(File srcFile) throws IOException{
        // When memory mode is on, the file's bare name is looked up in the map first, and the disk
        // file is used if no bytes are stored. Returns null when neither source exists, and also
        // when no reader recognises the data.
        if(Application.isSavingFilesToMemoryMap()){
            byte[] imageBytes = Application.getInMemoryFiles().getImages().get(srcFile.getName());
            if(imageBytes != null)
                return readBufferedImage(imageBytes);
        }
        if(srcFile.exists()){
            // try-with-resources closes the file stream whether or not decoding succeeds.
            try (InputStream inputStream = new FileInputStream(srcFile)) {
                return readBufferedImage(inputStream);
            }
        }
        return null;
    }

    public static BufferedImage readBufferedImage(byte[] imageBytes)throws IOException{
        return readBufferedImage(new ByteArrayInputStream(imageBytes));
    }

    private static BufferedImage readBufferedImage(InputStream inputStream) throws IOException{
        // ImageIO.read returns null when no installed reader recognises the data; that case is
        // logged and passed on as null.
        BufferedImage bi = ImageIO.read(inputStream);
        if (bi == null) {
            Utilities.print("ImageIO.read() returned null");
            return null;
        }
        return bi;
    }

    /**
     * This method returns the dimension of an image
     */

    public static Dimension getImageDim(File file){
        // Reads only the pixel size, from the memory-map bytes when present and otherwise from the
        // file, choosing the reader by the file's suffix rather than its content. If opening the
        // file throws, the error is printed and a null stream is passed on, and the overload's
        // exception handling then yields a null result.
        ImageInputStream stream = null;
        try{
            if(Application.isSavingFilesToMemoryMap()){
                byte[] imageBytes = Application.getInMemoryFiles().getImages().get(file.getName());
                if(imageBytes != null)
                    stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(imageBytes));
            }
            if(stream == null){
                stream = new FileImageInputStream(file);
            }
        } catch (IOException e) {
            Utilities.printStack(e);
        }
        String suffix = FileUtilities.getSuffix(file);
        Dimension result = getImageDim(stream, suffix);
        // The stream is closed here because the overload only disposes its reader and leaves the
        // stream open.
        if(stream != null){
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
        return result;
    }

    public static Dimension getImageDim(String path){
        return getImageDim(new File(path));
    }

    public static Dimension getImageDim(BufferedImage image){
        return new Dimension(image.getWidth(), image.getHeight());
    }

    /**
     * Uses the first reader registered for the suffix and returns null if there is none or if
     * reading the size fails. Asking for the width and height of the first image index avoids a
     * full read() of the pixels.
     */
    public static Dimension getImageDim(ImageInputStream stream, String suffix){
        Dimension result = null;

        Iterator<ImageReader> iter = ImageIO.getImageReadersBySuffix(suffix);

        if(iter.hasNext()){
            ImageReader reader = iter.next();
            try{

                reader.setInput(stream);
                int width = reader.getWidth(reader.getMinIndex());
                int height = reader.getHeight(reader.getMinIndex());
                result = new Dimension(width, height);
            } catch (Exception e){
                Utilities.printStack(e);
            } finally{
                // Disposing releases the reader's resources on both success and failure.
                reader.dispose();
            }
        } else {
            Utilities.print("No reader found for given format: " + suffix);
        }
        return result;
    }

    /**
     * Writes the image as PNG with the first "png" writer and default settings; a null image does
     * nothing. In memory-map mode the encoded bytes are stored under outputFile's bare name,
     * otherwise the file is written. Errors are printed, not reported to the caller.
     */
    public static void saveAsPNG(BufferedImage bufferedImage, File outputFile){
        if(bufferedImage != null){
            Iterator writers = ImageIO.getImageWritersByFormatName("png");
            ImageWriter writer = (ImageWriter)writers.next();
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                ImageOutputStream ios = null;
                if(Application.isSavingFilesToMemoryMap()){
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    ios = ImageIO.createImageOutputStream(byteArrayOutputStream);
                } else {
                    ios = ImageIO.createImageOutputStream(outputFile);
                }
                writer.setOutput(ios);
                IIOImage iioImage = new IIOImage(bufferedImage, null, null);
                writer.write(null, iioImage, null);
                // Closing flushes the encoded bytes into the byte array before the finally block
                // copies them.
                ios.close();
            }  catch (Exception e) {
                Utilities.printStack(e);
            } finally{
                if(byteArrayOutputStream != null && Application.isSavingFilesToMemoryMap()){
                    Application.getInMemoryFiles().getImages().put(outputFile.getName(), byteArrayOutputStream.toByteArray());
                }
                if(writer != null){
                    writer.dispose();
                    writer = null;
                }
            }
        }
    }

    /**
     * Returns false if the source can't be read or if any step throws; otherwise returns the
     * result of saving destFile. A decode failure has already shown the corrupted-image message.
     */
    public static boolean optimize(File srcFile, File destFile){
        Utilities.print("Optimizing jpeg file... " + srcFile.getName());
        try{
            BufferedImage srcImage = readBufferedImage(srcFile);
            if(srcImage == null){
                return false;
            }
            return optimize(srcImage, destFile);
        } catch(Exception e){
            Utilities.printStack(e);
            return false;
        }
    }

    /**
     * Re-encodes at the quality from getOptimizedJPEGQuality, which yields 0.85, without
     * rescaling.
     */
    public static boolean optimize(BufferedImage srcImage, File destFile){
        Utilities.print("Optimizing jpeg image... ");
        try{
            float quality;
            long start = System.currentTimeMillis();
            final int NO_BINARY_CHOP_ITERATIONS = 4;
            quality = getOptimizedJPEGQuality(srcImage, 0.01, NO_BINARY_CHOP_ITERATIONS);
            return saveAsJPEG(destFile, srcImage, quality);
        } catch (Exception e){
            Utilities.printStack(e);
            return false;
        }
    }

    /**
     * Reads srcFile, then behaves like the image overload; returns -1 when reading gives null or
     * throws.
     */
    public static double optimize(File srcFile, // source file
                                 File destFile,  // destination file target
                                 double pointWidth, double pointHeight){  // Layout point dimensions
        try {
            BufferedImage srcImage = readBufferedImage(srcFile);
            if(srcImage == null){
                return -1;
            }
            return optimize(srcImage, destFile, pointWidth, pointHeight);
        } catch(Exception e){
            Utilities.printStack(e);
            return -1;
        }
    }

    /**
     * Scales the image down to the laid-out size at the application's print DPI, saves it as JPEG,
     * and returns the source's effective DPI at that size, or -1 on failure. A point is 1/72 inch,
     * so 144 pt at 300 dpi gives 2 inches and 600 pixels.
     */
    public static double optimize(BufferedImage srcImage, // source image
                                 File destFile,  // destination file target
                                 double pointWidth, double pointHeight) {  // Layout point dimensions
        try {
            int pixelWidth = (int) Math.round((pointWidth/72.0d) * Application.getDefaultDpiForPrintOutput());
            int pixelHeight = (int) Math.round((pointHeight/72.0d) * Application.getDefaultDpiForPrintOutput());

            BufferedImage scaledImage;
            // Only the width decides whether to scale; an image at or below the target width is
            // saved unchanged, so it is never upscaled.
            if(pixelWidth < srcImage.getWidth()){
                scaledImage = GraphicsUtil.createThumbnail(
                            srcImage,
                            pixelWidth,
                            pixelHeight
                    );
            } else {
                scaledImage = srcImage;
            }

            float quality;
            final int NO_BINARY_CHOP_ITERATIONS = 4;
            quality = getOptimizedJPEGQuality(scaledImage, 0.01, NO_BINARY_CHOP_ITERATIONS);
            // The DPI is returned whatever saveAsJPEG reports; only an exception in this block
            // yields -1.
            saveAsJPEG(destFile, scaledImage, quality);
        } catch (Exception ex) {
            Utilities.printStack(ex);
            return -1;
        }
        // The DPI is computed from the original image's size, not the scaled one; after scaling it
        // comes out close to the default print DPI.
        return computeImageDPI(srcImage, pointWidth, pointHeight);
    }

    public static double computeImageDPI(BufferedImage srcImage,                       // source image
                                         double pointWidth, double pointHeight){  // Layout point dimensions
        return computeImageDPI(new Dimension(srcImage.getWidth(), srcImage.getHeight()), pointWidth, pointHeight);
    }

    /**
     * Gets pixel dimensions from Utilities.getImageResolution and returns -1 when that gives null
     * or throws.
     */
    public static double computeImageDPI(File srcFile,                       // source file
                                         double pointWidth, double pointHeight){  // Layout point dimensions
        try{
            Dimension imageResolution = Utilities.getImageResolution(srcFile);
            if(imageResolution == null){
                return -1;
            }
            return computeImageDPI(imageResolution, pointWidth, pointHeight);
        } catch(Exception ex) {
            Utilities.printStack(ex);
            return -1;
        }
    }

    /**
     * Returns how many image pixels fall on each inch of the laid-out width; only the width is
     * used. If the image has more pixels than the target needs, the result is the rounded target
     * width over the inches, about the default DPI. Otherwise it is the image width over the
     * inches, so a 600-pixel image laid out at 288 pt (4 inches) gives 150 dpi.
     */
    public static double computeImageDPI(Dimension imageResolution,                       // image pixel dimensions
                                         double pointWidth, double pointHeight){  // Layout point dimensions
        // default dpi to use
        double dpi = Application.getDefaultDpiForPrintOutput();
        // A pointWidth of zero does not throw, because double division gives NaN; the catch
        // returns -1 only for failures such as a null Dimension.
        try{
            double pixelWidth = (pointWidth/72.0d) * dpi;
            double pixelHeight = (pointHeight/72.0d) * dpi;

            if(pixelWidth < imageResolution.getWidth()){
                int w = (int) Math.round(pixelWidth);
                // Rounding to whole pixels matches the size the optimize overload scales to, so
                // the result can differ slightly from the default: at 300 dpi and 100 pt, 416.67
                // rounds to 417 and gives about 300.24 dpi.
                dpi = w/(pointWidth/72.0d);
            } else {
                // convert the laid out width to inches and determine dpi for it
                dpi = imageResolution.getWidth()/(pointWidth/72.0d);
            }
            return dpi;
        } catch (Exception ex) {
            Utilities.printStack(ex);
            return -1;
        }
    }

    /**
     * Re-encodes file1 into file2 at the given quality without resizing; an unreadable source
     * writes nothing.
     */
    public static void save(File file1, File file2, float quality){
        Utilities.print("Compressing jpeg file...");
        try {
            BufferedImage bi = readBufferedImage(file1);
            if(bi != null){
                saveAsJPEG(file2, bi, quality);
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }


    /**
     * Scales file1 to width by height with Utilities.scaleImage and saves it only when width is
     * smaller than the source width; otherwise nothing is written. An unreadable source leaves bi
     * null, and the resulting NullPointerException is caught and printed.
     */
    public static void save(File file1, File file2, int width, int height, float quality){
        Utilities.print("Scale and save jpeg file...");
        try {
            BufferedImage bi = readBufferedImage(file1);
            long start = System.currentTimeMillis();
            if(width < bi.getWidth()){
                BufferedImage scaledImage = Utilities.scaleImage(bi, width, height);
                saveAsJPEG(file2, scaledImage, quality);
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to Drawing.flipImageVertically and writes the result at quality 0.75; nothing is
     * written if the source can't be read.
     */
    public static void horizontalFlip(File srcFile, File destFile){
        Utilities.print("Flipping horizontaly...");
        try {
            BufferedImage bi = readBufferedImage(srcFile);
            if(bi != null){
                long start = System.currentTimeMillis();
                BufferedImage bi2 = Drawing.flipImageVertically(bi);
                saveAsJPEG(destFile, bi2, 0.75f);
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to Drawing.flipImageHorizontally and otherwise works like horizontalFlip.
     */
    public static void verticalFlip(File srcFile, File destFile){
        Utilities.print("Flipping verticaly...");
        try {
            BufferedImage bi = readBufferedImage(srcFile);
            if(bi != null){
                long start = System.currentTimeMillis();
                BufferedImage bi2 = Drawing.flipImageHorizontally(bi);
                saveAsJPEG(destFile, bi2, 0.75f);
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Passes the rectangle to Drawing.crop and saves the result at quality 0.75; an unreadable
     * source writes nothing.
     */
    public static void crop(File srcFile, File destFile, int x, int y, int width, int height){
        Utilities.print("Cropping...");
        try {
            BufferedImage bi = readBufferedImage(srcFile);
            if(bi != null){
                long start = System.currentTimeMillis();
                BufferedImage bi2 = Drawing.crop(bi, x, y, width, height);
                saveAsJPEG(destFile, bi2, 0.75f);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rotates with Drawing and saves at quality 1, the highest setting, unlike the 0.75 used by
     * flips and crops.
     */
    public static void rotateCounterClockwise(File srcFile, File destFile) {
        Utilities.print("Rotating Counter Clockwise...");
        try {
            BufferedImage bi = readBufferedImage(srcFile);
            if(bi != null){
                BufferedImage bi2 = Drawing.rotateImageCounterClockwise90(bi);
                saveAsJPEG(destFile, bi2, 1f);
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Works like rotateCounterClockwise but uses the clockwise Drawing rotation.
     */
    public static void rotateClockwise(File srcFile, File destFile) {
        Utilities.print("Rotating Clockwise...");
        try {
            BufferedImage bi = readBufferedImage(srcFile);
            if(bi != null){
                BufferedImage bi2 = Drawing.rotateImageClockwise90(bi);
                saveAsJPEG(destFile, bi2, 1f);
            }
        } catch (Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the first image of the file with the reader held in readerData. Passing
     * seekForwardOnly true and ignoreMetadata false lets the reader discard data it has passed
     * while still reading metadata; the image stream is not closed here.
     */
    protected static BufferedImage loadImage(File file, ImageManager.NikonImageReader readerData) throws IOException {
        ImageInputStream iis = ImageIO.createImageInputStream(file);
        readerData.reader.setInput(iis, true, false);
        return readerData.reader.read(0);
    }


    /**
     * Returns an RGB view of a TYPE_INT_ARGB image without copying pixels. The child raster keeps
     * bands 0 to 2 (red, green, blue) of the same data buffer, and a DirectColorModel with the
     * same pixel size and no alpha mask describes them, so writes to the result also change the
     * source. The assert runs only when assertions are enabled; without it, an image lacking a
     * DirectColorModel fails at the cast.
     */
    public static BufferedImage removeAlphaChannel(BufferedImage image) {
        assert image.getType() == BufferedImage.TYPE_INT_ARGB;
        WritableRaster raster = image.getRaster();
        WritableRaster newRaster = raster.createWritableChild(0, 0, image.getWidth(), image.getHeight(), 0, 0,
                new int[] { 0, 1, 2 });
        DirectColorModel cm = (DirectColorModel) image.getColorModel();
        DirectColorModel newCM = new DirectColorModel(cm.getPixelSize(),
                                                      cm.getRedMask(),
                                                      cm.getGreenMask(),
                                                      cm.getBlueMask());
        return new BufferedImage(newCM, newRaster, false, null);
    }

    /**
     * Always removes the alpha channel, so the image must meet removeAlphaChannel's TYPE_INT_ARGB
     * requirement.
     */
    public static ByteArrayOutputStream encodeJpeg(BufferedImage pdfImage) throws IOException {
        return encodeJpeg(pdfImage, true);
    }

    /**
     * Encodes to JPEG in memory at quality 0.88 and returns the filled stream; its toByteArray
     * gives the bytes. Errors propagate as IOException rather than being caught as in saveAsJPEG.
     */
    public static ByteArrayOutputStream encodeJpeg(BufferedImage pdfImage, boolean removeAlphaChannel) throws IOException {

        if(removeAlphaChannel)
            pdfImage = removeAlphaChannel(pdfImage);

        ByteArrayOutputStream bos = new ByteArrayOutputStream(10240);

        JPEGImageWriter imageWriter = (JPEGImageWriter) ImageIO.getImageWritersBySuffix("jpeg").next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
        imageWriter.setOutput(ios);

        // A fresh parameter object with a null locale is used in place of the writer's defaults;
        // explicit mode is needed before a quality can be set.
        JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
        jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        float compressionQuality = 0.88f;
        jpegParams.setCompressionQuality(compressionQuality);

        IIOMetadata imageMetaData = imageWriter.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(pdfImage), jpegParams);

        imageWriter.write(imageMetaData, new IIOImage(pdfImage, null, null), jpegParams);

        // Closing the image stream flushes the remaining encoded bytes into bos before it is
        // returned.
        ios.close();
        imageWriter.dispose();

        return bos;
    }
}
