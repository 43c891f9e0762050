/*
 * Looks a place up by free text through PublicApiLoader.getGeocode on a background thread. It
 * turns the JSON reply into a list of GeocodeObject, each with a name, a Russian category label
 * and a LatLng. doInBackground handles the HTTP reply and errors, parse handles the JSON shape,
 * and the subclass receives the list or null in onPostExecute.
 */
package com.lanvoza.transport.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.lanvoza.transport.data.PublicApiLoader;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.GeocodeObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * Поиск места по имени
 */
public abstract class GeocodeRequest extends AsyncTask<Void, Void, List<GeocodeObject>> {

    /**
     * One Gson instance is shared by all requests and is only used here to read JSON into trees.
     */
    private static Gson gson = new Gson();

    private String query;
    private Context context;

    protected GeocodeRequest(String query, Context context) {
        this.query = query;
        this.context = context;
    }

    @Override
    protected List<GeocodeObject> doInBackground(Void... ignored) {
        try {
            Response response = PublicApiLoader.getGeocode(query, context);
            // Only a 200 reply is parsed. A null reply, another status or any caught exception
            // ends in null, which the caller cannot tell apart from an answer without an objects
            // array.
            if (response != null && response.code() == 200) {
                // The body is read once here; a body that is not JSON, or an entry without one of
                // its fields, gives a null list as well.
                return parse(response.body().string());
            }
            // A reply that was not read must be closed here to release its connection.
            if (response != null) {
                response.close();
            }
        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            LogManager.logError(e, "GeocodeObject::doInBackground", context);
        }
        return null;
    }

    private List<GeocodeObject> parse(String response) {
        JsonObject root = gson.fromJson(response, JsonObject.class);
        JsonArray array = root.getAsJsonArray("objects");
        // An objects array that is present but empty gives an empty list, not null.
        if (array != null) {
            List<GeocodeObject> result = new ArrayList<>();
            for (JsonElement element : array) {
                JsonObject object = element.getAsJsonObject();
                if (object != null) {
                    // Every element must have address, type, lat and lon; a missing field fails
                    // the whole answer instead of skipping the entry.
                    String name = object.get("address").getAsString();
                    String description;
                    String type = object.get("type").getAsString();
                    // Only three type values get a label, for example highway gives Улица; any
                    // other type keeps the entry with a null description.
                    switch (type) {
                        case "building":
                            description = "Здание";
                            break;
                        case "highway":
                            description = "Улица";
                            break;
                        case "railway":
                            description = "Железная дорога";
                            break;
                        default:
                            description = null;
                            break;
                    }
                    double lat = object.get("lat").getAsDouble();
                    double lng = object.get("lon").getAsDouble();
                    // The JSON field lon becomes the longitude of the LatLng.
                    LatLng location = new LatLng(lat, lng);
                    result.add(new GeocodeObject(name, description, location));
                }
            }
            return result;
        }
        return null;
    }

    @Override
    protected abstract void onPostExecute(List<GeocodeObject> geocodeObjects);
}
