// Stand-in for the fleet backend named in api/ApiRequests (it commands real vehicles and can't be had here), written from the app's requests and the keys it reads.
package fleetbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An HTTP server on the loopback address serving the app's paths. Customers, users, vehicles,
 * messages and route points come from /fleet-data.json; every change stays in memory. Each handled
 * request prints one line: method, path, the fields acted on, then "-> status note".
 */
public class FleetBackend {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final List<String> PATHS = List.of("/login", "/logout", "/vehicles", "/vehicle", "/report",
            "/feedback/post", "/request/send", "/location/android", "/checkin");

    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final JSONArray customers;
    private final JSONObject routes;
    private final Map<String, JSONObject[]> sessions = new HashMap<>(); // id -> {customer, user}
    private final Set<String> fastTracking = new HashSet<>();
    private final Map<String, JSONObject> checkins = new HashMap<>(); // installation id -> last check-in
    private int lastFeedbackId;

    private record Reply(int status, Object body, String note) {}

    private FleetBackend(int port) throws Exception {
        try (InputStream in = FleetBackend.class.getResourceAsStream("/fleet-data.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            customers = data.getJSONArray("customers");
            routes = data.getJSONObject("routes");
        }
        for (int c = 0; c < customers.length(); c++) {
            JSONArray users = customers.getJSONObject(c).getJSONArray("users");
            for (int u = 0; u < users.length(); u++) {
                JSONArray messages = users.getJSONObject(u).getJSONArray("feedback");
                for (int m = 0; m < messages.length(); m++)
                    lastFeedbackId = Math.max(lastFeedbackId, Integer.parseInt(messages.getJSONObject(m).getString("FEEDBACK_ID")));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given port of the loopback address; 0 picks a free one. */
    public static FleetBackend start(int port) {
        try {
            return new FleetBackend(port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        StringBuilder fields = new StringBuilder();
        Reply reply;
        try {
            // org.json reads the app's single-quoted bodies as well.
            reply = answer(path, body.isEmpty() ? new JSONObject() : new JSONObject(body), fields);
        } catch (Exception e) {
            reply = fail("Bad request");
        }
        String line = exchange.getRequestMethod() + " " + path + fields + " -> " + reply.status
                + (reply.note.isEmpty() ? "" : " " + reply.note);
        System.out.println(line);
        log.add(line);
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply answer(String path, JSONObject in, StringBuilder f) throws Exception {
        boolean feedbackGet = path.startsWith("/feedback/get/");
        if (!feedbackGet && !PATHS.contains(path)) return new Reply(404, "{\"Message\":\"Not found\"}", "");
        if (path.equals("/login")) return login(in, f);
        if (path.equals("/checkin")) {
            for (String k : new String[]{"installationid", "app_version", "locations", "notifications", "pushuser", "language"})
                f.append(' ').append(k).append('=').append(in.optString(k));
            checkins.put(in.optString("installationid"), in);
            return new Reply(200, new JSONObject(), "");
        }
        String sessionId = feedbackGet ? path.substring("/feedback/get/".length()) : in.optString("sessionid");
        JSONObject[] session = sessions.get(sessionId);
        if (session == null) {
            f.append(" session=").append(sessionId);
            return fail("Session not found");
        }
        JSONObject customer = session[0], user = session[1];
        f.append(" user=").append(user.getString("name"));
        if (feedbackGet) {
            JSONArray messages = user.getJSONArray("feedback");
            return new Reply(200, messages, "messages=" + messages.length());
        }
        switch (path) {
            case "/logout":
                sessions.remove(sessionId);
                return new Reply(200, new JSONObject(), "ended");
            case "/vehicles":
                JSONArray vehicles = customer.getJSONArray("vehicles");
                return new Reply(200, vehicles, "vehicles=" + vehicles.length());
            case "/feedback/post":
                JSONObject message = new JSONObject().put("FEEDBACK_ID", String.valueOf(++lastFeedbackId))
                        .put("FEEDBACK_DATE", LocalDateTime.now().format(TIME)).put("FEEDBACK_SUBJECT", "")
                        .put("FEEDBACK_BODY", in.optString("body"));
                user.getJSONArray("feedback").put(message);
                return new Reply(200, message, "id=" + lastFeedbackId);
            case "/location/android":
                for (String k : new String[]{"latitude", "longitude", "speed", "course", "battery_state", "battery_level", "timestamp"})
                    f.append(' ').append(k).append('=').append(in.optString(k));
                JSONArray track = user.optJSONArray("track");
                if (track == null) user.put("track", track = new JSONArray());
                track.put(in);
                return new Reply(200, new JSONObject(), "points=" + track.length());
        }
        String vehicleId = in.optString("vehicleid");
        f.append(" vehicleid=").append(vehicleId);
        JSONObject vehicle = find(customer.getJSONArray("vehicles"), "VEHICLE_ID", vehicleId);
        if (vehicle == null) return fail("Unknown vehicle");
        if (path.equals("/vehicle")) return new Reply(200, vehicle, "");
        if (path.equals("/report")) return report(in, f, vehicle);
        return command(in, f, vehicle, user);
    }

    private Reply login(JSONObject in, StringBuilder f) throws Exception {
        String customerName = in.optString("CustomerName"), userName = in.optString("Username");
        f.append(" customer=").append(customerName).append(" user=").append(userName);
        JSONObject customer = find(customers, "name", customerName);
        if (customer == null) return fail("Unknown customer");
        JSONObject user = find(customer.getJSONArray("users"), "name", userName);
        if (user == null) return fail("Unknown user");
        if (!user.getString("password").equals(in.optString("Password"))) return fail("Wrong password");
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, new JSONObject[]{customer, user});
        JSONObject out = new JSONObject().put("SESSION_ID", sessionId);
        for (String k : new String[]{"ADMIN", "PICTURE", "VEHICLE_ID", "USER_ID"}) out.put(k, user.getString(k));
        for (String k : new String[]{"CUSTOMER_ID", "CUSTOMER_TITLE", "RETAILER_ID", "RETAILER_NAME", "SATELITE_URL"})
            out.put(k, customer.getString(k));
        return new Reply(200, out, "session=" + sessionId);
    }

    /** Route points of the vehicle from startdate to enddate, both included, in the app's local time. */
    private Reply report(JSONObject in, StringBuilder f, JSONObject vehicle) throws Exception {
        String start = in.optString("startdate"), end = in.optString("enddate");
        f.append(" startdate=").append(start).append(" enddate=").append(end);
        LocalDateTime from = parseDate(start), to = parseDate(end);
        JSONArray route = routes.optJSONArray(vehicle.getString("VEHICLE_ID")), points = new JSONArray();
        for (int i = 0; route != null && i < route.length(); i++) {
            LocalDateTime time = LocalDateTime.parse(route.getJSONObject(i).getString("LOCAL_TIME"));
            if (!time.isBefore(from) && !time.isAfter(to))
                points.put(new JSONObject(route.getJSONObject(i).toString()).put("VEHICLE_NAME", vehicle.getString("VEHICLE_NAME")));
        }
        if (points.length() == 0) return new Reply(200, new JSONObject().put("Message", "No data"), "points=0");
        return new Reply(200, points, "points=" + points.length());
    }

    private Reply command(JSONObject in, StringBuilder f, JSONObject vehicle, JSONObject user) throws Exception {
        String request = in.optString("requestid"), parameter = in.optString("parameter");
        f.append(" requestid=").append(request).append(" parameter=").append(parameter.isEmpty() ? "" : "***");
        String vehicleId = vehicle.getString("VEHICLE_ID"), note;
        switch (request) {
            case "501": vehicle.put("LOCAL_TIME", LocalDateTime.now().format(TIME)); note = "updated"; break;
            case "502": fastTracking.add(vehicleId); note = "fast on"; break;
            case "503": fastTracking.remove(vehicleId); note = "fast off"; break;
            case "705":
                if (!parameter.equals(user.getString("password"))) return fail("Wrong password");
                vehicle.put("OUT0", "1");
                note = "locked";
                break;
            case "706": vehicle.put("OUT0", "0"); note = "unlocked"; break;
            default: return fail("Unknown request");
        }
        return new Reply(200, new JSONObject().put("STATUS", note), note);
    }

    /** Reads "2024-3-7 09:05" and the like: year, month, day, then hour, minute, second if given. */
    private static LocalDateTime parseDate(String text) {
        String[] parts = text.trim().split("\\D+");
        int[] v = new int[6];
        for (int i = 0; i < Math.min(6, parts.length); i++) v[i] = Integer.parseInt(parts[i]);
        return LocalDateTime.of(v[0], v[1], v[2], v[3], v[4], v[5]);
    }

    private static JSONObject find(JSONArray items, String key, String value) throws Exception {
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString(key).equals(value)) return items.getJSONObject(i);
        return null;
    }

    private static Reply fail(String message) {
        return new Reply(400, "{\"Message\":" + JSONObject.quote(message) + "}", message);
    }
}
