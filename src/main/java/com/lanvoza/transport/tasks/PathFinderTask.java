/*
 * Computes candidate paths between two Geocode points with PathFinder.get on a background thread
 * and passes the list to the subclass's onPostExecute. onPreExecute adds nothing to AsyncTask's
 * own.
 */
package com.lanvoza.transport.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvoza.transport.models.interfaces.Geocode;
import com.lanvoza.transport.models.routeFinder.Path;
import com.lanvoza.transport.models.routeFinder.PathFinder;

import java.util.List;

/**
 * Поиск путей между двумя точками
 */
public abstract class PathFinderTask extends AsyncTask<Void, Void, List<Path>> {

    private Geocode start;
    private Geocode end;
    private Context context;

    protected PathFinderTask(Geocode start, Geocode end, Context context) {
        this.start = start;
        this.end = end;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<Path> doInBackground(Void... params) {
        // Whatever PathFinder.get returns, null included, goes to onPostExecute unchanged.
        return PathFinder.get(start, end, context);
    }

    @Override
    protected abstract void onPostExecute(List<Path> paths);
}
