/*
 * Stands in for the app's backend: the loyalty (/loyalty/v1), shop (/shop/v1), auth (/auth), api
 * (/api/v1), fc (/fc/v1) and assortment (/assortment/v1) services, which cannot be had. A small local
 * replacement on the JDK's com.sun.net.httpserver, written from the app's calls; BackendState holds the
 * state and the rules, catalogue.json the content. Placeholder images are drawn here, one solid shape
 * each. The payment provider is an outside billing service: its stand-in page answers unpaid.
 *
 * Start on its own:  java -cp <classes>:<gson.jar> com.evvorix.backend.BackendServer   (-Dbackend.port=8089)
 * In-process:        BackendServer.start(port) ... BackendServer.reset() ... BackendServer.stop()
 * -Dbackend.autoActivate=true makes new accounts active at once (otherwise the activation link of the
 * welcome mail, printed to stdout, activates them).
 */
package com.evvorix.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class BackendServer {

    /** One request: method, decoded path segments, query and form parameters, headers. */
    static final class Req {
        final String method, base;
        final List<String> path;
        final Map<String, String> query, form, params = new HashMap<>();
        final Headers headers;

        Req(String method, String base, List<String> path, Map<String, String> query, Map<String, String> form, Headers headers) {
            this.method = method;
            this.base = base;
            this.path = path;
            this.query = query;
            this.form = form;
            this.headers = headers;
        }

        String q(String key) {
            return query.get(key);
        }

        String q(String key, String def) {
            return query.getOrDefault(key, def);
        }

        /** A form field; DELETE requests carry theirs in the query. */
        String f(String key) {
            return form.containsKey(key) ? form.get(key) : query.get(key);
        }

        String p(String key) {
            return params.get(key);
        }

        String token() {
            return headers.getFirst("Auth-Token");
        }
    }

    /** A non-envelope answer: HTML, an image, a PDF or a dataset file. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Raw html(String body) {
            return new Raw(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A success envelope with its own top-level message. */
    static final class Msg {
        final String message;
        final JsonObject result;

        Msg(String message, JsonObject result) {
            this.message = message;
            this.result = result;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.substring(1).split("/");
            this.handler = handler;
        }

        /** Literal segments as '1', parameters as '0': the route with literals further left wins. */
        String rank() {
            StringBuilder sb = new StringBuilder();
            for (String p : parts) {
                sb.append(p.startsWith("{") ? '0' : '1');
            }
            return sb.toString();
        }

        boolean matches(Req r) {
            if (!method.equals(r.method) || parts.length != r.path.size()) {
                return false;
            }
            for (int k = 0; k < parts.length; k++) {
                if (!parts[k].startsWith("{") && !parts[k].equals(r.path.get(k))) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final String REGISTRY = "com.evvorix.backend.running.";
    private static BackendServer running;

    private final int port;
    private final HttpServer server;
    private final ExecutorService pool;
    private final BackendState state;
    private final Map<String, Runnable> controls = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();

    private BackendServer(int port) throws IOException {
        this.port = port;
        this.state = new BackendState();
        routes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newFixedThreadPool(8, task -> {
            Thread t = new Thread(task, "backend-" + port);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
        controls.put("stop", this::shutdown);
        System.getProperties().put(REGISTRY + port, controls);
    }

    /** Starts the server on the port of -Dbackend.port (default 8089). */
    public static BackendServer start() {
        return start(Integer.getInteger("backend.port", 8089));
    }

    /** Starts the server on localhost:port, or returns the one already running in this JVM. */
    @SuppressWarnings("unchecked")
    public static synchronized BackendServer start(int port) {
        if (running != null && running.port == port) {
            return running;
        }
        Object foreign = System.getProperties().get(REGISTRY + port);
        if (foreign instanceof Map) {
            // Started by another class loader of this JVM (another Robolectric sandbox): replaced by one of
            // this class loader, so that the tests here reach its state.
            ((Map<String, Runnable>) foreign).get("stop").run();
        }
        if (running != null) {
            running.shutdown();
        }
        try {
            running = new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException("backend: cannot listen on port " + port, e);
        }
        return running;
    }

    /** Stops the running server, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.shutdown();
        }
    }

    /** Forgets all changes (accounts, carts, orders, ...) of the running server. */
    public static synchronized void reset() {
        running.state.reset();
    }

    /** Moves the running server's clock a year on: the catalogue's campaigns and offers have ended. */
    public static synchronized void yearLater() {
        running.state.passDays(365);
    }

    /**
     * For tests: changes to the catalogue's version settings, as JSON: {"latest": "2.0"}, {"minimum": "2.0"}
     * or an announcement {"announcement": {"type": "showOnce", "id": "a1", "message": "..."}}. Undone by reset.
     */
    public static synchronized void version(String json) {
        running.state.versionOverride = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
    }

    /** For tests: while on, every call answers HTTP 503 (maintenance). Off again on reset. */
    public static synchronized void maintenance(boolean on) {
        running.state.maintenance = on;
    }

    /** The text of the last mail sent to this address (activation or password reset link), or null. */
    public static synchronized String lastMail(String to) {
        return running == null ? null : running.state.lastMail(to);
    }

    public int port() {
        return port;
    }

    public String url() {
        return "http://localhost:" + port;
    }

    private void shutdown() {
        synchronized (BackendServer.class) {
            server.stop(0);
            pool.shutdownNow();
            System.getProperties().remove(REGISTRY + port);
            if (running == this) {
                running = null;
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start();
        System.out.println("Backend stand-in running at " + s.url() + " (loyalty " + s.url() + "/loyalty/v1, shop "
                + s.url() + "/shop/v1, auth " + s.url() + "/auth); demo login demo@example.com / Welkom123");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routes

    private void get(String pattern, Handler h) {
        routes.add(new Route("GET", pattern, h));
    }

    private void post(String pattern, Handler h) {
        routes.add(new Route("POST", pattern, h));
    }

    private void put(String pattern, Handler h) {
        routes.add(new Route("PUT", pattern, h));
    }

    private void delete(String pattern, Handler h) {
        routes.add(new Route("DELETE", pattern, h));
    }

    private void routes() {
        BackendState s = state;
        String a = "/auth/auth", l = "/loyalty/v1", sh = "/shop/v1";
        // auth and account
        get(a + "/password/login/hashfunctionid", s::hashFunctionId);
        get(a + "/password/login/directauthtoken", s::directAuthToken);
        get(a + "/password/reset/sendmail", r -> new Msg(s.sendResetMail(r), new JsonObject()));
        get(a + "/password/reset/confirm", r -> Raw.html(s.resetPassword(r)));
        post(a + "/password/reset/confirm", r -> Raw.html(s.resetPassword(r)));
        get(a + "/account/{accountId}/isactive", s::isActive);
        get(a + "/account/{accountId}/activate", r -> Raw.html(s.activateLink(r)));
        post(a + "/facebook/authtoken", s::facebookAuthToken);
        post(a + "/facebook/connect", s::facebookConnect);
        delete(a + "/facebook/connect", s::facebookDisconnect);
        get(a + "/facebook/check", s::facebookCheck);
        post(l + "/user", s::createAccount);
        delete(l + "/user", s::deleteAccount);
        get(l + "/user/deletereason", r -> s.deleteReasons());
        put(l + "/user/username", s::updateUsername);
        put(l + "/user/password", s::updatePassword);
        get(l + "/user/gethashfunctionid", s::userHashFunctionId);
        // person and iban
        get(l + "/person", s::person);
        put(l + "/person/{personId}", s::updatePerson);
        put(l + "/person/{personId}/optin/{optin}", r -> s.setOptin(r, r.p("optin"), r.f("value")));
        get(l + "/person/iban", s::iban);
        put(l + "/person/iban", s::updateIban);
        // coupons
        get(l + "/coupon", s::coupons);
        get(l + "/coupon/favourite", r -> s.favourites(r, null));
        put(l + "/coupon/favourite/{id}", r -> s.favourites(r, true));
        delete(l + "/coupon/favourite/{id}", r -> s.favourites(r, false));
        get(l + "/coupon/{id}", s::coupon);
        put(l + "/coupon/{id}/use", s::useCoupon);
        delete(l + "/coupon/{id}", s::deleteCoupon);
        // customer card
        get(l + "/customercard", s::customerCard);
        post(l + "/customercard", r -> s.anonymousCard());
        put(l + "/customercard", s::bindCard);
        // saver books
        get(l + "/saverbook", s::saverBooks);
        get(l + "/saverbook/completed", s::completedSaverBooks);
        get(l + "/saverbook/{id}", s::saverBook);
        delete(l + "/saverbook/{id}", s::deleteSaverBook);
        post(l + "/saverbook/{id}/reward", s::saverBookReward);
        put(l + "/saverbook/{id}/uppcdeposit", s::saverBookCode);
        // savings account
        get(l + "/savingsaccount", s::savingsAccount);
        put(l + "/savingsaccount/uppcdeposit", s::savingsCode);
        // cashback
        get(l + "/cashback", s::cashbacks);
        get(l + "/cashback/{id}", s::cashback);
        post(l + "/cashback/{id}/prepare", s::prepareCashback);
        post(l + "/cashback/{id}/amount", s::cashbackAmount);
        post(l + "/cashback/{id}/participate", s::participate);
        // push and notifications
        post(l + "/pushmessage", s::registerPush);
        delete(l + "/pushmessage/{token}", s::removePush);
        put(l + "/pushmessage/{token}", s::pushOptOuts);
        get(l + "/notification", s::notifications);
        get(l + "/notification/{id}", s::notification);
        // content, image recognition, geofence, opt-in text, version
        get(l + "/news", s::news);
        get(l + "/news/{id}", s::newsItem);
        get(l + "/banner", s::banners);
        get(l + "/dyk/{id}", s::dyk);
        get(l + "/imagerecognition/campaign", r -> s.activeCampaign());
        post(l + "/imagerecognition/{id}/claim", s::claimTarget);
        post(l + "/imagerecognition/{id}/reward", s::claimReward);
        get(l + "/geofence/active", r -> s.geofenceActive());
        get(l + "/geofence/{id}/notification", s::geofenceNotification);
        post(l + "/geofence/{id}/claim", s::geofenceClaim);
        get(l + "/optin/{optin}/text", r -> s.optinText(r.p("optin")));
        get(l + "/version/{platform}/{version}", s::version);
        // shop
        get(sh + "/category", r -> s.categories());
        get(sh + "/product", s::productsIn);
        get(sh + "/product/search", s::searchProducts);
        get(sh + "/product/{id}", s::productDetail);
        get(sh + "/product/{id}/ordercount", s::orderCount);
        get(sh + "/cart", s::carts);
        post(sh + "/cart", s::createCart);
        get(sh + "/cart/{cartId}", s::cart);
        put(sh + "/cart/{cartId}", s::bindCart);
        post(sh + "/cart/{cartId}/{productId}", s::addToCart);
        put(sh + "/cart/{cartId}/{partnerId}/{lineId}", s::editCartLine);
        delete(sh + "/cart/{cartId}/{partnerId}/{lineId}", s::removeCartLine);
        post(sh + "/order", s::createOrder);
        get(sh + "/order", s::orders);
        get(sh + "/order/pending", s::pendingOrder);
        get(sh + "/order/delivery", s::deliveryAddresses);
        get(sh + "/order/lookupaddressnl", s::lookupAddress);
        delete(sh + "/order/{orderId}", s::cancelOrder);
        get(sh + "/order/{orderId}/payment", s::payments);
        get(sh + "/order/{orderId}/payment/{method}", s::paymentMethod);
        get(sh + "/billing/checkout", r -> Raw.html(s.checkout()));
        get(sh + "/voucher/{orderId}/{file}", this::voucher);
        get(sh + "/review/{resource}/{id}", s::reviews);
        post(sh + "/review/{resource}/{id}", s::createReview);
        post(sh + "/rating/{resource}/{id}", s::createRating);
        get(sh + "/partner/{id}", s::partner);
        get(sh + "/faq/{id}", r -> s.faq(r.p("id")));
        // fc: brand opt-ins and the near-store measure; assortment; api pages
        get("/fc/v1/person/optin", r -> s.brandOptins());
        put("/fc/v1/person/{personId}/optin/prefered", s::brandOptin);
        post("/fc/v1/nearstore/measure", s::measure);
        get("/assortment/v1/brand", r -> s.assortment("brand"));
        get("/assortment/v1/assortment", r -> s.assortment("assortment"));
        get("/api/v1/privacy", r -> Raw.html(s.page("privacy")));
        get("/api/v1/terms", r -> Raw.html(s.page("terms")));
        get("/api/v1/brand/{id}", r -> Raw.html(s.assortmentPage("brand", r.p("id"))));
        get("/api/v1/package/{id}", r -> Raw.html(s.assortmentPage("package", r.p("id"))));
        // web pages the app opens in the browser: the range info page and the contact questions
        get("/info/{page}", r -> Raw.html(s.webPage("info/" + r.p("page"))));
        get("/contact/{page}", r -> Raw.html(s.webPage("contact/" + r.p("page"))));
        // files: dataset of the image recognition campaign
        get("/files/vuforia/{file}", this::dataset);
    }

    private Object voucher(Req r) {
        String file = r.p("file");
        List<String> lines = file.endsWith(".pdf") ? state.voucherLines(r.p("orderId"), file.substring(0, file.length() - 4)) : null;
        if (lines == null) {
            throw new BackendState.ApiError(404, BackendState.NOT_FOUND);
        }
        return new Raw(200, "application/pdf", pdf(lines));
    }

    private Object dataset(Req r) throws IOException {
        String file = r.p("file");
        String id = file.replaceAll("\\.(xml|dat)$", "");
        byte[] xml = state.datasetXml(id).getBytes(StandardCharsets.UTF_8);
        if (file.endsWith(".xml")) {
            return new Raw(200, "text/xml; charset=utf-8", xml);
        }
        if (!file.endsWith(".dat")) {
            throw new BackendState.ApiError(404, BackendState.NOT_FOUND);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(state.datasetName() + ".xml"));
            zip.write(xml);
            zip.closeEntry();
        }
        return new Raw(200, "application/octet-stream", out.toByteArray());
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null || host.isEmpty() ? "localhost:" + port : host);
            Map<String, String> query = decodeForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> form = decodeForm(new String(body, StandardCharsets.UTF_8));
            List<String> path = new ArrayList<>();
            for (String seg : ex.getRequestURI().getRawPath().split("/")) {
                if (!seg.isEmpty()) {
                    path.add(URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            Req r = new Req(ex.getRequestMethod().toUpperCase(), base, path, query, form, ex.getRequestHeaders());
            Object answer;
            try {
                if (state.maintenance) {
                    throw new BackendState.ApiError(503, "Service unavailable");
                }
                answer = dispatch(r);
            } catch (BackendState.ApiError e) {
                JsonObject env = BackendState.o("status", e.status, "message", e.getMessage(),
                        "result", e.result == null ? new JsonObject() : e.result);
                if (e.status == 401) {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Auth-Token realm=\"backend\"");
                }
                send(ex, e.status, "application/json; charset=utf-8", json(env, base));
                return;
            }
            if (answer instanceof Raw) {
                Raw raw = (Raw) answer;
                byte[] bytes = raw.type.startsWith("text/html")
                        ? new String(raw.body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8) : raw.body;
                send(ex, raw.status, raw.type, bytes);
            } else if (answer instanceof Msg) {
                Msg m = (Msg) answer;
                send(ex, 200, "application/json; charset=utf-8",
                        json(BackendState.o("status", 200, "message", m.message, "result", m.result), base));
            } else {
                send(ex, 200, "application/json; charset=utf-8",
                        json(BackendState.o("status", 200, "message", "OK", "result", answer), base));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    "{\"status\":500,\"message\":\"An unknown error occured\",\"result\":{}}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object dispatch(Req r) throws Exception {
        List<String> p = r.path;
        if (r.method.equals("GET") && p.size() >= 1 && p.get(0).equals("img")) {
            return new Raw(200, "image/png", image(String.join("/", p), BackendState.toInt(r.q("w"), 400), BackendState.toInt(r.q("h"), 300)));
        }
        if (r.method.equals("GET") && p.size() >= 3 && p.get(0).equals("api") && p.get(p.size() - 2).equals("news")) {
            // The privacy policy item: API_URL is formatted with PRIVACY_POLICY_URL, so any prefix under /api.
            return state.privacyNews(p.get(p.size() - 1));
        }
        Route best = null;
        for (Route route : routes) {
            if (route.matches(r) && (best == null || route.rank().compareTo(best.rank()) > 0)) {
                best = route;
            }
        }
        if (best == null) {
            throw new BackendState.ApiError(404, BackendState.NOT_FOUND);
        }
        for (int k = 0; k < best.parts.length; k++) {
            if (best.parts[k].startsWith("{")) {
                r.params.put(best.parts[k].substring(1, best.parts[k].length() - 1), p.get(k));
            }
        }
        return best.handler.handle(r);
    }

    private static byte[] json(JsonObject envelope, String base) {
        return BackendState.GSON.toJson(envelope).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form or query text; a bare token (the app's "&<seconds>" cache breaker) becomes a key with "". */
    static Map<String, String> decodeForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // A malformed escape leaves the pair out.
            }
        }
        return map;
    }

    // ---------------------------------------------------------------- generated files

    /** A placeholder PNG: one solid shape, colour and shape taken from the path. */
    private synchronized byte[] image(String key, int w, int h) throws IOException {
        w = Math.max(1, Math.min(w, 2000));
        h = Math.max(1, Math.min(h, 2000));
        String cacheKey = key + "@" + w + "x" + h;
        if (!images.containsKey(cacheKey)) {
            if (System.getProperty("java.awt.headless") == null) {
                System.setProperty("java.awt.headless", "true");
            }
            int hash = key.hashCode();
            float hue = ((hash >>> 8) & 0xff) / 255f;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor(hue, 0.12f, 0.97f));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.getHSBColor(hue, 0.7f, 0.85f));
            int size = Math.min(w, h) * 3 / 5, x = (w - size) / 2, y = (h - size) / 2;
            switch (Math.floorMod(hash, 4)) {
                case 0:
                    g.fillOval(x, y, size, size);
                    break;
                case 1:
                    g.fillRect(x, y, size, size);
                    break;
                case 2:
                    g.fillPolygon(new int[]{x, x + size / 2, x + size}, new int[]{y + size, y, y + size}, 3);
                    break;
                default:
                    g.fillPolygon(new int[]{x + size / 2, x + size, x + size / 2, x}, new int[]{y, y + size / 2, y + size, y + size / 2}, 4);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            images.put(cacheKey, out.toByteArray());
        }
        return images.get(cacheKey);
    }

    /** A one-page PDF with the given lines of text. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 20 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        List<String> objects = Arrays.asList("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int k = 0; k < objects.size(); k++) {
            offsets.add(pdf.length());
            pdf.append(k + 1).append(" 0 obj\n").append(objects.get(k)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
