package com.lanvoza.transport.interfaces;

import com.lanvoza.transport.enums.DownloadState;

/**
 * One file download job.
 */
public interface IFileDownloader {
    /**
     * Starts the download and returns its id.
     */
    long start();

    /**
     * Stops a job that start has begun.
     */
    void cancel();

    /**
     * Returns the downloaded part in percent.
     */
    int getProgress();

    Exception getError();

    DownloadState getState();
}
