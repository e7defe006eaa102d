/*
 * Drives the whole notice-sending flow under Robolectric: the teacher's composer, the recipient
 * picker, the album and camera, the preview, recipient changes from the preview, and sending. It
 * then checks what the stub server queued as a push for the parent. Screens are opened by hand
 * from each started intent and tracked in SCREENS, so a finished child can be closed through its
 * lifecycle and its result handed to its parent with receiveResult. device() resets the shared
 * static state before every test: the server, the mounted storage, the media provider and the two
 * album photos. The remaining tests check the composer's and the post-preview editor's limits on
 * recipients, title, text and photos, and the messages shown for each kind of failed send.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.ClassUserDto;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

/**
 * Sending a notice with photos: the composer (notices tab "发通知"), recipients, album and camera,
 * preview, recipients again, send; and EditNoticeAfterPreview, the editor the preview opens on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeSendTest {

    /**
     * Static because the static helpers use it; a test that stops the server assigns the restarted
     * one here.
     */
    static SchoolServer server;
    /** The device's pictures, as the media store lists them. */
    static final List<String> ALBUM = new ArrayList<>();
    /**
     * Maps each activity opened through open to its controller, so close can drive it through
     * pause, stop and destroy.
     */
    private static final Map<Activity, ActivityController<?>> SCREENS = new HashMap<>();

    /** The media store: lists ALBUM; a file given to the camera stays where the camera writes it. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and sort order, and returns one DATA row per ALBUM
         * path in list order.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String path : ALBUM) c.addRow(new Object[] {path});
            return c;
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Writes are not supported and simply report nothing done.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The school server, an SD card, the media store with two photos in DCIM, and a player for the push sound. */
    static void device() throws IOException {
        server = SchoolServer.start();
        SCREENS.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives every data source default media info, so a player given any sound can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Robolectric.setupContentProvider(Media.class, "media");
        // Cleared and refilled so that album positions 0 and 1 are always a1.jpg and a2.jpg,
        // whatever an earlier test added.
        ALBUM.clear();
        ALBUM.add(photo("DCIM/a1.jpg"));
        ALBUM.add(photo("DCIM/a2.jpg"));
    }

    @Before
    public void setUp() throws IOException {
        device();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes a 64 by 48 JPEG under the external storage directory, creating the missing folders,
     * and returns its absolute path.
     */
    static String photo(String relative) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), relative);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    /** Opens the screen the intent names (created, started, resumed, shown). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            // The class comes from the intent's component name; setup() runs create, start, resume
            // and visible.
            ActivityController<T> c = Robolectric
                    .buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            SCREENS.put(c.get(), c);
            return c.get();
        } catch (ClassNotFoundException e) {
            // A screen class that cannot be loaded fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** The system takes a finished screen away. */
    static void close(Activity screen) {
        // Only a screen opened through open and not yet closed is in the map; any other screen
        // yields null here and the call throws.
        SCREENS.remove(screen).pause().stop().destroy();
    }

    /** The child has finished: it goes away and its result reaches the screen that started it for one. */
    static void back(Activity parent, Intent request, Activity child) {
        // A child that did not finish itself fails the test here, before its result is delivered.
        assertTrue(child.isFinishing());
        close(child);
        // Hands the child's result code and result intent to the parent, paired with the intent
        // the parent started it with.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static Intent started(Class<?> screen) {
        // Waits up to 15000 for the next started intent and fails if it names a different screen.
        Intent next = AppDriver.nextStarted(15000);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static Intent screen(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Logs in on the login screen and returns the hub it starts. */
    static Intent logIn(String login) {
        // Every seeded account uses the password 123456.
        UserLoginActivity screen = open(screen(UserLoginActivity.class));
        ((EditText) screen.findViewById(R.id.usernameText)).setText(login);
        ((EditText) screen.findViewById(R.id.passwordText)).setText("123456");
        screen.findViewById(R.id.loginButton).performClick();
        // The hub intent is returned unopened, so the caller can deliver pushes before the hub is
        // created.
        Intent hub = started(TeacherLoginNewMainActivity.class);
        close(screen);
        return hub;
    }

    /** The push cloud hands the user's queued pushes to the app's receiver. */
    static void deliver(String login) {
        for (String payload : server.pendingPushes(login)) push(payload);
    }

    /** The push cloud hands one payload to the app's receiver, as the Getui SDK's broadcast does. */
    static void push(String payload) {
        // Action 10001 and the payload bytes in UTF-8 are what the app's receiver reads; the
        // package restricts the broadcast to this app.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.igexin.sdk.action.roseapp")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("action", 10001)
                .putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)));
        // A condition that is already true, with no wait, just runs the pending main-looper work,
        // so the receiver has run by the time this returns.
        AppDriver.idleUntil(() -> true, 0);
    }

    static void toast(String text) {
        AppDriver.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** In the recipient picker the screen opened, ticks "all" of these classes and groups (by row) and finishes. */
    static void recipients(Activity from, int[] classRows, int[] groupRows) {
        // The picker is the screen the caller's click just started; its lists are filled only once
        // the server answers, hence the wait for both adapters.
        Intent request = AppDriver.nextStarted(15000);
        Activity pick = open(request);
        ExpandableListView classes = (ExpandableListView) pick.findViewById(R.id.classSendNoticeList);
        ExpandableListView groups = (ExpandableListView) pick.findViewById(R.id.groupSendNoticeList);
        AppDriver.idleUntil(() -> classes.getExpandableListAdapter() != null && groups.getExpandableListAdapter() != null, 15000);
        tickAll(classes, classRows);
        tickAll(groups, groupRows);
        pick.findViewById(R.id.certainSelect).performClick();
        back(from, request, pick);
    }

    private static void tickAll(ExpandableListView list, int[] rows) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Builds a fresh group row for each given position and clicks its check-all box; for
        // example, {0} ticks the first class or group.
        for (int row : rows) adapter.getGroupView(row, false, null, list).findViewById(R.id.checkAllStudent).performClick();
    }

    /** Through the album button: the folder list, then these photos of the first folder, then 完成. */
    static void album(Activity editor, int button, int... photos) {
        editor.findViewById(button).performClick();
        // The album is two screens deep: the folder list, then the photos of the chosen folder.
        Intent albumRequest = started(EditNoticePhotoCategoryActivity.class);
        EditNoticePhotoCategoryActivity album = open(albumRequest);
        ListView folders = (ListView) album.findViewById(R.id.mainListView);
        AppDriver.idleUntil(() -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0, 15000);
        folders.performItemClick(null, 0, 0);
        Intent photosRequest = started(EditNoticePhotoCategoryDetailActivity.class);
        EditNoticePhotoCategoryDetailActivity detail = open(photosRequest);
        GridView grid = (GridView) detail.findViewById(R.id.photoGridView);
        // Each number is a grid position, clicked with the view the adapter builds for that
        // position.
        for (int photo : photos) grid.performItemClick(grid.getAdapter().getView(photo, null, grid), photo, photo);
        detail.findViewById(R.id.doFinishBtn).performClick();
        // The results go back innermost first: the photos reach the folder list, and that result
        // then reaches the editor.
        back(album, photosRequest, detail);
        back(editor, albumRequest, album);
    }

    /** Through the camera button: the camera writes a photo where the app asked for it. */
    static void camera(Activity editor, int button) throws IOException {
        editor.findViewById(button).performClick();
        // The camera is expected to be started with the image-capture action and an output Uri.
        Intent camera = AppDriver.nextStarted(5000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written where the app asked, so RESULT_OK with no data is all the editor
        // receives.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The composer the notices tab's "发通知" opens for the seeded teacher. */
    private static EditClasslNoticeCameraActivity composer() {
        TeacherLoginNewMainActivity hub = open(logIn("teacher1"));
        // rbTwo is the notices tab, and addNotice opens the composer.
        hub.findViewById(R.id.rbTwo).performClick();
        hub.findViewById(R.id.addNotice).performClick();
        return open(started(EditClasslNoticeCameraActivity.class));
    }

    private static int count(Activity screen, int grid) {
        // Counts the photos a screen shows through its grid adapter.
        return ((GridView) screen.findViewById(grid)).getAdapter().getCount();
    }

    @Test
    public void teacherSendsANoticeWithPhotosAndTheParentGetsIt() throws Exception {
        EditClasslNoticeCameraActivity edit = composer();
        edit.findViewById(R.id.selectSendClassBtn).performClick();
        // Ticking the first class alone shows only that class's name as the recipients.
        recipients(edit, new int[] {0}, new int[0]);
        assertEquals("一年级1班", text(edit, R.id.selectSendClassText));
        album(edit, R.id.imageBtn, 1);
        camera(edit, R.id.cameraBtn);
        // One album photo plus one camera photo gives two items.
        assertEquals(2, count(edit, R.id.items));
        type(edit, R.id.cameraNoticeTitle, "家长会");
        type(edit, R.id.cameraNoticeContent, "周五下午三点开家长会");

        edit.findViewById(R.id.previewNoticeBtn).performClick();
        Intent previewRequest = started(PreviewNoticeActivity.class);
        PreviewNoticeActivity preview = open(previewRequest);
        assertEquals("家长会", text(preview, R.id.noticeTitle));
        assertEquals("周五下午三点开家长会", text(preview, R.id.noticeContent));
        assertEquals("一年级1班", text(preview, R.id.selectClassTextView));
        assertEquals(2, count(preview, R.id.noticeImageGrid));
        preview.findViewById(R.id.sendNoticeBtn).performClick();
        toast("发送成功！");
        back(edit, previewRequest, preview);
        assertTrue(edit.isFinishing());
        // The composer finishes itself with listFlag set once the preview has sent.
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("listFlag", false));

        List<String> pushes = server.pendingPushes("parent1");
        assertEquals(1, pushes.size());
        JSONObject notice = new JSONObject(pushes.get(0));
        assertEquals("家长会", notice.getString("title"));
        // The pushed content is the text, then "$", then the uploaded photo keys joined by "#";
        // the "$" is escaped because split takes a regex.
        String[] parts = notice.getString("content").split("\\$");
        assertEquals("周五下午三点开家长会", parts[0]);
        String[] keys = parts[1].split("#");
        assertEquals(2, keys.length);
        // Each key must name a file the server actually stored.
        for (String key : keys) assertTrue(key, Files.isRegularFile(server.filesDir().resolve(key)));

        Intent parentHub = logIn("parent1");
        // The push is delivered before the parent's hub is opened, and the notices tab must then
        // list the notice as its bracketed title followed by its text.
        push(pushes.get(0));
        TeacherLoginNewMainActivity hub = open(parentHub);
        hub.findViewById(R.id.rbTwo).performClick();
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(hub).contains("【家长会】周五下午三点开家长会"), 5000);
    }

    @Test
    public void aMemberWithoutANameDoesNotKeepTheClassesFromTheRecipients() {
        // Adds a member with an empty name to the seeded data before the picker loads it.
        server.addMember("2001", "", "1", "13900000001");
        EditClasslNoticeCameraActivity edit = composer();
        edit.findViewById(R.id.selectSendClassBtn).performClick();
        recipients(edit, new int[] {0}, new int[0]);
        assertEquals("一年级1班", text(edit, R.id.selectSendClassText));
    }

    @Test
    public void previewGoesBackToTheComposerOrToTheRecipients() {
        EditClasslNoticeCameraActivity edit = composer();
        edit.findViewById(R.id.selectSendClassBtn).performClick();
        // Row 1 ticks the second class.
        recipients(edit, new int[] {1}, new int[0]);
        type(edit, R.id.cameraNoticeContent, "明天春游");
        edit.findViewById(R.id.previewNoticeBtn).performClick();
        Intent previewRequest = started(PreviewNoticeActivity.class);
        PreviewNoticeActivity preview = open(previewRequest);
        assertEquals("一年级2班", text(preview, R.id.selectClassTextView));
        // previewReturn gives control back to the composer, which stays open with its recipients
        // and text intact.
        preview.findViewById(R.id.previewReturn).performClick();
        back(edit, previewRequest, preview);
        assertFalse(edit.isFinishing());
        assertEquals("一年级2班", text(edit, R.id.selectSendClassText));
        assertEquals("明天春游", text(edit, R.id.cameraNoticeContent));

        edit.findViewById(R.id.previewNoticeBtn).performClick();
        previewRequest = started(PreviewNoticeActivity.class);
        preview = open(previewRequest);
        preview.findViewById(R.id.selectClassRightImageViewId).performClick();
        Intent pickRequest = started(NoticeSelectAfterPreview.class);
        NoticeSelectAfterPreview pick = open(pickRequest);
        ExpandableListView groups = (ExpandableListView) pick.findViewById(R.id.groupSendNoticeList);
        // Two groups are listed; the child of group 1 holds its member grid.
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        // 一年级学生组: only 张三的父亲, ticked in the member grid
        GridView members = (GridView) groups.getExpandableListAdapter().getChildView(1, 0, true, null, groups).findViewById(R.id.studentList);
        // Position 1 in that grid is the parent; ticking one member adds the group to the
        // recipients.
        CheckBox parent = (CheckBox) members.getAdapter().getView(1, null, members).findViewById(R.id.select_to_send);
        assertEquals("张三的父亲", parent.getText().toString());
        parent.performClick();
        pick.findViewById(R.id.certainSelect).performClick();
        back(preview, pickRequest, pick);
        // The preview lists its recipients joined by commas, classes first.
        assertEquals("一年级2班,一年级学生组", text(preview, R.id.selectClassTextView));
        preview.findViewById(R.id.sendNoticeBtn).performClick();
        toast("发送成功！");
        back(edit, previewRequest, preview);
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("listFlag", false));
        assertEquals(1, server.pendingPushes("parent1").size());
    }

    /** A class or group as the recipient picker hands it on, with every member ticked or none. */
    static ClassData recipient(String id, String name, String logins, String names, boolean ticked) {
        // logins and names are "#"-separated and given in the same order; each user that
        // getClassUser returns is then ticked or unticked.
        ClassData data = new ClassData();
        data.setClassId(id);
        data.setClassName(name);
        data.setClassUserName(names);
        data.setClassUser(logins);
        for (ClassUserDto user : data.getClassUser()) user.setCheckStatus(ticked ? 1 : 0);
        return data;
    }

    /** EditNoticeAfterPreview as the preview opens it: recipients, title, text and photos relative to the SD card. */
    private static Intent editorAfterPreview(ArrayList<ClassData> classes, String text, String... photos) {
        // Photo paths such as "/DCIM/a1.jpg" are relative to the SD card, where photo() wrote
        // them.
        return screen(EditNoticeAfterPreview.class).putParcelableArrayListExtra("accepterList", classes)
                .putParcelableArrayListExtra("accepterGroupList", new ArrayList<ClassData>()).putExtra("noticeTips", "")
                .putExtra("msgContent", text).putStringArrayListExtra("picList", new ArrayList<>(List.of(photos)));
    }

    @Test
    public void editorAfterThePreviewKeepsTheNoticeAndSendsIt() throws Exception {
        // Only the login's side effects are needed here; the hub is never opened.
        logIn("teacher1");
        EditNoticeAfterPreview editor = open(editorAfterPreview(new ArrayList<>(List.of(
                recipient("2001", "一年级1班", "teacher1#parent1", "王老师#张三的父亲", true))), "明天春游", "/DCIM/a1.jpg"));
        assertEquals("明天春游", text(editor, R.id.notice_content));
        assertEquals(1, count(editor, R.id.photoGrid));
        album(editor, R.id.pic_storge, 1);
        assertEquals(2, count(editor, R.id.photoGrid));
        type(editor, R.id.noticeTipsset, "春游");

        editor.findViewById(R.id.pre_notice).performClick();
        PreviewNoticeActivity preview = open(started(PreviewNoticeActivity.class));
        // The editor starts the preview without asking for a result, so Return opens a new editor
        // carrying everything already entered.
        assertNull(preview.getCallingActivity());
        assertEquals(2, count(preview, R.id.noticeImageGrid));
        preview.findViewById(R.id.previewReturn).performClick();
        EditNoticeAfterPreview again = open(started(EditNoticeAfterPreview.class));
        assertEquals(2, count(again, R.id.photoGrid));
        assertEquals("春游", text(again, R.id.noticeTipsset));
        assertEquals("明天春游", text(again, R.id.notice_content));
        again.findViewById(R.id.pre_notice).performClick();
        preview = open(started(PreviewNoticeActivity.class));
        preview.findViewById(R.id.sendNoticeBtn).performClick();
        toast("发送成功！");
        JSONObject notice = new JSONObject(server.pendingPushes("parent1").get(0));
        assertEquals("春游", notice.getString("title"));
        // The album photo added in the editor is sent along with the one passed in, giving two
        // keys.
        assertEquals(2, notice.getString("content").split("\\$")[1].split("#").length);
    }

    @Test
    public void composerChecksRecipientsTitleTextAndPhotoCount() throws Exception {
        EditClasslNoticeCameraActivity edit = composer();
        edit.findViewById(R.id.previewNoticeBtn).performClick();
        // Recipients are checked first, before the title or the text.
        assertEquals("请选择通知接收人", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.selectSendClassBtn).performClick();
        recipients(edit, new int[] {0}, new int[0]);
        edit.findViewById(R.id.previewNoticeBtn).performClick();
        assertEquals("通知内容为空,请编辑内容", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.cameraNoticeTitle, "题".repeat(31));
        type(edit, R.id.cameraNoticeContent, "文");
        edit.findViewById(R.id.previewNoticeBtn).performClick();
        // 31 characters are refused and 30 pass, so the title limit is 30.
        assertEquals("标题不能超过30个字", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.cameraNoticeTitle, "题".repeat(30));
        type(edit, R.id.cameraNoticeContent, "文".repeat(601));
        edit.findViewById(R.id.previewNoticeBtn).performClick();
        assertEquals("内容不能超过600个字", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        album(edit, R.id.imageBtn, 0, 1);
        camera(edit, R.id.cameraBtn);
        album(edit, R.id.imageBtn, 0, 1);
        // Adding two more photos to three would exceed four, so the whole selection is refused and
        // the count stays at 3.
        assertEquals("图片过多，最多只能发送4张图片", ShadowToast.getTextOfLatestToast());
        assertEquals(3, count(edit, R.id.items));
        camera(edit, R.id.cameraBtn);
        assertEquals(4, count(edit, R.id.items));
        edit.findViewById(R.id.imageBtn).performClick();
        // At four photos, both buttons refuse with a toast and start no screen.
        assertEquals("最多只能加入4张图片", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.cameraBtn).performClick();
        assertEquals("最多只能加入4张图片", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        type(edit, R.id.cameraNoticeContent, "文".repeat(600));
        edit.findViewById(R.id.previewNoticeBtn).performClick();
        // Exactly 30 characters of title and 600 of text are accepted.
        assertEquals("题".repeat(30), text(open(started(PreviewNoticeActivity.class)), R.id.noticeTitle));
    }

    @Test
    public void editorAfterThePreviewChecksTitleTextPhotosAndRecipients() {
        // With no recipients, the preview button does nothing at all: no screen and no toast.
        EditNoticeAfterPreview editor = open(editorAfterPreview(new ArrayList<ClassData>(), "文"));
        editor.findViewById(R.id.pre_notice).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());

        editor = open(editorAfterPreview(new ArrayList<>(List.of(recipient("2002", "一年级2班", "teacher1", "王老师", true))), "",
                "/DCIM/a1.jpg", "/DCIM/a2.jpg", "/DCIM/a1.jpg", "/DCIM/a2.jpg"));
        editor.findViewById(R.id.pic_storge).performClick();
        assertEquals("最多只能加入4张图片", ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.pic_camere).performClick();
        assertEquals("最多只能加入4张图片", ShadowToast.getTextOfLatestToast());
        // Four photos are passed in, so both photo buttons refuse at once.
        type(editor, R.id.noticeTipsset, "题".repeat(31));
        editor.findViewById(R.id.pre_notice).performClick();
        assertEquals("标题不能超过30个字！", ShadowToast.getTextOfLatestToast());
        type(editor, R.id.noticeTipsset, "");
        type(editor, R.id.notice_content, "文".repeat(601));
        editor.findViewById(R.id.pre_notice).performClick();
        assertEquals("内容超出字数限制！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        type(editor, R.id.notice_content, "");
        editor.findViewById(R.id.pre_notice).performClick();
        PreviewNoticeActivity preview = open(started(PreviewNoticeActivity.class));
        // A blank title is replaced by eight digits and a fixed suffix, and empty text is accepted
        // when photos are present.
        assertTrue(text(preview, R.id.noticeTitle).matches("\\d{8}通知"));
        assertEquals(4, count(preview, R.id.noticeImageGrid));
    }

    @Test
    public void sendingReportsServerRefusalStorageAndNetworkFailureAndSms() throws Exception {
        EditClasslNoticeCameraActivity edit = composer();
        edit.findViewById(R.id.selectSendClassBtn).performClick();
        // The server refuses this send, and the preview stays open for another attempt.
        recipients(edit, new int[0], new int[] {0}); // 语文教研组: nobody but the sender
        album(edit, R.id.imageBtn, 0);
        edit.findViewById(R.id.previewNoticeBtn).performClick();
        PreviewNoticeActivity preview = open(started(PreviewNoticeActivity.class));
        preview.findViewById(R.id.sendNoticeBtn).performClick();
        toast("发送失败，请稍后重试！");
        assertFalse(preview.isFinishing());

        // Clicking the recipients line on the preview opens the picker again, and the first class
        // is ticked.
        preview.findViewById(R.id.selectClassTextView).performClick();
        recipients(preview, new int[] {0}, new int[0]);
        // clearProperty returns the old value, which is put back once the upload failure has been
        // seen.
        String storage = System.clearProperty("oss.dir"); // the object storage cannot be reached
        preview.findViewById(R.id.sendNoticeBtn).performClick();
        toast("图片上传失败，请稍后重试！");
        assertFalse(preview.isFinishing());
        System.setProperty("oss.dir", storage);

        // With the server down, the send ends in the timeout toast and the preview stays open; the
        // server is then restarted for the next step.
        server.stop();
        preview.findViewById(R.id.sendNoticeBtn).performClick();
        toast("请求超时，请稍后重试！");
        assertFalse(preview.isFinishing());
        server = SchoolServer.start();

        ((CheckBox) preview.findViewById(R.id.sendmessgae)).setChecked(true);
        preview.findViewById(R.id.sendNoticeBtn).performClick();
        toast("发送成功！学校未开通短信服务！");
        assertTrue(preview.isFinishing());
    }
}
