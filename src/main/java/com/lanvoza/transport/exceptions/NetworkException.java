/*
 * Network failure wrapper whose type starts as UNKNOWN, can be set after construction, and is
 * appended to every message.
 */
package com.lanvoza.transport.exceptions;

import com.lanvoza.transport.enums.NetworkExceptionType;

public class NetworkException extends BaseException {

	private static final long serialVersionUID = 1L;
	
    private NetworkExceptionType exceptionType_=NetworkExceptionType.UNKNOWN;
	
    public NetworkException(Throwable exception){ super(exception); }

    public NetworkException(Throwable innerException, String url) { super("url: " + url, innerException); }
    public void setExceptionType(NetworkExceptionType exceptionType){this.exceptionType_=exceptionType;}

    public NetworkExceptionType getExceptionType(){return this.exceptionType_;}

    @Override
    public String getMessage(){
        return super.getMessage()+" Exception type: "+this.exceptionType_.name();
    }
}
