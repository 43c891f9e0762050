/*
 * Builds HTTP requests for the transit backend and executes them synchronously on one shared
 * OkHttpClient. Endpoint methods compose query strings from the selected date, ids, coordinates or
 * user settings. They then pass through getResponseFromURL or getGzippedResponseFromURL, which add
 * optional headers, and finally reach getResponse. getResponse may redirect the request to another
 * server and turns I/O failures into a logged null. Most methods return the raw Response for the
 * caller to read and close, while getBusrouter, getBalance and getMapInfo read the body themselves
 * and return null on failure.
 */
package com.lanvoza.transport.data;

import android.content.Context;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.data.parsers.DateTimeParser;
import com.lanvoza.transport.exceptions.NetworkException;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.RouteCheckpoint;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.TransportBase;
import com.lanvoza.transport.models.interfaces.Geocode;
import com.lanvoza.transport.models.meta.MapMeta;
import com.lanvoza.transport.models.meta.Revision;
import com.lanvoza.transport.util.HashUtils;
import com.lanvoza.transport.util.User;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class PublicApiLoader {
    // api urls
    private final static String GEOCODE = "https://city-transit.example/busrouter/geocode/";
    private final static String REVERSE_GEOCODE = "https://city-transit.example/busrouter/reverse/";
    private final static String BUSROUTER = "https://city-transit.example/busrouter/";
    private final static String META_API = "https://api.city-transit.example/api/meta_v1/";
    private final static String MAP_INFO = META_API + "mapinfo/current/?type=mbtiles";
    /**
     * Balance, times, predictions and shutdowns are all built from this base, so they share one
     * API version.
     */
    private final static String BASE_URL = "https://api.city-transit.example/api/v" + String.valueOf(5) + "/";
    private final static String BALANCE = BASE_URL + "balance/";
    private final static String TIMES_URL = BASE_URL + "times/";
    private final static String PREDICTION_TIMES_URL = BASE_URL + "prediction/";
    private final static String SHUTDOWNS = BASE_URL + "trafficlightshutdownfeed/";

    /**
     * The network interceptor sees each request as it is sent on the wire, for inspection in
     * Stetho's developer tools.
     */
    private final static StethoInterceptor interceptor = new StethoInterceptor();
    /**
     * One client serves every request, so connections are pooled. The 2-second timeout bounds only
     * connection setup, not reading the body.
     */
    private final static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .addNetworkInterceptor(interceptor)
            .build();

    private static Response getResponseFromURL(String url, Revision revision, Context context) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        if (revision != null) {
            // The stored revision hash is sent as an entity tag, so the server may answer 304 when
            // nothing changed. That reply reaches the caller like any other non-200 code.
            builder.addHeader("If-None-Match", revision.getHash());
        }

        return getResponse(builder.build(), context, client);
    }

    static Response getGzippedResponseFromURL(String url, Revision revision, Context context) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // Because the header is set explicitly, OkHttp does not decompress the body, and callers
        // receive the gzip bytes as sent.
        builder.addHeader("Accept-Encoding", "gzip");

        if (revision != null) {
            builder.addHeader("If-None-Match", revision.getHash());
        }

        return getResponse(builder.build(), context, client);
    }

    public static Response getResponse(Request request, Context context, OkHttpClient client) {
        // When the transport.server system property is absent or is not a valid http(s) URL,
        // HttpUrl.parse returns null and the request goes out unchanged.
        HttpUrl server = HttpUrl.parse(System.getProperty("transport.server", ""));
        if (server != null) {
            // Only the scheme, host and port are replaced. The path and query are kept, so a times
            // request with its parameters reaches the override server intact.
            request = request.newBuilder().url(request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build()).build();
        }
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            LogManager.logError(e, "PublicApiLoader::getResponseFromURL " + request.url().toString(), context);
            // null means a transport failure. HTTP error codes still arrive as a Response.
            return null;
        }
    }

    public static Response getResponse(Request request, Context context) {
        return getResponse(request, context, client);
    }


    /**
     * Расписание по маршруту и чекпоинту
     * @param routeCheckpoint
     * @param context
     * @return
     */
    public static Response getTimes(RouteCheckpoint routeCheckpoint, Context context) {
        // Both RouteCheckpoint variants send the selected date plus both ids. For example,
        // checkpoint 12 on route 5 gives the date parameter followed by
        // &checkpoint_id=12&route_id=5.
        String params = "?date=" + AppConstants.getDate().toString("yyyy-MM-dd") + "&checkpoint_id=" + String.valueOf(routeCheckpoint.checkpointID) +
                "&route_id=" + String.valueOf(routeCheckpoint.routeID);
        return getResponseFromURL(TIMES_URL + params, null, context);
    }

    public static Response getTimes(SimpleRouteCheckpoint routeCheckpoint, Context context) {
        String params = "?date=" + AppConstants.getDate().toString("yyyy-MM-dd") + "&checkpoint_id=" + String.valueOf(routeCheckpoint.checkpointID) +
                "&route_id=" + String.valueOf(routeCheckpoint.routeID);
        return getResponseFromURL(TIMES_URL + params, null, context);
    }

    /**
     * Расписание по маршруту или чекпоинту
     * @param base
     * @param context
     * @return
     */
    public static Response getTimes(TransportBase base, Context context) {
        // A base that is a Checkpoint is queried by checkpoint_id. Every other type, including
        // Route, is queried by route_id.
        String param = base instanceof Checkpoint ? "&checkpoint_id=" + String.valueOf(base.getID()) : "&route_id=" + String.valueOf(base.getID());
        String params = "?date=" + AppConstants.getDate().toString("yyyy-MM-dd") + param;
        return getResponseFromURL(TIMES_URL + params, null, context);
    }

    /**
     * Предикшны по маршруту или чекпоинту
     * @param base
     * @param context
     * @return
     */
    public static Response getPredictions(TransportBase base, Context context) {
        // Here the test is on Route: a Route uses route_id and any other type uses checkpoint_id.
        // No date parameter is sent.
        if (base instanceof Route)
            return getResponseFromURL(PREDICTION_TIMES_URL + "?route_id=" + String.valueOf(base.getID()), null, context);
        return getResponseFromURL(PREDICTION_TIMES_URL + "?checkpoint_id=" + String.valueOf(base.getID()), null, context);
    }
    public static Response getPredictions(SimpleRouteCheckpoint routeCheckpoint, Context context) {
        return getResponseFromURL(PREDICTION_TIMES_URL + "?checkpoint_id=" + routeCheckpoint.checkpointID +
                "&route_id=" + routeCheckpoint.routeID, null, context);
    }

    /**
     * Шутдауны светофоров
     * @param context
     * @return
     */
    static Response getShutdowns(Context context) {

        // The limit parameter, which caps the number of records in the shutdown feed, comes from
        // the user's setting.
        return getResponseFromURL(SHUTDOWNS + "?limit=" + User.getCurrentUser().getTrafficlightQuantity(context), null, context);
    }

    /**
     * Адрес по геопозиции
     * @param point координаты
     * @param context
     * @return
     */
    public static Response getReverseGeocode(LatLng point, Context context) {
        // Longitude comes before latitude in this query.
        return getResponseFromURL((REVERSE_GEOCODE + "?" + "lon=" + point.longitude + "&lat=" + point.latitude), null, context);
    }

    /**
     * Координаты из адреса
     * @param query строка поиска
     * @param context
     * @return
     */
    public static Response getGeocode(String query, Context context) {
        // addQueryParameter percent-encodes the free-text query, so spaces and non-ASCII letters
        // in addresses arrive encoded.
        return getResponseFromURL(HttpUrl.parse(GEOCODE).newBuilder().addQueryParameter("query", query).build().toString(), null, context);
    }

    /**
     * Маршрут от начальной до конечной точки
     * @param from начальная точка
     * @param to конечная точка
     * @param context
     * @return
     * @throws NetworkException
     */
    public static String getBusrouter(Geocode from, Geocode to, Context context) throws
            NetworkException {
        Response r;
        // When both ends are checkpoints, the route is requested by their ids. If either end is
        // any other Geocode, both ends are sent as latitude,longitude pairs.
        if (from instanceof Checkpoint && to instanceof Checkpoint) {
            r = getResponseFromURL(BUSROUTER + "?from=" + ((Checkpoint)from).getID() + "&to=" + ((Checkpoint)to).getID() + "&web=1", null, context);
        } else {
           r = getResponseFromURL(BUSROUTER + "?from_point=" + from.getCoordinate().latitude + "," + from.getCoordinate().longitude + "&to_point=" +
                to.getCoordinate().latitude + "," + to.getCoordinate().longitude + "&web=1", null, context);
        }

        if (r != null && r.code() == 200) {
            try {
                // string() reads the whole body and closes it.
                return r.body().string();
            } catch (IOException e) {
                LogManager.logError(e, "PublicApiLoader::getBusRoute(latlngs)", context);
                return null;
            }
        }
        if (r != null)
            r.close();
        return null;
    }

    /**
     * Запрос баланса карты
     * @param cardNumber номер карты
     * @param context
     * @return
     */
    public static String getBalance(String cardNumber, Context context) {

        // The hash input is the current day formatted as dd.MM.yyyy, a dot, then the card number.
        // For card 1234 that is that day's date followed by .1234, which is passed to
        // HashUtils.getMD5.
        String date = DateTimeFormat.forPattern("dd.MM.yyyy").print(DateTime.now());
        String unhashed = date + "." + cardNumber;
        String md5 = HashUtils.getMD5(unhashed);
        String url = BALANCE + "?card=" + cardNumber + "&" + "hash=" + md5;
        try {
            Response r = getResponseFromURL(url, null, context);

            // Only a 200 reply yields a body. Other codes are closed and end in null.
            if (r != null && r.code() == 200)
                return r.body().string();
            if (r != null)
                r.close();
        } catch (IOException e) {
            LogManager.logError(e, "PublicApiLoader::getBalance", context);
        }

        return null;
    }

    /**
     * Получить информацию о текущей карте
     * @param context
     * @return
     */
    public static MapMeta getMapInfo(Context context) {
        MapMeta meta = null;
        // Calls getResponse directly, so no revision header is sent. MAP_INFO already carries its
        // own query string.
        Response r = getResponse(new Request.Builder().url(MAP_INFO).build(), context, client);
        if (r != null && r.code() == 200) {
            try {
                // Dates in the map metadata are parsed with the pattern yyyy-MM-dd.
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(DateTime.class, new DateTimeParser(DateTimeFormat.forPattern("yyyy-MM-dd"))).create();
                meta = gson.fromJson (r.body().string(), MapMeta.class);
                r.close();
            } catch (IOException | JsonSyntaxException | IllegalStateException e) {
                LogManager.logError(e, "PublicApiLoader::getMapInfo", context);
                return null;
            }
        } else if (r != null) {
            r.close();
        }
        return meta;
    }

}
