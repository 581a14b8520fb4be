package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.commands.CommandFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageCacheManager {

    // default cache size
    final static long MINIMUM_CACHE_SIZE = 64*1024*1024;  // 64M

    // Minimum surface covered of the page by required images (or large images)
    final static double MINIMUM_SURFACE_COVERAGE_TO_GO_IN_CACHE = 0.33;

    // minimum surface image to prefetch to make page navigation faster
    final static double MINIMUM_SURFACE_COVERAGE_NAVIGATION = 0.20;

    // JVM max memory set in application shortcut or command line as a -Xmx option
    private static long maxMemSize = -1;

    // max cache size in bytes
    static long maxCacheSize = MINIMUM_CACHE_SIZE;


    /**
     * Recomputed on every call by summing every ImageData entry, medium-loaded or not.
     */
    static long cacheSize() {
        long bytesize = 0;
        for(ImageManager.ImageData imagedata: ImageManager.getImageDataList()) {
            bytesize += imagedata.getSize();
        }
        return bytesize;
    }

    private static ImageManager.ImageData getNextImageToUnload() {

        // images sorted by age so elements to unload can be determined
        List<ImageManager.ImageData> ageSortedAllList = ImageManager.getAgeSortedImageDataList();
        List<ImageManager.ImageData> ageSortedMediumList = extractMediumImage(ageSortedAllList);

        int numberOfMediumImageInCache = ageSortedMediumList.size();

        // never return the only image loaded in medium resolution that the user is viewing
        if(numberOfMediumImageInCache<2) return null;

        // The list is youngest first, so the last entry is the oldest medium image and the default
        // choice.
        ImageManager.ImageData unloadCandidate = ageSortedMediumList.get(numberOfMediumImageInCache-1);


        // we will compute largest surface cover info in cache for each of the images in list
        Collection<Book.PhotoUsage> photoUsageList = getPhotosUsages();
        // Below 3 usages or 3 medium images, the oldest image is returned without any surface
        // comparison.
        if(photoUsageList==null || photoUsageList.size()<=2) return unloadCandidate;     // perform this extra stuff if at least 3 photo usages
        if(numberOfMediumImageInCache<=2) return unloadCandidate; // perform this extra stuff if at least 3 images


        // loop if element has the same surface but is younger, then take the younger - next to come
        // do this for the second half list only
        for(int i=numberOfMediumImageInCache/2; i<numberOfMediumImageInCache; i++) {
            ImageManager.ImageData imagedata = ageSortedMediumList.get(i);


            // we take youngest image only if same surface or lower
            int unloadCandidateSurface = getRoundedSurface(photoUsageList,unloadCandidate);
            int imagedataSurface = getRoundedSurface(photoUsageList,imagedata);

            // An image replaces the candidate only if it covers no more surface (in tenths) and is
            // used at most once or not at all.
            if(imagedataSurface<=unloadCandidateSurface) {
                Book.PhotoUsage usagedata = getUsageData(photoUsageList,imagedata);

                // we sacrifice an element that does not have usage (e.g. unsused photo in pool or intermediate edit step)
                if(usagedata==null || usagedata.usage<=1) {
                    unloadCandidate=imagedata;
                }
            }
        }


        return unloadCandidate;
    }

    private static Book.PhotoUsage getUsageData(Collection<Book.PhotoUsage> photoUsageList, ImageManager.ImageData imageData) {

        if(imageData==null || imageData.fullImageFile==null || photoUsageList==null) return null;
        for(Book.PhotoUsage usagedata: photoUsageList) {
           if(    usagedata!=null && usagedata.file!=null && usagedata.file.equals(imageData.fullImageFile)) return usagedata;
        }
        return null;
    }

    private static int getRoundedSurface( Collection<Book.PhotoUsage> photoUsageList, ImageManager.ImageData imageData) {
        Book.PhotoUsage usagedata = getUsageData(photoUsageList,imageData);
        // Truncates to tenths, so 0.37 gives 3 and 0.39 gives 3 as well; both count as equal. An
        // image with no usage scores 0, the lowest possible.
        if(usagedata!=null) return (int)(usagedata.largestPageSurfaceCover*10);
        return 0;
    }

    private static List<ImageManager.ImageData> extractMediumImage(List<ImageManager.ImageData> completeList) {
        ArrayList<ImageManager.ImageData> mediumOnlyList = new ArrayList<ImageManager.ImageData>();
        for(ImageManager.ImageData imagedata: completeList) {
            if(imagedata!=null && imagedata.mediumBufferedImage!=null) mediumOnlyList.add(imagedata);
        }

        return mediumOnlyList;
    }

    /**
     * Returns null when no book is open; callers must check for it.
     */
    static Collection<Book.PhotoUsage> getPhotosUsages() {
        Collection<Book.PhotoUsage> photosUsages = null;
        Book book = CommandFactory.getBook();
        if(book!=null) photosUsages = book.getPhotosUsage(true);
        return photosUsages;
    }

    private static List<Book.PhotoUsage> sortBySurfaceAscending(Collection<Book.PhotoUsage> listToSort) {

        ArrayList<Book.PhotoUsage> list = new ArrayList<Book.PhotoUsage>(listToSort);
        Collections.sort(list, new Comparator<Book.PhotoUsage>() {
            @Override
            public int compare(final Book.PhotoUsage d1, final Book.PhotoUsage d2) {
                // Scales by 1000 before the int cast, so covers that differ by less than 0.001
                // compare as equal. For example, 0.3345 vs 0.3341 gives (int)0.4 = 0.
                return (int) (d1.largestPageSurfaceCover*1000 - d2.largestPageSurfaceCover*1000);
            }
        });


        return list;
    }


    private static List<Book.PhotoUsage> sortByPageNumber(Collection<Book.PhotoUsage> listToSort) {

        ArrayList<Book.PhotoUsage> list = new ArrayList<Book.PhotoUsage>(listToSort);
        Collections.sort(list, new Comparator<Book.PhotoUsage>() {
            @Override
            public int compare(final Book.PhotoUsage d1, final Book.PhotoUsage d2) {

                if(d1.pageList==null || d2.pageList==null || d1.pageList.size()<=0 || d2.pageList.size()<=0) return 0;
                return d1.pageList.get(0)-d2.pageList.get(0);
            }
        });


        return list;
    }

    private static List<Book.PhotoUsage> getLargeSurfaceList(Collection<Book.PhotoUsage> unsortedUsagesList, double minSurface) {
        return getLargeSurfaceList(unsortedUsagesList,minSurface,-1);
    }

    private static List<Book.PhotoUsage> getLargeSurfaceList(Collection<Book.PhotoUsage> unsortedUsagesList, double minSurface, int pageno) {

        ArrayList<Book.PhotoUsage> resultList = new ArrayList<Book.PhotoUsage>();

        if(unsortedUsagesList!=null) {
            for(Book.PhotoUsage usage: unsortedUsagesList) {
                // A pageno of -1 keeps usages from every page. Coverage must be strictly greater
                // than minSurface, so exactly 0.20 is left out.
                if(pageno!=-1 && !usage.isUsedOnPage(pageno)) continue;
                if(usage.largestPageSurfaceCover>minSurface) {
                    resultList.add(usage);
                }
            }
        }

        return resultList;
    }

    private static void cacheList(Collection<Book.PhotoUsage> photoUsageList, ImageManager.LoadingHint loadingHint) {
        if(photoUsageList==null || photoUsageList.size()<=0) return;

        // The full-cache test runs once, before the loop. With a null hint this method never skips
        // for a full cache.
        if(loadingHint!=null && loadingHint==ImageManager.LoadingHint.CACHE_FULL_DO_NOT_LOAD && isCacheFull()) return;

        for(Book.PhotoUsage usage: photoUsageList) {
            ImageManager.getMediumBufferedImage(usage.file,loadingHint);
        }
    }



    // record the JVM max memory setting (reported by getAboutMemString)
    public static void setJVMMaxMemSetting(long memSize) {
       maxMemSize = memSize;
    }

    // return a string about memory usage setting
    public static String getAboutMemString( ) {
        // Before setJVMMaxMemSetting is called, maxMemSize is -1, and -1/1024/1024 = 0, so the
        // string shows "Cache Size 64m/0m".
        return String.format("Cache Size %dm/%dm",(int)(maxCacheSize/1024/1024),(int)(maxMemSize/1024/1024));
    }


    public static void doNewBookPreFetching() {
        try {

            Book book = CommandFactory.getBook();
            if( book==null) return;
            Collection<Book.PhotoUsage> unsortedPhotoUsageList = getPhotosUsages();
            if(unsortedPhotoUsageList==null) return;

            // always try to cache hidden files
            for(File imagefile: book.getPhotoTray().getHiddenImageFiles()) {
                ImageManager.loadImage(imagefile, new File(Utilities.getProjectProxyDir(book.getProjectName()) ) );
            }

            // only large surface images first
            List<Book.PhotoUsage> largeSurfaceList = getLargeSurfaceList(unsortedPhotoUsageList, MINIMUM_SURFACE_COVERAGE_TO_GO_IN_CACHE);
            cacheList(largeSurfaceList, ImageManager.LoadingHint.CACHE_FULL_DO_NOT_LOAD);

            // then all book photos in page order
            Collection<Book.PhotoUsage> allBookPhotoSortedByPageNo = sortByPageNumber(unsortedPhotoUsageList);
            cacheList(allBookPhotoSortedByPageNo, ImageManager.LoadingHint.CACHE_FULL_DO_NOT_LOAD );

            // then the images of the photo tray
            for(File imagefile: book.getPhotoTray().getImageFiles(false)) {
                ImageManager.getMediumBufferedImage(imagefile, ImageManager.LoadingHint.CACHE_FULL_DO_NOT_LOAD);
            }


            // refresh cache age of book photos, smallest surface first
            List<Book.PhotoUsage> sortBySurfaceList = sortBySurfaceAscending( unsortedPhotoUsageList );
            // Smallest surfaces are refreshed first, so the photos covering the most surface are
            // the last ones refreshed.
            for(Book.PhotoUsage usagedata: sortBySurfaceList) {
                ImageManager.rajeunirImageInCache(usagedata.file); // re-ordering
            }

        } catch (Exception e) { Utilities.print("ImageCacheManager exception 5: "+e.toString()); }
    }

    // page 4 and/or 5 prefetching
    public static void doPreFetchingAfterGotoNext(int nopage) {
        try {
            Book book = CommandFactory.getBook();
            if( book==null) return;

            int numberOfPages = book.getPageCount();

            // Pages are indexed against getPageCount. With 10 pages and nopage 5, page 9 is
            // prefetched but page 10 is not.
            if( nopage+4 < numberOfPages ) {

                Collection<Book.PhotoUsage> unsortedPhotoUsageList = getPhotosUsages();
                if(unsortedPhotoUsageList==null) return;

                if(ImageCacheDebugDump.DEBUG_PRINT) Utilities.print("** Go To Next Page - pre-fetching page "+(nopage+4) );

                List<Book.PhotoUsage> largeSurfaceList =  getLargeSurfaceList(unsortedPhotoUsageList, MINIMUM_SURFACE_COVERAGE_NAVIGATION, (nopage+4));
                cacheList(largeSurfaceList,null);

                // do 5 if present if not do it at next iteration then
                if( nopage+5 < numberOfPages ) {

                    if(ImageCacheDebugDump.DEBUG_PRINT) Utilities.print("** Go To Next Page - pre-fetching page "+(nopage+5) );

                    largeSurfaceList =  getLargeSurfaceList(unsortedPhotoUsageList, MINIMUM_SURFACE_COVERAGE_NAVIGATION, (nopage+5));
                    cacheList(largeSurfaceList,null);
                }

            }
        } catch (Exception e) { Utilities.print("ImageCacheManager exception 4: "+e.toString()); }

    }


    // page -3 and/or -4 prefetching
    public static void doPreFetchingAfterGotoPrevious(int nopage) {
        try {
            Book book = CommandFactory.getBook();
            if( book==null) return;


            // Only pages above 0 are prefetched; nopage 3 prefetches nothing.
            if( nopage-3 > 0 ) {

                Collection<Book.PhotoUsage> unsortedPhotoUsageList = getPhotosUsages();
                if(unsortedPhotoUsageList==null) return;

                if(ImageCacheDebugDump.DEBUG_PRINT) Utilities.print("** Go To Previous Page - pre-fetching page "+(nopage-3) );

                List<Book.PhotoUsage> largeSurfaceList =  getLargeSurfaceList(unsortedPhotoUsageList, MINIMUM_SURFACE_COVERAGE_NAVIGATION ,(nopage-3));
                cacheList(largeSurfaceList,null);

                // do -4 if present if not do it at next iteration then
                if( nopage-4 > 0 ) {

                    if(ImageCacheDebugDump.DEBUG_PRINT) Utilities.print("** Go To Previous Page - pre-fetching page "+(nopage-4) );

                    largeSurfaceList =  getLargeSurfaceList(unsortedPhotoUsageList, MINIMUM_SURFACE_COVERAGE_NAVIGATION, (nopage-4));
                    cacheList(largeSurfaceList,null);
                }

            }
        } catch (Exception e) { Utilities.print("ImageCacheManager exception 3: "+e.toString()); }

    }

    // page +2 and/or +3 prefetching
    public static void doPreFetchingAfterGotoAt(int nopage) {
        try {
            Book book = CommandFactory.getBook();
            // A nopage of -1 means no page to prefetch around.
            if( book==null || nopage==-1) return;

            int numberOfPages = book.getPageCount();

            if( nopage+2 < numberOfPages ) {

                Collection<Book.PhotoUsage> unsortedPhotoUsageList = getPhotosUsages();
                if(unsortedPhotoUsageList==null) return;

                if(ImageCacheDebugDump.DEBUG_PRINT) Utilities.print("** Go At Page - pre-fetching page "+(nopage+2) );

                List<Book.PhotoUsage> largeSurfaceList =  getLargeSurfaceList(unsortedPhotoUsageList, MINIMUM_SURFACE_COVERAGE_NAVIGATION,(nopage+2));
                cacheList(largeSurfaceList,null);

                // do +3 if present if not do it at next iteration then
                if( nopage+3 < numberOfPages ) {

                    if(ImageCacheDebugDump.DEBUG_PRINT) Utilities.print("** Go At Page - pre-fetching page "+(nopage+3) );

                    largeSurfaceList =  getLargeSurfaceList(unsortedPhotoUsageList, MINIMUM_SURFACE_COVERAGE_NAVIGATION, (nopage+3));
                    cacheList(largeSurfaceList,null);
                }

            }
        } catch (Exception e) { Utilities.print("ImageCacheManager exception 2: "+e.toString()); }

    }

    public static boolean isCacheFull() {
        // Strictly greater: a cache exactly at maxCacheSize is not full.
        if(cacheSize()>maxCacheSize) return true;
        return false;
    }

    // Unload a medium image from the cache when the cache size limit is exceeded
    public static void unloadMemIfLimitExceeded() {
        try {

           // Unloads at most one medium image per call, even if the cache stays over the limit
           // afterwards.
           if(cacheSize()>maxCacheSize) {
               ImageManager.ImageData mediumImageToUnload = getNextImageToUnload();
               if(mediumImageToUnload!=null) {
                   mediumImageToUnload.unloadMediumImage();
                   ImageCacheDebugDump.printUnloadMediumImage(mediumImageToUnload);
               }
           }

           // Runs on every call, whether or not anything was unloaded; it prints only when
           // DEBUG_PRINT is set.
           ImageCacheDebugDump.dumpCache();

        } catch(Exception e) { Utilities.print("ImageCacheManager exception 1: "+e.toString()); }
    }
}
