// Stand-in school server for tests only, NOT the real server. Start: java -cp <classes>:gson-2.10.1.jar stubserver.SchoolServer
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.Store.Group;
import stubserver.Store.Relationship;
import stubserver.Store.School;
import stubserver.Store.SchoolClass;
import stubserver.Store.User;

public class SchoolServer {
    public static final int PORT = 18080;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    private static final String JSON = "application/json; charset=UTF-8";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Store store; // in-memory data, see Store and seed.json
    private final Cards cards;
    private final Path filesDir;
    private final HttpServer http;
    private final Map<String, Function<Map<String, String>, Object>> actions = new LinkedHashMap<>();
    /** Actions that answer a GET (the app's WebView) with an HTML page instead of JSON. */
    private final Map<String, Function<Map<String, String>, String>> pages = new LinkedHashMap<>();

    private SchoolServer() throws IOException {
        store = Store.load();
        filesDir = Files.createTempDirectory("stubserver-files");
        writeUpdatePackage(store.appVersion.version);
        for (String name : store.seededImages()) Files.write(filesDir.resolve(name), placeholderPng(name));
        Shows shows = new Shows(store);
        Notices notices = new Notices(store);
        Photos photos = new Photos(store);
        cards = new Cards(store);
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
        actions.put("getServiceIpBySchoolId", this::getServiceIpBySchoolId);
        // §2.2 classes, groups, contacts
        actions.put("getUserClassList", this::getUserClassList);
        actions.put("getClassContactsList", this::getClassContactsList);
        actions.put("getGroupContactsList", this::getGroupContactsList);
        actions.put("getContactsDetails", this::getContactsDetails);
        actions.put("getNoticeGroupInfo", this::getNoticeGroupInfo);
        // §2.3 dynamics, §2.5 home page
        actions.put("getDisplayNoticeInfoAction", shows::getDisplayNoticeInfoAction);
        actions.put("getDisplayClassNoticeInfoAction", shows::getDisplayClassNoticeInfoAction);
        actions.put("getUserGroupShow", shows::getUserGroupShow);
        actions.put("getSendMsgResourceAddress", shows::getSendMsgResourceAddress);
        actions.put("getSendGroupShow", shows::getSendGroupShow);
        actions.put("deleteMessage", shows::deleteMessage);
        actions.put("showNewMessage", shows::showNewMessage);
        actions.put("getCustomizedModelMessage", shows::getCustomizedModelMessage);
        actions.put("getAdByCategory", shows::getAdByCategory);
        actions.put("getPopTopPublicModule", shows::getPopTopPublicModule);
        actions.put("getAllPublicModule", shows::getAllPublicModule);
        actions.put("getPopTopPublicService", shows::getPopTopPublicService);
        actions.put("getAllPublicService", shows::getAllPublicService);
        // §2.4 notices and replies, §2.6 class circle and group interaction
        actions.put("getSendNoticeResourceAddress", notices::getSendNoticeResourceAddress);
        actions.put("replyNotice", notices::replyNotice);
        actions.put("getReplyNoticeList", notices::getReplyNoticeList);
        actions.put("getNotReadTotalNum", notices::getNotReadTotalNum);
        actions.put("getReadNameList", notices::getReadNameList);
        actions.put("getNoReadNameList", notices::getNoReadNameList);
        actions.put("getReadRateTotalNumberAction", notices::getReadRateTotalNumberAction);
        actions.put("getNotReadPeopleNameAction", notices::getNotReadPeopleNameAction);
        actions.put("updateReadStatusAction", notices::updateReadStatusAction);
        actions.put("updateNoticeReadStatus", notices::updateReadStatusAction);
        actions.put("sendClassCircleMsgAction", notices::sendClassCircleMsgAction);
        actions.put("sendGroupInterActionMsgAction", notices::sendGroupInterActionMsgAction);
        // §2.7 class photos
        actions.put("getClassPhoto", photos::getClassPhoto);
        actions.put("getUploadOrDownloadPhotoAction", photos::getUploadOrDownloadPhotoAction);
        actions.put("uploadPhoto", photos::uploadPhoto);
        actions.put("updateDownloadPhotoAction", photos::updateDownloadPhotoAction);
        actions.put("deleteClassPhotoByPath", photos::deleteClassPhotoByPath);
        // §2.8 green-bean card
        actions.put("getSwipingCardRecordAction", cards::getSwipingCardRecordAction);
        actions.put("getNearMonthSwipeAction", cards::getNearMonthSwipeAction);
        actions.put("lastMonthSwipeCard", cards::lastMonthSwipeCard);
        actions.put("getGreenBeanSwingRecode", cards::getGreenBeanSwingRecode);
        pages.put("getGreenBeanSwingRecode", cards::swipePage);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
    }

