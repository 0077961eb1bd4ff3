// Stands in for the installed product's web service: answers the installer's two calls.
// Run: java stubs/director/DirectorStub.java <port> <job>=<state> ...  (jobs in state "running" count as running)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DirectorStub {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        long running = Arrays.stream(args).skip(1).filter(job -> job.endsWith("=running")).count();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("/installer/running-jobs")) {
                answer(exchange, 200, "{\"running\": " + running + "}");
            } else if (method.equals("POST") && path.equals("/installer/product-changed")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("product-changed: " + body);
                answer(exchange, 200, "{}");
            } else {
                answer(exchange, 404, "{}");
            }
        });
        server.start();
        System.out.println("Director stub on 127.0.0.1:" + port + ", running jobs: " + running);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
