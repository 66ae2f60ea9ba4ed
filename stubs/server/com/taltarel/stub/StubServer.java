// Test stand-in for the app's server (www.taltarel.com), Baidu's place search (api.map.baidu.com) and Baidu's OAuth sign-in/passport (openapi.baidu.com), answering from the data files in stubs/data.
package com.taltarel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTP on 127.0.0.1:80 (www.taltarel.com and api.map.baidu.com paths), HTTPS on 127.0.0.1:443
 * (openapi.baidu.com). Data folder: system property stub.data; key store: stub.keystore (PKCS12,
 * password changeit); /download/ files: stub.download (default the data folder's download); feedback
 * mails are appended to stub.mailbox (default tmpdir/stub-mail.txt). While stub.portal is set, every
 * port 80 request gets a sign-in page, as behind a captive portal.
 */
public final class StubServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static boolean started;

    private StubServer() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on 127.0.0.1:80 and 127.0.0.1:443");
        new CountDownLatch(1).await();
    }

    /** Starts both servers once per JVM; if the ports are already bound, they are taken as running. */
    public static synchronized void start() {
        if (started) return;
        // created from a daemon thread so the servers' dispatcher threads are daemons too
        Throwable[] failure = new Throwable[1];
        Thread t = new Thread(() -> {
            try { bind(); } catch (Throwable e) { failure[0] = e; }
        }, "stub-start");
        t.setDaemon(true);
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (failure[0] instanceof RuntimeException) throw (RuntimeException) failure[0];
        if (failure[0] instanceof Error) throw (Error) failure[0];
        if (failure[0] != null) throw new IllegalStateException(failure[0]);
        started = true;
    }

    private static void bind() {
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        try {
            InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            } catch (BindException e) {
                pool.shutdown();
                return; // already running (other class loader or process)
            }
            http.createContext("/", ex -> serve(ex, false));
            http.setExecutor(pool);
            http.start();
            String ks = System.getProperty("stub.keystore");
            if (ks == null) {
                System.err.println("StubServer: no -Dstub.keystore, HTTPS (openapi.baidu.com) not started");
                return;
            }
            HttpsServer https;
            try {
                https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            } catch (BindException e) {
                return;
            }
            char[] pw = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(ks))) { store.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", ex -> serve(ex, true));
            https.setExecutor(pool);
            https.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("StubServer: cannot start HTTPS", e);
        }
    }

    private static void serve(HttpExchange ex, boolean secure) {
        try {
            if (secure) openapi(ex); else www(ex);
        } catch (Exception e) {
            try { send(ex, 500, TEXT, String.valueOf(e)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    // ---- www.taltarel.com and api.map.baidu.com (port 80) ----

    private static void www(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        if (System.getProperty("stub.portal") != null) send(ex, 200, HTML, "<html><body>请先登录网络</body></html>");
        else if (path.equals("/express-android-latest.xml")) file(ex, data("latest.xml"), "text/xml; charset=utf-8");
        else if (path.startsWith("/download/")) file(ex, safe("download", path.substring(10)),
                path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        else if (path.startsWith("/assets/kuaidi/") && path.endsWith(".gif")) file(ex, safe("kuaidi", path.substring(15)), "image/gif");
        else if (path.equals("/express-android-query.php")) send(ex, 200, JSON, trace(p));
        else if (path.equals("/express-android-corp.php")) send(ex, 200, JSON, corps());
        else if (path.equals("/express-android-city.php")) send(ex, 200, JSON, cities(p));
        else if (path.equals("/express-android-mail.php")) send(ex, 200, TEXT, mail(p));
        else if (path.equals("/place/v2/search")) send(ex, 200, JSON, place(p));
        else if (path.equals("/oauth/2.0/login_success")) send(ex, 200, HTML, "<html><body>登录成功</body></html>");
        else send(ex, 404, TEXT, "Not Found");
    }

    private static String trace(Map<String, String> p) throws IOException {
        String com = p.getOrDefault("com", "").trim(), nu = p.getOrDefault("nu", "").trim();
        List<String[]> events = new ArrayList<>();
        String message = "参数错误", checked = "0";
        if (!com.isEmpty() && !nu.isEmpty()) {
            for (String[] r : rows("traces")) { // com, nu, signed, time, context
                if (r[0].equalsIgnoreCase(com) && r[1].equals(nu)) {
                    events.add(r);
                    com = r[0];
                    if (r[2].equals("1")) checked = "1";
                }
            }
            message = events.isEmpty() ? "未查到该单号的物流信息" : "ok";
        }
        events.sort(Comparator.comparing((String[] r) -> r[3]).reversed());
        StringBuilder b = new StringBuilder("{\"message\":").append(q(message)).append(",\"com\":").append(q(com))
                .append(",\"nu\":").append(q(nu)).append(",\"ischeck\":").append(q(checked)).append(",\"data\":[");
        for (int i = 0; i < events.size(); i++) {
            b.append(i > 0 ? "," : "").append("{\"time\":").append(q(events.get(i)[3]))
                    .append(",\"context\":").append(q(events.get(i)[4])).append('}');
        }
        return b.append("]}").toString();
    }

    private static String corps() throws IOException {
        StringBuilder b = new StringBuilder("{\"message\":\"ok\",\"results\":[");
        String sep = "";
        for (String[] r : rows("corps")) { // id, charfix, code, spellname, textname, servtel, version
            b.append(sep).append("{\"id\":").append(Integer.parseInt(r[0])).append(",\"charfix\":").append(q(r[1]))
                    .append(",\"code\":").append(q(r[2])).append(",\"spellname\":").append(q(r[3]))
                    .append(",\"textname\":").append(q(r[4])).append(",\"servtel\":").append(q(r[5]))
                    .append(",\"version\":").append(Integer.parseInt(r[6])).append('}');
            sep = ",";
        }
        return b.append("]}").toString();
    }

    private static String cities(Map<String, String> p) throws IOException {
        String upid = p.getOrDefault("upid", "0").trim(), level = p.get("level");
        if (!upid.matches("\\d+") || (level != null && !level.trim().matches("[12]"))) {
            return "{\"message\":\"参数错误\",\"results\":[]}";
        }
        StringBuilder b = new StringBuilder("{\"message\":\"ok\",\"results\":[");
        String sep = "";
        for (String[] r : rows("cities")) { // id, name, level, upid
            if (Integer.parseInt(r[3]) == Integer.parseInt(upid) && (level == null || r[2].equals(level.trim()))) {
                b.append(sep).append("{\"id\":").append(Integer.parseInt(r[0])).append(",\"name\":").append(q(r[1]))
                        .append(",\"level\":").append(Integer.parseInt(r[2])).append(",\"upid\":")
                        .append(Integer.parseInt(r[3])).append('}');
                sep = ",";
            }
        }
        return b.append("]}").toString();
    }

    private static synchronized String mail(Map<String, String> p) throws IOException {
        String message = p.getOrDefault("message", "");
        if (message.trim().isEmpty()) return "内容为空";
        Path box = Paths.get(System.getProperty("stub.mailbox",
                Paths.get(System.getProperty("java.io.tmpdir"), "stub-mail.txt").toString()));
        if (box.getParent() != null) Files.createDirectories(box.getParent());
        Files.write(box, (message.replaceAll("\r\n|\r|\n", " ") + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "反馈已收到，谢谢!";
    }

    private static String place(Map<String, String> p) throws IOException {
        String invalid = "{\"status\":2,\"message\":\"Parameter Invalid\"}";
        String region = p.getOrDefault("region", "").trim(), location = p.getOrDefault("location", "").trim();
        String query = p.getOrDefault("query", "").trim();
        // Baidu's place search refuses a request without a valid ak key, but this one never reads
        // ak, so any key or none gets results.
        if (region.isEmpty() && location.isEmpty() || query.isEmpty()) return invalid;
        double lat = 0, lng = 0, radius = 1000;
        int size, page;
        try {
            if (!location.isEmpty()) {
                String[] ll = location.split(",");
                lat = Double.parseDouble(ll[0].trim());
                lng = Double.parseDouble(ll[1].trim());
                radius = Double.parseDouble(p.getOrDefault("radius", "1000").trim());
            }
            size = Math.max(1, Math.min(20, Integer.parseInt(p.getOrDefault("page_size", "10").trim())));
            page = Math.max(0, Integer.parseInt(p.getOrDefault("page_num", "0").trim()));
        } catch (RuntimeException e) {
            return invalid;
        }
        List<String> words = new ArrayList<>(List.of(query.split("[,，\\s$]+")));
        if (!words.isEmpty() && words.get(0).equals("快递")) words.remove(0);
        List<String[]> hits = new ArrayList<>();
        Map<String[], Double> distance = new HashMap<>();
        for (String[] r : rows("outlets")) { // name, address, telephone, lat, lng, uid, city
            double d = location.isEmpty() ? 0 : metres(lat, lng, Double.parseDouble(r[3]), Double.parseDouble(r[4]));
            boolean near = !location.isEmpty() && d <= radius;
            boolean inRegion = !region.isEmpty() && (region.contains(r[6]) || r[6].equals(region)
                    || region.length() >= 2 && r[6].startsWith(region));
            boolean all = true;
            for (String w : words) all &= w.isEmpty() || r[0].contains(w) || r[1].contains(w);
            if ((near || inRegion) && all) {
                hits.add(r);
                distance.put(r, d);
            }
        }
        if (!location.isEmpty()) hits.sort(Comparator.comparing(distance::get));
        StringBuilder b = new StringBuilder("{\"status\":0,\"message\":\"ok\",\"total\":").append(hits.size()).append(",\"results\":[");
        for (int i = page * size; i < Math.min(hits.size(), (page + 1) * size); i++) {
            String[] r = hits.get(i);
            b.append(i > page * size ? "," : "").append("{\"name\":").append(q(r[0]))
                    .append(",\"location\":{\"lat\":").append(Double.parseDouble(r[3]))
                    .append(",\"lng\":").append(Double.parseDouble(r[4]))
                    .append("},\"address\":").append(q(r[1]));
            if (!r[2].isEmpty()) b.append(",\"telephone\":").append(q(r[2]));
            b.append(",\"uid\":").append(q(r[5])).append('}');
        }
        return b.append("]}").toString();
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---- openapi.baidu.com (port 443) ----

    private static void openapi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
        if (path.equals("/oauth/2.0/authorize") && !post) {
            String clientId = p.getOrDefault("client_id", ""), redirect = p.getOrDefault("redirect_uri", "");
            // Here client_id only has to be non-empty and redirect_uri is taken as given, whereas
            // Baidu's OAuth server accepts only a registered app and its set redirect address.
            if (!"token".equals(p.get("response_type")) || clientId.isEmpty() || redirect.isEmpty()) {
                send(ex, 400, HTML, "<html><body>invalid_request</body></html>");
                return;
            }
            send(ex, 200, HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>百度帐号登录</title></head><body>"
                    + "<form method=\"post\" action=\"/oauth/2.0/authorize\">"
                    + "<input type=\"hidden\" name=\"client_id\" value=\"" + h(clientId) + "\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + h(redirect) + "\">"
                    + "<p>帐号 <input type=\"text\" name=\"username\"></p>"
                    + "<p>密码 <input type=\"password\" name=\"password\"></p>"
                    + "<p><input type=\"submit\" value=\"登录\"></p></form></body></html>");
        } else if (path.equals("/oauth/2.0/authorize")) {
            String redirect = p.getOrDefault("redirect_uri", "");
            if (redirect.isEmpty()) {
                send(ex, 400, HTML, "<html><body>invalid_request</body></html>");
                return;
            }
            String fragment = "#error=access_denied";
            for (String[] u : rows("users")) { // username, password, access_token, uid, uname
                if (u[0].equals(p.get("username")) && u[1].equals(p.get("password"))) {
                    fragment = "#access_token=" + u[2] + "&expires_in=2592000";
                }
            }
            ex.getResponseHeaders().set("Location", redirect + fragment);
            ex.sendResponseHeaders(302, -1);
        } else if (path.equals("/oauth/2.0/login_success")) {
            send(ex, 200, HTML, "<html><body>登录成功</body></html>");
        } else if (path.equals("/rest/2.0/passport/users/getLoggedInUser")) {
            String reply = "{\"error_code\":110,\"error_msg\":\"Access token invalid or no longer valid\"}";
            for (String[] u : rows("users")) {
                if (u[2].equals(p.get("access_token"))) {
                    // portrait is always empty here, whereas Baidu's passport API gives an id for
                    // the user's picture.
                    reply = "{\"uid\":" + q(u[3]) + ",\"uname\":" + q(u[4]) + ",\"portrait\":\"\"}";
                }
            }
            send(ex, 200, JSON, reply);
        } else {
            send(ex, 404, TEXT, "Not Found");
        }
    }

    // ---- helpers ----

    private static Path data(String name) {
        return Paths.get(System.getProperty("stub.data", "stubs/data")).resolve(name);
    }

    /** A plain file name inside a data sub-folder (or the folder in stub.<folder>), or null (no path traversal). */
    private static Path safe(String folder, String name) {
        String dir = System.getProperty("stub." + folder);
        return name.matches("[A-Za-z0-9_][A-Za-z0-9._-]*") ? (dir != null ? Paths.get(dir) : data(folder)).resolve(name) : null;
    }

    /** Tab-separated rows of a data file, without blank and # lines. */
    private static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), m);
        if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), m);
        }
        return m;
    }

    private static void form(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void file(HttpExchange ex, Path f, String type) throws IOException {
        if (f == null || !Files.isRegularFile(f)) send(ex, 404, TEXT, "Not Found");
        else send(ex, 200, type, Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** HTML attribute text. */
    private static String h(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
