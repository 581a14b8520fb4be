package com.ixvitec.bookdesigner.gui.dialog.choosesharedlayoutwizard;

import com.ixvitec.bookdesigner.db.CommunityPages;

import java.io.File;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Serves thumbnail requests from one shared deque using NUMBER_OF_THREADS worker threads. A cached
 * file is returned at once. Otherwise the listener is called later from a worker thread.
 */
public class ThumbnailFetcher {

	public static final int NUMBER_OF_THREADS = 5;

	/**
	 * Fetch and register listener for the given small thumbnail. If its not
	 * immediately available then null is returned
	 * 
	 * @param communityPageID
	 * @param prioritize
	 * @return The requested file, or null if the file is not available
	 */
	public File fetchSmallThumbnail(int communityPageID, boolean prioritize, Notifications listener) {
		ThumbnailInfo thumbnailInfo = new ThumbnailInfo(communityPageID, true, listener);
		// The workers call the same lookup with true. A null result here means the file has to be
		// fetched.
		File thumbnailFile = CommunityPages.getSmallThumbnailFile(communityPageID, false);
		if (thumbnailFile == null) {
			// File not in the cache, enqueue for download
			enqueue(thumbnailInfo, prioritize);
		}
		return thumbnailFile;
	}

	/**
	 * Fetch and register listener for the given large thumbnail. If its not
	 * immediately available then null is returned
	 * 
	 * @param communityPageID
	 * @param prioritize
	 * @return The requested file, or null if the file is not available
	 */
	public File fetchLargeThumbnail(int communityPageID, boolean prioritize, Notifications listener) {
		ThumbnailInfo thumbnailInfo = new ThumbnailInfo(communityPageID, false, listener);
		File thumbnailFile = CommunityPages.getLargeThumbnailFile(communityPageID, false);
		if (thumbnailFile == null) {
			// File not in the cache, enqueue for download
			enqueue(thumbnailInfo, prioritize);
		}
		return thumbnailFile;
	}

	/**
	 * Cancel the request (i.e. it is no longer required). If its not in the queue of downloads nothing happens.
	 * DOES NOT NOTIFY the listener of the request.
	 * 
	 * @param communityPageID
	 */
	public void cancelSmallThumbnail(int communityPageID) {
		ThumbnailInfo thumbnailInfo = new ThumbnailInfo(communityPageID, true, null);
		dequeue(thumbnailInfo);
	}

	/**
	 * Cancel the request (i.e. it is no longer required). If its not in the queue of downloads nothing happens.
	 * DOES NOT NOTIFY the listener of the request.
	 * 
	 * @param communityPageID
	 */
	public void cancelLargeThumbnail(int communityPageID) {
		ThumbnailInfo thumbnailInfo = new ThumbnailInfo(communityPageID, false, null);
		dequeue(thumbnailInfo);
	}

	public void dequeue(ThumbnailInfo thumbnailInfo) {
		thumbnailFetchQueue.remove(thumbnailInfo);
	}

	/**
	 * Queue up this thumbnail request
	 * 
	 * @param thumbnailInfo
	 *            thumbnail to fetch
	 * @param addToFront
	 *            if true, add to the front of the queue.
	 */
	public void enqueue(ThumbnailInfo thumbnailInfo, boolean addToFront) {

		// Remove any previous occurrences:
		if (thumbnailFetchQueue.contains(thumbnailInfo)) {
			// Removing first means a repeated request moves to its new position instead of being
			// queued twice. A prioritized repeat jumps to the front.
			thumbnailFetchQueue.removeFirstOccurrence(thumbnailInfo);
		}

		// Add in the requested location:
		if (addToFront) {
			// Workers take from the head, so front entries are fetched next.
			thumbnailFetchQueue.addFirst(thumbnailInfo);
		} else {
			thumbnailFetchQueue.addLast(thumbnailInfo);
		}
	}

