package com.ixvitec.bookdesigner.util.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.FileDataSource;

public class FileDataSourceMonitored extends FileDataSource {

  private InputStream monitoredStream = null;

  public FileDataSourceMonitored(File file, SOAPProgressListener listener) throws IOException {
    super(file);
    // The file is opened here, once; getInputStream hands back this same stream on every call, so
    // the data can be read through only once.
    monitoredStream = new InputStreamMonitored(super.getInputStream(), listener);
  }

  public FileDataSourceMonitored(String fileName, SOAPProgressListener listener) throws IOException {
    super(fileName);
    monitoredStream = new InputStreamMonitored(super.getInputStream(), listener);
  }

  // DataSource interface

  public InputStream getInputStream() throws IOException {
    return monitoredStream;
  }
}
