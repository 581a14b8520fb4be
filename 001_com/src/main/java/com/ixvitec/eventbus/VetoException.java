/*
 * Unchecked exception that adds nothing beyond a fixed serialVersionUID.
 */
package com.ixvitec.eventbus;

public class VetoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
