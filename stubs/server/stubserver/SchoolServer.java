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
    static class Group { String groupId, groupName; List<String> members = new ArrayList<>(); }
    static class Relationship { String shipId, shipName; }
    static class AppVersion { String version, forceupdate; }
    static class Store {
        School school; List<User> users = new ArrayList<>(); List<SchoolClass> classes = new ArrayList<>();
        List<Group> groups = new ArrayList<>(); List<Relationship> relationships = new ArrayList<>(); AppVersion appVersion;
    }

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
        actions.put("getModifyPasswordAddress", this::getModifyPasswordAddress);
        actions.put("getUploadHeadPhotoAddress", this::getUploadHeadPhotoAddress);
        actions.put("updataPhoneNumber", this::updataPhoneNumber);
        actions.put("getRelationShip", this::getRelationShip);
        actions.put("updateRelationShip", this::updateRelationShip);
        actions.put("getUserGroupList", this::getUserGroupList);
        actions.put("updateAttentClass", this::updateAttentClass);
        actions.put("updateAttentGroup", this::updateAttentGroup);
        actions.put("closeInteraction", this::closeInteraction);
        actions.put("getChangeUserResourceAddress", this::getChangeUserResourceAddress);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
    }

    public static SchoolServer start() {
        try {
            SchoolServer s = new SchoolServer();
            System.setProperty("oss.dir", s.filesDir.toString()); // the object-storage stand-in writes uploads here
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
        if (name.contains("@!")) name = name.substring(0, name.indexOf("@!")); // image style (key@!64 etc.) -> the object itself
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

    /** {"jsondata":[row]} where row is built from key/value pairs; null values become "". */
    private static Map<String, Object> reply(String... kv) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) row.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return Map.of("jsondata", List.of(row));
    }

    private static Map<String, String> error(String marker) { return Map.of("error", marker); }

    private Object getModifyPasswordAddress(Map<String, String> p) {
        User u = user(p.get("loginName"));
        String newPassword = p.get("newPassword");
        if (u == null || newPassword == null || newPassword.isEmpty())
            return Map.of("error", "edit_password_error", "error_desc", "修改密码失败！");
        if (!u.password.equals(p.get("oldPassword"))) return Map.of("error", "invalid_old_password", "error_desc", "原密码错误！");
        u.password = newPassword;
        return reply("success_desc", "修改成功");
    }

    private Object getUploadHeadPhotoAddress(Map<String, String> p) {
        User u = user(p.get("loginName"));
        if (u == null) return error("upload_error");
        u.headPhotoPath = p.getOrDefault("avatarPath", "");
        return reply("headPhotoPath", u.headPhotoPath);
    }

    private Object updataPhoneNumber(Map<String, String> p) {
        User u = user(p.get("loginName"));
        if (u == null) return error("update_error");
        u.phone = p.getOrDefault("phone", "");
        u.isPublicPhone = p.getOrDefault("isPublicStatus", "0");
        return reply("phone", u.phone, "isPublicPhone", u.isPublicPhone);
    }

    private Object getRelationShip(Map<String, String> p) {
        return Map.of("jsondata", store.relationships);
    }

    private Object updateRelationShip(Map<String, String> p) {
        User u = user(p.get("loginName"));
        Relationship r = store.relationships.stream().filter(x -> x.shipId.equals(p.get("shipId"))).findFirst().orElse(null);
        if (u == null || r == null) return error("update_error");
        int de = u.realName.lastIndexOf('的'); // a parent's realName is 学生名的关系
        u.ship = r.shipId;
        u.realName = (de < 0 ? u.realName : u.realName.substring(0, de)) + "的" + r.shipName;
        return reply("ship", u.ship, "realName", u.realName);
    }

    private Object getUserGroupList(Map<String, String> p) {
        String groupId = p.get("groupId"), loginName = p.get("loginName");
        List<Map<String, String>> list = new ArrayList<>();
        for (Group g : store.groups) {
            if (groupId != null && !groupId.isEmpty() ? !g.groupId.equals(groupId)
                    : loginName != null && !loginName.isEmpty() && !g.members.contains(loginName)) continue;
            Map<String, String> m = new LinkedHashMap<>();
            m.put("groupId", g.groupId);
            m.put("groupName", g.groupName);
            m.put("groupUser", String.join("#", g.members));
            list.add(m);
        }
        return Map.of("jsondata", list);
    }

    private Object updateAttentClass(Map<String, String> p) {
        User u = user(p.get("loginName"));
        String classId = p.get("classId");
        if (u == null || store.classes.stream().noneMatch(c -> c.classId.equals(classId) && c.members.contains(u.loginName)))
            return error("update_error");
        u.attentionClassId = classId;
        return reply("classId", classId);
    }

    private Object updateAttentGroup(Map<String, String> p) {
        User u = user(p.get("loginName"));
        String groupId = p.get("groupId");
        if (u == null || store.groups.stream().noneMatch(g -> g.groupId.equals(groupId) && g.members.contains(u.loginName)))
            return error("update_error");
        u.attentionGroupId = groupId;
        return reply("groupId", groupId);
    }

    private Object closeInteraction(Map<String, String> p) {
        String[] ids = p.getOrDefault("classIds", "").split("#", -1), flags = p.getOrDefault("isClosedStatus", "").split("#", -1);
        List<SchoolClass> targets = new ArrayList<>();
        for (String id : ids) {
            SchoolClass c = store.classes.stream().filter(x -> x.classId.equals(id)).findFirst().orElse(null);
            if (c == null) return error("update_error"); // validate all before changing any
            targets.add(c);
        }
        for (int i = 0; i < targets.size(); i++) targets.get(i).isClosed = i < flags.length && "1".equals(flags[i]) ? "1" : "0";
        return reply("success_desc", "操作成功");
    }

    private Object getChangeUserResourceAddress(Map<String, String> p) {
        User u = user(p.get("loginName"));
        if (u == null) return error("change_user_error");
        u.deviceToken = null;
        return reply("loginName", u.loginName);
    }
}
