/*
 * Mutable holder of a session ID and the totals of an upload session: file count, megabytes,
 * elapsed milliseconds, upload rate in kilobytes per second and a free text field. Values go in
 * and come out unchanged; the class computes nothing.
 */
package com.ixvitec.ws.ordering;

public class EndSharingUploadSessionParam 
{
	/**
	 * The session ID reads "INVALID" and every numeric total reads -1 until set; no setter checks
	 * its argument, so zero or negative values are stored as given.
	 */
	private String sessionID = "INVALID";
	private int totalFiles = -1;
	private double totalMegabytes = -1;
	private double totalTimeInMS = -1;
	/**
	 * The class does not derive this rate from totalMegabytes and totalTimeInMS, so the caller
	 * must set it or leave the -1 default.
	 */
	private double totalUploadKiloBytesPerSeconds = -1;
	/**
	 * The only field without an initializer, so it is null until setMisc runs.
	 */
	private String misc;

	public String getMisc() {
		return misc;
	}
	public void setMisc(String misc) {
		this.misc = misc;
	}
	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public int getTotalFiles() {
		return totalFiles;
	}
	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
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
	/**
	 * -1 if not calculated. 
	 */
	public double getTotalUploadKiloBytesPerSeconds() {
		return totalUploadKiloBytesPerSeconds;
	}
	/**
	 * Set -1 if not calculated. 
	 */
	public void setTotalUploadKiloBytesPerSeconds(
			double totalUploadKiloBytesPerSeconds) {
		this.totalUploadKiloBytesPerSeconds = totalUploadKiloBytesPerSeconds;
	}	
}
