package hello;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 that the MIDlet's connections reach as their proxy. It keeps every
 * request and answers by path: 200 with an empty body unless told otherwise.
 */
class LoopbackServer {

    static class Request {
        String path;
        String query;
        byte[] body;

        /** The query's parameters, decoded. */
        Map<String, String> parameters() throws IOException {
            Map<String, String> result = new HashMap<>();
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            return result;
        }
    }

    final List<Request> requests = new ArrayList<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();

    LoopbackServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request r = new Request();
            r.path = exchange.getRequestURI().getPath();
            r.query = exchange.getRequestURI().getRawQuery();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            r.body = body.toByteArray();
            Object[] answer = answers.getOrDefault(r.path, new Object[] {200, new byte[0]});
            byte[] content = (byte[]) answer[1];
            exchange.sendResponseHeaders((Integer) answer[0], content.length == 0 ? -1 : content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
            synchronized (requests) {
                requests.add(r);
                requests.notifyAll();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    void answer(String path, int status, byte[] body) {
        answers.put(path, new Object[] {status, body});
    }

    /** Waits for the n-th request (from 1) to this path. */
    Request await(String path, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (requests) {
            while (to(path).size() < n) {
                long left = end - System.currentTimeMillis();
                assertTrue("no request " + n + " to " + path, left > 0);
                requests.wait(left);
            }
            return to(path).get(n - 1);
        }
    }

    int count(String path) {
        return to(path).size();
    }

    /** The requests to this path so far, in order. */
    private List<Request> to(String path) {
        List<Request> result = new ArrayList<>();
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
