// Part of the stand-in school server (see SchoolServer.java): for tests and the start command, not the real server.
package stubserver;

import static stubserver.SchoolServer.jsondata;
import static stubserver.SchoolServer.row;
import static stubserver.Store.blank;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import stubserver.Store.SchoolClass;
import stubserver.Store.Student;
import stubserver.Store.Swipe;
import stubserver.Store.User;

/** §2.8 green-bean card: swipe records of the pupils a user may see (a parent: the own child; a teacher: the class). */
class Cards {
    /** The chart has 38 bars of 20 minutes (bar 1 = 6:00, bar 37 = 18:00); bars 0-18 are the morning, 19-37 the afternoon. */
    private static final int SLOTS = 38, HALF = 19, FIRST_SLOT_MINUTE = 5 * 60 + 40;
    private static final int MONTH_DAYS = 30;

    private final Store store;

    Cards(Store store) { this.store = store; }

    /** Today's (or currentDate's) chart: per-slot counts, who swiped, first and last swipe. An empty result = no swipes. */
    Object getSwipingCardRecordAction(Map<String, String> p) {
        LocalDate day = date(p.get("currentDate"));
        List<Student> kids = visible(p.get("loginName"), p.get("classId"), null);
        List<Swipe> swipes = day == null ? List.of() : swipes(kids, day, day);
        if (swipes.isEmpty()) return Map.of("result", List.of());
        int[] slots = new int[SLOTS];
        Set<String> morning = new LinkedHashSet<>(), afternoon = new LinkedHashSet<>();
        for (Swipe s : swipes) {
            int slot = slot(s.time);
            slots[slot]++;
            (slot < HALF ? morning : afternoon).add(name(s.personId));
        }
        SchoolClass c = store.schoolClass(blank(p.get("classId")) ? kids.get(0).classId : p.get("classId"));
        return Map.of("result", List.of(row(
                "allSwipe", join(slots, 0, HALF) + "#" + join(slots, HALF, SLOTS),
                "allStudentName", String.join(",", morning) + "#" + String.join(",", afternoon),
                "className", c == null ? "" : c.className,
                "firstSwipe", swipes.get(0).time, "lastSwipe", swipes.get(swipes.size() - 1).time)));
    }

    Object getNearMonthSwipeAction(Map<String, String> p) {
        return Map.of("result", month(p).stream().map(s -> row("studentName", name(s.personId), "swipeTime", s.time, "swipeDate", s.date))
                .collect(Collectors.toList()));
    }

    Object lastMonthSwipeCard(Map<String, String> p) {
        return jsondata(month(p).stream().map(s -> row("studentName", name(s.personId), "swipeDate", s.date, "swipeTime", s.time))
                .collect(Collectors.toList()));
    }

    /** The MONTH_DAYS days up to currentDate (default today), newest first. */
    private List<Swipe> month(Map<String, String> p) {
        LocalDate day = date(p.get("currentDate"));
        if (day == null) return List.of();
        List<Swipe> out = new ArrayList<>(swipes(visible(p.get("loginName"), null, null), day.minusDays(MONTH_DAYS - 1), day));
        out.sort(Comparator.comparing((Swipe s) -> s.date + " " + s.time).reversed());
        return out;
    }

    /** A card reader's swipe now: stored, and a "青豆卡" push (sweep, §3/§4) goes to the pupil's parents on the push endpoint. */
    void recordSwipe(String personId) {
        Swipe w = new Swipe();
        String[] now = Store.now().split(" ");
        w.personId = personId;
        w.date = now[0];
        w.time = now[1];
        store.swipes.add(w);
        for (User u : store.users)
            if ("7".equals(u.roleId) && personId.equals(u.personId) && store.pushes != null)
                store.pushes.deliver(u.loginName, row("objectName", "青豆卡", "code", store.nextId(), "receiver", u.loginName,
                        "status", "1", "studentName", name(personId), "sweepTime", w.date + " " + w.time));
    }

