/*
 * Wraps one system DownloadManager job behind IFileDownloader. The constructor builds the request,
 * which saves the file under the given name in the app's external files directory; start enqueues
 * it and keeps the id. getProgress, getState and getError each query the manager's row for that id
 * and close the cursor before returning, and cancel removes the job by the same id, so start must
 * come first for these calls to refer to the job.
 */
package com.lanvoza.transport.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvoza.transport.enums.DownloadState;
import com.lanvoza.transport.interfaces.IFileDownloader;
import com.lanvoza.transport.listeners.OnDownloadFileListener;
import com.lanvoza.transport.managers.LogManager;

public class FileDownloadOperation implements IFileDownloader
{
    private final DownloadManager         manager_;
    /**
     * Zero until start succeeds.
     */
    private       long                    downloadId_;
    private       DownloadManager.Request request;
    private OnDownloadFileListener listener;

    public FileDownloadOperation(String url, String fileName, String title, String description, Context context)
    {
        // A NullPointerException while building the request is logged, and request then stays
        // null.
        try
        {
            request =
                    new DownloadManager.Request(Uri.parse(url))
                            .setTitle(title)
                            .setDescription(description)
                            .setDestinationInExternalFilesDir(context, null, fileName);
        } catch (NullPointerException e)
        {
            LogManager.logError(e, "FileDownloadOperation::constructor", context);
        }
        manager_ = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public long start()
    {
        try
        {
            // The id from enqueue is kept for every later query; an IllegalArgumentException is
            // logged and gives 0 instead.
            downloadId_ = manager_.enqueue(request);
            return downloadId_;
        } catch (IllegalArgumentException e)
        {
            LogManager.logError(e, "FileDownloadOperation", null);
        }
        return 0;
    }

    @Override
    public void cancel()
    {
        // DownloadManager.remove cancels the job and deletes its file, partial or complete, if one
        // exists.
        manager_.remove(downloadId_);
    }

    @Override
    public int getProgress()
    {
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId_);
        Cursor cursor = manager_.query(q);
        // A download that was removed, or never enqueued, has no row.
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return 0;
        }
        long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        cursor.close();
        // The result is a percentage, for example 512 of 2048 bytes gives 25. Until the total size
        // is known it is unset (-1), and the result is 0.
        return bytes_total > 0 ? (int) (bytes_downloaded * 100 / bytes_total) : 0;
    }

    @Override
    public Exception getError()
    {
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId_);
        Cursor cursor = manager_.query(q);
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }
        // The exception carries the row's numeric COLUMN_REASON code as its message text, whatever
        // the row's status is.
        int error = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        cursor.close();
        return new Exception(String.valueOf(error));
    }

    @Override
    public DownloadState getState()
    {
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId_);
        Cursor cursor = manager_.query(q);
        // Without its row the download is gone: it ends as failed.
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return DownloadState.DOWNLOAD_FAILED;
        }
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        cursor.close();

        // Pending, paused and any other status fall through to DUNNO.
        switch (status)
        {
            case DownloadManager.STATUS_SUCCESSFUL:
                return DownloadState.DOWNLOAD_DONE;
            case DownloadManager.STATUS_RUNNING:
                return DownloadState.DOWNLOADING;
            case DownloadManager.STATUS_FAILED:
                return DownloadState.DOWNLOAD_FAILED;
        }

        return DownloadState.DUNNO;
    }

    public void setListener(OnDownloadFileListener listener)
    {
        this.listener = listener;
    }
}
