/*
 * Takes a downloaded, gzip-compressed payload for one sync task and writes the parsed objects to
 * the local database on the IntentService worker thread. The payload comes from the "response"
 * extra or, when that is absent, from a private file named after the task, and the "task" extra
 * then picks one of seven cases. Five cases register a DefaultLoader as the listener of a parser
 * and pass the collected objects to the matching TransportDBHelper save method; news and terminals
 * are mapped with Gson instead. Each save gets a Revision built from the ETag and revision extras,
 * and any exception is logged instead of thrown.
 */
package com.lanvoza.transport.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.data.parsers.CarsParser;
import com.lanvoza.transport.data.parsers.CheckpointsParser;
import com.lanvoza.transport.data.parsers.DateTimeParser;
import com.lanvoza.transport.data.parsers.RouteCheckpointsParser;
import com.lanvoza.transport.data.parsers.RouteSequencesParser;
import com.lanvoza.transport.data.parsers.RoutesParser;
import com.lanvoza.transport.loaders.DefaultLoader;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.NewsEntry;
import com.lanvoza.transport.models.Task;
import com.lanvoza.transport.models.Terminal;
import com.lanvoza.transport.models.meta.Revision;
import com.lanvoza.transport.util.Gzip;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * IntentService handles intents one at a time on a single worker thread, so two saves never run at
 * once in this service.
 */
public class DatabaseWriterService extends IntentService {

    public DatabaseWriterService(String name) {
        super(name);
    }

    /**
     * The system uses this no-argument constructor when it creates the service from the manifest.
     */
    public DatabaseWriterService() {
        super("DatabaseWriterService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, which alone is lowered to background priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            // An intent with no extras leaves bundle null, and the exception that follows is
            // logged by the outer catch.
            Bundle bundle = intent.getExtras();

            // With no "response" bytes in the extras, the payload is read from the private file
            // of this task, "sequences" and the task number, instead. A missing file leaves
            // response null.
            byte[] response = bundle.getByteArray("response");
            if (response == null) {
                FileInputStream inputStream = null;
                try {
                    inputStream = openFileInput("sequences" + bundle.getInt("task"));
                    response = new byte[inputStream.available()];
                    inputStream.read(response);
                } catch (IOException ignored) {
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            // getInt gives 0 when the "task" extra is missing.
            int task = bundle.getInt("task");

            // If neither source gave a payload, nothing is saved and nothing is logged.
            if (response != null) {
                // The payload is decompressed to a string before any parsing, so every case reads
                // text.
                String answer = Gzip.decompress(response);
                String hash = bundle.getString("ETag");
                // The revision holds the ETag as its hash, the current time and the revision
                // string, and whichever save runs receives it.
                Revision recognizedRevision = new Revision(hash, DateTime.now(), bundle.getString("revision"));

                // A task number that matches no case drops the payload without a log entry.
                switch (task) {
                    case Task.TASK_SAVE_ROUTES: {
                        RoutesParser parser = new RoutesParser(getApplicationContext());
                        // The loader is registered before startParse, and its objects are read
                        // only after parsing has returned.
                        DefaultLoader loader = new DefaultLoader<>();
                        parser.addParserListener(loader);
                        parser.startParse(answer);
                        TransportDBHelper.getInstance(getApplicationContext()).saveRoutes(loader.getObjects(), recognizedRevision);
                        break;
                    }
                    case Task.TASK_SAVE_CHECKPOINTS: {
                        CheckpointsParser parser = new CheckpointsParser(getApplicationContext());
                        DefaultLoader loader = new DefaultLoader<>();
                        parser.addParserListener(loader);
                        parser.startParse(answer);
                        TransportDBHelper.getInstance(getApplicationContext()).saveCheckpoints(loader.getObjects(), recognizedRevision);
                        break;
                    }
                    case Task.TASK_SAVE_ROUTE_SEQUENCES: {
                        RouteSequencesParser parser = new RouteSequencesParser(getApplicationContext());
                        DefaultLoader loader = new DefaultLoader<>();
                        parser.addParserListener(loader);
                        parser.startParse(answer);
                        TransportDBHelper.getInstance(getApplicationContext()).saveRouteSequences(loader.getObjects(), recognizedRevision);
                        break;
                    }
                    case Task.TASK_SAVE_CARS: {
                        CarsParser parser = new CarsParser(getApplicationContext());
                        DefaultLoader loader = new DefaultLoader<>();
                        parser.addParserListener(loader);
                        parser.startParse(answer);
                        TransportDBHelper.getInstance(getApplicationContext()).saveCars(loader.getObjects(), recognizedRevision);
                        break;
                    }
                    case Task.TASK_SAVE_ROUTE_CHECKPOINTS: {
                        RouteCheckpointsParser parser = new RouteCheckpointsParser(getApplicationContext());
                        DefaultLoader loader = new DefaultLoader<>();
                        parser.addParserListener(loader);
                        parser.startParse(answer);
                        TransportDBHelper.getInstance(getApplicationContext()).saveRouteCheckpoints(loader.getObjects(), recognizedRevision);
                        break;
                    }
                    case Task.TASK_SAVE_NEWS: {
                        // News timestamps are read through DateTimeParser with a pattern that ends
                        // in a zone offset, and the list sits under the "objects" key of the
                        // top-level JSON object.
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(DateTime.class, new DateTimeParser(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")))
                                .create();
                        JsonObject newsJson = gson.fromJson(answer, JsonObject.class);
                        NewsEntry[] newsEnities = gson.fromJson(newsJson.get("objects"), NewsEntry[].class);
                        TransportDBHelper.getInstance(getApplicationContext()).saveNewsEntries(Arrays.asList(newsEnities), recognizedRevision);
                        break;
                    }
                    case Task.TASK_SAVE_TERMINALS: {
                        Gson gson = new Gson();
                        // Terminals arrive as a bare JSON array, so there is no wrapper object to
                        // unwrap.
                        Terminal[] terminals = gson.fromJson(answer, Terminal[].class);
                        TransportDBHelper.getInstance(getApplicationContext()).saveTerminals(Arrays.asList(terminals), recognizedRevision);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged, and the service sends no result back to the caller.
            LogManager.logError(e, "onHandleIntent", getApplicationContext());
        }
    }
}
