/*
 * Checks the app's two MINA push clients against the test school server, reading what each client
 * sent from the server's recorded push frames. MinaCoreService sends "@@"-separated text frames
 * and is started through the older login path. CopyOfMinaCoreService registers with JSON frames
 * and starts on a connectivity broadcast. In both cases, posting through the app's REST actions
 * makes the server push messages, which the services store in the local database, announce with
 * one notification and broadcast to open screens. Each test starts its own server, and teardown
 * stops the MinaClient singleton before the server so no session carries into the next test.
 */
package com.dalletra.roseapp.ui;

import static com.dalletra.roseapp.ui.PushTest.loginToHub;
import static com.dalletra.roseapp.ui.PushTest.one;
import static com.dalletra.roseapp.ui.PushTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MsgTypeDataManager;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.dto.MsgTypeData;
import com.gardera.minaclient.android.core.impl.MinaClient;

import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.mina.common.IdleStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.SchoolServer;

/** The two MINA push services against the stand-in server's push endpoint, and the older home screens that start them. */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {

    private SchoolServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the copy-service test; teardown destroys it when present.
     */
    private ServiceController<CopyOfMinaCoreService> copy;

    @Before
    public void startServer() {
        server = SchoolServer.start();
        // Reports the old home as the top running task, so any check of which screen is in front
        // sees it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, TeacherLoginMainActivity1.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    @After
    public void stopServer() {
        // MinaClient is a singleton that outlives the test, so it is stopped before the server
        // goes away.
        MinaClient.getInstance().stop();
        if (copy != null) {
            copy.destroy();
        }
        server.stop();
    }

    /** Seeds the module kinds the old home grid shows (the server's module-kind list, MSG_TYPE). */
    private void seedModules(String user) {
        // Each row holds a kind name, a level and a message kind. Order numbers 1 to 3 place them
        // at grid positions 0 to 2: class circle, system notices and school notices, which the
        // tests pick by position.
        String[][] kinds = {{"班级圈", "10001", "班级圈"}, {"系统通知", "10001", "系统通知"}, {"学校通知", "10003", "1"}};
        for (int i = 0; i < kinds.length; i++) {
            MsgTypeData m = new MsgTypeData();
            m.setKindName(kinds[i][0]);
            m.setKindLevel(kinds[i][1]);
            m.setMsgKind(kinds[i][2]);
            m.setOrderNo(String.valueOf(i + 1));
            m.setPicUrl("/roseapp/" + i + ".png");
            m.setNewMsgCount("0");
            m.setIsPush("1");
            m.setLoginName(user);
            // The singleton manager gets a new model and a freshly opened writable database before
            // every insert.
            MsgTypeDataManager types = MsgTypeDataManager.getInstance();
            types.setModel(m);
            types.setDb(new CustomDatabaseHelper(app).getWritableDatabase());
            types.insert();
        }
    }

    /** Login, then the older start path: LoginMiddleActivity opens the old home and starts MinaCoreService. */
    private TeacherLoginMainActivity1 legacyHome(String user) {
        loginToHub(user);
        seedModules(user);
        AppDriver.open(new Intent(app, LoginMiddleActivity.class));
        TeacherLoginMainActivity1 home = AppDriver.open(AppDriver.nextStarted(5000));
        // Robolectric only records the started service, so the service is built from that recorded
        // intent and its start command is run by hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MinaCoreService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MinaCoreService.class, service).create().startCommand(0, 1);
        // Returns only after the sweep subscription frame arrives, so callers begin with the
        // service subscribed.
        waitForFrame(f -> f.equals("4@@" + user + "@@sweep"));
        return home;
    }

    private void waitForFrame(Predicate<String> frame) {
        AppDriver.idleUntil(() -> server.pushFrames().stream().anyMatch(frame), 15000);
    }

    /** The frames from the first one that starts with this prefix on. */
    private List<String> framesFrom(String prefix) {
        // A copy, so frames that arrive later do not change the list. It returns the tail from the
        // first match, or an empty list when no frame starts with the prefix.
        List<String> frames = new ArrayList<>(server.pushFrames());
        for (int i = 0; i < frames.size(); i++) {
            if (frames.get(i).startsWith(prefix)) {
                return frames.subList(i, frames.size());
            }
        }
        return List.of();
    }

    private Notification notification() {
        // The services post under one id, R.string.app_name, so each new notification replaces the
        // last and only the latest title can be checked.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name);
    }

    private void waitForNotification(String title) {
        // String.valueOf turns a missing title into "null" instead of throwing while the
        // notification is still absent.
        AppDriver.idleUntil(() -> notification() != null
                && title.equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE))), 15000);
    }

    /** The first page of the old home's module grid. */
    private static GridView firstPage(TeacherLoginMainActivity1 home) {
        return (GridView) ((ViewGroup) home.findViewById(R.id.ScrollLayoutTest)).getChildAt(0);
    }

    private static View gridItem(TeacherLoginMainActivity1 home, int position) {
        GridView page = firstPage(home);
        // A freshly built cell that reflects the adapter's data at call time, even for a cell that
        // is not laid out.
        return page.getAdapter().getView(position, null, page);
    }

    // ---- jobs ----

    @Test
    public void minaServiceRegistersAndStoresNotifiesAndBroadcastsEachTopic() {
        TeacherLoginMainActivity1 home = legacyHome("parent1");
        // The register frame is "1", the user, "1001", then a device part that differs per client;
        // the other-device test sends "other-device" there.
        assertTrue(server.pushFrames().stream().anyMatch(f -> f.startsWith("1@@parent1@@1001@@")));
        for (String topic : new String[] {"notice", "groupInteractive", "classCircle"}) {
            assertTrue(server.pushFrames().contains("4@@parent1@@" + topic));
        }

        post(R.string.sendClassCircleMsgAction, "sender", "teacher1", "classId", "2001", "msgType", "0", "msgContent", "明天带水彩笔");
        waitForNotification("明天带水彩笔");
        AppDriver.idleUntil(() -> "1".equals(one("select count(*) from CLASSCIRCLE_MSG where msg_owner = 'parent1' and class_id = '2001'")), 5000);
        // The class circle kind's new-message count in MSG_TYPE rose to 1, and grid cell 0 shows
        // its badge.
        assertEquals("1", one("select new_msg_count from MSG_TYPE where login_name = 'parent1' and kind_name = '班级圈'"));
        assertEquals(View.VISIBLE, gridItem(home, 0).findViewById(R.id.newMsg).getVisibility());
        assertEquals(ClassCircleActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

        // A voice message (msgType "2") is announced with the placeholder title "{语音}" instead of
        // its content.
        post(R.string.sendGroupInterActionMsgAction, "sender", "teacher1", "groupId", "3002", "msgType", "2", "msgContent", "5##v.amr");
        waitForNotification("{语音}");
        AppDriver.idleUntil(() -> "2".equals(one("select msg_type from GROUPCIRCLE_MSG where msg_owner = 'parent1' and group_id = '3002'")), 5000);

        post(R.string.getSendNoticeResourceAddress, "sender", "teacher1", "classIds", "2001", "title", "家长会", "content", "周六开家长会$");
        waitForNotification("家长会");
        // The stored notice carries the sender's real name, not the login name.
        assertEquals("王老师", one("select msg_sender_realname from MESSAGE where msg_owner = 'parent1' and msg_title = '家长会'"));
        MessageDto live = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.gardera.android.broadcast.newmessage".equals(i.getAction()))
                .map(i -> (MessageDto) i.getSerializableExtra("result")).filter(d -> "家长会".equals(d.getMsgTitle())).findFirst().get();
        // The broadcast MessageDto's id equals the local MESSAGE row id, so an open list can match
        // it to the stored row.
        assertEquals(one("select id from MESSAGE where msg_title = '家长会'"), live.getMsgId());
        assertEquals("preview", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("flag"));
        assertEquals(View.VISIBLE, gridItem(home, 2).findViewById(R.id.newMsg).getVisibility());

        server.recordSwipe("p2");
        // A card swipe is announced with a title ending in the student's name and the success
        // text.
        AppDriver.idleUntil(() -> String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE)).endsWith(", 张三刷卡成功!"), 15000);

        // Setting both-idle time to one second makes the client send the "2" frame once the
        // session sits idle.
        MinaClient.getInstance().getCurrentSession().setIdleTime(IdleStatus.BOTH_IDLE, 1);
        waitForFrame("2"::equals);
    }

    @Test
    public void copyServiceRegistersItsClientIdStoresPushedObjectsAndAcksThem() {
        loginToHub("parent1");
        copy = Robolectric.buildService(CopyOfMinaCoreService.class).create();
        // The service starts connecting on this connectivity broadcast rather than on create.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForFrame(f -> f.contains("\"clientId\":\"parent1\""));
        assertTrue(server.pushFrames().stream().anyMatch(f -> f.contains("\"appId\":\"roseapp\"")));

        post(R.string.getSendNoticeResourceAddress, "sender", "teacher1", "classIds", "2001", "title", "春游", "content", "周三春游$");
        waitForNotification("春游");
        String code = one("select msg_id from MESSAGE where msg_owner = 'parent1' and msg_title = '春游'");
        assertEquals("preview", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("flag"));

        post(R.string.sendClassCircleMsgAction, "sender", "teacher1", "classId", "2001", "msgType", "1", "msgContent", "p.jpg");
        waitForNotification("{图片}");
        AppDriver.idleUntil(() -> "1".equals(one("select msg_type from CLASSCIRCLE_MSG where msg_owner = 'parent1'")), 5000);
        // Pushed circle messages set a red mark in preferences named owner + "C" + class id; group
        // messages use "G" + group id.
        assertEquals("rednotice", app.getSharedPreferences("parent1C2001", Context.MODE_PRIVATE).getString("red", ""));

        post(R.string.sendGroupInterActionMsgAction, "sender", "teacher1", "groupId", "3002", "msgType", "0", "msgContent", "组里好");
        waitForNotification("组里好");
        assertEquals("rednotice", app.getSharedPreferences("parent1G3002", Context.MODE_PRIVATE).getString("red", ""));

        SQLiteDatabase db = new CustomDatabaseHelper(app).getWritableDatabase();
        // The notice is marked read locally first, so the reply can be seen to set it back to
        // unread.
        db.execSQL("update MESSAGE set read_status = '1' where msg_id = ?", new Object[] {code});
        db.close();
        post(R.string.replyNotice, "messageId", code, "replyPeople", "teacher1", "replyContent", "好的");
        AppDriver.idleUntil(() -> "0".equals(one("select read_status from MESSAGE where msg_id = ?", code)), 15000);
        // Four pushed objects (notice, circle message, group message, reply) mean at least four
        // frames of type "4".
        AppDriver.idleUntil(() -> server.pushFrames().stream().filter(f -> f.contains("\"type\":\"4\"")).count() >= 4, 15000);
    }

    @Test
    public void olderHomeScreensOpenTheirModules() {
        AppDriver.open(new Intent(app, LoginMiddleActivity.class));
        // Without a logged-in user, LoginMiddleActivity goes to the login screen.
        assertEquals(UserLoginActivity.class.getName(), AppDriver.nextStarted(5000).getComponent().getClassName());

        loginToHub("teacher1");
        seedModules("teacher1");
        AppDriver.open(new Intent(app, LoginMiddleActivity.class));
        TeacherLoginMainActivity1 home = AppDriver.open(AppDriver.nextStarted(5000));
        GridView page = firstPage(home);
        assertEquals(3, page.getAdapter().getCount());
        // Position 1 is the system notices kind seeded above, and it opens SystemNoticeActivity
        // with its kind name.
        page.performItemClick(gridItem(home, 1), 1, 1);
        Intent notices = AppDriver.nextStarted(5000);
        assertEquals(SystemNoticeActivity.class.getName(), notices.getComponent().getClassName());
        assertEquals("系统通知", notices.getStringExtra("kindName"));

        TeacherLoginMainActivity oldest = AppDriver.open(new Intent(app, TeacherLoginMainActivity.class));
        oldest.findViewById(R.id.classNoticeImageButton).performClick();
        assertEquals(ClassNoticeActivity.class.getName(), AppDriver.nextStarted(5000).getComponent().getClassName());
        oldest.findViewById(R.id.classPresenceImageButton).performClick();
        assertEquals(ClassStyleActivity.class.getName(), AppDriver.nextStarted(5000).getComponent().getClassName());
        // These two screens are only opened, to check that they start with the seeded data.
        AppDriver.open(new Intent(app, AllAppList.class));
        AppDriver.open(new Intent(app, TeacherClassInfo.class));
    }

    // ---- rules ----

    @Test
    public void aDroppedConnectionReconnectsAndSubscribesAgain() {
        legacyHome("teacher1");
        server.dropPushConnections();
        // After the drop the client registers with "10" instead of "1"; the test waits for its
        // class circle subscription after that frame.
        AppDriver.idleUntil(() -> framesFrom("10@@teacher1@@1001@@").contains("4@@teacher1@@classCircle"), 15000);

        post(R.string.sendClassCircleMsgAction, "sender", "parent1", "classId", "2001", "msgType", "0", "msgContent", "又连上了");
        // A message posted after reconnecting must still reach the client.
        waitForNotification("又连上了");
    }

    @Test
    public void aLoginOnAnotherDeviceLogsThisOneOut() throws Exception {
        legacyHome("teacher1");
        // Registers teacher1 again from a second socket on the server's push port. Each frame is a
        // 4-byte big-endian length from writeInt followed by the UTF-8 bytes.
        try (Socket other = new Socket("127.0.0.1", 18081)) {
            byte[] register = "1@@teacher1@@1001@@other-device".getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(other.getOutputStream());
            out.writeInt(register.length);
            out.write(register);
            out.flush();

            // The wait is inside the try, so the second connection stays open until the first
            // client has shown the dialog.
            AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前账号已在其他设备进行登录, 请退出后重新登录!", shadowOf(dialog).getMessage().toString());
        // The session was dropped before the user confirms.
        assertNull(MinaClient.getInstance().getCurrentSession());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(UserLoginActivity.class.getName(), AppDriver.nextStarted(5000).getComponent().getClassName());
        // Confirming clears TeacherLoginMainActivity1's static list and marks teacher1 logged out
        // in LOGIN_USER.
        AppDriver.idleUntil(() -> TeacherLoginMainActivity1.list.isEmpty(), 5000);
        assertEquals("0", one("select login_status from LOGIN_USER where login_name = 'teacher1'"));
    }
}