    /** POST from the parent's Me tab: the day table as JSON (the app only needs a non-empty body). */
    Object getGreenBeanSwingRecode(Map<String, String> p) {
        LocalDate day = date(p.get("currentDate"));
        return jsondata(dayTable(p, day).stream().map(r -> row("studentName", r[0], "swipeDate", String.valueOf(day), "firstSwipe", r[1], "lastSwipe", r[2]))
                .collect(Collectors.toList()));
    }

    /** GET from the WebView: the same day table as an HTML page. */
    String swipePage(Map<String, String> p) {
        LocalDate day = date(p.get("currentDate"));
        SchoolClass c = store.schoolClass(p.get("classId"));
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\"><title>刷卡记录</title>")
                .append("<script>function onJsAndroid(){location.reload();}</script></head><body>")
                .append("<h3>").append(esc(c == null ? "" : c.className)).append(' ').append(day == null ? "" : day).append(" 刷卡记录</h3>");
        List<String[]> rows = dayTable(p, day);
        if (rows.isEmpty()) return h.append("<p>暂无刷卡记录</p></body></html>").toString();
        h.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\"><tr><th>学生</th><th>首次刷卡</th><th>最后刷卡</th></tr>");
        for (String[] r : rows) h.append("<tr><td>").append(esc(r[0])).append("</td><td>").append(r[1]).append("</td><td>").append(r[2]).append("</td></tr>");
        return h.append("</table></body></html>").toString();
    }

    /** Rows {student, first, last} ("-" when no swipe) for the class (or, for cardUserType 1, the personId child) on that day. */
    private List<String[]> dayTable(Map<String, String> p, LocalDate day) {
        if (day == null) return List.of();
        List<String[]> rows = new ArrayList<>();
        // a teacher's class switch (cardUserType 0) also sends the teacher's own personId: it names no pupil
        String personId = "1".equals(p.get("cardUserType")) ? p.get("personId") : null;
        for (Student k : visible(p.get("loginName"), p.get("classId"), personId)) {
            List<Swipe> s = swipes(List.of(k), day, day);
            rows.add(new String[] {k.studentName, s.isEmpty() ? "-" : s.get(0).time, s.isEmpty() ? "-" : s.get(s.size() - 1).time});
        }
        return rows;
    }

    /** The pupils loginName may see, narrowed to classId and personId when given. */
    private List<Student> visible(String loginName, String classId, String personId) {
        User u = store.user(loginName);
        return store.studentsOf(u).stream()
                .filter(s -> blank(classId) || s.classId.equals(classId))
                .filter(s -> blank(personId) || s.personId.equals(personId))
                .collect(Collectors.toList());
    }

    /** Swipes of those pupils between from and to (inclusive), in time order. */
    private List<Swipe> swipes(List<Student> kids, LocalDate from, LocalDate to) {
        Set<String> ids = kids.stream().map(k -> k.personId).collect(Collectors.toSet());
        return store.swipes.stream().filter(s -> ids.contains(s.personId))
                .filter(s -> s.date.compareTo(from.toString()) >= 0 && s.date.compareTo(to.toString()) <= 0)
                .sorted(Comparator.comparing((Swipe s) -> s.date + " " + s.time)).collect(Collectors.toList());
    }

    /** "" = today; yyyy-MM-dd or yyyy/MM/dd; null when unreadable. */
    private static LocalDate date(String s) {
        if (blank(s)) return LocalDate.now();
        try { return LocalDate.parse(s.trim().replace('/', '-')); } catch (DateTimeParseException e) { return null; }
    }

    private static int slot(String time) {
        int minute = LocalTime.parse(time).toSecondOfDay() / 60;
        return Math.max(0, Math.min(SLOTS - 1, (minute - FIRST_SLOT_MINUTE) / 20));
    }

    private static String join(int[] a, int from, int to) {
        return IntStream.range(from, to).mapToObj(i -> String.valueOf(a[i])).collect(Collectors.joining("-"));
    }

    private String name(String personId) { Student s = store.student(personId); return s == null ? personId : s.studentName; }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
