/*
 * Prints a console table of the medium-resolution images held in the image cache, and only when
 * DEBUG_PRINT is set. dumpCache walks ImageManager's age-sorted list and keeps entries whose
 * medium image is loaded. getDebugString formats each one, looking up its largest page surface
 * cover and its page numbers in the book's photo usages. The table ends with cache size totals.
 * printUnloadMediumImage reuses the same row format for an evicted image.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.book.Book;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ImageCacheDebugDump {

    /**
     * Global switch; while false, dumpCache and printUnloadMediumImage print nothing.
     */
    public static boolean DEBUG_PRINT = false;

    public static void dumpCache() {

        if(DEBUG_PRINT) {

            Collection<Book.PhotoUsage> photosUsages = ImageCacheManager.getPhotosUsages();

            System.out.println(String.format("  %s\t\t\t\t\t\t\t%s\t%s\t\t%s","Image File","Surface","Age (youngest top)","Page"));
            System.out.println(String.format("  %s\t\t\t\t\t\t\t%s\t%s\t\t%s","----------","-------","------------------","----"));


            // The usages size is only an initial capacity; the rows actually come from dataList.
            ArrayList<String> cacheItemStrList = new ArrayList<String>(photosUsages.size());
            int mediumImageCount=0;

            // images are sorted in age order (youngest first)
            List<ImageManager.ImageData> dataList = ImageManager.getAgeSortedImageDataList();
            for (ImageManager.ImageData imagedata : dataList) {

                if (imagedata.mediumBufferedImage != null) {
                    mediumImageCount++;
                    cacheItemStrList.add( getDebugString(photosUsages, imagedata) );
                }
            }

            // place a separator line in the middle of the list (mediumImageCount / 2 gives the line position)
            for (int i=0; i < cacheItemStrList.size(); i++) {

                // The separator goes before row mediumImageCount/2, and the list holds exactly
                // mediumImageCount rows. With 5 medium images it prints before index 2, splitting
                // 2 younger rows from 3 older ones.
                if( i == mediumImageCount/2 ) System.out.println("  -----     -----     -----     -----     -----     -----     -----     --");
                System.out.println(cacheItemStrList.get(i));

            }

            // Bytes divided by 1024*1024.0 give megabytes as a double; for example, 67108864 bytes
            // gives 64.0.
            double cacheSizeMo = ImageCacheManager.cacheSize()/(1024*1024.0);
            double maxCacheSizeMo = ImageCacheManager.maxCacheSize/(1024*1024.0);
            System.out.println("");
            // The second count covers every image data entry, including those without a loaded
            // medium image.
            System.out.println(String.format("Cache Size = %1.1f / %1.1f Mo  (%d/%d images)",cacheSizeMo,maxCacheSizeMo, mediumImageCount, dataList.size()));
            System.out.println("--------------------------------------------------------------------------------");

        }
    }

    /**
     * Appends the page numbers of every usage matching the file, each followed by a space. Returns
     * an empty string when nothing matches or either argument is null.
     */
    public static String getPageNumber(Collection<Book.PhotoUsage> photosUsages, File imageFile) {
        StringBuilder sbuf = new StringBuilder();
        try {

            if(photosUsages!=null && imageFile!=null) {
                for(Book.PhotoUsage usage: photosUsages) {
                    if(usage.file==null || !usage.file.equals(imageFile)) continue;
                    if(usage.pageList==null) continue;
                    for(Integer pagenumber: usage.pageList) {
                        sbuf.append(pagenumber).append(" ");
                    }
                }
            }
        } catch(Exception e) { Utilities.print(e.toString()); }

        return sbuf.toString();
    }

    /**
     * Returns the surface cover of the first usage matching the file. Returns -1 when nothing
     * matches, an argument is null or the loop throws; such rows print as -1.00.
     */
    public static double getPageSurface(Collection<Book.PhotoUsage> photosUsages, File imageFile) {
        try {

            if(photosUsages==null || imageFile==null) return -1;
            for(Book.PhotoUsage usage: photosUsages) {
                if(usage.file!=null && usage.file.equals(imageFile)) {
                    return usage.largestPageSurfaceCover;
                }
            }

        } catch(Exception e) { Utilities.print(e.toString()); }

        return -1;
    }

    public static String getDebugString(Collection<Book.PhotoUsage> photosUsages, ImageManager.ImageData imagedata) {
        return String.format("  %s\t%1.2f\t%s\t\t%s",imagedata.fullImageFile.getName(),getPageSurface(photosUsages,imagedata.fullImageFile),Long.toString(imagedata.getMediumAccessAge()),getPageNumber(photosUsages, imagedata.fullImageFile)  );
    }

    /**
     * ImageCacheManager calls this right after unloading an image's medium buffer.
     */
    static void printUnloadMediumImage(ImageManager.ImageData oldest) {
        if(DEBUG_PRINT) {
            System.out.println("  ** UNLOADING MEDIUM IMAGE **");
            System.out.println(getDebugString(ImageCacheManager.getPhotosUsages(), oldest));
            System.out.println("");
        }
    }
}
