/*
 * Stand-in for the app's backend server (API.URL), which cannot be had here.
 *
 * A small HTTP server on 127.0.0.1 that serves, under "/api/", every endpoint the app calls, with
 * the request fields and answer shapes the app's code sends and reads. Its state is seeded from
 * stubs/data/seed.json (or the file named by the system property "backend.seed") and changed by
 * the calls; every answer is computed from that state and from the request. Every call but login
 * needs "Authorization: Bearer <token>" of a logged-in collector, else HTTP 401.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend stand-in. Start it with {@link #start(int)} or {@link #shared()}, point the app's
 * base address at {@link #url()}, and call {@link #reset()} to go back to the seed.
 */
public class BackendStub {

    private static final ZoneId MANILA = ZoneId.of("Asia/Manila");
    private static final DateTimeFormatter CREATED_AT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.000000'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
    private static final double EARTH_RADIUS_KM = 6371.0088;
    /** The lists a state holds; missing ones are added empty on reset. */
    private static final String[] LISTS = {"collectors", "borrowers", "accounts", "tasks",
            "account_histories", "announcements", "alerts", "notifications", "dtrs", "addresses",
            "locations", "itineraries", "surveillance"};

    private static BackendStub shared;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path seed;
    private final SecureRandom random = new SecureRandom();
    private JSONObject state;

    /** An answer with its HTTP status. */
    private record Reply(int status, JSONObject body) {
    }

