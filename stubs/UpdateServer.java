/*
 * Stand-in for the app's update server, which can't be had here. JDK only; run from the
 * project's root with `java stubs/UpdateServer.java`, after a build has made its TLS key
 * target/update-server.p12. It listens for HTTPS on 127.0.0.1:8899 and answers
 * GET /version.json with the bytes of stubs/version.json, read anew for every request, and 404
 * to any other path. stubs/hosts points the app's update host at this machine.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class UpdateServer {

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        Path versionFile = Path.of("stubs", "version.json");
        // The key that the pom makes; the tests and the start trust it.
        System.setProperty("javax.net.ssl.keyStore", "target/update-server.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "update-server");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8899), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())
                    && "/version.json".equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 200, Files.readAllBytes(versionFile));
            } else {
                reply(exchange, 404, "not found".getBytes());
            }
        });
        server.start();
        System.out.println("update server on https://127.0.0.1:8899/version.json, serving " + versionFile);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
