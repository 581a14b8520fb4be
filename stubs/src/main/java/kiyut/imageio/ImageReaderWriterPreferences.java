/*
 * Small working replacement for the kiyut ImageIO preferences (kiyut.imageio), written from this
 * project's callers: only the members the program uses.
 */
package kiyut.imageio;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;

/**
 * Picks the reader or writer to use for a format; the first one ImageIO offers is preferred.
 */
public class ImageReaderWriterPreferences {

    /** A new writer for the format, or null when ImageIO has none. */
    public ImageWriter getPreferredImageWriterByFormatName(String formatName) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(formatName);
        return writers.hasNext() ? writers.next() : null;
    }

    /** A new reader for the file suffix, or null when ImageIO has none. */
    public ImageReader getPreferredImageReaderBySuffix(String suffix) {
        Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(suffix);
        return readers.hasNext() ? readers.next() : null;
    }
}
