// Part of the stand-in school server (see SchoolServer.java): for tests and the start command, not the real server.
package stubserver;

import static stubserver.SchoolServer.error;
import static stubserver.SchoolServer.jsondata;
import static stubserver.SchoolServer.reply;
import static stubserver.SchoolServer.row;
import static stubserver.SchoolServer.sendError;
import static stubserver.Store.blank;
import static stubserver.Store.ids;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.Store.Group;
import stubserver.Store.PublicItem;
import stubserver.Store.SchoolClass;
import stubserver.Store.Show;
import stubserver.Store.User;

/** §2.3 dynamics ("shows") and §2.5 home page. */
class Shows {
    private static final List<String> SCHOOL_TYPES = List.of("99001", "99002"), CLASS_TYPES = List.of("99003", "99004", "99005");
    private static final String GROUP = "group";
    /** showNewMessage lights a badge for shows by others sent within this many days. */
    private static final int NEW_DAYS = 3;

    private final Store store;

    Shows(Store store) { this.store = store; }

    // ---- lists: {"jsondata":[{"pageNo","totalPage","pageSize","datas":[…]}]}, newest first ----

    Object getDisplayNoticeInfoAction(Map<String, String> p) {
        String type = p.get("showType");
        boolean ours = store.school.schoolId.equals(p.get("schoolId")) && SCHOOL_TYPES.contains(type);
        return paged(p, s -> ours && s.showType.equals(type), s -> row("showContent", s.content, "showTitle", s.title,
                "sendTime", s.sendTime, "headPhotoPath", s.headphotoPath, "senderName", s.senderName));
    }

    Object getDisplayClassNoticeInfoAction(Map<String, String> p) {
        String type = p.get("showType"), classId = p.get("classId");
        return paged(p, s -> CLASS_TYPES.contains(s.showType) && s.showType.equals(type) && s.classId.equals(classId),
                s -> row("classShowId", s.id, "showContent", s.content, "showTitle", s.title, "sender", s.sender,
                        "sendTime", s.sendTime, "headphotoPath", s.headphotoPath, "senderName", s.senderName));
    }

    Object getUserGroupShow(Map<String, String> p) {
        String groupId = p.get("groupId");
        return paged(p, s -> GROUP.equals(s.showType) && s.groupId.equals(groupId),
                s -> row("groupShowId", s.id, "showContent", s.content, "showTitle", s.title, "sender", s.sender,
                        "sendTime", s.sendTime, "headphotoPath", s.headphotoPath, "senderName", s.senderName));
    }

    private Object paged(Map<String, String> p, Predicate<Show> which, Function<Show, Map<String, String>> toRow) {
        List<Show> rows = store.shows.stream().filter(which)
                .sorted(Comparator.comparing((Show s) -> s.sendTime).thenComparing(s -> Long.parseLong(s.id)).reversed())
                .collect(Collectors.toList());
        int size = Math.max(1, intParam(p.get("pageSize"), 7)), pageNo = Math.max(1, intParam(p.get("pageNo"), 1));
        int totalPage = Math.max(1, (rows.size() + size - 1) / size);
        int from = (int) Math.min(rows.size(), (long) (pageNo - 1) * size), to = (int) Math.min(rows.size(), (long) pageNo * size);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageNo", pageNo); // ints, read with getInt
        page.put("totalPage", totalPage);
        page.put("pageSize", size);
        page.put("datas", rows.subList(from, to).stream().map(toRow).collect(Collectors.toList()));
        return jsondata(List.of(page));
    }