    private BackendStub(HttpServer server, Path seed) {
        this.server = server;
        this.seed = seed;
        this.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stub");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Starts a stand-in on 127.0.0.1 at the given port (0 picks a free one), seeded from
     * stubs/data/seed.json under the working directory, or from the system property "backend.seed".
     */
    public static BackendStub start(int port) throws IOException, JSONException {
        Path seed = Paths.get(System.getProperty("backend.seed", "stubs/data/seed.json"));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        BackendStub stub = new BackendStub(server, seed);
        stub.reset();
        server.createContext("/api/", stub::handle);
        server.setExecutor(stub.executor);
        server.start();
        return stub;
    }

    /** One stand-in for the whole JVM, started on a free port on the first call. */
    public static synchronized BackendStub shared() throws JSONException {
        if (shared == null) {
            try {
                shared = start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return shared;
    }

    /** The base address; the app appends "api/..." to it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Reloads the state from the seed file; every token is dropped. */
    public synchronized void reset() throws JSONException {
        try {
            state = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the seed " + seed.toAbsolutePath(), e);
        }
        state.remove("_comment");
        for (String name : LISTS) {
            if (state.optJSONArray(name) == null) {
                state.put(name, new JSONArray());
            }
        }
        state.put("tokens", new JSONObject());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (BackendStub.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    /** The live state: the seed's lists, as the calls changed them, and "tokens" (token to collector id). */
    public synchronized JSONObject state() {
        return state;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> form = new HashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), form);
            readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            reply = dispatch(path, exchange.getRequestHeaders().getFirst("Authorization"), form);
        } catch (Exception e) {
            reply = new Reply(500, new JSONObject(Map.of("success", false, "message", "Server error: " + e)));
        }
        byte[] body = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Adds the fields of an application/x-www-form-urlencoded text (a body or a query). */
    private static void readForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!name.isEmpty()) {
                form.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    private synchronized Reply dispatch(String path, String authorization, Map<String, String> form) throws JSONException {
        if (path.equals("login")) {
            return new Reply(200, login(form));
        }
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim() : "";
        JSONObject collector = token.isEmpty() ? null : find("collectors", "id", str(tokens(), token));
        if (collector == null) {
            return new Reply(401, fail("Unauthorized"));
        }
        if (path.startsWith("checkTaskId/")) {
            return new Reply(200, checkTaskId(path.substring("checkTaskId/".length())));
        }
        JSONObject answer = switch (path) {
            case "logout" -> logout(token, collector);
            case "check_collector_verification" -> verification(collector, form);
            case "collector/getCollectorProfile" -> profile(collector);
            case "check_notifications" -> checkNotifications(collector);
            case "notifications" -> notifications(collector);
            case "mark_all_as_read" -> markAllAsRead(collector);
            case "collector/checkNewNotifications" -> newNotifications(collector);
            case "check_announcement" -> announcement();
            case "check_alert" -> alerts(collector);
            case "locate/collector" -> locateCollector(collector, form);
            case "locate/borrower" -> pendingTasks(collector);
            case "collector/updateStatus" -> updateStatus(collector, form);
            case "fetchTaskId" -> fetchTaskId(collector, form);
            case "refresh_account_list" -> refreshAccountList(collector);
            case "collector/doneTask" -> doneTask(collector, form);
            case "locate/under_surveilance/collector" -> underSurveillance(collector, form);
            case "add_new_address" -> addNewAddress(collector, form);
            case "update_current_address" -> updateCurrentAddress(form);
            case "collector/account_history" -> accountHistory(collector);
            case "collector/specific/account_history" -> specificAccountHistory(collector, form);
            case "collector/dtr_history" -> dtrHistory(collector);
            default -> null;
        };
        return answer == null ? new Reply(404, fail("Not found: " + path)) : new Reply(200, answer);
    }

    // ---- Collectors, sessions and time records ----

    private JSONObject login(Map<String, String> form) throws JSONException {
        String username = form.getOrDefault("username", "").trim();
        String password = form.getOrDefault("password", "");
        if (username.isEmpty() || password.isEmpty()) {
            return fail("Username and password are required");
        }
        JSONObject collector = find("collectors", "username", username);
        if (collector == null || !str(collector, "password").equals(password)) {
            return fail("Invalid username or password");
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens().put(token.toString(), collector.opt("id"));
        return obj("success", true, "token", token.toString(),
                "collector", obj("id", collector.opt("id"), "full_name", str(collector, "full_name"),
                        "username", username));
    }

    private JSONObject logout(String token, JSONObject collector) throws JSONException {
        tokens().remove(token);
        JSONObject dtr = todayDtr(collector);
        if (dtr != null) {
            dtr.put("time_out", clock());
        }
        return obj("success", true);
    }

    private JSONObject verification(JSONObject collector, Map<String, String> form) throws JSONException {
        String phoneNumber = form.getOrDefault("phoneNumber", "");
        if (!phoneNumber.isEmpty()) {
            collector.put("last_phone_number", phoneNumber);
        }
        String status = str(collector, "verification_status");
        if (status.equals("verified") && todayDtr(collector) == null) {
            add("dtrs", obj("collector_id", collector.opt("id"), "date", today().toString(),
                    "time_in", clock(), "time_out", null, "remarks", null, "visited", 0));
        }
        return obj("success", true, "verification_status", obj("verification_status", status));
    }

    private JSONObject profile(JSONObject collector) throws JSONException {
        int total = 0;
        int pending = 0;
        int paid = 0;
        int unpaid = 0;
        for (JSONObject task : where("tasks", "collector_id", str(collector, "id"))) {
            if (!str(task, "status").equals("done")) {
                total++;
                pending++;
            } else if (isToday(str(task, "done_at"))) {
                total++;
                if (str(task, "result").equals("settled")) {
                    paid++;
                } else {
                    unpaid++;
                }
            }
        }
        return obj("success", true,
                "collector", obj("id", collector.opt("id"), "full_name", str(collector, "full_name")),
                "totalDistance", Math.round(todayDistance(collector) * 100) / 100.0,
                "totalTasks", total, "pendingTasks", pending, "paidTasks", paid, "unpaidTasks", unpaid);
    }

    /** Kilometres between today's posted locations of the collector, in order; (0, 0) is no fix. */
    private double todayDistance(JSONObject collector) {
        double km = 0;
        JSONObject last = null;
        for (JSONObject location : where("locations", "collector_id", str(collector, "id"))) {
            double lat = location.optDouble("latitude", 0);
            double lon = location.optDouble("longitude", 0);
            if (!isToday(str(location, "created_at")) || (lat == 0 && lon == 0)) {
                continue;
            }
            if (last != null) {
                km += haversine(last.optDouble("latitude"), last.optDouble("longitude"), lat, lon);
            }
            last = location;
        }
        return km;
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private JSONObject todayDtr(JSONObject collector) {
        String date = today().toString();
        for (JSONObject dtr : where("dtrs", "collector_id", str(collector, "id"))) {
            if (str(dtr, "date").equals(date)) {
                return dtr;
            }
        }
        return null;
    }

    private JSONObject dtrHistory(JSONObject collector) throws JSONException {
        List<JSONObject> dtrs = where("dtrs", "collector_id", str(collector, "id"));
        if (dtrs.isEmpty()) {
            return fail("No time records yet");
        }
        dtrs.sort(Comparator.comparing((JSONObject dtr) -> str(dtr, "date")).reversed());
        JSONArray list = new JSONArray();
        for (JSONObject dtr : dtrs) {
            list.put(pick(dtr, "date", "time_in", "time_out", "remarks", "visited"));
        }
        return obj("success", true, "DTRs", list);
    }

    // ---- Notifications, announcements and alerts ----

    private JSONObject checkNotifications(JSONObject collector) throws JSONException {
        boolean unread = false;
        for (JSONObject notification : where("notifications", "collector_id", str(collector, "id"))) {
            unread |= !notification.optBoolean("is_read");
        }
        return obj("success", true, "hasUnreadNotifications", unread);
    }

    private JSONObject notifications(JSONObject collector) throws JSONException {
        List<JSONObject> mine = where("notifications", "collector_id", str(collector, "id"));
        mine.sort(Comparator.comparing((JSONObject n) -> str(n, "created_at")).reversed());
        JSONArray list = new JSONArray();
        for (JSONObject notification : mine) {
            list.put(obj("id", notification.opt("id"), "title", str(notification, "title"),
                    "message", str(notification, "message"), "is_read", notification.optBoolean("is_read"),
                    "created_at", str(notification, "created_at")));
        }
        return obj("success", true, "notifications", list);
    }

    private JSONObject markAllAsRead(JSONObject collector) throws JSONException {
        for (JSONObject notification : where("notifications", "collector_id", str(collector, "id"))) {
            notification.put("is_read", true);
        }
        return obj("success", true);
    }

    /** Notifications not handed out yet, oldest first; each is handed out once. */
    private JSONObject newNotifications(JSONObject collector) throws JSONException {
        List<JSONObject> mine = where("notifications", "collector_id", str(collector, "id"));
        mine.sort(Comparator.comparing((JSONObject n) -> str(n, "created_at")));
        JSONArray list = new JSONArray();
        for (JSONObject notification : mine) {
            if (!notification.optBoolean("delivered")) {
                notification.put("delivered", true);
                list.put(pick(notification, "id", "title", "message"));
            }
        }
        return obj("success", true, "notifications", list);
    }

    private JSONObject announcement() throws JSONException {
        JSONObject latest = null;
        for (JSONObject announcement : items("announcements")) {
            if (latest == null || str(announcement, "created_at").compareTo(str(latest, "created_at")) > 0) {
                latest = announcement;
            }
        }
        return obj("success", true, "announcements",
                latest == null ? null : pick(latest, "id", "title", "message", "created_at"));
    }

    /** Alerts for this collector and for everyone (no collector_id). */
    private JSONObject alerts(JSONObject collector) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject alert : items("alerts")) {
            String to = str(alert, "collector_id");
            if (to.isEmpty() || to.equals(str(collector, "id"))) {
                list.put(pick(alert, "id", "title", "message"));
            }
        }
        return obj("success", true, "alerts", list);
    }

    // ---- Locations ----

    private JSONObject locateCollector(JSONObject collector, Map<String, String> form) throws JSONException {
        postLocation(collector, form, "locate/collector");
        return obj("success", true);
    }

    /** Stores the location fields of a form, when it has them. */
    private void postLocation(JSONObject collector, Map<String, String> form, String source) throws JSONException {
        if (!form.containsKey("latitude") || !form.containsKey("longitude")) {
            return;
        }
        add("locations", obj("collector_id", collector.opt("id"),
                "latitude", number(form.get("latitude")), "longitude", number(form.get("longitude")),
                "speed", number(form.get("speed")), "task_id", form.getOrDefault("task_id", ""),
                "under_surveilance", form.getOrDefault("under_surveilance", "0"),
                "location_status", form.getOrDefault("location_status", "1"), "source", source));
    }

    private JSONObject underSurveillance(JSONObject collector, Map<String, String> form) throws JSONException {
        String message = form.getOrDefault("under_surveillance_notification_message", "");
        JSONObject task = find("tasks", "id", form.getOrDefault("task_id", ""));
        if (task != null) {
            task.put("under_surveillance_message", message);
        }
        add("surveillance", obj("collector_id", collector.opt("id"),
                "task_id", form.getOrDefault("task_id", ""), "message", message));
        return obj("success", true);
    }

    // ---- Tasks ----

    private JSONObject pendingTasks(JSONObject collector) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject task : where("tasks", "collector_id", str(collector, "id"))) {
            if (!str(task, "status").equals("pending")) {
                continue;
            }
            JSONObject account = find("accounts", "id", str(task, "account_id"));
            JSONObject borrower = borrowerOf(account);
            list.put(obj("task_id", task.opt("id"), "account_id", account.opt("id"),
                    "borrower_full_name", str(borrower, "borrower_name"),
                    "tele_full_name", str(task, "tele_full_name"),
                    "borrower_address", str(borrower, "address"),
                    "borrower_latitude", account.opt("latitude"),
                    "borrower_longitude", account.opt("longitude")));
        }
        return obj("success", true, "Total Tasks", list.length(), "Collector Task", list);
    }

    /** Accepts a pending task of the collector; a repeat for the same accepted task answers again. */
    private JSONObject updateStatus(JSONObject collector, Map<String, String> form) throws JSONException {
        JSONObject task = find("tasks", "id", form.getOrDefault("task_id", ""));
        if (task == null || !str(task, "collector_id").equals(str(collector, "id"))) {
            return fail("Task not found");
        }
        if (str(task, "status").equals("done")) {
            return fail("Task already done");
        }
        JSONObject account = find("accounts", "id", str(task, "account_id"));
        if (str(task, "status").equals("pending")) {
            task.put("status", "accepted");
            task.put("accepted_at", now());
            task.put("distance_travelled", form.getOrDefault("distance_travelled", ""));
            account.put("status", "accepted");
            history(account, collector, "accepted");
        }
        postLocation(collector, form, "collector/updateStatus");
        return details(task);
    }

    /** Looks up a running task of any collector, for a rescue or assist itinerary. */
    private JSONObject fetchTaskId(JSONObject collector, Map<String, String> form) throws JSONException {
        String taskId = form.getOrDefault("task_id", "").trim();
        JSONObject task = find("tasks", "id", taskId);
        if (task == null || str(task, "status").equals("done")) {
            return fail("No running task with this ID");
        }
        add("itineraries", obj("collector_id", collector.opt("id"), "task_id", task.opt("id")));
        return details(task);
    }

    private JSONObject checkTaskId(String taskId) throws JSONException {
        JSONObject task = find("tasks", "id", taskId);
        if (task == null) {
            return fail("Task not found");
        }
        return obj("success", true, "taskIsRunning", !str(task, "status").equals("done"));
    }

    /** Puts the collector's accepted, unfinished tasks back to pending. */
    private JSONObject refreshAccountList(JSONObject collector) throws JSONException {
        for (JSONObject task : where("tasks", "collector_id", str(collector, "id"))) {
            if (str(task, "status").equals("accepted")) {
                task.put("status", "pending");
                task.remove("accepted_at");
                find("accounts", "id", str(task, "account_id")).put("status", "assigned");
            }
        }
        return obj("success", true);
    }

    /** Ends a task with the collection report; the account is settled when money was collected. */
    private JSONObject doneTask(JSONObject collector, Map<String, String> form) throws JSONException {
        JSONObject task = find("tasks", "id", form.getOrDefault("task_id", ""));
        if (task == null || !str(task, "collector_id").equals(str(collector, "id"))) {
            return fail("Task not found");
        }
        if (str(task, "status").equals("done")) {
            return fail("Task already done");
        }
        double amount = number(form.get("amount_collected"));
        String result = amount > 0 ? "settled" : "unsettled";
        task.put("status", "done");
        task.put("result", result);
        task.put("done_at", now());
        for (String field : new String[]{"task_status", "task_remarks", "collector_remarks",
                "amount_collected", "p2p_date", "ptp_amount", "account_status", "history_status",
                "notification_message", "task_audio_remarks"}) {
            task.put(field, form.getOrDefault(field, ""));
        }
        task.put("image_bytes", decodedSize(form.get("task_image")));
        task.put("audio_bytes", decodedSize(form.get("task_audio")));

        JSONObject account = find("accounts", "id", str(task, "account_id"));
        account.put("status", result);
        account.put("amount_collected", form.getOrDefault("amount_collected", "0"));
        account.put("p2p_date", form.getOrDefault("p2p_date", ""));
        account.put("p2p_amount", form.getOrDefault("ptp_amount", ""));
        account.put("collector_remarks", form.getOrDefault("collector_remarks", ""));
        double paid = number(str(account, "paid_balance")) + amount;
        double balance = Math.max(0, number(str(account, "total_balance")) - amount);
        account.put("paid_balance", String.format(Locale.ROOT, "%.2f", paid));
        account.put("total_balance", String.format(Locale.ROOT, "%.2f", balance));
        history(account, collector, result);

        JSONObject dtr = todayDtr(collector);
        if (dtr != null) {
            dtr.put("visited", dtr.optInt("visited") + 1);
        }
        postLocation(collector, form, "collector/doneTask");
        return obj("success", true);
    }

    /** Bytes in a Base64 field (Android's Base64.DEFAULT breaks lines); 0 when empty, -1 when not Base64. */
    private static int decodedSize(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return 0;
        }
        try {
            return Base64.getMimeDecoder().decode(base64).length;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /** The success answer of updateStatus and fetchTaskId: the task's borrower and account. */
    private JSONObject details(JSONObject task) throws JSONException {
        JSONObject account = find("accounts", "id", str(task, "account_id"));
        JSONObject borrower = borrowerOf(account);
        String address = str(account, "address");
        return obj("success", true, "task_id", task.opt("id"),
                "borrower", pick(borrower, "pn_number", "borrower_name", "address", "phone_number",
                        "terms", "maturity", "loan_type", "product_type", "first_due", "last_applied",
                        "last_payment_date"),
                "account", pick(account, "id", "reference_number", "months", "paid_balance", "principal",
                        "amortization", "overdue", "total_balance", "tele_remarks", "latitude", "longitude"),
                "borrowerAccountAddress", address.isEmpty() ? str(borrower, "address") : address);
    }

    // ---- Addresses ----

    private JSONObject addNewAddress(JSONObject collector, Map<String, String> form) throws JSONException {
        JSONObject account = find("accounts", "id", form.getOrDefault("account_id", ""));
        if (account == null) {
            return fail("Account not found");
        }
        add("addresses", obj("account_id", account.opt("id"), "collector_id", collector.opt("id"),
                "latitude", number(form.get("latitude")), "longitude", number(form.get("longitude")),
                "title", form.getOrDefault("title", "")));
        return obj("success", true);
    }

    /**
     * Sets the status of the account's tagged address. Without one, tags the latest added address
     * (or the account's own place) first and answers update false.
     */
    private JSONObject updateCurrentAddress(Map<String, String> form) throws JSONException {
        JSONObject account = find("accounts", "id", form.getOrDefault("account_id", ""));
        if (account == null) {
            return fail("Account not found");
        }
        String status = form.getOrDefault("status", "");
        JSONObject tagged = account.optJSONObject("tagged_address");
        if (tagged != null) {
            tagged.put("status", status);
            tagged.put("updated_at", now());
            return obj("success", true, "update", true);
        }
        JSONObject source = null;
        for (JSONObject address : where("addresses", "account_id", str(account, "id"))) {
            source = address;
        }
        account.put("tagged_address", source == null
                ? obj("latitude", account.opt("latitude"), "longitude", account.opt("longitude"),
                        "title", str(account, "address"), "status", status, "created_at", now())
                : obj("latitude", source.opt("latitude"), "longitude", source.opt("longitude"),
                        "title", str(source, "title"), "status", status, "created_at", now()));
        return obj("success", true, "update", false);
    }

    // ---- Account histories ----

    private void history(JSONObject account, JSONObject collector, String status) throws JSONException {
        add("account_histories", obj("account_id", account.opt("id"), "collector_id", collector.opt("id"),
                "status", status));
    }

    /** Each account the collector handled, with its latest status, newest first. */
    private JSONObject accountHistory(JSONObject collector) throws JSONException {
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        for (JSONObject entry : where("account_histories", "collector_id", str(collector, "id"))) {
            JSONObject seen = latest.get(str(entry, "account_id"));
            if (seen == null || str(entry, "created_at").compareTo(str(seen, "created_at")) >= 0) {
                latest.put(str(entry, "account_id"), entry);
            }
        }
        if (latest.isEmpty()) {
            return fail("No account history yet");
        }
        List<JSONObject> entries = new ArrayList<>(latest.values());
        entries.sort(Comparator.comparing((JSONObject e) -> str(e, "created_at"))
                .thenComparingInt(e -> e.optInt("id")).reversed());
        JSONArray list = new JSONArray();
        for (JSONObject entry : entries) {
            JSONObject account = find("accounts", "id", str(entry, "account_id"));
            list.put(obj("account_id", entry.opt("account_id"),
                    "borrower_name", str(borrowerOf(account), "borrower_name"),
                    "status", str(entry, "status"), "created_at", str(entry, "created_at")));
        }
        return obj("success", true, "Accounts", list);
    }

    private JSONObject specificAccountHistory(JSONObject collector, Map<String, String> form) throws JSONException {
        JSONObject account = find("accounts", "id", form.getOrDefault("account_id", ""));
        List<JSONObject> entries = new ArrayList<>();
        if (account != null) {
            for (JSONObject entry : where("account_histories", "account_id", str(account, "id"))) {
                if (str(entry, "collector_id").equals(str(collector, "id"))) {
                    entries.add(entry);
                }
            }
        }
        if (entries.isEmpty()) {
            return fail("No history for this account");
        }
        entries.sort(Comparator.comparing((JSONObject e) -> str(e, "created_at")));
        JSONArray histories = new JSONArray();
        for (JSONObject entry : entries) {
            histories.put(pick(entry, "status", "created_at"));
        }
        JSONObject borrower = borrowerOf(account);
        JSONObject details = pick(account, "amount_collected", "status", "p2p_date", "p2p_amount",
                "tele_remarks", "collector_remarks");
        details.put("borrower_name", str(borrower, "borrower_name"));
        details.put("address", str(borrower, "address"));
        return obj("success", true, "accounts", details,
                "account_process", obj(
                        "first_record", pick(entries.get(0), "created_at"),
                        "last_record", pick(entries.get(entries.size() - 1), "created_at")),
                "account_histories", histories);
    }

    // ---- State helpers ----

    private JSONObject tokens() {
        return state.optJSONObject("tokens");
    }

    private JSONObject borrowerOf(JSONObject account) {
        JSONObject borrower = find("borrowers", "id", str(account, "borrower_id"));
        return borrower == null ? new JSONObject() : borrower;
    }

    private List<JSONObject> items(String list) {
        JSONArray array = state.optJSONArray(list);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }

    /** The items of a list whose field, as text, equals the value, in list order. */
    private List<JSONObject> where(String list, String field, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : items(list)) {
            if (str(item, field).equals(value)) {
                found.add(item);
            }
        }
        return found;
    }

    private JSONObject find(String list, String field, String value) {
        List<JSONObject> found = where(list, field, value);
        return value.isEmpty() || found.isEmpty() ? null : found.get(0);
    }

    /** Appends an item with the next id and created_at now. */
    private void add(String list, JSONObject item) throws JSONException {
        int id = 0;
        for (JSONObject existing : items(list)) {
            id = Math.max(id, existing.optInt("id"));
        }
        item.put("id", id + 1);
        item.put("created_at", now());
        state.optJSONArray(list).put(item);
    }

    // ---- Values ----

    /** A field as text: "" when missing or null, integral numbers without ".0". */
    private static String str(JSONObject object, String field) {
        Object value = object == null ? null : object.opt(field);
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()) {
            return String.valueOf(((Number) value).longValue());
        }
        return String.valueOf(value);
    }

