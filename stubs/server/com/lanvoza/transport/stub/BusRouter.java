/*
 * Stand-in for the transit servers (tests and local runs only): the journey planner under
 * /busrouter/ with its geocoder and reverse geocoder, computed over the stand-in's own stops,
 * routes, shapes and terminal addresses.
 */
package com.lanvoza.transport.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.lanvoza.transport.stub.Json.obj;

/**
 * Addresses are the terminals' addresses ("street, house": buildings) and the streets of the stops
 * (highways). A journey rides one route or two with a change at a stop; an end given as a point
 * walks to or from the stops within {@value #WALK_RADIUS} m. When walking straight there is at
 * least as fast as the best ride, the answer has no routes.
 */
final class BusRouter {

    static final String CITY = "Тюмень";
    /** Metres a traveller walks to or from a stop, and the farthest a reverse geocode looks. */
    static final double WALK_RADIUS = 800;
    static final double WALK_SPEED = 5 / 3.6;
    static final int MAX_OPTIONS = 5;
    /** Ids in routeparts for the ends given as points. */
    static final int START_POINT = 0, FINISH_POINT = -1;

    private final TransitData data;

    BusRouter(TransitData data) {
        this.data = data;
    }

    void register(TransitServer server) {
        server.on("GET", "/busrouter/geocode/", this::geocode);
        server.on("GET", "/busrouter/reverse/", this::reverse);
        server.on("GET", "/busrouter/", this::journeys);
    }

    // ---------------------------------------------------------------- geocoder

    private static final class Address {
        final String street, house, type;
        final double lat, lon;

        Address(String street, String house, String type, double lat, double lon) {
            this.street = street;
            this.house = house;
            this.type = type;
            this.lat = lat;
            this.lon = lon;
        }

        String text() {
            return house == null ? street : street + ", " + house;
        }
    }

    /** Buildings first, then streets at the mean place of their stops. */
    private List<Address> addresses() {
        List<Address> list = new ArrayList<>();
        for (TransitData.Terminal t : data.terminals) {
            int comma = t.address.lastIndexOf(", ");
            if (comma > 0)
                list.add(new Address(t.address.substring(0, comma), t.address.substring(comma + 2), "building", t.lat, t.lon));
        }
        Map<String, double[]> streets = new LinkedHashMap<>();
        for (TransitData.Stop s : data.stops) {
            double[] sum = streets.computeIfAbsent(s.description, k -> new double[3]);
            sum[0] += s.lat;
            sum[1] += s.lon;
            sum[2]++;
        }
        for (Map.Entry<String, double[]> e : streets.entrySet())
            list.add(new Address(e.getKey(), null, "highway", e.getValue()[0] / e.getValue()[2], e.getValue()[1] / e.getValue()[2]));
        return list;
    }

    /** Addresses holding every word of the query, any case. */
    private TransitServer.Reply geocode(TransitServer.Call call) {
        String query = call.param("query");
        if (query == null)
            return TransitServer.Reply.status(400);
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Object> objects = new ArrayList<>();
        for (Address a : addresses()) {
            boolean all = true;
            for (String word : words)
                all &= a.text().toLowerCase(Locale.ROOT).contains(word);
            if (all)
                objects.add(obj("address", a.text(), "type", a.type, "lat", a.lat, "lon", a.lon));
        }
        return TransitServer.Reply.json(obj("objects", objects));
    }

    /** The nearest building or stop within the walking radius; else the city alone. */
    private TransitServer.Reply reverse(TransitServer.Call call) {
        double[] at = {Double.parseDouble(call.param("lat")), Double.parseDouble(call.param("lon"))};
        double best = WALK_RADIUS;
        Map<String, Object> answer = obj("city", CITY);
        for (Address a : addresses()) {
            double d = TransitData.distance(at, new double[] {a.lat, a.lon});
            if (a.house != null && d < best) {
                best = d;
                answer = obj("street", a.street, "house_name", a.house, "city", CITY);
            }
        }
        for (TransitData.Stop s : data.stops) {
            double d = TransitData.distance(at, point(s));
            if (d < best) {
                best = d;
                answer = obj("place", s.name, "street", s.description, "city", CITY);
            }
        }
        return TransitServer.Reply.json(answer);
    }

    // ---------------------------------------------------------------- journeys

    /** A ride on one route direction from stop index {@code from} to {@code to}. */
    private static final class Ride {
        final TransitData.Route route;
        final TransitData.Direction direction;
        final int from, to;

        Ride(TransitData.Route route, TransitData.Direction direction, int from, int to) {
            this.route = route;
            this.direction = direction;
            this.from = from;
            this.to = to;
        }

