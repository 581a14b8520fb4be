/*
 * Mutable holder of a protocol version, project name, page count and client email, each with a
 * plain getter and setter.
 */
package com.ixvitec.ws.ordering;

public class StartUploadSessionParam 
{
	/**
	 * Fixed at 1; each new instance starts with protocolVersion equal to it, and
	 * setProtocolVersion can overwrite that per instance without a check.
	 */
	private static final int COMPILED_PROTOCOL_VERSION = 1;
	private int protocolVersion = COMPILED_PROTOCOL_VERSION;

	/**
	 * No initializers: projectName and clientEmail start null, and pageCount starts at zero.
	 */
	private String projectName;
	private int pageCount;
	private String clientEmail;
	
	public String getClientEmail() {
		return clientEmail;
	}
	public void setClientEmail(String clientEmail) {
		this.clientEmail = clientEmail;
	}
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public int getProtocolVersion() {
		return protocolVersion;
	}
	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

}
