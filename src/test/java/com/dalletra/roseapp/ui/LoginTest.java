/*
 * Drives the login screen under Robolectric against a stub school server, which is started fresh
 * before each test and stopped after it. Each test types a login and password and clicks the login
 * button, then checks which screen is started next, which toast appears, or what the app stored. A
 * successful login is checked through the token manager's database and a per-login
 * shared-preferences file. A saved account feeds both the drop-down of earlier logins and the
 * auto-login that a fresh launch performs.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.LoginUserToken;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Replaced when a test stops and restarts the server, so stopServer always stops the instance
     * that is current.
     */
    private SchoolServer server;

    @Before
    public void startServer() {
        server = SchoolServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each call opens a new login activity instance through AppDriver.
     */
    private UserLoginActivity loginScreen() {
        return AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class));
    }

    /**
     * Both fields are set before the click because the login handler reads them together; an empty
     * string stands for a blank field.
     */
    private static void type(UserLoginActivity screen, String login, String password) {
        ((EditText) screen.findViewById(R.id.usernameText)).setText(login);
        ((EditText) screen.findViewById(R.id.passwordText)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
    }

    /**
     * The login answer arrives asynchronously, so this idles until the latest toast shows exactly
     * this text, with a limit of 15000.
     */
    private static void waitForToast(String text) {
        AppDriver.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    @Test
    public void teacherLogsInAndReachesTheHub() {
        UserLoginActivity screen = loginScreen();
        type(screen, "teacher1", "123456");
        Intent hub = AppDriver.nextStarted(15000);
        assertEquals(TeacherLoginNewMainActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals("change", hub.getStringExtra("flag"));
        // The login screen finishes itself, so it does not stay under the hub.
        assertTrue(screen.isFinishing());

        Context app = RuntimeEnvironment.getApplication();
        LoginUserTokenManager users = LoginUserTokenManager.getInstance();
        // The token manager needs a database before findSomeone can read the stored user.
        users.setDb(new CustomDatabaseHelper(app).getReadableDatabase());
        List<LoginUserToken> current = users.findSomeone();
        assertEquals("teacher1", current.get(0).getLoginName());
        assertEquals("5", current.get(0).getUserType());
        assertEquals("王老师", current.get(0).getRealName());
        assertEquals("1", app.getSharedPreferences("teacher1loginSuccess", Context.MODE_PRIVATE)
                .getString("loginSuccess", ""));
        // Opening the captured intent checks that the hub can be created with the extras the login
        // put in it.
        AppDriver.open(hub);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        type(loginScreen(), "teacher1", "bad");
        waitForToast("用户名或密码错误！");
        // A refused login must start no screen at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emptyFieldAndNetworkFailureHaveTheirOwnMessages() {
        UserLoginActivity screen = loginScreen();
        type(screen, "teacher1", "");
        // An empty password is caught before any request, so the toast is already there without
        // waiting.
        assertEquals(screen.getString(R.string.loginTipMsg), ShadowToast.getTextOfLatestToast());

        // With the server down, the same valid login must end in the network-failure toast instead
        // of the server's message.
        server.stop();
        type(screen, "teacher1", "123456");
        waitForToast("当前网络状态不畅通，请稍后重试！");
        // Restarted so that stopServer after the test has a running server to stop.
        server = SchoolServer.start();
    }

    @Test
    public void savedAccountsDropDownFillsAndDeletes() {
        // A first successful login is what puts parent1 into the saved-accounts drop-down.
        type(loginScreen(), "parent1", "123456");
        AppDriver.nextStarted(15000);

        UserLoginActivity screen = loginScreen();
        screen.findViewById(R.id.popupwindow).performClick();
        assertEquals(1, screen.adapter.getCount());
        UserLoginActivity.myAdapter.Holder row = (UserLoginActivity.myAdapter.Holder) screen.adapter
                .getView(0, null, screen.listView).getTag();
        assertEquals("parent1", row.view.getText().toString());
        // A touch-down on a row's text fills in both the login and the saved password.
        row.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("parent1", ((EditText) screen.findViewById(R.id.usernameText)).getText().toString());
        assertEquals("123456", ((EditText) screen.findViewById(R.id.passwordText)).getText().toString());

        screen.findViewById(R.id.popupwindow).performClick();
        screen.findViewById(R.id.popupwindow).performClick();
        row = (UserLoginActivity.myAdapter.Holder) screen.adapter.getView(0, null, screen.listView).getTag();
        // The row's delete button removes the account from both the adapter and the screen's map.
        row.button.performClick();
        assertEquals(0, screen.adapter.getCount());
        assertFalse(screen.list.containsKey("parent1"));
    }

    @Test
    public void autoLoginGoesToTheHubWithTheSavedPassword() {
        type(loginScreen(), "teacher1", "123456");
        AppDriver.nextStarted(15000);

        // A launch from the launcher makes the app log in on its own with the saved account.
        AppDriver.open(AppDriver.launcherIntent());
        Intent next = AppDriver.nextStarted(15000);
        assertEquals(TeacherLoginNewMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void autoLoginRefusedByTheServerGoesToTheLoginScreen() {
        UserLoginActivity screen = loginScreen();
        ((CheckBox) screen.findViewById(R.id.openOrCloseButton)).setChecked(false);
        type(screen, "teacher1", "123456");
        AppDriver.nextStarted(15000);

        AppDriver.open(AppDriver.launcherIntent());
        Intent next = AppDriver.nextStarted(15000);
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        waitForToast("用户名或密码错误！");
    }
}
