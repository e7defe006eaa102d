/*
 * Drives the interaction tab, the class circle, the teacher-group chat and the older class and
 * group pickers through the real screens, with a SchoolServer per test. The helpers build on each
 * other: login opens the hub and interactionTab switches to the tab and waits for a group to hold
 * a given number of rows. openChild clicks a row and opens the screen it starts, while send,
 * takePhoto and recordVoice act as the user would. pushes polls the payloads the server stored for
 * a receiver, and deliverPush replays one as the push SDK's broadcast with a chosen screen on top,
 * so an arrival is modelled as a post or send, then pushes, then deliverPush. Before each test the
 * media store provider is registered with an empty photo list and every media player reports a
 * one-second duration.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassCircleData;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.SchoolServer;

/**
 * The interaction tab (FragmentInteraction), the class circle (ClassCircleActivity), the teacher-group chat
 * (GroupCircleActivity) and the older pickers, driven through the real screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a common phone screen: the whole interaction list fits
public class InteractionTest {

    /**
     * The bytes start with the AMR file header and are written as the recording, because no
     * microphone records in the test; they are later compared byte for byte with what the server
     * stored.
     */
    private static final byte[] AMR = "#!AMR\n recorded".getBytes();

    private SchoolServer server;

    /** Stands in for the system media store: lists the photos a test put there and scans files to file uris. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so that the tests and the provider instance Robolectric creates share one list;
         * it is cleared before each test.
         */
        static final List<String> photos = Collections.synchronizedList(new ArrayList<>());

        @Override public boolean onCreate() { return true; }

        /**
         * uri, projection, selection and order are all ignored, and every query returns one DATA
         * row per stored path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String path : photos) cursor.addRow(new Object[] {path});
            return cursor;
        }

        /**
         * The method is ignored and arg is taken as a file path, so for example "/sdcard/a.jpg"
         * comes back as a file: uri under EXTRA_STREAM; a null arg makes new File throw.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The remaining provider operations do nothing and report nothing changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void startServer() {
        server = SchoolServer.start();
        MediaStoreStandIn.photos.clear();
        // Registering under MediaStore.AUTHORITY sends the app's media store queries and calls to
        // MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Each data source reports a duration of 1000 ms and a preparation delay of 0, so a player
        // is ready as soon as it is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ---- driving the screens ----

    /** Logs in on the login screen and returns the hub it starts. */
    private static Intent loginIntent(String user) {
        // The intent is returned without opening the hub, so the unreachable-server test can stop
        // the server between the login and the hub's first load.
        UserLoginActivity screen = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class));
        ((EditText) screen.findViewById(R.id.usernameText)).setText(user);
        ((EditText) screen.findViewById(R.id.passwordText)).setText("123456");
        screen.findViewById(R.id.loginButton).performClick();
        return AppDriver.nextStarted(15000);
    }

    private static TeacherLoginNewMainActivity login(String user) {
        return AppDriver.open(loginIntent(user));
    }

    /** Opens the interaction tab and waits until the given group of the list holds that many entries. */
    private static ExpandableListView interactionTab(TeacherLoginNewMainActivity hub, int group, int children) {
        ((RadioButton) hub.findViewById(R.id.rbThree)).performClick();
        ExpandableListView list = hub.findViewById(R.id.interactionListview);
        // Group index group must exist and hold exactly children rows, so group 1 requires at
        // least two groups.
        AppDriver.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() > group
                && list.getExpandableListAdapter().getChildrenCount(group) == children, 10000);
        // Every group is expanded so that child rows exist as views; idle then lets the list lay
        // them out before positions are read.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) list.expandGroup(i);
        idle();
        return list;
    }

    private static <T extends Activity> T openChild(ExpandableListView list, int group, int child) {
        // Converts (group, child) into a row position that counts group rows and expanded children
        // in order; with group 0 holding two children, (1, 0) is position 4.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt(position) finds the row only while the whole list is on screen, which the
        // phone-sized qualifier on the class provides.
        list.performItemClick(list.getChildAt(position), position, 0);
        return opened();
    }

    private static <T extends Activity> T opened() {
        T screen = AppDriver.open(AppDriver.nextStarted(10000));
        idle();
        return screen;
    }

    private static void idle() {
        // Runs every task that is due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView messages(Activity chat) {
        return chat.findViewById(R.id.classCircleListView);
    }

    /** The shown messages (the pull-down header is row 0 of the list). */
    private static int rows(Activity chat) {
        ListView list = messages(chat);
        // Subtracts the header row, and with no adapter set yet the count is 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 1;
    }

    private static View row(Activity chat, int message) {
        ListView list = messages(chat);
        // The message index is shifted by one past the header, and a fresh row view is built from
        // the adapter rather than taken from the screen.
        return list.getAdapter().getView(message + 1, null, list);
    }

    private static String title(Activity chat) {
        return ((TextView) chat.findViewById(R.id.classSelect)).getText().toString();
    }

    /**
     * Once text is in the box, voiceBtn acts as the send button; pressRecord clicks the same
     * button to switch to voice input.
     */
    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.msgContentText)).setText(text);
        chat.findViewById(R.id.voiceBtn).performClick();
    }

    /** Waits for the pushes the server stored for a receiver (server_api.md §5 payloads). */
    private List<JSONObject> pushes(String receiver, int count) {
        List<JSONObject> got = new ArrayList<>();
        // Payloads from every poll are added to got and the wait ends once count have been
        // gathered; the assertEquals after it fails if more than count arrived.
        AppDriver.idleUntil(() -> {
            for (String json : server.pendingPushes(receiver)) {
                try {
                    got.add(new JSONObject(json));
                } catch (Exception e) {
                    // A payload that is not valid JSON fails the test.
                    throw new AssertionError(e);
                }
            }
            return got.size() >= count;
        }, 10000);
        assertEquals(count, got.size());
        return got;
    }

    private void assertNothingPushed(String receiver) {
        // Pending main-looper work runs before the receiver's stored pushes are read.
        idle();
        assertEquals(List.of(), server.pendingPushes(receiver));
    }

    private void waitForToast(String text) {
        // showedToast is true if any toast with exactly this text has been shown during the test.
        AppDriver.idleUntil(() -> ShadowToast.showedToast(text), 10000);
    }

    private byte[] stored(String key) throws IOException {
        // Reads the bytes the server stored under the given object key.
        return Files.readAllBytes(server.filesDir().resolve(key));
    }

    /** A server action as another phone or a settings screen would call it. */
    private static String post(String action, String... keyValues) {
        // Keys go into a HashMap, so a repeated key keeps its last value.
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        Context app = RuntimeEnvironment.getApplication();
        // Unlike the raw HTTP post in HomeTabTest, this goes through the app's own
        // RemoteServerTools using the remoteAddress string resource, and it blocks the test thread
        // until the reply arrives.
        return RemoteServerTools.remoteServerVisited(app, app.getString(R.string.remoteAddress) + "Api.a?do" + action + "=1", params);
    }

    private static File jpeg(File file) throws IOException {
        // The parent folders are created first, because the paths used are under external storage
        // folders that may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64 by 48 bitmap compressed as JPEG at quality 90 gives a real image file
            // that decodes.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The camera app: writes its photo where the chat asked and returns OK. */
    private static void takePhoto(Activity chat) throws IOException {
        // The photo button starts a capture intent for a result, which the shadow records instead
        // of launching any camera.
        chat.findViewById(R.id.photoBtn).performClick();
        IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The JPEG is written to the EXTRA_OUTPUT path the chat chose, and then RESULT_OK is
        // delivered with an empty intent, so the chat has to read the photo from its own file.
        jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
    }

    private static Object field(Object target, Class<?> type, String name) {
        try {
            // getDeclaredField does not search superclasses, so type must be the class that
            // declares the field; player passes AbstractCommonActivity for this reason.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A touch on the record button, sent through the screen as the finger would. */
    private static void touchRecordButton(Activity chat, int action) {
        View record = chat.findViewById(R.id.voiceRecordBtn);
        int[] at = new int[2];
        record.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        chat.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + record.getWidth() / 2f, at[1] + record.getHeight() / 2f, 0));
        idle();
    }

    /** Switches to voice input and presses the record button; returns the file the chat records to. */
    private static String pressRecord(Activity chat) {
        // When the record button is hidden, voiceBtn is clicked first to switch the input to
        // voice.
        if (chat.findViewById(R.id.voiceRecordBtn).getVisibility() != View.VISIBLE) {
            chat.findViewById(R.id.voiceBtn).performClick();
            idle();
        }
        touchRecordButton(chat, MotionEvent.ACTION_DOWN);
        // The path is read after the down touch, when the chat has chosen its recording file, and
        // it must end in .amr.
        String file = (String) field(chat, chat.getClass(), "currentVoiceFilePath");
        assertTrue(file, file.endsWith(".amr"));
        return file;
    }

    private static void releaseRecord(Activity chat, boolean afterASecond) {
        if (afterASecond) {
            // Waits until the screen's own second counter reaches 1, so the release counts as a
            // recording of at least one second; with false the release comes at once.
            AppDriver.idleUntil(() -> (Integer) field(chat, chat.getClass(), "currentVoiceRecordSecond") >= 1, 5000);
        }
        touchRecordButton(chat, MotionEvent.ACTION_UP);
    }

    /** Holds the record button for a second; the microphone is not there, so the test writes the recording. */
    private static void recordVoice(Activity chat) throws IOException {
        // The file is written between the press and the release, so it exists when the release
        // uploads it.
        Files.write(new File(pressRecord(chat)).toPath(), AMR);
        releaseRecord(chat, true);
    }

    private static MediaPlayer player(AbstractCommonActivity chat) {
        // The player is two private fields deep, the helper held by AbstractCommonActivity and
        // then that helper's player.
        Object helper = field(chat, AbstractCommonActivity.class, "operationHelper");
        return (MediaPlayer) field(helper, helper.getClass(), "player");
    }

    /** The Getui SDK hands a push payload to the app's receiver while the given screen is on top. */
    private static void deliverPush(JSONObject payload, Class<? extends Activity> onTop) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, onTop);
        // The activity manager now reports onTop as the top of the only running task, for any code
        // that asks which screen is in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // The broadcast is limited to the app's package and carries action 10001, the payload as
        // bytes, and task and message ids, which is the shape the test builds for a push SDK
        // delivery.
        Intent push = new Intent("com.igexin.sdk.action.roseapp").setPackage(app.getPackageName());
        push.putExtra("action", 10001);
        push.putExtra("payload", payload.toString().getBytes());
        push.putExtra("taskid", "t1");
        push.putExtra("messageid", "m1");
        app.sendBroadcast(push);
    }

    // ---- the jobs ----

    @Test
    public void teacherListShowsGroupsAndOpenClassesWithRedDots() {
        Context app = RuntimeEnvironment.getApplication();
        // A preference file named after the user and class, teacher1C2002, with red set to
        // "rednotice" marks class 2002 as unread before login.
        app.getSharedPreferences("teacher1C2002", Context.MODE_PRIVATE).edit().putString("red", "rednotice").commit();
        TeacherLoginNewMainActivity hub = login("teacher1");
        ExpandableListView list = interactionTab(hub, 1, 2);
        assertTrue(AppDriver.visibleTexts(hub).toString(), AppDriver.visibleTexts(hub).containsAll(
                List.of("关闭互动", "教师组互动", "语文教研组", "一年级学生组", "班级互动", "一年级1班", "一年级2班")));
        // The two class rows are consecutive children, so class2 is class1 + 1, and classes is the
        // row of group 1 itself.
        int class1 = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        int class2 = class1 + 1;
        int classes = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        assertEquals(View.GONE, list.getChildAt(class1).findViewById(R.id.red).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(class2).findViewById(R.id.red).getVisibility());
        // The unread mark shows on the class row and also on the class group's row.
        assertEquals(View.VISIBLE, list.getChildAt(classes).findViewById(R.id.red).getVisibility());

        // a class-circle message from the parent arrives while the hub is shown: its class gets a red dot
        post("SendClassCircleMsgAction", "classId", "2001", "msgType", "0", "msgContent", "您好",
                "sender", "parent1", "receiver", "teacher1#parent1");
        // The server stored one push for teacher1, and it is delivered while the hub is on top,
        // which lights class1's dot.
        deliverPush(pushes("teacher1", 1).get(0), TeacherLoginNewMainActivity.class);
        AppDriver.idleUntil(() -> list.getChildAt(class1).findViewById(R.id.red).getVisibility() == View.VISIBLE, 5000);

        ClassCircleActivity chat = openChild(list, 1, 1);
        assertEquals("2002", chat.getIntent().getStringExtra("classId"));
        assertEquals("teacher1", chat.getIntent().getStringExtra("receiver"));
        assertEquals("一年级2班", title(chat));
        chat.findViewById(R.id.backReturnBtn).performClick();
        assertTrue(chat.isFinishing());
        // Leaving class 2002 clears its dot, while class1's dot, set by the push, stays on.
        AppDriver.idleUntil(() -> list.getChildAt(class2).findViewById(R.id.red).getVisibility() == View.GONE, 5000);
        assertEquals(View.VISIBLE, list.getChildAt(class1).findViewById(R.id.red).getVisibility());
    }

    @Test
    public void parentOpensTheClassCircleFromTheHeaderSendsTextAndFindsItAgain() throws Exception {
        TeacherLoginNewMainActivity hub = login("parent1");
        // A parent's list has a single group with one child, and the teacher-group section is
        // absent.
        ExpandableListView list = interactionTab(hub, 0, 1);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertFalse(AppDriver.visibleTexts(hub).contains("教师组互动"));
        // Position 0 is the group row itself, and clicking it opens the parent's only class.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ClassCircleActivity chat = opened();
        assertEquals("一年级1班", title(chat));
        assertEquals("teacher1#parent1", chat.getIntent().getStringExtra("receiver"));

        send(chat, "老师好");
        // The push goes to teacher1 and names the class, type 0 for text, the content, and the
        // sender's login and real name.
        JSONObject push = pushes("teacher1", 1).get(0);
        assertEquals("班级圈", push.getString("objectName"));
        assertEquals("2001", push.getString("classId"));
        assertEquals("0", push.getString("msgType"));
        assertEquals("老师好", push.getString("msgContent"));
        assertEquals("parent1", push.getString("sendOrReceive"));
        assertEquals("张三的父亲", push.getString("sendRealName"));
        // The sender receives no push of its own message.
        assertNothingPushed("parent1");
        assertEquals(1, rows(chat));
        assertEquals("老师好", ((TextView) row(chat, 0).findViewById(R.id.ccMsgContent)).getText().toString());

        chat.findViewById(R.id.backReturnBtn).performClick();
        list.performItemClick(list.getChildAt(0), 0, 0);
        ClassCircleActivity again = opened();
        // The reopened circle shows the sent message again, as item 1 because the header is item
        // 0.
        AppDriver.idleUntil(() -> rows(again) == 1, 5000);
        assertEquals("老师好", ((ClassCircleData) messages(again).getAdapter().getItem(1)).msgContent);
    }

    @Test
    public void teacherSendsPhotosFromTheCameraAndTheAlbumAndOpensThemLarge() throws Exception {
        ExpandableListView list = interactionTab(login("teacher1"), 1, 2);
        ClassCircleActivity chat = openChild(list, 1, 0);

        takePhoto(chat);
        JSONObject camera = pushes("parent1", 1).get(0);
        assertEquals("1", camera.getString("msgType"));
        // The message content is the object key, 32 hex digits followed by .jpg; the chat's local
        // copy under roseapp/ must equal the stored bytes.
        String key = camera.getString("msgContent");
        assertTrue(key, key.matches("[0-9a-f]{32}\\.jpg"));
        assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "roseapp/" + key).toPath()), stored(key));

        // the album: the picker lists the media store's folders, then the photos of one
        File photo = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg"));
        // With one photo in one folder, the album picker lists a single folder.
        MediaStoreStandIn.photos.add(photo.getPath());
        chat.findViewById(R.id.pictureBtn).performClick();
        // The picker is opened by hand from the intent the chat started for a result.
        IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        StylePhotoCategoryActivity albums = AppDriver.open(pick.intent);
        ListView folders = albums.findViewById(R.id.mainListView);
        AppDriver.idleUntil(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 1, 10000);
        folders.performItemClick(null, 0, 0);
        IntentForResult folder = shadowOf(albums).getNextStartedActivityForResult();
        StylePhotoCategoryDetailActivity photos = AppDriver.open(folder.intent);
        GridView grid = photos.findViewById(R.id.photoGridView);
        // getView builds a cell, which is passed as the clicked view so that the grid's listener
        // selects photo 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        photos.findViewById(R.id.doFinishBtn).performClick();
        // Each result is passed back by hand with receiveResult, first from the photos screen to
        // the albums screen and then from the albums screen to the chat.
        shadowOf(albums).receiveResult(folder.intent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        assertTrue(albums.isFinishing());
        shadowOf(chat).receiveResult(pick.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        JSONObject album = pushes("parent1", 1).get(0);
        assertEquals("1", album.getString("msgType"));
        // The album photo is uploaded as well, with a non-empty stored object.
        assertTrue(stored(album.getString("msgContent")).length > 0);

        // tapping the picture opens it large in the ZoomImageView; a tap on it closes it
        View picture = row(chat, 0).findViewById(R.id.ccMsgContentPhoto);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        View watcher = chat.findViewById(R.id.picWatcher);
        ImageView large = chat.findViewById(R.id.imageViewPicture);
        assertEquals(View.VISIBLE, watcher.getVisibility());
        assertTrue(large instanceof com.gardera.android.common.zoomimage.ZoomImageView);
        assertNotNull(large.getDrawable());
        // A tap on the large image hides the watcher again.
        large.performClick();
        assertEquals(View.GONE, watcher.getVisibility());
    }

    @Test
    public void teacherHoldsToRecordVoiceWhichIsUploadedSentAndPlayed() throws Exception {
        ExpandableListView list = interactionTab(login("teacher1"), 1, 2);
        ClassCircleActivity chat = openChild(list, 1, 0);
        recordVoice(chat);
        JSONObject push = pushes("parent1", 1).get(0);
        assertEquals("2", push.getString("msgType"));
        // Voice content is the seconds, then "##", then the key; for example "1##" followed by 32
        // hex digits and .amr gives voice[0] = "1".
        String[] voice = push.getString("msgContent").split("##");
        assertTrue(Integer.parseInt(voice[0]) >= 1);
        assertTrue(voice[1], voice[1].matches("[0-9a-f]{32}\\.amr"));
        assertArrayEquals(AMR, stored(voice[1]));

        View bubble = row(chat, 0).findViewById(R.id.ccMsgContentVoice);
        // The bubble shows the seconds followed by two apostrophes, for example "1''".
        assertEquals(voice[0] + "''", ((TextView) bubble).getText().toString());
        bubble.performClick();
        MediaPlayer player = player(chat);
        assertNotNull(player);
        // The player is read from the helper after the click, and its source is the local roseapp
        // copy of the uploaded file.
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(new File(Environment.getExternalStorageDirectory(), "roseapp/" + voice[1]).getPath()),
                shadowOf(player).getDataSource());
    }

    @Test
    public void classPopupSwitchesTheClassMessagesGoTo() throws Exception {
        ExpandableListView list = interactionTab(login("teacher1"), 1, 2);
        ClassCircleActivity chat = openChild(list, 1, 1);
        assertEquals("一年级2班", title(chat));
        chat.findViewById(R.id.classSelect).performClick();
        // The class list opens in a PopupWindow, so it is taken from the latest popup rather than
        // from the activity's views.
        ListView popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_listview);
        assertEquals("一年级1班", ((TextView) popup.getAdapter().getView(0, null, popup).findViewById(R.id.ccClassName)).getText());
        popup.performItemClick(null, 0, 0);
        idle();
        // Picking row 0 moves the chat to class 2001, and the next send carries that classId.
        assertEquals("一年级1班", title(chat));

        send(chat, "换到1班");
        JSONObject push = pushes("parent1", 1).get(0);
        assertEquals("2001", push.getString("classId"));
        assertEquals("换到1班", push.getString("msgContent"));
    }

    @Test
    public void aVoiceMessageArrivingWhileTheCircleIsOpenShowsAtOnceAndPlays() throws Exception {
        ExpandableListView list = interactionTab(login("teacher1"), 1, 2);
        ClassCircleActivity chat = openChild(list, 1, 0);
        // The circle starts with no messages.
        assertEquals(0, rows(chat));

        // the parent's phone put a recording into object storage and sent it to the class
        Files.write(server.filesDir().resolve("parent-voice.amr"), AMR);
        post("SendClassCircleMsgAction", "classId", "2001", "msgType", "2", "msgContent", "3##parent-voice.amr",
                "sender", "parent1", "receiver", "teacher1#parent1");
        // The push is delivered while the circle is on top, so the chat adds the message without
        // being reopened.
        deliverPush(pushes("teacher1", 1).get(0), ClassCircleActivity.class);

        AppDriver.idleUntil(() -> rows(chat) == 1, 5000);
        ClassCircleData shown = (ClassCircleData) messages(chat).getAdapter().getItem(1);
        assertEquals("parent1", shown.sendOrReceive);
        assertEquals("张三的父亲", ((TextView) row(chat, 0).findViewById(R.id.ccSendRealName)).getText().toString());
        // the recording is fetched from remoteCSPicAddress and then plays
        File local = new File(Environment.getExternalStorageDirectory(), "roseapp/parent-voice.amr");
        // The recording is downloaded to roseapp/ under the same name before it can be played.
        AppDriver.idleUntil(local::exists, 10000);
        assertArrayEquals(AMR, Files.readAllBytes(local.toPath()));
        View bubble = row(chat, 0).findViewById(R.id.ccMsgContentVoice);
        assertEquals("3''", ((TextView) bubble).getText().toString());
        bubble.performClick();
        assertTrue(player(chat).isPlaying());
        assertEquals(DataSource.toDataSource(local.getPath()), shadowOf(player(chat)).getDataSource());
        assertNothingPushed("parent1");
    }

    @Test
    public void pullingDownLoadsOlderMessagesFromTheLocalTable() {
        TeacherLoginNewMainActivity hub = login("teacher1");
        // Nine messages go straight into the local table with send times ending :01 to :09, so
        // their order is known.
        for (int i = 1; i <= 9; i++) { // nine messages the push receiver stored earlier
            ClassCircleData message = new ClassCircleData();
            message.classId = "2001";
            message.msgType = "0";
            message.msgContent = "消息" + i;
            message.sendRealName = "张三的父亲";
            message.sendOrReceive = "parent1";
            message.sendTime = "2024-05-01 10:00:0" + i;
            message.msgOwner = "teacher1";
            new com.dalletra.roseapp.db.impl.ClassCircleDao().addChartMessage(hub, message);
        }
        ClassCircleActivity chat = openChild(interactionTab(hub, 1, 2), 1, 0);
        // The first load shows the seven newest, messages 3 to 9.
        AppDriver.idleUntil(() -> rows(chat) == 7, 5000);
        assertEquals("消息3", ((ClassCircleData) messages(chat).getAdapter().getItem(1)).msgContent);
        assertEquals("消息9", ((ClassCircleData) messages(chat).getAdapter().getItem(7)).msgContent);

        ListView list = messages(chat);
        // setSelection(0) puts the list at its top so the drag can pull the header down.
        list.setSelection(0);
        idle();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // The drag moves from y 10 through 30, 50 and so on up to 690 in 20-pixel steps, and is
        // then released at 700.
        for (int y = 30; y <= 700; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 50, 700, 0));
        // The pull loads the two older rows, so all nine show with message 1 first.
        AppDriver.idleUntil(() -> rows(chat) == 9, 5000);
        assertEquals("消息1", ((ClassCircleData) messages(chat).getAdapter().getItem(1)).msgContent);
        assertEquals("消息9", ((ClassCircleData) messages(chat).getAdapter().getItem(9)).msgContent);
    }

    @Test
    public void teacherGroupChatSwitchesGroupSendsTextAndVoiceAndShowsArrivals() throws Exception {
        // Group 0 holds the teacher's two groups.
        ExpandableListView list = interactionTab(login("teacher1"), 0, 2);
        GroupCircleActivity chat = openChild(list, 0, 0);
        assertEquals("语文教研组", title(chat));
        chat.findViewById(R.id.classSelect).performClick();
        ListView popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_listview);
        // Popup row 1 is group 3002.
        popup.performItemClick(null, 1, 1);
        idle();
        assertEquals("一年级学生组", title(chat));

        send(chat, "组里好");
        JSONObject text = pushes("parent1", 1).get(0);
        // Group pushes use the keys objectName, groupId, typeName and content, where class pushes
        // use msgType and msgContent.
        assertEquals("组互动", text.getString("objectName"));
        assertEquals("3002", text.getString("groupId"));
        assertEquals("0", text.getString("typeName"));
        assertEquals("组里好", text.getString("content"));

        recordVoice(chat);
        JSONObject voice = pushes("parent1", 1).get(0);
        assertEquals("2", voice.getString("typeName"));
        // The key follows "##" in the content, as in class voice messages.
        assertArrayEquals(AMR, stored(voice.getString("content").split("##")[1]));

        post("SendGroupInterActionMsgAction", "groupId", "3002", "msgType", "0", "msgContent", "收到",
                "sender", "parent1", "receiver", "teacher1#parent1");
        // The chat already holds the teacher's two own messages, so the count is taken just before
        // the arrival.
        int before = rows(chat);
        deliverPush(pushes("teacher1", 1).get(0), GroupCircleActivity.class);
        AppDriver.idleUntil(() -> rows(chat) == before + 1, 5000);
        // row(before) is the newly added last message.
        assertEquals("收到", ((TextView) row(chat, before).findViewById(R.id.ccMsgContent)).getText().toString());
    }

    @Test
    public void olderPickersOpenTheCirclesAndThePreviewShowsAPicture() throws Exception {
        TeacherLoginNewMainActivity hub = login("teacher1");
        // The older class picker is opened directly from the hub.
        InteractionSelectActivity classes = AppDriver.open(new Intent(hub, InteractionSelectActivity.class));
        ListView classList = classes.findViewById(R.id.classAction);
        AppDriver.idleUntil(() -> classList.getAdapter().getCount() == 2, 10000);
        assertTrue(AppDriver.visibleTexts(classes).containsAll(List.of("一年级1班", "一年级2班")));
        // Clicking row 1 opens class 2002.
        classList.performItemClick(null, 1, 1);
        // the picker asks for the class list while the chat opens, and the chat takes it from that reply
        ClassCircleActivity classChat = AppDriver.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // currentClassId is set from the class list reply, which is read by reflection.
        AppDriver.idleUntil(() -> "2002".equals(field(classChat, ClassCircleActivity.class, "currentClassId")), 10000);
        assertEquals("一年级2班", title(classChat));

        InteractionSelectGroupActivity groups = AppDriver.open(new Intent(hub, InteractionSelectGroupActivity.class));
        ListView groupList = groups.findViewById(R.id.classAction);
        AppDriver.idleUntil(() -> groupList.getAdapter() != null && groupList.getAdapter().getCount() == 2, 10000);
        groupList.performItemClick(null, 1, 1);
        GroupCircleActivity groupChat = AppDriver.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The group picker works the same way and sets group 3002.
        AppDriver.idleUntil(() -> "3002".equals(field(groupChat, GroupCircleActivity.class, "currentGroupId")), 10000);
        assertEquals("一年级学生组", title(groupChat));

        File photo = jpeg(new File(Environment.getExternalStorageDirectory(), "roseapp/preview.jpg"));
        ClassCircleImagePreviewActivity preview = AppDriver.open(new Intent(hub, ClassCircleImagePreviewActivity.class)
                .putExtra("previewImageFilePath", photo.getPath()));
        // The preview's content view holds the image as its only child, and a tap on it finishes
        // the screen.
        ImageView image = (ImageView) ((android.view.ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(image.getDrawable());
        image.performClick();
        assertTrue(preview.isFinishing());
    }

    // ---- rules and error paths ----

    @Test
    public void textOver200CharactersStaysLocalAndIsNotSent() {
        ClassCircleActivity chat = openChild(interactionTab(login("teacher1"), 1, 2), 1, 0);
        // 201 characters is one more than the limit, so the send is refused with a toast.
        send(chat, "长".repeat(201));
        waitForToast("输入文本过长，请重新编辑");
        // The text still shows as a local row but is not sent.
        assertEquals(1, rows(chat));
        assertNothingPushed("parent1");
    }

    @Test
    public void aClosedClassIsLeftOutForTheTeacherAndRefusedToTheParent() {
        // IDs and statuses are paired by position and separated by "#"; status "0" for 2001 leaves
        // it out of the teacher's list, as checked below.
        post("CloseInteraction", "classIds", "2001#2002", "isClosedStatus", "0#1", "loginName", "teacher1");
        TeacherLoginNewMainActivity hub = login("teacher1");
        // Only class 2002 remains in the teacher's class group.
        interactionTab(hub, 1, 1);
        List<String> texts = AppDriver.visibleTexts(hub);
        assertTrue(texts.contains("一年级2班"));
        assertFalse(texts.contains("一年级1班"));

        // The parent's only class is 2001, so the group has no children, and clicking its row
        // gives the closed toast and starts nothing.
        ExpandableListView list = interactionTab(login("parent1"), 0, 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForToast("当前班级互动已经关闭，请联系教师开启");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void sendingAfterTheClassWasClosedMeanwhileFailsWithSendError() {
        ClassCircleActivity chat = openChild(interactionTab(login("teacher1"), 1, 2), 1, 0);
        // The class is closed after the chat has opened, so only the send finds out.
        post("CloseInteraction", "classIds", "2001", "isClosedStatus", "0", "loginName", "teacher1");
        send(chat, "还能发吗");
        waitForToast("发送信息失败,该互动已关闭!");
        assertNothingPushed("parent1");
    }

    @Test
    public void aRecordingShorterThanASecondOrMissingIsNotSent() throws Exception {
        ClassCircleActivity chat = openChild(interactionTab(login("teacher1"), 1, 2), 1, 0);
        // Pressing, writing and releasing at once keeps the recording under a second, which gives
        // the too-short toast and deletes the file.
        File tooShort = new File(pressRecord(chat));
        Files.write(tooShort.toPath(), AMR);
        releaseRecord(chat, false);
        waitForToast("语音时长过短");
        assertFalse(tooShort.exists());

        // This time no file is written, so after a full second the release finds no recording and
        // shows the permission toast.
        pressRecord(chat); // nothing gets recorded
        releaseRecord(chat, true);
        waitForToast("请检查录音权限是否开启");
        assertEquals(0, rows(chat));
        assertNothingPushed("parent1");
    }

    @Test
    public void groupChatStillWorksAfterTheScreenIsRecreated() throws Exception {
        ExpandableListView list = interactionTab(login("teacher1"), 0, 2);
        // Child (0, 1) is the student group.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        list.performItemClick(list.getChildAt(position), position, 0);
        // The screen is built through a controller from the started intent, so it can be
        // recreated.
        ActivityController<GroupCircleActivity> screen = Robolectric.buildActivity(GroupCircleActivity.class,
                AppDriver.nextStarted(10000)).setup();
        screen.recreate(); // as Android does when the phone is turned
        idle();
        GroupCircleActivity chat = screen.get();
        // The recreated screen keeps the group and can still send.
        assertEquals("一年级学生组", title(chat));
        send(chat, "转屏以后");
        assertEquals("转屏以后", pushes("parent1", 1).get(0).getString("content"));
        assertEquals(1, rows(chat));
    }

    @Test
    public void theListSaysSoWhenTheServerCannotBeReached() {
        // The login completes while the server is still running, and the server is stopped before
        // the hub loads.
        Intent hub = loginIntent("teacher1");
        server.stop();
        try {
            ExpandableListView list = AppDriver.<TeacherLoginNewMainActivity>open(hub).findViewById(R.id.interactionListview);
            waitForToast("当前网络状态不畅通，请稍后重试！");
            // The class group stays empty after the failed load.
            assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
        } finally {
            // The restart leaves a running server for stopServer to stop.
            server = SchoolServer.start();
        }
    }
}
