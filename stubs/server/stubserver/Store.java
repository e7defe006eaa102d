// Part of the stand-in school server (see SchoolServer.java): for tests and the start command, not the real server.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/** In-memory store, loaded from seed.json. SchoolServer holds its lock while any action runs. */
class Store {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static class School { String schoolId, schoolName, schoolUrl, schoolLogoPath, serviceIp, isNewSeparators; }
    static class User {
        String loginName, password, roleId, realName, headPhotoPath, userId, uuid, isPublicPhone, phone,
                attentionClassId, attentionGroupId, ship, classId, personId, deviceToken;
    }
    static class SchoolClass { String classId, className, isClosed; List<String> members = new ArrayList<>(); }
    static class Group { String groupId, groupName, groupType = "1"; List<String> members = new ArrayList<>(); }
    static class Relationship { String shipId, shipName; }
    static class AppVersion { String version, forceupdate; }
    /** A pupil; a parent user's personId is the personId of the child. */
    static class Student { String personId, studentName, classId; }
    /** One card swipe; seeded with daysAgo, turned into a date relative to today at load. */
    static class Swipe { String personId, date, time; int daysAgo; }
    /** A dynamic: showType 99001/99002 (school), 99003-99005 (classId), or "group" (groupId). */
    static class Show { String id, showType, classId, groupId, title, content, sender, senderName, headphotoPath, sendTime; }
    static class Ad { String idx, title, image, url, is_open, is_used, category; }
    /** A public module or public service tile (services carry a category). */
    static class PublicItem { String idx, title, image, url, is_pop_top, is_used, category; }
    static class Module { String moduleId, schoolId, moduleType, accessLevel, isUsed, uuid, moduleName, icon; }
    static class Photo { String path, classId, uploader, uploadTime, fileStyle = "1"; List<String> downloadedBy = new ArrayList<>(); }
    static class Notice {
        String code, title, content, sender, senderName, headphotoPath, sendTime, isSendWithSms;
        List<String> classIds = new ArrayList<>(), groupIds = new ArrayList<>(), recipients = new ArrayList<>(), readers = new ArrayList<>();
        List<Reply> replies = new ArrayList<>();
    }
    static class Reply { String replyPeople, replyPeopleName, headphotoPath, replyContent, replyDate, toPeople, toName; }
    /** A class-circle (targetId = classId) or group-interaction (targetId = groupId) message. */
    static class Chat { String code, kind, targetId, msgType, msgContent, sender, sendTime; List<String> receivers = new ArrayList<>(); }

    School school; AppVersion appVersion;
    List<User> users = new ArrayList<>(); List<SchoolClass> classes = new ArrayList<>(); List<Group> groups = new ArrayList<>();
    List<Relationship> relationships = new ArrayList<>(); List<Student> students = new ArrayList<>(); List<Swipe> swipes = new ArrayList<>();
    List<Show> shows = new ArrayList<>(); List<Ad> ads = new ArrayList<>(); List<PublicItem> publicModules = new ArrayList<>(),
            publicServices = new ArrayList<>(); List<Module> customizedModules = new ArrayList<>(); List<Photo> photos = new ArrayList<>();
    // Runtime only.
    transient List<Notice> notices = new ArrayList<>();
    transient List<Chat> chats = new ArrayList<>();
    transient Map<String, List<String>> outbox = new LinkedHashMap<>();
    transient long seq = 100000;
    transient PushServer pushes; // the push endpoint, when running

    static Store load() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in == null) throw new IOException("classpath resource /stubserver/seed.json not found");
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Store s = SchoolServer.GSON.fromJson(r, Store.class);
                s.swipes.forEach(w -> w.date = LocalDate.now().minusDays(w.daysAgo).toString());
                return s;
            }
        }
    }

    String nextId() { return String.valueOf(++seq); }

    static String now() { return LocalDateTime.now().format(TIME); }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    /** Ids joined by '#', '┋' or ','; blanks dropped, order kept, no duplicates. */
    static List<String> ids(String joined) {
        if (joined == null) return List.of();
        return Arrays.stream(joined.split("[#┋,]")).map(String::trim).filter(s -> !s.isEmpty()).distinct().collect(Collectors.toList());
    }

    User user(String loginName) { return users.stream().filter(u -> u.loginName.equals(loginName)).findFirst().orElse(null); }

    String realName(String loginName) { User u = user(loginName); return u == null ? loginName : u.realName; }

    SchoolClass schoolClass(String id) { return classes.stream().filter(c -> c.classId.equals(id)).findFirst().orElse(null); }

    Group group(String id) { return groups.stream().filter(g -> g.groupId.equals(id)).findFirst().orElse(null); }

    List<SchoolClass> classesOf(String loginName) {
        return classes.stream().filter(c -> c.members.contains(loginName)).collect(Collectors.toList());
    }

    List<Group> groupsOf(String loginName) {
        return groups.stream().filter(g -> g.members.contains(loginName)).collect(Collectors.toList());
    }

    Notice notice(String code) { return notices.stream().filter(n -> n.code.equals(code)).findFirst().orElse(null); }

    Student student(String personId) { return students.stream().filter(s -> s.personId.equals(personId)).findFirst().orElse(null); }

    /** The pupils a user may see: a parent's own child, otherwise the pupils of the user's classes. */
    List<Student> studentsOf(User u) {
        if (u == null) return List.of();
        if ("7".equals(u.roleId)) return students.stream().filter(s -> s.personId.equals(u.personId)).collect(Collectors.toList());
        List<String> mine = classesOf(u.loginName).stream().map(c -> c.classId).collect(Collectors.toList());
        return students.stream().filter(s -> mine.contains(s.classId)).collect(Collectors.toList());
    }

    /** Queues a push payload (a flat JSON object as the Getui receiver reads it) for one user and sends it on the push endpoint. */
    void push(String loginName, Map<String, String> payload) {
        outbox.computeIfAbsent(loginName, k -> new ArrayList<>()).add(SchoolServer.GSON.toJson(payload));
        if (pushes != null) pushes.deliver(loginName, payload);
    }

    List<String> takePushes(String loginName) {
        List<String> out = outbox.remove(loginName);
        return out == null ? new ArrayList<>() : out;
    }

    /** File names of the seeded pictures, so the server can place stand-in images under /files/. */
    List<String> seededImages() {
        List<String> names = new ArrayList<>();
        names.add(school.schoolLogoPath);
        ads.forEach(a -> names.add(a.image));
        publicModules.forEach(m -> names.add(m.image));
        publicServices.forEach(m -> names.add(m.image));
        customizedModules.forEach(m -> names.add(m.icon));
        photos.forEach(p -> names.add(p.path));
        for (Show s : shows) {
            int sep = Math.max(s.content.lastIndexOf('#'), s.content.lastIndexOf('┋'));
            names.add(sep < 0 ? null : s.content.substring(sep + 1));
        }
        return names.stream().filter(Objects::nonNull).filter(n -> !n.isEmpty() && !n.contains("/")).distinct().collect(Collectors.toList());
    }
}
