/*
 * Checked exception that carries only a detail message for authorization failures.
 */
package com.norrilin.mobilesdk.exceptions;

public class AuthorizationException extends Exception{

	private static final long serialVersionUID = -1419530021849108399L;

	public AuthorizationException(String detailMessage) {
        super(detailMessage);
	}
	
}
