package com.ixvitec.ws.ordering;

public class StartViewerUploadSessionParam 
{
	/**
	 * viewerHash names the online viewer to fill; userName and passWord are the viewer owner's
	 * credentials.
	 */
	private String viewerHash = "INVALID";
	private String userName;
	private String passWord;

	public String getViewerHash() {
		return viewerHash;
	}
	public void setViewerHash(String viewerHash) {
		this.viewerHash = viewerHash;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassWord() {
		return passWord;
	}
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
}
