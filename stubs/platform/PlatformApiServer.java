// Stand-in for the delivery platform's HTTP API, which can't be had here: a small server on
// 127.0.0.1 that keeps each order's state and answers POST /drivers/orders/<orderId>/reserve,
// /accept and /decline. A request needs one of the drivers' tokens as a Bearer token (else 401);
// the first reservation or acceptance takes the order, and later ones hear that it is taken (409);
// a decline leaves the order free for others.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformApiServer {
    private final HttpServer server;
    private final List<String> driverTokens;
    /** The orders taken so far, each with its status. */
    public final Map<String, String> taken = new ConcurrentHashMap<>();

    public PlatformApiServer(int port, String... driverTokens) throws IOException {
        this.driverTokens = Arrays.asList(driverTokens);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/drivers/orders/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !driverTokens.contains(auth.substring(7))) {
            answer(exchange, 401, "{\"message\":\"unauthorized\"}");
        } else if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 5) {
            answer(exchange, 404, "{\"message\":\"not found\"}");
        } else {
            String orderId = parts[3];
            String status;
            switch (parts[4]) {
                case "reserve": status = "RESERVED"; break;
                case "accept": status = "ACCEPTED"; break;
                case "decline": status = "DECLINED"; break;
                default: answer(exchange, 404, "{\"message\":\"not found\"}"); return;
            }
            boolean free = status.equals("DECLINED") ? !taken.containsKey(orderId)
                    : taken.putIfAbsent(orderId, status) == null;
            if (free) {
                answer(exchange, 200, "{\"status\":\"" + status + "\"}");
            } else {
                answer(exchange, 409, "{\"message\":\"الطلب مأخوذ من كابتن آخر\"}");
            }
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
