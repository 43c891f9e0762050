/*
 * Three network failure categories as plain constants, UNKNOWN among them.
 */
package com.lanvoza.transport.enums;

public enum NetworkExceptionType
{
	UNKNOWN,
	NO_INTERNET_CONNECTION,
	API_SERVER_ERROR
}
