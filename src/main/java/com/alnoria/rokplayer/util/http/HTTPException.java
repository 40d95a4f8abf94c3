/*
 * Checked exception carrying an optional message, raised when an HTTP operation fails.
 */
package com.alnoria.rokplayer.util.http;

/**
 * Generic exception thrown by the HTTPClient implementation upon encountering 
 * an error on performing HTTP operations.
 */
public class HTTPException extends Exception {

	/**
	 * Default Constructor
	 */
	public HTTPException() {
		// Leaves the message null, so getMessage returns null.
		super();
	}

	/**
	 * HTTPException Constructor
	 * 
	 * @param message
	 *            - Description of the exception encountered
	 */
	public HTTPException(String message) {
		super(message);
	}

	/**
	 * HTTPException Constructor
	 * 
	 * @param cause
	 *            - The error that made the HTTP operation fail
	 */
	public HTTPException(Throwable cause) {
		super(cause);
	}

}
