/*
 * Stand-in for the pMarket company and central servers, written from the app's callers (not from
 * any server code), for tests and tries on a machine where neither server can be had. One HTTP
 * server on 127.0.0.1 serves both: each request is answered by the last part of its path. The
 * central part (CentralHandler) is a licence and trial check and always refuses; the company part
 * (CompanyHandler) does the real work over the data in stubs/server/standin-data.txt (Data).
 * start() sets the system property pmarket.server, which the app's Post honours.
 */
package pmarket.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final String SERVER_PROPERTY = "pmarket.server";
    public static final String DATA_PROPERTY = "pmarket.data";
    public static final String DEFAULT_DATA = "stubs/server/standin-data.txt";

    private static final String NOT_FOUND =
            "<!DOCTYPE html><html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>";
    private static final String SERVER_ERROR =
            "<!DOCTYPE html><html><head><title>500 Internal Server Error</title></head><body><h1>Error</h1></body></html>";

    private final Object lock = new Object();
    private final CompanyHandler company;
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final String url;
    private boolean stopped;

    private StandInServer(Data data) throws IOException {
        company = new CompanyHandler(data);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "pmarket-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts a server over the data file named by -Dpmarket.data, else stubs/server/standin-data.txt. */
    public static StandInServer start() {
        return start(System.getProperty(DATA_PROPERTY, DEFAULT_DATA));
    }

    /** Starts a server with a fresh state read from dataFile and points the app's Post at it. */
    public static StandInServer start(String dataFile) {
        try {
            StandInServer server = new StandInServer(Data.load(Paths.get(dataFile)));
            System.setProperty(SERVER_PROPERTY, server.url);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return url;
    }

    /** Stops the server and clears the pmarket.server property if it still points here. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        http.stop(0);
        pool.shutdownNow();
        if (url.equals(System.getProperty(SERVER_PROPERTY))) {
            System.clearProperty(SERVER_PROPERTY);
        }
    }

    /** The decoded form fields of each request received for that endpoint (e.g. "login350.php"), in order. */
    public List<Map<String, String>> requests(String endpoint) {
        synchronized (lock) {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> fields : received.getOrDefault(endpoint, Collections.emptyList())) {
                out.add(new LinkedHashMap<>(fields));
            }
            return out;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
            fields.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (lock) {
                received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(Collections.unmodifiableMap(fields));
                reply = CentralHandler.reply(endpoint, fields);
                if (reply == null) {
                    reply = company.reply(endpoint, fields);
                }
            }
            if (reply == null) {
                status = 404;
                reply = NOT_FOUND;
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = SERVER_ERROR;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Parses application/x-www-form-urlencoded text (UTF-8) into its fields, in order. */
    private static Map<String, String> form(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }
}
