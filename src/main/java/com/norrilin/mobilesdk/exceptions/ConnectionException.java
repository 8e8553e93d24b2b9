/*
 * Checked exception that carries only a message for connection failures.
 */
package com.norrilin.mobilesdk.exceptions;

public class ConnectionException extends Exception{

	private static final long serialVersionUID = -4990933193991524614L;
	
	public ConnectionException(String msg)  {
		super(msg);
	}
	
}