        double metres() {
            return direction.stopDistance.get(to) - direction.stopDistance.get(from);
        }

        /** Half a weekday headway of waiting, then the ride. */
        double seconds() {
            return route.headwayWeekday * 30 + metres() / (route.speedKmh / 3.6);
        }
    }

    /** One option: the stops where the traveller boards, changes and alights, and the rides between. */
    private static final class Option {
        final List<TransitData.Stop> stops = new ArrayList<>();
        final List<List<Ride>> legs = new ArrayList<>();
        double walkStart, walkFinish, seconds;

        String signature() {
            StringBuilder s = new StringBuilder();
            for (List<Ride> leg : legs)
                s.append(names(leg)).append('|');
            return s.toString();
        }
    }

    private static double[] point(TransitData.Stop s) {
        return new double[] {s.lat, s.lon};
    }

    /** Every route direction that passes stop a and later stop b. */
    private List<Ride> rides(TransitData.Stop a, TransitData.Stop b) {
        List<Ride> rides = new ArrayList<>();
        for (TransitData.Route route : data.routes)
            for (TransitData.Direction d : route.directions()) {
                int i = d.stops.indexOf(a), j = d.stops.indexOf(b);
                if (i >= 0 && j > i)
                    rides.add(new Ride(route, d, i, j));
            }
        return rides;
    }

    private static List<String> names(List<Ride> leg) {
        List<String> names = new ArrayList<>();
        for (Ride ride : leg)
            if (!names.contains(ride.route.name))
                names.add(ride.route.name);
        return names;
    }

    /** The stops an end reaches on foot, with the metres walked: a stop itself, or those near a point. */
    private Map<TransitData.Stop, Double> access(TransitData.Stop stop, double[] point) {
        Map<TransitData.Stop, Double> access = new LinkedHashMap<>();
        if (stop != null) {
            access.put(stop, 0.0);
            return access;
        }
        for (TransitData.Stop s : data.stops) {
            double d = TransitData.distance(point, point(s));
            if (d <= WALK_RADIUS)
                access.put(s, d);
        }
        return access;
    }

    private TransitServer.Reply journeys(TransitServer.Call call) {
        TransitData.Stop fromStop = null, toStop = null;
        double[] from, to;
        if (call.param("from") != null && call.param("to") != null) {
            fromStop = data.stop(Integer.parseInt(call.param("from")));
            toStop = data.stop(Integer.parseInt(call.param("to")));
            if (fromStop == null || toStop == null)
                return TransitServer.Reply.status(404);
            from = point(fromStop);
            to = point(toStop);
        } else if (call.param("from_point") != null && call.param("to_point") != null) {
            from = latLon(call.param("from_point"));
            to = latLon(call.param("to_point"));
        } else {
            return TransitServer.Reply.status(400);
        }
        Map<TransitData.Stop, Double> starts = access(fromStop, from), finishes = access(toStop, to);

        List<Option> options = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<TransitData.Stop, Double> s : starts.entrySet())
            for (Map.Entry<TransitData.Stop, Double> t : finishes.entrySet()) {
                if (s.getKey() == t.getKey())
                    continue;
                List<Ride> direct = rides(s.getKey(), t.getKey());
                if (!direct.isEmpty())
                    add(options, seen, s, t, direct);
                // A change is worth it only if neither route would do the whole ride alone.
                Set<String> through = new HashSet<>(names(direct));
                for (TransitData.Stop x : data.stops) {
                    if (x == s.getKey() || x == t.getKey())
                        continue;
                    List<Ride> one = rides(s.getKey(), x), two = rides(x, t.getKey());
                    if (one.isEmpty() || two.isEmpty())
                        continue;
                    Set<String> used = new HashSet<>(names(one));
                    boolean pointless = false;
                    for (String name : names(two))
                        pointless |= !used.add(name);
                    for (String name : used)
                        pointless |= through.contains(name);
                    if (!pointless)
                        add(options, seen, s, t, one, two);
                }
            }

