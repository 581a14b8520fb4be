/*
 * Keeps a shared double-ended queue of download requests that five long-running worker tasks serve
 * on daemon threads. download() wraps the arguments in a DownloadInfo, drops any queued request
 * for the same URL and file, and puts the new one at the front or back. Each worker takes from the
 * front, fetches the file unless it may be kept, tells the listener on the worker thread and, for
 * image requests, decodes a jpg or png and passes it to the listener on the Swing event thread.
 * Listeners are held only weakly, so a queued request never keeps a UI component alive. An image
 * that fails to decode is queued again once per URL, at the front with overwrite on.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class BackgroundDownloader {
	private static final Logger logger = Log.getLogger();
	
	/**
	 * Each DownloadTask loops until interrupted and so never frees its thread; the cached pool
	 * therefore ends up running this many threads.
	 */
	private static final int NUMBER_OF_THREADS = 5;
	private ThreadPoolExecutor threadPool;
	/**
	 * Written by download() from any thread and drained by the workers; takeFirst blocks an idle
	 * worker until a request arrives.
	 */
	private BlockingDeque<DownloadInfo> downloadQueue = new LinkedBlockingDeque<DownloadInfo>();
	/**
	 * URLs already queued again after a failed image decode; add returns false on a second
	 * failure, so each URL gets at most one retry, and entries are never removed.
	 */
	private Set<URL> retriedDownloads = Collections.synchronizedSet(new HashSet<URL>());

	private static BackgroundDownloader instance;
	/**
	 * Created on first call; the constructor is public, so other instances with their own queue
	 * and threads can still exist.
	 */
	public static BackgroundDownloader instance() {
		if (instance == null)
			instance = new BackgroundDownloader();

		return instance;
	}

	/**
	 * Workers start at once and block on the empty queue until download() is called.
	 */
	public BackgroundDownloader() {
		threadPool = (ThreadPoolExecutor)Executors.newCachedThreadPool(new DaemonThreadFactory());
		 for (int i = 0; i < NUMBER_OF_THREADS; i++)
			 threadPool.submit(new DownloadTask());
	}

	/**
	 * The listener is stored only through a WeakReference inside DownloadInfo. Because equality
	 * ignores the flags and listener, calling again for the same URL and file replaces the pending
	 * request; for example, a request queued last and then asked for with addToFront moves to the
	 * front.
	 */
	public void download(URL url, File localFile, boolean addToFront, boolean overwrite, boolean loadImage, Notifications listenerWeakReference) {
		DownloadInfo info = new DownloadInfo(url, localFile, overwrite, loadImage, listenerWeakReference);
		if (downloadQueue.contains(info))
			downloadQueue.removeFirstOccurrence(info);
		if (addToFront) {
			logger.trace("Queuing for download (first): " + localFile.getName());
			downloadQueue.addFirst(info);
		} else {
			logger.trace("Queuing for download (last) : " + localFile.getName());
			downloadQueue.addLast(info);
		}
	}

	/**
	 * Worker body; the loop only ends when the thread's interrupt flag is set at the while check.
	 */
	private class DownloadTask implements Runnable {
		public void run() {
			Log.push("BGD");
			logger.debug("Start: " + Thread.currentThread().getName());
			Stopwatch sw = new Stopwatch();
			do {
				try {
					// Blocks while the queue is empty; an interrupt here lands in the
					// InterruptedException handler below.
					DownloadInfo info = downloadQueue.takeFirst();
					double elapsed = 0;
					boolean success = false;
					// Reads as: no URL, or (no overwrite and the file exists). Such requests count
					// as successful, elapsed stays 0, fileDownloaded is not called, but the image
					// step below still runs.
					if (info.getUrl() == null || !info.isOverwrite() && info.getLocalFile().exists()) {
						logger.trace("skip download:  " + info.getLocalFile().getName() + " already exists.");
						success = true;
					} else {
						logger.debug("start download: " + info.getLocalFile().getName());
						sw.start();
						success = FileUtilities.downloadFile(info.getUrl(), info.getLocalFile());
						elapsed = sw.elapsed();
						// fileDownloaded runs on this worker thread, not on the Swing thread.
						Notifications listener = info.getListener();
						if (listener != null) {
								listener.fileDownloaded(info.getUrl(), info.getLocalFile(), elapsed, success);
						}
						if (success)
							logger.debug("end download:   " + info.getLocalFile().getName() + "  in  " + elapsed);
						else
							logger.debug("failed download:" + info.getLocalFile().getName() + "  in  " + elapsed);
						//must get again at this point, since the data for the listener may be stale
					}
					
					// A null result means the listener has been collected, and then no image is
					// decoded at all.
					Notifications listener = info.getListener();
					if (listener != null) {
						try {
							//If we are supposed download an image, try to load it in a different EDT event
							//do this at the last minute in case the ui component has been GC.
							if (info.isLoadImage()) {
								// Only these two suffixes, compared case-insensitively, are
								// decoded; any other file gets no imageDownloaded call.
								String extension = FileUtilities.getSuffix(info.getLocalFile());
								if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png")) {
									try {
										logger.trace("loading image: " + info.getLocalFile());
										//sometimes this gets corrupted.  I think the image isn't downloaded yet and we attempt to read the image before it's done.
										final BufferedImage image = ImageIO.read(info.getLocalFile());
										final double finalElapsed = elapsed;
										// Decoding happens on the worker thread; only the callback
										// is posted to the Swing event thread.
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												if (listener != null)
													listener.imageDownloaded(info.getUrl(), info.getLocalFile(), finalElapsed, true, image);
											}
										});
									} catch (IOException e) {
										// On this path the listener is called on the worker thread
										// with elapsed -1, success false and no image.
										logger.error("Error loading image: " + info.getLocalFile().getPath() + " -- " + e.toString());
										if (listener != null)
											listener.imageDownloaded(info.getUrl(), info.getLocalFile(), -1, false, null);
										
										// Queued at the front with overwrite and loadImage true,
										// so the file is fetched again even though it exists.
										if (retriedDownloads.add(info.getUrl())) {
											if (info.getUrl() != null) {
												logger.info("Trying to re-download file: " + info.getLocalFile().getName());
												download(info.getUrl(), info.getLocalFile(), true, true, true, listener);
											}
										} else {
											logger.info("Already tried to re-download file: " + info.getLocalFile().getName() + ". Skipping.");
										}
									}
								}
							}
						} catch (Exception e) {
							// Catches listener failures so one bad callback does not end the
							// worker loop.
							logger.error("Exception in notification handler", e);
						}
					}
 				} catch (InterruptedException e) {
 					logger.error("The download thread '" + Thread.currentThread().getName() + "' has been interrupted", e);
				} catch (Exception e) {
					logger.error("Exception in download thread", e);
				}
			} while (!Thread.interrupted());
			logger.debug("End: " + Thread.currentThread().getName());
			Log.pop();
		}
	}
	
	/**
	 * One queued request; equality and hashing use only the URL and the local file.
	 */
	private static class DownloadInfo {
		private final URL url;
		private final File localFile;
		private final WeakReference<Notifications> listenerWR;
		private final boolean overwrite;
		private final boolean loadImage;
		
		private DownloadInfo(final URL url, final File localFile, final boolean overwrite, final boolean loadImage, Notifications listener) {
			this.url = url;
			this.localFile = localFile;
			this.overwrite = overwrite;
			this.loadImage = loadImage;
			listenerWR = new WeakReference<Notifications>(listener);
		}

		public URL getUrl() {
			return url;
		}

		public File getLocalFile() {
			return localFile;
		}

		// held by weak reference; may return null once the listener is collected
		public Notifications getListener() {
			return listenerWR.get();
		}

		public boolean isOverwrite() {
			return overwrite;
		}

		public boolean isLoadImage() {
			return loadImage;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DownloadInfo other = (DownloadInfo) obj;
			// Either field may be null; two nulls count as equal.
			return (url == null ? other.url == null : url.equals(other.url)) &&
				(localFile == null ? other.localFile == null : localFile.equals(other.localFile));
		}

		@Override
		public int hashCode() {
			// Sums the same two hashes that equals compares, starting from 1, so equal requests
			// always hash the same.
			int result = 1;
			if (url != null)
				result += url.hashCode();
			if (localFile != null)
				result += localFile.hashCode();
			return result;
		}
		
		@Override
		public String toString() {
			return url.toString() + " -- " + localFile.getPath();
		}
		
	}
	
	/**
	 * fileDownloaded follows each real download attempt; imageDownloaded comes on the Swing thread
	 * on success and on the worker thread on failure.
	 */
	public interface Notifications {
		void fileDownloaded(final URL url, final File file, double elapsed, final boolean success);
		void imageDownloaded(final URL url, final File file, double elapsed, final boolean success, BufferedImage image);
	}	 
	
	/**
	 * Makes daemon threads, so pending downloads do not keep the JVM running, named
	 * download-thread-1, download-thread-2 and so on.
	 */
	private static class DaemonThreadFactory implements ThreadFactory {
	     final ThreadGroup group;
	     final AtomicInteger threadNumber = new AtomicInteger(1);

	     DaemonThreadFactory() {
	         SecurityManager s = System.getSecurityManager();
	         // Uses the security manager's thread group when one is installed, otherwise the
	         // creating thread's group.
	         group = (s != null)? s.getThreadGroup() :
	                              Thread.currentThread().getThreadGroup();
	     }

	     public Thread newThread(Runnable r) {
	         // A stack size of 0 leaves the JVM default in place.
	         Thread t = new Thread(group, r,
	                               "download-thread-" + threadNumber.getAndIncrement(),
	                               0);
	         if (!t.isDaemon())
	             t.setDaemon(true);
	         if (t.getPriority() != Thread.NORM_PRIORITY)
	             t.setPriority(Thread.NORM_PRIORITY);
	         return t;
	     }
	 }

	
}
