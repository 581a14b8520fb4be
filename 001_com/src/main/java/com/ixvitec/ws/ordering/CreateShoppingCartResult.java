/*
 * Extends WebServiceResult with a shopping cart ID and URL, each held as a string with a getter
 * and setter.
 */
package com.ixvitec.ws.ordering;

import com.ixvitec.ws.WebServiceResult;

public class CreateShoppingCartResult  extends WebServiceResult {
	/**
	 * Package-private with no initializer, so it is null until set, and other classes in this
	 * package can read or write it without the accessors.
	 */
	String shoppingCartID;
	public String getShoppingCartID() {
		return shoppingCartID;
	}
	public void setShoppingCartID(String shoppingCartID) {
		this.shoppingCartID = shoppingCartID;
	}
	String shoppingCartURL;
	public String getShoppingCartURL() {
		return shoppingCartURL;
	}
	public void setShoppingCartURL(String shoppingCartURL) {
		this.shoppingCartURL = shoppingCartURL;
	}
}
