package com.ixvitec.ws.ordering;

public class StartSupportUploadSessionParam 
{
	/**
	 * The address support answers to. It stays null unless it is set.
	 */
	private String clientEmail;

	public String getClientEmail() {
		return clientEmail;
	}
	public void setClientEmail(String clientEmail) {
		this.clientEmail = clientEmail;
	}
}
