/*
 * Fetches a route-planning JSON document for two geocodes and turns each route in it into a Path.
 * get wraps the network call and parsing. parse reads a names map from point id to point, name and
 * description. It also reads a routes array, whose routeparts are [lineNames, fromId, toId], and
 * linestrings keyed "fromId_toId" and then by line name. For each route it builds a list that
 * alternates transitions and segments, from a start PathEndPoint to a finish PathEndPoint, and
 * links each part to its neighbours.
 */
package com.lanvoza.transport.models.routeFinder;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.lanvoza.transport.data.PublicApiLoader;
import com.lanvoza.transport.exceptions.NetworkException;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.interfaces.Geocode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PathFinder {

    /**
     * Returns null, not an empty list, when the request throws NetworkException, the response is
     * null, or parsing throws JsonSyntaxException or NullPointerException. A missing JSON key
     * gives a NullPointerException through get(). Other exceptions propagate to the caller.
     */
    public static List<Path> get(Geocode start, Geocode finish, Context context) {
        List<Path> paths = null;
        try {
            String json = PublicApiLoader.getBusrouter(start, finish, context);
            if (json != null) {
                try {
                    paths = parse(json, start, finish);
                } catch (JsonSyntaxException | NullPointerException e) {
                    LogManager.logError(e,"PathFinder::load(checkpoints)",context);
                }
            }
        } catch (NetworkException e) {
            LogManager.logError(e,"PathFinder::load(checkpoints)",context);
        }
        return paths;
    }

    private static List<Path> parse(String json, Geocode start, Geocode finish) {
        JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);

        // All three top-level keys are required.
        JsonObject names = jsonObject.get("names").getAsJsonObject();
        JsonArray routes = jsonObject.get("routes").getAsJsonArray();
        JsonObject linestrings = jsonObject.get("linestrings").getAsJsonObject();

        List<Path> paths = new ArrayList<>();

        for (JsonElement elementRoute : routes) {
            JsonObject route = elementRoute.getAsJsonObject();

            JsonArray routeparts = route.get("routeparts").getAsJsonArray();

            List<PathPartInterface> pathParts = new ArrayList<>();
            PathTransition pathTransition;

            // Стартовая точка
            pathTransition = new PathEndPoint(start.getCoordinate(), start.getTitle(), start.getSubtitle(), false);
            pathParts.add(pathTransition);

            // Collects each distinct point id from fromId and toId in first-seen order, so every
            // endpoint of every part gets exactly one transition.
            List<Integer> ids = new ArrayList<>();
            // One PathTransition per id, so the finish of one part and the start of the next are
            // the same object and can be linked from both sides.
            SparseArray<PathTransition> routeTransfers = new SparseArray<>();
            LatLng latLng;

            for (JsonElement elementRoutepart : routeparts) {
                JsonArray routepart = elementRoutepart.getAsJsonArray();
                int id = routepart.get(1).getAsInt();
                if (!ids.contains(id)) {
                    ids.add(id);
                }
                id = routepart.get(2).getAsInt();
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }

            for (int id : ids) {
                // The names keys are the ids written as decimal strings, and point is [latitude,
                // longitude].
                JsonObject name = names.get(String.valueOf(id)).getAsJsonObject();
                JsonArray point = name.get("point").getAsJsonArray();
                latLng = new LatLng(point.get(0).getAsDouble(), point.get(1).getAsDouble());
                pathTransition = new PathTransition(latLng, name.get("name").getAsString(), name.get("description").getAsString());
                routeTransfers.put(id, pathTransition);
            }

            int position;
            PathRoute routeLine = null;

            for (position = 0; position < routeparts.size(); position++ ) {

                JsonArray routepart = routeparts.get(position).getAsJsonArray();
                // Builds the linestrings key, for example "12_47" for a part from point 12 to
                // point 47.
                String currentPoints = String.format(Locale.US, "%d_%d", routepart.get(1).getAsInt(), routepart.get(2).getAsInt());
                JsonArray routesLinestrings = routepart.get(0).getAsJsonArray();

                JsonObject jsonObjectLineString = linestrings.get(currentPoints).getAsJsonObject();

                PathTransition pathStart = routeTransfers.get(routepart.get(1).getAsInt());
                PathTransition pathFinish = routeTransfers.get(routepart.get(2).getAsInt());

                List<LatLng> linestring = new ArrayList<>();

                // Only the first line name's geometry and distance are used, even when the part
                // lists several lines.
                JsonArray linestringItemCoordinates = jsonObjectLineString.get(routesLinestrings.get(0).getAsString()).getAsJsonObject().get("linestring").getAsJsonArray();
                for (JsonElement linestringItemCoordinat : linestringItemCoordinates) {
                    linestring.add(new LatLng(linestringItemCoordinat.getAsJsonArray().get(0).getAsDouble(), linestringItemCoordinat.getAsJsonArray().get(1).getAsDouble()));
                }

                List<String> routesStringList = new ArrayList<>();
                for (JsonElement routesLinestringsStrings : routesLinestrings) {
                    routesStringList.add(routesLinestringsStrings.getAsString());
                }

                int distance = jsonObjectLineString.get(routesLinestrings.get(0).getAsString()).getAsJsonObject().get("distance").getAsInt();

                // A part whose first line name is "footway" becomes a walking segment; every other
                // part is a bus segment whose line names are sorted first.
                if (routesStringList.get(0).equals("footway")) {
                    pathParts.add(routeLine = new PathRoute(linestring, routesStringList, true, distance, pathStart, pathFinish));
                } else {
                    // busroute
                    String[] sort = new String[routesStringList.size()];
                    for (int i = 0; i < routesStringList.size(); i++) {
                        sort[i] = routesStringList.get(i);
                    }
                    Arrays.sort(sort, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            // replaceAll cuts from the first non-digit to the end, so "25а"
                            // becomes "25". A name with no leading digit leaves an empty string,
                            // which throws NumberFormatException, so that pair compares purely as
                            // text. Equal numbers also fall through to text order.
                            try {
                                // Names are ordered by their leading number, then as text, so
                                // "25а" follows "25" and comes before "30".
                                int difference = Integer.parseInt(lhs.replaceAll("\\D.*", "")) - Integer.parseInt(rhs.replaceAll("\\D.*", ""));
                                if (difference > 0) {
                                    return 1;
                                } else if (difference < 0) {
                                    return -1;
                                }
                            }
                            catch (NumberFormatException ignored){}
                            return lhs.compareTo(rhs);
                        }
                    });
                    // Arrays.asList returns a fixed-size list backed by the sorted array.
                    routesStringList = Arrays.asList(sort);
                    pathParts.add(routeLine = new PathRoute(linestring, routesStringList, false, distance, pathStart, pathFinish));
                }

                // A shared point gets its previous set while it is the finish of part k, and its
                // next set while it is the start of part k+1.
                pathStart.next = routeLine;
                pathFinish.previous = routeLine;

                // The last part's finish transition is skipped because the finish PathEndPoint
                // added after the loop takes its place. A two-part route yields [A, r1, T, r2, B].
                if (((routeparts.size() - 1) != position)) {
                    pathParts.add(pathFinish);
                }

            }

            // Конечная точка
            pathTransition = new PathEndPoint(finish.getCoordinate(), finish.getTitle(), finish.getSubtitle(), true);
            pathParts.add(pathTransition);

            // Fills links that are still null from list neighbours: in [A, r1, T, r2, B], A.next
            // becomes r1 and B.previous becomes r2, while A.previous and B.next stay null. The
            // casts rely on strict alternation of transitions and segments. indexOf finds the
            // first occurrence by a linear scan.
            for (PathPartInterface pathPart : pathParts) {

                int i = pathParts.indexOf(pathPart);
                int iPlus1 = i + 1;
                int iMinus1 = i - 1;

                if (pathPart instanceof PathTransition) {
                    if (iPlus1 < pathParts.size()) {
                        PathTransition pt = ((PathTransition) pathPart);
                        if (pt.next == null)
                            pt.next = ((PathRoute) pathParts.get(iPlus1));
                    }
                    if (iMinus1 >= 0) {
                        PathTransition pt = ((PathTransition) pathPart);
                        if (pt.previous == null)
                            pt.previous = ((PathRoute) pathParts.get(iMinus1));
                    }
                } else if (pathPart instanceof PathRoute) {
                    if (iPlus1 < pathParts.size()) {
                        PathRoute pt = ((PathRoute) pathPart);
                        if (pt.start == null)
                            pt.start = ((PathTransition) pathParts.get(iPlus1));
                    }
                    if (iMinus1 >= 0) {
                        PathRoute pt = ((PathRoute) pathPart);
                        if (pt.end == null)
                            pt.end = ((PathTransition) pathParts.get(iMinus1));
                    }
                }
            }

            JsonObject routeObject = elementRoute.getAsJsonObject();
            // The summary fields are read from the route object; a missing one throws
            // NullPointerException, which get catches.
            paths.add(new Path(pathParts, routeObject.get("transfers").getAsInt(), routeObject.get("footway").getAsInt(), routeObject.get("roadway").getAsInt(), routeObject.get("timetrip").getAsString()));
        }

        return paths;
    }
}
