/*
 * Stand-in for the servers the app talks to (none of them can be had here), as one small program:
 * on port 80 of the address the hosts setting gives citycab.example (127.0.0.1 in stubs/hosts) the
 * taxi API (BaseApp.SERVER_URL + "/api/..."), the driver photos, the Nominatim reverse geocoder
 * (/reverse) and the SMS gateway (it logs the code it would send); on port 8000 the Faye endpoint (/taxi, Bayeux over HTTP long-polling). Cities, prefixes,
 * companies, cars, price types, accounts, credit accounts and named places come from
 * stubs/server-data.json; orders, offers, reviews and sessions are kept in memory. A tester acts as
 * the drivers through plain calls under /driver/ and reads the last SMS code at /sms/last.
 * Started in-process by tests (StubServer.start()) or on its own by main().
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    /** The loopback address the hosts setting gives the server's name (127.0.0.1 in stubs/hosts). */
    public static final String HOST = hostAddress();
    public static final int API_PORT = 80, FAYE_PORT = 8000;
    private static final Set<String> OPEN = new HashSet<>(java.util.Arrays.asList("Pending", "Accepted", "CarArrived", "Scheduled"));
    private static final Gson GSON = new Gson();
    private static StubServer running;

    private final JsonObject data;
    private HttpServer api, faye;
    private final Bayeux bayeux = new Bayeux();
    private final Random random = new Random();

    private final Map<Integer, JsonObject> cars = new LinkedHashMap<>();
    private final Map<Long, JsonObject> orders = new LinkedHashMap<>();
    private final Map<Long, JsonObject> offers = new LinkedHashMap<>();
    private final List<JsonObject> reviews = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>(), lastSms = new HashMap<>();
    private long nextId = 1;

    /**
     * Starts the server once per class loader; when the ports are already held (a copy loaded by
     * another test sandbox, or a server started apart) that one is used and stop() does nothing.
     */
    public static synchronized StubServer start() throws IOException {
        if (running != null) return running;
        StubServer s = new StubServer(System.getProperty("stub.data", "stubs/server-data.json"));
        try {
            s.api = HttpServer.create(new InetSocketAddress(HOST, API_PORT), 50);
            s.faye = HttpServer.create(new InetSocketAddress(HOST, FAYE_PORT), 50);
        } catch (BindException e) {
            if (s.api != null) s.api.stop(0);
            s.api = null;
            System.out.println("StubServer: ports in use, using the server already running");
            return s;
        }
        s.api.createContext("/", s::api);
        s.faye.createContext("/taxi", s::faye);
        for (HttpServer h : new HttpServer[]{s.api, s.faye}) {
            h.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "StubServer");
                t.setDaemon(true);
                return t;
            }));
            h.start();
        }
        System.out.println("StubServer: API on " + HOST + ":" + API_PORT + ", Faye on " + HOST + ":" + FAYE_PORT + "/taxi");
        return running = s;
    }

    public static synchronized void stopAll() {
        if (running != null) running.stop();
        running = null;
    }

    public void stop() {
        if (api != null) {
            api.stop(0);
            faye.stop(0);
            bayeux.close();
        }
    }

    /** Drops orders, offers, reviews, sessions and SMS codes and reloads the cars, in whichever server holds the ports. */
    public static void reset() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + API_PORT + "/driver/reset").openConnection();
        c.setRequestMethod("POST");
        if (c.getResponseCode() != 200) throw new IOException("reset: HTTP " + c.getResponseCode());
        c.disconnect();
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private StubServer(String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        resetState();
    }

    private synchronized void resetState() {
        orders.clear();
        offers.clear();
        reviews.clear();
        sessions.clear();
        lastSms.clear();
        cars.clear();
        for (JsonElement e : data.getAsJsonArray("cars"))
            cars.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().deepCopy());
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP plumbing
    // ---------------------------------------------------------------------------------------------

    /** An answer other than a JSON 200: an error code, or a body of another type. */
    private static class Reply extends RuntimeException {
        final int code;
        final String body, type;

        Reply(int code, String body, String type) {
            super(code + " " + body, null, false, false);
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private static Reply error(int code, Integer errorCode) {
        return new Reply(code, errorCode == null ? null : "{\"code\":" + errorCode + "}", "application/json");
    }

    private static class Req {
        String method, path, body, sid;
        Map<String, String> query;

        String q(String name) {
            String v = query.get(name);
            if (v == null) throw error(400, null);
            return v;
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        r.query = form(ex.getRequestURI().getRawQuery());
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = cookie == null ? null : Pattern.compile("sid=([\\w-]+)").matcher(cookie);
        if (m != null && m.find()) r.sid = m.group(1);
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object res = route(r, ex);
            out = res instanceof byte[] ? (byte[]) res : res == null ? null : (res instanceof String ? (String) res : GSON.toJson(res)).getBytes(StandardCharsets.UTF_8);
            if (res instanceof byte[]) type = "image/png";
        } catch (Reply e) {
            code = e.code;
            out = e.body == null ? null : e.body.getBytes(StandardCharsets.UTF_8);
            type = e.type;
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("StubServer: " + r.method + " " + ex.getRequestURI() + " -> " + code);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    private static Matcher match(Req r, String method, String regex) {
        Matcher m = Pattern.compile(regex).matcher(r.path);
        return (method == null || method.equals(r.method)) && m.matches() ? m : null;
    }

    private synchronized Object route(Req r, HttpExchange ex) {
        Matcher m;
        if (match(r, "POST", "/api/v2/time") != null) {
            long now = System.currentTimeMillis(), client = Long.parseLong(r.body.trim());
            JsonObject o = new JsonObject();
            o.addProperty("string", new Date(now).toString());
            o.addProperty("value", now);
            o.addProperty("client_string", new Date(client).toString());
            o.addProperty("client_value", client);
            return o;
        }
        if (match(r, "GET", "/api/v2/cities") != null) return data.get("cities");
        if (match(r, "GET", "/api/v2/prefixes") != null) return data.get("prefixes");
        if (match(r, "GET", "/api/v2/prices/types") != null) return data.get("price_types");
        if (match(r, "GET", "/api/v1/companies") != null) return data.get("companies");
        if ((m = match(r, "GET", "/api/v1/companies/(\\d+)")) != null)
            return found(find(data.getAsJsonArray("companies"), "id", m.group(1)));
        if (match(r, "GET", "/api/v1/cars") != null) return cars.values();
        if (match(r, "GET", "/api/v2/cars/available") != null) {
            JsonArray free = new JsonArray();
            for (JsonObject c : cars.values()) if ("Free".equals(str(c, "state"))) free.add(c);
            return free;
        }
        if ((m = match(r, "GET", "/api/v1/cars/(\\d+)/reviews")) != null) {
            JsonArray res = new JsonArray();
            for (int i = reviews.size() - 1; i >= 0; i--)
                if (reviews.get(i).get("car_id").getAsString().equals(m.group(1))) res.add(reviews.get(i));
            return res;
        }
        if (match(r, "POST", "/api/v2/auth") != null) return auth(r, ex);
        if (match(r, "POST", "/api/auth") != null) {
            Map<String, String> form = form(r.body);
            for (JsonElement a : data.getAsJsonArray("accounts"))
                if (str(a, "name").equals(form.get("username")) && str(a, "password").equals(form.get("password")))
                    return startSession(ex, form.get("username"));
            throw error(401, null);
        }
        if ((m = match(r, null, "/driver/(\\w+)")) != null) return driver(m.group(1), r);
        if (match(r, "GET", "/sms/last") != null) {
            throw new Reply(200, found(lastSms.get(r.q("phone"))), "text/plain; charset=utf-8");
        }
        if ((m = match(r, "GET", "/photos/(\\d+)\\.png")) != null) return photo(Integer.parseInt(m.group(1)));
        if (match(r, "GET", "/reverse") != null) return reverse(r);
        if (!r.path.startsWith("/api/")) throw error(404, null);

        // Calls of a signed-in customer.
        String phone = r.sid == null ? null : sessions.get(r.sid);
        if (phone == null) throw error(401, null);
        if (match(r, "POST", "/api/v1/orders") != null) return createOrder(JsonParser.parseString(r.body).getAsJsonObject(), phone);
        if (match(r, "GET", "/api/v2/orders/current") != null) {
            JsonObject current = null;
            for (JsonObject o : orders.values())
                if (phone.equals(str(o, "customer")) && OPEN.contains(str(o, "status"))) current = o;
            if (current == null) throw error(404, null);
            return current;
        }
        if ((m = match(r, null, "/api/v1/orders/(\\d+)(/.*)")) == null) throw error(404, null);
        JsonObject order = orders.get(Long.parseLong(m.group(1)));
        if (order == null || !phone.equals(str(order, "customer"))) throw error(404, null);
        String status = str(order, "status"), rest = m.group(2);
        if (match(r, "POST", "/api/v1/orders/\\d+/cancel") != null) {
            if (!OPEN.contains(status)) throw error(400, null);
            order.addProperty("status", status.equals("Accepted") || status.equals("CarArrived") ? "CanceledAccepted" : "Canceled");
            dropOffers(order, null);
            if (order.has("car_id")) setCarState(order.get("car_id").getAsInt(), "Free");
            return null;
        }
        if (rest.equals("/offers") && r.method.equals("GET")) {
            JsonArray res = new JsonArray();
            for (JsonObject o : offers.values()) if (o.get("order_id").getAsLong() == order.get("id").getAsLong()) res.add(o);
            return res;
        }
        if ((m = match(r, "POST", "/api/v1/orders/\\d+/accept/(\\d+)")) != null) {
            JsonObject offer = offers.get(Long.parseLong(m.group(1)));
            if (offer == null || offer.get("order_id").getAsLong() != order.get("id").getAsLong()) throw error(404, null);
            if (!status.equals("Pending")) throw error(400, null);
            JsonObject car = cars.get(offer.get("car_id").getAsInt());
            order.addProperty("status", "Accepted");
            order.add("car_id", car.get("id"));
            order.add("company_id", car.get("company_id"));
            offers.remove(offer.get("id").getAsLong());
            dropOffers(order, "/" + phone + "/offers/removed");
            setCarState(car.get("id").getAsInt(), "Busy");
            return null;
        }
        if (rest.equals("/review") && r.method.equals("POST")) {
            if (!order.has("car_id")) throw error(400, null);
            JsonObject review = JsonParser.parseString(r.body).getAsJsonObject();
            int rating = review.get("rating").getAsInt();
            if (rating < 1 || rating > 5) throw error(400, null);
            review.add("car_id", order.get("car_id"));
            review.addProperty("customer", phone);
            review.add("order_id", order.get("id"));
            if (!review.has("date")) review.addProperty("date", System.currentTimeMillis());
            reviews.removeIf(o -> o.get("order_id").equals(order.get("id")));
            reviews.add(review);
            double sum = 0;
            int n = 0;
            for (JsonObject o : reviews)
                if (o.get("car_id").equals(order.get("car_id"))) {
                    sum += o.get("rating").getAsInt();
                    n++;
                }
            cars.get(order.get("car_id").getAsInt()).addProperty("rating", Math.round(sum / n * 10) / 10.0);
            return null;
        }
        throw error(404, null);
    }

    // ---------------------------------------------------------------------------------------------
    // API calls
    // ---------------------------------------------------------------------------------------------

    private Object auth(Req r, HttpExchange ex) {
        JsonObject in = JsonParser.parseString(r.body).getAsJsonObject();
        String phone = str(in, "phone");
        if (phone == null || !phone.matches("\\d{10,15}")) throw error(400, null);
        JsonObject res = new JsonObject();
        res.addProperty("phone", phone);
        if ("send_sms".equals(str(in, "task"))) {
            String code = String.format("%04d", random.nextInt(10000));
            lastSms.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            res.addProperty("confirmation", md5(code + str(data.getAsJsonObject("settings"), "sms_salt")));
        }
        // The app checks the code itself and then sends its order at once, so the session starts here too.
        startSession(ex, phone);
        return res;
    }

    private Object startSession(HttpExchange ex, String who) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, who);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        return null;
    }

    private Object createOrder(JsonObject o, String phone) {
        long now = System.currentTimeMillis();
        if (o.has("delivery_at") && !o.get("delivery_at").isJsonNull() && o.get("delivery_at").getAsLong() < now + 15 * 60000)
            throw error(400, 5);
        String credit = str(o, "credit_number");
        if (credit != null) {
            JsonObject account = find(data.getAsJsonArray("credits"), "number", credit);
            if (account == null) throw error(400, 20);
            if (!o.has("company_id") || o.get("company_id").getAsLong() != account.get("company_id").getAsLong())
                throw error(400, 23);
            if (!md5(str(account, "password") + str(data.getAsJsonObject("settings"), "credit_salt")).equals(str(o, "password_hash")))
                throw error(400, 21);
            if (LocalDate.parse(str(account, "valid_until")).isBefore(LocalDate.now())) throw error(400, 22);
        }
        if (o.getAsJsonObject("start_location") == null || str(o, "city") == null) throw error(400, null);
        o.remove("password_hash");
        o.remove("offers");
        o.addProperty("id", nextId++);
        o.addProperty("customer", phone);
        o.addProperty("created_at", now);
        o.addProperty("status", o.has("scheduled") && o.get("scheduled").getAsBoolean() ? "Scheduled" : "Pending");
        orders.put(o.get("id").getAsLong(), o);
        return o;
    }

    /**
     * Only the named places from the data file are searched, and the nearest by a flat distance in
     * km wins. Nominatim instead looks up OpenStreetMap data for any point, and it also returns
     * fields such as place_id, osm_type and boundingbox, which this stub leaves out.
     */
    private Object reverse(Req r) {
        double lat = Double.parseDouble(r.q("lat")), lon = Double.parseDouble(r.q("lon"));
        // Only a single language key found in the place data is honoured, else "en". Nominatim
        // takes a browser-style list such as "de,en;q=0.5", which here falls back to English.
        String lang = r.query.getOrDefault("accept-language", "en");
        JsonObject best = null;
        double bestDist = Double.MAX_VALUE;
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double dLat = p.get("lat").getAsDouble() - lat, dLon = (p.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
            double dist = Math.sqrt(dLat * dLat + dLon * dLon) * 111.2;
            if (dist < bestDist) {
                best = p;
                bestDist = dist;
            }
        }
        JsonObject address = new JsonObject(), res = new JsonObject();
        String country = named(best, "country", lang);
        // Farther than 30 km from every named place only the country is known.
        if (bestDist <= 30) {
            address.addProperty("house_number", str(best, "house_number"));
            address.addProperty("road", named(best, "road", lang));
            address.addProperty("city", named(best, "city", lang));
        }
        address.addProperty("country", country);
        res.addProperty("lat", String.valueOf(lat));
        res.addProperty("lon", String.valueOf(lon));
        res.addProperty("display_name", bestDist <= 30
                ? String.join(", ", str(best, "house_number"), named(best, "road", lang), named(best, "city", lang), country) : country);
        res.add("address", address);
        return res;
    }

    private static String named(JsonObject place, String key, String lang) {
        JsonObject names = place.getAsJsonObject(key);
        return str(names, names.has(lang) ? lang : "en");
    }

    private static byte[] photo(int carId) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // a distinct solid colour per car
        int rgb = java.awt.Color.HSBtoRGB((carId * 0.27f) % 1f, 0.55f, 0.8f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // The drivers' side, for a tester
    // ---------------------------------------------------------------------------------------------

    private Object driver(String action, Req r) {
        if (action.equals("reset")) {
            resetState();
            return null;
        }
        if (action.equals("move")) {
            JsonObject car = car(r.q("car"));
            car.addProperty("latitude", Double.parseDouble(r.q("lat")));
            car.addProperty("longitude", Double.parseDouble(r.q("lon")));
            publishLocation(car);
            return car;
        }
        if (action.equals("withdraw") && r.query.containsKey("offer")) {
            JsonObject offer = found(offers.get(Long.parseLong(r.q("offer"))));
            r.query.put("order", offer.get("order_id").getAsString());
            r.query.put("car", offer.get("car_id").getAsString());
        }
        JsonObject order = found(orders.get(Long.parseLong(r.q("order"))));
        String status = str(order, "status"), customer = str(order, "customer");
        switch (action) {
            case "offer": {
                JsonObject car = car(r.q("car"));
                if (!status.equals("Pending") || !"Free".equals(str(car, "state"))) throw error(409, null);
                for (JsonObject o : offers.values())
                    if (o.get("order_id").equals(order.get("id")) && o.get("car_id").equals(car.get("id"))) throw error(409, null);
                JsonObject offer = new JsonObject();
                offer.addProperty("id", nextId++);
                offer.add("car", car.deepCopy());
                offer.add("car_id", car.get("id"));
                offer.add("order_id", order.get("id"));
                offer.addProperty("delivery_at", Integer.parseInt(r.query.getOrDefault("minutes", "5")));
                offers.put(offer.get("id").getAsLong(), offer);
                bayeux.publish("/" + customer + "/offers/created", offer);
                return offer;
            }
            case "withdraw": {
                JsonObject car = car(r.q("car"));
                JsonObject offer = null;
                for (JsonObject o : offers.values())
                    if (o.get("order_id").equals(order.get("id")) && o.get("car_id").equals(car.get("id"))) offer = o;
                if (offer == null) throw error(404, null);
                offers.remove(offer.get("id").getAsLong());
                bayeux.publish("/" + customer + "/offers/removed", offer);
                return offer;
            }
            case "arrive":
                if (!status.equals("Accepted")) throw error(409, null);
                order.addProperty("status", "CarArrived");
                bayeux.publish("/" + customer + "/info", JsonParser.parseString("{\"type\":\"car_arrived\"}"));
                return order;
            case "perform":
                if (!status.equals("Accepted") && !status.equals("CarArrived")) throw error(409, null);
                order.addProperty("status", "Performed");
                order.addProperty("started_perform_at", System.currentTimeMillis());
                setCarState(order.get("car_id").getAsInt(), "Free");
                bayeux.publish("/" + customer + "/info", JsonParser.parseString("{\"type\":\"performed\"}"));
                return order;
            case "expire":
                if (!status.equals("Pending") && !status.equals("Scheduled")) throw error(409, null);
                order.addProperty("status", "Expired");
                dropOffers(order, "/" + customer + "/offers/removed");
                bayeux.publish("/orders/" + str(order, "city") + "/removed", order);
                return order;
            default:
                throw error(404, null);
        }
    }

    private JsonObject car(String id) {
        return found(cars.get(Integer.parseInt(id)));
    }

    private void dropOffers(JsonObject order, String channel) {
        for (JsonObject o : new ArrayList<>(offers.values()))
            if (o.get("order_id").equals(order.get("id"))) {
                offers.remove(o.get("id").getAsLong());
                if (channel != null) bayeux.publish(channel, o);
            }
    }

    private void setCarState(int carId, String state) {
        JsonObject car = cars.get(carId);
        car.addProperty("state", state);
        publishLocation(car);
    }

    /**
     * Publishes the car's CarLocation on /cars/locations, and on /cars/{id}/locations when the car has
     * the driver mod (the driver's app that reports its own position).
     */
    private void publishLocation(JsonObject car) {
        JsonObject loc = new JsonObject(), batch = new JsonObject();
        loc.add("car_id", car.get("id"));
        loc.add("lat", car.get("latitude"));
        loc.add("lng", car.get("longitude"));
        loc.add("state", car.get("state"));
        JsonArray list = new JsonArray();
        list.add(loc);
        batch.add("cars", list);
        bayeux.publish("/cars/locations", batch);
        if (car.has("has_driver_mod") && car.get("has_driver_mod").getAsBoolean()) {
            bayeux.publish("/cars/" + car.get("id").getAsInt() + "/locations", loc);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Faye: Bayeux over HTTP long-polling
    // ---------------------------------------------------------------------------------------------

    private void faye(HttpExchange ex) throws IOException {
        byte[] out;
        int code = 200;
        try {
            JsonElement in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonArray messages = in.isJsonArray() ? in.getAsJsonArray() : new JsonArray();
            if (in.isJsonObject()) messages.add(in);
            out = GSON.toJson(bayeux.handle(messages)).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException | InterruptedException e) {
            code = 400;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static class Bayeux {
        private static final long CONNECT_HOLD_MS = 25000, IDLE_CLIENT_MS = 120000;

        private static class Client {
            final Set<String> channels = new HashSet<>();
            final JsonArray queue = new JsonArray();
            long seen = System.currentTimeMillis();
            boolean gone;
        }

        private final Map<String, Client> clients = new HashMap<>();

        synchronized JsonArray handle(JsonArray in) throws InterruptedException {
            JsonArray out = new JsonArray();
            Client waiting = null;
            for (JsonElement e : in) {
                JsonObject m = e.getAsJsonObject(), r = new JsonObject();
                String channel = str(m, "channel"), id = str(m, "clientId");
                Client c = id == null ? null : clients.get(id);
                r.addProperty("channel", channel);
                if (m.has("id")) r.add("id", m.get("id"));
                boolean ok = true;
                if ("/meta/handshake".equals(channel)) {
                    // The handshake's version and supportedConnectionTypes are not checked, so any
                    // client gets a clientId. A Faye server answers unsuccessfully when none of
                    // the offered connection types is one it supports.
                    clients.values().removeIf(x -> System.currentTimeMillis() - x.seen > IDLE_CLIENT_MS);
                    id = UUID.randomUUID().toString();
                    clients.put(id, new Client());
                    r.addProperty("clientId", id);
                    r.addProperty("version", "1.0");
                    r.add("supportedConnectionTypes", JsonParser.parseString("[\"long-polling\"]"));
                    r.add("advice", JsonParser.parseString("{\"reconnect\":\"retry\",\"interval\":0,\"timeout\":" + CONNECT_HOLD_MS + "}"));
                } else if (channel == null) {
                    ok = false;
                    r.addProperty("error", "400::channel missing");
                } else if (channel.startsWith("/meta/") && c == null) {
                    ok = false;
                    r.addProperty("error", "401:" + id + ":Unknown client");
                    r.add("advice", JsonParser.parseString("{\"reconnect\":\"handshake\",\"interval\":0}"));
                } else if (channel.equals("/meta/connect")) {
                    waiting = c;
                    r.addProperty("clientId", id);
                } else if (channel.equals("/meta/subscribe") || channel.equals("/meta/unsubscribe")) {
                    JsonElement sub = m.get("subscription");
                    JsonArray subs = sub == null ? new JsonArray() : sub.isJsonArray() ? sub.getAsJsonArray() : new JsonArray();
                    if (sub != null && !sub.isJsonArray()) subs.add(sub);
                    // Any channel name is accepted here, /meta/ channels included, whereas Faye
                    // refuses subscriptions to /meta/ channels.
                    for (JsonElement s : subs)
                        if (channel.equals("/meta/subscribe")) c.channels.add(s.getAsString());
                        else c.channels.remove(s.getAsString());
                    ok = subs.size() > 0;
                    if (!ok) r.addProperty("error", "403::subscription missing");
                    r.add("subscription", sub);
                    r.addProperty("clientId", id);
                } else if (channel.equals("/meta/disconnect")) {
                    c.gone = true;
                    clients.remove(id);
                    notifyAll();
                } else if (channel.startsWith("/meta/")) {
                    ok = false;
                    r.addProperty("error", "404::Unknown channel");
                } else {
                    publish(channel, m.get("data"));
                }
                if (c != null) c.seen = System.currentTimeMillis();
                r.addProperty("successful", ok);
                out.add(r);
            }
            if (waiting != null) {
                long end = System.currentTimeMillis() + CONNECT_HOLD_MS;
                while (waiting.queue.size() == 0 && !waiting.gone && System.currentTimeMillis() < end)
                    wait(Math.max(1, end - System.currentTimeMillis()));
                out.addAll(waiting.queue);
                waiting.queue.asList().clear();
                waiting.seen = System.currentTimeMillis();
            }
            return out;
        }

        /** Ends every held connect. */
        synchronized void close() {
            for (Client c : clients.values()) c.gone = true;
            clients.clear();
            notifyAll();
        }

        synchronized void publish(String channel, JsonElement data) {
            JsonObject m = new JsonObject();
            m.addProperty("channel", channel);
            m.add("data", data == null ? null : data.deepCopy());
            for (Client c : clients.values()) if (c.channels.contains(channel)) c.queue.add(m);
            notifyAll();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static String str(JsonElement o, String key) {
        JsonElement e = o == null ? null : o.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) if (value.equals(str(e, key))) return e.getAsJsonObject();
        return null;
    }

    private static <T> T found(T o) {
        if (o == null) throw error(404, null);
        return o;
    }

    /** The pairs of a query string or form body. */
    private static Map<String, String> form(String s) {
        Map<String, String> res = new HashMap<>();
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) res.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return res;
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String hostAddress() {
        try {
            return java.net.InetAddress.getByName("citycab.example").getHostAddress();
        } catch (java.net.UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
