// Stand-in school server for tests only, NOT the real server. Start: java -cp <classes>:gson-2.10.1.jar stubserver.SchoolServer
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SchoolServer {
    public static final int PORT = 18080;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    private static final String JSON = "application/json; charset=UTF-8";
    private static final Gson GSON = new Gson();

    // In-memory store, shaped like seed.json.
    static class School { String schoolId, schoolName, schoolUrl, schoolLogoPath; }
    static class User {
        String loginName, password, roleId, realName, headPhotoPath, userId, uuid, isPublicPhone, phone,
                attentionClassId, attentionGroupId, ship, classId, personId, deviceToken;
    }
    static class SchoolClass { String classId, className, isClosed; List<String> members = new ArrayList<>(); }
    static class AppVersion { String version, forceupdate; }
    static class Store { School school; List<User> users = new ArrayList<>(); List<SchoolClass> classes = new ArrayList<>(); AppVersion appVersion; }

    private final Store store;
    private final Path filesDir;
    private final HttpServer http;
    private final Map<String, Function<Map<String, String>, Object>> actions = new LinkedHashMap<>();

    private SchoolServer() throws IOException {
        try (InputStream in = SchoolServer.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in == null) throw new IOException("classpath resource /stubserver/seed.json not found");
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) { store = GSON.fromJson(r, Store.class); }
        }
        filesDir = Files.createTempDirectory("stubserver-files");
        writeUpdatePackage(store.appVersion.version);
        // Actions: one line each.
        actions.put("loginResourceAddress", this::loginResourceAddress);
        actions.put("getClassInfo", this::getClassInfo);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
    }

    public static SchoolServer start() {
        try {
            SchoolServer s = new SchoolServer();
            s.http.start();
            return s;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void stop() {
        http.stop(0);
        try (Stream<Path> files = Files.walk(filesDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in school server on " + BASE);
        Thread.currentThread().join();
    }

    public Path filesDir() { return filesDir; }

    public void setAppVersion(String version, String forceupdate) {
        synchronized (store) {
            store.appVersion.version = version;
            store.appVersion.forceupdate = forceupdate;
            writeUpdatePackage(version);
        }
    }

    /** Placeholder zip standing in for roseapp-&lt;v&gt;.apk; it is not a real APK. */
    private void writeUpdatePackage(String version) {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(filesDir.resolve("roseapp-" + version + ".apk")))) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("roseapp " + version + " (stand-in update package, not a real APK)\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            System.out.println("[stubserver] " + ex.getRequestMethod() + " " + ex.getRequestURI());
            synchronized (store) {
                if (path.startsWith("/files/")) serveFile(ex, path.substring("/files/".length()));
                else if (path.equals("/update")) send(ex, 200, JSON, GSON.toJson(updateDescriptor()).getBytes(StandardCharsets.UTF_8));
                else if (path.equals("/Api.a")) api(ex);
                else sendJson(ex, 404, Map.of("error", "not_found"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, Map.of("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        Map<String, String> params = new LinkedHashMap<>(query);
        params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String action = query.keySet().stream().filter(k -> k.startsWith("do") && k.length() > 2).findFirst()
                .map(k -> Character.toLowerCase(k.charAt(2)) + k.substring(3)).orElse(null);
        Function<Map<String, String>, Object> fn = action == null ? null : actions.get(action);
        if (fn == null) { sendJson(ex, 404, Map.of("error", "unknown_action", "action", String.valueOf(action))); return; }
        Object result = fn.apply(params);
        String body = result instanceof String ? (String) result : GSON.toJson(result);
        send(ex, 200, JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = filesDir.resolve(name).normalize();
        if (name.isEmpty() || !file.getParent().equals(filesDir) || !Files.isRegularFile(file)) {
            sendJson(ex, 404, Map.of("error", "no_such_file"));
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    // ---- actions ----

    private Map<String, String> updateDescriptor() {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("version", store.appVersion.version);
        d.put("forceupdate", store.appVersion.forceupdate);
        d.put("apkurl", BASE + "/files/roseapp-" + store.appVersion.version + ".apk");
        return d;
    }

    private User user(String loginName) {
        return store.users.stream().filter(u -> u.loginName.equals(loginName)).findFirst().orElse(null);
    }

    private Object loginResourceAddress(Map<String, String> p) {
        User u = user(p.get("loginName"));
        if (u == null || !u.password.equals(p.get("password")))
            return Map.of("error", "invalid_user", "error_desc", "用户名或密码错误！");
        if (p.containsKey("deviceToken")) u.deviceToken = p.get("deviceToken");
        School s = store.school;
        Map<String, String> j = new LinkedHashMap<>();
        j.put("schoolId", s.schoolId);
        j.put("roleId", u.roleId);
        j.put("realName", u.realName);
        j.put("headPhotoPath", u.headPhotoPath);
        j.put("userId", u.userId);
        j.put("uuid", u.uuid);
        j.put("schoolLogoPath", s.schoolLogoPath);
        j.put("isPublicPhone", u.isPublicPhone);
        j.put("phone", u.phone);
        j.put("attentionClassId", u.attentionClassId);
        j.put("attentionGroupId", u.attentionGroupId);
        j.put("ship", u.ship);
        j.put("schoolUrl", s.schoolUrl);
        j.put("classId", u.classId);
        j.put("personId", u.personId);
        j.replaceAll((k, v) -> v == null ? "" : v); // every key is mandatory for the app
        return Map.of("jsondata", List.of(j));
    }

    private Object getClassInfo(Map<String, String> p) {
        String classId = p.get("classId"), loginName = p.get("loginName");
        List<Map<String, String>> list = new ArrayList<>();
        for (SchoolClass c : store.classes) {
            if (classId != null && !classId.isEmpty() ? !c.classId.equals(classId)
                    : loginName != null && !loginName.isEmpty() && !c.members.contains(loginName)) continue;
            Map<String, String> m = new LinkedHashMap<>();
            m.put("classId", c.classId);
            m.put("className", c.className);
            m.put("classUser", String.join("#", c.members));
            m.put("classUserName", c.members.stream().map(n -> { User u = user(n); return u == null ? n : u.realName; })
                    .collect(Collectors.joining("#")));
            m.put("isClosed", c.isClosed);
            list.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jsondata", list);
        out.put("result", list);
        return out;
    }
}
