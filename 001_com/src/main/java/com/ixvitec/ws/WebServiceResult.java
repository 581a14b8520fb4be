package com.ixvitec.ws;

/**
 * Common state of every web service reply. Serialized by Gson, so the field names
 * (success, failureReason) are the names on the wire.
 */
public class WebServiceResult {

	private boolean success;

	/**
	 * Why the call failed; null on success.
	 */
	private String failureReason;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}
}
