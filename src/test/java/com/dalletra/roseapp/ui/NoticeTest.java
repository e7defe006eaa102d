/*
 * Robolectric tests drive the notice tab against a stub school server that is started before each
 * test and stopped after it. A test logs in through the real login screen, has teacher1 send a
 * notice through the server API, then broadcasts the queued push payload to the app as the push
 * SDK would, and checks the list, the detail, the readers and the replies through the views. The
 * `server` field is the one shared piece of state; helpers such as `teacherSends` and `stored`
 * read it or the app database. Pushes are usually delivered after login so they land on the
 * logged-in user's device.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.roseapp.adapter.EditPreviewPhotoDetailAdapter;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

/**
 * The notice tab: a notice that teacher1 sends to class 2001 reaches the device as the Getui "通知"
 * push; the list, the detail, who read it and the replies, as the seeded parent and teacher.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /**
     * Reassigned inside the failed-reply test when it restarts the server, so `stopServer` always
     * stops whichever instance is current.
     */
    private SchoolServer server;

    @Before
    public void startServer() {
        // A fresh server per test keeps queued pushes, read counts and replies from one test out
        // of the next.
        server = SchoolServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static TeacherLoginNewMainActivity login(String user) {
        // Every call opens a new login screen, so a test can log in as parent1 and later as
        // teacher1 and then act on each hub separately.
        UserLoginActivity screen = AppDriver.open(new Intent(app(), UserLoginActivity.class));
        ((EditText) screen.findViewById(R.id.usernameText)).setText(user);
        ((EditText) screen.findViewById(R.id.passwordText)).setText("123456");
        screen.findViewById(R.id.loginButton).performClick();
        // Waits up to 15 seconds for the activity the login click starts, then opens it as the hub
        // the tests drive.
        return AppDriver.open(AppDriver.nextStarted(15000));
    }

    /** Calls a server action as another device would (a sender elsewhere); kv are the form fields. */
    private static String post(String action, String... kv) {
        // `kv` is read in pairs, key then value: ("messageId", "7", "replyPeople", "teacher1")
        // gives two fields. An odd count throws on `kv[i + 1]`, and a repeated key keeps its last
        // value.
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        // The action name is capitalised into the query, so "replyNotice" becomes
        // "Api.a?doReplyNotice=1" after the configured remote address. An empty action throws at
        // `charAt(0)`.
        return RemoteServerTools.remoteServerVisited(app(), app().getString(R.string.remoteAddress) + "Api.a?do"
                + Character.toUpperCase(action.charAt(0)) + action.substring(1) + "=1", params);
    }

    /** teacher1 sends a notice to class 2001; returns the "通知" push the server queued for parent1. */
    private String teacherSends(String content) {
        // The title is fixed and the content is passed in; tests put the text before "$" and photo
        // names after it, joined by "#", as in "请带上作业本$n1.png#n2.png".
        post("getSendNoticeResourceAddress", "sender", "teacher1", "classIds", "2001", "title", "家长会", "content", content);
        // Takes the first push the server has queued for parent1, which the tests then deliver to
        // whichever user is logged in.
        return server.pendingPushes("parent1").get(0);
    }

    private static String code(String payload) throws Exception {
        // The payload's "code" identifies the notice; tests pass it as `messageId` to server
        // actions and compare it with the detail intent's extra.
        return new JSONObject(payload).getString("code");
    }

    /** Delivers a transparent message to PushDemoReceiver as the Getui SDK broadcasts it. */
    private static void deliver(String payload) {
        // The intent carries the payload as UTF-8 bytes together with fixed task and message ids
        // under the keys the receiver reads.
        Intent push = new Intent("com.igexin.sdk.action.roseapp");
        // Restricting the broadcast to the app's own package means only its receiver gets it.
        push.setPackage(app().getPackageName());
        push.putExtra("action", 10001);
        push.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
        push.putExtra("taskid", "task1");
        push.putExtra("messageid", "msg1");
        app().sendBroadcast(push);
        // Draining the main looper runs the receiver and any work it posts, so the badge and
        // database checks that follow see the delivered notice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Switches the hub to the notice tab and waits until it lists n notices. */
    private static ListView noticeTab(TeacherLoginNewMainActivity hub, int n) {
        // The hub's second tab button switches to the notice list.
        hub.findViewById(R.id.rbTwo).performClick();
        ListView list = ((PullToRefreshListView) hub.findViewById(R.id.pull_listview)).getRefreshableView();
        // Both counts must reach n: the adapter can hold a notice before the list has laid out its
        // row, and the row views are what the tests click. For example, with one header, one
        // footer and one notice, both counts are 3 and 3 - 1 - 1 = 1.
        AppDriver.idleUntil(() -> list.getChildCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n, 5000);
        return list;
    }

    private static View row(ListView list, int i) {
        // `i` counts notices only, so the header count is added, and the first visible position is
        // subtracted because the list holds children only for rows on screen.
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
    }

    private static Intent tapRow(ListView list, int i) {
        // The position includes the headers so the item-click listener receives the same position
        // a real tap would give.
        int position = list.getHeaderViewsCount() + i;
        list.performItemClick(row(list, i), position, list.getItemIdAtPosition(position));
        // Returns the intent the tap started, for example the detail screen, waiting up to five
        // seconds for it.
        return AppDriver.nextStarted(5000);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the first notice of the tab and waits for its read count and its n replies. */
    private static NoticeDetialActivity openFirst(TeacherLoginNewMainActivity hub, int replies) {
        NoticeDetialActivity detail = AppDriver.open(tapRow(noticeTab(hub, 1), 0));
        // The total starts as "/0" until the read count has loaded; waiting for it and for exactly
        // `replies` rows ensures both server calls have answered before the test asserts.
        AppDriver.idleUntil(() -> !"/0".equals(text(detail, R.id.totalNum)) && replies(detail).size() == replies, 5000);
        return detail;
    }

    /** The reply contents shown on the detail screen, top to bottom. */
    private static List<String> replies(Activity detail) {
        ListView list = (ListView) detail.findViewById(R.id.replyListView);
        List<String> out = new ArrayList<>();
        // Only laid-out rows are read, so the list holds the replies currently on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.replyContent)).getText().toString());
        }
        return out;
    }

    private static ReplyNoticeActivity reply(Intent intent, String content) {
        ReplyNoticeActivity screen = AppDriver.open(intent);
        ((EditText) screen.findViewById(R.id.replyContent)).setText(content);
        screen.findViewById(R.id.send_btn).performClick();
        return screen;
    }

    private static int stored(String code, String owner) {
        // Uses a new helper over the app's own database; tests compare the result with 0 and 1 for
        // a notice code under a given owner.
        return new MessageDataManager(new CustomDatabaseHelper(app()).getWritableDatabase()).findMessgaeByMsgId(code, owner);
    }

    // ---- the jobs ----

    @Test
    public void aPushedNoticeIsListedInTheNoticeTabAndOpensItsDetail() throws Exception {
        // The notice is sent only after login, so the push arrives while parent1 is logged in.
        TeacherLoginNewMainActivity hub = login("parent1");
        String payload = teacherSends("周五下午开家长会$");
        deliver(payload);
        // An unread notice turns on the badge of the notice tab button straight after delivery.
        assertEquals(View.VISIBLE, hub.findViewById(R.id.redTwo).getVisibility());

        ListView list = noticeTab(hub, 1);
        assertTrue(AppDriver.visibleTexts(hub).containsAll(Arrays.asList("王老师", "【家长会】周五下午开家长会")));
        // The row shows its own unread marker until it is opened.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.redNoticeItem).getVisibility());

        Intent detail = tapRow(list, 0);
        assertEquals(NoticeDetialActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(code(payload), detail.getStringExtra("messageId"));
        assertEquals("teacher1", detail.getStringExtra("senderId"));
        // Tapping the row is enough to clear its marker, before the detail screen is even shown.
        AppDriver.idleUntil(() -> row(list, 0).findViewById(R.id.redNoticeItem).getVisibility() == View.GONE, 5000);

        NoticeDetialActivity screen = AppDriver.open(detail);
        screen.findViewById(R.id.returnBtn).performClick();
        // Leaving the detail closes it and clears the tab badge once no unread notice remains.
        AppDriver.idleUntil(() -> hub.findViewById(R.id.redTwo).getVisibility() == View.GONE, 5000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void detailShowsSenderContentPhotosReadCountAndRepliesAndCopiesTheText() throws Exception {
        // The stub server serves files from its directory, so an existing image is copied under
        // the two names the notice content lists.
        Files.write(server.filesDir().resolve("n1.png"), Files.readAllBytes(server.filesDir().resolve("show-sports.png")));
        Files.write(server.filesDir().resolve("n2.png"), Files.readAllBytes(server.filesDir().resolve("show-sports.png")));
        TeacherLoginNewMainActivity hub = login("parent1");
        String payload = teacherSends("请带上作业本$n1.png#n2.png");
        // The teacher's reply is posted before delivery so the detail finds one reply when it
        // loads.
        post("replyNotice", "messageId", code(payload), "replyPeople", "teacher1", "replyContent", "别迟到");
        deliver(payload);

        NoticeDetialActivity detail = openFirst(hub, 1);
        List<String> texts = AppDriver.visibleTexts(detail);
        // "1" and "/1" are the read count and the class total, and "(1)" is the reply count.
        assertTrue(texts.containsAll(Arrays.asList("王老师", "【家长会】请带上作业本", "1", "/1", "别迟到", "(1)")));

        GridView photos = (GridView) detail.findViewById(R.id.photoGrid);
        assertEquals(2, photos.getAdapter().getCount());
        // The name the app caches the second photo's thumbnail under; waiting for the file means
        // image loading has finished before the tap.
        File thumb = new File(Environment.getExternalStorageDirectory() + app().getString(R.string.localFile), "n2.png@!96");
        AppDriver.idleUntil(() -> thumb.exists() && photos.getChildCount() == 2, 5000);
        // Tapping the second photo should open the full-size pager on index 1 and pass it both
        // photo names.
        photos.performItemClick(photos.getChildAt(1), 1, 1);
        Intent watch = AppDriver.nextStarted(5000);
        assertEquals(Arrays.asList("n1.png", "n2.png"), watch.getStringArrayListExtra("picUrls"));
        WatchSingleHDPhotoNotice pager = AppDriver.open(watch);
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.viewPager)).getCurrentItem());

        // A long press on the content opens a popup whose copy button puts the shown text, title
        // prefix included, on the clipboard.
        detail.findViewById(R.id.noticeContent).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.copyBtn).performClick();
        assertEquals("【家长会】请带上作业本",
                ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void theTeacherSeesWhoHasAndHasNotReadTheNotice() {
        // Logged in as the sender with no parent having opened the notice, so the read count is
        // expected to be 0.
        TeacherLoginNewMainActivity hub = login("teacher1");
        // the sender's own copy reaches the teacher's device as the same "通知" push
        deliver(teacherSends("周五下午开家长会$"));
        NoticeDetialActivity detail = openFirst(hub, 0);
        assertEquals("0", text(detail, R.id.alreadyRead));

        detail.findViewById(R.id.readParentLayout).performClick();
        Intent readers = AppDriver.nextStarted(5000);
        // The readers screen is opened for the same notice the detail shows.
        assertEquals(detail.getIntent().getStringExtra("messageId"), readers.getStringExtra("messageId"));
        ReaderNumberActivity screen = AppDriver.open(readers);
        GridView read = (GridView) screen.findViewById(R.id.fragment_Read).findViewById(R.id.readedName);
        GridView notRead = (GridView) screen.findViewById(R.id.fragment_NotRead).findViewById(R.id.readedName);
        AppDriver.idleUntil(() -> read.getAdapter() != null && notRead.getAdapter() != null, 5000);
        // The parent's name is absent while the read tab is shown, since nobody has read it yet.
        assertFalse(AppDriver.visibleTexts(screen).contains("张三的父亲"));
        // Switching to the not-read tab shows the parent and hides the read list.
        screen.findViewById(R.id.rbTwo).performClick();
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(screen).contains("张三的父亲"), 5000);
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_Read).getVisibility());
    }

    @Test
    public void theParentRepliesToTheNoticeAndTheTeacherGetsTheReply() throws Exception {
        TeacherLoginNewMainActivity hub = login("parent1");
        String payload = teacherSends("周五下午开家长会$");
        // An earlier teacher reply exists, so the parent's detail starts with one reply.
        post("replyNotice", "messageId", code(payload), "replyPeople", "teacher1", "replyContent", "别迟到");
        deliver(payload);
        NoticeDetialActivity detail = openFirst(hub, 1);

        detail.findViewById(R.id.replyParentLayout).performClick();
        ReplyNoticeActivity screen = reply(AppDriver.nextStarted(5000), "收到，准时参加");
        // The reply screen is headed with the name of the person being answered.
        assertTrue(AppDriver.visibleTexts(screen).contains("回复王老师"));
        AppDriver.idleUntil(screen::isFinishing, 10000);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        // On the parent's detail the new reply is expected above the older one.
        AppDriver.idleUntil(() -> replies(detail).equals(Arrays.asList("收到，准时参加", "别迟到")), 5000);

        // the teacher's device: the notice copy, then the "通知回复" push the server sent to the sender
        TeacherLoginNewMainActivity teacherHub = login("teacher1");
        // The teacher's device gets the same notice push first, so the list has the row the reply
        // push will mark.
        deliver(payload);
        ListView list = noticeTab(teacherHub, 1);
        // Opening the row once clears its unread marker, so the markers checked below can only
        // come from the reply push.
        tapRow(list, 0); // read once, before the reply arrives
        // The first push queued for teacher1 is the reply notification the server sent to the
        // sender.
        deliver(server.pendingPushes("teacher1").get(0));
        // The reply indicator appears on the row, and the row marker and the tab badge come back
        // with it.
        AppDriver.idleUntil(() -> row(list, 0).findViewById(R.id.leaveMessage).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.redNoticeItem).getVisibility());
        assertEquals(View.VISIBLE, teacherHub.findViewById(R.id.redTwo).getVisibility());
        NoticeDetialActivity teacherDetail = AppDriver.open(tapRow(list, 0));
        // On the teacher's reopened detail the replies are expected oldest first.
        AppDriver.idleUntil(() -> replies(teacherDetail).equals(Arrays.asList("别迟到", "收到，准时参加")), 5000);
        // Opening the detail clears the reply indicator on the row.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.leaveMessage).getVisibility());
    }

    @Test
    public void theTeacherAnswersAParentsReplyFromItsRow() throws Exception {
        // The parent's question is addressed to teacher1 and posted before the teacher logs in.
        String payload = teacherSends("周五下午开家长会$");
        post("replyNotice", "messageId", code(payload), "replyPeople", "parent1", "replyContent", "几点开始？",
                "toPeople", "teacher1", "toName", "王老师");
        TeacherLoginNewMainActivity hub = login("teacher1");
        deliver(payload);
        NoticeDetialActivity detail = openFirst(hub, 1);

        ((ListView) detail.findViewById(R.id.replyListView)).getChildAt(0).findViewById(R.id.replyerLayout).performClick();
        // Tapping a reply's author answers that author, so the intent names parent1 as the person
        // replied to.
        Intent intent = AppDriver.nextStarted(5000);
        assertEquals("parent1", intent.getStringExtra("replyPeople"));
        ReplyNoticeActivity screen = reply(intent, "下午三点");
        assertTrue(AppDriver.visibleTexts(screen).contains("回复张三的父亲"));
        AppDriver.idleUntil(screen::isFinishing, 10000);
        AppDriver.idleUntil(() -> replies(detail).equals(Arrays.asList("几点开始？", "下午三点")), 5000);

        // Reads the stored replies back through the server; the second entry of "datas" is the
        // teacher's answer.
        JSONObject stored = new JSONObject(post("getReplyNoticeList", "messageId", code(payload), "loginName", ""))
                .getJSONArray("jsondata").getJSONObject(0).getJSONArray("datas").getJSONObject(1);
        assertEquals("parent1", stored.getString("toPeople"));
        assertEquals("teacher1", stored.getString("replyPeople"));
        // parent1 is expected to hold exactly one queued push, the reply notification carrying the
        // notice code.
        assertEquals(Arrays.asList("{\"objectName\":\"通知回复\",\"code\":\"" + code(payload) + "\"}"),
                server.pendingPushes("parent1"));
    }

    @Test
    public void photoPagerShowsTheGivenPhotosAndClosesOnTap() {
        Intent intent = new Intent(app(), WatchHDPhotosActivity.class);
        intent.putStringArrayListExtra("imageList", new ArrayList<>(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.jpg")));
        intent.putExtra("currentItem", 1);
        // With this flag the pager is expected to use the edit-preview adapter over the given
        // local paths.
        intent.putExtra("flag", "editNotice");
        WatchHDPhotosActivity screen = AppDriver.open(intent);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPagerPhotos);
        assertTrue(pager.getAdapter() instanceof EditPreviewPhotoDetailAdapter);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        AppDriver.idleUntil(() -> pager.getChildCount() > 0, 5000);
        // The pager may keep several pages as children; clicking the first laid-out page must
        // close the screen.
        pager.getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
    }

    // ---- the rules ----

    @Test
    public void repliesAreFilteredByWhoIsLooking() throws Exception {
        String payload = teacherSends("周五下午开家长会$");
        String code = code(payload);
        // Four replies: one with no recipient, one to parent1, one to parent9, and parent1's own
        // message to teacher1.
        post("replyNotice", "messageId", code, "replyPeople", "teacher1", "replyContent", "致全体");
        post("replyNotice", "messageId", code, "replyPeople", "teacher1", "replyContent", "致张三家长", "toPeople", "parent1");
        post("replyNotice", "messageId", code, "replyPeople", "teacher1", "replyContent", "致李四家长", "toPeople", "parent9");
        post("replyNotice", "messageId", code, "replyPeople", "parent1", "replyContent", "家长留言", "toPeople", "teacher1");

        TeacherLoginNewMainActivity hub = login("parent1");
        deliver(payload);
        // parent1 sees the reply with no recipient, the one addressed to them and their own, in
        // posting order, but not the one to parent9.
        assertEquals(Arrays.asList("致全体", "致张三家长", "家长留言"), replies(openFirst(hub, 3)));

        TeacherLoginNewMainActivity teacherHub = login("teacher1");
        deliver(payload);
        // The sender sees all four replies.
        assertEquals(Arrays.asList("致全体", "致张三家长", "致李四家长", "家长留言"), replies(openFirst(teacherHub, 4)));
    }

    @Test
    public void openingANoticeCountsAsReadAndParentsCannotOpenTheReaders() throws Exception {
        String payload = teacherSends("周五下午开家长会$");
        TeacherLoginNewMainActivity hub = login("parent1");
        deliver(payload);
        NoticeDetialActivity detail = openFirst(hub, 0);
        // For a parent the readers entry starts nothing, which the null next-started activity
        // confirms.
        detail.findViewById(R.id.readParentLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // opening the notice told the server that parent1 read it
        String code = code(payload);
        // Polls the server directly until the read is recorded, because the detail reports it in
        // the background.
        AppDriver.idleUntil(() -> post("getNotReadTotalNum", "messageId", code).contains("\"readNum\":\"1\""), 5000);
        TeacherLoginNewMainActivity teacherHub = login("teacher1");
        deliver(payload);
        NoticeDetialActivity teacherDetail = openFirst(teacherHub, 0);
        // The teacher now sees one reader out of a class total of one.
        assertEquals("1", text(teacherDetail, R.id.alreadyRead));
        assertEquals("/1", text(teacherDetail, R.id.totalNum));
        teacherDetail.findViewById(R.id.readParentLayout).performClick();
        ReaderNumberActivity readers = AppDriver.open(AppDriver.nextStarted(5000));
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(readers).contains("张三的父亲"), 5000);
        // The readers screen opens on the read tab, which now lists the parent.
        assertEquals(View.VISIBLE, readers.findViewById(R.id.fragment_Read).getVisibility());
    }

    @Test
    public void aNoticeIsStoredOnceAndAClearedNoticeStaysAway() throws Exception {
        TeacherLoginNewMainActivity hub = login("parent1");
        String payload = teacherSends("周五下午开家长会$");
        String code = code(payload);
        deliver(payload);
        // The same payload delivered twice must still leave a single stored row.
        deliver(payload);
        assertEquals(1, stored(code, "parent1"));
        ListView list = noticeTab(hub, 1);

        row(list, 0).findViewById(R.id.deleteButton).performClick();
        // Deleting asks for confirmation; the dialog's positive button completes it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_btn).performClick();
        noticeTab(hub, 0);
        AppDriver.idleUntil(() -> hub.findViewById(R.id.redTwo).getVisibility() == View.GONE, 5000);
        assertEquals(0, stored(code, "parent1"));
        // After deletion the code is recorded under the owner "000000" instead of parent1.
        assertEquals(1, stored(code, "000000"));

        // A repeated notice push and a reply push for the cleared code must neither bring the
        // notice back nor light the badge.
        deliver(payload);
        deliver("{\"objectName\":\"通知回复\",\"code\":\"" + code + "\"}");
        noticeTab(hub, 0);
        assertEquals(0, stored(code, "parent1"));
        assertEquals(View.GONE, hub.findViewById(R.id.redTwo).getVisibility());
    }

    @Test
    public void aFailedReplyKeepsTheReplyScreenAndSaysWhy() throws Exception {
        TeacherLoginNewMainActivity hub = login("parent1");
        // a notice the server does not know: the reply is refused
        deliver(teacherSends("周五下午开家长会$").replace("\"code\":\"", "\"code\":\"9"));
        NoticeDetialActivity detail = AppDriver.open(tapRow(noticeTab(hub, 1), 0));
        detail.findViewById(R.id.replyParentLayout).performClick();
        Intent intent = AppDriver.nextStarted(5000);

        // Whitespace-only content is rejected on the device with a toast, and the screen stays
        // open.
        ReplyNoticeActivity empty = reply(intent, "  ");
        assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        // The same intent opens a fresh reply screen each time.
        ReplyNoticeActivity refused = reply(intent, "收到");
        AppDriver.idleUntil(() -> app().getString(R.string.sendMessageError).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(refused.isFinishing());

        // With the server stopped the request times out; the `finally` restarts it so later steps
        // and `stopServer` have a live server.
        server.stop();
        try {
            ReplyNoticeActivity offline = reply(intent, "收到");
            AppDriver.idleUntil(() -> app().getString(R.string.requestTimeOut).equals(ShadowToast.getTextOfLatestToast()), 15000);
            assertFalse(offline.isFinishing());
        } finally {
            server = SchoolServer.start();
        }
        // None of the three failed attempts added a reply to the open detail.
        assertTrue(replies(detail).isEmpty());
    }

    @Test
    public void theListShowsAPageOfSevenAndLoadsMoreAtTheEnd() throws Exception {
        TeacherLoginNewMainActivity hub = login("parent1");
        // Nine notices are delivered, two more than the first page holds.
        for (int i = 1; i <= 9; i++) {
            deliver(teacherSends("第" + i + "条$"));
        }
        hub.findViewById(R.id.rbTwo).performClick();
        PullToRefreshListView pull = (PullToRefreshListView) hub.findViewById(R.id.pull_listview);
        ListView list = pull.getRefreshableView();
        int extras = list.getHeaderViewsCount() + list.getFooterViewsCount();
        // Only the first page of seven is loaded at first.
        AppDriver.idleUntil(() -> list.getAdapter().getCount() - extras == 7, 5000);

        // the user flings to the end of the list and it comes to rest
        for (int i = 0; i < 20; i++) {
            // Twenty scrolls of 200 pixels move the list to its end.
            list.scrollListBy(200);
        }
        // The pull list's scroll listener is called with the idle state directly; that idle
        // callback at the end of the list is what loads the next page.
        pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page adds the remaining two, giving nine.
        AppDriver.idleUntil(() -> list.getAdapter().getCount() - extras == 9, 5000);
    }
}