	/**
	 * Start to execute downloads of queued thumbnails. Does nothing if already running.
	 */
	public void start() {
		if (thumbnailFetcherThreads != null) {
			return; // Already running
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				do {
					try {
						// This pause runs before every take, so each worker handles at most about
						// four items a second. Five workers give roughly twenty.
						Thread.sleep(250L);
						// Get the next item in the queue (wait if none)
						ThumbnailInfo thumbnailInfo = thumbnailFetchQueue.take();
						if (thumbnailInfo.small) {
							File smallThumbnailFile = CommunityPages.getSmallThumbnailFile(thumbnailInfo.communityPageID, true);
							// This runs on the worker thread, not the Swing event thread.
							fireThumbnailFetched(thumbnailInfo, smallThumbnailFile);
						} else {
							File largeThumbnailFile = CommunityPages.getLargeThumbnailFile(thumbnailInfo.communityPageID, true);
							fireThumbnailFetched(thumbnailInfo, largeThumbnailFile);
						}
					} catch (InterruptedException interupt) {
						// An interrupt during sleep or take ends this worker.
						return;
					}
				} while (!Thread.interrupted());
				thumbnailFetcherThreads = null;
			}
		};
		// The array is set before any thread starts. A non-null array is what makes later start()
		// calls return early.
		thumbnailFetcherThreads = new Thread[NUMBER_OF_THREADS];
		for (int i = 0; i < NUMBER_OF_THREADS; i++) {
			thumbnailFetcherThreads[i] = new Thread(runnable);
			thumbnailFetcherThreads[i].setName("thumbnailFetcherThread#" + i);
			thumbnailFetcherThreads[i].start();
		}
	}

	private void fireThumbnailFetched(ThumbnailInfo info, File file) {
		// With no listener, the fetch still runs but nobody is told.
		if (info.listener != null) {
			info.listener.thumbnailFetched(info, file);
		}
	}

	/**
	 * Stop all the threads
	 */
	public void stop() {
		if (thumbnailFetcherThreads != null) {
			for (int i = 0; i < NUMBER_OF_THREADS; i++) {
				// Only interrupts the workers; entries still in the queue stay there.
				thumbnailFetcherThreads[i].interrupt();
			}
		}
	}

	/**
	 * Keep track of the requested thumbnails, including any listeners
	 * 
	 */
	public static class ThumbnailInfo {
		public final int communityPageID;
		public final boolean small;
		public final Notifications listener;
		/**
		 * Zero means not yet computed.
		 */
		private volatile int hashCode;

		public ThumbnailInfo(int communityPageID, boolean small, Notifications listener) {
			this.communityPageID = communityPageID;
			this.small = small;
			this.listener = listener;
		}

		/**
		 * Matching by value matters because the cancel methods build a new ThumbnailInfo to find
		 * the queued one.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof ThumbnailInfo)) {
				return false;
			}
			ThumbnailInfo other = (ThumbnailInfo) obj;
			return this.communityPageID == other.communityPageID && this.small == other.small && this.listener == this.listener;
		}

		@Override
		public int hashCode() {
			if (hashCode == 0) {
				int i = 17;
				i = 31 * i + communityPageID;
				i = 31 * i + (small?1:0);
				i = 31 * i + listener.hashCode();
				hashCode = i;
			}
			return hashCode;
		}
	}

	/**
	 * Listen for thumbnails becoming available
	 * 
	 */
	public interface Notifications {
		/**
		 * Called on a fetcher worker thread.
		 */
		void thumbnailFetched(ThumbnailInfo info, File file);
	}

	/**
	 * This is the queue of items that are to be fetched
	 */
	BlockingDeque<ThumbnailInfo> thumbnailFetchQueue = new LinkedBlockingDeque<ThumbnailInfo>();

	/**
	 * The threads that run the fetching of thumbnails
	 */
	Thread thumbnailFetcherThreads[];

}
