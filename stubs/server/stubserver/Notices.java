// Part of the stand-in school server (see SchoolServer.java): for tests and the start command, not the real server.
package stubserver;

import static stubserver.SchoolServer.jsondata;
import static stubserver.SchoolServer.reply;
import static stubserver.SchoolServer.row;
import static stubserver.SchoolServer.sendError;
import static stubserver.Store.blank;
import static stubserver.Store.ids;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import stubserver.Store.Chat;
import stubserver.Store.Group;
import stubserver.Store.Notice;
import stubserver.Store.Reply;
import stubserver.Store.SchoolClass;
import stubserver.Store.User;

/** Notices (sending, replies, read counts: §2.4) and class-circle / group-interaction messages (§2.6). */
class Notices {
    private static final List<String> CHAT_TYPES = List.of("0", "1", "2"); // text, image, voice

    private final Store store;

    Notices(Store store) { this.store = store; }

    // ---- sending and replying ----

    /**
     * Recipients: the listed classUsers/groupUsers ("loginName_id;…", each checked against that class or group),
     * or else every member of classIds/groupIds, or everyone when neither is given (a school notice); never the sender.
     * Each recipient gets a "通知" push (§5).
     */
    Object getSendNoticeResourceAddress(Map<String, String> p) {
        User u = store.user(p.get("sender"));
        if (u == null) return sendError("发送人不存在");
        List<String> classIds = ids(p.get("classIds")), groupIds = ids(p.get("groupIds"));
        if (classIds.stream().anyMatch(id -> store.schoolClass(id) == null) || groupIds.stream().anyMatch(id -> store.group(id) == null))
            return sendError("班级或群组不存在");
        Set<String> to = new LinkedHashSet<>();
        if (classIds.isEmpty() && groupIds.isEmpty()) store.users.forEach(x -> to.add(x.loginName)); // a school notice
        to.addAll(recipients(p.get("classUsers"), classIds, id -> { SchoolClass c = store.schoolClass(id); return c == null ? null : c.members; }));
        to.addAll(recipients(p.get("groupUsers"), groupIds, id -> { Group g = store.group(id); return g == null ? null : g.members; }));
        to.remove(u.loginName);
        if (to.isEmpty()) return sendError("请选择通知接收人");

        Notice n = new Notice();
        n.code = store.nextId();
        n.title = p.getOrDefault("title", "");
        n.content = p.getOrDefault("content", "");
        n.sender = u.loginName;
        n.senderName = blank(p.get("senderName")) ? u.realName : p.get("senderName");
        n.headphotoPath = u.headPhotoPath;
        n.sendTime = Store.now();
        n.isSendWithSms = "1".equals(p.get("isSendWithSms")) ? "1" : "0";
        n.classIds.addAll(classIds);
        n.groupIds.addAll(groupIds);
        n.recipients.addAll(to);
        store.notices.add(n);
        // Getui "通知": the app stores `sender` as the sender's display name and `senderName` as the sender id (loginName).
        for (String r : n.recipients)
            store.push(r, row("objectName", "通知", "id", n.code, "type", "1", "content", n.content, "code", n.code,
                    "sender", n.senderName, "sendTime", n.sendTime, "title", n.title, "receiver", r,
                    "headphotoPath", n.headphotoPath, "senderName", n.sender));
        Map<String, String> ok = row("success_desc", "发送成功", "code", n.code);
        if ("1".equals(n.isSendWithSms)) ok.put("sms", "noShortMessageServer"); // this stand-in has no SMS gateway
        return jsondata(List.of(ok));
    }

    private static List<String> recipients(String listed, List<String> ids, Function<String, List<String>> membersOf) {
        List<String> out = new ArrayList<>();
        if (blank(listed)) {
            ids.forEach(id -> out.addAll(membersOf.apply(id)));
            return out;
        }
        for (String entry : listed.split(";")) {
            int cut = entry.trim().lastIndexOf('_');
            if (cut <= 0) continue;
            String login = entry.trim().substring(0, cut), id = entry.trim().substring(cut + 1);
            List<String> members = membersOf.apply(id);
            if (members != null && members.contains(login)) out.add(login);
        }
        return out;
    }

    /** A reply from the sender or a recipient; "通知回复" goes to toPeople, or to all recipients when the sender replies to everyone. */
    Object replyNotice(Map<String, String> p) {
        Notice n = store.notice(p.get("messageId"));
        String who = p.getOrDefault("replyPeople", "");
        if (n == null || !who.equals(n.sender) && !n.recipients.contains(who) || blank(p.get("replyContent")))
            return sendError("回复失败");
        User u = store.user(who);
        Reply r = new Reply();
        r.replyPeople = who;
        r.replyPeopleName = blank(p.get("replyPeopleName")) ? store.realName(who) : p.get("replyPeopleName");
        r.headphotoPath = p.containsKey("headphotoPath") ? p.get("headphotoPath") : u == null ? "" : u.headPhotoPath;
        r.replyContent = p.get("replyContent");
        r.replyDate = blank(p.get("replyDate")) ? Store.now() : p.get("replyDate");
        r.toPeople = p.getOrDefault("toPeople", "");
        r.toName = p.getOrDefault("toName", "");
        n.replies.add(r);
        List<String> notify = !blank(r.toPeople) ? List.of(r.toPeople) : who.equals(n.sender) ? n.recipients : List.of(n.sender);
        notify.stream().filter(x -> !x.equals(who)).forEach(x -> store.push(x, row("objectName", "通知回复", "code", n.code)));
        return reply("success_desc", "回复成功");
    }

