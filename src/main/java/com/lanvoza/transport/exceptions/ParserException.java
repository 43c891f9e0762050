/*
 * Parse failure that carries the input JSON text as its message and the parser error as its cause.
 */
package com.lanvoza.transport.exceptions;

public class ParserException extends BaseException {
	private static final long serialVersionUID = 1L;

    public ParserException(Throwable innerException, String json) { super(json, innerException); }

}
