/*
 * Stand-in for the vendor's servers that the library talks to: the log collector behind
 * FixedDataEndpoint and VariableDataEndpoint (POST /putDataHttp) and the policy server behind
 * PolicyEndpoint (POST /config/policy). Not the vendor's code; written from the library's calls.
 *
 *   java stubs/Collector.java PORT POLICY_FILE
 *
 * /putDataHttp answers 200 and prints what came in: a JSON body (the user record) as its text, an
 * application/gzip body (an event log) uncompressed, line by line, each line with the request's
 * Package-Name and, where sent, AppId header. /config/policy answers 200 with POLICY_FILE's
 * content. Anything else answers 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public class Collector {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/Collector.java PORT POLICY_FILE");
            System.exit(2);
        }
        Path policy = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, policy);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Collector on http://127.0.0.1:" + args[0] + ", serving " + policy);
    }

    private static void handle(HttpExchange exchange, Path policy) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (request.equals("POST /putDataHttp")) {
            print(exchange, body);
            reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        } else if (request.equals("POST /config/policy")) {
            System.out.println(who(exchange) + " policy served: " + policy);
            reply(exchange, 200, Files.readAllBytes(policy));
        } else {
            System.out.println(request + ": 404");
            reply(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void print(HttpExchange exchange, byte[] body) throws IOException {
        String who = who(exchange);
        if ("application/gzip".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            BufferedReader lines = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(new ByteArrayInputStream(body)), StandardCharsets.UTF_8));
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                System.out.println(who + " event: " + line);
            }
        } else {
            System.out.println(who + " user record: " + new String(body, StandardCharsets.UTF_8));
        }
    }

    private static String who(HttpExchange exchange) {
        String appId = exchange.getRequestHeaders().getFirst("AppId");
        return "[Package-Name=" + exchange.getRequestHeaders().getFirst("Package-Name")
                + (appId == null ? "" : " AppId=" + appId) + "]";
    }
}
