/*
 * Failed device parameter read: the parameter name becomes the message and the underlying failure
 * the cause.
 */
package com.lanvoza.transport.exceptions;

public class DeviceParamReadException extends Exception {

	private static final long serialVersionUID = 1L;
	
    public DeviceParamReadException(Throwable innerException, String paramName)
    {
        super(paramName, innerException);
    }
}
