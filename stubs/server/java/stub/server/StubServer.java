package stub.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own server, which can't be had: a small working replacement that keeps
 * users, doctors, consultations, messages, contacts, files and settings in memory (seeded from
 * stubs/server/seed.json), checks what it is sent, stores what is posted and answers from what it
 * holds, in the {code, msg, data} envelope the app parses.
 *
 * It listens on this machine's loopback: HTTPS on 443 and HTTP on 80 and 8006 (analytics). The
 * app's URLs stay as written; stubs/hosts maps every host name they use to the loopback and is
 * passed to the JVM with -Djdk.net.hosts.file, and the HTTPS certificate (target/stub-server.p12,
 * made by scripts/android-build.sh) is the JVM's trust store.
 *
 * System properties: stub.keystore (default target/stub-server.p12), stub.seed (default
 * stubs/server/seed.json), stub.files (default stubs/server/files), stub.https.port (443),
 * stub.http.port (80), stub.analytics.port (8006).
 */
public final class StubServer {

    private static StubServer instance;

    private final List<HttpServer> servers = new ArrayList<>();
    private final List<ServerSocket> fronts = new ArrayList<>();
    private ExecutorService executor;
    private volatile Store store;
    private volatile AppApi app;
    private volatile HdApi hd;
    private volatile Pages pages;
    private final File filesDir;

    private StubServer(Store store, File filesDir) {
        this.store = store;
        this.filesDir = filesDir;
        this.app = new AppApi(store);
        this.hd = new HdApi(store);
        this.pages = new Pages(store);
    }

    /**
     * The listeners are made once per JVM; each Robolectric sandbox (graphics mode, SDK) loads this
     * class anew, so they hand each exchange to the server whose start() was called last.
     */
    private static final String CURRENT = "stub.server.current";

    /** Starts the server once per JVM and returns it; later calls return the running one. */
    public static synchronized StubServer start() {
        if (instance != null) {
            System.getProperties().put(CURRENT, (HttpHandler) instance::serve);
            return instance;
        }
        try {
            File seed = locate(System.getProperty("stub.seed"), "stubs/server/seed.json");
            File files = locate(System.getProperty("stub.files"), "stubs/server/files");
            StubServer server = new StubServer(new Store(seed), files);
            if (System.getProperties().put(CURRENT, (HttpHandler) server::serve) == null) {
                server.listen();
            }
            instance = server;
            com.netease.nimlib.standin.NimServer.setMessageCopy(server::copyChatMessage);
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("Stub server failed to start: " + e, e);
        }
    }

    /** Forgets what was posted: the data start again from the seed; the listeners stay. */
    public synchronized void reset() {
        try {
            Store fresh = new Store(locate(System.getProperty("stub.seed"), "stubs/server/seed.json"));
            app = new AppApi(fresh);
            hd = new HdApi(fresh);
            pages = new Pages(fresh);
            store = fresh;
        } catch (Exception e) {
            throw new IllegalStateException("Stub server failed to reset: " + e, e);
        }
    }

    /** Stops the listeners; a later start() begins again from the seed. */
    public synchronized void stop() {
        if (!servers.isEmpty()) {
            System.getProperties().remove(CURRENT);
        }
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
        for (ServerSocket s : fronts) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        fronts.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
        synchronized (StubServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        final StubServer server = start();
        System.out.println("Stub server listening (HTTPS " + port("stub.https.port", 443) + ", HTTP "
                + port("stub.http.port", 80) + ", analytics " + port("stub.analytics.port", 8006) + "). Ctrl-C stops it.");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------ read access for tests and tools

    /** The SMS code last issued to the phone (what the SMS gateway would have delivered), or null. */
    public String issuedCode(String phone) {
        synchronized (store) {
            JsonObject c = store.authCodes.get(phone);
            return c == null ? null : Store.str(c, "code", null);
        }
    }

    /** Copies of the analytics payloads received on /sa. */
    public List<String> analyticsRecords() {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (JsonObject o : store.analytics) {
                list.add(o.toString());
            }
            return list;
        }
    }

    /** Copies of the usage reports received on /app/stat/app-status. */
    public List<String> appStatusReports() {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (JsonObject o : store.appStatus) {
                list.add(o.toString());
            }
            return list;
        }
    }

