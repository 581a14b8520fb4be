/*
 * Mutable holder for a session ID, an order number, the order's text content and a gift flag, each
 * with a plain getter and setter.
 */
package com.ixvitec.ws.ordering;

public class CreateOrderParam 
{
	/**
	 * Each of the three string fields reads "INVALID" until its setter runs, so a getter returns
	 * that literal rather than null for any value not yet set.
	 */
	private String sessionID = "INVALID";
	private String orderNumber = "INVALID";
	private String orderTxtContent = "INVALID";
	/**
	 * Has no initializer, so it is false until setGift runs.
	 */
	private boolean gift;
	
	public String getOrderNumber() {
		return orderNumber;
	}
	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}
	public String getOrderTxtContent() {
		return orderTxtContent;
	}
	public void setOrderTxtContent(String orderTxtContent) {
		this.orderTxtContent = orderTxtContent;
	}
	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
	public boolean isGift() {
		return gift;
	}
	public void setGift(boolean gift) {
		this.gift = gift;
	}
}
