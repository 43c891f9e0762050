/*
 * Checks the settings screen and the app's download paths under Robolectric. HostDownloadManager
 * replaces the download manager's shadow for this class and remembers the last enqueued request,
 * which fetchMap, write and downloadRunning use to play the system's part. They read the map from
 * the request's address, write it to the request's destination and set its status and byte counts,
 * then wait for the map entry's summary to follow. tap clicks a preference by finding its position
 * in the screen's list. The FileDownloadService tests skip the screen: they start that service
 * directly with a ResultReceiver and inspect the reports it sends.
 */
package com.lanvoza.transport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.ListView;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.lanvoza.transport.R;
import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.background.FileDownloadService;
import com.lanvoza.transport.enums.DownloadState;
import com.lanvoza.transport.map.OfflineTileProvider;
import com.lanvoza.transport.models.meta.Header;
import com.lanvoza.transport.stub.StartApp;
import com.lanvoza.transport.stub.TransitData;
import com.lanvoza.transport.stub.TransitServer;
import com.lanvoza.transport.util.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsActivityTest.HostDownloadManager.class)
public class SettingsActivityTest {

    /**
     * The phone's download manager as far as Robolectric's lacks it: the total is unknown (-1)
     * until the download starts, and a removed download takes its file with it.
     */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        /**
         * Static so the test methods can reach the request; setUp resets it because static fields
         * outlive each test instance.
         */
        static DownloadManager.Request last;

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            // Overrides the size the base shadow keeps, so the app first sees -1, the size an
            // unstarted download reports.
            shadowOf(request).setTotalSize(-1);
            last = request;
            return id;
        }

        @Implementation
        protected int remove(long... ids) {
            for (long id : ids) {
                if (getRequest(id) != null) {
                    // The file is deleted before delegating, while the request can still be looked
                    // up by its id.
                    new File(shadowOf(getRequest(id)).getDestination().getPath()).delete();
                }
            }
            return super.remove(ids);
        }
    }

    private TransitServer server;
    private Application app;
    private SettingsActivity activity;
    private ShadowDownloadManager host;

    @Before
    public void setUp() {
        server = TestHost.fresh();
        app = RuntimeEnvironment.getApplication();
        HostDownloadManager.last = null;
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the work the activity posted while it was being set up.
        shadowOf(Looper.getMainLooper()).idle();
        host = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** A tap on the entry of the screen's list. */
    private void tap(String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compared by identity, since the adapter's items are the preference objects
            // themselves.
            if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
                // The view may be null here; the position is what selects the entry.
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    private String mapSummary() {
        CharSequence summary = activity.findPreference("map_download").getSummary();
        // A null summary stays null, so the awaits' equals calls are false until a summary is set.
        return summary == null ? null : summary.toString();
    }

    /** The host's side of a started download: the map file as the stand-in serves it. */
    private byte[] fetchMap() throws IOException {
        try (InputStream in = new URL(shadowOf(HostDownloadManager.last).getUri().toString()).openStream()) {
            // Reads the whole file from the request's address, giving the exact bytes the server
            // hands out.
            return in.readAllBytes();
        }
    }

    private void write(byte[] data, int length) throws IOException {
        // FileOutputStream truncates the file, so each call leaves exactly the first length bytes
        // on disk.
        try (FileOutputStream out = new FileOutputStream(shadowOf(HostDownloadManager.last).getDestination().getPath())) {
            out.write(data, 0, length);
        }
    }

    /** The host's download running with this much of the map written, until the entry shows it. */
    private void downloadRunning(byte[] map, int length) throws IOException {
        ShadowDownloadManager.ShadowRequest request = shadowOf(HostDownloadManager.last);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(map.length);
        request.setBytesSoFar(length);
        write(map, length);
        // The percentage uses integer division: half of a 1001-byte map is 500 bytes, shown as 500
        // * 100 / 1001 = 49.
        String progress = activity.getString(R.string.pref_map_progress, length * 100 / map.length);
        // Waits for the screen to read the running download and show its progress.
        TestHost.await(() -> progress.equals(mapSummary()));
    }

    @Test
    public void settingChangedOnScreenChangesWhatTheFeedShows() {
        assertTrue(User.getCurrentUser().showNews(app));

        // The news preference starts on, so this tap turns it off.
        tap("show_news");

        assertFalse(User.getCurrentUser().showNews(app));
        // Built after the change so the feed reads the new setting.
        MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean news = false, contacts = false;
        for (Object item : feed.getAdapter().getList()) {
            // Only Header rows carry titles; the |= keeps a title flagged once it is seen,
            // whatever headers come after it.
            if (item instanceof Header) {
                news |= ((Header) item).getTitle().equals("Новости");
                contacts |= ((Header) item).getTitle().equals("Контакты");
            }
        }
        assertTrue(contacts);
        assertFalse(news);
    }

    @Test
    public void mapDownloadedToTheEndIsUsedOffline() throws IOException {
        tap("map_download");
        // The download is enqueued after the click, so the test waits for the request to appear.
        TestHost.await(() -> host.getRequestCount() == 1);
        byte[] map = fetchMap();
        // Saved where the map is looked for, whatever the address ends in.
        assertTrue(shadowOf(HostDownloadManager.last).getDestination().getPath().endsWith("/tyumen_tiles"));

        downloadRunning(map, map.length / 2);

        // The whole map is written before success is reported, so the file is complete when the
        // app reads it.
        write(map, map.length);
        ShadowDownloadManager.ShadowRequest request = shadowOf(HostDownloadManager.last);
        request.setBytesSoFar(map.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        TestHost.await(() -> activity.getString(R.string.pref_map_loaded).equals(mapSummary()));

        // The whole file's size, in bytes, is what a map in use is checked against.
        assertEquals(map.length, User.getCurrentUser().getMapSize(app));
        TileProvider provider = User.getCurrentUser().getLayerType(app);
        assertTrue(provider instanceof OfflineTileProvider);
        // The first stop of the server's data is taken as a point the map must cover, so the tile
        // over it must exist.
        TransitData.Stop stop = server.data().stops.get(0);
        // The top zoom that the map allows offline on a single layer.
        int zoom = 17;
        // Standard Web Mercator tile column: a longitude of 65.5 at zoom 17 gives floor(245.5 /
        // 360 * 131072) = 89383.
        int x = (int) Math.floor((stop.lon + 180) / 360 * (1 << zoom));
        double lat = Math.toRadians(stop.lat);
        // Tile row from the latitude by the same projection, with rows counted from the north edge
        // of the map.
        int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << zoom));
        Tile tile = provider.getTile(x, y, zoom);
        assertNotEquals(TileProvider.NO_TILE, tile);
        // The tile must start with the first four bytes of the PNG file signature.
        assertTrue(Arrays.equals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(tile.data, 4)));

        // The map screens draw it from then on.
        MapActivity cityMap = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The map object is not ready right after setup, so the test waits for it.
        TestHost.await(() -> cityMap.getMap() != null);
        // The first tile overlay must draw from the offline provider.
        assertTrue(cityMap.getMap().getTileOverlays().get(0).getTileProvider() instanceof OfflineTileProvider);
    }

    @Test
    public void downloadRemovedInTheSystemsDownloadsShowsAsFailed() {
        tap("map_download");
        TestHost.await(() -> host.getRequestCount() == 1);

        // The user removes it in the phone's list of downloads.
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(shadowOf(HostDownloadManager.last).getId());

        // The shadow's remove also deletes the file, and the entry's summary must turn to failed.
        TestHost.await(() -> activity.getString(R.string.pref_map_failed).equals(mapSummary()));
    }

    /** What the app's file download service reports while it saves the address to the file. */
    private List<Bundle> download(String url, File file) throws InterruptedException {
        final List<Bundle> reports = new ArrayList<>();
        // With a null handler, each result is delivered on the thread that sends it.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Copied, so each kept report stays as it was when it was sent.
                reports.add(new Bundle(resultData));
            }
        };
        app.startService(new Intent(app, FileDownloadService.class).putExtra(FileDownloadService.URL_PARAM, url)
                .putExtra(FileDownloadService.FILE_PATH_PARAM, file.getPath()).putExtra(FileDownloadService.RECEIVER_PARAM, receiver));
        // The reports are read only after StartApp.runServices returns.
        StartApp.runServices();
        return reports;
    }

    @Test
    public void fileServedWithoutItsLengthDownloadsWithProgressNotBelowZero() throws InterruptedException {
        // Chunked transfer carries no Content-Length, so the service cannot know the total size in
        // advance.
        server.on("GET", "/files/chunked", call -> new TransitServer.Reply(200, "application/octet-stream", new byte[5000])
                .header("Transfer-Encoding", "chunked"));
        File file = new File(app.getFilesDir(), "chunked");

        List<Bundle> reports = download(server.origin() + "/files/chunked", file);

        assertEquals(5000, file.length());
        for (Bundle report : reports) {
            // Progress must stay at zero or above even without a known total.
            assertTrue(report.getInt(FileDownloadService.PROGRESS_PARAM) >= 0);
        }
        // The last report carries the final state.
        assertEquals(DownloadState.DOWNLOAD_DONE.name(), reports.get(reports.size() - 1).getString(FileDownloadService.STATUS_PARAM));
    }

    @Test
    public void fileDownloadThatFailsEndsAsFailed() throws InterruptedException {
        // This test sets up no handler for /files/missing.
        List<Bundle> reports = download(server.origin() + "/files/missing", new File(app.getFilesDir(), "missing"));

        assertEquals(DownloadState.DOWNLOAD_FAILED.name(), reports.get(reports.size() - 1).getString(FileDownloadService.STATUS_PARAM));
    }

    @Test
    public void stoppedDownloadLeavesNoMapInUse() throws IOException {
        tap("map_download");
        TestHost.await(() -> host.getRequestCount() == 1);
        byte[] map = fetchMap();
        downloadRunning(map, map.length / 3);

        // A second tap during a download stops it: the request is removed and the summary reads
        // stopped.
        tap("map_download");

        assertEquals(0, host.getRequestCount());
        assertEquals(activity.getString(R.string.pref_map_stopped), mapSummary());
        // The downloader's polls after the stop read nothing of the removed download.
        long stopped = System.currentTimeMillis();
        // Waits 1200 ms of wall time so that polls made after the stop have had time to run.
        TestHost.await(() -> System.currentTimeMillis() > stopped + 1200);
        // A partly written file must not be taken as the offline map.
        assertFalse(User.getCurrentUser().getLayerType(app) instanceof OfflineTileProvider);

        // A new download shows its progress at once, not the old status.
        tap("map_download");
        TestHost.await(() -> host.getRequestCount() == 1);
        // Progress 0 is expected as soon as the request appears.
        assertEquals(activity.getString(R.string.pref_map_progress, 0), mapSummary());
        // Stops this download as well before the test ends.
        tap("map_download");
    }
}
