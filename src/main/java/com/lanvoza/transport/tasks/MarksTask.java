/*
 * Fetches vehicle marks for one route through RegistrationController, decrypts the body with
 * aesCbcDecrypt and reads it as a Mark array. On success it asks DataDistributor for the cars of
 * all car ids in the marks and then returns the marks. Otherwise it reacts to the status. An
 * unreadable decrypted body, a missing reply or status 440 refreshes the IV, and 401 registers the
 * client again. The subclass then gets null.
 */
package com.lanvoza.transport.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lanvoza.transport.cipher.RegistrationController;
import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.exceptions.CipherException;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.Mark;
import com.lanvoza.transport.models.Route;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * Запрос меток транспорта на маршруте; при ошибке ответа обновляет IV
 */
public abstract class MarksTask extends AsyncTask<Void, Void, Mark[]> {

    private Route route;
    private Context context;

    protected MarksTask(Route route, Context context) {
        this.route = route;
        this.context = context;
    }

    @Override
    protected Mark[] doInBackground(Void... params) {
        try {
            Response response = RegistrationController.getMarks(route, context);
            if (response != null) {
                // Only a 200 is read, which closes its body; any other reply is closed here.
                if (response.code() != 200) {
                    response.close();
                }
                // The status can still be read after close, since closing only releases the body.
                switch (response.code()) {
                    case 200:
                        try {
                            String responseString = RegistrationController.aesCbcDecrypt(response.body().string(), context);
                            try {
                                Gson gson = new Gson();
                                // Gson returns null for an empty decrypted string; then no car
                                // lookup happens and control falls to the IV refresh below.
                                Mark[] marks = gson.fromJson(responseString, Mark[].class);
                                List<Integer> ids = new ArrayList<>();
                                if (marks != null) {
                                    for (Mark m : marks) {
                                        ids.add(m.getCarID());
                                    }
                                    // Car ids are passed in the order of the marks, duplicates
                                    // included, and the marks are returned only after this call
                                    // finishes.
                                    DataDistributor.getCars(ids, context);
                                    return marks;
                                }
                            } catch (JsonSyntaxException | IllegalStateException | NumberFormatException e) {
                                LogManager.logError(e, "MarksTask::doInBackground", context);
                            }
                        } catch (IOException e) {
                            // An I/O failure while reading the body is only logged; break skips
                            // the IV refresh.
                            LogManager.logError(e, "MarksTask::doInBackground", context);
                            break;
                        }
                        // ответ не разобран — обновить IV
                        RegistrationController.updateIV(true, context);
                        break;
                    case 401:
                        // A 401 triggers a new registration and gives no marks for this run.
                        RegistrationController.getInstance().register(context);
                        break;
                    case 440:
                        RegistrationController.updateIV(true, context);
                        break;
                    // Any other status, such as 500, is ignored and yields null.
                    default:
                        break;
                }
            } else {
                // A null response is handled like a failed exchange and refreshes the IV.
                RegistrationController.updateIV(true, context);
            }
        } catch (CipherException e) {
            LogManager.logError(e, "RouteCheckpointActivity::onCreate", context);
        }
        return null;
    }

    @Override
    protected abstract void onPostExecute(Mark[] result);
}
