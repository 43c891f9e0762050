/*
 * Stand-in for the transit servers (tests and local runs only). The app's six hosts are served on
 * one local origin, which the app reaches through the system property transport.server; every
 * answer is computed from TransitData and the request.
 */
package com.lanvoza.transport.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import static com.lanvoza.transport.stub.Json.obj;

/**
 * A local HTTP server for the app's requests. Tests start it with {@link #start(int)}, point the
 * system property transport.server at {@link #origin()}, and may change its data and behaviour
 * with the public methods below.
 */
public final class TransitServer {

    /** One endpoint: computes the reply to a request. */
    public interface Endpoint {
        Reply serve(Call call) throws Exception;
    }

    /** Minutes ahead in which a trip's car is announced at a stop. */
    static final int PREDICTION_WINDOW = 30;
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter PREDICTED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter WITH_OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssZ");
    private static final DateTimeFormatter CARD_DATE = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm:ss");
    private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");
    static final String MAP_PATH = "/maps/tyumen.mbtiles";

    private final HttpServer http;
    private final ExecutorService executor;
    private final TransitData data;
    private final UserApi users = new UserApi(this);
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Endpoint> failures = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger revision = new AtomicInteger(1);
    private volatile Clock clock = Clock.systemDefaultZone();
    private byte[] builtMap;

    private TransitServer(int port) throws IOException {
        data = new TransitData(LocalDateTime.now(clock));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "transit-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);

        sync("/api/v5/news/", "news", this::news);
        sync("/api/v5/terminals/", "terminals", call -> terminals());
        sync("/api/v5/checkpoint/", "checkpoint", call -> checkpoints());
        sync("/api/v6/sequence/", "sequence", call -> sequences());
        sync("/api/v6/route/", "route", call -> routes());
        sync("/api/v5/routecheckpoint/", "routecheckpoint", call -> routeCheckpoints());
        sync("/api/v5/car/", "car", call -> cars());
        on("GET", "/api/v5/", call -> Reply.text("OK"));
        on("GET", "/api/v5/times/", this::times);
        on("GET", "/api/v5/prediction/", this::predictions);
        on("GET", "/api/v5/trafficlightshutdownfeed/", this::shutdowns);
        on("GET", "/api/v5/balance/", this::balance);
        on("GET", "/api/meta_v1/mapinfo/current/", this::mapInfo);
        on("GET", MAP_PATH, call -> map() == null ? Reply.status(404) : new Reply(200, "application/octet-stream", map()));
        on("POST", "/user/v5/register/", users::register);
        on("POST", "/user/v5/auth/", users::auth);
        on("GET", "/api/cars_v5/", users::cars);
        new BusRouter(data).register(this);
    }

