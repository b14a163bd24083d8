package hello;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * An HTTP server on 127.0.0.1 that the MIDlet's connections reach as their proxy, and the same
 * over HTTPS behind a CONNECT proxy, with a certificate for the collector's host that the MIDlet
 * trusts. It keeps every request and answers by path: 200 with an empty body unless told
 * otherwise, sent in two pieces.
 */
class LoopbackServer {

    /**
     * One recorded request: its decoded path, raw query, full body, and whether it came through
     * the HTTPS server.
     */
    static class Request {
        String path;
        String query;
        byte[] body;
        boolean secure;

        /** The query's parameters, decoded. */
        Map<String, String> parameters() throws IOException {
            Map<String, String> result = new HashMap<>();
            // Each pair must contain '='; keys stay raw while values are decoded as UTF-8, and a
            // repeated key keeps its last value.
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            return result;
        }
    }

    /**
     * Guarded by its own monitor; handler threads add to it while tests read and wait on it.
     */
    final List<Request> requests = new ArrayList<>();
    /**
     * Concurrent because answer runs on the test thread while handler threads read it; each path
     * maps to a status and a body.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();

    LoopbackServer() throws Exception {
        HttpHandler handler = exchange -> {
            Request r = new Request();
            r.path = exchange.getRequestURI().getPath();
            r.query = exchange.getRequestURI().getRawQuery();
            r.secure = exchange instanceof HttpsExchange;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            r.body = body.toByteArray();
            // A path with no answer set gets 200 and an empty body.
            Object[] answer = answers.getOrDefault(r.path, new Object[] {200, new byte[0]});
            byte[] content = (byte[]) answer[1];
            // A length of -1 tells the HttpServer that the response has no body.
            exchange.sendResponseHeaders((Integer) answer[0], content.length == 0 ? -1 : content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // the body arrives in two pieces, as it may over a network
                out.write(content, 0, content.length / 2);
                out.flush();
                Thread.sleep(50);
                out.write(content, content.length / 2, content.length - content.length / 2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The request is recorded only after the reply is written, so when await returns, the
            // MIDlet has its response.
            synchronized (requests) {
                requests.add(r);
                requests.notifyAll();
            }
        };
        // Port 0 lets the system choose a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        // The same handler as plain HTTP, so HTTPS requests are recorded with secure set.
        https.createContext("/", handler);
        https.start();
        ServerSocket proxy = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        Thread tunnel = new Thread(() -> tunnel(proxy, https.getAddress().getPort()));
        // A daemon thread, so the blocked accept loop does not keep the test JVM alive.
        tunnel.setDaemon(true);
        tunnel.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** The collector host's key and certificate, made once, in the keystore the MIDlet trusts. */
    private static SSLContext tlsContext() throws Exception {
        File file = new File("target/test-keystore.p12");
        // The keystore is made only when the file is missing, so later runs under target reuse the
        // same key.
        if (!file.isFile()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keyalg", "RSA", "-alias", "collector", "-dname", "CN=data.flurry.com",
                    "-ext", "SAN=dns:data.flurry.com", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", "changeit").inheritIO().start();
            // keytool comes from the running JDK, and a nonzero exit fails the test.
            assertTrue(keytool.waitFor() == 0);
        }
        // The same file serves as the trust store, which makes the self-signed certificate trusted
        // by the JDK's default SSL setup.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave those to the defaults.
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    /** Answers each CONNECT and relays the bytes between the MIDlet and the HTTPS server. */
    private static void tunnel(ServerSocket proxy, int port) {
        while (true) {
            try {
                // Connections are accepted one at a time, and each gets its own server socket to
                // the HTTPS port.
                Socket client = proxy.accept();
                Socket server = new Socket("127.0.0.1", port);
                InputStream in = client.getInputStream();
                // the CONNECT request's head ends with an empty line
                for (int newlines = 0, b; newlines < 4 && (b = in.read()) >= 0; ) {
                    // Counts consecutive CR and LF bytes; any other byte resets the count, so the
                    // loop stops after "\r\n\r\n".
                    newlines = b == '\r' || b == '\n' ? newlines + 1 : 0;
                }
                // Every CONNECT is answered with success, and the tunnel always leads to the local
                // HTTPS server, whatever host was named.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                // One relay per direction, so each side can send while the other is blocked
                // reading.
                relay(in, server.getOutputStream(), client, server);
                relay(server.getInputStream(), client.getOutputStream(), client, server);
            } catch (IOException e) {
                // An IOException from accept or setup ends the tunnel thread.
                return;
            }
        }
    }

    /** Copies one direction on its own thread and closes both sockets when it ends. */
    private static void relay(InputStream from, OutputStream to, Socket client, Socket server) {
        // Copies until end of stream. Closing both sockets then makes the opposite relay's blocked
        // read fail, which ends that thread too.
        Thread copy = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = from.read(buffer)) > 0; ) {
                    to.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // the other direction closed the sockets
            }
            try {
                client.close();
                server.close();
            } catch (IOException e) {
                // closed already
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    void answer(String path, int status, byte[] body) {
        // Replaces any earlier answer for the path; requests already handled keep the reply they
        // got.
        answers.put(path, new Object[] {status, body});
    }

    /** Waits for the n-th request (from 1) to this path. */
    Request await(String path, int n) throws InterruptedException {
        // One 10-second deadline for the whole wait, however many wakeups occur.
        long end = System.currentTimeMillis() + 10000;
        synchronized (requests) {
            // Re-checks after every wakeup, because notifyAll fires for requests to any path.
            while (to(path).size() < n) {
                long left = end - System.currentTimeMillis();
                // Fails the test once the deadline has passed.
                assertTrue("no request " + n + " to " + path, left > 0);
                requests.wait(left);
            }
            // n counts from 1, so the third request is at index 2.
            return to(path).get(n - 1);
        }
    }

    int count(String path) {
        return to(path).size();
    }

    /** The requests to this path so far, in order. */
    private List<Request> to(String path) {
        List<Request> result = new ArrayList<>();
        // The same monitor as await, which re-enters it safely while already holding it.
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) {
                    result.add(r);
                }
            }
        }
        return result;
    }
}