    private static int intParam(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    // ---- posting and deleting ----

    /** A class dynamic (99003-99005, one show per class in classIds) or a school-level one (99001/99002). */
    Object getSendMsgResourceAddress(Map<String, String> p) {
        User u = store.user(p.get("sender"));
        String type = p.getOrDefault("showType", "");
        if (u == null) return sendError("发送人不存在");
        if (SCHOOL_TYPES.contains(type)) {
            store.shows.add(newShow(type, "", "", p, u));
            return reply("success_desc", "发送成功");
        }
        if (!CLASS_TYPES.contains(type)) return sendError("动态类型不正确");
        List<String> classIds = ids(p.get("classIds"));
        if (classIds.isEmpty()) return sendError("请选择班级");
        for (String id : classIds) {
            SchoolClass c = store.schoolClass(id);
            if (c == null || !c.members.contains(u.loginName)) return sendError("不能向该班级发送动态");
        }
        classIds.forEach(id -> store.shows.add(newShow(type, id, "", p, u)));
        return reply("success_desc", "发送成功");
    }

    Object getSendGroupShow(Map<String, String> p) {
        User u = store.user(p.get("sender"));
        if (u == null) return sendError("发送人不存在");
        List<String> groupIds = ids(p.get("groupIds"));
        if (groupIds.isEmpty()) return sendError("请选择学生组");
        for (String id : groupIds) {
            Group g = store.group(id);
            if (g == null || !g.members.contains(u.loginName)) return sendError("不能向该学生组发送动态");
        }
        groupIds.forEach(id -> store.shows.add(newShow(GROUP, "", id, p, u)));
        return reply("success_desc", "发送成功");
    }

    private Show newShow(String type, String classId, String groupId, Map<String, String> p, User u) {
        Show s = new Show();
        s.id = store.nextId();
        s.showType = type;
        s.classId = classId;
        s.groupId = groupId;
        s.title = p.getOrDefault("showTitle", ""); // stored as sent: the app gives a blank title the date
        s.content = p.getOrDefault("showContent", ""); // and a post without a picture the trailing separator
        s.sender = u.loginName;
        s.senderName = blank(p.get("senderName")) ? u.realName : p.get("senderName");
        s.headphotoPath = u.headPhotoPath;
        s.sendTime = Store.now();
        return s;
    }

    /** messageId = classShowId/groupShowId; messageType = its showType, or "studentGroup" for group shows. */
    Object deleteMessage(Map<String, String> p) {
        String type = "studentGroup".equals(p.get("messageType")) ? GROUP : p.get("messageType");
        Show s = store.shows.stream().filter(x -> x.id.equals(p.get("messageId"))).findFirst().orElse(null);
        String by = p.getOrDefault("loginName", p.get("sender")); // the app sends neither; checked when present
        if (s == null || !s.showType.equals(type) || !blank(by) && !by.equals(s.sender)) return error("delete_error");
        store.shows.remove(s);
        return reply("success_desc", "删除成功");
    }

    // ---- §2.5 home page ----

    /** Badges: showTypes (and 10000 for groups) with shows by others, visible to the user, from the last NEW_DAYS days. */
    Object showNewMessage(Map<String, String> p) {
        if (!store.school.schoolId.equals(p.get("schoolId"))) return jsondata(List.of());
        String me = p.getOrDefault("loginName", "");
        String since = LocalDateTime.now().minusDays(NEW_DAYS).format(Store.TIME);
        List<String> myClasses = store.classesOf(me).stream().map(c -> c.classId).collect(Collectors.toList());
        List<String> myGroups = store.groupsOf(me).stream().map(g -> g.groupId).collect(Collectors.toList());
        TreeSet<String> ids = new TreeSet<>();
        for (Show s : store.shows) {
            if (s.sendTime.compareTo(since) < 0 || s.sender.equals(me)) continue;
            if (SCHOOL_TYPES.contains(s.showType)) ids.add(s.showType);
            else if (CLASS_TYPES.contains(s.showType) && myClasses.contains(s.classId)) ids.add(s.showType);
            else if (GROUP.equals(s.showType) && myGroups.contains(s.groupId)) ids.add("10000");
        }
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("datas", ids.stream().map(id -> row("showId", id)).collect(Collectors.toList()));
        first.put("school", row("image", store.school.schoolLogoPath));
        return jsondata(List.of(first));
    }

    Object getCustomizedModelMessage(Map<String, String> p) {
        return jsondata(store.customizedModules.stream().filter(m -> m.schoolId.equals(p.get("schoolId"))).collect(Collectors.toList()));
    }

    Object getAdByCategory(Map<String, String> p) {
        return jsondata(store.ads.stream().filter(a -> a.category.equals(p.get("category")) && "1".equals(a.is_used))
                .map(a -> row("idx", a.idx, "title", a.title, "image", a.image, "url", a.url, "is_open", a.is_open, "is_used", a.is_used))
                .collect(Collectors.toList()));
    }

    Object getPopTopPublicModule(Map<String, String> p) { return items(store.publicModules, true, false); }

    Object getAllPublicModule(Map<String, String> p) { return items(store.publicModules, false, false); }

    Object getPopTopPublicService(Map<String, String> p) { return items(store.publicServices, true, false); }

    Object getAllPublicService(Map<String, String> p) { return items(store.publicServices, false, true); }

    private static Object items(List<PublicItem> all, boolean popTopOnly, boolean withCategory) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (PublicItem i : all) {
            if (!"1".equals(i.is_used) || popTopOnly && !"1".equals(i.is_pop_top)) continue;
            Map<String, String> r = row("idx", i.idx, "title", i.title, "image", i.image, "url", i.url, "is_pop_top", i.is_pop_top, "is_used", i.is_used);
            if (withCategory) r.put("category", i.category == null ? "" : i.category);
            rows.add(r);
        }
        return jsondata(rows);
    }
}
