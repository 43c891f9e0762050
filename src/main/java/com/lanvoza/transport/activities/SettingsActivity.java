package com.lanvoza.transport.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lanvoza.transport.R;
import com.lanvoza.transport.data.PublicApiLoader;
import com.lanvoza.transport.enums.DownloadState;
import com.lanvoza.transport.enums.MapType;
import com.lanvoza.transport.listeners.MapDownloadListener;
import com.lanvoza.transport.models.meta.MapInfo;
import com.lanvoza.transport.models.meta.MapInfoRemote;
import com.lanvoza.transport.models.meta.MapMeta;
import com.lanvoza.transport.preferences.Buffer;
import com.lanvoza.transport.util.FileUtils;
import com.lanvoza.transport.util.MapDownloader;
import com.lanvoza.transport.util.User;

/**
 * The user's settings (res/xml/preferences.xml) and the offline map: a tap on the map entry asks
 * the map info and downloads the file, with the progress in the entry's summary; a second tap
 * stops it. The map's size waits in the Buffer until the download is done.
 */
public class SettingsActivity extends PreferenceActivity implements MapDownloadListener {

    private Preference mapPreference;
    private boolean downloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        mapPreference = findPreference("map_download");
        mapPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A second tap while a download runs stops it, and the downloader is reset for the
                // next one.
                if (downloading) {
                    MapDownloader.getInstance().stopDownload();
                    MapDownloader.getInstance().reset();
                } else {
                    // Disabled until MapInfoTask ends, so repeated taps cannot start several info
                    // requests.
                    preference.setEnabled(false);
                    new MapInfoTask().execute();
                }
                return true;
            }
        });
        // The downloader polls through its handler on the main thread.
        MapDownloader.getInstance().getRefreshHandler(getApplicationContext());
        // Set here and cleared in onDestroy, so the downloader stops calling a destroyed screen.
        MapDownloader.getInstance().setListener(this, getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        MapDownloader.getInstance().setListener(null, getApplicationContext());
        super.onDestroy();
    }

    @Override
    public void onStateChanged(DownloadState state) {
        switch (state) {
            case DOWNLOAD_DONE:
                downloading = false;
                // 0 means that no size is buffered, e.g. this download was reported done before.
                if (Buffer.getMapSize(this) > 0) {
                    User.getCurrentUser().setMapSize(Buffer.getMapSize(this), this);
                    Buffer.flushMapSize(this);
                }
                mapPreference.setSummary(R.string.pref_map_loaded);
                break;
            case DOWNLOAD_FAILED:
            case DOWNLOAD_STOP:
                downloading = false;
                // A stopped or failed download drops the buffered size, so the user's map size is
                // set only after a download completes.
                Buffer.flushMapSize(this);
                mapPreference.setSummary(state == DownloadState.DOWNLOAD_STOP ? R.string.pref_map_stopped : R.string.pref_map_failed);
                break;
            case DOWNLOAD_STARTED:
                downloading = true;
                mapPreference.setSummary(getString(R.string.pref_map_progress, 0));
                break;
            // Any other state counts as a running download, so the next tap stops it.
            default:
                downloading = true;
        }
    }

    @Override
    public void onDownloadProgressChange(int progress) {
        mapPreference.setSummary(getString(R.string.pref_map_progress, progress));
    }

    /**
     * Asks the server which map is current, then starts its download.
     */
    private class MapInfoTask extends AsyncTask<Void, Void, MapMeta> {
        @Override
        protected MapMeta doInBackground(Void... params) {
            return PublicApiLoader.getMapInfo(getApplicationContext());
        }

        @Override
        protected void onPostExecute(MapMeta meta) {
            // Re-enabled before the result is checked, so the entry can be tapped again after a
            // failure.
            mapPreference.setEnabled(true);
            if (meta == null) {
                // A missing map info is reported like a failed download.
                onStateChanged(DownloadState.DOWNLOAD_FAILED);
                return;
            }
            Buffer.setMapMeta(meta, getApplicationContext());
            // The download manager does not overwrite a file: the old map goes first.
            FileUtils.deleteFileIfExist(getExternalFilesDir(null) + "/tyumen_tiles");
            // Dividing by 1024 * 1024 turns bytes into whole megabytes, rounded down: 5,500,000
            // gives 5. A missing publication date passes null.
            MapDownloader.getInstance().startDownload(new MapInfoRemote(MapType.MBTILES, meta.getUrl(),
                    MapInfo.MAP_VERSION_UNKNOWN, meta.getSize() / (1024 * 1024),
                    meta.getPubDate() != null ? meta.getPubDate().toGregorianCalendar() : null), getApplicationContext());
        }
    }
}
