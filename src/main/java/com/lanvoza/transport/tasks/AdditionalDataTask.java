/*
 * Runs DataDistributor.loadTrafficlightShutdowns on a background thread with the context given at
 * construction. It returns no result, and onPostExecute only passes through to AsyncTask's own.
 */
package com.lanvoza.transport.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvoza.transport.data.DataDistributor;

/**
 * Фоновая загрузка отключений светофоров
 */
public abstract class AdditionalDataTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public AdditionalDataTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... unused) {
        DataDistributor.loadTrafficlightShutdowns(context);

        return null;
    }

    @Override
    protected void onPostExecute(Void s) {
        super.onPostExecute(s);
    }

}
