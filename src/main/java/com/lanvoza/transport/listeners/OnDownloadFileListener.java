package com.lanvoza.transport.listeners;

/**
 * Listener kept by a file download operation. Nothing is reported through it yet.
 */
public interface OnDownloadFileListener {
}
