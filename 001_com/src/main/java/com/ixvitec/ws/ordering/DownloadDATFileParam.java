/*
 * Mutable holder for a single URL string, which is null until set.
 */
package com.ixvitec.ws.ordering;

public class DownloadDATFileParam {
	private String datFileURL;
	
	public String getDatFileURL() {
		return datFileURL;
	}
	public void setDatFileURL(String datFileURL) {
		this.datFileURL = datFileURL;
	}
}
