/*
 * Mutable holder for one session ID, which reads "INVALID" until a caller sets it.
 */
package com.ixvitec.ws.ordering;

public class ContinueUploadSessionParam 
{
	private String sessionID = "INVALID";

	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}	
}