    /** The consultation as the server holds it, as JSON text, or null. */
    public String consultation(String id) {
        synchronized (store) {
            JsonObject c = store.consultations.get(id);
            return c == null ? null : c.toString();
        }
    }

    /** A heart-disease patient reply (follow-up or checkup) as the server holds it, as JSON text, or null. */
    public String heartDiseaseReply(String replyId) {
        synchronized (store) {
            for (com.google.gson.JsonElement e : store.heartDisease.getAsJsonArray("replies")) {
                if (replyId.equals(e.getAsJsonObject().get("replyId").getAsString())) {
                    return e.toString();
                }
            }
            return null;
        }
    }

    /** A text message in a consultation's chat history, as the IM service reports it to this server. */
    public void addChatMessage(String consultationId, String from, String text, long time) {
        synchronized (store) {
            JsonObject c = store.consultations.get(consultationId);
            store.messages.get(consultationId).add(store.message(c, from, "TEXT", text, "", 0, time));
        }
    }

    /** A message sent through the IM, as NIM's message copy reports it to this server. */
    private void copyChatMessage(com.netease.nimlib.sdk.msg.model.IMMessage m) {
        Store current = store;
        synchronized (current) {
            current.copyChatMessage(m);
        }
    }

    /**
     * Publishes a release, as the vendor would on the update server: /app/update answers with it, and
     * when its state is INCOMPATIBLE, calls from older app versions get code 4001.
     */
    public void publishVersion(int latestVersion, String versionState, String releaseNote) {
        synchronized (store) {
            store.version.addProperty("latestVersion", latestVersion);
            store.version.addProperty("versionState", versionState);
            store.version.addProperty("releaseNote", releaseNote);
        }
    }

    // ------------------------------------------------------------ listening

