package com.ixvitec.ws.ordering;

public class UploadFileParam 
{
	/**
	 * The file travels as an attachment next to this param. directory is the remote folder inside
	 * the session (null for the session folder itself) and MD5 the hex digest the service checks.
	 */
	private String sessionID = "INVALID";
	private String filename = "INVALID";
	private String directory;
	private String MD5 = "INVALID";

	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	public String getMD5() {
		return MD5;
	}
	public void setMD5(String MD5) {
		this.MD5 = MD5;
	}
}
