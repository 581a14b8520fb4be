package com.ixvitec.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A subclass of OutputStream to allow the file writing to be monitored for progress. for this to work the write method in the calling class will need
 * to be modified to use the write method of this outputstream.
 * 
 */
public class MonitoredOutputStream extends FilterOutputStream
{
	// -------------------------------------------------------------------------------------------------
	// Members
	// -------------------------------------------------------------------------------------------------

	private long totalSize = Integer.MAX_VALUE;
	private long lastWritten = 0;
	private long written = 0;
	/**
	 * 64 * 1024 = 65536 bytes between progress updates.
	 */
	private long granularity = 64 * 1024;
	private long writtenSinceLastUpdate = 0;
	private ProgressMonitor progressMonitor;
	private String operation = "Transferring";
	private String status = "transferring";
	private Class<ProgressInfo> progressInfoClass = ProgressInfo.class;
	private boolean hasBeenInterrupted = false;

	// -------------------------------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------------------------------

	public MonitoredOutputStream(OutputStream out)
	{
		super(out);
	}

	// -------------------------------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------------------------------

	/**
	 * Write the specified block of bytes and update the file writing progress.
	 * 
	 * This uses write(int) for each byte, which slows the method down if writing flat out.
	 * 
	 * @param b
	 *            The buffer of bytes to write.
	 * @param off
	 *            The offset in b of the data to writeCount.
	 * @param len
	 *            The number of bytes to writeCount.
	 * @exception IOException
	 *                if an I/O exception occurs writing to the output stream.
	 * @see update()
	 */
	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException
	{
		// FilterOutputStream routes the block through write(int) one byte at a time, which is
		// where progress is counted.
		super.write(b, off, len);
	}

	/**
	 * Write the specified byte and increase the file writing progress counter. This is called by all the other write methods so calls update
	 * internally.
	 * 
	 * Call to the update may need to be throttled if needs be...
	 * 
	 * @param b
	 *            The byte to write.
	 * @exception IOException
	 *                if an I/O exception occurs writing to the output stream.
	 * @see update()
	 */
	@Override
	public void write(final int b) throws IOException
	{
		super.write(b);
		written++;
		writtenSinceLastUpdate++;
		// With the default granularity, the 65536th byte triggers update(), which reports an
		// increment of 65536; the count then restarts.
		if (writtenSinceLastUpdate >= granularity)
		{
			update();
			// Reset after update() so the report carries the increment, and reset even when no
			// monitor is set.
			writtenSinceLastUpdate = 0;
		}
	}

	/**
	 * Updates the progress monitor if available if progress has progressed past the granularity.
	 * 
	 * @exception IOException
	 *                if a reset occurs as part of updating the progress monitor.
	 * @see ProgressMonitor.setProgressInfo(ProgressInfo)
	 */
	private void update() throws IOException
	{
		// Without a monitor the byte counters still advance.
		if (progressMonitor == null)
			return;

		try
		{
			// The class needs an accessible no-arg constructor; reflection failures become
			// unchecked exceptions.
			final ProgressInfo pi = progressInfoClass.newInstance();
			pi.setOperation(operation);
			pi.setStatus(status);

			pi.setLastIncrement(writtenSinceLastUpdate);// control granularity
			pi.setCurrentProgressCounter(written);

			// Integer.MAX_VALUE unless setTotalSize was called.
			pi.setTotalCounter(totalSize);
			progressMonitor.setProgressInfo(pi);
		}
		catch (final InstantiationException e)
		{
			throw new RuntimeException(e);
		}
		catch (final IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch (final InterruptedException e)
		{
			hasBeenInterrupted = true;
			// Interruption from the monitor aborts the write as an IOException; the flag lets
			// callers tell it apart from an I/O error.
			throw new IOException(e);
		}
	}

	/**
	 * @param totalSize
	 *            sets the total byte count for this file
	 */
	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}

	/**
	 * @param progressMonitor
	 *            sets a progress monitor that will get notified of progress for displaying or aborting
	 */
	public void setProgressMonitor(ProgressMonitor progressMonitor)
	{
		this.progressMonitor = progressMonitor;
	}

	/**
	 * @param operation
	 *            sets the operation for use with a monitor label
	 */
	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	/**
	 * @param status
	 *            sets the status for use with a monitor label
	 */
	public void setStatus(String status)
	{
		this.status = status;
	}

	/**
	 * @param progressInfoClass
	 *            Sets a custom update class used when updating the progress
	 */
	public void setProgressInfoClass(Class<ProgressInfo> progressInfoClass)
	{
		this.progressInfoClass = progressInfoClass;
	}

	/**
	 * @return granularity The number of bytes called to buffer up before update method is called.
	 */
	public long getGranularity()
	{
		return granularity;
	}

	/**
	 * @param granularity
	 *            The number of bytes to buffer up before the update method is called.
	 */
	public void setGranularity(long granularity)
	{
		// A value of 0 or less triggers an update after every byte.
		this.granularity = granularity;
	}

	/**
	 * @return The number of bytes written since the last progress update.
	 */
	public long getWrittenSinceLastUpdate()
	{
		return writtenSinceLastUpdate;
	}

	public boolean hasBeenInterrupted()
	{
		return hasBeenInterrupted;
	}
}
