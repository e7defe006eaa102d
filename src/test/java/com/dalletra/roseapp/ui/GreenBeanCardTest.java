/*
 * Robolectric tests of the green bean card (swipe-card records) screens for teachers and parents,
 * run against a SchoolServer started fresh for each test. Each test logs in on the real login
 * screen, then either follows the Me tab's card row or opens a screen directly by an explicit
 * intent that carries no extras. The WebView screens are checked by the URL they last loaded,
 * which the test then downloads itself to check the page's rows. The chart and list screens are
 * checked after polling the main looper until their background loads show text, rows or a toast.
 * Other tests cover empty records, a stopped server, class switching and the details page's link
 * and script bridge.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassData;
import com.gardera.android.common.sliding.layout.SlidingMenuLayout;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

/** Green bean card (swipe-card records): Me -> 青豆卡 for teachers and parents, and the older swipe-card screens. */
@RunWith(RobolectricTestRunner.class)
public class GreenBeanCardTest {

    /**
     * The common prefix of the swipe-record URL the detail WebViews load; tests append classId,
     * currentDate, cardUserType, loginName and, in some cases, personId.
     */
    private static final String PAGE = "http://127.0.0.1:18080/Api.a?doGetGreenBeanSwingRecode=1&schoolId=1001";

    private SchoolServer server;
    private String today;

