// Stands in for the app's API server, which can't be had: a small in-memory replacement on
// 127.0.0.1:3000 that loads its state from seed.json (class path) and serves the paths the app calls.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final String BASE = "http://127.0.0.1:3000";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final DateTimeFormatter MIN_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.US);
    private static final long DAY = 24 * 3600;

    private static ApiServer running;

    private final HttpServer server;
    private final byte[] placeholder;
    private final List<String> requests = new ArrayList<>();
    private final Random random = new Random();
    private JsonObject db;

    private ApiServer() throws IOException {
        placeholder = readAll(ApiServer.class.getResourceAsStream("/apiserver/placeholder.png"));
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3000), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized ApiServer start() {
        if (running == null) {
            try {
                running = new ApiServer();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("ApiServer listening on " + BASE);
        Thread.currentThread().join();
    }

    /**
     * Each request received since the last reset, as "METHOD /path?query", followed by a newline and
     * the body when there is one.
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Reloads the whole state from the seed; times in it are relative to now.
     */
    public synchronized void reset() {
        try {
            db = new JsonParser().parse(new String(readAll(ApiServer.class.getResourceAsStream("/apiserver/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        requests.clear();
        ZoneId zone = ZoneId.of(s(db, "time_zone"));
        for (Map.Entry<String, JsonElement> table : db.entrySet()) {
            if (table.getValue().isJsonArray()) {
                for (JsonElement e : table.getValue().getAsJsonArray()) {
                    if (e.isJsonObject()) resolveTime(e.getAsJsonObject(), zone);
                }
            }
        }
        for (JsonObject a : all("activities")) {
            for (int userId : ints(a, "booker_ids")) {
                add("bookings", obj("id", newId("bookings"), "user_id", userId, "activity_id", i(a, "id"), "attended", false));
            }
        }
        for (JsonObject u : all("users")) {
            if (u.has("token")) add("sessions", obj("token", s(u, "token"), "user_id", i(u, "id")));
            if (u.has("cards")) {
                for (JsonElement card : u.getAsJsonArray("cards")) {
                    add("credit_cards", obj("id", newId("credit_cards"), "user_id", i(u, "id"), "masked_number", card.getAsString()));
                }
            }
        }
    }

    // ---------
    // HTTP
    // ---------

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : "\n" + body));

        if (path.startsWith("/images/")) {
            send(ex, 200, "image/png", placeholder);
            return;
        }

        int status = 200;
        JsonElement out;
        try {
            Map<String, String> q = params(query);
            JsonObject in = body.trim().startsWith("{") ? new JsonParser().parse(body).getAsJsonObject() : new JsonObject();
            checkClient(ex.getRequestHeaders().getFirst("User-Agent"));
            out = route(method, path, q, in, signedIn(q.get("auth_token")));
        } catch (ApiException e) {
            status = e.status;
            out = obj("error", obj("code", e.code, "message", e.getMessage(), "details", e.details));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = obj("error", obj("code", "ServerError", "message", e.toString(), "details", JsonNull.INSTANCE));
        }
        send(ex, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * The app names its version in the User-Agent ("Vint Android 1.2 (...)"); one below the seed's
     * min_client_version is refused with ClientDeprecated.
     */
    private void checkClient(String userAgent) {
        if (userAgent == null || !db.has("min_client_version")) return;
        Matcher m = Pattern.compile("^Vint Android ([0-9][0-9.]*)").matcher(userAgent);
        if (m.find() && compareVersions(m.group(1), s(db, "min_client_version")) < 0) {
            throw new ApiException(400, "ClientDeprecated", "Please update the app", obj("url", s(db, "update_url")));
        }
    }

    private static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\."), partsB = b.split("\\.");
        for (int k = 0; k < Math.max(partsA.length, partsB.length); k++) {
            int numberA = k < partsA.length && !partsA[k].isEmpty() ? Integer.parseInt(partsA[k]) : 0;
            int numberB = k < partsB.length && !partsB[k].isEmpty() ? Integer.parseInt(partsB[k]) : 0;
            if (numberA != numberB) return numberA < numberB ? -1 : 1;
        }
        return 0;
    }

    // ---------
    // Routes
    // ---------

    private JsonElement route(String method, String path, Map<String, String> q, JsonObject in, JsonObject me) {
        if (method.equals("DELETE") && path.startsWith("/v1/sessions/")) return logout(path.substring("/v1/sessions/".length()));
        if (method.equals("PUT") && path.startsWith("/v1/users/me/settings/")) return toggleSetting(auth(me), path.substring("/v1/users/me/settings/".length()), in.getAsJsonObject("setting"));

        List<Integer> ids = new ArrayList<>();
        Matcher numbers = Pattern.compile("/(\\d+)(?=/|$)").matcher(path);
        while (numbers.find()) ids.add(Integer.parseInt(numbers.group(1)));
        int id = ids.isEmpty() ? 0 : ids.get(0);

        switch (method + " " + path.replaceAll("/\\d+(?=/|$)", "/#")) {
            // users and sessions
            case "POST /v1/sessions": return login(in.getAsJsonObject("session"));
            case "POST /v1/users": return signUp(in.getAsJsonObject("user"));
            case "GET /v1/users/me": return obj("user", userJson(auth(me), true));
            case "PUT /v1/users/me": return updateMe(auth(me), in.getAsJsonObject("user"));
            case "GET /v1/users/#": return obj("user", userJson(get("users", id), me != null && i(me, "id") == id));
            case "GET /v1/users/#/phone_number": return phoneNumber(auth(me), get("users", id));
            case "POST /v1/users/me/push_tokens": return pushToken(auth(me), in.getAsJsonObject("push_token"));
            case "GET /v1/users/me/settings": return settings(auth(me));
            case "GET /v1/users/me/relations": return relations(auth(me));
            case "GET /v1/actions": return actions(me);
            case "DELETE /v1/users/me/actions/#": return dismissAction(auth(me), id);
            case "GET /v2/state": return state(me);
            case "GET /v1/takeovers": return takeovers(me);
            // catalogue
            case "GET /v1/categories": return categories();
            case "GET /v1/activity_types": return activityTypes(q);
            case "GET /v1/activity_types/#": return obj("activity_type", typeJson(get("activity_types", id)));
            case "GET /v1/activities": return activities(q);
            case "GET /v1/activities/#": return obj("activity", activityJson(get("activities", id)));
            case "POST /v1/activities": return createActivity(auth(me), in.getAsJsonObject("activity"));
            case "PUT /v1/activities/#": return rescheduleActivity(auth(me), get("activities", id), in.getAsJsonObject("activity"));
            case "DELETE /v1/activities/#": return cancelActivity(auth(me), get("activities", id));
            case "GET /v1/activities/#/checkin": return checkin(auth(me), get("activities", id));
            case "PUT /v1/activities/#/checkin": return updateCheckin(auth(me), get("activities", id), in.getAsJsonObject("checkin"));
            case "GET /v2/suggestions": return suggestions(q);
            case "GET /v1/questions": return questions();
            case "GET /v2/ratings": return reviews(q);
            case "POST /v2/ratings": return createRating(auth(me), in.getAsJsonObject("rating"));
            // bookings and payment
            case "GET /v1/users/me/bookings": return bookings(auth(me));
            case "DELETE /v1/users/me/bookings/#": return cancelBooking(auth(me), id, "true".equals(q.get("force")));
            case "GET /v1/booking_requests": return bookingRequests(auth(me));
            case "PUT /v1/booking_requests/#": return respondToBookingRequest(auth(me), get("booking_requests", id), in.getAsJsonObject("booking_request"));
            case "DELETE /v1/booking_requests/#": return cancelBookingRequest(auth(me), get("booking_requests", id));
            case "GET /v1/activity_requests": return activityRequests(auth(me), q);
            case "DELETE /v1/activity_requests/#": return cancelActivityRequest(auth(me), get("activity_requests", id));
            case "POST /v2/payment_breakdowns": return paymentBreakdown(me, in.getAsJsonObject("payment_breakdown"));
            case "POST /v1/orders": return createOrder(auth(me), in.getAsJsonObject("order"));
            case "GET /v1/users/me/credit_cards": return creditCards(auth(me));
            case "POST /v1/users/me/credit_cards": return addCreditCard(auth(me), in.getAsJsonObject("credit_card"));
            case "POST /v1/users/me/promotions": return addPromotion(auth(me), in.getAsJsonObject("promotion"));
            case "POST /v2/contact_requests": return contactRequest(me, in.getAsJsonObject("contact_request"));
            // messages
            case "GET /v2/conversations": return conversations(auth(me), q.get("after"));
            case "POST /v2/conversations": return createConversation(auth(me), in.getAsJsonObject("conversation"));
            case "GET /v2/conversations/#": return obj("conversation", conversationJson(participantOf(auth(me), id), me));
            case "PUT /v2/conversations/#": return markAsRead(auth(me), participantOf(me, id));
            case "GET /v2/conversations/#/messages": return messages(participantOf(auth(me), id), q.get("after"));
            case "POST /v2/conversations/#/messages": return sendMessage(auth(me), participantOf(me, id), in.getAsJsonObject("message"));
            case "POST /v2/conversations/#/participants": return addParticipants(participantOf(auth(me), id), in.getAsJsonObject("participant"));
            // stories
            case "GET /v1/stories": return stories(auth(me));
            case "GET /v1/stories/#": return obj("story", storyJson(get("stories", id), me));
            case "DELETE /v1/stories/#": return deleteStory(auth(me), get("stories", id));
            case "GET /v1/stories/#/likes": return likes(get("stories", id));
            case "POST /v1/stories/#/likes": return like(auth(me), get("stories", id), true);
            case "DELETE /v1/stories/#/likes": return like(auth(me), get("stories", id), false);
            case "POST /v1/events": return trackEvent(me, in.getAsJsonObject("event"));
            default: throw fail(404, "NotFound", "No such path: " + method + " " + path);
        }
    }

    // ---------
    // Users and sessions
    // ---------

    private JsonObject signedIn(String token) {
        if (token == null) return null;
        for (JsonObject session : all("sessions")) {
            if (token.equals(s(session, "token"))) return find("users", i(session, "user_id"));
        }
        return null;
    }

    private static JsonObject auth(JsonObject me) {
        if (me == null) throw fail(401, "Unauthorized", "You need to sign in first");
        return me;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject u : all("users")) {
            if (email != null && email.trim().equalsIgnoreCase(s(u, "email"))) return u;
        }
        return null;
    }

    /**
     * A facebook_access_token names the account by its email; an unknown one creates that account.
     */
    private JsonElement login(JsonObject in) {
        JsonObject u;
        String facebookToken = s(in, "facebook_access_token");
        if (facebookToken != null) {
            u = userByEmail(facebookToken);
            if (u == null) {
                String local = facebookToken.split("[^A-Za-z]")[0];
                int id = newId("users");
                u = obj("id", id, "first_name", local.isEmpty() ? "Friend" : local.substring(0, 1).toUpperCase() + local.substring(1), "last_name", "",
                        "email", facebookToken, "facebook_id", "fb" + id, "roles", list("client"), "relation_ids", new JsonArray());
                add("users", u);
            }
        } else {
            u = userByEmail(s(in, "email"));
            if (u == null || !s(u, "password").equals(s(in, "password"))) {
                throw fail(422, "InvalidCredentials", "Invalid email or password");
            }
        }
        String token = "t" + Long.toHexString(random.nextLong());
        add("sessions", obj("token", token, "user_id", i(u, "id")));
        return obj("session", obj("auth_token", token, "user_id", i(u, "id"), "user", userJson(u, true)));
    }

    private JsonElement logout(String token) {
        for (JsonObject session : all("sessions")) {
            if (token.equals(s(session, "token"))) remove("sessions", session);
        }
        return obj("session", obj("auth_token", token));
    }

    private JsonElement signUp(JsonObject in) {
        String email = blankToNull(s(in, "email"));
        String password = s(in, "password");
        JsonObject errors = new JsonObject();
        if (blankToNull(s(in, "first_name")) == null) errors.add("first_name", list("can't be blank"));
        if (blankToNull(s(in, "last_name")) == null) errors.add("last_name", list("can't be blank"));
        if (email == null) errors.add("email", list("can't be blank"));
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("email", list("is invalid"));
        else if (userByEmail(email) != null) errors.add("email", list("has already been taken"));
        if (password == null || password.length() < 6) errors.add("password", list("is too short (minimum is 6 characters)"));
        if (errors.entrySet().size() > 0) throw new ApiException(422, "ValidationError", "Validation failed", errors);

        JsonObject u = obj("id", newId("users"), "first_name", s(in, "first_name").trim(), "last_name", s(in, "last_name").trim(),
                "email", email.trim(), "password", password, "roles", list("client"), "relation_ids", new JsonArray());
        add("users", u);
        return obj("user", userJson(u, true));
    }

    private JsonElement updateMe(JsonObject me, JsonObject in) {
        for (String key : Arrays.asList("first_name", "last_name", "email", "description")) {
            if (in != null && in.has(key)) me.add(key, in.get(key));
        }
        return obj("user", userJson(me, true));
    }

    private JsonElement phoneNumber(JsonObject me, JsonObject user) {
        if (s(user, "phone_number") == null) throw fail(404, "NotFound", "No phone number for this user");
        return obj("phone_number", s(user, "phone_number"));
    }

    private JsonElement pushToken(JsonObject me, JsonObject in) {
        add("push_tokens", obj("user_id", i(me, "id"), "token", s(in, "token")));
        return obj("push_token", obj("token", s(in, "token")));
    }

    private JsonElement settings(JsonObject me) {
        JsonObject sections = new JsonObject();
        for (JsonObject setting : all("settings")) {
            String section = s(setting, "section");
            if (!sections.has(section)) sections.add(section, new JsonArray());
            sections.getAsJsonArray(section).add(settingJson(me, setting));
        }
        return obj("settings", obj("sections", sections));
    }

    private JsonObject settingJson(JsonObject me, JsonObject setting) {
        boolean enabled = b(setting, "is_enabled");
        for (JsonObject own : all("user_settings")) {
            if (i(own, "user_id") == i(me, "id") && s(own, "id").equals(s(setting, "id"))) enabled = b(own, "is_enabled");
        }
        return obj("id", s(setting, "id"), "name", s(setting, "name"), "is_enabled", enabled);
    }

    private JsonElement toggleSetting(JsonObject me, String id, JsonObject in) {
        for (JsonObject setting : all("settings")) {
            if (s(setting, "id").equals(id)) {
                for (JsonObject own : all("user_settings")) {
                    if (i(own, "user_id") == i(me, "id") && s(own, "id").equals(id)) remove("user_settings", own);
                }
                add("user_settings", obj("user_id", i(me, "id"), "id", id, "is_enabled", b(in, "is_enabled")));
                return obj("setting", settingJson(me, setting));
            }
        }
        throw fail(404, "NotFound", "No such setting");
    }

    private JsonElement relations(JsonObject me) {
        JsonArray out = new JsonArray();
        for (int userId : ints(me, "relation_ids")) out.add(obj("user", userJson(get("users", userId), false)));
        return obj("relations", out);
    }

    private JsonElement actions(JsonObject me) {
        JsonArray out = new JsonArray();
        if (me != null) {
            for (JsonObject action : all("actions")) {
                if (i(action, "user_id") == i(me, "id")) out.add(actionJson(action));
            }
        }
        return obj("actions", out);
    }

    private JsonObject actionJson(JsonObject action) {
        JsonObject out = obj("id", i(action, "id"), "type", s(action, "type"), "banner", action.get("banner"), "terms", action.get("terms"));
        if (action.has("activity_id")) {
            JsonObject activity = get("activities", i(action, "activity_id"));
            out.add("activity", activityJson(activity));
            JsonObject booking = bookingOf(i(action, "user_id"), activity);
            if (booking != null) out.add("booking", bookingJson(booking));
            if (b(action, "suggest_next")) out.add("suggested_order", suggestedOrder(i(action, "user_id"), activity));
        }
        return out;
    }

    /**
     * The next bookable session of the same type that the user has not booked, as an order.
     */
    private JsonObject suggestedOrder(int userId, JsonObject done) {
        JsonObject next = null;
        for (JsonObject a : all("activities")) {
            if (i(a, "activity_type_id") == i(done, "activity_type_id") && bookable(a) && bookingOf(userId, a) == null
                    && (next == null || at(a) < at(next))) next = a;
        }
        if (next == null) return null;
        JsonObject t = typeOf(next);
        JsonObject instructor = get("users", i(t, "instructor_id"));
        JsonArray activities = new JsonArray();
        activities.add(obj("activity_type_id", i(t, "id"), "start_time", iso(at(next))));
        return obj("title", s(t, "title") + " again?", "description", "With " + s(instructor, "first_name") + ", "
                + LABEL.format(Instant.ofEpochSecond(at(next)).atZone(zone(t))), "order_params", obj("activities", activities));
    }

    private JsonElement dismissAction(JsonObject me, int id) {
        JsonObject action = get("actions", id);
        if (i(action, "user_id") != i(me, "id")) throw fail(404, "NotFound", "No such action");
        JsonObject out = actionJson(action);
        remove("actions", action);
        return obj("action", out);
    }

    /**
     * Features are the seed's, with the user's own "features" overriding them.
     */
    private JsonElement state(JsonObject me) {
        Map<String, Boolean> features = new LinkedHashMap<>();
        for (JsonElement f : db.getAsJsonArray("features")) features.put(s(f.getAsJsonObject(), "name"), b(f.getAsJsonObject(), "value"));
        if (me != null && me.has("features")) {
            for (JsonElement f : me.getAsJsonArray("features")) features.put(s(f.getAsJsonObject(), "name"), b(f.getAsJsonObject(), "value"));
        }
        JsonArray featureList = new JsonArray();
        for (Map.Entry<String, Boolean> f : features.entrySet()) featureList.add(obj("name", f.getKey(), "value", f.getValue()));

        int unread = 0;
        if (me != null) {
            for (JsonObject c : all("conversations")) {
                if (ints(c, "participant_ids").contains(i(me, "id")) && unreadCount(c, me) > 0) unread++;
            }
        }
        JsonArray markers = new JsonArray();
        markers.add(obj("name", "unread_conversations", "value", unread));
        return obj("state", obj("features", featureList, "market", obj("name", s(db.getAsJsonObject("market"), "name")), "markers", markers));
    }

    private JsonElement takeovers(JsonObject me) {
        JsonArray out = new JsonArray();
        for (JsonObject t : all("takeovers")) {
            if (!t.has("user_id") || (me != null && i(t, "user_id") == i(me, "id"))) {
                out.add(obj("id", i(t, "id"), "title", s(t, "title"), "body", s(t, "body"), "cta", s(t, "cta"),
                        "cta_url", s(t, "cta_url"), "image_url", image("takeovers", i(t, "id"))));
            }
        }
        return obj("takeovers", out);
    }

    private JsonObject userJson(JsonObject u, boolean full) {
        int id = i(u, "id");
        String name = (s(u, "first_name") + " " + s(u, "last_name")).trim();
        JsonArray roles = new JsonArray();
        for (JsonElement role : u.getAsJsonArray("roles")) roles.add(obj("name", role.getAsString()));
        int count = 0;
        double sum = 0;
        for (JsonObject r : all("ratings")) {
            JsonObject activity = find("activities", i(r, "activity_id"));
            if (r.has("score") && !r.get("score").isJsonNull() && activity != null && i(typeOf(activity), "instructor_id") == id) {
                count++;
                sum += i(r, "score");
            }
        }
        JsonObject out = obj("id", id, "first_name", s(u, "first_name"), "last_name", s(u, "last_name"), "name", name,
                "picture", u.has("picture") ? s(u, "picture") : image("users", id), "description", u.has("description") ? s(u, "description") : null,
                "location_name", s(u, "location_name"), "facebook_id", s(u, "facebook_id"), "roles", roles,
                "rating_score", count == 0 ? 0 : Math.round(sum / count * 10) / 10.0, "rating_count", count);
        if (full) {
            String code = s(u, "first_name").toUpperCase().replaceAll("[^A-Z]", "") + id;
            out.addProperty("email", s(u, "email"));
            out.addProperty("invitation_code", code);
            out.addProperty("invitation_url", "https://vint.example/invite/" + code);
            out.add("invitation_strings", obj("app_invitation_description", "Give your friends 50 kr off their first workout with your code " + code + ".",
                    "app_share_message", "Use my code " + code + " to get 50 kr off: https://vint.example/invite/" + code));
        }
        return out;
    }

    // ---------
    // Catalogue
    // ---------

    private JsonElement categories() {
        JsonArray out = new JsonArray();
        for (JsonObject c : all("categories")) out.add(categoryJson(c));
        return obj("categories", out);
    }

    private JsonObject categoryJson(JsonObject c) {
        return obj("id", i(c, "id"), "name", s(c, "name"), "icon", image("categories", i(c, "id")));
    }

    private JsonElement activityTypes(Map<String, String> q) {
        JsonArray out = new JsonArray();
        for (JsonObject t : all("activity_types")) {
            boolean show = b(t, "publicly_listed");
            if (q.containsKey("q")) {
                String text = (s(t, "title") + " " + s(t, "description") + " " + s(get("categories", i(t, "category_id")), "name") + " "
                        + userJson(get("users", i(t, "instructor_id")), false).get("name").getAsString()).toLowerCase();
                show = show && text.contains(q.get("q").trim().toLowerCase());
            } else if (q.containsKey("category_id")) {
                show = show && i(t, "category_id") == Integer.parseInt(q.get("category_id"));
            } else if (q.containsKey("instructor_id")) {
                show = (show || "true".equals(q.get("include_private"))) && i(t, "instructor_id") == Integer.parseInt(q.get("instructor_id"));
            }
            if (show) out.add(typeJson(t));
        }
        return obj("activity_types", out);
    }

    private JsonObject typeJson(JsonObject t) {
        int id = i(t, "id");
        JsonArray photos = new JsonArray();
        for (int k = 1; k <= i(t, "photo_count"); k++) {
            String url = image("photos", id * 10 + k);
            photos.add(obj("id", id * 10 + k, "position", k, "thumbnail", url, "full", url, "square", url));
        }
        return obj("id", id, "title", s(t, "title"), "description", s(t, "description"), "cover", image("activity_types", id),
                "instructor", userJson(get("users", i(t, "instructor_id")), false), "category", categoryJson(get("categories", i(t, "category_id"))),
                "photos", photos, "max_users", i(t, "max_users"), "location_latitude", t.get("location_latitude"),
                "location_longitude", t.get("location_longitude"), "location_name", s(t, "location_name"),
                "location_address", s(t, "location_address"), "duration", i(t, "duration"), "price_formatted", money(i(t, "price")),
                "time_zone", s(t, "time_zone"), "web_url", "https://vint.example/activity_types/" + id,
                "price_hidden", b(t, "price_hidden"), "publicly_listed", b(t, "publicly_listed"));
    }

    private JsonElement activities(Map<String, String> q) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : all("activities")) {
            JsonObject t = typeOf(a);
            if (q.containsKey("activity_type_id")) {
                if (i(t, "id") == Integer.parseInt(q.get("activity_type_id")) && at(a) > now()) list.add(a);
            } else if (q.containsKey("instructor_id")) {
                if (i(t, "instructor_id") == Integer.parseInt(q.get("instructor_id")) && (b(t, "publicly_listed") || "true".equals(q.get("include_private")))) list.add(a);
            }
        }
        list.sort(Comparator.comparingLong(ApiServer::at));
        JsonArray out = new JsonArray();
        for (JsonObject a : list) out.add(activityJson(a));
        return obj("activities", out);
    }

    private JsonObject activityJson(JsonObject a) {
        JsonObject t = typeOf(a);
        JsonArray bookers = new JsonArray();
        for (JsonObject booking : all("bookings")) {
            if (i(booking, "activity_id") == i(a, "id")) bookers.add(userJson(get("users", i(booking, "user_id")), false));
        }
        return obj("id", i(a, "id"), "start_time", iso(at(a)), "end_time", iso(at(a) + i(t, "duration") * 60L),
                "max_users", i(t, "max_users"), "booked_users", bookers.size(), "web_url", "https://vint.example/activities/" + i(a, "id"),
                "is_bookable", bookable(a), "bookers", bookers, "activity_type", typeJson(t));
    }

    private boolean bookable(JsonObject a) {
        int booked = 0;
        for (JsonObject booking : all("bookings")) {
            if (i(booking, "activity_id") == i(a, "id")) booked++;
        }
        return at(a) > now() && booked < i(typeOf(a), "max_users");
    }

    private JsonObject instructorOnly(JsonObject me, JsonObject type) {
        if (i(type, "instructor_id") != i(me, "id")) throw fail(403, "Forbidden", "Only the instructor can do that");
        return type;
    }

    private JsonElement createActivity(JsonObject me, JsonObject in) {
        JsonObject t = instructorOnly(me, get("activity_types", i(in, "activity_type_id")));
        JsonObject a = obj("id", newId("activities"), "activity_type_id", i(t, "id"), "at", parseTime(s(in, "start_time"), zone(t)));
        add("activities", a);
        return obj("activity", activityJson(a));
    }

    private JsonElement rescheduleActivity(JsonObject me, JsonObject a, JsonObject in) {
        JsonObject t = instructorOnly(me, typeOf(a));
        a.addProperty("at", parseTime(s(in, "start_time"), zone(t)));
        return obj("activity", activityJson(a));
    }

    private JsonElement cancelActivity(JsonObject me, JsonObject a) {
        instructorOnly(me, typeOf(a));
        JsonObject out = activityJson(a);
        for (JsonObject booking : all("bookings")) {
            if (i(booking, "activity_id") == i(a, "id")) remove("bookings", booking);
        }
        remove("activities", a);
        return obj("activity", out);
    }

    private JsonElement checkin(JsonObject me, JsonObject a) {
        instructorOnly(me, typeOf(a));
        JsonArray attendees = new JsonArray();
        for (JsonObject booking : all("bookings")) {
            if (i(booking, "activity_id") == i(a, "id")) {
                attendees.add(obj("attending", b(booking, "attended"), "user", userJson(get("users", i(booking, "user_id")), false)));
            }
        }
        return obj("checkin", obj("activity_id", i(a, "id"), "attendees", attendees));
    }

    private JsonElement updateCheckin(JsonObject me, JsonObject a, JsonObject in) {
        instructorOnly(me, typeOf(a));
        for (JsonElement e : in.getAsJsonArray("attendees")) {
            JsonObject booking = bookingOf(i(e.getAsJsonObject(), "user_id"), a);
            if (booking != null) booking.addProperty("attended", b(e.getAsJsonObject(), "attending"));
        }
        dropActions(me, "checkin", a);
        return checkin(me, a);
    }

    /**
     * Upcoming public activities by start; filters: day_of_week (monday..sunday) and time_of_day
     * (early 6-8, morning 8-11, lunch 11-14, afternoon 14-18, evening 18-22), both comma-joined and in
     * the activity type's zone, and location "lat,lng" with max_distance in metres.
     */
    private JsonElement suggestions(Map<String, String> q) {
        List<String> days = q.containsKey("day_of_week") ? Arrays.asList(q.get("day_of_week").toLowerCase().split(",")) : null;
        List<String> times = q.containsKey("time_of_day") ? Arrays.asList(q.get("time_of_day").toLowerCase().split(",")) : null;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : all("activities")) {
            JsonObject t = typeOf(a);
            ZonedDateTime start = Instant.ofEpochSecond(at(a)).atZone(zone(t));
            boolean show = at(a) > now() && b(t, "publicly_listed");
            if (days != null) show = show && days.contains(start.getDayOfWeek().name().toLowerCase());
            if (times != null) show = show && times.contains(slot(start.getHour()));
            if (q.containsKey("location")) {
                String[] ll = q.get("location").split(",");
                show = show && distance(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), t.get("location_latitude").getAsDouble(),
                        t.get("location_longitude").getAsDouble()) <= Double.parseDouble(q.get("max_distance"));
            }
            if (show) list.add(a);
        }
        list.sort(Comparator.comparingLong(ApiServer::at));
        List<JsonElement> items = new ArrayList<>();
        for (JsonObject a : list) items.add(obj("id", i(a, "id"), "type", "activity_suggestion", "activity", activityJson(a)));
        return page("suggestions", items, q.get("after"), i(db, "suggestions_page_size"));
    }

    private static String slot(int hour) {
        if (hour >= 6 && hour < 8) return "early";
        if (hour >= 8 && hour < 11) return "morning";
        if (hour >= 11 && hour < 14) return "lunch";
        if (hour >= 14 && hour < 18) return "afternoon";
        if (hour >= 18 && hour < 22) return "evening";
        return "night";
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * Each question's meta carries min_date, in the format the app parses, for date_time questions.
     */
    private JsonElement questions() {
        JsonArray out = new JsonArray();
        for (JsonObject question : all("questions")) {
            JsonObject copy = new JsonParser().parse(question.toString()).getAsJsonObject();
            JsonObject meta = new JsonObject();
            if (copy.has("min_date_hours")) {
                long min = now() + copy.remove("min_date_hours").getAsLong() * 3600;
                meta.addProperty("min_date", MIN_DATE.format(Instant.ofEpochSecond(min).atOffset(ZoneOffset.UTC)));
            }
            copy.add("meta", meta);
            out.add(copy);
        }
        return obj("questions", out);
    }

    /**
     * Ratings of an activity type's sessions, newest first; has_comments=true keeps those with a
     * score and a comment.
     */
    private JsonElement reviews(Map<String, String> q) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : all("ratings")) {
            JsonObject activity = find("activities", i(r, "activity_id"));
            boolean show = activity != null && i(typeOf(activity), "id") == Integer.parseInt(q.get("activity_type_id"));
            if ("true".equals(q.get("has_comments"))) {
                show = show && r.has("score") && !r.get("score").isJsonNull() && blankToNull(s(r, "comment")) != null;
            }
            if (show) list.add(r);
        }
        list.sort(Comparator.comparingLong(ApiServer::at).reversed());
        List<JsonElement> items = new ArrayList<>();
        for (JsonObject r : list) items.add(ratingJson(r));
        return page("ratings", items, q.get("after"), i(db, "reviews_page_size"));
    }

    private JsonObject ratingJson(JsonObject r) {
        return obj("id", i(r, "id"), "created_at", iso(at(r)), "user", userJson(get("users", i(r, "user_id")), false),
                "score", r.get("score"), "comment", s(r, "comment"));
    }

    /**
     * Rates one of the user's own bookings; the rating action for it goes away.
     */
    private JsonElement createRating(JsonObject me, JsonObject in) {
        JsonObject booking = get("bookings", i(in, "booking_id"));
        if (i(booking, "user_id") != i(me, "id")) throw fail(404, "NotFound", "No such booking");
        JsonObject r = obj("id", newId("ratings"), "user_id", i(me, "id"), "activity_id", i(booking, "activity_id"),
                "score", in.get("score"), "comment", s(in, "comment"), "at", now());
        add("ratings", r);
        dropActions(me, "rating", get("activities", i(booking, "activity_id")));
        return obj("rating", ratingJson(r));
    }

    private void dropActions(JsonObject me, String type, JsonObject activity) {
        for (JsonObject action : all("actions")) {
            if (i(action, "user_id") == i(me, "id") && type.equals(s(action, "type")) && i(action, "activity_id") == i(activity, "id")) {
                remove("actions", action);
            }
        }
    }

    // ---------
    // Bookings and payment
    // ---------

    private JsonObject bookingOf(int userId, JsonObject activity) {
        for (JsonObject booking : all("bookings")) {
            if (i(booking, "user_id") == userId && i(booking, "activity_id") == i(activity, "id")) return booking;
        }
        return null;
    }

    private JsonObject bookingJson(JsonObject booking) {
        JsonObject a = get("activities", i(booking, "activity_id"));
        long end = at(a) + i(typeOf(a), "duration") * 60L;
        return obj("id", i(booking, "id"), "activity", activityJson(a), "is_current", end > now(), "is_cancelable", at(a) > now());
    }

    private JsonElement bookings(JsonObject me) {
        JsonArray out = new JsonArray();
        for (JsonObject booking : all("bookings")) {
            if (i(booking, "user_id") == i(me, "id")) out.add(bookingJson(booking));
        }
        return obj("bookings", out);
    }

    /**
     * Refused within 24 hours of the start unless forced.
     */
    private JsonElement cancelBooking(JsonObject me, int id, boolean force) {
        JsonObject booking = get("bookings", id);
        if (i(booking, "user_id") != i(me, "id")) throw fail(404, "NotFound", "No such booking");
        JsonObject a = get("activities", i(booking, "activity_id"));
        if (!force && at(a) - now() < DAY) {
            throw fail(422, "LateCancellation", "This workout starts in less than 24 hours and will not be refunded. Cancel anyway?");
        }
        JsonObject out = bookingJson(booking);
        remove("bookings", booking);
        return obj("booking", out);
    }

    private JsonObject bookingRequestJson(JsonObject r) {
        return obj("id", i(r, "id"), "start_time", iso(at(r)), "activity_type", typeJson(get("activity_types", i(r, "activity_type_id"))),
                "user", userJson(get("users", i(r, "user_id")), false), "status", s(r, "status"));
    }

    private boolean involved(JsonObject me, JsonObject request) {
        return i(request, "user_id") == i(me, "id") || i(get("activity_types", i(request, "activity_type_id")), "instructor_id") == i(me, "id");
    }

    private JsonElement bookingRequests(JsonObject me) {
        JsonArray out = new JsonArray();
        for (JsonObject r : all("booking_requests")) {
            if ("pending".equals(s(r, "status")) && involved(me, r)) out.add(bookingRequestJson(r));
        }
        return obj("booking_requests", out);
    }

    /**
     * The instructor accepts (the time becomes an activity, booked by the requester) or rejects.
     */
    private JsonElement respondToBookingRequest(JsonObject me, JsonObject r, JsonObject in) {
        JsonObject t = instructorOnly(me, get("activity_types", i(r, "activity_type_id")));
        String status = s(in, "status");
        if ("accepted".equals(status)) {
            JsonObject a = activityAt(t, at(r));
            if (a == null) {
                a = obj("id", newId("activities"), "activity_type_id", i(t, "id"), "at", at(r));
                add("activities", a);
            }
            if (bookingOf(i(r, "user_id"), a) == null) {
                add("bookings", obj("id", newId("bookings"), "user_id", i(r, "user_id"), "activity_id", i(a, "id"), "attended", false));
            }
        }
        r.addProperty("status", status);
        return obj("booking_request", bookingRequestJson(r));
    }

    private JsonElement cancelBookingRequest(JsonObject me, JsonObject r) {
        if (!involved(me, r)) throw fail(404, "NotFound", "No such booking request");
        r.addProperty("status", "canceled");
        return obj("booking_request", bookingRequestJson(r));
    }

    private JsonObject activityRequestJson(JsonObject r) {
        JsonObject market = db.getAsJsonObject("market");
        return obj("id", i(r, "id"), "title", s(r, "title"), "start_time", iso(at(r)), "location_latitude", market.get("latitude"),
                "location_longitude", market.get("longitude"), "location_address", s(market, "address"),
                "user", userJson(get("users", i(r, "user_id")), false));
    }

    private JsonElement activityRequests(JsonObject me, Map<String, String> q) {
        JsonArray out = new JsonArray();
        for (JsonObject r : all("activity_requests")) {
            if (i(r, "user_id") == i(me, "id") && String.valueOf(i(me, "id")).equals(q.get("user_id"))) out.add(activityRequestJson(r));
        }
        return obj("activity_requests", out);
    }

    private JsonElement cancelActivityRequest(JsonObject me, JsonObject r) {
        if (i(r, "user_id") != i(me, "id")) throw fail(404, "NotFound", "No such activity request");
        JsonObject out = activityRequestJson(r);
        remove("activity_requests", r);
        return obj("activity_request", out);
    }

    private JsonObject activityAt(JsonObject type, long at) {
        for (JsonObject a : all("activities")) {
            if (i(a, "activity_type_id") == i(type, "id") && at(a) / 60 == at / 60) return a;
        }
        return null;
    }

    /**
     * One priced line per chosen session ("activities": type and local start), or one for an
     * "activity_request" (answers of the tailor questions).
     */
    private List<JsonObject> lines(JsonObject in) {
        List<JsonObject> lines = new ArrayList<>();
        if (in.has("activity_request") && in.get("activity_request").isJsonObject()) {
            JsonObject answers = in.getAsJsonObject("activity_request");
            long at = now() + DAY;
            for (JsonObject question : all("questions")) {
                if ("date_time".equals(s(question, "type")) && answers.has(s(question, "name"))) {
                    at = parseTime(s(answers, s(question, "name")), ZoneId.of(s(db, "time_zone")));
                }
            }
            lines.add(obj("title", requestTitle(answers), "price", i(db, "activity_request_price"), "at", at));
        } else if (in.has("activities")) {
            for (JsonElement e : in.getAsJsonArray("activities")) {
                JsonObject t = get("activity_types", i(e.getAsJsonObject(), "activity_type_id"));
                long at = parseTime(s(e.getAsJsonObject(), "start_time"), zone(t));
                lines.add(obj("title", s(t, "title") + ", " + LABEL.format(Instant.ofEpochSecond(at).atZone(zone(t))),
                        "price", i(t, "price"), "at", at, "type_id", i(t, "id")));
            }
        }
        return lines;
    }

    private String requestTitle(JsonObject answers) {
        List<String> parts = new ArrayList<>();
        for (JsonObject question : all("questions")) {
            if (!answers.has(s(question, "name")) || "date_time".equals(s(question, "type"))) continue;
            for (String value : s(answers, s(question, "name")).split(",")) {
                for (JsonElement option : question.getAsJsonArray("options")) {
                    if (value.equals(s(option.getAsJsonObject(), "value"))) parts.add(s(option.getAsJsonObject(), "title"));
                }
            }
        }
        return parts.isEmpty() ? "Tailored workout" : "Tailored workout: " + String.join(", ", parts);
    }

    private JsonObject activePromotion(JsonObject me) {
        if (me == null) return null;
        for (JsonObject p : all("promotions")) {
            if (i(p, "user_id") == i(me, "id") && !b(p, "used") && at(p) > now()) return p;
        }
        return null;
    }

    private JsonObject paymentOption(String title, List<JsonObject> lines, JsonObject promotion) {
        JsonArray specs = new JsonArray();
        int total = 0;
        for (JsonObject line : lines) {
            specs.add(spec(s(line, "title"), i(line, "price")));
            total += i(line, "price");
        }
        if (promotion != null) {
            int off = Math.min(total, i(promotion, "amount"));
            specs.add(spec("Promo code " + s(promotion, "code"), -off));
            total -= off;
        }
        return obj("title", title, "payment_specifications", specs, "total_price_formatted", money(total),
                "fine_print", "Cancel at least 24 hours before the start for a full refund.",
                "order_params", obj("use_promotion", String.valueOf(promotion != null)));
    }

    private static JsonObject spec(String title, int kronor) {
        return obj("title", title, "value", kronor * 100, "value_formatted", money(kronor));
    }

    /**
     * With an unused promotion there are two options: use it, or pay in full and keep it.
     */
    private JsonElement paymentBreakdown(JsonObject me, JsonObject in) {
        List<JsonObject> lines = lines(in);
        JsonObject promotion = activePromotion(me);
        JsonArray options = new JsonArray();
        if (promotion != null) options.add(paymentOption("Use promo code " + s(promotion, "code"), lines, promotion));
        options.add(paymentOption(promotion == null ? "Pay per session" : "Pay in full and save the code", lines, null));

        String title = lines.isEmpty() ? "" : s(lines.get(0), "title"), picture = image("tailor", 1);
        String subtitle = lines.isEmpty() ? "" : LABEL.format(Instant.ofEpochSecond(at(lines.get(0))).atZone(ZoneId.of(s(db, "time_zone"))));
        if (!lines.isEmpty() && lines.get(0).has("type_id")) {
            JsonObject t = get("activity_types", i(lines.get(0), "type_id"));
            JsonObject instructor = get("users", i(t, "instructor_id"));
            title = s(t, "title");
            subtitle = "with " + s(instructor, "first_name") + " " + s(instructor, "last_name") + (lines.size() > 1 ? ", " + lines.size() + " sessions" : "");
            picture = image("users", i(instructor, "id"));
        }
        return obj("payment_breakdown", obj("title", title, "subtitle", subtitle, "picture", picture,
                "total_price_formatted", options.get(0).getAsJsonObject().get("total_price_formatted"), "payment_options", options));
    }

    /**
     * Books scheduled sessions, sends a booking request for a time with no session, or files an
     * activity request. Refused with NoPaymentMethodError while there is a price and no card.
     */
    private JsonElement createOrder(JsonObject me, JsonObject in) {
        List<JsonObject> lines = lines(in);
        JsonObject promotion = "false".equals(s(in, "use_promotion")) ? null : activePromotion(me);
        int total = 0;
        for (JsonObject line : lines) total += i(line, "price");
        if (promotion != null) total -= Math.min(total, i(promotion, "amount"));

        boolean hasCard = false;
        for (JsonObject card : all("credit_cards")) hasCard |= i(card, "user_id") == i(me, "id");
        if (total > 0 && !hasCard) throw fail(402, "NoPaymentMethodError", "You need to add a credit card to confirm a booking.");

        for (JsonObject line : lines) {
            JsonObject a = line.has("type_id") ? activityAt(get("activity_types", i(line, "type_id")), at(line)) : null;
            if (a != null && bookingOf(i(me, "id"), a) != null) throw fail(422, "AlreadyBooked", "You have already booked this session.");
            if (a != null && !bookable(a)) throw fail(422, "NotBookable", "This session can no longer be booked.");
        }

        JsonArray bookings = new JsonArray();
        for (JsonObject line : lines) {
            if (!line.has("type_id")) {
                add("activity_requests", obj("id", newId("activity_requests"), "user_id", i(me, "id"),
                        "title", s(line, "title"), "at", at(line), "answers", in.get("activity_request")));
                continue;
            }
            JsonObject a = activityAt(get("activity_types", i(line, "type_id")), at(line));
            if (a == null) {
                add("booking_requests", obj("id", newId("booking_requests"), "user_id", i(me, "id"), "activity_type_id", i(line, "type_id"),
                        "at", at(line), "status", "pending"));
            } else {
                JsonObject booking = obj("id", newId("bookings"), "user_id", i(me, "id"), "activity_id", i(a, "id"), "attended", false);
                add("bookings", booking);
                bookings.add(bookingJson(booking));
            }
        }
        if (promotion != null) promotion.addProperty("used", true);
        add("orders", obj("id", newId("orders"), "user_id", i(me, "id"), "price", total, "origin", s(in, "origin"), "at", now()));
        return obj("order", obj("currency", s(db, "currency"), "price", (double) total, "bookings", bookings));
    }

    private JsonElement creditCards(JsonObject me) {
        JsonArray out = new JsonArray();
        for (JsonObject card : all("credit_cards")) {
            if (i(card, "user_id") == i(me, "id")) out.add(obj("masked_number", s(card, "masked_number")));
        }
        return obj("credit_cards", out);
    }

    private JsonElement addCreditCard(JsonObject me, JsonObject in) {
        String number = blankToNull(s(in, "number"));
        if (number == null) throw new ApiException(422, "ValidationError", "Validation failed", obj("number", list("can't be blank")));
        JsonObject card = obj("id", newId("credit_cards"), "user_id", i(me, "id"), "masked_number", "**** " + number.substring(Math.max(0, number.length() - 4)));
        add("credit_cards", card);
        return obj("credit_card", obj("masked_number", s(card, "masked_number")));
    }

    private JsonElement addPromotion(JsonObject me, JsonObject in) {
        String code = blankToNull(s(in, "code"));
        for (JsonObject promo : all("promo_codes")) {
            if (code != null && code.trim().equalsIgnoreCase(s(promo, "code"))) {
                for (JsonObject p : all("promotions")) {
                    if (i(p, "user_id") == i(me, "id") && s(p, "code").equals(s(promo, "code"))) {
                        throw new ApiException(422, "InvalidPromoCode", "This code has already been added", obj("code", list("has already been used")));
                    }
                }
                JsonObject p = obj("id", newId("promotions"), "user_id", i(me, "id"), "code", s(promo, "code"), "title", s(promo, "title"),
                        "amount", i(promo, "amount"), "at", now() + i(promo, "valid_days") * DAY, "used", false);
                add("promotions", p);
                return obj("promotion", obj("title", s(p, "title"), "valid_until", iso(at(p))));
            }
        }
        throw new ApiException(422, "InvalidPromoCode", "Unknown promo code", obj("code", list("is not valid")));
    }

    private JsonElement contactRequest(JsonObject me, JsonObject in) {
        String phone = blankToNull(s(in, "phone_number"));
        if (phone == null) throw new ApiException(422, "ValidationError", "Validation failed", obj("phone_number", list("can't be blank")));
        add("contact_requests", obj("user_id", me == null ? null : i(me, "id"), "phone_number", phone, "at", now()));
        return obj("contact_request", obj("phone_number", phone));
    }

    // ---------
    // Conversations
    // ---------

    private JsonObject participantOf(JsonObject me, int id) {
        JsonObject c = get("conversations", id);
        if (!ints(c, "participant_ids").contains(i(me, "id"))) throw fail(404, "NotFound", "No such conversation");
        return c;
    }

    private List<JsonObject> messagesOf(JsonObject c) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject msg : all("messages")) {
            if (i(msg, "conversation_id") == i(c, "id")) list.add(msg);
        }
        list.sort(Comparator.comparingInt((JsonObject msg) -> i(msg, "id")).reversed());
        return list;
    }

    private int unreadCount(JsonObject c, JsonObject me) {
        int read = c.has("read") ? i(c.getAsJsonObject("read"), String.valueOf(i(me, "id"))) : 0;
        int unread = 0;
        for (JsonObject msg : messagesOf(c)) {
            if (i(msg, "user_id") != i(me, "id") && i(msg, "id") > read) unread++;
        }
        return unread;
    }

    private JsonObject messageJson(JsonObject msg) {
        return obj("id", i(msg, "id"), "text", s(msg, "text"), "user", userJson(get("users", i(msg, "user_id")), false), "created_at", iso(at(msg)));
    }

    /**
     * "messages" holds only the latest message; the rest come from the messages path.
     */
    private JsonObject conversationJson(JsonObject c, JsonObject me) {
        JsonArray participants = new JsonArray();
        for (int userId : ints(c, "participant_ids")) participants.add(userJson(get("users", userId), false));
        JsonArray latest = new JsonArray();
        List<JsonObject> messages = messagesOf(c);
        if (!messages.isEmpty()) latest.add(messageJson(messages.get(0)));
        return obj("id", i(c, "id"), "unread_messages", unreadCount(c, me), "participants", participants, "messages", latest);
    }

    /**
     * The user's conversations that have messages, latest activity first.
     */
    private JsonElement conversations(JsonObject me, String after) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : all("conversations")) {
            if (ints(c, "participant_ids").contains(i(me, "id")) && !messagesOf(c).isEmpty()) list.add(c);
        }
        list.sort(Comparator.comparingLong((JsonObject c) -> at(messagesOf(c).get(0))).thenComparingInt(c -> i(messagesOf(c).get(0), "id")).reversed());
        List<JsonElement> items = new ArrayList<>();
        for (JsonObject c : list) items.add(conversationJson(c, me));
        return page("conversations", items, after, i(db, "conversations_page_size"));
    }

    /**
     * The same set of participants gives the existing conversation.
     */
    private JsonElement createConversation(JsonObject me, JsonObject in) {
        Set<Integer> users = new LinkedHashSet<>();
        users.add(i(me, "id"));
        for (JsonElement e : in.getAsJsonArray("user_id")) users.add(get("users", e.getAsInt()).get("id").getAsInt());
        for (JsonObject c : all("conversations")) {
            if (new LinkedHashSet<>(ints(c, "participant_ids")).equals(users)) return obj("conversation", conversationJson(c, me));
        }
        JsonArray ids = new JsonArray();
        for (int userId : users) ids.add(new JsonPrimitive(userId));
        JsonObject c = obj("id", newId("conversations"), "participant_ids", ids, "read", new JsonObject());
        add("conversations", c);
        return obj("conversation", conversationJson(c, me));
    }

    private JsonElement markAsRead(JsonObject me, JsonObject c) {
        List<JsonObject> messages = messagesOf(c);
        if (!c.has("read")) c.add("read", new JsonObject());
        c.getAsJsonObject("read").addProperty(String.valueOf(i(me, "id")), messages.isEmpty() ? 0 : i(messages.get(0), "id"));
        return obj("conversation", conversationJson(c, me));
    }

    /**
     * Newest first; the "after" cursor is the id of the oldest message already held.
     */
    private JsonElement messages(JsonObject c, String after) {
        List<JsonObject> older = new ArrayList<>();
        for (JsonObject msg : messagesOf(c)) {
            if (after == null || i(msg, "id") < Integer.parseInt(after)) older.add(msg);
        }
        int size = i(db, "messages_page_size");
        JsonArray out = new JsonArray();
        for (JsonObject msg : older.subList(0, Math.min(size, older.size()))) out.add(messageJson(msg));
        JsonObject paging = new JsonObject();
        if (older.size() > size) paging.addProperty("after", String.valueOf(i(older.get(size - 1), "id")));
        if (after != null) paging.addProperty("before", after);
        return obj("messages", out, "meta", obj("paging", paging));
    }

    private JsonElement sendMessage(JsonObject me, JsonObject c, JsonObject in) {
        String text = blankToNull(s(in, "text"));
        if (text == null) throw new ApiException(422, "ValidationError", "Validation failed", obj("text", list("can't be blank")));
        JsonObject msg = obj("id", newId("messages"), "conversation_id", i(c, "id"), "user_id", i(me, "id"), "text", text, "at", now());
        add("messages", msg);
        markAsRead(me, c);
        return obj("message", messageJson(msg));
    }

    private JsonElement addParticipants(JsonObject c, JsonObject in) {
        JsonArray added = new JsonArray();
        for (JsonElement e : in.getAsJsonArray("user_id")) {
            JsonObject u = get("users", e.getAsInt());
            if (!ints(c, "participant_ids").contains(i(u, "id"))) {
                c.getAsJsonArray("participant_ids").add(new JsonPrimitive(i(u, "id")));
                added.add(userJson(u, false));
            }
        }
        return obj("users", added);
    }

    // ---------
    // Stories and events
    // ---------

    private JsonObject storyJson(JsonObject story, JsonObject me) {
        List<Integer> likers = ints(story, "liker_ids");
        boolean mine = me != null && i(story, "user_id") == i(me, "id");
        JsonArray photos = new JsonArray();
        if (b(story, "has_photo")) {
            String url = image("stories", i(story, "id"));
            photos.add(obj("id", i(story, "id"), "position", 1, "thumbnail", url, "full", url, "square", url));
        }
        return obj("id", i(story, "id"), "description", s(story, "description"), "target", s(story, "target"), "like_count", likers.size(),
                "is_liked_by_me", me != null && likers.contains(i(me, "id")), "is_likable", b(story, "likable") && !mine,
                "layout", s(story, "layout"), "user", userJson(get("users", i(story, "user_id")), false), "photos", photos,
                "created_at", iso(at(story)));
    }

    private JsonElement stories(JsonObject me) {
        List<JsonObject> list = new ArrayList<>(all("stories"));
        list.sort(Comparator.comparingLong(ApiServer::at).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject story : list) out.add(storyJson(story, me));
        return obj("stories", out);
    }

    private JsonElement deleteStory(JsonObject me, JsonObject story) {
        if (i(story, "user_id") != i(me, "id")) throw fail(403, "Forbidden", "You can only delete your own stories");
        JsonObject out = storyJson(story, me);
        remove("stories", story);
        return obj("story", out);
    }

    private JsonElement likes(JsonObject story) {
        JsonArray out = new JsonArray();
        for (int userId : ints(story, "liker_ids")) out.add(obj("user", userJson(get("users", userId), false)));
        return obj("likes", out);
    }

    private JsonElement like(JsonObject me, JsonObject story, boolean liked) {
        JsonArray likers = story.getAsJsonArray("liker_ids");
        likers.remove(new JsonPrimitive(i(me, "id")));
        if (liked) likers.add(new JsonPrimitive(i(me, "id")));
        return obj("like", obj("user", userJson(me, false)));
    }

    private JsonElement trackEvent(JsonObject me, JsonObject in) {
        add("events", obj("user_id", me == null ? null : i(me, "id"), "name", s(in, "name"), "properties", in.get("properties"), "at", now()));
        return obj("event", in);
    }

    // ---------
    // Helpers
    // ---------

    /**
     * Offset paging: "after" is the index of the next item.
     */
    private static JsonObject page(String root, List<JsonElement> items, String after, int size) {
        int from = after == null ? 0 : Integer.parseInt(after);
        JsonArray out = new JsonArray();
        for (JsonElement item : items.subList(Math.min(from, items.size()), Math.min(from + size, items.size()))) out.add(item);
        JsonObject paging = new JsonObject();
        if (from + size < items.size()) paging.addProperty("after", String.valueOf(from + size));
        if (from > 0) paging.addProperty("before", String.valueOf(Math.max(0, from - size)));
        return obj(root, out, "meta", obj("paging", paging));
    }

    /**
     * Seed times: "day" (days from today) with "time" (local HH:mm), or "in_minutes", give "at";
     * a today time already past moves between now and midnight. "minutes_ago"/"hours_ago" give "at"
     * in the past.
     */
    private static void resolveTime(JsonObject o, ZoneId zone) {
        long now = now();
        if (o.has("in_minutes")) {
            o.addProperty("at", (now + o.get("in_minutes").getAsLong() * 60) / 60 * 60);
        } else if (o.has("day") && o.has("time")) {
            LocalDate day = LocalDate.now(zone).plusDays(o.get("day").getAsInt());
            long at = ZonedDateTime.of(day, LocalTime.parse(s(o, "time")), zone).toEpochSecond();
            if (o.get("day").getAsInt() == 0 && at <= now) {
                at = (now + ZonedDateTime.of(day.plusDays(1), LocalTime.MIDNIGHT, zone).toEpochSecond()) / 2 / 60 * 60;
            }
            o.addProperty("at", at);
        } else if (o.has("minutes_ago")) {
            o.addProperty("at", now - o.get("minutes_ago").getAsLong() * 60);
        } else if (o.has("hours_ago")) {
            o.addProperty("at", now - o.get("hours_ago").getAsLong() * 3600);
        }
    }

    /**
     * Accepts the app's "yyyy-MM-dd'T'HH:mm" (local to zone), "yyyy-MM-dd'T'HH:mm:ss.SSSZ" and ISO
     * 8601 with an offset.
     */
    private static long parseTime(String text, ZoneId zone) {
        try {
            if (text.length() == 16) return LocalDateTime.parse(text).atZone(zone).toEpochSecond();
            if (text.matches(".*[+-]\\d{4}$")) return OffsetDateTime.parse(text, MIN_DATE).toEpochSecond();
            return OffsetDateTime.parse(text).toEpochSecond();
        } catch (RuntimeException e) {
            throw new ApiException(422, "ValidationError", "Validation failed", obj("start_time", list("is invalid")));
        }
    }

    private static String iso(long at) {
        return ISO.format(Instant.ofEpochSecond(at).atOffset(ZoneOffset.UTC));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String money(int kronor) {
        return kronor + " kr";
    }

    private static String image(String kind, int id) {
        return BASE + "/images/" + kind + "/" + id + ".png";
    }

    private JsonObject typeOf(JsonObject activity) {
        return get("activity_types", i(activity, "activity_type_id"));
    }

    private static ZoneId zone(JsonObject type) {
        return ZoneId.of(s(type, "time_zone"));
    }

    private List<JsonObject> all(String table) {
        if (!db.has(table)) db.add(table, new JsonArray());
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(table)) list.add(e.getAsJsonObject());
        return list;
    }

    private void add(String table, JsonObject o) {
        all(table);
        db.getAsJsonArray(table).add(o);
    }

    private void remove(String table, JsonObject o) {
        db.getAsJsonArray(table).remove(o);
    }

    private JsonObject find(String table, int id) {
        for (JsonObject o : all(table)) {
            if (i(o, "id") == id) return o;
        }
        return null;
    }

    private JsonObject get(String table, int id) {
        JsonObject o = find(table, id);
        if (o == null) throw fail(404, "NotFound", "Not found: " + table + " " + id);
        return o;
    }

    private int newId(String table) {
        int max = 0;
        for (JsonObject o : all(table)) max = Math.max(max, i(o, "id"));
        return max + 1;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object value = kv[k + 1];
            if (value instanceof JsonElement) o.add((String) kv[k], (JsonElement) value);
            else if (value instanceof Number) o.addProperty((String) kv[k], (Number) value);
            else if (value instanceof Boolean) o.addProperty((String) kv[k], (Boolean) value);
            else if (value != null) o.addProperty((String) kv[k], value.toString());
        }
        return o;
    }

    private static JsonArray list(String... values) {
        JsonArray a = new JsonArray();
        for (String value : values) a.add(new JsonPrimitive(value));
        return a;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int i(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static boolean b(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static long at(JsonObject o) {
        return o.get("at").getAsLong();
    }

    private static List<Integer> ints(JsonObject o, String key) {
        List<Integer> list = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsInt());
        }
        return list;
    }

    private static String blankToNull(String text) {
        return text == null || text.trim().isEmpty() ? null : text;
    }

    private static ApiException fail(int status, String code, String message) {
        return new ApiException(status, code, message, JsonNull.INSTANCE);
    }

    private static class ApiException extends RuntimeException {
        final int status;
        final String code;
        final JsonElement details;

        ApiException(int status, String code, String message, JsonElement details) {
            super(message);
            this.status = status;
            this.code = code;
            this.details = details;
        }
    }
}
