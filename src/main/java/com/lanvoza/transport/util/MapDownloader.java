/*
 * Process-wide singleton that downloads a map file and polls its progress for one listener.
 * startDownload records the local map info, starts a FileDownloadOperation and calls refresh. Each
 * refresh reports progress changes and the current state and stores the map info in
 * NonUserSettings; while the state is neither done nor failed, it schedules a timer whose task
 * posts to a main-thread handler, which calls refresh again. Polling thus repeats every 500 ms
 * until the download ends or stopDownload cancels it.
 */
package com.lanvoza.transport.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvoza.transport.R;
import com.lanvoza.transport.enums.DownloadState;
import com.lanvoza.transport.interfaces.IFileDownloader;
import com.lanvoza.transport.listeners.MapDownloadListener;
import com.lanvoza.transport.models.meta.MapInfoLocal;
import com.lanvoza.transport.models.meta.MapInfoRemote;
import com.lanvoza.transport.preferences.NonUserSettings;

import java.util.Timer;
import java.util.TimerTask;

public class MapDownloader
{
    /**
     * Delay before the first tick and the period between ticks of the refresh timer.
     */
    private static final int REFRESH_RATE_MSECS = 500;
    private static MapDownloader instance;
    private MapDownloadListener listener_;
    private IFileDownloader     downloader_;
    /**
     * Last progress sent to the listener, so only changes are reported.
     */
    private int                 lastProgress_ = 0;
    private Timer               refreshTimer  = new Timer();
    /**
     * Last state read by refresh or set by stopDownload; getState reads it.
     */
    private DownloadState       lastState_    = DownloadState.DUNNO;
    private MapInfoLocal        resultMap_;
    private Handler             refreshHandler;

    private MapDownloader()
    {
    }

    public static MapDownloader getInstance()
    {
        if (instance == null)
            instance = new MapDownloader();
        return instance;
    }

    /**
     * Refreshes at once, so a listener attached mid-download gets the current progress and state
     * and polling restarts. Returns this for chaining.
     */
    public MapDownloader setListener(MapDownloadListener listener, Context context)
    {
        this.listener_ = listener;
        refresh(context);
        return this;
    }

    /**
     * lastState_ and any running timer are kept; the next timer tick then stops polling, since
     * refresh does nothing without a downloader.
     */
    public void reset()
    {
        lastProgress_ = 0;
        resultMap_ = null;
        downloader_ = null;
    }

    public void startDownload(MapInfoRemote map, Context context)
    {
        final String title = context.getResources().getString(R.string.download_layer_title);
        String description = context.getResources().getString(R.string.base_layer);
        // The local path is the app's external files directory plus the same file name passed to
        // the download, so the stored info points at the downloaded file.
        resultMap_ = new MapInfoLocal(map.getMapType(), context.getExternalFilesDir(null) + "/tyumen_tiles", map.getVersion(), map.getSizeMB());
        downloader_ = new FileDownloadOperation(map.getPath(), "tyumen_tiles", title, description, context);
        downloader_.start();

        if (listener_ != null)
            listener_.onStateChanged(DownloadState.DOWNLOAD_STARTED);

        refresh(context);
    }

    public void stopDownload()
    {
        // Calling before startDownload, or after reset, throws IllegalStateException.
        if (downloader_ == null)
            throw new IllegalStateException("Download is not started!");

        // Stopping the timer first ends the scheduled polling before the job is removed.
        killTimer();
        downloader_.cancel();

        lastState_ = DownloadState.DO_NOTHING;
        if (listener_ != null)
            listener_.onStateChanged(DownloadState.DOWNLOAD_STOP);
    }

    /**
     * A cancelled Timer can't be reused, so the field is nulled and updateTimer makes a new one.
     */
    private void killTimer()
    {
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    private void updateTimer(final Context context)
    {
        killTimer();
        refreshTimer = new Timer();
        // scheduleAtFixedRate would fire every 500 ms, but each tick's refresh kills this timer
        // and, if still needed, starts a fresh one.
        refreshTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // The message code is not read; any message to the handler triggers refresh.
                getRefreshHandler(context).sendEmptyMessage(42);
            }
        }, REFRESH_RATE_MSECS, REFRESH_RATE_MSECS);
    }

    private void refresh(Context context)
    {
        // Killing first keeps at most one timer alive, whichever path called refresh.
        killTimer();
        if (listener_ != null && downloader_ != null)
        {
            int progress = downloader_.getProgress();
            if (lastProgress_ != progress)
            {
                listener_.onDownloadProgressChange(progress);
                lastProgress_ = progress;
            }
            lastState_ = downloader_.getState();
            listener_.onStateChanged(lastState_);
            // Done and failed are final, so polling stops there.
            if (lastState_ != DownloadState.DOWNLOAD_DONE && lastState_ != DownloadState.DOWNLOAD_FAILED)
                updateTimer(context);

            // Saved on every refresh while a download is tracked, not only when it finishes.
            NonUserSettings.setMapInfo(resultMap_, context);
        }
    }

    /**
     * Done and failed are returned once: the call then resets lastState_ to DO_NOTHING, so a
     * second call gives DO_NOTHING.
     */
    public DownloadState getState()
    {
        DownloadState result = lastState_;
        if (lastState_ == DownloadState.DOWNLOAD_DONE || lastState_ == DownloadState.DOWNLOAD_FAILED)
        {
            lastState_ = DownloadState.DO_NOTHING;
        }
        return result;
    }

    public Handler getRefreshHandler(final Context context)
    {
        // The handler runs on the main thread, whichever thread calls this method first (the
        // timer's has no looper), and it keeps the context from that first call.
        if (refreshHandler == null)
        {
            refreshHandler = new Handler(Looper.getMainLooper(), new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    refresh(context);
                    return true;
                }
            });
        }
        return refreshHandler;
    }
}
