package com.ixvitec.bookdesigner.util.upload;

import java.io.IOException;

/**
 * implementation to get a progressUpdate 	
 */
public interface SOAPProgressListener {		

	/**
	 * bytes counts one read, not a running total; an exception here fails that read.
	 */
	public void soapProgressUpdate(long bytes) throws IOException;

}
