/*
 * Keeps an in-memory cache of scaled copies of photo files, keyed by absolute file: a small copy
 * for a 140 by 140 box and a medium one for 576 by 576, each mirrored as a PNG proxy named by an
 * MD5 hash of the photo's URI. Small copies are made on the caller's thread by loadImage or
 * getSmallImage. getMediumBufferedImage queues medium ones for a single background thread, which
 * then calls an optional callback. A proxy is reused only while its stored URI and modification
 * time match the photo. The queue must exist, and loadImage must have set the proxy folder, before
 * medium requests are served.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.enums.EnumOrientation;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import kiyut.imageio.ImageReaderWriterPreferences;
import kiyut.swing.shell.image.ImageUtilities;
import kiyut.swing.shell.util.ShellUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageManager {
    /**
     * When false, medium loads neither read nor write proxy files and small loads stop writing
     * them, though a small load still reuses a valid proxy already on disk.
     */
    public static boolean saveSmallMediumImageOnDisk = true; // save thumbnails to disk by default

    /**
     * Box the medium image is scaled into when loadImage or the loading thread produces it;
     * upgradeMediumFileImage can ask for a larger one.
     */
    public static final int MEDIUM_THUMBNAIL_WIDTH  = 576;
    public static final int MEDIUM_THUMBNAIL_HEIGHT = 576;
    /**
     * Box for small images; every small load goes through loadSmallImage with this size and
     * DEFAULT_SMALL_IMAGE_FOLDER.
     */
    public static final int SMALL_IMAGE_WIDTH = 140;
    public static final int SMALL_IMAGE_HEIGHT = 140;

    /**
     * Resolved once when the class initializes; small proxies always go here, whatever folder is
     * handed to loadImage.
     */
    private final static File DEFAULT_SMALL_IMAGE_FOLDER = new File(Utilities.getProjectThumbnailDir());

    /**
     * Keys are always absolute files, so relative and absolute forms of one path share an entry.
     * The loading thread and the UI thread both change it.
     */
    private static ConcurrentHashMap<File,ImageData> imageMap = new ConcurrentHashMap<File,ImageData>(100);
    /**
     * Folder given to the last loadImage call; the loading thread reads and writes every medium
     * proxy here, and while it is null the thread's loads return null.
     */
    private static File currentLoadProxyFolder = null;

    /**
     * One cache entry: a photo's small and medium images, their sizes, and a stamp used to rank
     * entries by how recently their medium image was asked for. Either image may be null; an entry
     * made by a medium load starts without a small image and vice versa.
     */
    static class ImageData {
        File fullImageFile;
        BufferedImage smallBufferedImage;
        BufferedImage mediumBufferedImage;
        Dimension fullDimension; // dimension of the full image
        Dimension smallDimension; // dimension of the small image
        Dimension mediumDimension; // dimension of the medium image
        private long mediumLatestAccessValue; // access counter value of the latest medium image request
        /**
         * Shared by all entries; each request takes the next value, so a larger stamp means a
         * later request. Requests on A, B, A give A stamp 2 and B stamp 1.
         */
        private static long mediumAccessCount = 0;

        /**
         * Null images are skipped, so their dimension stays null until an image is set.
         */
        public ImageData(File fullImageFile, BufferedImage smallBufferedImage, BufferedImage mediumBufferedImage) {
            this.fullImageFile = fullImageFile;
            if (smallBufferedImage != null) {
                this.setSmallImage(smallBufferedImage);
            }
            if (mediumBufferedImage != null) {
                this.setMediumImage(mediumBufferedImage);
            }
        }

        // reads the full dimension once and returns a copy of it
        public Dimension getFullImageDimension() {
            if (this.fullDimension == null) {
                this.fullDimension = Utilities.getImageResolution(this.fullImageFile);
            }
            return new Dimension(this.fullDimension);
        }

        // gets the size of the images in memory in Bytes
        public long getSize() {
            long bytesize = 0;

            Dimension mediumdim = this.getMediumDimension();
            if (mediumdim != null) {
                bytesize += mediumdim.width * mediumdim.height * 3;
            }

            Dimension smalldim = this.getSmallDimension();
            if (smalldim != null) {
                bytesize += smalldim.width * smalldim.height * 3;
            }
            return bytesize;
        }

        // used to identify the ones that haven't been requested in awhile
        public void mediumImageRequested() {
            this.mediumLatestAccessValue = mediumAccessCount++;
        }

        /**
         * Inverts the stamp so a later request yields a smaller age: stamps 2 and 1 give ages
         * Long.MAX_VALUE - 2 and Long.MAX_VALUE - 1.
         */
        public long getMediumAccessAge() {
            return Long.MAX_VALUE - this.mediumLatestAccessValue;
        }

        /**
         * Drops only the medium pixels and their size, keeping the entry and its small image, so
         * the next getMediumBufferedImage for the file queues a reload.
         */
        public void unloadMediumImage() {
            if (this.mediumBufferedImage != null) {
                this.mediumBufferedImage = null;
                this.mediumDimension = null;
            }
        }

        /**
         * Derives the size from the image on first call and keeps it.
         */
        public Dimension getSmallDimension() {
            if (this.smallDimension == null && this.smallBufferedImage != null) {
                this.smallDimension = new Dimension(this.smallBufferedImage.getWidth(), this.smallBufferedImage.getHeight());
            }
            return this.smallDimension;
        }

        public Dimension getMediumDimension() {
            if (this.mediumDimension == null && this.mediumBufferedImage != null) {
                this.mediumDimension = new Dimension(this.mediumBufferedImage.getWidth(), this.mediumBufferedImage.getHeight());
            }
            return this.mediumDimension;
        }

        /**
         * Sets the image and records its size straight away.
         */
        private void setSmallImage(BufferedImage smallBufferedImage) {
            this.smallBufferedImage = smallBufferedImage;
            if (smallBufferedImage != null) {
                this.smallDimension = new Dimension(smallBufferedImage.getWidth(), smallBufferedImage.getHeight());
            }
        }

        private void setMediumImage(BufferedImage mediumBufferedImage) {
            this.mediumBufferedImage = mediumBufferedImage;
            if (mediumBufferedImage != null) {
                this.mediumDimension = new Dimension(mediumBufferedImage.getWidth(), mediumBufferedImage.getHeight());
            }
        }

        /**
         * Releases both images' pixels but leaves the dimensions and the map entry; clearAllImages
         * removes the entries itself.
         */
        public void clear() {
            this.smallBufferedImage = null;
            this.mediumBufferedImage = null;
        }
    }

    /**
     * Pairs a reader set on a file's stream with the read parameters picked for it; param is null
     * when the reader came from the suffix lookup, and reading with a null param uses the reader's
     * defaults.
     */
    public static class NikonImageReader {
        public javax.imageio.ImageReader reader;
        public javax.imageio.ImageReadParam param;
    }

    /**
     * Tells the loading thread how a medium request relates to the memory cache limit checked
     * through ImageCacheManager.
     */
    public enum LoadingHint {
        // load near the front of the queue
        PRIORITY, 
        // do not keep the image in the memory cache
        DO_NOT_CACHE, 
        // only load if cache not full
        CACHE_FULL_DO_NOT_LOAD,
        // priority load, but do not keep the medium image if cache is full
        CACHE_FULL_LOAD_BUT_DO_NOT_CACHE_PRIORITY }

    // Medium image loading architecture

    private static class LoadingData {
        File fullImageFile;
        MediumImageLoader callback; // callback when image is loaded
        LoadingHint loadingHint; // how to treat the memory cache while loading

        private LoadingData(File fullImageFile, MediumImageLoader callback, LoadingHint loadingHint) {
            this.fullImageFile = fullImageFile;
            this.callback = callback;
            this.loadingHint = loadingHint;
        } 
    } 

    /**
     * Called on the loading thread, not the requester's thread, once a medium image is available;
     * exceptions it throws are logged and swallowed by the thread.
     */
    public interface MediumImageLoader {
        void mediumImageLoaded(BufferedImage mediumImage);
    } 

    /**
     * Queue of pending medium requests and the monitor the loading thread waits on; it stays null
     * until initLoadingThread runs, and requests are taken from index 0.
     */
    private static List<LoadingData> mediumImageLoadList;
    /**
     * Created once by startMediumLoadingThread; later calls reuse it.
     */
    private static MediumImageLoadingThread mediumLoadingThread;

    /**
     * Single consumer of mediumImageLoadList: it sleeps while the queue is empty, then drains it
     * one request at a time, so medium images are loaded strictly one after another.
     */
    private static class MediumImageLoadingThread extends Thread {

        public void run() {
            // The outer loop has no exit.
            while (true) {
                // wait until content of the mediumImageLoadList is available
                try {
                    synchronized(ImageManager.mediumImageLoadList) {
                        // The size is rechecked after each wakeup, so a notifyAll with nothing
                        // queued just puts the thread back to sleep.
                        while (ImageManager.mediumImageLoadList.size() == 0) {
                            ImageManager.mediumImageLoadList.wait();
                        } 
                    } 
                } catch (InterruptedException ex) {
                    // An interrupt is logged and the thread goes on to drain whatever is queued,
                    // returning to wait if nothing is.
                    System.err.println("MediumImageLoadingThread wait/notify: " + ex.toString());
                }

                // now can load the images
                while (ImageManager.mediumImageLoadList.size() > 0) {
                    // The emptiness test is outside the lock, so initLoadingThread can empty the
                    // list between that test and the removal below; the removal's own catch then
                    // leaves data null and the request is treated as absent.
                    try {
                        LoadingData data = null;
                        // lock to grab the next file to load
                        synchronized(ImageManager.mediumImageLoadList) {
                            try {
                                data = ImageManager.mediumImageLoadList.remove(0);
                            } catch (Exception ex) {
                                Utilities.print("MediumImageLoadingThread getting next item in list: " + ex.toString());
                                data = null;
                            } 
                        } 
                        // do not load more large images if max memory cache has been reached
                        if (data != null) {
                            // A CACHE_FULL_DO_NOT_LOAD request is dropped, without calling its
                            // callback, if the cache is full when it reaches the front.
                            if (data.loadingHint == LoadingHint.CACHE_FULL_DO_NOT_LOAD && ImageCacheManager.isCacheFull()) {
                                data = null; // skip it, the cache is full
                            } 
                        } 

                        // Files ImageUtilities does not accept as images are dropped the same way.
                        if (data != null && ImageUtilities.isFileImage(data.fullImageFile)) {
                            BufferedImage mediumBufImg = null;
                            boolean needToLoad = true;
                            // An earlier request for the same file may already have loaded the
                            // medium image; then it is handed out without touching the disk.
                            ImageData imageData = ImageManager.imageMap.get(data.fullImageFile.getAbsoluteFile());

                            if (imageData != null && imageData.mediumBufferedImage != null) {
                                // already loaded - no disk access needed
                                mediumBufImg = imageData.mediumBufferedImage;
                                needToLoad = false;
                            } 

                            if (needToLoad) {
                                // Uses the folder from the last loadImage call. Of the hints, only
                                // the two cache-full ones are acted on in this loop; none is
                                // passed on to the load.
                                mediumBufImg = ImageManager.loadMediumImage(data.fullImageFile);
                                // The image is still passed to the callback below; only the cached
                                // copy is dropped.
                                if (data.loadingHint == LoadingHint.CACHE_FULL_LOAD_BUT_DO_NOT_CACHE_PRIORITY && ImageCacheManager.isCacheFull()) {
                                    // can clear the loaded medium image - cache is full right now
                                    imageData = ImageManager.imageMap.get(data.fullImageFile.getAbsoluteFile());
                                    if (imageData != null) {
                                        imageData.unloadMediumImage();
                                    } 
                                } 
                            } 

                            // A failed load gives null and the callback is not called, so a
                            // requester waiting on it hears nothing.
                            if (data.callback != null && mediumBufImg != null) {
                                try {
                                    data.callback.mediumImageLoaded(mediumBufImg);
                                } catch (Exception ex) {
                                    Utilities.print("MediumImageLoader callback function had handling problem:" + ex.toString());
                                }
                            } 

                            // Runs after every handled request so the cache is trimmed as soon as
                            // a new medium image pushes it over the limit.
                            ImageCacheManager.unloadMemIfLimitExceeded();

                            // let other threads run
                            this.yield();
                        } 
                    } catch (Exception ex) {
                        // A failure for one request is logged here and the loop moves on to the
                        // next, keeping the thread alive.
                        System.err.println("MediumImageLoadingThread: " + ex.toString());
                    } 
                } 
            } 
        } 
    } 
 

    /**
     * Creates or empties the queue, then starts the loading thread the first time only; calling it
     * again discards queued requests but keeps the same thread.
     */
    public static void startMediumLoadingThread() {
        ImageManager.initLoadingThread();
        // start up the loading thread
        if (ImageManager.mediumLoadingThread == null) {
            ImageManager.mediumLoadingThread = new ImageManager.MediumImageLoadingThread();
            ImageManager.mediumLoadingThread.start();
        } 
    } 

    public static void initLoadingThread() {
        // Each call empties the queue, so requests still queued are no longer seen by the
        // loading thread. The list must exist before getMediumBufferedImage
        // locks on it.
        if (ImageManager.mediumImageLoadList == null) {
            // A synchronizedList uses the list itself as its lock, so the synchronized blocks on
            // it elsewhere share that lock with single calls like size().
            ImageManager.mediumImageLoadList = Collections.synchronizedList(new ArrayList<LoadingData>());
        } else {
            ImageManager.mediumImageLoadList.clear();
        }
    } 


    /**
     * Live view of the map's values, so later loads and removals show through it.
     */
    static Collection<ImageData> getImageDataList() {
        return imageMap.values();
    }


    // most recently accessed images first

    static List<ImageData> getAgeSortedImageDataList() {
        // Sorts a copy, so the map can change while sorting. Entries whose medium image was never
        // requested keep stamp 0 and sort with the oldest.
        ArrayList<ImageData> list = new ArrayList<ImageData>(ImageManager.imageMap.values());
        java.util.Collections.sort(list, new Comparator<ImageData>() {
                public int compare(ImageData data1, ImageData data2) {
                    long age1 = data1.getMediumAccessAge();
                    long age2 = data2.getMediumAccessAge();
                    // Smaller age sorts first, so the most recently requested come first:
                    // comparing stamps 5 and 9 gives (MAX - 5) - (MAX - 9) = 4, so the entry
                    // stamped 9 is placed first.
                    return (int)(age1 - age2);
                } 
            });
        return list;
    } 

    /**
     * Decodes only image 0 of the file and scales it with ImageUtilities; the small and medium
     * versions differ only in the last flag passed to scaleImageToFit.
     */
    static BufferedImage createSmallImage(javax.imageio.ImageReader reader, 
        javax.imageio.ImageReadParam param, 
        int proxyWidth, 
        int proxyHeight) throws IOException {
        BufferedImage bi = reader.read(0, param); // read the first image
        BufferedImage scaledBufferedImage = ImageUtilities.scaleImageToFit(bi, proxyWidth, proxyHeight, null, false);
        bi = null;
        return scaledBufferedImage;
    } 

    static BufferedImage createMediumImage(javax.imageio.ImageReader reader, 
        javax.imageio.ImageReadParam param, 
        int proxyWidth, 
        int proxyHeight) throws IOException {
        BufferedImage bi = reader.read(0, param); // read the first image
        BufferedImage scaledBufferedImage = ImageUtilities.scaleImageToFit(bi, proxyWidth, proxyHeight, null, true);
        bi = null;
        return scaledBufferedImage;
    } 

    /**
     * Removes the entry for the file's absolute form; a missing entry is only logged.
     */
    public static void removeImage(File file) {
        if (file != null) {
            ImageData imageData = imageMap.get(file.getAbsoluteFile());
            if (imageData != null) {
                imageMap.remove(file.getAbsoluteFile());
            } else {
                Utilities.print("removeImage(" + file.getName() + ") not found");
            } 
        } 
    } 

    /**
     * Stamps the entry as the latest medium request without loading anything, so cache trimming
     * treats it as freshly used; files not in the cache are ignored.
     */
    public static void rajeunirImageInCache(File file) {
        if (file != null) {
            ImageData imageData = imageMap.get(file.getAbsoluteFile());
            if (imageData != null) {
                imageData.mediumImageRequested(); // have it treated now as most recent hit
            } 
        } 
    } 


    // Note: returns null when the image is not in the cache

    public static BufferedImage getMediumBufferedImage(File file) {
        return getMediumBufferedImage(file, null, null);
    } 

    public static BufferedImage getMediumBufferedImage(File file, LoadingHint loadingHint) {
        return getMediumBufferedImage(file, null, loadingHint);
    } 


    public static BufferedImage getMediumBufferedImage(File file, MediumImageLoader callback) {
        return getMediumBufferedImage(file, callback, null);
    } 

    // null ok for the callback

    public static BufferedImage getMediumBufferedImage(File file, MediumImageLoader callback, LoadingHint loadingHint) {
        // Never starts work for a file with no cache entry: it returns null and relies on
        // loadImage or getSmallImage having made the entry. With an entry, it returns the medium
        // image if present; otherwise it queues a request and returns the small image, or null if
        // there is none. The queue must already exist, since queuing locks on it and a null lock
        // throws.
        if (file != null) {
            ImageData imageData = ImageManager.imageMap.get(file.getAbsoluteFile());
            if (imageData != null) {
                // Stamped before the branch, so even a request that only queues a load counts as
                // recent use.
                imageData.mediumImageRequested(); // have it treated now as most recent hit

                if (imageData.mediumBufferedImage != null) {
                    return imageData.mediumBufferedImage;
                } else {
                    // add loading request to list

                    synchronized(ImageManager.mediumImageLoadList) {
                        // priority requests go in second place of a longer queue
                        boolean priorityLoading = (loadingHint == LoadingHint.PRIORITY || loadingHint == LoadingHint.CACHE_FULL_LOAD_BUT_DO_NOT_CACHE_PRIORITY) && (mediumImageLoadList.size() > 3); 
                        // With five requests queued, a priority one goes to index 1 and is taken
                        // second; with three or fewer queued it is appended at the end.
                        if (priorityLoading) {
                            try {
                                ImageManager.mediumImageLoadList.add(1, new LoadingData(file, callback, loadingHint));
                            } catch (IndexOutOfBoundsException ex) {
                                Utilities.print("getMediumBufferedImage() PRIORITY request - index of out bound problem... adding at the end");
                                ImageManager.mediumImageLoadList.add(new LoadingData(file, callback, loadingHint));
                            } 
                        } else {
                            ImageManager.mediumImageLoadList.add(new LoadingData(file, callback, loadingHint));
                        } 
                    } 

                    // wake up the loading thread
                    synchronized(ImageManager.mediumImageLoadList) {
                        // Wakes the loading thread, which may be waiting for the queue to become
                        // non-empty.
                        ImageManager.mediumImageLoadList.notifyAll();
                    } 

                    // The returned image alone does not show which size it is; isMediumImageLoaded
                    // or getMediumImageDimension tell them apart.
                    if (imageData.smallBufferedImage != null) {
                        return imageData.smallBufferedImage;
                    } else {
                        Utilities.print("getMediumBufferedImage(" + file.getName() + ") neither small nor medium image are ready - failure");
                    } 
                } 
            } else {
                // no message in tomcat mode
                if (!Application.isTomcatMode()) { 
                    Utilities.print("getMediumBufferedImage(" + file.getName() + ") key not found in cache");
                } 
            } 
        } 
        return null;
    } 


    public static BufferedImage getSmallImage(File imageFile) throws IOException {
        return getSmallImage(imageFile, null);
    } 

    /**
     * Returns the cached small image if present; otherwise it loads synchronously on the calling
     * thread from the proxy in DEFAULT_SMALL_IMAGE_FOLDER or from the photo, creating the entry
     * unless the hint is DO_NOT_CACHE. Read failures are logged inside loadSmallImage and give
     * null, not an IOException.
     */
    public static BufferedImage getSmallImage(File fullImageFile, LoadingHint loadingHint) throws IOException {
        if (fullImageFile != null) {
            ImageData imageData = ImageManager.imageMap.get(fullImageFile.getAbsoluteFile());
            if (imageData != null) {
                if (imageData.smallBufferedImage != null) {
                    return imageData.smallBufferedImage;
                } 
            } 
            return loadSmallImage(fullImageFile, loadingHint);
        } 
        return null;
    } 

    /**
     * True for any entry, even one holding only a medium image; a null file throws
     * NullPointerException here because getAbsoluteFile is called directly.
     */
    public static boolean isImageLoaded(File file) {
        return imageMap.containsKey(file.getAbsoluteFile());
    } 


    /**
     * A null file throws NullPointerException here as well.
     */
    public static boolean isMediumImageLoaded(File file) {
        ImageData imageData = ImageManager.imageMap.get(file.getAbsoluteFile());
        if (imageData != null) {
            if (imageData.mediumBufferedImage != null) {
                return true;
            } 
        } 
        return false;
    } 

    /**
     * Goes through getMediumBufferedImage, so it may queue a medium load and may judge from the
     * small image; files not in the cache give null. Equal width and height count as PORTRAIT.
     */
    public static EnumOrientation getOrientation(File file) {
        BufferedImage image = getMediumBufferedImage(file);
        if (image != null) {
            return image.getWidth() > image.getHeight() ? EnumOrientation.LANDSCAPE : EnumOrientation.PORTRAIT;
        } 
        return null;
    } 

    /**
     * Nulls the images inside each entry before emptying the map, so ImageData objects still held
     * elsewhere, for example through getImageDataList, stop holding pixels.
     */
    public static void clearAllImages() {
        for (Iterator iter = imageMap.values().iterator(); iter.hasNext();) {
            ImageData data = (ImageData)iter.next();
            data.clear();
        } 
        imageMap.clear();
    } 

    /**
     * Reads the photo's resolution the first time per entry and returns a copy afterwards; files
     * not in the cache give null.
     */
    public static Dimension getFullImageDimension(File file) {
        if (file != null) {
            ImageData imageData = ImageManager.imageMap.get(file.getAbsoluteFile());
            if (imageData != null) {
                return imageData.getFullImageDimension();
            } 
        } 
        return null;
    } 


    /**
     * Reports the medium size only while the medium image is loaded, so it is null for a cached
     * file whose medium image is still queued or was unloaded.
     */
    public static Dimension getMediumImageDimension(File file, File cacheDirectoryProxy) {
        if (file != null) {
            ImageData imageData = ImageManager.imageMap.get(file.getAbsoluteFile());
            if (imageData != null) {
                return imageData.getMediumDimension();
            } 
        } 
        return null;
    } 


    /**
     * Only acts on files already in the cache. It first reloads the small image and sets the proxy
     * folder for later thread loads. It then decodes the photo into a medium image for the
     * requested box, for example 1200 by 1200, and stores it in the entry; with no proxy folder
     * passed, that larger image is not written to disk.
     */
    public static void upgradeMediumFileImage(File file, File cacheDirectoryProxy, int proxyWidth, int proxyHeight) {
        ImageData imageData = ImageManager.imageMap.get(file.getAbsoluteFile());
        if (imageData != null) {
            loadImage(file, cacheDirectoryProxy, proxyWidth, proxyHeight);
            // read from the full image so the requested size is not limited by the stored proxy
            loadMediumImage(file, null, null, proxyWidth, proxyHeight);
        } 
    } 


    /**
     * Reloads the small image, reusing its proxy while the photo's URI and modification time still
     * match, then drops the medium image so the next request rebuilds it from a still-valid proxy
     * or from the photo.
     */
    public static void refreshSmallAndMediumImages(File file, File cacheDirectoryProxy) {
        loadImage(file, cacheDirectoryProxy);

        ImageData imageData = ImageManager.imageMap.get(file.getAbsoluteFile());
        if (imageData != null) {
            imageData.unloadMediumImage(); // force the medium image to be reloaded
        } 
    } 

    public static void loadImage(File fullImageFile, File proxyFolder) {
        loadImage(fullImageFile, proxyFolder, MEDIUM_THUMBNAIL_WIDTH, MEDIUM_THUMBNAIL_HEIGHT); // default thumbnail create call size
    } 

    /**
     * Records the proxy folder for the loading thread and loads the small image synchronously; the
     * medium image is read only when it is first requested.
     */
    public static void loadImage(File fullImageFile, File proxyFolder, int proxyWidth, int proxyHeight) {
        currentLoadProxyFolder = proxyFolder;
        loadSmallImage(fullImageFile, null);
    } 

    // Note: used by the loading thread - can update 1) proxy file on disk and 2) also update memory cache if in there 

    private static BufferedImage loadMediumImage(File fullImageFile) {
        if (currentLoadProxyFolder != null) {
            return loadMediumImage(fullImageFile, currentLoadProxyFolder, null, MEDIUM_THUMBNAIL_WIDTH, MEDIUM_THUMBNAIL_HEIGHT);
        } else {
            Utilities.print("<loadImage> no proxy folder defined - failure");
        } 
        return null;
    } 

    /**
     * Chooses the proxy file if proxies are enabled and it is valid, otherwise the photo; refuses
     * photos of 64,000,000 pixels or more; decodes and scales; stores the result in the cache; and
     * rewrites the proxy when the pixels came from the photo. A failed read of a proxy deletes it
     * and retries from the photo, while a failed read of the photo itself leaves the result null.
     */
    public static BufferedImage loadMediumImage(File fullImageFile, File proxyFolder, LoadingHint loadingHint, int proxyWidth, int proxyHeight) {
        File imageFile = fullImageFile;
        File mediumProxyImageFile = null;

        if (saveSmallMediumImageOnDisk && proxyFolder != null) {
            mediumProxyImageFile = getMediumImageFileFromProxy(fullImageFile, proxyFolder);

            try {
                // Validity requires the proxy's stored URI and modification time to match the
                // photo; any error while checking leaves the photo selected.
                if (isImageCachedOnDiskValid(imageFile, mediumProxyImageFile)) {
                    imageFile = mediumProxyImageFile;
                } 
            } catch (Exception ex) {
                // use full image file as fail back
            } 
        } 

        javax.imageio.ImageReader reader = null;
        BufferedImage mediumImg = null;

        try {
            Dimension imageDim = Utilities.getImageResolution(fullImageFile);
            if (imageDim != null) {
                // The limit uses the photo's resolution even when the proxy is read. 16 ×
                // 4,000,000 = 64,000,000 pixels, so 8000 by 8000 is skipped while 8000 by 7999
                // (63,992,000) is loaded.
                if (imageDim.width * imageDim.height < 16 * 4000000) {
                    // At 1.0 the box passes through unchanged: (int)(576 * 1.0) = 576.
                    double proxyQuality = 1.0f;
                    try {
                        NikonImageReader readerData = getImageReader(imageFile);
                        reader = readerData.reader;
                        mediumImg = createMediumImage(reader, readerData.param, (int)(proxyWidth * proxyQuality), (int)(proxyHeight * proxyQuality));
                    } catch (Exception ex) {
                        // Only a failing proxy leads to recovery; when the photo itself failed,
                        // mediumImg stays null and the photo is not recorded in
                        // failedLoadImageFileSet.
                        if (!(imageFile.equals(fullImageFile))) {
                            disposeReader(reader);
                            reader = null;
                            // Because imageFile then points to the photo, a successful recovery is
                            // written back below as a new proxy.
                            imageFile.delete(); // corrupted cache file
                            imageFile = fullImageFile;
                            mediumImg = tryToRecoverFromCorruption(fullImageFile,  
                                    (int)(proxyWidth * proxyQuality), (int)(proxyHeight * proxyQuality), false);
                        } 
                    } 

                    if (mediumImg != null) {
                        // An existing entry keeps its small image and receives the medium one; a
                        // missing entry is created with only the medium image unless the hint is
                        // DO_NOT_CACHE. The loading thread always passes a null hint.
                        ImageData imageData = ImageManager.imageMap.get(fullImageFile.getAbsoluteFile());
                        if (imageData != null) {
                            imageData.setMediumImage(mediumImg);

                            if (ImageCacheDebugDump.DEBUG_PRINT) {
                                Utilities.print("<Thumbnail Medium> adding new entry to memory cache " + fullImageFile.getAbsoluteFile());
                            } 
                        } else if (loadingHint == null || loadingHint != LoadingHint.DO_NOT_CACHE) {
                            // add to memory cache
                            imageMap.put(fullImageFile.getAbsoluteFile(), new ImageData(fullImageFile, null, mediumImg));

                            if (ImageCacheDebugDump.DEBUG_PRINT) {
                                Utilities.print("<Thumbnail Medium> adding to memory cache " + fullImageFile.getAbsoluteFile());
                            } 
                        } 
                    } 
                } else {
                    Utilities.print("<Thumbnail Medium> too big image (skipping image) <" + fullImageFile.toString() + ">  -->  <" + imageFile.toString() + ">");
                } 
            } else {
                Utilities.print("<Thumbnail Medium> can't get size (skipping image) <" + fullImageFile.toString() + ">  -->  <" + imageFile.toString() + ">");
            } 
        } catch (Exception ex) {
            Utilities.print("<Thumbnail Medium>  problem reading image: " + ex.toString() + "\n<" + fullImageFile.toString() + ">  -->  <" + imageFile.toString() + ">");
            // Any other failure drops the photo's whole entry, small image included, so
            // isImageLoaded then reports false.
            imageMap.remove(fullImageFile.getAbsoluteFile());
        } finally {
            if (reader != null) {
                disposeReader(reader);
                reader = null;
            } 
        } 

        // Written only when the pixels came from the photo, not from a valid proxy; a failure here
        // is logged and does not affect the returned image.
        if (saveSmallMediumImageOnDisk && proxyFolder != null && mediumImg != null && !imageFile.equals(mediumProxyImageFile)) {
            try {
                writeImageCache(mediumImg, mediumProxyImageFile, fullImageFile.lastModified(), fullImageFile.toURI());
            } catch (Exception ex) {
                Utilities.print("<Thumbnail Medium> writing cache file: " + ex.toString());
            } 
        } 

        return mediumImg;
    } 


    // small images use the default thumbnail folder and size
    private static BufferedImage loadSmallImage(File fullImageFile, LoadingHint loadingHint) {
        return loadSmallImage(fullImageFile, loadingHint, DEFAULT_SMALL_IMAGE_FOLDER, 
                SMALL_IMAGE_WIDTH, SMALL_IMAGE_HEIGHT);
    } 

    /**
     * Follows the same steps as loadMediumImage with the small box and DEFAULT_SMALL_IMAGE_FOLDER,
     * except that the proxy is looked up whenever a folder is given, even when proxy saving is
     * off.
     */
    private static BufferedImage loadSmallImage(File fullImageFile, LoadingHint loadingHint, File proxyFolder,
                                                int proxyWidth, int proxyHeight) {

        File imageFile = fullImageFile;
        File smallProxyImageFile = null;

        if (proxyFolder != null) {
            smallProxyImageFile = getSmallImageFileFromProxy(fullImageFile, proxyFolder);

            try {
                if (isImageCachedOnDiskValid(imageFile, smallProxyImageFile)) {
                    imageFile = smallProxyImageFile;
                }
            } catch (Exception ex) {
                imageFile = fullImageFile;
                smallProxyImageFile = null;
            }
        }

        javax.imageio.ImageReader reader = null;
        BufferedImage smallImg = null;

        try {
            Dimension imageDim = Utilities.getImageResolution(fullImageFile);
            if (imageDim != null) {
                // Same 64,000,000-pixel limit as the medium path, measured on the photo.
                if (imageDim.width * imageDim.height < 16 * 4000000) {
                    try {
                        NikonImageReader readerData = getImageReader(imageFile);
                        reader = readerData.reader;
                        smallImg = createSmallImage(reader, readerData.param, proxyWidth, proxyHeight);
                    } catch (Exception ex) {
                        if (!(imageFile.equals(fullImageFile))) {
                            disposeReader(reader);
                            reader = null;
                            imageFile.delete(); // corrupted cache file
                            imageFile = fullImageFile;
                            // As for medium images, recovery runs only when the failed read was
                            // from the proxy, and its result is written back as a new proxy below.
                            smallImg = tryToRecoverFromCorruption(fullImageFile, proxyWidth, proxyHeight, true);
                        }
                    } 

                    if (smallImg != null) {
                        ImageData imageData = ImageManager.imageMap.get(fullImageFile.getAbsoluteFile());
                        if (imageData != null) {
                            imageData.setSmallImage(smallImg);
                        } else if (loadingHint == null || loadingHint != LoadingHint.DO_NOT_CACHE) {
                            // add to memory cache
                            imageMap.put(fullImageFile.getAbsoluteFile(), new ImageData(fullImageFile, smallImg, null));
                        }
                    } 
                } else {
                    Utilities.print("<Thumbnail Small> too big image (skipping image) <" + fullImageFile.toString() + ">  -->  <" + imageFile.toString() + ">");
                } 
            } else {
                Utilities.print("<Thumbnail Small> can't get size (skipping image) <" + fullImageFile.toString() + ">  -->  <" + imageFile.toString() + ">");
            } 
        } catch (Exception ex) {
            Utilities.print("<Thumbnail Small>  problem reading image: " + ex.toString() + "\n<" + fullImageFile.toString() + ">  -->  <" + imageFile.toString() + ">");
            // Removes the whole entry, medium image included.
            imageMap.remove(fullImageFile.getAbsoluteFile());
        } finally {
            if (reader != null) {
                disposeReader(reader);
                reader = null;
            } 
        } 

        // Unlike the proxy lookup above, writing honours saveSmallMediumImageOnDisk.
        if (saveSmallMediumImageOnDisk && proxyFolder != null && smallImg != null && !imageFile.equals(smallProxyImageFile)) {
            try {
                writeImageCache(smallImg, smallProxyImageFile, fullImageFile.lastModified(), fullImageFile.toURI());
            } catch (Exception ex) {
                Utilities.print("<Thumbnail Small> writing cache file: " + ex.toString());
            } 
        } 

        return smallImg;
    } 

    /**
     * Second attempt after a proxy failed to decode: reads the photo directly and scales it to the
     * same box. If that fails too, the photo's absolute file is recorded, creating the failure set
     * on first use, so getFailedLoadImagePageList can report the pages that use it.
     */
    private static BufferedImage tryToRecoverFromCorruption(File fullImageFile,  
                                                            int proxyWidth, 
                                                            int proxyHeight,
                                                            boolean isSmallImage) {
        BufferedImage recoveredImage = null;
        javax.imageio.ImageReader reader = null;
        try {
            NikonImageReader readerData = getImageReader(fullImageFile);
            reader = readerData.reader;
            if (isSmallImage) {
                recoveredImage = createSmallImage(reader, readerData.param, proxyWidth, proxyHeight);
            } else {
                recoveredImage = createMediumImage(reader, readerData.param, proxyWidth, proxyHeight);
            } 
        } catch (Exception ex) {
            // assume image file is corrupted
            recoveredImage = null;
        } finally {
            if (reader != null) {
                disposeReader(reader);
                reader = null;
            }
        } 
        if (recoveredImage == null) {
            if (failedLoadImageFileSet == null) {
                failedLoadImageFileSet = java.util.Collections.synchronizedSet(new HashSet<File>());
            } 
            failedLoadImageFileSet.add(fullImageFile.getAbsoluteFile());
        } 
        return recoveredImage;
    } 

    /**
     * Null means no failure recorded since startup or the last reset; isAnyLoadImageFailure relies
     * on that.
     */
    private static Set<File> failedLoadImageFileSet = null;

    /**
     * Forgets all recorded failures by dropping the set; the next failure creates a new one.
     */
    public static void resetLoadImageFailure() {
        failedLoadImageFileSet = null;
    } 

    public static boolean isAnyLoadImageFailure() {
        return failedLoadImageFileSet != null;
    } 

    /**
     * For every failed photo, adds the pages of each usage naming the same file, so several usages
     * of one photo each add their pages. Synchronizing on a null set throws, so call it only after
     * isAnyLoadImageFailure returns true; usage.file must be absolute to match, since the set
     * stores absolute files.
     */
    public static ArrayList<Integer> getFailedLoadImagePageList(Collection<Book.PhotoUsage> usageCollection) {
        ArrayList<Integer> failedImagePageList = new ArrayList<Integer>();
        // Iterating a Collections.synchronizedSet requires holding its lock, which this block
        // does.
        synchronized(failedLoadImageFileSet) {
            for (File imageFile : failedLoadImageFileSet) {
                for (Book.PhotoUsage usage : usageCollection) {
                    if (imageFile.equals(usage.file)) {
                        failedImagePageList.addAll(usage.pageList);
                    } 
                } 
            } 
        } 
        return failedImagePageList;
    } 


    /**
     * One shared digest, created on first use by getMD5Instance.
     */
    private static MessageDigest md5;

    private static MessageDigest getMD5Instance() {
        if (md5 == null) {
            try {
                md5 = java.security.MessageDigest.getInstance("MD5");
            } catch (Exception ex) {
                Utilities.print("md5 creation problem: " + ex.toString());
            } 
        } 
        return md5;
    } 

    /**
     * Synchronized because the shared digest is stateful: update and digest must not interleave
     * with another caller's, and digest() resets it for the next call. The proxy name is the hex
     * digest of the photo's URI string plus the extension, so the same photo always maps to the
     * same name in a folder.
     */
    private static synchronized File getImageFileFromProxy(File file, File proxyFolder, String proxyExt) {
        MessageDigest md5 = getMD5Instance();
        md5.update(file.toURI().toString().getBytes());
        byte[] bytes = md5.digest();
        String md5String = kiyut.swing.shell.util.ShellUtilities.bytesToHexString(bytes);
        File cacheFile = new File(proxyFolder, md5String + proxyExt);
        return cacheFile;
    } 

    private static File getSmallImageFileFromProxy(File file, File proxyFolder) {
        return getImageFileFromProxy(file, proxyFolder, ".png");
    } 

    /**
     * The distinct extensions, .png for small and .m.png for medium, let both proxies of a photo
     * share one folder without clashing.
     */
    public static File getMediumImageFileFromProxy(File file, File proxyFolder) {
        return getImageFileFromProxy(file, proxyFolder, ".m.png");
    } 

    /**
     * A missing proxy is not valid. For an existing one, the first PNG reader reads only the
     * metadata of image 0 and collects the Thumb::MTime and Thumb::URI text entries that
     * writeImageCache stores. The proxy is valid only if both are present and equal the photo's
     * lastModified as a decimal string and its ASCII URI; touching the photo changes its time and
     * so invalidates the proxy. Reader and stream are released even when reading throws, and the
     * exception reaches the caller.
     */
    public static boolean isImageCachedOnDiskValid(File file, File cacheFile) throws IOException {
        boolean valid = false;
        if (cacheFile.exists()) {
            javax.imageio.stream.ImageInputStream iis = ImageIO.createImageInputStream(cacheFile);
            Iterator readers = ImageIO.getImageReadersBySuffix("png");

            javax.imageio.ImageReader reader = (javax.imageio.ImageReader)readers.next();
            reader.setInput(iis, true); // true means seek forward only

            String cacheMTime = null;
            String cacheURI = null;

            try {
                IIOMetadata metadata = reader.getImageMetadata(0);
                IIOMetadataNode root = (IIOMetadataNode)metadata.getAsTree(metadata.getNativeMetadataFormatName());
                NodeList nodeList = root.getElementsByTagName("tEXtEntry");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    IIOMetadataNode node = (IIOMetadataNode)nodeList.item(i);
                    String attribute = node.getAttribute("keyword");

                    if (attribute.equals("Thumb::MTime")) {
                        cacheMTime = node.getAttribute("value"); // string value
                    } 

                    if (attribute.equals("Thumb::URI")) {
                        cacheURI = node.getAttribute("value");
                    } 
                } 
            } finally {
                reader.dispose();
                if (iis != null) {
                    iis.close();
                }
            }

            if (cacheMTime != null && cacheURI != null) {
                String mTime = Long.toString(file.lastModified());
                String uri = file.toURI().toASCIIString();

                if (cacheURI.equals(uri) && cacheMTime.equals(mTime)) {
                    valid = true;
                } 
            } 
        } 
        return valid;
    } 

    /**
     * When set, its preferred PNG writer and suffix-matched readers are tried first; while null,
     * the first ImageIO plugin is used.
     */
    private static ImageReaderWriterPreferences imageReaderWriterPreferences;

    /**
     * Writes the image as PNG with three tEXt entries, Software, Thumb::MTime and Thumb::URI, the
     * last two being what isImageCachedOnDiskValid compares. The file is written under a temporary
     * name in the application temp folder and only then renamed, so the cache name only ever
     * receives a completely written file. Writer and stream are released even when writing fails.
     */
    public static void writeImageCache(BufferedImage bi, File cacheFile, long lastModified, URI uri) throws IOException {
        ImageWriter writer = null;
        File tmpFile = null;
        try {
            if (imageReaderWriterPreferences != null) {
                writer = imageReaderWriterPreferences.getPreferredImageWriterByFormatName("png");
            } 
            if (writer == null) {
                Iterator writers = ImageIO.getImageWritersByFormatName("png");
                writer = (ImageWriter)writers.next();
            } 

            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(bi), null);

            Node node = metadata.getAsTree(metadata.getNativeMetadataFormatName());

            Node tEXtNode = new IIOMetadataNode("tEXt");
            node.appendChild(tEXtNode);

            Element entryElt = new IIOMetadataNode("tEXtEntry");
            entryElt.setAttribute("keyword", "Software");
            entryElt.setAttribute("value", "IxviTec BookDesigner");
            tEXtNode.appendChild(entryElt);

            entryElt = new IIOMetadataNode("tEXtEntry");
            entryElt.setAttribute("keyword", "Thumb::MTime");
            entryElt.setAttribute("value", Long.toString(lastModified));
            tEXtNode.appendChild(entryElt);

            entryElt = new IIOMetadataNode("tEXtEntry");
            entryElt.setAttribute("keyword", "Thumb::URI");
            entryElt.setAttribute("value", uri.toASCIIString());
            tEXtNode.appendChild(entryElt);

            // Changes to the tree from getAsTree reach the metadata only through mergeTree;
            // without this the text entries would not be written.
            metadata.mergeTree(metadata.getNativeMetadataFormatName(), node);

            // write into a temp file first, then move it to the cache file
            tmpFile = File.createTempFile("temp", ".png", new File(Utilities.getSoftwareAppTempDir()));
            // Removes the temporary file at JVM exit if it is still there.
            tmpFile.deleteOnExit();

            ImageOutputStream ios = ImageIO.createImageOutputStream(tmpFile);
            try {
                writer.setOutput(ios);
                IIOImage iioImage = new IIOImage(bi, null, metadata);
                writer.write(null, iioImage, null);
            } finally {
                ios.close();
            }
        } finally {
            if (writer != null) {
                writer.dispose();
                writer = null;
            } 
        } 

        boolean renameSuccess = Utilities.renameFile(tmpFile, cacheFile, 10, 100);

        // A failed rename onto an existing cache file is retried once after deleting that file;
        // when no cache file exists, a failed rename is left as is.
        if (!renameSuccess && cacheFile.exists()) {
            // delete the existing cache file and try the move once more
            cacheFile.delete();
            renameSuccess = Utilities.renameFile(tmpFile, cacheFile, 10, 100);

            if (!renameSuccess) {
                Utilities.print("writing cache - temp file renaming failed: removing the temp file");
                Utilities.print("              - <" + tmpFile.getAbsolutePath() + ">.renameTo(" + cacheFile.getAbsolutePath() + ")");
                // If the second try fails too, the temporary file is deleted and the cache name is
                // scheduled for deletion at exit.
                tmpFile.delete();
                cacheFile.deleteOnExit(); // clean up any cache file left behind
            } 
        } 
    } 

    /**
     * Picks a reader by file suffix, the preferred one first; if no reader exists for the suffix,
     * Iterator.next throws NoSuchElementException. The reader's stream is closed later by
     * disposeReader.
     */
    public static ImageReader getKiyutImageReader(File file) throws IOException {
        javax.imageio.stream.ImageInputStream iis = ImageIO.createImageInputStream(file);

        // Find a reader for the given input.
        String suffix = ShellUtilities.getFileSuffix(file);
        javax.imageio.ImageReader reader = null;

        if (imageReaderWriterPreferences != null) {
            reader = imageReaderWriterPreferences.getPreferredImageReaderBySuffix(suffix);
        } 
        if (reader == null) {
            Iterator readers = ImageIO.getImageReadersBySuffix(suffix);
            reader = (javax.imageio.ImageReader)readers.next();
        } 

        reader.setInput(iis, true); // true means seek forward only
        return reader;
    } 


    /**
     * Offers the stream to each ImageIO reader that claims it and scans the image types of image
     * 0. The scan stops at the first sRGB type, which becomes the destination type, or at the
     * first non-RGB type, which keeps the default; other RGB types are skipped. A reader whose
     * types run out is disposed when the next is tried, and the last one is returned even if
     * nothing stopped the scan. With no reader at all, the stream is closed and the result holds a
     * null reader.
     */
    public static NikonImageReader getNikonOKImageReader(File file) throws IOException {
        javax.imageio.stream.ImageInputStream iis = ImageIO.createImageInputStream(file);
        // createImageInputStream returns null when no stream provider accepts the file; the
        // IOException lets getImageReader fall back to the suffix lookup.
        if (iis == null) {
            throw new IOException("File not found");
        } 

        // Use an ImageReader compatible with this file
        Iterator<javax.imageio.ImageReader> iir = ImageIO.getImageReaders(iis);
        boolean looking = true;
        javax.imageio.ImageReader reader = null;
        javax.imageio.ImageReadParam param = null;

        while (looking && iir.hasNext()) {
            if (reader != null) {
                // Disposing the previous reader leaves the shared stream open for the next one.
                reader.dispose();
            }
            reader = iir.next();
            reader.setInput(iis);
            param = reader.getDefaultReadParam();

            Iterator it = reader.getImageTypes(0);
            while (looking && it.hasNext()) {
                javax.imageio.ImageTypeSpecifier type = (javax.imageio.ImageTypeSpecifier)it.next();
                java.awt.color.ColorSpace cs = type.getColorModel().getColorSpace();
                if (cs.isCS_sRGB()) {
                    param.setDestinationType(type);
                    looking = false;
                } 
                int typeName = cs.getType();
                // A type outside the RGB family, such as a grayscale or CMYK one, ends the scan
                // without setting a destination type.
                if (typeName != java.awt.color.ColorSpace.TYPE_RGB) {
                    looking = false;
                } 
            } 
        } 

        if (reader == null) {
            iis.close();
        }
        NikonImageReader data = new NikonImageReader();
        data.reader = reader;
        data.param = param;

        return data;
    } 


    /**
     * JPEG files, by .jpg or .jpeg in any case, get the color-space-aware reader from
     * getNikonOKImageReader; other files, and JPEGs for which that gives no reader or an
     * IOException, use the suffix-based reader with no read parameters.
     */
    public static NikonImageReader getImageReader(File file) throws IOException {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".jpeg") || name.endsWith(".jpg")) {
            try {
                NikonImageReader data = getNikonOKImageReader(file);
                if (data != null && data.reader != null) {
                    return data;
                } 
            } catch (IOException ex) {
                Utilities.print(ex.toString());
                // fall back to the default reader
            } 
        } 

        NikonImageReader data = new NikonImageReader();
        data.reader = getKiyutImageReader(file);
        return data;
    } 


    /**
     * ImageReader.dispose does not close the reader's input, so the stream is closed here; every
     * load path in this class passes its reader here when done.
     */
    private static void disposeReader(javax.imageio.ImageReader reader) {
        Object input = reader.getInput();
        reader.dispose();
        if (input instanceof javax.imageio.stream.ImageInputStream) {
            try {
                ((javax.imageio.stream.ImageInputStream)input).close();
            } catch (IOException ex) {
                Utilities.print("closing image stream: " + ex.toString());
            }
        }
    }

    /**
     * Passing null restores the plain ImageIO lookup for readers and writers.
     */
    public static void setImageReaderWriterPreferences(ImageReaderWriterPreferences prefs) {
        imageReaderWriterPreferences = prefs;
    } 


    public static void setSaveSmallMediumImageOnDisk(boolean flag) {
        ImageManager.saveSmallMediumImageOnDisk = flag;
    } 


    /**
     * Live key set of the cache, holding absolute files; later loads and removals show through it,
     * and removing a key from it removes that entry.
     */
    static Set<File> getPhotoTrayList() {
        return imageMap.keySet();
    } 
}
