/*
 * Extends WebServiceResult with two string arrays, one of completed file names and one of MD5
 * values.
 */
package com.ixvitec.ws.ordering;

import com.ixvitec.ws.WebServiceResult;

public class GetCompletedFilesResult extends WebServiceResult 
{
	/**
	 * Both arrays are null until set, and the setters store the caller's array reference, so later
	 * changes to that array show through the getters; the class does not tie the two arrays'
	 * lengths or order together.
	 */
	private String[] completedFileNames;
	private String[] completedFileMD5s;	

	public String[] getCompletedFileNames() {
		return completedFileNames;
	}
	public void setCompletedFileNames(String[] completeFileNames) {
		this.completedFileNames = completeFileNames;
	}
	public String[] getCompletedFileMD5s() {
		return completedFileMD5s;
	}
	public void setCompletedFileMD5s(String[] completedFileMD5s) {
		this.completedFileMD5s = completedFileMD5s;
	}
}
