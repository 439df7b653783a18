/*
 * Stand-in server for the outside services that the app calls, on loopback only: the update index
 * and each country's radar file and the maker's "more apps" JSON with its images (files under
 * stubs/data, "{base}" in a JSON file replaced by this server's address), and a directions
 * service whose XML answer is computed from the request's origin and destination. Tests and the
 * README's start command run it; useForApp() points the app's URL settings at it.
 * Run alone: java stubserver.StubServer [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class StubServer {

    private final HttpServer server;
    private final File dataDir;

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/directions/xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "text/xml", directions(query(exchange)).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        server.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File(System.getProperty("stubs.data", "stubs/data")));
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's URL settings (system properties) at this server. */
    public StubServer useForApp() {
        System.setProperty("radar.update.url", base() + "/updates.json");
        System.setProperty("radar.directions.url", base() + "/directions/xml");
        System.setProperty("sybefen.moreapps.url", base() + "/more_apps.json");
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dataDir, path).getCanonicalFile();
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (path.endsWith(".json")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/json", body);
        } else {
            send(exchange, 200, "image/png", body);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    /**
     * A route of two steps, first along the origin's latitude to the destination's longitude,
     * then along that meridian to the destination, with real distances in metres.
     */
    static String directions(Map<String, String> params) {
        double[] from = point(params.get("origin"));
        double[] to = point(params.get("destination"));
        if (from == null || to == null) {
            return "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>";
        }
        double[] corner = {from[0], to[1]};
        long first = Math.round(metres(from, corner));
        long second = Math.round(metres(corner, to));
        return "<DirectionsResponse><status>OK</status><route><leg>"
                + step(from, corner, first) + step(corner, to, second)
                + "<distance><value>" + (first + second) + "</value></distance>"
                + String.format(Locale.US, "<end_address>%.5f, %.5f</end_address>", to[0], to[1])
                + "</leg></route></DirectionsResponse>";
    }

    private static String step(double[] start, double[] end, long metres) {
        return "<step>" + location("start_location", start) + location("end_location", end)
                + "<distance><value>" + metres + "</value></distance></step>";
    }

    private static String location(String tag, double[] p) {
        return String.format(Locale.US, "<%s><lat>%.7f</lat><lng>%.7f</lng></%s>", tag, p[0], p[1], tag);
    }

    private static double[] point(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        try {
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Great-circle distance (haversine, mean Earth radius). */
    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server at " + server.base());
        Thread.currentThread().join();
    }
}