    public static SchoolServer start() {
        try {
            SchoolServer s = new SchoolServer();
            System.setProperty("oss.dir", s.filesDir.toString()); // the object-storage stand-in writes uploads here
            s.http.start();
            s.store.pushes = new PushServer(); // the push endpoint on R.string.pushServerPort
            return s;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void stop() {
        http.stop(0);
        store.pushes.stop();
        try (Stream<Path> files = Files.walk(filesDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in school server on " + BASE + ", push endpoint on 127.0.0.1:" + PushServer.PORT);
        Thread.currentThread().join();
    }

    public Path filesDir() { return filesDir; }

    /** Push payloads (JSON text, shaped like server_api.md §5) queued for this user; taking them empties the queue. */
    public List<String> pendingPushes(String loginName) {
        synchronized (store) { return store.takePushes(loginName); }
    }

    /** Every frame the push clients sent to the push endpoint, in order (MINA text or JSON text). */
    public List<String> pushFrames() { return store.pushes.received; }

    /** Drops every push connection, as a network failure would (the clients reconnect). */
    public void dropPushConnections() { store.pushes.dropAll(); }

    /** A card reader reports a swipe of this pupil now; the pupil's parents get a swipe push. */
    public void recordSwipe(String personId) {
        synchronized (store) { cards.recordSwipe(personId); }
    }

    /** Drops every stored swipe record (a day without any swipes). */
    public void clearSwipes() {
        synchronized (store) { store.swipes.clear(); }
    }

    public void setAppVersion(String version, String forceupdate) {
        synchronized (store) {
            store.appVersion.version = version;
            store.appVersion.forceupdate = forceupdate;
            writeUpdatePackage(version);
        }
    }

    /** Adds a user who cannot log in, with this display name and phone, as a member of the class or group with this id. */
    public void addMember(String classOrGroupId, String realName, String isPublicPhone, String phone) {
        synchronized (store) {
            User u = new User();
            u.loginName = "member" + (store.users.size() + 1);
            u.realName = realName;
            u.isPublicPhone = isPublicPhone;
            u.phone = phone;
            u.headPhotoPath = "";
            store.users.add(u);
            SchoolClass c = store.schoolClass(classOrGroupId);
            (c != null ? c.members : store.group(classOrGroupId).members).add(u.loginName);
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

    /** A small solid-colour PNG standing in for a seeded picture (colour derived from the name). */
    private static byte[] placeholderPng(String name) throws IOException {
        int size = 48, rgb = name.hashCode() & 0xFFFFFF;
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), zipped = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8 & 0xFF); raw.write(rgb & 0xFF); }
        }
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) { z.write(raw.toByteArray()); }
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        pngChunk(png, "IDAT", zipped.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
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
                else serveFile(ex, path.substring(1)); // a stored file by its key at the root too (host + fileRelativePath)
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
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) params.putAll(parseMultipart(body, type));
        else params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        String action = query.keySet().stream().filter(k -> k.startsWith("do") && k.length() > 2).findFirst()
                .map(k -> Character.toLowerCase(k.charAt(2)) + k.substring(3)).orElse(null);
        if ("GET".equals(ex.getRequestMethod()) && pages.containsKey(action)) {
            send(ex, 200, "text/html; charset=UTF-8", pages.get(action).apply(params).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Function<Map<String, String>, Object> fn = action == null ? null : actions.get(action);
        if (fn == null) { sendJson(ex, 404, Map.of("error", "unknown_action", "action", String.valueOf(action))); return; }
        Object result = fn.apply(params);
        String json = result instanceof String ? (String) result : GSON.toJson(result);
        send(ex, 200, JSON, json.getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        if (name.contains("@!")) name = name.substring(0, name.indexOf("@!")); // image style (key@!64 etc.) -> the object itself
        name = name.replaceFirst("^/+", ""); // base ending in "/" + path starting with "/"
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

    /**
     * multipart/form-data as httpmime sends it: text parts are US-ASCII; a part with a filename is a
     * file, saved under a new key in the files folder, and the key becomes the parameter value.
     */
    private Map<String, String> parseMultipart(byte[] body, String contentType) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) return out;
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String part : all.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd), value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("\\bfilename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                String ext = file.group(1).contains(".") ? file.group(1).substring(file.group(1).lastIndexOf('.')) : ".jpg";
                String key = UUID.randomUUID().toString().replace("-", "") + ext.replaceAll("[^.A-Za-z0-9]", "");
                Files.write(filesDir.resolve(key), bytes);
                out.put(name.group(1), key);
            } else {
                out.put(name.group(1), new String(bytes, StandardCharsets.US_ASCII));
            }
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

    private User user(String loginName) { return store.user(loginName); }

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

    /** A JSON row built from key/value pairs; null values become "". */
    static Map<String, String> row(String... kv) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) row.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return row;
    }

    /** {"jsondata":[row]} where row is built from key/value pairs; null values become "". */
    static Map<String, Object> reply(String... kv) { return jsondata(List.of(row(kv))); }

    static Map<String, Object> jsondata(List<?> rows) { return Map.of("jsondata", rows); }

    /** The same array under both envelopes (§0, §7.2). */
    static Map<String, Object> both(List<?> rows) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jsondata", rows);
        out.put("result", rows);
        return out;
    }