        options.sort(Comparator.comparingDouble(o -> o.seconds));
        double walk = TransitData.distance(from, to) / WALK_SPEED;
        List<Object> routes = new ArrayList<>();
        Map<String, Object> names = new LinkedHashMap<>();
        Map<String, Object> linestrings = new LinkedHashMap<>();
        if (!options.isEmpty() && options.get(0).seconds < walk) {
            Set<String> signatures = new HashSet<>();
            for (Option o : options) {
                if (routes.size() == MAX_OPTIONS || !signatures.add(o.signature()))
                    continue;
                routes.add(describe(o, fromStop == null ? from : null, toStop == null ? to : null, names, linestrings));
            }
        }
        return TransitServer.Reply.json(obj("names", names, "routes", routes, "linestrings", linestrings));
    }

    @SafeVarargs
    private static void add(List<Option> options, Set<String> seen, Map.Entry<TransitData.Stop, Double> start,
                            Map.Entry<TransitData.Stop, Double> finish, List<Ride>... legs) {
        Option o = new Option();
        o.stops.add(start.getKey());
        for (List<Ride> leg : legs) {
            o.legs.add(leg);
            o.stops.add(leg.get(0).direction.stops.get(leg.get(0).to));
        }
        StringBuilder key = new StringBuilder();
        for (TransitData.Stop stop : o.stops)
            key.append(stop.id).append('-');
        if (!seen.add(key.toString()))
            return;
        o.walkStart = start.getValue();
        o.walkFinish = finish.getValue();
        o.seconds = (o.walkStart + o.walkFinish) / WALK_SPEED;
        for (List<Ride> leg : legs) {
            double best = Double.MAX_VALUE;
            for (Ride ride : leg)
                best = Math.min(best, ride.seconds());
            o.seconds += best;
        }
        options.add(o);
    }

    /** One element of "routes", adding its stops to names and its lines to linestrings. */
    private static Map<String, Object> describe(Option o, double[] fromPoint, double[] toPoint,
                                                Map<String, Object> names, Map<String, Object> linestrings) {
        List<Object> parts = new ArrayList<>();
        int footway = 0, roadway = 0;
        if (fromPoint != null && o.walkStart > 0) {
            names.put(String.valueOf(START_POINT), obj("point", List.of(fromPoint[0], fromPoint[1]), "name", "", "description", ""));
            TransitData.Stop first = o.stops.get(0);
            footway += walk(parts, linestrings, START_POINT, fromPoint, first.id, point(first));
        }
        for (int i = 0; i < o.legs.size(); i++) {
            List<Ride> leg = o.legs.get(i);
            TransitData.Stop a = o.stops.get(i), b = o.stops.get(i + 1);
            Map<String, Object> lines = new LinkedHashMap<>();
            for (Ride ride : leg) {
                if (lines.containsKey(ride.route.name))
                    continue;
                List<Object> line = new ArrayList<>();
                double start = ride.direction.stopDistance.get(ride.from), end = ride.direction.stopDistance.get(ride.to);
                for (int k = 0; k < ride.direction.shape.size(); k++) {
                    double at = ride.direction.shapeDistance.get(k);
                    if (at >= start && at <= end)
                        line.add(List.of(ride.direction.shape.get(k)[0], ride.direction.shape.get(k)[1]));
                }
                lines.put(ride.route.name, obj("linestring", line, "distance", (int) Math.round(ride.metres())));
            }
            linestrings.put(a.id + "_" + b.id, lines);
            roadway += (int) Math.round(leg.get(0).metres());
            parts.add(List.of(names(leg), a.id, b.id));
        }
        for (TransitData.Stop stop : o.stops)
            names.put(String.valueOf(stop.id), obj("point", List.of(stop.lat, stop.lon), "name", stop.name, "description", stop.description));
        if (toPoint != null && o.walkFinish > 0) {
            names.put(String.valueOf(FINISH_POINT), obj("point", List.of(toPoint[0], toPoint[1]), "name", "", "description", ""));
            TransitData.Stop last = o.stops.get(o.stops.size() - 1);
            footway += walk(parts, linestrings, last.id, point(last), FINISH_POINT, toPoint);
        }
        long minutes = Math.round(o.seconds / 60);
        return obj("routeparts", parts, "transfers", o.legs.size() - 1, "footway", footway, "roadway", roadway,
                "timetrip", String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60));
    }

    /** A walking part between two ends (a stop or a point, by id); returns its metres. */
    private static int walk(List<Object> parts, Map<String, Object> linestrings, int fromId, double[] from, int toId, double[] to) {
        int metres = (int) Math.round(TransitData.distance(from, to));
        linestrings.put(fromId + "_" + toId, obj("footway", obj("linestring",
                List.of(List.of(from[0], from[1]), List.of(to[0], to[1])), "distance", metres)));
        parts.add(List.of(List.of("footway"), fromId, toId));
        return metres;
    }

    /** "lat,lon" as sent by the app. */
    private static double[] latLon(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2)
            throw new IllegalArgumentException("expected lat,lon: " + text);
        return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }
}
