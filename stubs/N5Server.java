// Stand-in for the N5 policy server (the PCF's N5 interface), which commands the core network and is not rebuilt here.
// It answers POST /api/nf/createPDUAudio, /api/nf/createPDUVideo and /api/nf/deletePDU with 200 and prints each request.
// Run: java stubs/N5Server.java [port]   (default 8081, as n5.sbi.port in application.properties)

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class N5Server {
    private static final Set<String> PATHS = Set.of("/api/nf/createPDUAudio", "/api/nf/createPDUVideo", "/api/nf/deletePDU");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/nf/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
            boolean known = "POST".equals(exchange.getRequestMethod()) && PATHS.contains(path);
            byte[] answer = (known ? "{\"status\":\"OK\"}" : "{\"status\":\"NOT_FOUND\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(known ? 200 : 404, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("N5 stand-in listening on 127.0.0.1:" + port);
    }
}
