/*
 * Downloads one URL to a file path on the IntentService worker thread and reports progress to the
 * caller's ResultReceiver. For each chunk read, it puts a percentage and DOWNLOADING status into
 * one shared Bundle and sends it before writing the bytes. The loop ends at end of stream or when
 * the static stopFlag has been set from elsewhere. Every message uses the same result code, and
 * the status field tells progress, failure and completion apart.
 */
package com.lanvoza.transport.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.lanvoza.transport.enums.DownloadState;
import com.lanvoza.transport.managers.LogManager;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileDownloadService extends IntentService {
    
    /**
     * Intent extra keys for callers; onHandleIntent reads url, file_path and receiver.
     */
    public static final String URL_PARAM = "url";
    public static final String FILE_PATH_PARAM = "file_path";
    public static final String RECEIVER_PARAM = "receiver";
    public static final String PROGRESS_PARAM = "progress";
    public static final String STATUS_PARAM = "status";
    public static final String ACTION_PARAM = "action";
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";
    public static final String CLAUSE_PARAM = "clause";
    /**
     * Result code sent with every message, whatever the status.
     */
    public static final int UPDATE_PROGRESS = 1984;

    /**
     * Shared by all instances and threads; setting it true ends the current download after its
     * next chunk, and a download that ends without an exception sets it back to false.
     */
    public static final AtomicBoolean stopFlag = new AtomicBoolean(false);

    public FileDownloadService(String name) {
        super(name);
    }
    
    public FileDownloadService() {
        this("FileDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same Bundle is reused for every message, so later sends still carry keys set
        // earlier; for example, a failure message keeps the last progress value.
        Bundle resultData = new Bundle();
        String sourceUrl = intent.getStringExtra(URL_PARAM);
        String destinationFilePath = intent.getStringExtra(FILE_PATH_PARAM);
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER_PARAM);
        try {
            URL url = new URL(sourceUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            
            // This is -1 when the server sends no Content-Length.
            int fileLength = connection.getContentLength();
            
            // Both are closed however the loop ends, and so is the connection with the input.
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = new FileOutputStream(destinationFilePath)) {
                byte data[] = new byte[1024];
                long total = 0;

                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Bytes so far over Content-Length, for example 512 of 2048 bytes gives 25. The
                    // multiply happens in long, so large files do not overflow int. Without a
                    // length (-1, as with chunked transfer) the progress stays 0.
                    int percentage = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                    resultData.putInt(PROGRESS_PARAM, percentage);
                    resultData.putString(STATUS_PARAM, DownloadState.DOWNLOADING.name());
                    receiver.send(UPDATE_PROGRESS, resultData);
                    output.write(data, 0, count);
                    // The flag is checked after the write, so the chunk just read stays in the
                    // file even when the download stops.
                    if (stopFlag.get()) {
                        break;
                    }
                }

                // Flushes before try-with-resources closes the stream.
                output.flush();
            }

            stopFlag.set(false);
        } catch (Exception error) {
            LogManager.logError(error, this.getClass().getSimpleName() + "::onHandleIntent", getApplicationContext());
            // On failure, the exception goes out under "clause" with DOWNLOAD_FAILED, the last
            // message.
            resultData.putString(STATUS_PARAM, DownloadState.DOWNLOAD_FAILED.name());
            resultData.putSerializable(CLAUSE_PARAM, error);
            receiver.send(UPDATE_PROGRESS, resultData);
            return;
        }
        // Reached when the download finishes or is stopped, with progress 100 and DOWNLOAD_DONE.
        resultData.putInt(PROGRESS_PARAM, 100);
        resultData.putString(STATUS_PARAM, DownloadState.DOWNLOAD_DONE.name());
        receiver.send(UPDATE_PROGRESS, resultData);
    }
}