    static Map<String, String> error(String marker) { return Map.of("error", marker); }

    /** A send failure: the app finds "send_error" and toasts the value of that key. */
    static Map<String, String> sendError(String desc) { return row("error", "send_error", "send_error", desc); }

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

    private Object getServiceIpBySchoolId(Map<String, String> p) {
        School s = store.school;
        if (!s.schoolId.equals(p.get("schoolId"))) return jsondata(List.of());
        return reply("serviceIp", s.serviceIp, "isNewSeparators", s.isNewSeparators);
    }

    // ---- §2.2 classes, groups, contacts ----

    /** The interaction class list (literal doGetUserClassList): the user's classes with members and isClosed. */
    private Object getUserClassList(Map<String, String> p) {
        return jsondata(store.classesOf(p.get("loginName")).stream()
                .map(c -> row("classId", c.classId, "className", c.className, "classUser", String.join("#", c.members), "isClosed", c.isClosed))
                .collect(Collectors.toList()));
    }

    private Object getClassContactsList(Map<String, String> p) {
        return jsondata(store.classesOf(p.get("loginName")).stream()
                .map(c -> row("className", c.className, "classId", c.classId, "publicNum", publicNum(c.members), "totalNum", String.valueOf(c.members.size())))
                .collect(Collectors.toList()));
    }

    private Object getGroupContactsList(Map<String, String> p) {
        return jsondata(store.groupsOf(p.get("loginName")).stream()
                .map(g -> row("groupId", g.groupId, "groupName", g.groupName, "publicNum", publicNum(g.members), "totalNum", String.valueOf(g.members.size())))
                .collect(Collectors.toList()));
    }

    private String publicNum(List<String> members) {
        return String.valueOf(members.stream().map(store::user).filter(u -> u != null && "1".equals(u.isPublicPhone)).count());
    }

    /** Members of a class (funcType 1) or group (funcType 2); a phone number is only given out when it is public. */
    private Object getContactsDetails(Map<String, String> p) {
        String id = p.get("groupOrClassId");
        SchoolClass c = "1".equals(p.get("funcType")) ? store.schoolClass(id) : null;
        Group g = "2".equals(p.get("funcType")) ? store.group(id) : null;
        List<String> members = c != null ? c.members : g != null ? g.members : List.of();
        return jsondata(members.stream().map(store::user).filter(u -> u != null)
                .map(u -> row("headPhotoPath", u.headPhotoPath, "isPublicPhone", u.isPublicPhone,
                        "phone", "1".equals(u.isPublicPhone) ? u.phone : "", "realName", u.realName))
                .collect(Collectors.toList()));
    }

    private Object getNoticeGroupInfo(Map<String, String> p) {
        return jsondata(store.groupsOf(p.get("loginName")).stream()
                .map(g -> row("groupId", g.groupId, "groupName", g.groupName,
                        "groupUserName", g.members.stream().map(store::realName).collect(Collectors.joining("#")),
                        "groupUser", String.join("#", g.members), "groupType", g.groupType))
                .collect(Collectors.toList()));
    }
}