    // ---------------------------------------------------------------- control

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static TransitServer start(int port) {
        try {
            TransitServer server = new TransitServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Adds or replaces an endpoint for an exact path. */
    public TransitServer on(String method, String path, Endpoint endpoint) {
        endpoints.put(method + " " + path, endpoint);
        return this;
    }

    /** The live data set; after changing what the sync serves, call {@link #bumpRevision()}. */
    public TransitData data() {
        return data;
    }

    /** New ETags for the seven sync resources, so the next sync gets 200 instead of 304. */
    public void bumpRevision() {
        revision.incrementAndGet();
    }

    /** Answers every request for this exact path with the status (e.g. 500) until cleared. */
    public void fail(String path, int status) {
        fail(path, call -> Reply.status(status));
    }

    /** Answers every request for this exact path with the endpoint's reply (e.g. a field missing) until cleared. */
    public void fail(String path, Endpoint endpoint) {
        synchronized (data) {
            failures.put(path, endpoint);
        }
    }

    public void clearFailures() {
        synchronized (data) {
            failures.clear();
        }
    }

    /** The present time and zone of all computed answers. */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** A ride on a route now, paid from the card or taken from its monthly exemption. */
    public void addRide(String card, String routeName) {
        synchronized (data) {
            for (TransitData.Route route : data.routes)
                if (route.name.equals(routeName))
                    data.card(card).ride(LocalDateTime.now(clock), route);
        }
    }

    /** The requests served so far, as "METHOD /path?query STATUS". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Runs the server alone: {@code java com.lanvoza.transport.stub.TransitServer [port]} (default 8080). */
    public static void main(String[] args) throws InterruptedException {
        TransitServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Transit stand-in server at " + server.origin());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    /** A request as the endpoints see it. */
    public static final class Call {
        public final String method, path, rawQuery, host;
        private final Map<String, String> params, form = new HashMap<>(), cookies = new HashMap<>();
        private final Map<String, List<String>> headers;
        private final LocalDateTime now;
        private final List<String> setCookies = new ArrayList<>();

        Call(HttpExchange exchange, String body, LocalDateTime now) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            rawQuery = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            host = exchange.getRequestHeaders().getFirst("Host");
            this.now = now;
            params = decode(rawQuery);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                form.putAll(decode(body));
            List<String> cookieHeaders = headers.get("Cookie");
            if (cookieHeaders != null)
                for (String header : cookieHeaders)
                    for (String pair : header.split(";"))
                        if (pair.contains("="))
                            cookies.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
        }

        private static Map<String, String> decode(String text) {
            Map<String, String> map = new LinkedHashMap<>();
            if (text != null && !text.isEmpty())
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            return map;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String form(String name) {
            return form.get(name);
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String cookie(String name) {
            return cookies.get(name);
        }

        public void setCookie(String cookie) {
            setCookies.add(cookie);
        }

        /** The present time, in the server clock's zone. */
        public LocalDateTime now() {
            return now;
        }

        Integer intParam(String name) {
            return param(name) == null ? null : Integer.valueOf(param(name));
        }

        /** The query's date, or today. */
        LocalDate date() {
            return param("date") == null ? now.toLocalDate() : LocalDate.parse(param("date"));
        }
    }

    /** A reply: status, content type, body and extra headers. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply status(int status) {
            return new Reply(status, null, new byte[0]);
        }

        public static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Call call = null;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            call = new Call(exchange, body, LocalDateTime.now(clock));
            synchronized (data) {
                reply = dispatch(call);
            }
        } catch (IllegalArgumentException | DateTimeException e) {
            reply = new Reply(400, "text/plain; charset=utf-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = Reply.status(500);
        }
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + reply.status);
        if (reply.type != null)
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> header : reply.headers.entrySet())
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        if (call != null)
            for (String cookie : call.setCookies)
                exchange.getResponseHeaders().add("Set-Cookie", cookie);
        // A reply that names its Transfer-Encoding goes chunked, without a Content-Length.
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.headers.containsKey("Transfer-Encoding") ? 0 : reply.body.length);
        if (reply.body.length > 0)
            exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private Reply dispatch(Call call) throws Exception {
        Endpoint failure = failures.get(call.path);
        if (failure != null)
            return failure.serve(call);
        Endpoint endpoint = endpoints.get(call.method + " " + call.path);
        if (endpoint != null)
            return endpoint.serve(call);
        Matcher tile = TILE.matcher(call.path);
        if (tile.matches() && call.method.equals("GET"))
            return new Reply(200, "image/png", MapTiles.tile(Integer.parseInt(tile.group(2)), Integer.parseInt(tile.group(3)), false));
        return Reply.status(404);
    }

    /**
     * A sync resource: gzip JSON with an ETag of its name, the query's date (or today) and the
     * data revision, or 304 when If-None-Match repeats that ETag.
     */
    private void sync(String path, String name, Function<Call, Object> body) {
        on("GET", path, call -> {
            String etag = "\"" + name + "-" + call.date() + "-r" + revision.get() + "\"";
            if (etag.equals(call.header("If-None-Match")))
                return Reply.status(304).header("ETag", etag);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(Json.write(body.apply(call)).getBytes(StandardCharsets.UTF_8));
            }
            return new Reply(200, "application/json; charset=utf-8", bytes.toByteArray())
                    .header("Content-Encoding", "gzip").header("ETag", etag);
        });
    }

    // ---------------------------------------------------------------- sync resources

    private static Map<String, Object> list(List<Object> objects) {
        return obj("total", objects.size(), "objects", objects);
    }

    private Object news(Call call) {
        int limit = call.param("limit") == null ? 15 : Integer.parseInt(call.param("limit"));
        List<TransitData.News> sorted = new ArrayList<>(data.news);
        sorted.sort(Comparator.comparingInt((TransitData.News n) -> n.daysAgo).thenComparing(n -> n.time, Comparator.reverseOrder()));
        List<Object> objects = new ArrayList<>();
        for (TransitData.News n : sorted.subList(0, Math.min(limit, sorted.size()))) {
            LocalDateTime published = call.now().toLocalDate().minusDays(n.daysAgo).atTime(n.time);
            objects.add(obj("title", n.title, "excerpt", n.excerpt, "link", n.link, "publish_date", withOffset(published)));
        }
        return obj("objects", objects);
    }

    private Object terminals() {
        List<Object> objects = new ArrayList<>();
        for (TransitData.Terminal t : data.terminals)
            objects.add(obj("id", t.id, "name", t.name, "address", t.address, "times", t.times, "active", t.active, "lat", t.lat, "lon", t.lon));
        return objects;
    }

    private Object checkpoints() {
        List<Object> objects = new ArrayList<>();
        for (TransitData.Stop s : data.stops)
            objects.add(obj("id", s.id, "name", s.name, "description", s.description, "lat", s.lat, "lon", s.lon));
        return list(objects);
    }

    private Object sequences() {
        List<Object> objects = new ArrayList<>();
        for (TransitData.Route route : data.routes) {
            for (TransitData.Direction d : route.directions()) {
                List<Object> path = new ArrayList<>();
                for (double[] p : d.shape)
                    path.add(String.format(Locale.ROOT, "%.6f %.6f", p[1], p[0]));
                objects.add(obj("id", route.id * 10 + (d.forward ? 1 : 2), "route_id", route.id, "primary", true, "path", path));
            }
        }
        return list(objects);
    }

    private Object routes() {
        List<Object> objects = new ArrayList<>();
        for (TransitData.Route r : data.routes)
            objects.add(obj("id", r.id, "name", r.name, "description", r.description));
        return list(objects);
    }

    private Object routeCheckpoints() {
        List<Object> objects = new ArrayList<>();
        for (TransitData.Route route : data.routes)
            for (TransitData.Direction d : route.directions())
                for (int i = 0; i < d.stops.size(); i++)
                    objects.add(obj("route_id", route.id, "checkpoint_id", d.stops.get(i).id, "forward", d.forward,
                            "order", i + 1, "primary", d.primary.get(i)));
        return list(objects);
    }

    private Object cars() {
        List<Object> objects = new ArrayList<>();
        for (TransitData.Car c : data.cars)
            objects.add(obj("id", c.id, "has_equipment_for_disabled_persons", c.disabledAccess, "number", c.number,
                    "car_class_id", c.carClass, "has_air_conditioner", c.airConditioner));
        return list(objects);
    }

    // ---------------------------------------------------------------- times and predictions

    /**
     * The planned times of the date for a route, a stop, or a route at a stop: one object per
     * route, direction and stop order.
     */
    private Reply times(Call call) {
        Integer routeId = call.intParam("route_id"), checkpointId = call.intParam("checkpoint_id");
        if (routeId == null && checkpointId == null)
            return Reply.status(400);
        List<Object> objects = new ArrayList<>();
        for (TransitData.Route route : data.routes) {
            if (routeId != null && route.id != routeId)
                continue;
            List<TransitData.Trip> trips = data.trips(route, call.date());
            for (TransitData.Direction d : route.directions())
                for (int i = 0; i < d.stops.size(); i++)
                    if (checkpointId == null || d.stops.get(i).id == checkpointId)
                        objects.add(schedule(route, d, i, trips));
        }
        return Reply.json(obj("objects", objects));
    }

    private static Map<String, Object> schedule(TransitData.Route route, TransitData.Direction d, int i, List<TransitData.Trip> trips) {
        List<String> times = new ArrayList<>(), big = new ArrayList<>(), shortTrips = new ArrayList<>(),
                support = new ArrayList<>(), extended = new ArrayList<>();
        for (TransitData.Trip trip : trips) {
            if (trip.direction != d || !trip.serves(i))
                continue;
            String time = trip.arrival(i).format(HH_MM);
            times.add(time);
            if (trip.car.carClass == 7)
                big.add(time);
            if (trip.shortTrip)
                shortTrips.add(time);
            if (trip.car.disabledAccess)
                support.add(time);
            if (trip.extended)
                extended.add(time);
        }
        for (List<String> list : List.of(times, big, shortTrips, support, extended))
            Collections.sort(list);
        TransitData.Stop stop = d.stops.get(i);
        return obj("route_id", route.id, "checkpoint", obj("id", stop.id, "name", stop.name),
                "is_forward", d.forward, "is_primary", d.primary.get(i), "is_end", i == d.stops.size() - 1, "order", i + 1,
                "times", times, "very_big_car_times", big, "short_trip", shortTrips, "physically_challenged_support", support,
                "dop_times", route.extensionName == null ? obj() : obj("1", obj("name", route.extensionName, "times", extended)));
    }

    /**
     * Cars that reach a stop within the next trips: those on their way (precise, from their
     * position now) and those leaving the terminal within {@value #PREDICTION_WINDOW} minutes (by
     * the timetable, not precise). One object per stop and route with at least one car.
     */
    private Reply predictions(Call call) {
        Integer routeId = call.intParam("route_id"), checkpointId = call.intParam("checkpoint_id");
        if (routeId == null && checkpointId == null)
            return Reply.status(400);
        LocalDateTime now = call.now();
        List<Object> objects = new ArrayList<>();
        for (TransitData.Route route : data.routes) {
            if (routeId != null && route.id != routeId)
                continue;
            List<TransitData.Trip> trips = data.trips(route, now.toLocalDate());
            Set<TransitData.Stop> stops = new LinkedHashSet<>(route.forward.stops);
            stops.addAll(route.backward.stops);
            for (TransitData.Stop stop : stops) {
                if (checkpointId != null && stop.id != checkpointId)
                    continue;
                List<Object> order = arrivals(trips, stop, now);
                if (!order.isEmpty())
                    objects.add(obj("checkpoint_id", stop.id, "route_id", route.id, "order", order));
            }
        }
        return Reply.json(obj("objects", objects));
    }

    private static List<Object> arrivals(List<TransitData.Trip> trips, TransitData.Stop stop, LocalDateTime now) {
        List<Object[]> found = new ArrayList<>();
        for (TransitData.Trip trip : trips) {
            int i = trip.direction.stops.indexOf(stop);
            if (i < 0 || !trip.serves(i) || !trip.arrival(i).isAfter(now) || trip.start.isAfter(now.plusMinutes(PREDICTION_WINDOW)))
                continue;
            found.add(new Object[] {trip, i});
        }
        found.sort(Comparator.comparing(f -> ((TransitData.Trip) f[0]).arrival((Integer) f[1])));
        List<Object> order = new ArrayList<>();
        Set<Integer> cars = new HashSet<>();
        for (Object[] f : found) {
            TransitData.Trip trip = (TransitData.Trip) f[0];
            int i = (Integer) f[1];
            if (!cars.add(trip.car.id))
                continue;
            boolean onTheWay = !trip.start.isAfter(now);
            double position = onTheWay ? trip.position(now) : trip.direction.stopDistance.get(trip.from);
            int stopsAway = 0;
            for (int j = trip.from; j <= i; j++)
                if (trip.serves(j) && trip.direction.stopDistance.get(j) > position)
                    stopsAway++;
            order.add(obj("car_id", trip.car.id,
                    "prediction", obj("time", trip.arrival(i).format(PREDICTED), "precise", onTheWay),
                    "checkpoints_to_current", stopsAway,
                    "distance", (int) Math.round(trip.direction.stopDistance.get(i) - position)));
        }
        return order;
    }

    /** The cars of a route on a trip now, at their place along its shape. */
    List<Object> marks(int routeId, LocalDateTime now) {
        List<Object> marks = new ArrayList<>();
        TransitData.Route route = data.route(routeId);
        if (route == null)
            return marks;
        for (TransitData.Trip trip : data.trips(route, now.toLocalDate())) {
            if (trip.start.isAfter(now) || trip.end().isBefore(now))
                continue;
            double position = trip.position(now);
            double[] point = trip.direction.pointAt(position);
            int last = trip.from;
            for (int j = trip.from; j <= trip.to; j++)
                if (trip.serves(j) && trip.direction.stopDistance.get(j) <= position)
                    last = j;
            int next = last;
            for (int j = last + 1; j <= trip.to; j++) {
                if (trip.serves(j)) {
                    next = j;
                    break;
                }
            }
            marks.add(obj("car_id", trip.car.id, "azimuth", Math.round(point[2] * 10) / 10.0,
                    "lat", Math.round(point[0] * 1e6) / 1e6, "lon", Math.round(point[1] * 1e6) / 1e6,
                    "time", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")), "speed", route.speedKmh,
                    "last_checkpoint_id", trip.direction.stops.get(last).id, "next_checkpoint_id", trip.direction.stops.get(next).id));
        }
        return marks;
    }

    // ---------------------------------------------------------------- other endpoints

    /** Outages not yet over, soonest first. */
    private Reply shutdowns(Call call) {
        int limit = call.param("limit") == null ? 10 : Integer.parseInt(call.param("limit"));
        LocalDateTime now = call.now();
        List<Object[]> coming = new ArrayList<>();
        for (TransitData.Outage o : data.outages) {
            LocalDate day = now.toLocalDate().plusDays(o.dayOffset);
            if (day.atTime(o.end).isAfter(now))
                coming.add(new Object[] {day, o});
        }
        coming.sort(Comparator.comparing(c -> ((LocalDate) c[0]).atTime(((TransitData.Outage) c[1]).start)));
        List<Object> objects = new ArrayList<>();
        for (Object[] c : coming.subList(0, Math.min(limit, coming.size()))) {
            LocalDate day = (LocalDate) c[0];
            TransitData.Outage o = (TransitData.Outage) c[1];
            objects.add(obj("id", o.id * 100000 + (int) (day.toEpochDay() % 100000), "name", o.name, "description", o.description,
                    "start", withOffset(day.atTime(o.start)), "end", withOffset(day.atTime(o.end)), "traffic_light_id", o.trafficLightId));
        }
        return Reply.json(obj("objects", objects));
    }

    /**
     * A card's balance and operations, newest first, if the hash is md5("dd.MM.yyyy.CARD") of a
     * day around today; EMPTY_CARD for a card without operations.
     */
    private Reply balance(Call call) throws NoSuchAlgorithmException {
        String number = call.param("card");
        TransitData.Card card = number == null ? null : data.card(number);
        if (card == null)
            return Reply.status(404);
        boolean hashOk = false;
        for (int day = -1; day <= 1; day++) {
            String text = call.now().toLocalDate().plusDays(day).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "." + number;
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
            hashOk |= md5.equals(call.param("hash"));
        }
        if (!hashOk)
            return Reply.status(403);
        if (card.operations.isEmpty())
            return Reply.text("EMPTY_CARD");
        List<TransitData.CardOperation> operations = new ArrayList<>(card.operations);
        operations.sort(Comparator.comparing(op -> op.time));
        double balance = 0;
        int exemption = card.exemptionLimit;
        YearMonth month = null;
        List<Object> history = new ArrayList<>();
        for (TransitData.CardOperation op : operations) {
            if (!YearMonth.from(op.time).equals(month)) {
                month = YearMonth.from(op.time);
                exemption = card.exemptionLimit;
            }
            double sum = op.sum;
            if (op.ride && exemption > 0) {
                exemption--;
                sum = 0;
            } else if (op.ride) {
                sum = card.tariff;
                balance -= sum;
            } else {
                balance += sum;
            }
            history.add(0, obj("date", op.time.format(CARD_DATE), "type", op.ride ? "payment" : "replenishment", "sum", sum,
                    "agent", op.agent, "exemption_balance", exemption, "balance", balance,
                    "tariff", op.ride ? card.tariff : 0.0, "route", op.route));
        }
        if (!YearMonth.from(call.now()).equals(month))
            exemption = card.exemptionLimit;
        return Reply.json(obj("card", card.number, "exemption_balance", exemption, "exemption_limit", card.exemptionLimit,
                "balance", balance, "title", card.title, "history", history));
    }

    /** The offline map's date, size in bytes and address on this server. */
    private Reply mapInfo(Call call) {
        if (!"mbtiles".equals(call.param("type")) || map() == null)
            return Reply.status(404);
        String host = call.host != null ? "http://" + call.host : origin();
        return Reply.json(obj("pub_date", data.mapPubDate.toString(), "size", map().length, "url", host + MAP_PATH));
    }

    /** Placeholder tiles over the stops at zoom 11 to 17, the zooms that the app reads. */
    private byte[] map() {
        if (builtMap == null) {
            double south = 90, west = 180, north = -90, east = -180;
            for (TransitData.Stop s : data.stops) {
                south = Math.min(south, s.lat);
                north = Math.max(north, s.lat);
                west = Math.min(west, s.lon);
                east = Math.max(east, s.lon);
            }
            builtMap = MapTiles.mbtiles("Тюмень", south - 0.01, west - 0.01, north + 0.01, east + 0.01, 11, 17);
        }
        return builtMap;
    }

    private String withOffset(LocalDateTime time) {
        ZoneId zone = clock.getZone();
        return time.atZone(zone).format(WITH_OFFSET);
    }
}
