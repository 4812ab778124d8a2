/*
 * Stand-in for the vendor's cloud: a small JDK HttpServer on 127.0.0.1 that answers the endpoints
 * the app calls (MainApi, StrategyApi, FirmwareApi, community and config sync, file downloads)
 * from a seed JSON file (seed.json beside this file) and keeps what is uploaded, in memory.
 * Run it alone with `java cloudstub.CloudServer [port]`, or start it in-process (tests, the start).
 */
package cloudstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

public class CloudServer {

    /** One received request: its path (with the "action" query, if any) and its parameters. */
    public static class Request {
        public final String route;
        public final Map<String, String> params;
        public final byte[] body;

        Request(String route, Map<String, String> params, byte[] body) {
            this.route = route;
            this.params = params;
            this.body = body;
        }
    }

    public static final String SEED = "stubs/main/cloudstub/seed.json";

    private final HttpServer server;
    private final JsonObject seed;
    private final Map<String, BiFunction<CloudServer, Request, JsonElement>> routes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Every request received, in order. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded or changed data, by collection name. */
    public final Map<String, JsonArray> store = new ConcurrentHashMap<>();

    public CloudServer(int port) throws IOException {
        this(port, new File(SEED));
    }

    public CloudServer(int port, File seedFile) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        Routes.install(this);
    }

    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("cloud stand-in on " + cloud.baseUrl());
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Adds a route: "/path" or "/path?action=name" for endpoints told apart by their action. */
    public void route(String route, BiFunction<CloudServer, Request, JsonElement> handler) {
        routes.put(route, handler);
    }

    /** Serves bytes at a path (firmware, config and other downloads). */
    public void file(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /** The seed's collection of that name, copied, so handlers may change their copy. */
    public JsonArray seed(String name) {
        return seed.has(name) ? seed.getAsJsonArray(name).deepCopy() : new JsonArray();
    }

    /** A collection that starts from the seed and keeps what is uploaded. */
    public JsonArray collection(String name) {
        return store.computeIfAbsent(name, this::seed);
    }

    /** Requests received on a route, in order. */
    public List<Request> requests(String route) {
        List<Request> list = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) {
                if (r.route.equals(route)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    public static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("state", 0);
        o.addProperty("msg", "ok");
        o.add("data", data);
        return o;
    }

    public static JsonObject fail(int state, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        o.addProperty("msg", msg);
        return o;
    }

    /** Page number page (1-based) of size items, with list, total, cur_page and total_page. */
    public static JsonObject page(JsonArray all, int page, int size) {
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < all.size() && i < page * size; i++) {
            list.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        o.addProperty("total", all.size());
        o.addProperty("cur_page", page);
        o.addProperty("total_page", (all.size() + size - 1) / size);
        return o;
    }

    public static int intParam(Request r, String name, int def) {
        String v = r.params.get(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), params);
        }
        String route = params.containsKey("action") && routes.containsKey(path + "?action=" + params.get("action"))
                ? path + "?action=" + params.get("action") : path;
        received.add(new Request(route, params, body));
        byte[] out;
        String contentType = "application/json; charset=utf-8";
        int status = 200;
        if (files.containsKey(path)) {
            out = files.get(path);
            contentType = "application/octet-stream";
        } else if (routes.containsKey(route)) {
            // "{cloud}" in the seed stands for this server, so seeded picture addresses reach it
            out = new Gson().toJson(routes.get(route).apply(this, new Request(route, params, body)))
                    .replace("{cloud}", "http://127.0.0.1:" + port()).getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            out = new Gson().toJson(fail(404, "no such endpoint: " + route)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
