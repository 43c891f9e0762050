package com.lanvoza.transport.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvoza.transport.util.Device;

/**
 * Проверяет, включён ли доступ к сети
 * на данном устройстве и возвращает true при наличии подключения
 */
public abstract class CheckConnectionTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;

    public CheckConnectionTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Both checks must pass: web access allowed, and some connection state other than
        // NO_CONNECTION.
        return Device.getCurrentDevice().isWebAccessEnabled(context)
                && Device.getCurrentDevice().getConnectionState(context) != Device.ConnectionState.NO_CONNECTION;
    }

    @Override
    protected abstract void onPostExecute(Boolean result);
}
