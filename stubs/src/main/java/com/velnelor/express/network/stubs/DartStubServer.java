/*
 * STAND-IN: this is not the DART backend. It replaces, on 127.0.0.1 only, the servers the
 * libraries talk to: the log upload, the active-test remote configuration, the latency and file
 * URLs of the ping and download tests, the HTTPS event log and active-test results, and a MAC
 * vendor lookup answered from Debian's ieee-data OUI registry. Everything it receives is printed
 * and written to files in its received folder.
 */
package com.velnelor.express.network.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Settings are system properties: stub.http.port (18080), stub.https.port (443),
 * stub.keystore, stub.received.dir, stub.file.bytes (size of the file URL's body),
 * stub.test.interval.hours (how long an IMSI waits between active tests, also sent as
 * delayUntilNextTest), stub.test.delay.seconds, stub.test.mini and stub.oui (the OUI registry).
 */
public class DartStubServer {

    /** One request the stub received. */
    public static class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : "\n" + body);
        }
    }

    private final List<Received> received = new ArrayList<>();
    private final Map<String, Long> lastTestByImsi = new HashMap<>();
    private final Map<String, String> vendors = new HashMap<>();
    private final File receivedDir;
    private int nextTestId = 1;
    private HttpServer http;
    private HttpsServer https;

    public DartStubServer() {
        receivedDir = new File(System.getProperty("stub.received.dir", "target/stub-received"));
        loadOuiRegistry(new File(System.getProperty("stub.oui", "/usr/share/ieee-data/oui.txt")));
    }

    public static void main(String[] args) throws Exception {
        new DartStubServer().start();
        System.out.println("DART stub server running; Ctrl-C stops it");
    }

    public synchronized void start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("stub.http.port", 18080)), 50);
        https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("stub.https.port", 443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/upload/", this::upload);
            server.createContext("/config/", this::configuration);
            server.createContext("/latency", exchange -> {
                record(exchange);
                answer(exchange, 200, "pong");
            });
            server.createContext("/file", this::file);
            server.createContext("/vendor/", this::vendor);
            server.createContext("/event/", exchange -> keep(exchange, 201));
            server.createContext("/Portal/clientactivetesting/speedtestresults/", exchange -> keep(exchange, 201));
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    /** What has been received so far whose path starts with the prefix. */
    public synchronized List<Received> received(String pathPrefix) {
        List<Received> found = new ArrayList<>();
        for (Received r : received) {
            if (r.path.startsWith(pathPrefix)) found.add(r);
        }
        return found;
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    private SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/target/stub-keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private String record(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        String text = body.toString(StandardCharsets.UTF_8);
        Received r = new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(), text);
        synchronized (this) {
            received.add(r);
            receivedDir.mkdirs();
            Files.write(new File(receivedDir, String.format("%03d-%s.txt", received.size(),
                    r.path.replaceAll("[^A-Za-z0-9]+", "_"))).toPath(), r.toString().getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("[stub] received " + r);
        return text;
    }

    private void keep(HttpExchange exchange, int status) throws IOException {
        record(exchange);
        answer(exchange, status, "");
    }

    private void upload(HttpExchange exchange) throws IOException {
        keep(exchange, "POST".equals(exchange.getRequestMethod()) ? 201 : 405);
    }

    /**
     * Path: /config/mode/imsi/apikey/version/tac/rat/cid/signal/lac/lat/lon/acc/run. A test is due
     * when this IMSI had none within the interval; each due test gets the next id.
     */
    private void configuration(HttpExchange exchange) throws IOException {
        record(exchange);
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String imsi = parts.length > 3 ? parts[3] : "";
        double intervalHours = Double.parseDouble(System.getProperty("stub.test.interval.hours", "168"));
        long now = System.currentTimeMillis();
        boolean runTest;
        int id = 0;
        synchronized (this) {
            Long last = lastTestByImsi.get(imsi);
            runTest = last == null || now - last > intervalHours * 3600 * 1000;
            if (runTest) {
                lastTestByImsi.put(imsi, now);
                id = nextTestId++;
            }
        }
        answer(exchange, 200, String.format(Locale.ROOT,
                "{\"runTest\":%s,\"delayTestSeconds\":%d,\"delayUntilNextTest\":%d,\"id\":%d,\"runMiniTest\":%s}",
                runTest, Integer.getInteger("stub.test.delay.seconds", 0), (int) intervalHours, id,
                Boolean.getBoolean("stub.test.mini")));
    }

    private void file(HttpExchange exchange) throws IOException {
        record(exchange);
        long size = Long.getLong("stub.file.bytes", 2 * 1024 * 1024);
        exchange.sendResponseHeaders(200, size);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[8192];
            for (long sent = 0; sent < size; sent += chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
            }
        }
    }

    /** GET /vendor/MAC: the registry's organisation for the MAC's first three bytes, or 404. */
    private void vendor(HttpExchange exchange) throws IOException {
        record(exchange);
        String mac = exchange.getRequestURI().getPath().substring("/vendor/".length());
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
        String vendor = hex.length() >= 6 ? vendors.get(hex.substring(0, 6)) : null;
        if (vendor == null) {
            answer(exchange, 404, "Not Found");
        } else {
            answer(exchange, 200, vendor);
        }
    }

    /** Lines such as "00-22-72   (hex)\t\tAmerican Micro-Fuel Device Corp.". */
    private void loadOuiRegistry(File registry) {
        try (BufferedReader in = new BufferedReader(new FileReader(registry, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int hexMark = line.indexOf("(hex)");
                if (hexMark > 0) {
                    vendors.put(line.substring(0, hexMark).trim().replace("-", ""), line.substring(hexMark + 5).trim());
                }
            }
        } catch (IOException e) {
            System.out.println("[stub] no OUI registry at " + registry + ": every vendor lookup answers 404");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
