// Stand-in for the driver app's backend server (REST API and socket.io on one port).
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.Reader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Backend stand-in: accounts, tokens, vehicles and rates, trips, ratings, earnings over REST; live events over socket.io. */
public class StubServer {
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final JsonObject db;
    private final JsonArray trips = new JsonArray(), ratings = new JsonArray();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Boolean> signupTokens = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<Integer, String> pushTokens = new HashMap<>();
    private final Map<Integer, UUID> sockets = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private JsonObject lastLocation, bookingRange, lastStartRide, lastTaxiMeter;
    private String lastSms;
    private int nextTripId = 1;
    private final SocketIOServer io;
    private final int port;

    /** Thrown by a REST call: HTTP status and message. */
    public static class Fail extends RuntimeException {
        public final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private StubServer(int port, JsonObject db) {
        this.db = db;
        this.port = port;
        Configuration config = new Configuration();
        config.setPort(port);
        config.setAllowCustomRequests(true);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                // The library's last handler answers 400 to any non-socket.io request, so REST goes before it.
                pipeline.addBefore(WRONG_URL_HANDLER, "rest", new Rest());
            }
        });
        io.addEventListener("HANDSHAKE", Map.class, (client, data, ack) -> {
            synchronized (this) {
                Integer id = tokens.get(String.valueOf(data.get("token")));
                if (id != null) sockets.put(id, client.getSessionId());
            }
        });
        io.addDisconnectListener(client -> {
            synchronized (this) {
                sockets.values().remove(client.getSessionId());
            }
        });
        io.addEventListener("DRIVER_LOCATION", Map.class, (client, data, ack) -> {
            synchronized (this) {
                lastLocation = GSON.toJsonTree(data).getAsJsonObject();
            }
        });
        io.addEventListener("UPDATE_BOOKING_RANGE", Map.class, (client, data, ack) -> {
            synchronized (this) {
                bookingRange = GSON.toJsonTree(data).getAsJsonObject();
            }
        });
        io.addEventListener("START_RIDE", Map.class, (client, data, ack) -> {
            synchronized (this) {
                lastStartRide = GSON.toJsonTree(data).getAsJsonObject();
                relay("START_RIDE", lastStartRide);
            }
        });
        io.addEventListener("TAXI_METER", Map.class, (client, data, ack) -> {
            synchronized (this) {
                lastTaxiMeter = GSON.toJsonTree(data).getAsJsonObject();
                relay("TAXI_METER", lastTaxiMeter);
            }
        });
    }

    public static StubServer start(int port, Path dataFile) throws Exception {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        JsonObject db;
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(r).getAsJsonObject();
        }
        StubServer server = new StubServer(port, db);
        server.io.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json"));
        System.out.println("Stub server listening on port " + s.port());
    }

    public void stop() {
        io.stop();
    }

    public int port() {
        return port;
    }

    public synchronized JsonArray trips() {
        return trips.deepCopy();
    }

    public synchronized JsonArray ratings() {
        return ratings.deepCopy();
    }

    public synchronized JsonObject lastDriverLocation() {
        return lastLocation;
    }

    public synchronized JsonObject bookingRange() {
        return bookingRange;
    }

    public synchronized JsonObject lastStartRide() {
        return lastStartRide;
    }

    public synchronized JsonObject lastTaxiMeter() {
        return lastTaxiMeter;
    }

    public synchronized String lastSms() {
        return lastSms;
    }

    public synchronized Map<Integer, String> pushTokens() {
        return new HashMap<>(pushTokens);
    }

    public synchronized boolean isOnline(int driverId) {
        JsonObject v = vehicleOf(driverId);
        return v != null && v.get("availability").getAsBoolean();
    }

    public synchronized boolean hasSocket(int userId) {
        return client(userId) != null;
    }

    /** The account with this mobile no as the server holds it (password and rate included), or null. */
    public synchronized JsonObject user(String phone) {
        JsonObject u = find(db.getAsJsonArray("users"), "phone", phone);
        return u == null ? null : u.deepCopy();
    }

    /** One REST call as the HTTP handler runs it: returns the JSON reply or throws Fail. */
    public synchronized JsonElement call(String method, String path, String token, String body) {
        return handle(method, path, token, body).deepCopy();
    }

    private JsonElement handle(String method, String path, String token, String body) {
        JsonObject in = body == null || body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String[] parts = path.split("/");
        int n = 0;
        for (String p : parts) if (p.matches("\\d+")) n = Integer.parseInt(p);
        switch (method + " " + path.replaceAll("/\\d+", "/#")) {
            case "POST /api/account/authenticate": {
                JsonObject u = find(db.getAsJsonArray("users"), "phone", str(in, "username"));
                if (u == null || !"custom".equals(str(in, "grantType")) || !str(u, "password").equals(str(in, "password")))
                    throw new Fail(401, "Invalid mobile no or passcode");
                return withToken(u);
            }
            case "POST /api/account/initialize": {
                if (!str(db, "appKey").equals(str(in, "key"))) throw new Fail(401, "Unknown app key");
                String t = UUID.randomUUID().toString();
                signupTokens.put(t, true);
                JsonObject o = new JsonObject();
                o.addProperty("signupToken", t);
                return o;
            }
            case "POST /api/account/reset-code": {
                signupOrUser(token);
                String phone = str(in, "phone");
                if (find(db.getAsJsonArray("users"), "phone", phone) == null) throw new Fail(404, "No account with this mobile no");
                String code = String.format("%04d", random.nextInt(10000));
                resetCodes.put(phone, code);
                lastSms = "Wave verification code :" + code;
                System.out.println("SMS to " + phone + ": " + lastSms);
                return success("Code sent");
            }
            case "POST /api/account/verify-code": {
                signupOrUser(token);
                String phone = str(in, "phone");
                if (phone.isEmpty() || !str(in, "code").equals(resetCodes.get(phone))) throw new Fail(401, "Wrong code");
                resetCodes.remove(phone);
                return withToken(find(db.getAsJsonArray("users"), "phone", phone));
            }
            case "PUT /api/profile/password": {
                JsonObject u = auth(token);
                if (str(in, "password").isEmpty()) throw new Fail(400, "Empty password");
                u.addProperty("password", str(in, "password"));
                return success("Password changed");
            }
            case "POST /api/profile/rating": {
                JsonObject u = auth(token);
                int ratee = in.get("rateeId").getAsInt(), rate = in.get("rate").getAsInt();
                JsonObject rated = find(db.getAsJsonArray("users"), "id", String.valueOf(ratee));
                if (rated == null || rate < 0 || rate > 5) throw new Fail(400, "Bad rating");
                JsonObject r = new JsonObject();
                r.addProperty("raterId", u.get("id").getAsInt());
                r.addProperty("rateeId", ratee);
                r.addProperty("rate", rate);
                ratings.add(r);
                double sum = 0;
                int count = 0;
                for (JsonElement e : ratings)
                    if (e.getAsJsonObject().get("rateeId").getAsInt() == ratee) {
                        sum += e.getAsJsonObject().get("rate").getAsInt();
                        count++;
                    }
                rated.addProperty("rate", sum / count);
                return r;
            }
            case "GET /api/driver/earnings": {
                int id = driver(token).get("id").getAsInt();
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                JsonArray lots = new JsonArray();
                double earning = 0;
                for (JsonElement e : trips) {
                    JsonObject t = e.getAsJsonObject();
                    if (is(t, "driverId", id) && "finished".equals(str(t, "bookingStatus")) && str(t, "endDate").startsWith(today)) {
                        double amount = t.getAsJsonObject("transaction").get("amount").getAsDouble();
                        earning += amount;
                        JsonObject lot = new JsonObject();
                        lot.add("id", t.get("id"));
                        lot.add("startAddress", t.get("startAddress"));
                        lot.add("endAddress", t.get("endAddress"));
                        lot.addProperty("amount", amount);
                        lot.add("date", t.get("endDate"));
                        lots.add(lot);
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("earning", earning);
                o.addProperty("tripsCount", lots.size());
                o.add("trips", lots);
                return o;
            }
            case "GET /api/driver/vehicle":
                return vehicle(token);
            case "GET /api/driver/vehicle-rates/#": {
                driver(token);
                JsonObject rates = db.getAsJsonObject("rates").getAsJsonObject(String.valueOf(n));
                if (rates == null) throw new Fail(404, "No rates for this vehicle type");
                return rates;
            }
            case "PUT /api/driver/online/#": {
                if (n > 1) throw new Fail(400, "Online is 0 or 1");
                JsonObject v = vehicle(token);
                v.addProperty("availability", n == 1);
                return v;
            }
            case "GET /api/trip/request": {
                int id = driver(token).get("id").getAsInt();
                for (JsonElement e : trips) {
                    JsonObject t = e.getAsJsonObject();
                    if ("pending".equals(str(t, "bookingStatus")) && (is(t, "driverId", id) || !t.has("driverId") && isOnline(id))) {
                        t.addProperty("driverId", id);
                        return t;
                    }
                }
                throw new Fail(404, "No trip request");
            }
            case "PUT /api/trip": {
                JsonObject t = driverTrip(token, in.has("id") ? in.get("id").getAsInt() : 0);
                String booking = str(in, "bookingStatus"), status = str(in, "status");
                if (!booking.matches("|accepted|rejected|cancelled|onmeter|finished") || !status.matches("|pending|ongoing|complete|cancelled"))
                    throw new Fail(400, "Unknown status");
                if (!booking.isEmpty()) t.addProperty("bookingStatus", booking);
                if (!status.isEmpty()) t.addProperty("status", status);
                return t;
            }
            case "POST /api/trip/#/end": {
                JsonObject t = driverTrip(token, n);
                if (!"cash".equals(str(in, "type")) || !in.has("amount")) throw new Fail(400, "Cash transaction with amount expected");
                t.add("transaction", in);
                t.addProperty("bookingStatus", "finished");
                t.addProperty("status", "complete");
                t.addProperty("endDate", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
                return t;
            }
            case "POST /api/token/subscribe": {
                JsonObject u = auth(token);
                if (str(in, "token").isEmpty()) throw new Fail(400, "Empty push token");
                pushTokens.put(u.get("id").getAsInt(), str(in, "token"));
                return success("Subscribed");
            }
            case "POST /api/trip/ride-request": {
                JsonObject u = auth(token);
                if (!"2".equals(str(u, "role"))) throw new Fail(403, "Passengers only");
                JsonObject t = new JsonObject();
                t.addProperty("id", nextTripId++);
                t.add("passengerId", u.get("id"));
                t.add("passenger", publicUser(u));
                for (String k : new String[]{"startAddress", "endAddress", "startLat", "startLon", "endLat", "endLon"})
                    if (in.has(k)) t.add(k, in.get(k));
                t.addProperty("bookingStatus", "pending");
                t.addProperty("status", "pending");
                trips.add(t);
                for (JsonElement e : db.getAsJsonArray("users")) {
                    int id = e.getAsJsonObject().get("id").getAsInt();
                    SocketIOClient c = client(id);
                    if ("3".equals(str(e.getAsJsonObject(), "role")) && c != null && isOnline(id)) {
                        t.addProperty("driverId", id);
                        JsonObject offer = new JsonObject();
                        offer.add("trip", t);
                        offer.add("from", t.get("passenger"));
                        c.sendEvent("RIDE_REQUEST", GSON.fromJson(offer, Map.class));
                        break;
                    }
                }
                return t;
            }
            case "POST /api/trip/#/cancel": {
                JsonObject u = auth(token), t = find(trips, "id", String.valueOf(n));
                if (t == null || !is(t, "passengerId", u.get("id").getAsInt())) throw new Fail(404, "No such trip");
                if (str(t, "bookingStatus").matches("finished|cancelled")) throw new Fail(409, "Trip already closed");
                t.addProperty("bookingStatus", "cancelled");
                t.addProperty("status", "cancelled");
                SocketIOClient c = t.has("driverId") ? client(t.get("driverId").getAsInt()) : null;
                if (c != null) c.sendEvent("PASSENGER_CANCEL_RIDE_REQUEST", GSON.fromJson("{\"tripId\":" + n + "}", Map.class));
                return t;
            }
            default:
                throw new Fail(404, "No such call: " + method + " " + path);
        }
    }

    private void relay(String event, JsonObject data) {
        SocketIOClient c = data.has("to") && data.get("to").isJsonPrimitive() ? client(data.get("to").getAsInt()) : null;
        if (c != null) c.sendEvent(event, GSON.fromJson(data, Map.class));
    }

    private SocketIOClient client(int userId) {
        UUID id = sockets.get(userId);
        return id == null ? null : io.getClient(id);
    }

    private JsonObject withToken(JsonObject u) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, u.get("id").getAsInt());
        JsonObject o = publicUser(u);
        o.addProperty("token", t);
        return o;
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        return o;
    }

    private JsonObject auth(String token) {
        Integer id = token == null ? null : tokens.get(token);
        if (id == null) throw new Fail(401, "Not signed in");
        return find(db.getAsJsonArray("users"), "id", String.valueOf(id));
    }

    private void signupOrUser(String token) {
        if (token == null || !signupTokens.containsKey(token) && !tokens.containsKey(token)) throw new Fail(401, "Initialize first");
    }

    private JsonObject driver(String token) {
        JsonObject u = auth(token);
        if (!"3".equals(str(u, "role"))) throw new Fail(403, "Drivers only");
        return u;
    }

    private JsonObject vehicle(String token) {
        JsonObject v = vehicleOf(driver(token).get("id").getAsInt());
        if (v == null) throw new Fail(404, "No vehicle");
        return v;
    }

    private JsonObject vehicleOf(int driverId) {
        return find(db.getAsJsonArray("vehicles"), "driverId", String.valueOf(driverId));
    }

    private JsonObject driverTrip(String token, int tripId) {
        int id = driver(token).get("id").getAsInt();
        JsonObject t = find(trips, "id", String.valueOf(tripId));
        if (t == null || !is(t, "driverId", id)) throw new Fail(404, "No such trip");
        if ("cancelled".equals(str(t, "bookingStatus"))) throw new Fail(409, "Trip was cancelled");
        return t;
    }

    private static JsonObject success(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) if (e.getAsJsonObject().has(key) && str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static boolean is(JsonObject o, String key, int value) {
        return o.has(key) && o.get(key).getAsInt() == value;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Netty handler for the REST paths; "Authorization: Bearer <token>" names the caller. */
    private class Rest extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
            String auth = req.headers().get(HttpHeaderNames.AUTHORIZATION);
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            int code = 200;
            JsonElement reply;
            try {
                reply = call(req.method().name(), new QueryStringDecoder(req.uri()).path(), token, req.content().toString(StandardCharsets.UTF_8));
            } catch (Exception e) {
                code = e instanceof Fail ? ((Fail) e).code : 400;
                JsonObject o = new JsonObject();
                o.addProperty("success", false);
                o.addProperty("message", String.valueOf(e.getMessage()));
                reply = o;
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(code), Unpooled.wrappedBuffer(bytes));
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
            res.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
            res.headers().set(HttpHeaderNames.CONNECTION, "close");
            ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
