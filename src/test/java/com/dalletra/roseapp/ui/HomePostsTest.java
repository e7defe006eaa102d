/*
 * Robolectric tests that drive the home-tab list screens (school news, recipes, class posts,
 * timetable and student-group posts) against a stub school server that is started before each test
 * and stopped after it. The helpers log in, tap a home tile, wait through AppDriver.idleUntil
 * until the first page is shown, and read rows from the ListView inside the pull-to-refresh
 * widget, allowing for its header rows. A faked scroll to the end asks for the next page, and a
 * synthetic touch drag triggers a refresh. Server state is seeded and checked with
 * HomeTabTest.post. Tests that stop the server to force failures start a new one into the field,
 * so the @After stop acts on a running instance.
 */
package com.dalletra.roseapp.ui;

import static com.dalletra.roseapp.ui.HomeTabTest.login;
import static com.dalletra.roseapp.ui.HomeTabTest.post;
import static com.dalletra.roseapp.ui.HomeTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

/** School news and recipes, class posts and student-group posts, reached from the home tab. */
@RunWith(RobolectricTestRunner.class)
public class HomePostsTest {

    /**
     * Replaced for each test; tests that stop it reassign a freshly started server before they
     * end.
     */
    private SchoolServer server;

    @Before
    public void startServer() {
        // Each test begins with the stub server's seeded data. For example, class 2001 and group
        // 3002 hold two posts each, and the school news list holds two items.
        server = SchoolServer.start();
    }

    @After
    public void stopServer() {
        // Runs even after a failed test; the field must hold a started server by then.
        server.stop();
    }

    /** Logs in and taps a home tile; returns the list screen it opens once it shows its first page. */
    private static <T extends Activity> T openFromHome(String user, int tile, String title, int rows) {
        // login returns the hub activity of the logged-in user. The tile's click starts the list
        // screen, whose intent is taken within 5000 ms and opened as T. The cast is unchecked, so
        // callers must name the real screen class.
        TeacherLoginNewMainActivity hub = login(user);
        hub.findViewById(tile).performClick();
        T screen = AppDriver.open(AppDriver.nextStarted(5000));
        // Both conditions are awaited because the rows and the title can appear at different
        // moments. Titles are compared exactly, so class and group titles include their trailing
        // space.
        AppDriver.idleUntil(() -> rowCount(screen) == rows && title.equals(text(screen, R.id.titleName)), 15000);
        return screen;
    }

    private static ListView list(Activity screen) {
        // The widget wraps a plain ListView; counts, adapter positions and item clicks must use
        // that inner view.
        return ((PullToRefreshListView) screen.findViewById(R.id.schoolNoticeDataList)).getRefreshableView();
    }

