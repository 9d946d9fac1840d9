/*
 * Stand-in for the lab server (which can't be had here): a small HTTPS server on loopback that
 * serves the files of a given folder by the request's path (GET /lps/<name>.xml gives
 * <folder>/lps/<name>.xml) and answers 404 for a file the folder lacks. The app keeps its URL
 * constant; a run points it here as its proxy with the JVM settings https.proxyHost=127.0.0.1 and
 * https.proxyPort=<port>. The app's CONNECT is answered here, and the tunnel then carries TLS with
 * a key for the lab's host name, made once by the JDK's keytool in target/labserver.p12 (password
 * "labserver"); a run trusts it through trustedSocketFactory().
 * Start by hand: java -cp target/test-classes de.dortedex.lpsmanager.stubs.LabServer <folder> <port>
 */
package de.dortedex.lpsmanager.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class LabServer {

    private static final String HOST = "www.lab-service.example";
    private static final char[] PASSWORD = "labserver".toCharArray();
    private static final Path KEYSTORE = Paths.get("target", "labserver.p12");

    private final Path root;
    private final KeyStore keys;
    private final SSLContext tls;
    private final ServerSocket server;

    /** Serves folder on 127.0.0.1:port (0 picks a free port); started at once. */
    public LabServer(Path folder, int port) throws IOException, GeneralSecurityException, InterruptedException {
        root = folder.toAbsolutePath().normalize();
        keys = keyStore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "LabServer");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Socket factory for the app's HTTPS connections that trusts this server's key. */
    public SSLSocketFactory trustedSocketFactory() throws GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        return client.getSocketFactory();
    }

    private static KeyStore keyStore() throws IOException, GeneralSecurityException, InterruptedException {
        if (!Files.exists(KEYSTORE)) {
            Files.createDirectories(KEYSTORE.getParent());
            Process keytool = new ProcessBuilder(
                    Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", KEYSTORE.toString(), "-storetype", "PKCS12",
                    "-storepass", new String(PASSWORD), "-alias", "lab", "-keyalg", "EC",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "3650")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket proxy = server.accept()) {
                // CONNECT <host>:443, headers, then TLS in the tunnel
                InputStream in = proxy.getInputStream();
                while (!readLine(in).isEmpty()) { }
                proxy.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(proxy, null, proxy.getPort(), false)) {
                    socket.setUseClientMode(false);
                    serve(socket.getInputStream(), socket.getOutputStream());
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("LabServer: " + e);
                }
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        String[] request = readLine(in).split(" ");
        while (!readLine(in).isEmpty()) { }
        Path file = root.resolve(URI.create(request[1]).getPath().replaceFirst("^/+", "")).normalize();
        boolean found = file.startsWith(root) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : new byte[0];
        System.out.println("LabServer: " + request[0] + " https://" + HOST + request[1] + " -> " + (found ? 200 : 404));
        String head = (found ? "HTTP/1.1 200 OK\r\nContent-Type: application/xml\r\n" : "HTTP/1.1 404 Not Found\r\n")
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    public static void main(String[] args) throws Exception {
        LabServer labServer = new LabServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("LabServer: serving " + args[0] + " on 127.0.0.1:" + labServer.port());
        Thread.currentThread().join();
    }
}
