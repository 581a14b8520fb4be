/*
 * Reads the EXIF orientation tag from a JPEG's metadata and maps each value from 2 to 8 to a flip
 * and/or rotation from Drawing, so the pixels display upright. Two in-memory overloads return a
 * transformed image, or the image passed in when no change applies or reading fails; the File
 * overload opens the stream and checks the auto-rotate setting before delegating to the stream
 * overload. The copy method writes either a re-encoded, transformed image or an unchanged byte
 * copy to a second file.
 */
package com.ixvitec.bookdesigner.util;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.util.graphics.Drawing;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGManipulationMetadata {

    public static BufferedImage autoRotateImageFromExifInfo(BufferedImage image, File file) {
        // The setting is checked before the file is opened, so when auto-rotate is off no I/O
        // happens at all.
        if (!Settings.instance().isAutoRotatePhotosFromEXIF()) return image;
        // try-with-resources closes the stream on every path. Both I/O failures fall back to the
        // untransformed image, so callers never see an exception from this overload.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return autoRotateImageFromExifInfo(image, in);
        } catch (FileNotFoundException e) {
            return image;
        } catch (IOException e) {
            return image;
        }
    }

    /**
     * Reads one JPEG from a fixed path and runs the File overload on it; the returned image is not
     * kept.
     */
    public static void main(String[] args) throws IOException {
        File file = new File("/Users/someone/Downloads/20150125_124841.jpg");
        BufferedImage image = ImageIO.read(file);
        autoRotateImageFromExifInfo(image, file);
    }

    /**
     * Unlike the File overload, this one does not consult the auto-rotate setting, and it does not
     * close the stream it is given. Any value outside the switch cases leaves the image as passed
     * in.
     */
    public static BufferedImage autoRotateImageFromExifInfo(BufferedImage image, InputStream fileInputStream) {
        try {
            Metadata metadata = JpegMetadataReader.readMetadata(fileInputStream);
            if (metadata == null) return image;

            Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (directory == null) return image;

            // A MetadataException thrown by this read is caught below and ends in the original
            // image being returned.
            int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);

            // EXIF orientation: 1 = as is, 2..8 = mirrored and/or rotated
            switch (orientation) {
                // Value 1, and any unlisted value such as 0 or 9, breaks out to the final return
                // of the original image.
                case 1:
                    break;
                case 2:
                    return Drawing.flipImageVertically(image);
                case 3:
                    return Drawing.rotateImage180(image);
                case 4:
                    return Drawing.flipImageHorizontally(image);
                case 5:
                    // Composite cases apply the inner transform first. For example, value 5 flips
                    // the image vertically and then rotates the flipped result 90 degrees
                    // counter-clockwise.
                    return Drawing.rotateImageCounterClockwise90(Drawing.flipImageVertically(image));
                case 6:
                    return Drawing.rotateImageClockwise90(image);
                case 7:
                    return Drawing.rotateImageClockwise90(Drawing.flipImageVertically(image));
                case 8:
                    return Drawing.rotateImageCounterClockwise90(image);
            }

        } catch (JpegProcessingException e) {
            // Nothing to do
        } catch (MetadataException e) {
            // Nothing to do
        } catch (IOException e) {
            // Only I/O errors are logged; JPEG parsing and metadata errors fall through silently
            // to the same result.
            Utilities.printStack(e, "Auto-rotate buffered image, problem reading metadata");
        }

        return image;
    }

    /**
     * Metadata is read from the file first, and pixels are decoded only when a transform is
     * needed; otherwise the file is copied byte for byte. IOException from reading the metadata,
     * copying or writing propagates to the caller.
     */
    public static void copyAndAutoRotateImageFromExifInfo(File file, File fileout) throws IOException {
        ImageManager.NikonImageReader readerData = null;
        BufferedImage rotatedImage = null;
        try {
            Metadata metadata = JpegMetadataReader.readMetadata(file);
            if (metadata != null) {
                Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                if (directory != null && Settings.instance().isAutoRotatePhotosFromEXIF()) {
                    int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);

                    switch (orientation) {
                        case 2:
                            // The reader data is kept because its reader later selects an ImageIO
                            // writer of the same format for the output file.
                            readerData = ImageManager.getImageReader(file);
                            rotatedImage = Drawing.flipImageVertically(JPEGManipulation.loadImage(file, readerData));
                            break;
                        case 3:
                            readerData = ImageManager.getImageReader(file);
                            rotatedImage = Drawing.rotateImage180(JPEGManipulation.loadImage(file, readerData));
                            break;
                        case 4:
                            readerData = ImageManager.getImageReader(file);
                            rotatedImage = Drawing.flipImageHorizontally(JPEGManipulation.loadImage(file, readerData));
                            break;
                        case 5:
                            readerData = ImageManager.getImageReader(file);
                            rotatedImage = Drawing.rotateImageCounterClockwise90(Drawing.flipImageVertically(JPEGManipulation.loadImage(file, readerData)));
                            break;
                        case 6:
                            readerData = ImageManager.getImageReader(file);
                            rotatedImage = Drawing.rotateImageClockwise90(JPEGManipulation.loadImage(file, readerData));
                            break;
                        case 7:
                            readerData = ImageManager.getImageReader(file);
                            rotatedImage = Drawing.rotateImageClockwise90(Drawing.flipImageVertically(JPEGManipulation.loadImage(file, readerData)));
                            break;
                        case 8:
                            readerData = ImageManager.getImageReader(file);
                            rotatedImage = Drawing.rotateImageCounterClockwise90(JPEGManipulation.loadImage(file, readerData));
                            break;
                    }
                }
            }
        } catch (JpegProcessingException e) {
            Utilities.print("Auto-rotate file, problem processing jpeg");
        } catch (MetadataException e) {
            Utilities.print("Auto-rotate file, problem processing jpeg metadata");
        }
        // rotatedImage stays null when the setting is off, when there is no EXIF IFD0 directory,
        // when the orientation is 1 or unlisted, or when a JPEG or metadata error was caught.
        if (rotatedImage == null) {
            Utilities.copyFile(file, fileout);
        } else {
            // readerData is non-null here, because every case that sets rotatedImage sets
            // readerData first.
            ImageWriter writer = ImageIO.getImageWriter(readerData.reader);
            try {
                ImageOutputStream ios = ImageIO.createImageOutputStream(fileout);
                try {
                    writer.setOutput(ios);
                    writer.write(rotatedImage);
                } finally {
                    ios.close();
                }
            } finally {
                // Nested finally blocks close the output stream before the writer is disposed,
                // even if the write throws.
                writer.dispose();
            }
        }
    }
}
