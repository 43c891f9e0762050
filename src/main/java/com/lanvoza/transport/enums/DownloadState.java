/*
 * Download states as plain constants, with no attached values or behaviour.
 */
package com.lanvoza.transport.enums;

public enum DownloadState
{
	DOWNLOAD_DONE,
	DOWNLOADING,
	DOWNLOAD_FAILED,
	DO_NOTHING,
	DUNNO,
	DOWNLOAD_STARTED,
	DOWNLOAD_STOP
}
