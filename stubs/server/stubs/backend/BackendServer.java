package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's backend (its REST service and its CDN), on 127.0.0.1:8765.
 * {@code BackendServer server = BackendServer.start(BackendServer.DATA); ... server.stop();}
 * <ul>
 * <li>/rest/: {@link Router}; one class per domain registers its routes in its constructor (StatusApi, UserApi, ...).</li>
 * <li>/web/: the app's web pages, {@link WebPages}.</li>
 * <li>/cdn/: files under dataDir/cdn/. A directory whose name has an extension (book.bkp/, book.epub/) is sent as a
 * zip of its content, built when asked ("mimetype" first and stored, as EPUB wants; inner such directories become
 * zip entries the same way).</li>
 * <li>State: {@link #array(String)} and {@link #object(String)} give the named in-memory JSON, loaded at first use
 * from dataDir/NAME.json when that file exists, else empty. Handlers change it in place; files are never written.
 * Names shared between domains: "users" (userId to User), "profiles" (userId to [UserProfile]),
 * "library" (userId to [{bookId, purchased, addedDate}]).</li>
 * <li>{@link #setMaintenance(boolean)}: every REST call answers 503 while on.</li>
 * <li>A listener on 127.0.0.1:80 takes the app's reachability check (its host resolves here through src/test/hosts).</li>
 * </ul>
 */
public final class BackendServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8765;
    /** The stand-in's own data, relative to the project root (the working directory of tests and the start command). */
    public static final File DATA = new File("stubs/server/data");

    private final File dataDir;
    private final HttpServer http;
    /** 127.0.0.1:80, where the host that ConnectionManager checks for reachability resolves (src/test/hosts). */
    private HttpServer reachability;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, Object> state = new HashMap<>();
    final Router router = new Router();

    public final StatusApi status;
    public final UserApi users;
    public final LocaleApi locales;
    public final RewardApi rewards;
    public final BookApi books;
    public final AvatarApi avatars;
    public final BannerApi banners;
    public final ProductApi products;
    public final AchievementApi achievements;

    private BackendServer(File dataDir, HttpServer http) {
        this.dataDir = dataDir;
        this.http = http;
        status = new StatusApi(this);
        users = new UserApi(this);
        locales = new LocaleApi(this);
        rewards = new RewardApi(this);
        books = new BookApi(this);
        avatars = new AvatarApi(this);
        banners = new BannerApi(this);
        products = new ProductApi(this);
        achievements = new AchievementApi(this);
    }

    /** Binds 127.0.0.1:8765 (waiting up to a minute while another run holds it) and serves dataDir. */
    public static BackendServer start(File dataDir) throws IOException {
        HttpServer http = null;
        for (int attempt = 0; http == null; attempt++) {
            try {
                http = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
            } catch (BindException e) {
                if (attempt >= 120) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
        BackendServer server = new BackendServer(dataDir, http);
        http.createContext("/rest/", server.router);
        http.createContext("/cdn/", server::serveCdn);
        http.createContext("/web/", new WebPages(server)::serve);
        http.setExecutor(server.executor);
        http.start();
        server.reachability = HttpServer.create(new InetSocketAddress(HOST, 80), 50);
        server.reachability.start();
        return server;
    }

    public void stop() {
        reachability.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:8765/rest/" */
    public static String restUrl() {
        return "http://" + HOST + ":" + PORT + "/rest/";
    }

    /** "http://127.0.0.1:8765/cdn/" */
    public static String cdnUrl() {
        return "http://" + HOST + ":" + PORT + "/cdn/";
    }

    /** A slow network for the CDN files whose path contains this (null: none): 256 bytes every 300 ms. */
    public volatile String slowCdn;

    public void setMaintenance(boolean on) {
        router.maintenance = on;
    }

    /** The named in-memory array (from NAME.json at first use, else empty). */
    public synchronized JSONArray array(String name) {
        return (JSONArray) state.computeIfAbsent(name, n -> {
            Object loaded = load(n);
            return loaded instanceof JSONArray ? loaded : new JSONArray();
        });
    }

    /** The named in-memory object (from NAME.json at first use, else empty). */
    public synchronized JSONObject object(String name) {
        return (JSONObject) state.computeIfAbsent(name, n -> {
            Object loaded = load(n);
            return loaded instanceof JSONObject ? loaded : new JSONObject();
        });
    }

    /**
     * Takes each NAME.json of dir as the named state, ahead of the data files (the start command keeps the stand-in's
     * state between its runs, as a real backend keeps its users).
     */
    public synchronized void loadState(File dir) throws IOException {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return;
        for (File file : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            try {
                state.put(file.getName().substring(0, file.getName().length() - ".json".length()),
                        text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text));
            } catch (JSONException e) {
                throw new IOException("bad state file " + file, e);
            }
        }
    }

    /** Writes the named state in use as NAME.json files into dir (see loadState). */
    public synchronized void saveState(File dir) throws IOException {
        dir.mkdirs();
        for (Map.Entry<String, Object> entry : state.entrySet()) {
            Files.write(new File(dir, entry.getKey() + ".json").toPath(), entry.getValue().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object load(String name) {
        File file = new File(dataDir, name + ".json");
        if (!file.isFile()) return null;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("bad data file " + file, e);
        }
    }

    private void serveCdn(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/cdn/".length());
        File file = new File(new File(dataDir, "cdn"), path);
        byte[] bytes = null;
        if (!path.contains("..")) {
            if (file.isFile()) bytes = Files.readAllBytes(file.toPath());
            else if (file.isDirectory() && file.getName().contains(".")) bytes = zip(file);
        }
        int status = 200;
        if (bytes == null) {
            status = 404;
            bytes = ApiError.http(404, "NOTFOUND", "no such file: " + path).toJson().toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        String slow = slowCdn;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; slow != null && path.contains(slow) && at < bytes.length; at += 256) {
                out.write(bytes, at, Math.min(256, bytes.length - at));
                out.flush();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (slow == null || !path.contains(slow)) out.write(bytes);
        }
    }

    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addEntries(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addEntries(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparing((File f) -> !f.getName().equals("mimetype")).thenComparing(File::getName));
        for (File f : files) {
            if (f.isDirectory() && !f.getName().contains(".")) {
                addEntries(zip, f, prefix + f.getName() + "/");
                continue;
            }
            byte[] content = f.isDirectory() ? zip(f) : Files.readAllBytes(f.toPath());
            ZipEntry entry = new ZipEntry(prefix + f.getName());
            if (f.getName().equals("mimetype")) {
                CRC32 crc = new CRC32();
                crc.update(content);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(content.length);
                entry.setCrc(crc.getValue());
            }
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
        }
    }
}