    private void listen() throws Exception {
        // The address stubs/hosts gives the app's host names (a loopback address), so that runs given
        // hosts files with different loopback addresses don't meet on the same ports.
        InetAddress loopback = InetAddress.getByName("api.example");
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 64);
        servers.add(server);
        server.createContext("/", exchange -> ((HttpHandler) System.getProperties().get(CURRENT)).handle(exchange));
        server.setExecutor(executor);
        server.start();
        front(sslContext().getServerSocketFactory().createServerSocket(port("stub.https.port", 443), 64, loopback), server.getAddress());
        front(new ServerSocket(port("stub.http.port", 80), 64, loopback), server.getAddress());
        front(new ServerSocket(port("stub.analytics.port", 8006), 64, loopback), server.getAddress());
    }

    /**
     * The front on a public port, as a web server's: it ends TLS and merges the leading slashes of the
     * request target (the app asks for "//h5/user/feed-back", which the JDK's server refuses), then
     * relays the connection, one request each, to the server.
     */
    private void front(ServerSocket socket, InetSocketAddress server) {
        fronts.add(socket);
        executor.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    executor.execute(() -> relay(client, server));
                } catch (IOException closed) {
                    // stopped
                }
            }
        });
    }

    private void relay(Socket client, InetSocketAddress address) {
        try (Socket c = client; Socket server = new Socket()) {
            server.connect(address);
            InputStream in = new BufferedInputStream(c.getInputStream());
            StringBuilder head = new StringBuilder();
            int b;
            while (head.indexOf("\r\n\r\n", head.length() - 4) < 0 && (b = in.read()) >= 0) {
                head.append((char) b);
            }
            String request = head.toString().replaceFirst("^(\\S+ )/{2,}", "$1/")
                    .replaceAll("(?im)^Connection:.*\r\n", "").replaceFirst("\r\n", "\r\nConnection: close\r\n");
            OutputStream toServer = server.getOutputStream();
            toServer.write(request.getBytes(StandardCharsets.ISO_8859_1));
            toServer.flush();
            executor.execute(() -> {
                try {
                    in.transferTo(toServer);
                } catch (IOException closed) {
                    // the server has answered and closed
                }
            });
            server.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    private static int port(String property, int fallback) {
        return Integer.parseInt(System.getProperty(property, String.valueOf(fallback)));
    }

    private static SSLContext sslContext() throws Exception {
        File p12 = locate(System.getProperty("stub.keystore"), "target/stub-server.p12");
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** The given path, or the default looked up from the working directory and its parents. */
    private static File locate(String given, String relative) throws IOException {
        if (given != null && !given.isEmpty()) {
            return new File(given);
        }
        File dir = new File("").getAbsoluteFile();
        while (dir != null) {
            File f = new File(dir, relative);
            if (f.exists()) {
                return f;
            }
            dir = dir.getParentFile();
        }
        throw new IOException(relative + " not found from " + new File("").getAbsolutePath());
    }

    // ------------------------------------------------------------ dispatch

    private void serve(HttpExchange exchange) throws IOException {
        Out out;
        try {
            Req req = new Req(exchange);
            out = route(req);
        } catch (Throwable t) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            out = Out.error(500, "Server error: " + t);
            out.status = 500;
            System.err.println("stub-server: " + sw);
        }
        try {
            for (Map.Entry<String, String> h : out.headers.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            exchange.getResponseHeaders().set("Content-Type", out.contentType);
            // The front relays one request per connection, so each answer says the connection closes.
            exchange.getResponseHeaders().set("Connection", "close");
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            exchange.sendResponseHeaders(out.status, head ? -1 : (out.body.length == 0 ? -1 : out.body.length));
            if (!head && out.body.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Out route(Req req) throws IOException {
        String path = req.path.replaceAll("/{2,}", "/");
        if (path.equals("/app/consultation")) {
            path = "/app/consultation/";
        }
        if (path.equals("/sa")) {
            return analytics(req);
        }
        if (path.startsWith("/files/")) {
            return storedFile(path.substring(7));
        }
        if (path.startsWith("/nos/")) {
            return nimUpload(path.substring(5));
        }
        if (path.startsWith("/api/")) {
            synchronized (store) {
                return hd.handle(req, path);
            }
        }
        if (path.startsWith("/app/") || path.startsWith("/af")) {
            Out page = pages.handle(req, path);
            if (page != null) {
                return page;
            }
            synchronized (store) {
                return app.handle(req, path);
            }
        }
        Out page = pages.handle(req, path);
        if (page != null) {
            return page;
        }
        return plainFile(path);
    }

    private Out analytics(Req req) {
        JsonObject rec = new JsonObject();
        rec.addProperty("time", System.currentTimeMillis());
        rec.addProperty("method", req.method);
        rec.addProperty("query", req.rawQuery == null ? "" : req.rawQuery);
        JsonObject params = new JsonObject();
        for (Map.Entry<String, String> e : req.params.entrySet()) {
            params.addProperty(e.getKey(), e.getValue());
        }
        rec.add("params", params);
        rec.addProperty("body", new String(req.body, StandardCharsets.UTF_8));
        synchronized (store) {
            store.analytics.add(rec);
            JsonObject o = new JsonObject();
            o.addProperty("code", 0);
            o.addProperty("msg", "OK");
            o.addProperty("received", store.analytics.size());
            return Out.json(o);
        }
    }

    private Out storedFile(String name) {
        synchronized (store) {
            Store.StoredFile f = store.files.get(name);
            if (f == null) {
                return Out.notFound("/files/" + name);
            }
            return Out.bytes(f.contentType, f.data);
        }
    }

    /** An attachment uploaded through the NIM stand-in, named "<message uuid>.<extension>" as its URL gives it. */
    private Out nimUpload(String name) throws IOException {
        File f = com.netease.nimlib.standin.NimServer.uploadedFile(name.replaceFirst("\\..*", ""));
        if (f == null) {
            return Out.notFound("/nos/" + name);
        }
        return fileOut(f);
    }

    /** Plain files under stubs/server/files, such as the Weex bundle /js/details.js. */
    private Out plainFile(String path) throws IOException {
        File f = new File(filesDir, path.substring(1)).getCanonicalFile();
        if (!f.getPath().startsWith(filesDir.getCanonicalPath()) || !f.isFile()) {
            return Out.notFound(path);
        }
        return fileOut(f);
    }

    /** A file's bytes, typed by its name. */
    private static Out fileOut(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return Out.bytes(Store.guessType(f.getName()), Req.readAll(in));
        }
    }
}
