/*
 * A stand-in for the app's backend and for the outside web services whose addresses are fixed in
 * the app's code. It is not the real servers: a small plain-Java program (the JDK's HTTP server, no
 * framework) that keeps its state in memory and computes each answer from the request and that state.
 *
 * - The backend API under /v1 (Api) and the messaging server under /messaging (Hms), on the port
 *   given to start(port); the app reaches them through DriverPreferences.setApiEndpoint(apiUrl())
 *   and setHmsEndpoint(hmsUrl()).
 * - The control path under /control (Hms): queues pushes, job offers and pre-bookings.
 * - The outside services (Outside) on ports 80 and 443, picked by the Host header. The app reaches
 *   them through -Djdk.net.hosts.file=stubs/server/hosts; TLS uses the key store named by
 *   -Dstandin.keystore (made by keytool at build time), trusted through -Djavax.net.ssl.trustStore.
 * - Seed data: stubs/server/data.json, or the file named by -Dstandin.data.
 */
package com.renmelia.standin.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    static boolean verbose;

    final State state;
    private final Api api;
    private final Hms hms;
    private final Outside outside;
    private final List<HttpServer> servers = new ArrayList<>();
    private ServerSocket tlsServer;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-server");
        thread.setDaemon(true);
        return thread;
    });
    private int port;

    private StandInServer() throws Exception {
        state = new State(Paths.get(System.getProperty("standin.data", "stubs/server/data.json")));
        hms = new Hms(state);
        api = new Api(state);
        outside = new Outside(state);
    }

    /**
     * Starts the stand-in: the API, HMS and control paths on 127.0.0.1:port (0 picks a free port),
     * the outside services on 80 (HTTP) and 443 (HTTPS) of the address that the hosts file gives their
     * names (-Dstandin.address, default 127.0.0.1).
     */
    public static StandInServer start(int port) throws Exception {
        StandInServer server = new StandInServer();
        try {
            server.port = server.listen("127.0.0.1", port);
            String outsideAddress = System.getProperty("standin.address", "127.0.0.1");
            server.outside.selfUrl = server.hmsUrl();
            server.listen(outsideAddress, 80);
            server.listenTls(outsideAddress, 443);
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return server;
    }

    public void stop() {
        hms.closeStreams();
        for (HttpServer server : servers) {
            server.stop(0);
        }
        if (tlsServer != null) {
            try {
                tlsServer.close();
            } catch (IOException e) {
                // already closed
            }
        }
        executor.shutdownNow();
    }

    public int port() {
        return port;
    }

    /** What DriverPreferences.setApiEndpoint takes. */
    public String apiUrl() {
        return "http://127.0.0.1:" + port + "/v1";
    }

    /** What DriverPreferences.setHmsEndpoint takes. */
    public String hmsUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Queues a message onto the driver's stream; without a "p" object the message is the payload. Returns its id. */
    public String push(String driverId, JSONObject message) throws Exception {
        synchronized (state) {
            return hms.push(driverId, message);
        }
    }

    /** Offers the driver a job from the pickup to the destination; returns the order id. */
    public String dispatchOffer(String driverId, double pickupLat, double pickupLon, String pickupAddress,
            double destinationLat, double destinationLon, String destinationAddress) throws Exception {
        Map<String, String> offer = new LinkedHashMap<>();
        offer.put("driver", driverId);
        offer.put("pickup_lat", String.valueOf(pickupLat));
        offer.put("pickup_lon", String.valueOf(pickupLon));
        offer.put("pickup", pickupAddress);
        offer.put("dest_lat", String.valueOf(destinationLat));
        offer.put("dest_lon", String.valueOf(destinationLon));
        offer.put("dest", destinationAddress);
        synchronized (state) {
            return hms.offer(offer::get);
        }
    }

    /** Adds a peak period (epoch seconds) to the city's priority configuration, as /control/peak does. */
    public void peak(String city, long start, long end) {
        synchronized (state) {
            hms.peak(city, start, end);
        }
    }

    /** The points the driver's app sent to /point/batch, oldest first. */
    public List<JSONObject> points(String driverId) {
        synchronized (state) {
            return new ArrayList<>(state.points.getOrDefault(driverId, Collections.emptyList()));
        }
    }

    /** The driver's current shift id, or null when off shift. */
    public String shiftId(String driverId) {
        synchronized (state) {
            State.Driver driver = state.drivers.get(driverId);
            return driver == null ? null : driver.shiftId;
        }
    }

    /** The last state of the job or order (e.g. "offered", "driver-accept", "driver-clear"), or null. */
    public String jobState(String jobOrOrderId) {
        synchronized (state) {
            State.Job job = state.job(jobOrOrderId);
            return job == null ? null : job.state;
        }
    }

    /** The job id that the order became on accept, or null. */
    public String jobId(String orderId) {
        synchronized (state) {
            State.Job job = state.job(orderId);
            return job == null ? null : job.jobId;
        }
    }

    /**
     * What the server holds about a job (by job or order id), or null: its state, destination,
     * fixed fare, settled fare and tip in minor units, payment type and id.
     */
    public JSONObject job(String jobOrOrderId) throws Exception {
        synchronized (state) {
            State.Job job = state.job(jobOrOrderId);
            return job == null ? null : new JSONObject().put("state", job.state)
                    .put("destination", job.destination == null ? JSONObject.NULL : job.destination)
                    .put("fixed_fare", job.fixedFare).put("fare_cents", job.fareCents).put("tip_cents", job.tipCents)
                    .put("payment_type", job.settledPaymentType == null ? JSONObject.NULL : job.settledPaymentType)
                    .put("payment_id", job.paymentId == null ? JSONObject.NULL : job.paymentId)
                    .put("ended", job.endedAt > 0);
        }
    }

    /** The status of a pre-booking (OPEN, ACCEPTED, ACTIVATED, COMPLETED), or null. */
    public String prebookStatus(String prebookId) {
        synchronized (state) {
            State.Prebook prebook = state.prebooks.get(prebookId);
            return prebook == null ? null : prebook.status;
        }
    }

    /** A profile value of the driver as the server holds it. */
    public String profileValue(String driverId, String key) {
        synchronized (state) {
            State.Driver driver = state.drivers.get(driverId);
            return driver == null ? null : driver.profile.get(key);
        }
    }

    /** Sets a profile value of the driver, as the back office does (e.g. "migration" to "soft" or "terminated"). */
    public void setProfileValue(String driverId, String key, String value) {
        synchronized (state) {
            state.drivers.get(driverId).profile.put(key, value);
        }
    }

    /**
     * Requires at least this app version to sign in or start a shift; older apps get a forced upgrade
     * that points at the page and the apk given (apkOnly: the app downloads the apk itself).
     */
    public void requireVersion(String version, String pageUrl, String apkUrl, boolean apkOnly) throws Exception {
        synchronized (state) {
            state.upgrade = new JSONObject().put("version", version).put("url", pageUrl).put("apk", apkUrl)
                    .put("force_apk_url", apkOnly);
        }
    }

    /** The back office's review of the driver's documents: the verification state becomes the one given ("OK", "REJECTED"). */
    public void review(String driverId, String verificationState) {
        synchronized (state) {
            state.drivers.get(driverId).verificationState = verificationState;
        }
    }

    /** Bytes stored by an S3 upload ("bucket/key") or an image upload (its id), or null. */
    public byte[] uploaded(String name) {
        synchronized (state) {
            return state.files.get(name);
        }
    }

    /** The names uploaded so far. */
    public List<String> uploadedNames() {
        synchronized (state) {
            return new ArrayList<>(state.files.keySet());
        }
    }

    /** The last code "sent by SMS" to the phone, or null. */
    public String smsCode(String phone) {
        synchronized (state) {
            return state.smsCodes.get(State.digits(phone));
        }
    }

    /** The message ids that the driver's app acknowledged. */
    public List<String> acks(String driverId) {
        synchronized (state) {
            return new ArrayList<>(state.acks.getOrDefault(driverId, Collections.emptyList()));
        }
    }

    /**
     * What was sent and only kept, by kind: "survey", "feedback", "bug", "crash", "event", "receipt",
     * "fastpay", "experiment-ack", "decline", "scrub", "checkin-ack", "upload".
     */
    public List<JSONObject> records(String kind) {
        synchronized (state) {
            return new ArrayList<>(state.records.getOrDefault(kind, Collections.emptyList()));
        }
    }

    /** Starts the stand-in on the port given (default 8087) and keeps it running. */
    public static void main(String[] args) throws Exception {
        verbose = true;
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8087);
        System.out.println("[standin] API " + server.apiUrl() + ", HMS " + server.hmsUrl()
                + ", control " + server.hmsUrl() + "/control, outside services on 80 and 443");
        Thread.currentThread().join();
    }

    private int listen(String address, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", exchange -> {
            try {
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
                byte[] body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
                answer(new Call(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                        exchange.getRequestURI().getRawQuery(), headers, body, (status, replyHeaders, length) -> {
                            replyHeaders.forEach(exchange.getResponseHeaders()::set);
                            exchange.sendResponseHeaders(status, length == 0 ? -1 : length < 0 ? 0 : length);
                            return exchange.getResponseBody();
                        }));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(executor);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    /**
     * HTTPS, one request a connection, on a plain TLS socket rather than the JDK's server: that one
     * changes the case of header names, and S3 clients read "ETag" as written.
     */
    private void listenTls(String address, int port) throws Exception {
        tlsServer = tls().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(address));
        executor.execute(() -> {
            while (!tlsServer.isClosed()) {
                try {
                    Socket socket = tlsServer.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream());
                OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            String[] request = line(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                headers.put(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
            URI uri = new URI(request[1]);
            answer(new Call(request[0], uri.getRawPath(), uri.getRawQuery(), headers, body, (status, replyHeaders, length) -> {
                StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status < 400 ? "OK" : "Error") + "\r\n");
                replyHeaders.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
                head.append("Content-Length: ").append(Math.max(0, length)).append("\r\nConnection: close\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                return out;
            }));
        } catch (Exception e) {
            if (verbose) {
                System.out.println("[standin] TLS connection ended: " + e);
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            line.append((char) c);
        }
        return line.toString().replaceFirst("\r$", "");
    }

    private void answer(Call call) throws IOException {
        try {
            route(call);
        } catch (Exception e) {
            e.printStackTrace();
            if (!call.answered) {
                call.send(500, "application/json", ("{\"status\":false,\"code\":11,\"message\":"
                        + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void route(Call call) throws Exception {
        if (verbose) {
            System.out.println("[standin] " + call.method + " " + call.host + call.path);
        }
        if (outside.serves(call.host)) {
            outside.handle(call);
        } else if (call.path.startsWith("/v1/")) {
            api.handle(call);
        } else if (call.path.startsWith("/messaging/")) {
            hms.handle(call);
        } else if (call.path.startsWith("/control/")) {
            hms.control(call);
        } else {
            call.json(404, new JSONObject().put("status", false).put("code", 11).put("message", "no such path"));
        }
    }

    private static SSLContext tls() throws Exception {
        String path = System.getProperty("standin.keystore");
        if (path == null) {
            throw new IllegalStateException("-Dstandin.keystore=<the key store keytool made> is not set");
        }
        char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** One request: its method, host, path, headers, parameters (query and form body) and body, and its answer. */
    static final class Call {
        /** Sends the status and headers; a length of -1 streams the body (chunked). */
        interface Reply {
            OutputStream open(int status, Map<String, String> headers, long length) throws IOException;
        }

        final String method;
        final String host;
        final String path;
        final byte[] body;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        /** Headers of the answer, written with their names as given. */
        final Map<String, String> replyHeaders = new LinkedHashMap<>();
        private final Map<String, String> headers;
        private final Reply reply;
        boolean answered;

        Call(String method, String path, String query, Map<String, String> headers, byte[] body, Reply reply) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.reply = reply;
            String host = headers.get("Host");
            this.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            parse(query);
            String type = header("Content-Type");
            if (body.length > 0 && (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        /** The first non-empty value sent under the name (a name may be sent more than once), or null. */
        String param(String name) {
            for (String value : params.getOrDefault(name, Collections.emptyList())) {
                if (!value.isEmpty()) {
                    return value;
                }
            }
            return null;
        }

        double number(String name) {
            String value = param(name);
            try {
                return value == null ? 0 : Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        String header(String name) {
            return headers.get(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        void json(int status, Object json) throws IOException {
            send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] bytes) throws IOException {
            answered = true;
            if (type != null) {
                replyHeaders.put("Content-Type", type);
            }
            OutputStream out = reply.open(status, replyHeaders, bytes.length);
            if (!"HEAD".equals(method)) {
                out.write(bytes);
            }
            out.flush();
        }

        /** Starts a streamed (chunked) 200 answer and hands back its body. */
        OutputStream stream(String type) throws IOException {
            answered = true;
            replyHeaders.put("Content-Type", type);
            return reply.open(200, replyHeaders, -1);
        }
    }
}
