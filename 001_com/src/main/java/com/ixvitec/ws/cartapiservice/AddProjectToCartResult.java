/*
 * Holds the outcome of adding a project to a cart: a cart id, a cart URL and an error text, each
 * null until set.
 */
package com.ixvitec.ws.cartapiservice;

public class AddProjectToCartResult {
	String cart_id;
	String cart_url;
	String error;

	public String getCart_id() {
		return cart_id;
	}

	public void setCart_id(String cart_id) {
		this.cart_id = cart_id;
	}
	public String getCart_url() {
		return cart_url;
	}

	public void setCart_url(String cart_url) {
		this.cart_url = cart_url;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

}