    private static int rowCount(Activity screen) {
        ListView lv = list(screen);
        // The adapter count includes header and footer views, so they are subtracted. For example,
        // 1 header, 7 posts and 1 footer give 9 - 1 - 1 = 7.
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The view the list shows for post i (0 = first post). */
    private static View row(Activity screen, int i) {
        ListView lv = list(screen);
        // Header views come first in adapter positions, so post i sits at i plus the header count.
        // A fresh view is built with no convertView, so it reflects the adapter's current data
        // even for rows not laid out.
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    private static String rowText(Activity screen, int i, int id) {
        return ((TextView) row(screen, i).findViewById(id)).getText().toString();
    }

    private static boolean deleteShown(Activity screen, int i) {
        return row(screen, i).findViewById(R.id.deleteBtn).getVisibility() == View.VISIBLE;
    }

    private static Intent tapRow(Activity screen, int i) {
        ListView lv = list(screen);
        // Sends the header-shifted position and uses i as the id. The row's listener starts the
        // detail screen, and that intent is returned.
        lv.performItemClick(row(screen, i), i + lv.getHeaderViewsCount(), i);
        return AppDriver.nextStarted(5000);
    }

    /** Drags the list down from its top and lets go, as a user pulls to refresh. */
    private static void pullToRefresh(Activity screen) {
        // Touches go to the wrapping widget rather than the inner list, since the wrapper is the
        // view that reacts to the pull gesture.
        View ptr = screen.findViewById(R.id.schoolNoticeDataList);
        touch(ptr, MotionEvent.ACTION_DOWN, 10);
        // Twenty moves, from y = 50 to y = 810 in 40-pixel steps, follow a press at y = 10: a long
        // downward drag that ends far below the start.
        for (int y = 50; y <= 810; y += 40) {
            touch(ptr, MotionEvent.ACTION_MOVE, y);
        }
        // The release is at the last move's position, so no extra movement is added when the
        // finger lifts.
        touch(ptr, MotionEvent.ACTION_UP, 810);
    }

    private static void touch(View view, int action, float y) {
        // x stays at 100 throughout, so only the vertical distance counts; downTime is 0 and
        // eventTime is the current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    /** The list reports being scrolled to its end and coming to rest there. */
    private static void scrollToEnd(Activity screen) {
        PullToRefreshListView ptr = screen.findViewById(R.id.schoolNoticeDataList);
        int total = ptr.getRefreshableView().getCount();
        // Reports item 0 as the first visible item and every item as visible, so the last item
        // counts as shown. The idle state change after it (0 is SCROLL_STATE_IDLE) is what the
        // paging tests rely on to load the next page.
        ptr.onScroll(ptr.getRefreshableView(), 0, total, total);
        ptr.onScrollStateChanged(ptr.getRefreshableView(), 0);
    }

    /** Picks an entry of the class or group pop-up under the title. */
    private static ListView openPicker(Activity screen) {
        // Tapping the title area opens the picker as a PopupWindow. Robolectric's application
        // shadow records the latest one, and the assertion stops the test if it did not open.
        screen.findViewById(R.id.selectClassLayout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.pop_listview);
    }

    private static void pick(Activity screen, int entry, int rows) {
        // Clicks with a null view and uses the entry index as both position and id. It then waits
        // for the row count that the chosen class or group should show.
        openPicker(screen).performItemClick(null, entry, entry);
        AppDriver.idleUntil(() -> rowCount(screen) == rows, 15000);
    }

    private static void confirmDelete(Activity screen, int i) {
        // The delete button of the row opens a confirmation AlertDialog. Its text is asserted
        // first so that the positive click goes to that dialog and not to some other one.
        row(screen, i).findViewById(R.id.deleteBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否删除该条动态", ((TextView) dialog.getWindow().findViewById(R.id.dialog_text)).getText().toString());
        dialog.getWindow().findViewById(R.id.positive_btn).performClick();
        // Waits only for the dialog to close; callers wait separately for the list to reload to
        // its new row count.
        AppDriver.idleUntil(() -> !dialog.isShowing(), 2000);
    }

    private static String postsOfClass2001() {
        // Asks the server directly for class 2001's first page of seven posts. The raw answer is
        // returned as text, so tests check it with contains.
        return post("GetDisplayClassNoticeInfoAction", "classId", "2001", "showType", "99003", "pageNo", "1", "pageSize", "7");
    }

    /** Eight more school news by teacher1, so the news list has a second page. */
    private static void postEightNews() {
        // With the two seeded news items this makes 10. Pages of 7 give page one 7 rows and page
        // two 3, and totalPage becomes 2.
        for (int i = 0; i < 8; i++) {
            post("GetSendMsgResourceAddress", "showType", "99001", "showTitle", "新闻" + i, "showContent", "第" + i + "条#",
                    "sender", "teacher1", "senderName", "王老师");
        }
    }

    /** Six more posts in class 2001 and in group 3002, so each list has a second page. */
    private static void postSixClassAndGroupPosts() {
        // Each list then holds 2 + 6 = 8 posts: seven on page one and one on page two.
        for (int i = 0; i < 6; i++) {
            post("GetSendMsgResourceAddress", "classIds", "2001", "showType", "99003", "showTitle", "班级" + i,
                    "showContent", "第" + i + "条#", "sender", "teacher1", "senderName", "王老师");
            post("GetSendGroupShow", "groupIds", "3002", "showTitle", "学生组" + i, "showContent", "第" + i + "条#",
                    "sender", "teacher1", "senderName", "王老师");
        }
    }

    /** Opens the detail of post i and waits until its picture has loaded (it then opens the viewer). */
    private static TeacherSchoolNoticeDetialActivity detailWithPicture(Activity screen, int i) {
        // The picture's click listener serves as the readiness signal, so the image tests below
        // can click or long-press it straight away.
        TeacherSchoolNoticeDetialActivity detail = AppDriver.open(tapRow(screen, i));
        ImageView picture = detail.findViewById(R.id.schoolNoticeImage);
        AppDriver.idleUntil(picture::hasOnClickListeners, 15000);
        return detail;
    }

    // ---- jobs ----

    @Test
    public void recipesListOpensTheDetailWithTextPictureViewerAndCopy() {
        // A parent opens the recipe list, which starts with two rows.
        SchoolStyleActivity recipes = openFromHome("parent1", R.id.classRecipes, "食谱", 2);
        assertEquals("食谱", text(recipes, R.id.titleName));
        assertEquals("本周食谱", rowText(recipes, 0, R.id.noticeTitle));
        assertEquals("2024-04-07 17:00", rowText(recipes, 0, R.id.noticeTime));
        assertEquals("周一：米饭、番茄炒蛋、青菜豆腐汤。", rowText(recipes, 0, R.id.noticeContent));
        ImageView thumb = row(recipes, 0).findViewById(R.id.noticeImageId);
        // The thumbnail loads asynchronously. The wait requires a bitmap of the expected 96-pixel
        // width, not just any drawable.
        AppDriver.idleUntil(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 96, 15000);

        TeacherSchoolNoticeDetialActivity detail = detailWithPicture(recipes, 0);
        assertEquals("食谱详情", text(detail, R.id.titleName));
        assertEquals("本周食谱", text(detail, R.id.schoolNoticeTitle));
        // The detail joins the sender name and the send time with three spaces.
        assertEquals("王老师   2024-04-07 17:00", text(detail, R.id.schoolNoticeTime));
        assertEquals("周一：米饭、番茄炒蛋、青菜豆腐汤。", text(detail, R.id.schoolNoticeContent));

        detail.findViewById(R.id.schoolNoticeImage).performClick();
        Intent viewer = AppDriver.nextStarted(5000);
        // The viewer's "imageUrl" extra must hold the path of an existing local file, not a web
        // address.
        assertTrue(new File(viewer.getStringExtra("imageUrl")).isFile());
        WatchSingleHDPhoto photo = AppDriver.open(viewer);
        View image = photo.findViewById(R.id.previewImg);
        assertTrue(((ImageView) image).getDrawable() instanceof BitmapDrawable);
        // A single tap on the preview closes the viewer.
        image.performClick();
        assertTrue(photo.isFinishing());

        // A long press on the content opens a popup with a copy button. Copying puts the content
        // text on the clipboard and dismisses the popup.
        detail.findViewById(R.id.schoolNoticeContent).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.copyBtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("周一：米饭、番茄炒蛋、青菜豆腐汤。", clipboard.getText().toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void teacherPicksAClassAndDeletesAnOwnPost() {
        // Gives class 2002 one post, so switching classes shows a list different from class 2001's
        // two posts.
        post("GetSendMsgResourceAddress", "classIds", "2002", "showType", "99003", "showTitle", "二班升旗",
                "showContent", "二班担任本周升旗手。#", "sender", "teacher1", "senderName", "王老师");
        // As teacher1 the add button is visible, and both seeded rows are the teacher's own, so
        // both show delete.
        ClassStyleActivity classPosts = openFromHome("teacher1", R.id.classDynamic, "一年级1班 ", 2);
        assertEquals("一年级1班 ", text(classPosts, R.id.titleName));
        assertEquals(View.VISIBLE, classPosts.findViewById(R.id.addSchoolNotice).getVisibility());
        assertEquals("春游活动", rowText(classPosts, 0, R.id.noticeTitle));
        assertTrue(deleteShown(classPosts, 0) && deleteShown(classPosts, 1));

        assertEquals(2, openPicker(classPosts).getCount());
        // The picker is dismissed here because pick opens it again.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        // Entry 1 switches the title and the list to class 2002 with its single post; entry 0
        // switches back to class 2001 with two posts.
        pick(classPosts, 1, 1);
        assertEquals("一年级2班 ", text(classPosts, R.id.titleName));
        assertEquals("二班升旗", rowText(classPosts, 0, R.id.noticeTitle));
        pick(classPosts, 0, 2);
        assertEquals("一年级1班 ", text(classPosts, R.id.titleName));

        // Deleting row 0 must remove the post on the server too, as the direct query shows.
        confirmDelete(classPosts, 0);
        AppDriver.idleUntil(() -> rowCount(classPosts) == 1, 15000);
        assertFalse(postsOfClass2001().contains("春游活动"));
        // the remaining row still opens its own post
        assertEquals("书法比赛", tapRow(classPosts, 0).getStringExtra("noticeTitle"));
    }

    @Test
    public void aClassChosenBeforeOpeningIsTheOneShown() {
        post("GetSendMsgResourceAddress", "classIds", "2002", "showType", "99003", "showTitle", "二班升旗",
                "showContent", "二班担任本周升旗手。#", "sender", "teacher1", "senderName", "王老师");
        login("teacher1").findViewById(R.id.classDynamic).performClick();
        Intent start = AppDriver.nextStarted(5000);
        // The extra is added before the screen is created, so the screen starts on class 2002
        // instead of the user's first class.
        start.putExtra("selectClassId", "2002");
        ClassStyleActivity classPosts = AppDriver.open(start);
        AppDriver.idleUntil(() -> rowCount(classPosts) == 1 && "一年级2班 ".equals(text(classPosts, R.id.titleName)), 15000);
        assertEquals("二班升旗", rowText(classPosts, 0, R.id.noticeTitle));
    }

    @Test
    public void parentReadsTimetableWithoutAddOrDelete() {
        // As a parent the add button is gone, rows show no delete, and the picker offers only one
        // class.
        ClassStyleActivity timetable = openFromHome("parent1", R.id.classCurriculum, "一年级1班 ", 1);
        assertEquals("一年级1班 ", text(timetable, R.id.titleName));
        assertEquals(View.GONE, timetable.findViewById(R.id.addSchoolNotice).getVisibility());
        assertEquals("本学期课程表", rowText(timetable, 0, R.id.noticeTitle));
        assertFalse(deleteShown(timetable, 0));
        assertEquals(1, openPicker(timetable).getCount());
        TeacherSchoolNoticeDetialActivity detail = AppDriver.open(tapRow(timetable, 0));
        assertEquals("课程表详情", text(detail, R.id.titleName));
        assertEquals("周一：语文、数学、音乐；周二：数学、英语、体育。", text(detail, R.id.schoolNoticeContent));
    }

    @Test
    public void teacherPicksAStudentGroupAndDeletesAnOwnPost() {
        // teacher1's first group has no posts, so the list waits for 0 rows. Entry 1 is group 3002
        // with two posts.
        StudentGroupDynamicActivity groups = openFromHome("teacher1", R.id.studentGroupDynamic, "语文教研组 ", 0);
        assertEquals("语文教研组 ", text(groups, R.id.titleName));
        pick(groups, 1, 2);
        assertEquals("一年级学生组 ", text(groups, R.id.titleName));
        assertEquals("阅读打卡", rowText(groups, 0, R.id.noticeTitle));
        assertTrue(deleteShown(groups, 0) && deleteShown(groups, 1));

        confirmDelete(groups, 0);
        AppDriver.idleUntil(() -> rowCount(groups) == 1, 15000);
        // Checks group 3002's first page directly on the server after the delete.
        assertFalse(post("GetUserGroupShow", "groupId", "3002", "pageNo", "1", "pageSize", "7").contains("阅读打卡"));
        assertEquals("手工作业", tapRow(groups, 0).getStringExtra("noticeTitle"));
    }

    @Test
    public void parentReadsGroupPostsWithoutAddOrDelete() {
        // A parent lands on group 3002 directly, reads its posts only, and row 1 opens its detail.
        StudentGroupDynamicActivity groups = openFromHome("parent1", R.id.studentGroupDynamic, "一年级学生组 ", 2);
        assertEquals("一年级学生组 ", text(groups, R.id.titleName));
        assertEquals(View.GONE, groups.findViewById(R.id.addSchoolNotice).getVisibility());
        assertFalse(deleteShown(groups, 0) || deleteShown(groups, 1));
        TeacherSchoolNoticeDetialActivity detail = AppDriver.open(tapRow(groups, 1));
        assertEquals("学生组动态详情", text(detail, R.id.titleName));
        assertEquals("请家长协助孩子完成纸飞机手工。", text(detail, R.id.schoolNoticeContent));
    }

    // ---- rules and error paths ----

    @Test
    public void newsPagesUntilTheLastPageAndRefreshReturnsToPageOne() {
        postEightNews();
        SchoolStyleActivity news = openFromHome("teacher1", R.id.schoolDynamic, "校园动态", 7);
        // Newest first: the last of the eight added news items heads page one.
        assertEquals("新闻7", rowText(news, 0, R.id.noticeTitle));
        scrollToEnd(news);
        // The second page appends 3 rows, giving 7 + 3 = 10, and totalPage is then 2.
        AppDriver.idleUntil(() -> rowCount(news) == 10, 15000);
        assertEquals(2, news.totalPage);
        // rows of a later page show their own send time
        assertEquals("春季运动会", rowText(news, 8, R.id.noticeTitle));
        assertEquals("4-8  9:0", rowText(news, 8, R.id.noticeTime));

        scrollToEnd(news);
        // At the last page a further scroll to the end leaves pageNo at 2.
        assertEquals(2, news.pageNo); // the last page asks for nothing more
        pullToRefresh(news);
        // A refresh drops back to page one, with 7 rows and pageNo 1.
        AppDriver.idleUntil(() -> rowCount(news) == 7 && news.pageNo == 1, 15000);
        // Row 1 is the second-newest added news item, and its intent carries that title.
        assertEquals("新闻6", tapRow(news, 1).getStringExtra("noticeTitle"));
    }

    @Test
    public void unreadableAnswersToPagingAndRefreshCloseTheProgress() throws Exception {
        postEightNews();
        SchoolStyleActivity news = openFromHome("teacher1", R.id.schoolDynamic, "校园动态", 7);
        // The real server is stopped so that its port can be taken by a server that gives
        // unreadable answers.
        server.stop();
        AtomicInteger answered = new AtomicInteger();
        // Every request now gets an empty JSON object, and answered counts the replies that the
        // waits on 1 and 2 rely on.
        HttpServer unreadable = SettingsTest.answerEverything("{}", answered);
        try {
            scrollToEnd(news);
            // The progress dialog shown for the paging request is captured right after the scroll
            // starts it; the refresh dialog is captured the same way.
            Dialog paging = ShadowDialog.getLatestDialog();
            AppDriver.idleUntil(() -> answered.get() == 1, 15000);
            pullToRefresh(news);
            Dialog refresh = ShadowDialog.getLatestDialog();
            AppDriver.idleUntil(() -> answered.get() == 2, 15000);
            // The short sleep and the main-looper idle let the work posted after the second answer
            // run before the dialogs are checked.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(paging.isShowing() || refresh.isShowing());
            assertEquals(7, rowCount(news));
            // The failed page is not counted, so pageNo stays at 1 and the next scroll asks for
            // page two again.
            assertEquals(1, news.pageNo); // the page that failed is asked for again
        } finally {
            unreadable.stop(0);
            // A new server is started so that @After stops a running instance.
            server = SchoolServer.start();
        }
    }

    @Test
    public void classAndGroupPagesThatFailToLoadAreAskedForAgain() {
        postSixClassAndGroupPosts();
        // Both screens are opened while the server is up, and each shows its first page of 7.
        ClassStyleActivity classPosts = openFromHome("parent1", R.id.classDynamic, "一年级1班 ", 7);
        StudentGroupDynamicActivity groups = openFromHome("parent1", R.id.studentGroupDynamic, "一年级学生组 ", 7);
        server.stop();
        for (Activity screen : new Activity[] {classPosts, groups}) {
            // Toasts are reset for each screen, so the wait sees this screen's timeout and not the
            // one left by the previous screen.
            ShadowToast.reset();
            scrollToEnd(screen);
            AppDriver.idleUntil(() -> screen.getString(R.string.requestTimeOut).equals(ShadowToast.getTextOfLatestToast()), 15000);
        }
        server = SchoolServer.start();
        // The restarted server is seeded again, so each list once more has an eighth post on page
        // two.
        postSixClassAndGroupPosts();
        for (Activity screen : new Activity[] {classPosts, groups}) {
            scrollToEnd(screen);
            // Scrolling again loads page two, proving that the failed page was asked for again: 7
            // + 1 = 8 rows.
            AppDriver.idleUntil(() -> rowCount(screen) == 8, 15000);
        }
    }

    @Test
    public void refreshedClassAndGroupListsOpenTheNewPostTapped() {
        ClassStyleActivity classPosts = openFromHome("teacher1", R.id.classDynamic, "一年级1班 ", 2);
        // A post by another user (parent1) added after the list was opened.
        post("GetSendMsgResourceAddress", "classIds", "2001", "showType", "99003", "showTitle", "大扫除",
                "showContent", "今天上午大扫除。#", "sender", "parent1", "senderName", "张三的父亲");
        pullToRefresh(classPosts);
        AppDriver.idleUntil(() -> rowCount(classPosts) == 3, 15000);
        // The new post tops the refreshed list and shows no delete for teacher1, who did not send
        // it.
        assertFalse(deleteShown(classPosts, 0));
        assertEquals("大扫除", tapRow(classPosts, 0).getStringExtra("noticeTitle"));

        StudentGroupDynamicActivity groups = openFromHome("parent1", R.id.studentGroupDynamic, "一年级学生组 ", 2);
        post("GetSendGroupShow", "groupIds", "3002", "showTitle", "背古诗", "showContent", "背诵古诗。#",
                "sender", "teacher1", "senderName", "王老师");
        pullToRefresh(groups);
        AppDriver.idleUntil(() -> rowCount(groups) == 3, 15000);
        assertEquals("背古诗", tapRow(groups, 0).getStringExtra("noticeTitle"));
    }

    @Test
    public void deletingAPostAlreadyGoneFailsAndKeepsTheRow() {
        ClassStyleActivity classPosts = openFromHome("teacher1", R.id.classDynamic, "一年级1班 ", 2);
        // Removes a message on the server before the screen's own delete, so the screen's request
        // fails.
        post("DeleteMessage", "messageId", "5", "messageType", "99003", "schoolId", "1001");
        confirmDelete(classPosts, 0);
        AppDriver.idleUntil(() -> "删除消息失败".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // The row stays when the server reports failure.
        assertEquals(2, rowCount(classPosts));
    }

    @Test
    public void userInNoGroupIsToldSoAndCanClose() {
        TeacherLoginNewMainActivity hub = login("teacher2");
        View tile = hub.findViewById(R.id.studentGroupDynamic);
        // One-element array, so the lambda can keep the last intent it started.
        Intent[] next = new Intent[1];
        // The tile is clicked again until the started intent carries a group count of "0", since
        // the hub may not have loaded the user's groups at the first click.
        AppDriver.idleUntil(() -> "0".equals((next[0] = HomeTabTest.clickAndNext(tile)).getStringExtra("grouplistNumber")), 15000);
        StudentGroupDynamicActivity groups = AppDriver.open(next[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您不在任何一个群组中！", ((TextView) dialog.getWindow().findViewById(R.id.dialog_text)).getText().toString());
        assertEquals(View.GONE, groups.findViewById(R.id.addSchoolNotice).getVisibility());
        dialog.getWindow().findViewById(R.id.close_btn).performClick();
        // Closing the dialog finishes the group screen.
        assertTrue(groups.isFinishing());
    }

    @Test
    public void unreachableServerShowsTheTimeoutMessage() {
        TeacherLoginNewMainActivity hub = login("parent1");
        // Stopped after login, so only the news request meets an unreachable server.
        server.stop();
        hub.findViewById(R.id.schoolDynamic).performClick();
        SchoolStyleActivity news = AppDriver.open(AppDriver.nextStarted(5000));
        AppDriver.idleUntil(() -> news.getString(R.string.requestTimeOut).equals(ShadowToast.getTextOfLatestToast()), 15000);
        // No rows are added when the request times out.
        assertEquals(0, rowCount(news));
        server = SchoolServer.start();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longPressOnAPictureSavesItToTheAlbum() {
        SchoolStyleActivity news = openFromHome("parent1", R.id.schoolDynamic, "校园动态", 2);
        TeacherSchoolNoticeDetialActivity detail = detailWithPicture(news, 0);
        detail.findViewById(R.id.schoolNoticeImage).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView save = popup.getContentView().findViewById(R.id.copyBtn);
        assertEquals("收藏图片", save.getText().toString());
        save.performClick();
        // Saving writes exactly one file into the album folder on external storage.
        String[] saved = new File(Environment.getExternalStorageDirectory(), "青豆收藏").list();
        assertEquals(1, saved.length);
        // The popup is replaced by a message that names the saved file.
        TextView told = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.copyBtn);
        assertEquals("(图片:" + saved[0] + ")\n图片已复制到“相册/青豆收藏”", told.getText().toString());
    }
}
