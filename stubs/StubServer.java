/*
 * Stand-in for the app's three outside servers, for trying the app on this machine: the mail
 * relay (askauthor2.php), a plain ad server and the usage-report collector (aar.do). The emulator
 * reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), and the
 * collector, which the app reaches over HTTPS, as its HTTPS proxy on the next port
 * (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port + 1>), so the app's URLs stay as the code
 * writes them; requests are told apart by path. It prints a line for each. The collector's
 * certificate, made at each start for the collector's host, is in target/stub-keystore.p12
 * (password changeit), which the emulator takes as its trust store.
 *
 * Run: java stubs/StubServer.java [port]                       (default port 8765)
 * Settings: -Dmailbox=<file>  where delivered mail is appended (default target/mailbox.txt)
 *           -Dads=<file>      the ads document the ad request is answered with (default stubs/ads.xml)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final String COLLECTOR_HOST = "data.flurry.com";
    static final String KEYSTORE = "target/stub-keystore.p12";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/blackberry/ebook/askauthor2.php", StubServer::mail);
        server.createContext("/ads", StubServer::ads);
        server.createContext("/banner.png", exchange -> image(exchange, "banner", 200, 40));
        server.createContext("/beacon/", exchange -> image(exchange, "beacon", 1, 1));
        server.start();
        HttpsServer collector = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        collector.createContext("/aar.do", StubServer::usageReport);
        collector.start();
        ServerSocket proxy = new ServerSocket(port + 1, 0, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> tunnel(proxy, collector.getAddress().getPort())).start();
        System.out.println("stand-in servers on 127.0.0.1:" + port + ", the collector over HTTPS through 127.0.0.1:" + (port + 1));
    }

    /** A new key and certificate for the collector's host, in the keystore that the emulator trusts. */
    static SSLContext tlsContext() throws Exception {
        Files.createDirectories(Paths.get(KEYSTORE).toAbsolutePath().getParent());
        Files.deleteIfExists(Paths.get(KEYSTORE));
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "collector", "-dname", "CN=" + COLLECTOR_HOST,
                "-ext", "SAN=dns:" + COLLECTOR_HOST, "-validity", "365", "-storetype", "PKCS12",
                "-keystore", KEYSTORE, "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make " + KEYSTORE);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    /** HTTPS proxy: answers each CONNECT, then relays the encrypted bytes to and from the collector. */
    static void tunnel(ServerSocket proxy, int collectorPort) {
        while (true) {
            try {
                Socket app = proxy.accept();
                Socket collector = new Socket("127.0.0.1", collectorPort);
                InputStream in = app.getInputStream();
                // the CONNECT request's head ends with an empty line
                for (int newlines = 0, b; newlines < 4 && (b = in.read()) >= 0; ) {
                    newlines = b == '\r' || b == '\n' ? newlines + 1 : 0;
                }
                app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                relay(in, collector.getOutputStream(), app, collector);
                relay(collector.getInputStream(), app.getOutputStream(), app, collector);
            } catch (IOException e) {
                System.out.println("https proxy: " + e);
            }
        }
    }

    /** Copies one direction of a tunnel on its own thread and closes both ends when it ends. */
    static void relay(InputStream from, OutputStream to, Socket app, Socket collector) {
        new Thread(() -> {
            try (app; collector) {
                from.transferTo(to);
            } catch (IOException e) {
                // the other direction closed the sockets
            }
        }).start();
    }

    /** Mail relay: delivers the message to the mailbox file, or answers 400 for no address. */
    static void mail(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String to = query.getOrDefault("to", "");
        if (to.indexOf('@') < 0) {
            System.out.println("mail relay: cannot deliver to '" + to + "', answered 400");
            answer(exchange, 400, "text/plain", "no such recipient".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String message = "From: " + query.get("from") + "\nTo: " + to + "\nSubject: " + query.get("subject")
                + "\nDate: " + new Date() + "\n\n" + query.get("message") + "\n\n";
        Path mailbox = Paths.get(System.getProperty("mailbox", "target/mailbox.txt")).toAbsolutePath();
        Files.createDirectories(mailbox.getParent());
        Files.write(mailbox, message.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("mail relay: delivered '" + query.get("subject") + "' to " + to + " in " + mailbox);
        answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** Usage-report collector: decodes and prints what ReportSession.serializeReport writes. */
    static void usageReport(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        StringBuilder out = new StringBuilder("usage report: agent version " + in.readShort());
        in.readShort();
        in.readShort();
        out.append(", time ").append(new Date(in.readLong()));
        out.append(", api key ").append(in.readUTF());
        out.append(", app version ").append(in.readUTF());
        out.append(", device id ").append(in.readUTF());
        out.append(", installed ").append(new Date(in.readLong()));
        out.append(", session start ").append(new Date(in.readLong()));
        for (int pairs = in.readShort(); pairs > 0; pairs--) {
            out.append("\n  ").append(in.readUTF()).append(" = ").append(in.readUTF());
        }
        int count = in.readShort();
        out.append("\n  session reports: ").append(count);
        for (int i = 0; i < count; i++) {
            String version = in.readUTF();
            out.append("\n  session of version ").append(version).append(" started ").append(new Date(in.readLong()))
                    .append(", lasted ").append(in.readLong()).append(" ms");
            // the rest of the report: last event, events and their counts, records, errors
            in.readUTF();
            in.readBoolean();
            for (int n = in.readShort(); n > 0; n--) {
                in.readUTF();
                in.readInt();
            }
            if (in.readShort() != 0) {
                out.append(" (event records follow, not read)");
                break;
            }
            in.readBoolean();
            in.readInt();
            for (int n = in.readShort(); n > 0; n--) {
                in.readLong();
                in.readUTF();
                in.readUTF();
                in.readUTF();
            }
        }
        System.out.println(out);
        answer(exchange, 200, "text/plain", new byte[0]);
    }

    /** Ad request: the ads document, or "no ads" where the file is missing or empty. */
    static void ads(HttpExchange exchange) throws IOException {
        File file = new File(System.getProperty("ads", "stubs/ads.xml"));
        byte[] document = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        if (document.length == 0) {
            System.out.println("ad server: no ads in " + file);
            answer(exchange, 200, "text/plain", "no ads".getBytes(StandardCharsets.UTF_8));
        } else {
            System.out.println("ad server: answered the ad request with " + file);
            answer(exchange, 200, "text/xml", document);
        }
    }

    /** Banner and beacons: a blank white PNG of the given size. */
    static void image(HttpExchange exchange, String what, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        System.out.println("ad server: " + what + " " + exchange.getRequestURI());
        answer(exchange, 200, "image/png", png.toByteArray());
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
