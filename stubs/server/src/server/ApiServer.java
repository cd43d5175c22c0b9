// Stand-in for the bike-sharing API server at api_url (the real one cannot be had here): a
// com.sun.net.httpserver server on loopback serving /api/* (Basic auth from
// src/main/res/values/settings.xml, except GET /api/project), /images/*, and the card payment
// pages /pay (hosted page) and /pay/acs (3-D Secure). Data and rules live in State.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ApiServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final State state;
    private final String expectedAuth;
    private volatile CountDownLatch answering = new CountDownLatch(0);

    private ApiServer(HttpServer http, State state, String user, String password) {
        this.http = http;
        this.state = state;
        this.expectedAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Starts a server with fresh state from the seed file (system property server.seed, default
     * stubs/server/seed.json) on the loopback address, port (0 = a free port). The API credentials come from
     * system properties server.api_username/server.api_password, else from the settings file
     * (system property server.settings, default src/main/res/values/settings.xml).
     */
    public static ApiServer start(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        State state = new State(Paths.get(System.getProperty("server.seed", "stubs/server/seed.json")));
        String settings = System.getProperty("server.settings", "src/main/res/values/settings.xml");
        String user = System.getProperty("server.api_username"), password = System.getProperty("server.api_password");
        if (user == null) user = setting(settings, "api_username");
        if (password == null) password = setting(settings, "api_password");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer server = new ApiServer(http, state, user, password);
        http.createContext("/", server::handle);
        http.setExecutor(server.pool);
        http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server stand-in listening on " + s.url());
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://localhost:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- hooks for test code

    /** A slow network: requests wait for their answers from hold() until release(). */
    public void hold() { answering = new CountDownLatch(1); }

    public void release() { answering.countDown(); }

    /** Billing stand-in: false (default) makes the payment pages answer "unpaid". */
    public void setPaid(boolean paid) { synchronized (state) { state.paid = paid; } }

    /** The last verification code sent to a biker (by id or mobile), or null. */
    public String lastSmsCode(String bikerIdOrMobile) { synchronized (state) { return state.lastSmsCode(bikerIdOrMobile); } }

    /**
     * The live rows of a table (projects, stations, bikes, bikers, coupons, rentals, payments,
     * reservations, orders, redemptions, logs, reports, ratings). Changes made by test code count.
     */
    public List<JSONObject> table(String name) { synchronized (state) { return state.table(name); } }

    /** One live row by id, or null. */
    public JSONObject row(String table, String id) { synchronized (state) { return state.find(table, id); } }

    public JSONObject biker(String id) { return row("bikers", id); }

    public JSONObject bike(String id) { return row("bikes", id); }

    public JSONObject rental(String id) { return row("rentals", id); }

    public List<JSONObject> reports() { return table("reports"); }

    public List<JSONObject> ratings() { return table("ratings"); }

    /** Cost in cents of a rental of this many minutes on this bike, as the server charges it. */
    public int cost(String bikeId, long minutes) { synchronized (state) { return State.cost(state.costs(bike(bikeId)), minutes); } }

    // ---------------------------------------------------------------- HTTP

    static String setting(String file, String name) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file))
                .getElementsByTagName("string");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            if (name.equals(e.getAttribute("name"))) return e.getTextContent().trim();
        }
        throw new IllegalStateException(name + " missing in " + file);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            answering.await();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.startsWith("/api/")) {
                api(ex, method, path.substring(5), body);
            } else if (path.startsWith("/images/") && method.equals("GET")) {
                image(ex, path.substring(8));
            } else if (path.equals("/pay") || path.equals("/pay/acs")) {
                String target;
                synchronized (state) {
                    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                    if (method.equals("POST")) q.putAll(query(body));
                    target = path.equals("/pay") ? state.payPage(q) : state.acsPage(q);
                }
                ex.getResponseHeaders().set("Location", target);
                send(ex, 302, "text/html", ("<a href=\"" + target + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
            } else {
                json(ex, 404, State.fail("Not found.", null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { json(ex, 500, new JSONObject().put("count", "0").put("error", String.valueOf(e))); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String route, String body) throws Exception {
        if (!(method.equals("GET") && route.equals("project"))
                && !expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
            json(ex, 401, State.fail("Unauthorized.", null));
            return;
        }
        JSONObject in;
        try {
            in = body.isBlank() ? new JSONObject() : new JSONObject(body);
        } catch (Exception e) {
            json(ex, 400, State.fail("The body is not a JSON object.", null));
            return;
        }
        String[] p = route.split("/", -1);
        String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null ? ex.getRequestHeaders().getFirst("Host") : "localhost:" + port());
        JSONObject out;
        synchronized (state) {
            state.expireReservations();
            out = route(method, p, in, base);
        }
        if (out == null) json(ex, 404, State.fail("No such endpoint: " + method + " /api/" + route, null));
        else json(ex, 200, out);
    }

    private static boolean is(String[] p, String method, String actual, String spec) {
        String[] s = spec.split("/");
        if (!method.equals(actual) || s.length != p.length) return false;
        for (int i = 0; i < s.length; i++) if (!s[i].equals("*") && !s[i].equals(p[i])) return false;
        return true;
    }

    private JSONObject route(String m, String[] p, JSONObject in, String base) throws Exception {
        State st = state;
        if (is(p, "GET", m, "project")) return st.projects();
        if (is(p, "POST", m, "biker/login")) return st.login(in);
        if (is(p, "POST", m, "biker/add")) return st.addBiker(in);
        if (is(p, "GET", m, "biker/*")) return st.getBiker(p[1]);
        if (is(p, "POST", m, "biker/*/edit")) return st.editBiker(p[1], in);
        if (is(p, "POST", m, "biker/*/verify")) return st.verify(p[1], in);
        if (is(p, "POST", m, "coupon/redeem")) return st.redeem(in);
        if (is(p, "POST", m, "bike")) return st.bikes();
        if (is(p, "GET", m, "bike/*")) return st.getBike(p[1]);
        if (is(p, "POST", m, "rental_check")) return st.rentalCheck(in);
        if (is(p, "POST", m, "rental/add")) return st.addRental(in);
        if (is(p, "POST", m, "rental/rate")) return st.rate(in);
        if (is(p, "GET", m, "rental/*")) return st.getRental(p[1]);
        if (is(p, "POST", m, "rental/*/edit")) return st.closeRental(p[1], in);
        if (is(p, "POST", m, "rental")) return st.rentals(in);
        if (is(p, "POST", m, "reservation/add")) return st.reserve(in);
        if (is(p, "GET", m, "reservation/cancel/*")) return st.cancelReservation(p[2]);
        if (is(p, "POST", m, "reservation")) return st.reservations(in);
        if (is(p, "POST", m, "geofence")) return st.geofences();
        if (is(p, "POST", m, "station/info/get_station_info")) return st.stationInfo(in);
        if (is(p, "POST", m, "position/in_geofence")) return st.inGeofence(in);
        if (is(p, "POST", m, "log/add")) return st.log(in);
        if (is(p, "POST", m, "payment")) return st.payments(in);
        if (is(p, "POST", m, "payment/add")) return st.addPayment(in, base);
        if (is(p, "POST", m, "report")) return st.report(in);
        return null;
    }

    /** Uploaded avatars, and a generated PNG for avatar.png, logo.png and the projects' logos. */
    private void image(HttpExchange ex, String name) throws Exception {
        byte[] bytes;
        String color;
        synchronized (state) {
            bytes = state.avatars.get(name);
            color = state.projectColor(name);
        }
        if (bytes != null) {
            send(ex, 200, bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg", bytes);
            return;
        }
        if (color == null && !name.equals("logo.png") && !name.equals("avatar.png")) {
            json(ex, 404, State.fail("No such image.", null));
            return;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color == null ? new Color(0x2E7D32) : Color.decode(color));
        g.fillOval(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
