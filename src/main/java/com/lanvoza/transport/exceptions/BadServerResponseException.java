/*
 * Checked exception that holds an HTTP status code, both in a public field and as its message
 * text.
 */
package com.lanvoza.transport.exceptions;

public class BadServerResponseException extends Exception {
	private static final long serialVersionUID = 1L;

	public final int responseCode;

    public BadServerResponseException(int httpCode){
        super(String.valueOf(httpCode));
        this.responseCode=httpCode;
    }
}
