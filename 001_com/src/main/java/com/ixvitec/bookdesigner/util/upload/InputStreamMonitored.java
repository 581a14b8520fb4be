package com.ixvitec.bookdesigner.util.upload;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class extending <tt>InputStream</tt> whose read mehtods cause
 * update updates to occur to an associated listener object.  <br>
 *
 * You may for example have a this class be used as an input stream for reading
 * bytes from a file or URL.  The listener could report the current status of
 * the number of bytes read.
 *
 */

public class InputStreamMonitored extends InputStream {

  private InputStream  monitoredStream;
  private SOAPProgressListener listener;

  /**
   * Creates a new InputStreamMonitored with <code>monitoredStream</code> as the
   * underlying input stream that is to be monitored by a specified listener.
   *
   * @param monitoredStream  InputStream monitored
   * @param listener  SOAPProgressListener to be associated with this <code>InputStreamMonitored</code>
   */
  public InputStreamMonitored(InputStream monitoredStream, SOAPProgressListener listener)
  {
    this.monitoredStream = monitoredStream;
    this.listener = listener;
  }

  /**
   * Reads the next byte of data from this input stream.
   *
   * @return the next byte of data, or <code>-1</code> if the end of the
   *             stream is reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read() throws IOException
  {
    int byteRead = monitoredStream.read();

    if ((byteRead != -1) && (listener != null))
    {
      // One byte is counted per call that returns data.
      listener.soapProgressUpdate (1l);
    }

    return byteRead;
  }

 /**
  * Reads up to <tt>b.length</tt> bytes of data from this input stream into an
  * array of bytes.
  *
  * @param      b   the buffer into which the data is read.
  * @return     the total number of bytes read into the buffer, or
  *             <code>-1</code> if there is no more data because the end of
  *             the stream has been reached.
  * @exception  IOException  if an I/O error occurs.
  */
  public int read(byte[] b) throws IOException
  {
    // This calls the wrapped stream's read(b) directly, not this.read(b, 0, len), so each chunk is
    // reported once. A 10,000-byte file read with a 4096-byte buffer reports 4096, 4096, then
    // 1808.
    int byteRead = monitoredStream.read(b);

    // End of stream is not reported, and a zero-length read reports 0. An IOException from the
    // listener propagates after the bytes are already consumed.
    if ((byteRead != -1) && (listener != null))
    {
      listener.soapProgressUpdate (byteRead);
    }

    return byteRead;
  }

  /**
   * Reads up to <code>len</code> bytes of data from this input stream
   * into an array of bytes.
   *
   * @param      b     the buffer into which the data is read.
   * @param      off   the start offset in the destination array
   *                   <code>b</code>
   * @param      len   the maximum number of bytes read.
   * @return     the total number of bytes read into the buffer, or
   *             <code>-1</code> if there is no more data because the end of
   *             the stream has been reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read(byte b[], int off, int len) throws IOException
  {
    int byteRead = monitoredStream.read(b, off, len);

    if((byteRead != -1) && (listener != null))
    {
      listener.soapProgressUpdate (byteRead);
    }

    return byteRead;
  }

  /**
   * Skips <code>n</code> bytes of input from this input stream. Fewer
   * bytes might be skipped if the end of the input stream is reached.
   *
   * @param       n   the number of bytes to be skipped.
   * @return     the actual number of bytes skipped.
   * @exception   IOException  if an I/O error occurs.
   */
  public long skip(long n) throws IOException
  {
    // Skipped bytes are not reported to the listener.
    return monitoredStream.skip(n);
  }

  public int available() throws IOException
  {
    return monitoredStream.available();
  }

  public void close() throws IOException
  {
    monitoredStream.close();
  }

  public synchronized void mark(int readlimit)
  {
    monitoredStream.mark(readlimit);
  }

  public synchronized void reset() throws IOException
  {
    // Rewinding does not take back progress, so bytes read again after reset are reported again.
    monitoredStream.reset();
  }

  public boolean markSupported()
  {
    return monitoredStream.markSupported();
  }
}
