/*
 * Runs the hub's home tab and the public module screens under Robolectric against a SchoolServer
 * that is started before each test and stopped after it. Each test logs in through
 * UserLoginActivity and opens the hub that the login starts. Server replies arrive asynchronously,
 * so the test polls with AppDriver.idleUntil until the views hold them, then clicks tiles and
 * checks the Intent each click started. The static helpers are shared: login uses a fixed
 * password, post sends a form-encoded action as another device would, and clickAndNext pairs a
 * click with the next started intent. In the badge test the posts are sent before login, so the
 * hub's first load already sees them.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.roseapp.adapter.LoopViewPager;
import com.dalletra.roseapp.common.Constant;
import com.igexin.sdk.PushManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SchoolServer;

/** The home tab (FragmentMain) and the public module screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * Holds the instance that startServer creates, so stopServer can shut down that same server.
     */
    private SchoolServer server;

    @Before
    public void startServer() {
        // Started before each test so that the login and every home-tab request have a server
        // listening.
        server = SchoolServer.start();
    }

    @After
    public void stopServer() {
        // JUnit runs @After methods even when the test failed, so the server is stopped in every
        // case.
        server.stop();
    }

    /** Logs in on the login screen and opens the hub it starts. */
    static TeacherLoginNewMainActivity login(String user) {
        // Every test user shares the password typed below, and only the user name changes between
        // tests.
        UserLoginActivity screen = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class));
        ((EditText) screen.findViewById(R.id.usernameText)).setText(user);
        ((EditText) screen.findViewById(R.id.passwordText)).setText("123456");
        screen.findViewById(R.id.loginButton).performClick();
        // Login goes through the server, so the intent of the screen it starts is awaited for up
        // to 15 seconds before AppDriver.open builds that screen; the return type is inferred from
        // the method's declared type.
        return AppDriver.open(AppDriver.nextStarted(15000));
    }

    /** Another device calls a stand-in server action, e.g. the teacher posting from elsewhere. */
    static String post(String action, String... kv) {
        // Any failure, whether encoding, connection or reply, is rethrown as an AssertionError, so
        // the calling test fails at that point and callers need no throws clause.
        try {
            StringBuilder body = new StringBuilder();
            // kv is read as key, value pairs; with an odd count, kv[i + 1] is out of bounds on the
            // last key and the test fails through the catch below.
            for (int i = 0; i < kv.length; i += 2) {
                // Only values are URL-encoded and keys are taken as they are; for example ("a",
                // "1", "b", "x y") gives the body "a=1&b=x+y".
                body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            // The action name is joined to "do", so the action GetSendGroupShow posts to
            // Api.a?doGetSendGroupShow=1 on the loopback address at port 18080.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/Api.a?do" + action + "=1").openConnection();
            // setDoOutput with a written body turns the request into a POST.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the input stream sends the request and returns the whole reply; an HTTP
            // error status makes getInputStream throw, which the catch turns into a failure.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The id must name a TextView or one of its subclasses, and an id missing from the screen
     * gives a NullPointerException.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent clickAndNext(View view) {
        view.performClick();
        // The started intent is read from AppDriver.nextStarted with a 5 second limit.
        return AppDriver.nextStarted(5000);
    }

    @Test
    public void teacherHomeShowsTheSchoolsContentAndOpensItsTargets() {
        TeacherLoginNewMainActivity hub = login("teacher1");
        ImageView logo = hub.findViewById(R.id.schoolLogo);
        // The labels and the school logo come from separate server replies. The test therefore
        // waits until all of them are in place, including a logo decoded as a bitmap 48 pixels
        // wide.
        AppDriver.idleUntil(() -> "教师风采".equals(text(hub, R.id.icon004)) && "健康饮食".equals(text(hub, R.id.pubText2))
                && logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 48, 15000);
        assertEquals("每周食谱", text(hub, R.id.icon002));
        // each tile is labelled with the screen it opens; the top blocks are sized from the screen height
        assertEquals("班级相册", text(hub, R.id.icon006));
        assertEquals("学生组", text(hub, R.id.icon007));
        // A view's height is zero until it has been laid out, so a positive height shows that each
        // block was measured.
        for (int id : new int[] {R.id.schoolLogo, R.id.lunbotu, R.id.pubpic}) {
            assertTrue(hub.findViewById(id).getHeight() > 0);
        }
        // the push SDK started with the app and the alias is the login name
        assertTrue(PushManager.CALLS.contains("initialize"));
        // The recorded alias entry carries the login name, here "bindAlias teacher1".
        assertTrue(PushManager.CALLS.contains("bindAlias teacher1"));
        assertTrue(Constant.binded);
        assertEquals("安全教育", text(hub, R.id.pubText0));
        assertEquals("家庭教育", text(hub, R.id.pubText1));
        assertEquals("“ 课外天地 ”即将上线！", text(hub, R.id.pubtext));

        // The logo opens the school site with an ACTION_VIEW intent rather than a screen of the
        // app.
        Intent site = clickAndNext(logo);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://127.0.0.1:18080/school", site.getDataString());
        // Both tiles open screens by explicit component, so the started intent's class name is
        // compared.
        assertEquals(MeAttentionClassGroupActivity.class.getName(),
                clickAndNext(hub.findViewById(R.id.setUpClass)).getComponent().getClassName());
        assertEquals("设置班级", text(hub, R.id.setUpClass));
        assertEquals(PublicMoreActivity.class.getName(),
                clickAndNext(hub.findViewById(R.id.pubLayout0)).getComponent().getClassName());
        // the group count travels with the student-group tile once getUserGroupList has answered
        AppDriver.idleUntil(() -> "2".equals(clickAndNext(hub.findViewById(R.id.studentGroupDynamic))
                .getStringExtra("grouplistNumber")), 15000);
    }

    @Test
    public void adCarouselAdvancesWrapsAndOpensBrowserOrInAppPage() {
        TeacherLoginNewMainActivity hub = login("parent1");
        ViewGroup dots = hub.findViewById(R.id.point_group);
        LoopViewPager pager = hub.findViewById(R.id.viewpager);
        // Both the dot row and the pager's adapter hold one entry per ad, which is two here, once
        // the ad reply has been applied.
        AppDriver.idleUntil(() -> dots.getChildCount() == 2 && pager.getAdapter().getCount() == 2, 15000);
        assertEquals(0, pager.getCurrentItem());
        // idleFor moves the main looper's clock on by 4.1 seconds and runs what falls due, which
        // advances the carousel by one item, from 0 to 1; the dot of the current item is the
        // enabled one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dots.getChildAt(1).isEnabled());
        // A second step from the last of the two items wraps back to item 0 instead of going on to
        // 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(dots.getChildAt(0).isEnabled());

        // is_open "1" goes to the browser, anything else to the in-app page under the ad's title
        Intent browser = clickAndNext(pager.getChildAt(0));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/files/ad-enrol.png", browser.getDataString());
        Intent inApp = clickAndNext(pager.getChildAt(1));
        assertEquals(SchoolInformation.class.getName(), inApp.getComponent().getClassName());
        // The in-app page is opened from the captured intent so that its title bar and its WebView
        // can be read.
        SchoolInformation page = AppDriver.open(inApp);
        assertEquals("校园开放日", text(page, R.id.titleName));
        // The WebView shadow reports the last URL passed to loadUrl, which here is the image of
        // the second ad.
        assertEquals("http://127.0.0.1:18080/files/ad-openday.png",
                shadowOf((WebView) page.findViewById(R.id.schoolWeb)).getLastLoadedUrl());
    }

    @Test
    public void badgesLightOnlyForModulesWithNewPostsByOthers() {
        // Both posts are sent as teacher1, so for parent1 they are new posts by someone else: one
        // in class 2001 and one in group 3002.
        post("GetSendMsgResourceAddress", "classIds", "2001", "showType", "99003", "showTitle", "新动态",
                "showContent", "今天上午大扫除。#", "sender", "teacher1", "senderName", "王老师");
        post("GetSendGroupShow", "groupIds", "3002", "showTitle", "新任务", "showContent", "背诵古诗。#",
                "sender", "teacher1", "senderName", "王老师");
        TeacherLoginNewMainActivity parent = login("parent1");
        // The badges are set from server replies, so the test waits for the class badge first.
        AppDriver.idleUntil(() -> parent.findViewById(R.id.classNews).getVisibility() == View.VISIBLE, 15000);
        assertEquals(View.VISIBLE, parent.findViewById(R.id.groupNews).getVisibility());
        // No post went to these five modules, so their badges stay GONE and are not merely hidden.
        for (int id : new int[] {R.id.schoolNews, R.id.eatNews, R.id.teacherNews, R.id.kechengNews, R.id.photoNews}) {
            assertEquals(View.GONE, parent.findViewById(id).getVisibility());
        }
    }

    @Test
    public void publicModulesAndServicesListTheUsedOnesAndServicesOpenTheirPage() {
        TeacherLoginNewMainActivity hub = login("parent1");
        // The pubtext line opens the more-modules screen.
        PublicMoreActivity more = AppDriver.open(clickAndNext(hub.findViewById(R.id.pubtext)));
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(more).contains("心理辅导"), 15000);
        // The whole visible text list is compared in order, including the back button's label, so
        // an extra module, a missing one or a change of order all fail.
        assertEquals(List.of("返回", "课外天地", "安全教育", "家庭教育", "健康饮食", "心理辅导"), AppDriver.visibleTexts(more));

        // nothing in the app opens the services screen; it is started here as its caller would
        PublicServiceActivity services = AppDriver.open(new Intent(more, PublicServiceActivity.class));
        // The test waits on this list's adapter and then reads the two other lists without a
        // further wait.
        ListView other = services.findViewById(R.id.socialClassList);
        AppDriver.idleUntil(() -> other.getAdapter() != null, 15000);
        assertEquals(1, ((ListView) services.findViewById(R.id.studentCardList)).getAdapter().getCount());
        assertEquals(2, ((ListView) services.findViewById(R.id.classStdList)).getAdapter().getCount());
        // A null view at position 0 still reaches the list's item click listener for the first
        // service.
        other.performItemClick(null, 0, 0);
        Intent page = AppDriver.nextStarted(5000);
        // The title extra carries the service name, which the opened page shows in its title bar.
        assertEquals("校车查询", page.getStringExtra("title"));
        SchoolInformation info = AppDriver.open(page);
        assertEquals("校车查询", text(info, R.id.titleName));
        assertEquals("http://127.0.0.1:18080/files/svc-bus.png",
                shadowOf((WebView) info.findViewById(R.id.schoolWeb)).getLastLoadedUrl());
    }
}
