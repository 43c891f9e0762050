/*
 * Asks PublicApiLoader for the place nearest a coordinate on a background thread. It builds one
 * GeocodeObject from the reply's house_name, street, place and city fields and keeps the queried
 * coordinate as its location. The subclass gets that object or null in onPostExecute.
 */
package com.lanvoza.transport.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.lanvoza.transport.data.PublicApiLoader;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.GeocodeObject;

import java.io.IOException;

import okhttp3.Response;

/**
 * Запрос ближайшего места по координатам
 */
public abstract class ReverseGeocodeRequest extends AsyncTask<Void, Void, GeocodeObject> {

    private final LatLng coordinate;
    private Context context;

    protected ReverseGeocodeRequest(LatLng coordinate, Context context) {
        this.coordinate = coordinate;
        this.context = context;
    }

    @Override
    protected GeocodeObject doInBackground(Void... params) {
        // A null coordinate returns null without any request.
        if (coordinate != null) {
            Response response = PublicApiLoader.getReverseGeocode(coordinate, context);
            if (response != null && response.code() == 200) {
                try {
                    return parse(response.body().string());
                } catch (IOException | JsonSyntaxException | NullPointerException e) {
                    LogManager.logError(e, "ReverseGeocodeRequest::doInBackground", context);
                    return null;
                }
            }
            // Replies other than 200 are closed unread; a 200 reply's body is closed by reading
            // it.
            if (response != null) {
                response.close();
            }
        }
        return null;
    }

    private GeocodeObject parse(String response) {
        Gson gson = new Gson();
        JsonObject root = gson.fromJson(response, JsonObject.class);
        JsonElement house_name;
        JsonElement street;
        JsonElement place;
        JsonElement city;

        String name;
        String description;

        house_name        = root.get("house_name");
        street            = root.get("street");
        place             = root.get("place");
        city              = root.get("city");


       // The name comes first from street plus house, then place, then street alone, then a fixed
       // unknown-address text; street Main with house_name 12 gives Main 12.
       if      (house_name != null && street != null               ){

           name = street.getAsString() + " " + house_name.getAsString();

       }else if(place!=null)
       {
           name = place.getAsString();

       }else if(street!=null)
       {
           name = street.getAsString();
       }else
       {
           name = "Адрес неизвестен";
       }


        // A street-and-city description needs all three of place, street and city; otherwise it is
        // the city alone, or else null. So street, house_name and city without place give only the
        // city.
        if      (place!=null&&street!=null&&city!=null      ){

            description = street.getAsString() + ", " + city.getAsString();

        }else if(city!=null                                 ){

            description = city.getAsString();

        }else
        {
            description = null;
        }



        return new GeocodeObject(name, description, coordinate);
    }

    @Override
    protected abstract void onPostExecute(GeocodeObject geocodeObject);
}
