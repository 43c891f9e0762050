/*
 * Wraps a cryptographic failure as its cause, with no separate message.
 */
package com.lanvoza.transport.exceptions;

public class CipherException extends BaseException {

	private static final long serialVersionUID = 1L;
	
    public CipherException(Throwable throwable){ super(throwable); }
}