    /** loginName "" = the sender is looking (all replies); otherwise replies to everyone, to that user, or by that user. */
    Object getReplyNoticeList(Map<String, String> p) {
        Notice n = store.notice(p.get("messageId"));
        if (n == null) return jsondata(List.of());
        String viewer = p.getOrDefault("loginName", "");
        List<Map<String, String>> rows = n.replies.stream()
                .filter(r -> blank(viewer) || blank(r.toPeople) || viewer.equals(r.toPeople) || viewer.equals(r.replyPeople))
                .map(r -> row("headphotoPath", r.headphotoPath, "replyContent", r.replyContent, "replyDate", r.replyDate,
                        "replyPeopleName", r.replyPeopleName, "replyPeople", r.replyPeople, "toPeople", r.toPeople, "toName", r.toName))
                .collect(Collectors.toList());
        return jsondata(List.of(Map.of("datas", rows)));
    }

    // ---- read status ----

    Object getNotReadTotalNum(Map<String, String> p) {
        Notice n = store.notice(p.get("messageId"));
        if (n == null) return jsondata(List.of());
        return jsondata(List.of(Map.of("datas", List.of(row("readNum", String.valueOf(n.readers.size()), "totalNum", String.valueOf(n.recipients.size()))))));
    }

    Object getReadNameList(Map<String, String> p) {
        Notice n = store.notice(p.get("messageId"));
        return n == null ? jsondata(List.of()) : reply("name", names(n.readers));
    }

    Object getNoReadNameList(Map<String, String> p) {
        Notice n = store.notice(p.get("messageId"));
        return n == null ? jsondata(List.of()) : reply("name", names(unread(n)));
    }

    Object getReadRateTotalNumberAction(Map<String, String> p) {
        Notice n = store.notice(p.get("messageId"));
        return n == null ? row("readNumber", "0", "totalNumber", "0")
                : row("readNumber", String.valueOf(n.readers.size()), "totalNumber", String.valueOf(n.recipients.size()));
    }

    Object getNotReadPeopleNameAction(Map<String, String> p) {
        Notice n = store.notice(p.get("messageId"));
        return row("result", n == null ? "" : names(unread(n)));
    }

    /** A recipient has read the notice: {"result":"1"}; anything else {"result":"0"}. */
    Object updateReadStatusAction(Map<String, String> p) {
        Notice n = store.notice(p.get("messageId"));
        String who = p.get("loginName");
        if (n == null || !n.recipients.contains(who)) return row("result", "0");
        if (!n.readers.contains(who)) n.readers.add(who);
        return row("result", "1");
    }

    private static List<String> unread(Notice n) {
        return n.recipients.stream().filter(r -> !n.readers.contains(r)).collect(Collectors.toList());
    }

    private String names(List<String> logins) { return logins.stream().map(store::realName).collect(Collectors.joining(",")); }

    // ---- §2.6 class circle and group interaction ----

    /** Needs an open class (isClosed "1") the sender belongs to; pushes "班级圈" to the receivers but not the sender. */
    Object sendClassCircleMsgAction(Map<String, String> p) {
        SchoolClass c = store.schoolClass(p.get("classId"));
        User u = store.user(p.get("sender"));
        if (c == null || u == null || !c.members.contains(u.loginName) || !"1".equals(c.isClosed) || !valid(p)) return chatResult("send_error");
        Chat m = chat("class", c.classId, c.members, p, u);
        m.receivers.forEach(r -> store.push(r, row("objectName", "班级圈", "schoolId", store.school.schoolId, "classId", c.classId,
                "msgType", m.msgType, "msgContent", m.msgContent, "sendRealName", u.realName, "headPhotoPath", u.headPhotoPath,
                "sendOrReceive", u.loginName, "code", m.code, "sendTime", m.sendTime)));
        return chatResult("send_success");
    }

    /** Needs a group the sender belongs to; pushes "组互动" (typeName/content, §5) to the receivers but not the sender. */
    Object sendGroupInterActionMsgAction(Map<String, String> p) {
        Group g = store.group(p.get("groupId"));
        User u = store.user(p.get("sender"));
        if (g == null || u == null || !g.members.contains(u.loginName) || !valid(p)) return chatResult("send_error");
        Chat m = chat("group", g.groupId, g.members, p, u);
        m.receivers.forEach(r -> store.push(r, row("objectName", "组互动", "groupId", g.groupId, "schoolId", store.school.schoolId,
                "typeName", m.msgType, "headPhotoPath", u.headPhotoPath, "content", m.msgContent, "sendRealName", u.realName,
                "sendOrReceive", u.loginName, "code", m.code, "sendTime", m.sendTime)));
        return chatResult("send_success");
    }

    private static boolean valid(Map<String, String> p) {
        return CHAT_TYPES.contains(p.get("msgType")) && !blank(p.get("msgContent"));
    }

    /** Stores the message; receivers = the listed ones that are members (all members if none listed), minus the sender. */
    private Chat chat(String kind, String targetId, List<String> members, Map<String, String> p, User u) {
        Chat m = new Chat();
        m.code = store.nextId();
        m.kind = kind;
        m.targetId = targetId;
        m.msgType = p.get("msgType");
        m.msgContent = p.get("msgContent");
        m.sender = u.loginName;
        m.sendTime = Store.now();
        List<String> listed = ids(p.get("receiver")).stream().filter(members::contains).collect(Collectors.toList());
        (listed.isEmpty() ? members : listed).stream().filter(r -> !r.equals(u.loginName)).forEach(m.receivers::add);
        store.chats.add(m);
        return m;
    }

    private static Object chatResult(String success) { return reply("success", success); }
}
