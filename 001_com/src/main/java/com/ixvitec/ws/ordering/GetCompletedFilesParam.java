package com.ixvitec.ws.ordering;

public class GetCompletedFilesParam 
{
	/**
	 * Holds "INVALID" until the session whose stored files are asked for is set.
	 */
	private String sessionID = "INVALID";

	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
}