    private static double number(String text) {
        try {
            double value = Double.parseDouble(text == null ? "" : text.trim());
            return Double.isFinite(value) ? value : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An object of name/value pairs; a null value becomes JSON null. */
    private static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        }
        return object;
    }

    /** A copy of the named fields; missing ones become JSON null. */
    private static JSONObject pick(JSONObject source, String... fields) throws JSONException {
        JSONObject object = new JSONObject();
        for (String field : fields) {
            Object value = source.opt(field);
            object.put(field, value == null ? JSONObject.NULL : value);
        }
        return object;
    }

    private static JSONObject fail(String message) throws JSONException {
        return obj("success", false, "message", message);
    }

    private static String now() {
        return CREATED_AT.format(Instant.ofEpochMilli(System.currentTimeMillis()));
    }

    private static LocalDate today() {
        return Instant.ofEpochMilli(System.currentTimeMillis()).atZone(MANILA).toLocalDate();
    }

    private static String clock() {
        return CLOCK.format(Instant.ofEpochMilli(System.currentTimeMillis()).atZone(MANILA));
    }

    /** Whether a created_at falls on today's date in Manila. */
    private static boolean isToday(String createdAt) {
        try {
            return Instant.parse(createdAt).atZone(MANILA).toLocalDate().equals(today());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
