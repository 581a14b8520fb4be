package com.ixvitec.bookdesigner.util.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.FileDataSource;

public class FileDataSourceMonitored extends FileDataSource {

  private InputStream monitoredStream = null;

  private SOAPProgressListener listener;

  public FileDataSourceMonitored(File file, SOAPProgressListener listener) throws IOException {
    super(file);
    this.listener = listener;
    // The file is opened here; getInputStream hands back this stream on its first call and a
    // fresh monitored stream on each later call.
    monitoredStream = new InputStreamMonitored(super.getInputStream(), listener);
  }

  public FileDataSourceMonitored(String fileName, SOAPProgressListener listener) throws IOException {
    super(fileName);
    this.listener = listener;
    monitoredStream = new InputStreamMonitored(super.getInputStream(), listener);
  }

  // DataSource interface

  public InputStream getInputStream() throws IOException {
    if (monitoredStream != null) {
      InputStream first = monitoredStream;
      monitoredStream = null;
      return first;
    }
    return new InputStreamMonitored(super.getInputStream(), listener);
  }
}
