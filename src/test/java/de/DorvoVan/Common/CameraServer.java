/*
 * Serves a fake camera over plain HTTP or HTTPS on a free loopback port, for tests that need a
 * real network peer. One handler takes every request. It first checks the login for the path:
 * /basic compares the whole Basic header, and /digest recomputes a qop=auth Digest response
 * against a fixed realm and nonce. It then answers a 404 page, a single JPEG or, for any other
 * path, a multipart stream of identical JPEG frames. The HTTPS variant builds its key pair at
 * start with the JDK's keytool, and url gives the address to hand to a client.
 */
package de.DorvoVan.Common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A camera on this machine's loopback: /video sends multipart JPEG frames (?frames=N ends the
 * stream after N), /basic and /digest ask for user "user" with a long password first, /image
 * answers a single JPEG and /missing an error page.
 */
public class CameraServer implements AutoCloseable {
    /**
     * user:password is 60 bytes, so its Base64 form is 80 characters, past the 76 at which a
     * line-wrapping encoder would break it. The colon inside the password checks that a client
     * splits only at the first colon.
     */
    public static final String USER = "user", PASSWORD = "pa:ss-a-passphrase-long-enough-to-take-two-base64-lines";
    private final HttpServer server;

    public CameraServer(boolean https) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        InetSocketAddress local = new InetSocketAddress("127.0.0.1", 0);
        server = https ? HttpsServer.create(local, 0) : HttpServer.create(local, 0);
        if (https) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        }
        // A cached pool gives each exchange its own thread, since a /video stream holds its thread
        // for up to frames × 100 ms, for example 300 × 100 ms = 30 s by default.
        server.setExecutor(Executors.newCachedThreadPool());
        // The root context matches every path, so handle alone decides by path.
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void close() {
        // A delay of 0 stops at once without waiting for open streams to finish.
        server.stop(0);
    }

    /**
     * Encodes a blank 32×24 picture; MjpegTest compares saved frames with the bytes of a fresh
     * call.
     */
    static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("camera", ".p12");
        // Only the unique name is kept: keytool refuses a keystore file that exists but is empty.
        store.delete();
        // Runs the keytool of the running Java, so nothing depends on PATH; inheritIO shows its
        // output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "camera", "-dname", "CN=camera", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given, because the server presents a certificate but checks none
        // from clients.
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Paths other than /basic and /digest need no login.
     */
    private static boolean authorized(String path, String auth) {
        if (path.equals("/basic")) {
            return auth != null && auth.equals("Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        }
        if (!path.equals("/digest")) {
            return true;
        }
        if (auth == null || !auth.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> field = new HashMap<>();
        // Collects name=value pairs with optional quotes; a value ends at the first comma or
        // quote, and a repeated name keeps its last value.
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth);
        while (m.find()) {
            field.put(m.group(1), m.group(2));
        }
        // Realm "cam" and nonce "n0nce" must match the challenge sent in handle. A missing field
        // becomes "null" in the hash or a null comparison, so the login fails.
        String ha1 = DigestUtils.md5Hex(USER + ":cam:" + PASSWORD);
        String ha2 = DigestUtils.md5Hex("GET:" + field.get("uri"));
        // Only a GET of exactly /digest is accepted: HA2 is built from the client's own uri, and
        // that uri must also equal /digest.
        return USER.equals(field.get("username")) && "/digest".equals(field.get("uri")) && DigestUtils.md5Hex(
                ha1 + ":n0nce:" + field.get("nc") + ":" + field.get("cnonce") + ":auth:" + ha2).equals(field.get("response"));
    }

    /** Sends a whole answer with one header. */
    private static void answer(HttpExchange exchange, int status, String header, String value, byte[] body) throws IOException {
        // Headers must be added before sendResponseHeaders, which fixes the body length to
        // body.length.
        exchange.getResponseHeaders().add(header, value);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Encoded on every request, even for ones refused at login.
        byte[] jpeg = jpeg();
        if (!authorized(path, exchange.getRequestHeaders().getFirst("Authorization"))) {
            // The Digest challenge only reaches /digest, since /basic takes the other branch and
            // other paths always pass.
            answer(exchange, 401, "WWW-Authenticate", path.equals("/basic") ? "Basic realm=\"cam\"" : "Digest realm=\"cam\", qop=\"auth\", nonce=\"n0nce\"",
                    "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/missing")) {
            answer(exchange, 404, "Content-Type", "text/html", "<html>Not found</html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/image")) {
            answer(exchange, 200, "Content-Type", "image/jpeg", jpeg);
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        // "frames=5" gives 5 from the text after its first 7 characters. A value that is not a
        // number makes parseInt throw out of the handler, and 0 or less sends no frame.
        int frames = query != null && query.startsWith("frames=") ? Integer.parseInt(query.substring(7)) : 300;
        exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.getResponseHeaders().add("Connection", "close");
        // Length 0 means a body of unknown length, sent chunked until the exchange closes.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < frames; i++) {
                // Each part carries the boundary, its own headers and the JPEG, then a CRLF before
                // the next boundary.
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                // Flushing pushes each frame to the client before the 100 ms pause.
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the reader went away
        }
        // Also runs after every frame was sent, ending the chunked body so the client sees the
        // stream end.
        exchange.close();
    }
}
