package com.lanvoza.transport.listeners;

import com.lanvoza.transport.enums.DownloadState;

/**
 * Follows the download of the offline map.
 */
public interface MapDownloadListener {
    /**
     * Called on each change of state; percentages come through onDownloadProgressChange.
     */
    void onStateChanged(DownloadState state);

    /**
     * Progress in percent.
     */
    void onDownloadProgressChange(int progress);
}
