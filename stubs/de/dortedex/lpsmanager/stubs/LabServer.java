/*
 * Stand-in for the lab server (which can't be had here): a small HTTP server on loopback that
 * serves the files of a given folder by the request's path (GET /lps/<name>.xml gives
 * <folder>/lps/<name>.xml) and answers 404 for a file the folder lacks. The app keeps its URL
 * constant; a run points it here with the JVM settings http.proxyHost=127.0.0.1 and
 * http.proxyPort=<port>, so requests arrive with the absolute URL and are served by its path.
 * Start by hand: java -cp target/test-classes de.dortedex.lpsmanager.stubs.LabServer <folder> <port>
 */
package de.dortedex.lpsmanager.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LabServer {

    private final HttpServer server;

    /** Serves folder on 127.0.0.1:port (0 picks a free port); started at once. */
    public LabServer(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        System.out.println("LabServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " -> " + (body == null ? 404 : 200));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        LabServer labServer = new LabServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("LabServer: serving " + args[0] + " on 127.0.0.1:" + labServer.port());
    }
}
