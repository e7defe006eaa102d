/*
 * Checks how the app handles pushes end to end. Each test starts a local stub school server and
 * logs a user in to reach the hub. Another account then posts to that server, which queues a push
 * payload, and the test replays that payload as the push SDK's broadcast. Assertions read the
 * app's SQLite tables, per-user shared preferences, the shadow notification manager, the hub's
 * badge views and the receiver's static sound player. That player field outlives a test, so setup
 * clears it through reflection. Tapping a notification sends its pending intent and opens the hub
 * activity it starts, so its extras and visible tab can be checked.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;

import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.util.PushDemoReceiver;
import com.igexin.sdk.PushManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.SchoolServer;

/** Pushes through the Getui SDK's broadcast to util/PushDemoReceiver, and the push server address the hub stores. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Started before and stopped after each test; onlyPush reads the pushes it has queued for a
     * user.
     */
    private SchoolServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start();
        // Gives every data source an empty media info, so the receiver's player finds media info
        // for whatever source it sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Clears the static player so soundPlaying and the null checks see only a sound started in
        // this test.
        player().set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ---- how a user and the SDK drive the app ----

    /** Logs in on the login screen and opens the hub it starts; waits for the push settings the hub fetches. */
    static TeacherLoginNewMainActivity loginToHub(String user) {
        UserLoginActivity login = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class));
        ((EditText) login.findViewById(R.id.usernameText)).setText(user);
        ((EditText) login.findViewById(R.id.passwordText)).setText("123456");
        login.findViewById(R.id.loginButton).performClick();
        // The login screen starts the hub itself; the test waits up to 15000 ms for that start and
        // opens the activity from its intent.
        TeacherLoginNewMainActivity hub = AppDriver.open(AppDriver.nextStarted(15000));
        // The hub fetches the push settings in the background, so returning before the user's
        // preference file holds the key would let later assertions race that fetch.
        AppDriver.idleUntil(() -> pushSettings(user).contains("schoolIdserviceIp"), 15000);
        return hub;
    }

    static android.content.SharedPreferences pushSettings(String user) {
        // Each user gets a separate file named by the key plus the user name, e.g. user teacher1
        // reads the file "schoolIdserviceIpteacher1".
        return RuntimeEnvironment.getApplication().getSharedPreferences("schoolIdserviceIp" + user, Context.MODE_PRIVATE);
    }

    /** Another user's app calls the server: action string resource and key/value pairs. */
    static String post(int action, String... kv) {
        Map<String, String> params = new HashMap<>();
        // Pairs go key then value, so ("sender", "teacher1", "classIds", "2001") becomes
        // {sender=teacher1, classIds=2001}; a repeated key keeps its last value, and an odd count
        // throws on the final key.
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        Context app = RuntimeEnvironment.getApplication();
        // The URL is the remoteAddress resource followed by the action's resource string, and the
        // call's result is returned unchanged.
        return RemoteServerTools.remoteServerVisited(app, app.getString(R.string.remoteAddress) + app.getString(action), params);
    }

    /** The Getui SDK hands a transparent payload to the app as its broadcast. */
    private void deliver(String payload) {
        Intent intent = new Intent("com.igexin.sdk.action.roseapp");
        // The extras mimic a transparent message: action 10001, the payload as UTF-8 bytes so the
        // Chinese text survives, and task and message ids that reappear in the feedback call
        // checked later.
        intent.putExtra("action", 10001);
        intent.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
        intent.putExtra("taskid", "task1");
        intent.putExtra("messageid", "msg1");
        app.sendBroadcast(intent);
        // The condition already holds, so this call waits on nothing; it lets the queued broadcast
        // run before the assertions.
        AppDriver.idleUntil(() -> true, 0);
    }

    private String onlyPush(String user) {
        List<String> pushes = server.pendingPushes(user);
        // Exactly one pending push is expected for the user; on failure the message lists all of
        // them.
        assertEquals(pushes.toString(), 1, pushes.size());
        return pushes.get(0);
    }

    private String sendNotice(String content) {
        // Teacher1 sends to class 2001 under a fixed title, and parent1 must then have exactly one
        // pending push.
        post(R.string.getSendNoticeResourceAddress, "sender", "teacher1", "classIds", "2001", "title", "运动会", "content", content);
        return onlyPush("parent1");
    }

    /** The activity the system reports on top of the foreground task. */
    private void onTop(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        // Replaces the running tasks with one whose top is the given class, so code asking the
        // activity manager for its tasks sees that class in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification notification() {
        // Looks up the notification whose id is the app_name resource id; the shadow gives null
        // when none was posted under it.
        return notifications().getNotification(R.string.app_name);
    }

    private static String text(Notification n, String key) {
        // A missing extra becomes the text "null", so comparing with "" checks that the text was
        // set and is empty.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Taps the notification: the hub it opens, with the intent's extras. */
    private TeacherLoginNewMainActivity tap(Notification n) throws Exception {
        // Fires the pending intent, then waits up to 5000 ms for the activity it starts.
        n.contentIntent.send();
        return AppDriver.open(AppDriver.nextStarted(5000));
    }

    private static Field player() throws Exception {
        // The field is private and static, so callers pass null as the instance to get or set it.
        Field f = PushDemoReceiver.class.getDeclaredField("player");
        f.setAccessible(true);
        return f;
    }

    private static boolean soundPlaying() throws Exception {
        MediaPlayer p = (MediaPlayer) player().get(null);
        // Null means the receiver has not created a player since it was last cleared.
        return p != null && p.isPlaying();
    }

    /** The first column of the first row of a query on the app's database (null if none). */
    static String one(String sql, String... args) {
        // Opens a new helper on each call and closes the database afterwards; a count(*) comes
        // back as a string such as "1" because the column is read with getString.
        SQLiteDatabase db = new CustomDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private static boolean shown(TeacherLoginNewMainActivity hub, int id) {
        return hub.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // ---- jobs ----

    @Test
    public void hubStoresThePushServerOfTheSchoolAfterLogin() {
        loginToHub("teacher1");
        // An absent key reads as "" and fails the comparison, so the hub must have written both
        // keys.
        assertEquals("127.0.0.1", pushSettings("teacher1").getString("schoolIdserviceIp", ""));
        assertEquals("0", pushSettings("teacher1").getString("isNewSeparators", ""));
    }

    @Test
    public void noticePushIsStoredSoundedNotifiedAndOpensTheNoticeTab() throws Exception {
        TeacherLoginNewMainActivity hub = loginToHub("parent1");
        String push = sendNotice("周五运动会$a.jpg#b.jpg");
        // The push's code becomes the stored message's msg_id and is used to find it.
        String code = new JSONObject(push).getString("code");

        deliver(push);

        // The receiver acknowledges the push with feedback action 90001 and the task and message
        // ids from the broadcast; the SDK stub logs the call in CALLS.
        assertTrue(PushManager.CALLS.contains("sendFeedbackMessage task1 msg1 90001"));
        // The notice must be stored for parent1 from teacher1 with read_status '0', the unread
        // state that a read notice loses.
        assertEquals("运动会", one("select msg_title from MESSAGE where msg_id = ? and msg_owner = 'parent1' and sender_id = 'teacher1'"
                + " and read_status = '0'", code));
        // redTwo is the hub badge that a new notice must light.
        assertTrue(shown(hub, R.id.redTwo));
        assertTrue(soundPlaying());
        Notification n = notification();
        assertEquals("运动会", text(n, Notification.EXTRA_TITLE));
        // Content "周五运动会$a.jpg#b.jpg" must show as the text before "$", then "(2图)" for the two
        // "#"-separated images after it, then the sender's name.
        assertEquals("周五运动会(2图) 王老师", text(n, Notification.EXTRA_TEXT));
        TeacherLoginNewMainActivity opened = tap(n);
        // Tapping opens the hub with flag "preview" and the notice tab showing.
        assertEquals("preview", opened.getIntent().getStringExtra("flag"));
        assertTrue(shown(opened, R.id.fragment_notice));
    }

    // ---- rules ----

    @Test
    public void aRepeatedNoticeCodeAndAPayloadMissingAFieldAreDropped() throws Exception {
        loginToHub("parent1");
        String push = sendNotice("第一条");
        deliver(push);
        // The first delivery runs normally; its sound and notification are cleared so that only
        // what the next two deliveries produce is counted.
        player().set(null, null);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // The same code a second time must be ignored as a duplicate.
        deliver(push);
        JSONObject broken = new JSONObject(sendNotice("第二条"));
        // The second notice loses headphotoPath, and the test expects that payload to be dropped
        // entirely.
        broken.remove("headphotoPath");
        deliver(broken.toString());

        // The first notice is still stored once and the broken one never; neither later delivery
        // may post a notification or create a player.
        assertEquals("1", one("select count(*) from MESSAGE where msg_id = ?", new JSONObject(push).getString("code")));
        assertEquals("0", one("select count(*) from MESSAGE where msg_id = ?", broken.getString("code")));
        assertEquals(0, notifications().size());
        assertNull(player().get(null));
    }

    @Test
    public void mutedAdminNoticeIsSilentAndOpensTheMeTab() throws Exception {
        loginToHub("parent1");
        // Setting voiceOpen to "1" in the user's Voice preferences is what must keep this notice
        // silent, as the player check shows.
        app.getSharedPreferences("Voiceparent1", Context.MODE_PRIVATE).edit().putString("voiceOpen", "1").commit();
        JSONObject push = new JSONObject(sendNotice("系统升级$"));
        // A sender named admin turns the notice into a system notice, which opens the me tab
        // instead of the notice tab.
        push.put("senderName", "admin");

        deliver(push.toString());

        assertNull(player().get(null));
        Notification n = notification();
        assertEquals("运动会", text(n, Notification.EXTRA_TITLE));
        // For this admin notice the text must be empty rather than the part before "$".
        assertEquals("", text(n, Notification.EXTRA_TEXT));
        TeacherLoginNewMainActivity opened = tap(n);
        assertEquals("systemNotice", opened.getIntent().getStringExtra("flag"));
        assertTrue(shown(opened, R.id.fragment_me));
    }

    @Test
    public void aReplyCountsOnlyForAStoredNoticeAndMarksItUnread() throws Exception {
        TeacherLoginNewMainActivity hub = loginToHub("parent1");
        // A reply for code 999, which matches no stored notice, must not notify.
        deliver("{\"objectName\":\"通知回复\",\"code\":\"999\"}");
        assertNull(notification());

        String push = sendNotice("请回复");
        String code = new JSONObject(push).getString("code");
        deliver(push);
        // Marks the notice read and hides the badge first, so only the reply can bring both back.
        SQLiteDatabase db = new CustomDatabaseHelper(app).getWritableDatabase();
        db.execSQL("update MESSAGE set read_status = '1' where msg_id = ?", new Object[] {code});
        db.close();
        hub.sendBroadcast(new Intent("cancleNoticeRed"));
        // Waits up to 2000 ms for the badge to hide after the cancleNoticeRed broadcast.
        AppDriver.idleUntil(() -> !shown(hub, R.id.redTwo), 2000);
        // Teacher1's reply makes the server queue a push for parent1, which is delivered next.
        post(R.string.replyNotice, "messageId", code, "replyPeople", "teacher1", "replyContent", "收到");

        deliver(onlyPush("parent1"));

        assertEquals("0", one("select read_status from MESSAGE where msg_id = ?", code));
        // The reply must also write noticeNored "0" to a file named by the notice code plus the
        // user.
        assertEquals("0", app.getSharedPreferences(code + "parent1", Context.MODE_PRIVATE).getString("noticeNored", ""));
        assertTrue(shown(hub, R.id.redTwo));
        assertEquals("你有一条新的留言！", text(notification(), Notification.EXTRA_TITLE));
    }

    @Test
    public void circlePushesNotifyWithTheirIdOrRefreshTheOpenCircleScreen() throws Exception {
        TeacherLoginNewMainActivity hub = loginToHub("teacher1");
        // With the hub on top, a class circle push must notify and light the redThree badge.
        onTop(TeacherLoginNewMainActivity.class);
        post(R.string.sendClassCircleMsgAction, "sender", "parent1", "classId", "2001", "msgType", "0", "msgContent", "老师好");
        String push = onlyPush("teacher1");

        deliver(push);

        // The row may appear after the broadcast returns, so the test polls up to 5000 ms for
        // teacher1's row under the push's code.
        AppDriver.idleUntil(() -> "1".equals(one("select count(*) from CLASSCIRCLE_MSG where code = ? and msg_owner = 'teacher1'",
                pushCode(push))), 5000);
        assertTrue(shown(hub, R.id.redThree));
        // Red state is kept per user and class in a file named user + "C" + class id, here
        // "teacher1C2001"; groups use "G", as in "teacher1G3002".
        assertEquals("rednotice", app.getSharedPreferences("teacher1C2001", Context.MODE_PRIVATE).getString("red", ""));
        Notification n = notification();
        // The title is the sender's display name from the push and the text is the message
        // content.
        assertEquals("张三的父亲", text(n, Notification.EXTRA_TITLE));
        assertEquals("老师好", text(n, Notification.EXTRA_TEXT));
        TeacherLoginNewMainActivity opened = tap(n);
        // The opened hub carries the class id and shows the interaction tab.
        assertEquals("2001", opened.getIntent().getStringExtra("classId"));
        assertTrue(shown(opened, R.id.fragment_interaction));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the group circle screen on top, the group push must refresh that screen instead of
        // notifying.
        onTop(GroupCircleActivity.class);
        post(R.string.sendGroupInterActionMsgAction, "sender", "parent1", "groupId", "3002", "msgType", "1", "msgContent", "a.jpg");
        String group = onlyPush("teacher1");
        deliver(group);

        AppDriver.idleUntil(() -> "1".equals(one("select msg_type from GROUPCIRCLE_MSG where code = ?", pushCode(group))), 5000);
        // Notifications were cleared before this push, so a size of 0 shows that it posted none.
        assertEquals(0, notifications().size());
        // Finds the refresh broadcast among all broadcasts the application has sent, or null if
        // none was sent.
        Intent refresh = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "addGroupChartMessagerSuccessNotice".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(refresh);
        assertEquals("rednotice", app.getSharedPreferences("teacher1G3002", Context.MODE_PRIVATE).getString("red", ""));
    }

    private static String pushCode(String push) {
        try {
            return new JSONObject(push).getString("code");
        } catch (Exception e) {
            // Wraps the checked JSON exception, so the idleUntil conditions can call this without
            // handling it.
            throw new AssertionError(e);
        }
    }
}
