/*
 * Extends WebServiceResult with a session ID, a sharing URL, and a desired width, height and
 * quality for page images, each with a plain getter and setter.
 */
package com.ixvitec.ws.ordering;

import com.ixvitec.ws.WebServiceResult;

public class StartSharingUploadSessionResult extends WebServiceResult 
{
	/**
	 * Reads "INVALID" until setSessionID runs.
	 */
	private String  sessionID = "INVALID";

	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
	/**
	 * Width and height start at -1 and quality at 0.8f; their setters store any value without
	 * range checks, so a negative size or a quality above 1 passes through unchanged.
	 */
	private int desiredPageImagesWidth = -1;

	private int desiredPageImagesHeight = -1;
	
	private float desiredPageImagesQuality = 0.8f;

	/**
	 * Starts as an empty string rather than null, so getSharingURL returns a non-null value unless
	 * a caller explicitly sets null.
	 */
	private String sharingURL = "";
	
	public int getDesiredPageImagesWidth() {
		return desiredPageImagesWidth;
	}
	public void setDesiredPageImagesWidth(int desiredPageImagesWidth) {
		this.desiredPageImagesWidth = desiredPageImagesWidth;
	}
	public int getDesiredPageImagesHeight() {
		return desiredPageImagesHeight;
	}
	public void setDesiredPageImagesHeight(int desiredPageImagesHeight) {
		this.desiredPageImagesHeight = desiredPageImagesHeight;
	}
	public float getDesiredPageImagesQuality() {
		return desiredPageImagesQuality;
	}
	public void setDesiredPageImagesQuality(float desiredPageImagesQuality) {
		this.desiredPageImagesQuality = desiredPageImagesQuality;
	}
	public String getSharingURL() {
		return sharingURL;
	}
	public void setSharingURL(String sharingURL) {
		this.sharingURL = sharingURL;
	}
}
