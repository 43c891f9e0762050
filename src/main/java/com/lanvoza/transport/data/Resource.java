/*
 * Describes each remote data set the app syncs: a model class, a dated endpoint URL, a save task
 * code and an optional Gson with its own date parsing. A caller first calls load, which fetches
 * the response using the revision stored under the model's simple name. It then calls save, which
 * hands a successful body to DatabaseWriterService through an Intent. The response field carries
 * state from load to save, and the static FILE_SEQ holds the path of the last large body written
 * to disk. The updated flags and merge let a resource run a merge controller when it or one of its
 * dependencies changed.
 */
package com.lanvoza.transport.data;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.background.DatabaseWriterService;
import com.lanvoza.transport.data.parsers.DateTimeParser;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.Car;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.NewsEntry;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.RouteCheckpoint;
import com.lanvoza.transport.models.RouteSequence;
import com.lanvoza.transport.models.Task;
import com.lanvoza.transport.models.Terminal;
import com.lanvoza.transport.models.meta.Revision;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class Resource {
    public static final String REVISION = "revision";
    public static final String RESPONSE = "response";
    public static final String TASK = "task";
    /**
     * Shared by all instances: each save of a large body replaces it with the file for that
     * resource's task, so it only ever names the most recent one.
     */
    static File FILE_SEQ = null;
    public final Class type;
    /**
     * Read by merge on this resource and on any resource that lists it as a dependency; this
     * resource's own merge clears it afterwards.
     */
    public boolean updated = false;
    private final MergeController mergeController;
    private final int task;
    private final Resource[] dependencies;

    private static final String HOST = "https://api.transport-service.example/";

    private static final String API_URL = HOST + "api/v5/";
    /**
     * News takes no date, only a limit of 15 entries.
     */
    private static String getNewsUrl() { return API_URL + "news/" + "?limit=15"; }
    private static final String getTerminalsUrl() {
        return API_URL + "terminals/";
    }
    /**
     * Date-dependent URLs format AppConstants.getDate() as yyyy-MM-dd when the factory method
     * runs, so a Resource keeps the date it was built with.
     */
    private static String getCheckpointUrl() {
        return API_URL + "checkpoint/" + "?date=" + AppConstants.getDate().toString("yyyy-MM-dd");
    }
    private static final int API_VERSION = 5;

    private static final String API_URL2 = HOST + "api/v6/";
    private static final int API_VERSION2 = 6;
    /**
     * Sequences and routes come from the v6 path; every other endpoint here uses v5.
     */
    private static String getSequenceUrl() {
        return API_URL2 + "sequence/" + "?date=" + AppConstants.getDate().toString("yyyy-MM-dd");
    }
    private static String getCarUrl() {
        return API_URL + "car/" + "?date=" + AppConstants.getDate().toString("yyyy-MM-dd");
    }
    private static String getRouteCheckpointsUrl() {
        return API_URL + "routecheckpoint/" + "?date=" + AppConstants.getDate().toString("yyyy-MM-dd");
    }
    private static String getRouteUrl() {
        return API_URL2 + "route/" + "?date=" + AppConstants.getDate().toString("yyyy-MM-dd");
    }
    private final Gson gson;
    private static final Gson gsonStatic = new Gson();
    public static final String ETAG = "ETag";
    private static final String IF_NONE_MATCH = "If-None-Match";
    private final String url;
    /**
     * Set by load and read by save; it stays null until load has run.
     */
    private Response response;

    private Resource(Class type, String url, MergeController mergeController, int task, Resource[] dependencies,
                     Gson gson) {
        this.type = type;
        this.url = url;
        this.mergeController = mergeController;
        this.task = task;
        this.dependencies = dependencies;
        this.gson = gson;
    }

    public static Resource getCheckpointsResource() {
        return new Resource(Checkpoint.class, getCheckpointUrl(), null, Task.TASK_SAVE_CHECKPOINTS,
                null, null);
    }

    public static Resource getSequencesResource() {
        return new Resource(RouteSequence.class, getSequenceUrl(), null, Task.TASK_SAVE_ROUTE_SEQUENCES,
                null, null);
    }

    public static Resource getRoutesResource() {
        return new Resource(Route.class, getRouteUrl(), null, Task.TASK_SAVE_ROUTES,
                null, null);
    }

    public static Resource getRouteCheckpointsResource() {
        return new Resource(RouteCheckpoint.class, getRouteCheckpointsUrl(), null, Task.TASK_SAVE_ROUTE_CHECKPOINTS,
                null, null);
    }

    public static Resource getCarsResource() {
        return new Resource(Car.class, getCarUrl(), null, Task.TASK_SAVE_CARS,
                null, null);
    }

    /**
     * News is the only resource with its own Gson, which registers a DateTime parser for
     * timestamps in the yyyy-MM-dd HH:mm:ssZ pattern; the others fall back to the shared default
     * in getGson.
     */
    public static Resource getNewsResource() {
            return new Resource(NewsEntry.class, getNewsUrl(), null, Task.TASK_SAVE_NEWS,
                    null,
                    new GsonBuilder()
                    .registerTypeAdapter(DateTime.class, new DateTimeParser(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")))
                    .create());
    }

    public static Resource getTerminalsResource() {
        return new Resource(Terminal.class, getTerminalsUrl(), null, Task.TASK_SAVE_TERMINALS,
                null, null);
    }

    /**
     * The stored revision is looked up by the model's simple name, e.g. Route for Route.class, and
     * PublicApiLoader uses it for the fetch; the result replaces any earlier response.
     */
    public void load(Context context) {
        Revision revision = TransportDBHelper.getInstance(context)
                .getRevision(type.getSimpleName());

        response = PublicApiLoader.getGzippedResponseFromURL(url, revision, context);
    }

    /**
     * Runs the merge controller only when one exists and this resource or a non-null dependency
     * has its updated flag set; this resource's flag is cleared either way, and the dependencies'
     * flags are left as they are.
     */
    public void merge() {
        boolean dependencyUpdated = false;
        if (dependencies != null) {
            for (Resource res : dependencies) {
                if (res != null && res.updated) {
                    dependencyUpdated = true;
                    break;
                }
            }
        }
        if (mergeController != null && (dependencyUpdated || this.updated))
            mergeController.merge();
        updated = false;
    }

    public void save(Context context) {
        // Only a 200 that is not a redirect is forwarded; any other non-null response is closed
        // without its body being read.
        if (response != null && response.code() == 200 && !response.isRedirect()) {
            try {
                Intent intent = new Intent(context, DatabaseWriterService.class);
                // The whole body is read into memory before the size check; an IOException while
                // reading it, or while closing the file below, ends in the outer catch and is
                // logged.
                byte[] responseData = response.body().bytes().clone();
                // large payloads are passed to the service through a file of their task instead
                // of the intent; if the file can't be written, the service is not started
                if (responseData.length >= 500000) {
                    FileOutputStream outputStream = null;
                    try {
                        // For a 600000-byte body the data goes to the file sequences plus the task
                        // code in the app's private files directory; a 499999-byte body instead
                        // goes into the extra as the array itself.
                        FILE_SEQ = new File(context.getFilesDir(), "sequences" + task);
                        outputStream = context.openFileOutput("sequences" + task, Context.MODE_PRIVATE);
                        outputStream.write(responseData);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        if (outputStream != null)
                            outputStream.close();
                    }
                    // So the RESPONSE extra is a String path in this branch and a byte array in
                    // the other.
                    intent.putExtra(RESPONSE, FILE_SEQ.getPath());
                } else {
                    intent.putExtra(RESPONSE, responseData);
                }

                intent.putExtra(TASK, task);
                // A missing ETag header is sent as an empty string rather than left out.
                intent.putExtra(ETAG, response.header(ETAG,""));
                // The simple name is the same key that load uses to look up the revision.
                intent.putExtra(REVISION, type.getSimpleName());
                context.startService(intent);
            } catch (IOException e) {
                LogManager.logError(e, "Resource::save", context);
            }
        } else if (response != null) {
            response.close();
        }
    }

    public Gson getGson() {
        // Resources built without their own Gson share one default instance.
        return gson != null ? gson : gsonStatic;
    }

    /**
     * Supplied through a subclass; every factory method here passes null, so merge does nothing
     * for these resources.
     */
    abstract static class MergeController {
        public abstract void merge();
    }
}
