package com.ixvitec.ws.ordering;

public class CreateShoppingCartParam 
{
	/**
	 * A null cartID asks for a new cart; otherwise the session's project is added to that cart.
	 * timeoutMS is how long the service may take, -1 when not set.
	 */
	private String sessionID = "INVALID";
	private String cartID;
	private int timeoutMS = -1;

	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public String getCartID() {
		return cartID;
	}
	public void setCartID(String cartID) {
		this.cartID = cartID;
	}
	public int getTimeoutMS() {
		return timeoutMS;
	}
	public void setTimeoutMS(int timeoutMS) {
		this.timeoutMS = timeoutMS;
	}
}
