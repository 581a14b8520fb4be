/*
 * Extends WebServiceResult with one session ID that reads "INVALID" until set.
 */
package com.ixvitec.ws.ordering;

import com.ixvitec.ws.WebServiceResult;

public class StartUploadSessionResult extends WebServiceResult 
{
	private String sessionID = "INVALID";

	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
}
