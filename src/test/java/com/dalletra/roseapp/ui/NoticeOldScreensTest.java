/*
 * Drives the older notice activities under Robolectric end to end, using NoticeSendTest's static
 * helpers to log in, open screens, follow the intents a screen starts and hand results back to the
 * caller. The class-notice tests first send a notice through the list, editor and preview chain.
 * They then check the teacher's read count, the dialog of readers who have not read it, and the
 * way a parent's reading changes that count. The school-notice tests push notices in, check that
 * voice files are downloaded and the stored content points at the local copy, and drive the
 * composer's length and picture limits. The tabbed-composer test installs three shadows so TabHost
 * and LocalActivityManager run real tab activities inside the host.
 */
package com.dalletra.roseapp.ui;

import static com.dalletra.roseapp.ui.NoticeSendTest.back;
import static com.dalletra.roseapp.ui.NoticeSendTest.close;
import static com.dalletra.roseapp.ui.NoticeSendTest.deliver;
import static com.dalletra.roseapp.ui.NoticeSendTest.logIn;
import static com.dalletra.roseapp.ui.NoticeSendTest.open;
import static com.dalletra.roseapp.ui.NoticeSendTest.push;
import static com.dalletra.roseapp.ui.NoticeSendTest.recipients;
import static com.dalletra.roseapp.ui.NoticeSendTest.screen;
import static com.dalletra.roseapp.ui.NoticeSendTest.started;
import static com.dalletra.roseapp.ui.NoticeSendTest.text;
import static com.dalletra.roseapp.ui.NoticeSendTest.toast;
import static com.dalletra.roseapp.ui.NoticeSendTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.dto.MessageDto;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The older notice screens, started with the extras their callers pass: class notices with read counts,
 * school notices with pictures and voice files, and the tabbed composer.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeOldScreensTest {

    @Before
    public void setUp() throws IOException {
        // Shared device and server setup from NoticeSendTest; the server it starts is stopped in
        // tearDown, so each test begins against a fresh one.
        NoticeSendTest.device();
    }

    @After
    public void tearDown() {
        NoticeSendTest.server.stop();
    }

    /** The real TabHost, not Robolectric's stand-in (which makes no tab views and starts no tab activities). */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Runs each tab's activity as a child of the host, as LocalActivityManager does on a device. */
    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        /**
         * The shadowed manager; its private mParent field is read so that every tab activity gets
         * the host as its parent.
         */
        @RealObject LocalActivityManager real;
        /**
         * Keyed by tab id, so a tab that is shown again gets the same activity back instead of a
         * second instance.
         */
        private final Map<String, Activity> started = new HashMap<>();
        /**
         * Controllers in start order; dispatchDestroy walks this list to tear every tab activity
         * down.
         */
        private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
        /**
         * The activity from the latest startActivity call; null until the first tab starts.
         */
        private Activity current;

        /**
         * Returns the tab's window, building the activity only on first use. The intent must name
         * an explicit component, since its class name is loaded with Class.forName. A class that
         * is not on the classpath throws ClassNotFoundException.
         */
        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            current = started.get(id);
            if (current == null) {
                ActivityController<? extends Activity> c = Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
                // Makes the child's getParent return the host activity, as a tab child has on a
                // device, so that what the child starts or returns goes through the host.
                shadowOf(c.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
                // The activity is driven through create, start, postCreate and resume before its
                // window is handed back, so its views exist when the tab shows them.
                current = c.create().start().postCreate(null).resume().get();
                started.put(id, current);
                running.add(c);
            }
            return current.getWindow();
        }

        /**
         * Ignores the finishing flag and pauses, stops and destroys every tab activity in the
         * order they started; this is what closes the tab screens when the host is destroyed.
         */
        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> c : running) {
                c.pause().stop().destroy();
            }
        }

        /**
         * The test reads this through the host's groupActivity field to see which tab activity is
         * in front.
         */
        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }
    }

    /**
     * msgKindId is always "1"; callers choose kindName and msgType, for example "10005" for class
     * notices and "10003" for school notices.
     */
    private static Intent withKind(Class<?> list, String kindName, String msgType) {
        return screen(list).putExtra("kindName", kindName).putExtra("msgKindId", "1").putExtra("msgType", msgType);
    }

    /**
     * getChildCount counts rows that are laid out, not adapter items, so this waits up to 5000 ms
     * until exactly count rows are on screen.
     */
    private static ListView rows(Activity list, int count) {
        ListView rows = (ListView) list.findViewById(R.id.schoolNoticeDataList);
        AppDriver.idleUntil(() -> rows.getChildCount() == count, 5000);
        return rows;
    }

    /** The teacher sends "明天春游" to class 2001 from the class notice list's "发通知"; the list gets listFlag. */
    private static void sendClassNotice() {
        logIn("teacher1");
        ClassNoticeActivity list = open(withKind(ClassNoticeActivity.class, "班级通知", "10005"));
        list.findViewById(R.id.addSchoolNotice).performClick();
        // started returns the intent the list just started; opening that same intent keeps the
        // request available for back.
        Intent editRequest = started(EditClasslNoticeCameraActivity.class);
        EditClasslNoticeCameraActivity edit = open(editRequest);
        edit.findViewById(R.id.selectSendClassBtn).performClick();
        // Chooses the first entry of the first recipient list and nothing from the second.
        recipients(edit, new int[] {0}, new int[0]);
        type(edit, R.id.cameraNoticeContent, "明天春游");
        edit.findViewById(R.id.previewNoticeBtn).performClick();
        Intent previewRequest = started(PreviewNoticeActivity.class);
        PreviewNoticeActivity preview = open(previewRequest);
        preview.findViewById(R.id.sendNoticeBtn).performClick();
        // The success toast is awaited before going back, so the preview's send has finished
        // first.
        toast("发送成功！");
        // Results are returned in reverse order of opening: preview to editor, then editor to
        // list. Closing the list lets later tests open a fresh one.
        back(edit, previewRequest, preview);
        back(list, editRequest, edit);
        close(list);
    }

    /** The teacher's class notice list; waits for the read count of the one notice sent. */
    private static ListView teachersRowWithCount(String count) {
        // Reopens the list as the teacher. The longer 15000 ms wait is for the count text, which
        // changes after the row is already laid out.
        logIn("teacher1");
        ListView rows = rows(open(withKind(ClassNoticeActivity.class, "班级通知", "10005")), 1);
        TextView rate = (TextView) rows.getChildAt(0).findViewById(R.id.returnNumText);
        AppDriver.idleUntil(() -> count.equals(rate.getText().toString()), 15000);
        return rows;
    }

    @Test
    public void classNoticesShowTheReadCountAndWhoHasNotRead() {
        sendClassNotice();
        // The count reads as readers over recipients: "0/1" means none of the one recipient has
        // read yet, and it becomes "1/1" after the parent reads.
        ListView rows = teachersRowWithCount("0/1");
        // The list view was inflated by the activity, so its context is that activity.
        Activity list = (Activity) rows.getContext();
        List<String> shown = AppDriver.visibleTexts(list);
        assertTrue(shown.toString(), shown.containsAll(List.of("王老师", "通知预览：明天春游", "0/1")));
        // The row's picture grid shows the drawable the adapters name by the number 2130837785: test1.
        ImageView picture = (ImageView) ((GridView) rows.getChildAt(0).findViewById(R.id.gridViewId)).getAdapter()
                .getView(0, null, null).findViewById(R.id.itemImage);
        assertEquals(2130837785, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals("test1", list.getResources().getResourceEntryName(2130837785));

        // Tapping the count opens a dialog of those who have not read. It is polled until its
        // studentName view exists, because the names fill in after the dialog appears.
        rows.getChildAt(0).findViewById(R.id.returnNumText).performClick();
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.studentName) != null, 15000);
        Dialog names = ShadowDialog.getLatestDialog();
        assertEquals("张三的父亲", ((TextView) names.findViewById(R.id.studentName)).getText().toString());
        names.dismiss();

        // The row's footer opens the unread screen instead of a dialog; it shows the same count
        // plus the unread total.
        rows.getChildAt(0).findViewById(R.id.footReturnNumId).performClick();
        ReadedStudentActivity unread = open(started(ReadedStudentActivity.class));
        AppDriver.idleUntil(() -> "0/1".equals(text(unread, R.id.numReaded)), 15000);
        assertEquals("1", text(unread, R.id.numWithoutRead));
        assertTrue(AppDriver.visibleTexts(unread).contains("张三的父亲"));
    }

    @Test
    public void aNoticeArrivingOnTheClassListKeepsTheRowsInStep() {
        sendClassNotice();
        ListView rows = teachersRowWithCount("0/1");
        Activity list = (Activity) rows.getContext();
        // Built with the same shape the push service broadcasts: the "newmessage" action with the
        // MessageDto as the serializable "result" extra.
        MessageDto arrived = new MessageDto();
        arrived.setMsgKind("1");
        arrived.setMsgTitle("放假通知");
        arrived.setMsgContent("国庆放假$");
        arrived.setSorTime("2024-04-09 10:00:00");
        arrived.setSendStatus("1");
        list.sendBroadcast(new Intent("com.gardera.android.broadcast.newmessage").putExtra("result", (Serializable) arrived));
        // getCount is the adapter's size, so two means the new notice was added next to the first
        // one.
        AppDriver.idleUntil(() -> rows.getCount() == 2, 5000);
        rows.setSelection(1);
        // setSelection is asynchronous, so the first visible position is polled before the
        // scroll-stop is reported.
        AppDriver.idleUntil(() -> rows.getFirstVisiblePosition() == 1, 5000);
        ((AbsListView.OnScrollListener) rows.getAdapter()).onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(AppDriver.visibleTexts(list).contains("通知预览：明天春游"));
    }

    @Test
    public void aParentReadingAClassNoticeCountsForTheTeacher() throws Exception {
        sendClassNotice();
        logIn("parent1");
        // As the parent, the pending notices are pulled from the server before the list opens.
        deliver("parent1");
        ClassNoticeActivity list = open(withKind(ClassNoticeActivity.class, "班级通知", "10005"));
        ListView rows = rows(list, 1);
        assertTrue(AppDriver.visibleTexts(list).contains("通知预览：明天春游"));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent detailIntent = started(SchoolNoticeDetailActivity.class);
        // The detail intent carries the row's state before opening: sent ("1") and not yet read
        // ("0").
        assertEquals("1", detailIntent.getStringExtra("sendStatus"));
        assertEquals("0", detailIntent.getStringExtra("readStatus"));
        SchoolNoticeDetailActivity detail = open(detailIntent);
        assertEquals("明天春游", text(detail, R.id.schoolNoticeContent));
        // Built without a database; each poll gives it a newly opened readable database, so every
        // check sees the latest writes.
        MessageDataManager messages = new MessageDataManager(null);
        String code = detailIntent.getStringExtra("serverMessageId");
        AppDriver.idleUntil(() -> {
            messages.setDb(new CustomDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase());
            // Polls until the lookup for kind "1" and this notice's server id returns 1.
            return messages.findReadStatus1("1", code) == 1;
        }, 15000);

        // Once the parent's read reaches the server, the teacher's row must show "1/1".
        teachersRowWithCount("1/1");
    }

    @Test
    public void schoolNoticesFetchVoiceFilesAndKeepThemWithTheNotice() throws Exception {
        // Three bytes under the name the notice's content refers to ("$/talk.amr"), so the server
        // can serve the voice file.
        Files.write(NoticeSendTest.server.filesDir().resolve("talk.amr"), new byte[] {1, 2, 3});
        logIn("parent1");
        // A voice notice as the push cloud delivers it (the app itself sends notices with text and pictures only).
        push("{\"objectName\":\"通知\",\"id\":\"9\",\"type\":\"1\",\"content\":\"$/talk.amr\",\"code\":\"9\",\"sender\":\"王老师\","
                + "\"sendTime\":\"2024-04-08 09:00:00\",\"title\":\"校长讲话\",\"receiver\":\"parent1\",\"headphotoPath\":\"\",\"senderName\":\"teacher1\"}");
        TeacherSchoolNoticeActivity list = open(withKind(TeacherSchoolNoticeActivity.class, "学校通知", "10003"));
        ListView rows = rows(list, 1);
        assertTrue(AppDriver.visibleTexts(list).containsAll(List.of("校长讲话", "点击查看详情...")));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        SchoolNoticeDetailActivity detail = open(started(SchoolNoticeDetailActivity.class));
        // Exact visible texts, in order: screen title, notice title, date and sender's real name
        // joined by two spaces, then the voice file's name.
        assertEquals(List.of("查看学校通知", "校长讲话", "2024-04-08  王老师", "talk.amr"), AppDriver.visibleTexts(detail));
        // Opening the detail downloaded the voice file into the roseapp folder of external
        // storage.
        File local = new File(Environment.getExternalStorageDirectory(), "roseapp/talk.amr");
        assertTrue(local.exists());

        // The model limits the query to parent1's messages; the first row returned is the pushed
        // notice.
        MessageDto model = new MessageDto();
        model.setMsgOwner("parent1");
        MessageDataManager messages = new MessageDataManager(new CustomDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase());
        messages.setModel(model);
        MessageDto row = messages.findAllInfo(1, 7, 0).get(0);
        // The stored content now names the local path instead of the server path, and the notice
        // still counts as unread.
        assertEquals("$/roseapp/talk.amr", row.getMsgContent());
        assertEquals("0", row.getReadStatus());
        close(detail);
        close(list);

        // With the server copy gone, reopening the notice must rely on the stored local path: the
        // detail intent carries it as allContent and still shows the file name.
        Files.delete(NoticeSendTest.server.filesDir().resolve("talk.amr"));
        list = open(withKind(TeacherSchoolNoticeActivity.class, "学校通知", "10003"));
        rows = rows(list, 1);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent again = started(SchoolNoticeDetailActivity.class);
        assertEquals("$/roseapp/talk.amr", again.getStringExtra("allContent"));
        assertTrue(AppDriver.visibleTexts(open(again)).contains("talk.amr"));
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class, TabActivities.class})
    public void tabbedComposerSendsTheWholeSchoolANoticeWithAPicture() throws Exception {
        logIn("teacher1");
        // setup runs the host through create, start, postCreate, resume and visible, which makes
        // TabActivities start the first tab shown.
        ActivityController<TeacherNoticeOperateActivity> hostRun = Robolectric.buildActivity(
                TeacherNoticeOperateActivity.class, screen(TeacherNoticeOperateActivity.class)).setup();
        TeacherNoticeOperateActivity host = hostRun.get();
        TabHost tabs = (TabHost) host.findViewById(R.id.tabhost);
        // The host opens on index 3, the fourth tab, whose activity is the school composer.
        assertEquals(3, tabs.getCurrentTab());
        Activity composer = ReflectionHelpers.<LocalActivityManager>getField(host, "groupActivity").getCurrentActivity();
        assertTrue(composer instanceof EditSchoolNoticeCameraActivity);
        composer.findViewById(R.id.imageView1).performClick();
        Intent pickRequest = started(EditSchoolNoticePicDisplayActivity.class);
        EditSchoolNoticePicDisplayActivity pick = open(pickRequest);
        GridView grid = (GridView) pick.findViewById(R.id.child_grid);
        // Two cells must be laid out before the second one's checkbox is tapped.
        AppDriver.idleUntil(() -> grid.getChildCount() == 2, 5000);
        grid.getChildAt(1).findViewById(R.id.child_checkbox).performClick();
        // One picture is chosen, out of the limit of 10.
        assertEquals("最多添加10张照片（1/10）", text(pick, R.id.picCount));
        pick.findViewById(R.id.finish).performClick();
        // The picker's result goes to the host, because the composer's parent is the host; the
        // composer's picture label then shows 1/10.
        back(host, pickRequest, pick);
        assertEquals("图片（1/10）", text(composer, R.id.textView1));
        composer.findViewById(R.id.addSchoolNotice).performClick();
        toast("发送成功！");
        // After a send inside a tab, the composer clears its pictures and stays open. The
        // standalone composer, by contrast, finishes and returns listFlag.
        assertEquals("图片（0/10）", text(composer, R.id.textView1));
        assertFalse(composer.isFinishing());

        // The content is "$" followed by a picture name ending in ".jpg", the form the school
        // notice carries its pictures in.
        String payload = NoticeSendTest.server.pendingPushes("parent1").get(0);
        assertTrue(new JSONObject(payload).getString("content").matches("\\$\\w+\\.jpg"));
        // Switching to tab 0 starts the class notice screen through the same manager, and it
        // becomes the current activity.
        tabs.setCurrentTab(0);
        assertTrue(ReflectionHelpers.<LocalActivityManager>getField(host, "groupActivity").getCurrentActivity()
                instanceof TeacherClassNoticeActivity);
        // Asserts that ImageMainActivity was started along the way.
        started(ImageMainActivity.class);
        hostRun.pause().stop().destroy(); // the tabs' screens close with the host
        // The composer was destroyed by TabActivities.dispatchDestroy when the host went.
        assertTrue(composer.isDestroyed());

        logIn("parent1");
        // The parent receives exactly the payload the teacher's send produced.
        push(payload);
        TeacherSchoolNoticeActivity list = open(withKind(TeacherSchoolNoticeActivity.class, "学校通知", "10003"));
        ListView rows = rows(list, 1);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        SchoolNoticeDetailActivity detail = open(started(SchoolNoticeDetailActivity.class));
        ListView pictures = (ListView) detail.findViewById(R.id.items);
        // Waits for the picture row and for its click listener too; clicking before the listener
        // is set would not show the viewer.
        AppDriver.idleUntil(() -> pictures.getChildCount() == 1 && pictures.getChildAt(0).findViewById(R.id.photoImage).hasOnClickListeners(), 15000);
        pictures.getChildAt(0).findViewById(R.id.photoImage).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.picWatcher).getVisibility());
    }

    @Test
    public void schoolComposerChecksItsLimitsAndReturnsListFlag() throws IOException {
        // Adds a3 to a11, nine photos, on top of the two the album already shows, so the picker
        // offers 11.
        for (int i = 3; i <= 11; i++) NoticeSendTest.ALBUM.add(NoticeSendTest.photo("DCIM/a" + i + ".jpg"));
        logIn("teacher1");
        EditSchoolNoticeCameraActivity composer = open(withKind(EditSchoolNoticeCameraActivity.class, "学校通知", "10003"));
        composer.findViewById(R.id.addSchoolNotice).performClick();
        // An empty notice is refused first.
        assertEquals("通知内容为空,请编辑内容", ShadowToast.getTextOfLatestToast());
        // A 31-character title with one character of content trips the 30-character title limit.
        type(composer, R.id.editText1, "题".repeat(31));
        type(composer, R.id.editText2, "文");
        composer.findViewById(R.id.addSchoolNotice).performClick();
        assertEquals("标题不能超过30个字", ShadowToast.getTextOfLatestToast());
        // With the title cleared, 601 characters trip the 600-character content limit.
        type(composer, R.id.editText1, "");
        type(composer, R.id.editText2, "文".repeat(601));
        composer.findViewById(R.id.addSchoolNotice).performClick();
        assertEquals("内容不能超过600个字", ShadowToast.getTextOfLatestToast());

        composer.findViewById(R.id.imageView1).performClick();
        Intent pickRequest = started(EditSchoolNoticePicDisplayActivity.class);
        EditSchoolNoticePicDisplayActivity pick = open(pickRequest);
        GridView grid = (GridView) pick.findViewById(R.id.child_grid);
        // Cells are taken from the adapter rather than from laid-out children, since the grid need
        // not lay out all 11. The eleventh tap is refused with a toast, so the count stays at 10.
        for (int i = 0; i < 11; i++) grid.getAdapter().getView(i, null, grid).findViewById(R.id.child_checkbox).performClick();
        assertEquals("最多添加10张照片!", ShadowToast.getTextOfLatestToast());
        assertEquals("最多添加10张照片（10/10）", text(pick, R.id.picCount));
        pick.findViewById(R.id.finish).performClick();
        back(composer, pickRequest, pick);
        assertEquals("图片（10/10）", text(composer, R.id.textView1));
        // At 10 pictures the camera is refused as well.
        composer.findViewById(R.id.cameraBtn).performClick();
        assertEquals("最多只能加入10张图片", ShadowToast.getTextOfLatestToast());

        // Exactly 600 characters is allowed, so this send succeeds.
        type(composer, R.id.editText2, "文".repeat(600));
        composer.findViewById(R.id.addSchoolNotice).performClick();
        toast("发送成功！");
        // Used on its own, the composer finishes and tells its caller to refresh through listFlag.
        assertTrue(composer.isFinishing());
        assertTrue(shadowOf(composer).getResultIntent().getBooleanExtra("listFlag", false));
    }
}
