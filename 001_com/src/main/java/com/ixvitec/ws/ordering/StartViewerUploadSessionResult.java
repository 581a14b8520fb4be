/*
 * Extends WebServiceResult with a session ID, a viewer URL, and a desired width, height and
 * quality for page images. These are the same values StartSharingUploadSessionResult holds, with a
 * viewer URL in place of the sharing URL.
 */
package com.ixvitec.ws.ordering;

import com.ixvitec.ws.WebServiceResult;

public class StartViewerUploadSessionResult extends WebServiceResult 
{
	private String sessionID = "INVALID";
	/**
	 * Width and height start at -1 until set, and their setters accept any int.
	 */
	private int desiredPageImagesWidth  = -1;
	private int desiredPageImagesHeight = -1;
	/**
	 * Stays 0.8f unless set; setDesiredPageImagesQuality accepts any float and does not clamp it
	 * to a range.
	 */
	private float desiredPageImagesQuality = 0.8f;
	/**
	 * Starts as an empty string, not null, until setViewerURL stores another value.
	 */
	private String viewerURL = "";
	
	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public int getDesiredPageImagesHeight() {
		return desiredPageImagesHeight;
	}

	public void setDesiredPageImagesHeight(int desiredPageImagesHeight) {
		this.desiredPageImagesHeight = desiredPageImagesHeight;
	}


	public int getDesiredPageImagesWidth() {
		return desiredPageImagesWidth;
	}
	public void setDesiredPageImagesWidth(int desiredPageImagesWidth) {
		this.desiredPageImagesWidth = desiredPageImagesWidth;
	}

	public float getDesiredPageImagesQuality() {
		return desiredPageImagesQuality;
	}
	public void setDesiredPageImagesQuality(float desiredPageImagesQuality) {
		this.desiredPageImagesQuality = desiredPageImagesQuality;
	}

	public String getViewerURL() {
		return viewerURL;
	}

	public void setViewerURL(String viewerURL) {
		this.viewerURL = viewerURL;
	}
}