    @Before
    public void startServer() {
        server = SchoolServer.start();
        // Taken in the same yyyy-MM-dd form as the currentDate parameter, so the expected URLs and
        // page titles match the day the test runs.
        today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in on the login screen and returns the hub it starts. */
    private static Intent login(String user) {
        UserLoginActivity screen = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class));
        ((EditText) screen.findViewById(R.id.usernameText)).setText(user);
        ((EditText) screen.findViewById(R.id.passwordText)).setText("123456");
        screen.findViewById(R.id.loginButton).performClick();
        // Unlike the contacts tests, the started screen is not checked, so callers that ignore the
        // intent rely only on the login state it leaves behind.
        return AppDriver.nextStarted(15000);
    }

    /** Logs in and opens the Me tab of the hub. */
    private static TeacherLoginNewMainActivity meTab(String user) {
        TeacherLoginNewMainActivity hub = AppDriver.open(login(user));
        ((RadioButton) hub.findViewById(R.id.rbFour)).performClick();
        return hub;
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // The intent carries no extras, so such screens work only from the login state of an
        // earlier login call.
        return AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** What the WebView gets for the URL. */
    private static String fetch(String url) throws Exception {
        // The Robolectric WebView only records URLs and loads nothing, so the page is read
        // directly over HTTP from the server.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void waitForText(Activity screen, int id, String text) {
        AppDriver.idleUntil(() -> text.equals(text(screen, id)), 15000);
    }

    private static void waitForToast(String text) {
        // Only the latest toast is compared, so a toast that is replaced by another during the
        // same idle pass would not match.
        AppDriver.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    private static int charts(Activity screen) {
        // The chart screens put their chart views into this frame, so a count of 0 means no chart
        // was drawn.
        return ((FrameLayout) screen.findViewById(R.id.barChart)).getChildCount();
    }

    @Test
    public void teacherViewsAClassesSwipePageAndSwitchesClass() throws Exception {
        meTab("teacher1").findViewById(R.id.greenCardLayout).performClick();
        GreenBeanCardSelectClass select = AppDriver.open(AppDriver.nextStarted(15000));
        assertEquals(Arrays.asList("返回", "选择班级", "一年级1班", "一年级2班"), AppDriver.visibleTexts(select));

        shadowOf((ListView) select.findViewById(R.id.classAction)).performItemClick(0);
        GreenBeanCardDetailsActivity details = AppDriver.open(AppDriver.nextStarted(5000));
        WebView web = details.findViewById(R.id.card_web);
        String url = shadowOf(web).getLastLoadedUrl();
        // The teacher's first class loads with cardUserType=0 and no personId.
        assertEquals(PAGE + "&classId=2001&currentDate=" + today + "&cardUserType=0&loginName=teacher1", url);
        String page = fetch(url);
        assertTrue(page, page.contains("一年级1班 " + today + " 刷卡记录"));
        assertTrue(page, page.contains("<tr><td>张三</td><td>07:42:10</td><td>16:35:48</td></tr>"));
        assertTrue(page, page.contains("<tr><td>李四</td><td>07:55:31</td><td>16:50:02</td></tr>"));

        details.findViewById(R.id.selectClassLayout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView classes = popup.getContentView().findViewById(R.id.pop_listview);
        assertEquals(2, classes.getAdapter().getCount());
        // Choosing position 1 must also close the popup, retitle the screen and reload the page
        // for class 2002.
        shadowOf(classes).performItemClick(1);
        assertFalse(popup.isShowing());
        assertEquals("一年级2班", text(details, R.id.className));
        url = shadowOf(web).getLastLoadedUrl();
        // After the switch, the URL also carries personId=p1.
        assertEquals(PAGE + "&classId=2002&currentDate=" + today + "&cardUserType=0&loginName=teacher1&personId=p1", url);
        page = fetch(url);
        // 赵六 has the same in and out time, which is one swipe shown in both columns.
        assertTrue(page, page.contains("<tr><td>赵六</td><td>07:38:44</td><td>07:38:44</td></tr>"));
    }

    @Test
    public void parentViewsTheChildsSwipePage() throws Exception {
        meTab("parent1").findViewById(R.id.greenCardLayout).performClick();
        Intent next = AppDriver.nextStarted(15000);
        assertEquals(GreenBeanCardDetailsStudent.class.getName(), next.getComponent().getClassName());
        GreenBeanCardDetailsStudent card = AppDriver.open(next);
        String url = shadowOf((WebView) card.findViewById(R.id.cardWeb)).getLastLoadedUrl();
        // The parent's page uses cardUserType=1 and the child's personId p2.
        assertEquals(PAGE + "&classId=2001&currentDate=" + today + "&cardUserType=1&loginName=parent1&personId=p2", url);
        String page = fetch(url);
        assertTrue(page, page.contains("<tr><td>张三</td><td>07:42:10</td><td>16:35:48</td></tr>"));
        // Only the parent's own child is listed, so 李四 from the same class must not appear.
        assertFalse(page, page.contains("李四"));
    }

    @Test
    public void parentChartLeadsToTheNearMonthList() {
        login("parent1");
        GreenBeansCardActivity chart = start(GreenBeansCardActivity.class);
        waitForText(chart, R.id.morningName, "一年级1班今日刷卡统计");
        // The values come from the records 07:42:10 and 16:35:48, with the seconds dropped and the
        // hour not zero-padded.
        assertEquals("AM 7:42", text(chart, R.id.earlyValues));
        assertEquals("PM 16:35", text(chart, R.id.lastesValues));
        assertTrue(((FrameLayout) chart.findViewById(R.id.barChart)).getChildAt(0) instanceof GraphicalView);

        chart.findViewById(R.id.earlyButton).performClick();
        SwingCardInfoActivity list = AppDriver.open(AppDriver.nextStarted(5000));
        AppDriver.idleUntil(() -> ((ListView) list.findViewById(R.id.swingCardDataList)).getCount() > 0, 15000);
        assertEquals(8, ((ListView) list.findViewById(R.id.swingCardDataList)).getCount());
        // Rows run newest first: the afternoon swipe, a date header with dots in place of dashes,
        // then the morning swipe.
        assertEquals(Arrays.asList("返回", "张三下午16:35刷卡一次", today.replace('-', '.'), "张三上午7:42刷卡一次"),
                AppDriver.visibleTexts(list).subList(0, 4));
    }

    @Test
    public void teacherChartSwitchesClassInTheSlidingMenu() {
        login("teacher1");
        GreenBeansCardActivity1 chart = start(GreenBeansCardActivity1.class);
        waitForText(chart, R.id.morningName, "一年级1班今日刷卡统计");
        assertEquals(1, charts(chart));

        SlidingMenuLayout layout = chart.findViewById(R.id.slidingMenuLayout);
        ListView classes = chart.findViewById(R.id.classInfoListView);
        // Child 1 is the sliding panel, whose scrollX the open and close steps move.
        View sliding = layout.getChildAt(1);
        chart.findViewById(R.id.slidingShowBtn).performClick();
        frame(layout);
        // Open means scrolled left by the full width of the class list's container, so scrollX is
        // that width negated.
        assertEquals(-((View) classes.getParent()).getWidth(), sliding.getScrollX());
        assertTrue(sliding.getScrollX() < 0);

        assertEquals(2, classes.getCount());
        shadowOf(classes).performItemClick(1);
        waitForText(chart, R.id.morningName, "一年级2班今日刷卡统计");
        assertEquals(1, charts(chart));

        chart.findViewById(R.id.slidingShowBtn).performClick();
        frame(layout);
        assertEquals(0, sliding.getScrollX());
    }

    /** Lets the slide animation run out and draws a frame, as the screen would. */
    private static void frame(View root) {
        // One second on the main looper lets the animation end, and drawing runs computeScroll,
        // which applies the final scroll; a zero-sized root would make createBitmap throw.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void lastMonthListShowsTheChildsSwipesNewestFirst() {
        login("parent1");
        LastMonthSwingRecode records = start(LastMonthSwingRecode.class);
        ListView list = records.findViewById(R.id.recodeList);
        AppDriver.idleUntil(() -> list.getCount() > 0, 15000);
        // The child's eight records for the month fill the list, and the newest two appear first
        // as name, date and time.
        assertEquals(8, list.getCount());
        assertEquals(Arrays.asList("返回", "张三", today, "16:35:48", "张三", today, "07:42:10"),
                AppDriver.visibleTexts(records).subList(0, 7));
    }

    @Test
    public void emptySwipeListShowsTheEmptyMessageAndNoChart() {
        // With no records, both the parent chart and the teacher chart must toast and leave the
        // chart frame and title empty.
        server.clearSwipes();
        login("parent1");
        GreenBeansCardActivity parent = start(GreenBeansCardActivity.class);
        waitForToast("亲，打卡信息为空");
        assertEquals(0, charts(parent));
        assertEquals("", text(parent, R.id.morningName));

        // Without the reset, the parent's earlier toast would satisfy the teacher's wait at once.
        ShadowToast.reset();
        login("teacher1");
        GreenBeansCardActivity1 teacher = start(GreenBeansCardActivity1.class);
        waitForToast("亲，打卡信息为空");
        assertEquals(0, charts(teacher));
        assertEquals("", text(teacher, R.id.morningName));
    }

    @Test
    public void networkFailureToastsAndTheRowWorksAgain() {
        TeacherLoginNewMainActivity hub = meTab("teacher1");
        // the interaction tab's start-up requests (same toast on failure) are done before the server goes away
        ExpandableListView interaction = hub.findViewById(R.id.interactionListview);
        AppDriver.idleUntil(() -> interaction.getExpandableListAdapter().getChildrenCount(1) > 0, 15000);
        // The server is stopped after the Me tab is open, so only the green card row's own request
        // fails.
        server.stop();
        hub.findViewById(R.id.greenCardLayout).performClick();
        waitForToast("当前网络状态不畅通，请稍后重试！");
        // A failed request must not open the class picker.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        start(GreenBeansCardActivity.class);
        // The chart screen reports its own load failure with a different toast from the row's.
        waitForToast("获取青豆卡信息失败！");

        // With a new server the same row opens the class picker again, so a failure leaves nothing
        // that blocks later taps.
        server = SchoolServer.start();
        hub.findViewById(R.id.greenCardLayout).performClick();
        assertEquals(GreenBeanCardSelectClass.class.getName(), AppDriver.nextStarted(15000).getComponent().getClassName());
    }

    @Test
    public void detailsKeepServerLinksInsideAndBridgeCallsThePage() throws Exception {
        login("teacher1");
        // The details screen is given the shown class as one parcel and the whole class list for
        // its popup, as the select screen would pass them.
        ArrayList<ClassData> list = new ArrayList<ClassData>();
        for (String[] c : new String[][] {{"2001", "一年级1班"}, {"2002", "一年级2班"}}) {
            ClassData data = new ClassData();
            data.setClassId(c[0]);
            data.setClassName(c[1]);
            list.add(data);
        }
        Bundle extras = new Bundle();
        extras.putParcelable("classData", list.get(0));
        extras.putParcelableArrayList("classList", list);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GreenBeanCardDetailsActivity.class)
                .putExtras(extras).putExtra("flag", "5");
        GreenBeanCardDetailsActivity details = AppDriver.open(intent);
        WebView web = details.findViewById(R.id.card_web);
        String first = shadowOf(web).getLastLoadedUrl();

        // picking the class already shown closes the popup without reloading
        details.findViewById(R.id.selectClassLayout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        shadowOf((ListView) popup.getContentView().findViewById(R.id.pop_listview)).performItemClick(0);
        assertFalse(popup.isShowing());
        // The loaded URL is unchanged, so no reload happened.
        assertEquals(first, shadowOf(web).getLastLoadedUrl());

        String inside = "http://127.0.0.1:18080/Api.a?doGetGreenBeanSwingRecode=1&classId=2002";
        // Both links are handled by the app, so the WebView client returns true: a server link
        // loads in the WebView, and an outside link goes to an ACTION_VIEW intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, inside));
        assertEquals(inside, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/a"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.example.com/a"), browser.getData());
        // Handing the outside link to the browser leaves the WebView on the server page.
        assertEquals(inside, shadowOf(web).getLastLoadedUrl());

        // the page's script reaches the bridge only through methods marked @JavascriptInterface
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // The method is checked for the annotation before it is called, since script can reach
        // only annotated methods.
        assertTrue(bridge.getClass().getMethod("clickOnAndroid").isAnnotationPresent(JavascriptInterface.class));
        bridge.getClass().getMethod("clickOnAndroid").invoke(bridge);
        // The bridge call answers by loading the javascript: URL, which is posted to the main
        // thread, so the test polls for it.
        AppDriver.idleUntil(() -> "javascript:onJsAndroid()".equals(shadowOf(web).getLastLoadedUrl()), 5000);
    }
}
