/*
 * Extends WebServiceResult with one session ID field that reads "INVALID" until set, through a
 * plain getter and setter pair.
 */
package com.ixvitec.ws.ordering;

import com.ixvitec.ws.WebServiceResult;

public class ContinueUploadSessionResult  extends WebServiceResult {
	private String sessionID = "INVALID";

	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
}
