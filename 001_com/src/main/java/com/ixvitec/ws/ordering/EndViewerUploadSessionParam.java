/*
 * Mutable holder of a session ID and the totals of an upload session: file count, megabytes,
 * elapsed milliseconds and upload rate in kilobytes per second, without a free text field.
 */
package com.ixvitec.ws.ordering;

public class EndViewerUploadSessionParam {
	/**
	 * Session ID reads "INVALID" and each total reads -1 until set; every setter accepts any value
	 * unchecked.
	 */
	private String sessionID = "INVALID";
	private int totalFiles = -1;
	private double totalMegabytes = -1;
	private double totalTimeInMS = -1;
	private double totalUploadKiloBytesPerSeconds = -1;
	
	/**
	 * Returns -1 while the rate has not been set.
	 */
	public double getTotalUploadKiloBytesPerSeconds() {
		return totalUploadKiloBytesPerSeconds;
	}
	/**
	 * Set -1 if not calculated.
	 */
	public void setTotalUploadKiloBytesPerSeconds(double totalUploadBandwidth) {
		// The parameter name differs from the field, but the value is stored unchanged in
		// totalUploadKiloBytesPerSeconds.
		this.totalUploadKiloBytesPerSeconds = totalUploadBandwidth;
	}
	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public double getTotalMegabytes() {
		return totalMegabytes;
	}
	public void setTotalMegabytes(double totalMegabytes) {
		this.totalMegabytes = totalMegabytes;
	}
	public double getTotalTimeInMS() {
		return totalTimeInMS;
	}
	public void setTotalTimeInMS(double totalTimeInMS) {
		this.totalTimeInMS = totalTimeInMS;
	}
	public int getTotalFiles() {
		return totalFiles;
	}
	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
	}
}
