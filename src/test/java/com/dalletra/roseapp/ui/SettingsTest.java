/*
 * Drives the app's settings screens under Robolectric against a local stub school server. It
 * checks both what the screens show and what ends up in the account rows of the local database.
 * Each test logs in through the real login screen and reaches a settings screen by clicking views
 * and opening whatever activity the app started. It then acts on that screen, waits for a toast,
 * dialog or popup, and reads the stored account back. Failure cases either swap the stub for a
 * throwaway HttpServer on the same port that returns a fixed error body and counts requests, or
 * stop the stub so connections fail.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

/** The settings screens behind the Me tab: password, phone, relationship, default class, system settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Stub for the current test, created fresh in startServer; tests set it to null once they stop
     * it, so stopServer does not stop it a second time.
     */
    private SchoolServer server;
    /**
     * Replacement server on SchoolServer.PORT, non-null only after serverAnswers; stopped in
     * stopServer so the port is free for the next test's stub.
     */
    private HttpServer failing;
    /**
     * Requests answered by the replacement server. It is written from the server's handler thread
     * and read by waitForAnswers on the test thread, hence atomic.
     */
    private final AtomicInteger answered = new AtomicInteger();

    @Before
    public void startServer() {
        server = SchoolServer.start();
    }

    @After
    public void stopServer() {
        // Both null checks allow for tests that have already stopped and cleared either server
        // themselves.
        if (failing != null) {
            failing.stop(0);
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Logs in on the login screen, opens the hub the app starts and shows its Me tab. */
    static TeacherLoginNewMainActivity login(String user, String password) {
        // The login click starts the hub, so the hub is opened from the intent nextStarted hands
        // back rather than from anything held by the login screen.
        UserLoginActivity screen = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class));
        ((EditText) screen.findViewById(R.id.usernameText)).setText(user);
        ((EditText) screen.findViewById(R.id.passwordText)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        // login returns only once the hub was started, so a caller reaching its next line knows
        // the credentials were accepted.
        TeacherLoginNewMainActivity hub = AppDriver.open(AppDriver.nextStarted(15000));
        ((RadioButton) hub.findViewById(R.id.rbFour)).performClick();
        return hub;
    }

    /** Taps the view and opens the screen the app starts for it. */
    static <T extends Activity> T tap(Activity from, int id) {
        // The click has to come first: nextStarted waits for the start intent this click produces.
        from.findViewById(id).performClick();
        return AppDriver.open(AppDriver.nextStarted(10000));
    }

    static void waitForToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text no longer
        // counts once another has followed it.
        AppDriver.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    /** Waits for a shown dialog with the message and returns it. */
    static AlertDialog waitForDialog(String message) {
        // A one-element array lets the lambda, which may capture only effectively final locals,
        // hand the matched dialog back out.
        AlertDialog[] found = new AlertDialog[1];
        // The assignment inside the condition keeps the dialog found on the successful poll.
        AppDriver.idleUntil(() -> (found[0] = showing(message)) != null, 15000);
        return found[0];
    }

    static AlertDialog showing(String message) {
        // Skips dismissed dialogs via isShowing, so a dialog already closed by ok is not matched
        // again. String.valueOf turns a null message into the text null, so equals never receives
        // null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static void ok(AlertDialog dialog) {
        // Idling the main looper after the click runs the button handler and whatever it posts
        // before the test goes on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String popupText() {
        // Reads the copyBtn text of the latest popup window, where the password screen shows its
        // messages; null when no popup has been shown yet.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null ? null : ((TextView) popup.getContentView().findViewById(R.id.copyBtn)).getText().toString();
    }

    /** The LOGIN_USER row of the account. */
    static LoginUserToken stored(String login) {
        // Each call opens a new readable database and gives it to the singleton before findAll,
        // since tests call stored after every app action to see the current row values.
        LoginUserTokenManager users = LoginUserTokenManager.getInstance();
        users.setDb(new CustomDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase());
        // Linear search by login name; the first match wins, and null means the account has no
        // row.
        for (LoginUserToken user : users.findAll()) {
            if (login.equals(user.getLoginName())) {
                return user;
            }
        }
        return null;
    }

    /** A server on the school server's port that answers every request with the body and counts the answers. */
    static HttpServer answerEverything(String body, AtomicInteger answered) throws IOException {
        // Binding the port only works once the stub has released it, which is why serverAnswers
        // stops the stub first; a backlog of 0 leaves the system default.
        HttpServer replacement = HttpServer.create(new InetSocketAddress("127.0.0.1", SchoolServer.PORT), 0);
        // A single context on the root path catches every path, so every action the app calls gets
        // the same body with status 200.
        replacement.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
            // The counter rises only after the exchange is closed, so when waitForAnswers sees n
            // the response has been fully sent.
            answered.incrementAndGet();
        });
        replacement.start();
        return replacement;
    }

    /** Replaces the school server by one that answers every action with the given body. */
    private void serverAnswers(String body) throws IOException {
        // Stopping and clearing the stub frees the port and keeps stopServer from stopping it
        // again.
        server.stop();
        server = null;
        failing = answerEverything(body, answered);
    }

    /** Waits until the replacing server has answered n requests, then lets the app handle the answers. */
    private void waitForAnswers(int n) throws InterruptedException {
        // Reaching the count does not mean the app has handled the response yet. The 300 ms sleep
        // gives the client time to post its result, and idling the main looper then runs those
        // callbacks before assertions.
        AppDriver.idleUntil(() -> answered.get() >= n, 15000);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tests read the popup right after this returns, so the mismatch and blank checks give their
     * message without waiting on the server.
     */
    private static void password(ModifyPasswordActivity screen, String old, String now, String confirm) {
        ((EditText) screen.findViewById(R.id.oldPasswordText)).setText(old);
        ((EditText) screen.findViewById(R.id.newPasswordText)).setText(now);
        ((EditText) screen.findViewById(R.id.commitPasswordText)).setText(confirm);
        screen.findViewById(R.id.submitButton).performClick();
    }

    @Test
    public void passwordChangeIsAcceptedAndTheNewPasswordLogsIn() {
        // Tests rely on the stub's accounts teacher1 and parent1, both with password 123456.
        UserSettingActivity settings = tap(login("teacher1", "123456"), R.id.headButtonLayout);
        ModifyPasswordActivity screen = tap(settings, R.id.passwordLayout);
        password(screen, "123456", "654321", "654321");
        waitForToast("修改成功");
        // A successful change closes the password screen.
        assertTrue(screen.isFinishing());

        // This second login only returns if the stub accepts the new password; the stored row then
        // shows login status 1.
        login("teacher1", "654321");
        assertEquals("1", stored("teacher1").getLoginStatus());
    }

    @Test
    public void passwordRulesAndServerRefusalShowTheirMessages() {
        UserSettingActivity settings = tap(login("teacher1", "123456"), R.id.headButtonLayout);
        ModifyPasswordActivity screen = tap(settings, R.id.passwordLayout);
        // The confirmation differs by one digit, which triggers the mismatch message; a lone space
        // as the new password then triggers the edit-password error.
        password(screen, "123456", "654321", "654320");
        assertEquals(screen.getString(R.string.newOrComfirmErrorMsg), popupText());
        password(screen, "123456", " ", "654321");
        assertEquals(screen.getString(R.string.editPasswordErrorMsg), popupText());

        // A wrong old password passes the local checks and goes to the stub, whose refusal text
        // reaches the same popup only after the round trip, hence the wait; the screen stays open.
        password(screen, "111111", "654321", "654321");
        AppDriver.idleUntil(() -> "原密码错误！".equals(popupText()), 15000);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void phoneNumberAndItsPublicFlagAreSaved() {
        UserSettingActivity settings = tap(login("parent1", "123456"), R.id.headButtonLayout);
        EditTelPhoneNumber screen = tap(settings, R.id.phoneLayout);
        CheckBox isPublic = (CheckBox) screen.findViewById(R.id.switchBtn);
        // parent1 starts with a non-public phone.
        assertFalse(isPublic.isChecked());
        screen.findViewById(R.id.deleteInfoButton).performClick();
        ((EditText) screen.findViewById(R.id.telphoneNumberText)).setText("13900000009");
        isPublic.performClick();
        screen.findViewById(R.id.submitButton).performClick();
        ok(waitForDialog("手机号码修改成功"));

        // Phone and public flag are checked right after the dialog and again after a fresh login,
        // so both the local write and the server's copy are covered.
        assertEquals("13900000009", stored("parent1").getPhone());
        assertEquals("1", stored("parent1").getIsPublicPhone());
        login("parent1", "123456");
        assertEquals("13900000009", stored("parent1").getPhone());
        assertEquals("1", stored("parent1").getIsPublicPhone());
    }

    @Test
    public void phoneNumberErrors() throws Exception {
        UserSettingActivity settings = tap(login("teacher1", "123456"), R.id.headButtonLayout);
        EditTelPhoneNumber screen = tap(settings, R.id.phoneLayout);
        EditText phone = (EditText) screen.findViewById(R.id.telphoneNumberText);
        // A seven-digit number is refused locally with a toast that can be read at once, since no
        // request is made.
        phone.setText("1390000");
        screen.findViewById(R.id.submitButton).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        // From here every request, whatever its path, gets the error body.
        serverAnswers("{\"error\":\"update_error\"}");
        phone.setText("13900000009");
        screen.findViewById(R.id.submitButton).performClick();
        waitForAnswers(1);
        // After the refused update no alert was shown, and the stored phone keeps teacher1's
        // starting number.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("13800000001", stored("teacher1").getPhone());
    }

    @Test
    public void parentChangesTheRelationshipToTheStudent() {
        TeacherLoginNewMainActivity hub = login("parent1", "123456");
        UserSettingActivity settings = tap(hub, R.id.headButtonLayout);
        EditStudentParentsRelationshipActivity screen = tap(settings, R.id.studentRelationshipLayout);
        ListView ships = (ListView) screen.findViewById(R.id.shipListView);
        // The relationship list loads asynchronously; rows are read only once its adapter holds
        // four entries.
        AppDriver.idleUntil(() -> ships.getAdapter() != null && ships.getAdapter().getCount() == 4, 15000);
        // At first row 0 carries the check mark for parent1; clicking row 1 moves the single mark
        // there.
        assertEquals(View.VISIBLE, row(ships, 0).findViewById(R.id.shipChecked).getVisibility());
        ships.performItemClick(row(ships, 1), 1, 1);
        assertEquals(View.INVISIBLE, row(ships, 0).findViewById(R.id.shipChecked).getVisibility());
        assertEquals(View.VISIBLE, row(ships, 1).findViewById(R.id.shipChecked).getVisibility());
        screen.findViewById(R.id.submitButton).performClick();
        ok(waitForDialog("更改学生关系成功！"));

        // Position 1 is stored as relationship code 2, and the stored real name is rewritten to
        // match; the reopened settings screen shows the new relationship text.
        assertEquals("2", stored("parent1").getStudentRelationship());
        assertEquals("张三的母亲", stored("parent1").getRealName());
        assertTrue(AppDriver.visibleTexts(tap(hub, R.id.headButtonLayout)).contains("母亲"));
        login("parent1", "123456");
        assertEquals("张三的母亲", stored("parent1").getRealName());
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so the row reflects the adapter's
     * current selection rather than an old view's state.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void relationshipRefusedByTheServerKeepsTheOldOne() throws IOException {
        UserSettingActivity settings = tap(login("parent1", "123456"), R.id.headButtonLayout);
        EditStudentParentsRelationshipActivity screen = tap(settings, R.id.studentRelationshipLayout);
        ListView ships = (ListView) screen.findViewById(R.id.shipListView);
        AppDriver.idleUntil(() -> ships.getAdapter() != null && ships.getAdapter().getCount() == 4, 15000);
        // Position 2 is chosen before the swap, so the list itself still came from the real stub.
        // Only the submit meets the error body, which leads to the timeout toast and keeps
        // relationship 1 and the old name.
        ships.performItemClick(row(ships, 2), 2, 2);
        serverAnswers("{\"error\":\"update_error\"}");
        screen.findViewById(R.id.submitButton).performClick();
        waitForToast(screen.getString(R.string.requestTimeOut));
        assertEquals("1", stored("parent1").getStudentRelationship());
        assertEquals("张三的父亲", stored("parent1").getRealName());
    }

    private static MeAttentionClassGroupActivity attentionScreen(TeacherLoginNewMainActivity hub) {
        SystemSettingActivity system = tap(hub, R.id.systemSettingLayout);
        MeAttentionClassGroupActivity screen = tap(system, R.id.meAttentionClassTextView);
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.attentListView);
        // Waits until the class and group list has an adapter, which appears once the data has
        // loaded.
        AppDriver.idleUntil(() -> list.getExpandableListAdapter() != null, 15000);
        return screen;
    }

    private static void choose(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        // Expanding first puts the child in the flat list; its packed position is then turned into
        // the flat position performItemClick needs.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
    }

    @Test
    public void teacherChoosesTheDefaultClassAndGroup() {
        MeAttentionClassGroupActivity screen = attentionScreen(login("teacher1", "123456"));
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.attentListView);
        // Two groups; the second child of group 0 is the class named here, and choose picks child
        // 1 in both groups.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("一年级2班", ((com.dalletra.roseapp.dto.ClassData) list.getExpandableListAdapter().getChild(0, 1)).getClassName());
        choose(list, 0, 1);
        choose(list, 1, 1);
        screen.findViewById(R.id.submitButton).performClick();
        // One success dialog appears per saved choice; after ok closes the first, showing skips
        // it, so the second call finds the other dialog.
        ok(waitForDialog("关注成功"));
        ok(waitForDialog("关注成功"));
        // Class 2002 and group 3002 may be stored after the dialogs have closed, so the test polls
        // instead of reading once.
        AppDriver.idleUntil(() -> "3002".equals(stored("teacher1").getAttentionGroup())
                && "2002".equals(stored("teacher1").getAttentionClass()), 15000);

        login("teacher1", "123456");
        assertEquals("2002", stored("teacher1").getAttentionClass());
        assertEquals("3002", stored("teacher1").getAttentionGroup());
    }

    @Test
    public void defaultClassAndGroupRefusedByTheServerAreNotStored() throws Exception {
        MeAttentionClassGroupActivity screen = attentionScreen(login("teacher1", "123456"));
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.attentListView);
        choose(list, 0, 1);
        choose(list, 1, 1);
        serverAnswers("{\"error\":\"update_error\"}");
        screen.findViewById(R.id.submitButton).performClick();
        waitForToast(screen.getString(R.string.requestTimeOut));
        // Waiting for two answers makes sure both error responses were handled before checking
        // that no dialog appeared and the starting values 2001 and 3001 remain.
        waitForAnswers(2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("2001", stored("teacher1").getAttentionClass());
        assertEquals("3001", stored("teacher1").getAttentionGroup());
    }

    @Test
    public void defaultClassIsNotStoredWhenTheServerCannotBeReached() throws Exception {
        MeAttentionClassGroupActivity screen = attentionScreen(login("teacher1", "123456"));
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.attentListView);
        choose(list, 0, 1);
        choose(list, 1, 1);
        // With nothing listening on the port, the submit fails to connect. The sleep and idle that
        // follow let any late callback run before the checks.
        server.stop();
        server = null;
        screen.findViewById(R.id.submitButton).performClick();
        waitForToast(screen.getString(R.string.requestTimeOut));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("2001", stored("teacher1").getAttentionClass());
    }

    private static CloseAttentionActivity closeScreen(TeacherLoginNewMainActivity hub) {
        SystemSettingActivity system = tap(hub, R.id.systemSettingLayout);
        CloseAttentionActivity screen = tap(system, R.id.closeTermTextView);
        ListView list = (ListView) screen.findViewById(R.id.attentionDataList);
        // Waits for the class list adapter before tests read the switches.
        AppDriver.idleUntil(() -> list.getAdapter() != null, 15000);
        return screen;
    }

    private static CheckBox classSwitch(CloseAttentionActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.attentionDataList);
        // A fresh row view per call, so the switch state comes from the adapter's data.
        return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.openOrCloseButton);
    }

    @Test
    public void teacherClosesTheInteractionOfAClass() {
        TeacherLoginNewMainActivity hub = login("teacher1", "123456");
        CloseAttentionActivity screen = closeScreen(hub);
        // Both classes start open; the second is switched off and submitted, and reopening the
        // screen shows the change was kept.
        assertTrue(classSwitch(screen, 0).isChecked());
        assertTrue(classSwitch(screen, 1).isChecked());
        classSwitch(screen, 1).performClick();
        screen.findViewById(R.id.submitBtn).performClick();
        ok(waitForDialog("操作成功"));

        CloseAttentionActivity again = closeScreen(hub);
        assertTrue(classSwitch(again, 0).isChecked());
        assertFalse(classSwitch(again, 1).isChecked());
    }

    @Test
    public void closingRefusedOrUnreachableShowsNoSuccess() throws Exception {
        CloseAttentionActivity screen = closeScreen(login("teacher1", "123456"));
        // The first submit gets the error body; the replacement is then stopped as well, so the
        // second submit cannot connect and shows the timeout toast. Neither attempt shows an
        // alert.
        classSwitch(screen, 0).performClick();
        serverAnswers("{\"error\":\"update_error\"}");
        screen.findViewById(R.id.submitBtn).performClick();
        waitForAnswers(1);
        failing.stop(0);
        failing = null;
        screen.findViewById(R.id.submitBtn).performClick();
        waitForToast(screen.getString(R.string.requestTimeOut));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void submittingAfterLeavingOrBeforeTheClassesLoadShowsNothing() throws Exception {
        TeacherLoginNewMainActivity hub = login("teacher1", "123456");
        CloseAttentionActivity screen = closeScreen(hub);
        // This body answers the submit here and, later, the list request of the next screen, where
        // it holds no class list.
        serverAnswers("{\"result\":\"success\"}");
        screen.findViewById(R.id.submitBtn).performClick();
        screen.finish(); // back while the request runs
        waitForAnswers(1);
        // The screen was finished before the answer arrived, so no success dialog may be showing.
        assertNull(showing("操作成功"));

        SystemSettingActivity system = tap(hub, R.id.systemSettingLayout);
        CloseAttentionActivity unloaded = tap(system, R.id.closeTermTextView);
        waitForAnswers(2); // the class list does not parse
        // With no classes loaded, submitting leaves the screen open.
        unloaded.findViewById(R.id.submitBtn).performClick();
        assertFalse(unloaded.isFinishing());
    }

    @Test
    public void systemSettingsForAParentHideClosingAndShowTheVersion() {
        SystemSettingActivity system = tap(login("parent1", "123456"), R.id.systemSettingLayout);
        // For a parent the entry for closing class interaction is hidden.
        assertEquals(View.GONE, system.findViewById(R.id.closeTermTextView).getVisibility());
        AboutInfoActivity about = tap(system, R.id.aboutTextView);
        assertEquals("V 1.0", ((TextView) about.findViewById(R.id.versionNumber)).getText().toString());
    }

    @Test
    public void voiceSwitchMutesAndUnmutesThePushSound() {
        SystemSettingActivity system = tap(login("teacher1", "123456"), R.id.systemSettingLayout);
        CloseVoiceActivity voice = tap(system, R.id.voiceTextView);
        // Voice preferences are kept per user, in a file named Voice followed by the login name.
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Voiceteacher1", Context.MODE_PRIVATE);
        View check = voice.findViewById(R.id.voiceCheck);
        // The background resource id shows the state: the open image at first. Each click flips
        // voiceOpen between 1 and 0 and swaps the image to match.
        assertEquals(R.drawable.open_attention_button_image1, shadowOf(check.getBackground()).getCreatedFromResId());
        check.performClick();
        assertEquals("1", prefs.getString("voiceOpen", ""));
        assertEquals(R.drawable.close_attention_button_image1, shadowOf(check.getBackground()).getCreatedFromResId());
        check.performClick();
        assertEquals("0", prefs.getString("voiceOpen", ""));
        assertEquals(R.drawable.open_attention_button_image1, shadowOf(check.getBackground()).getCreatedFromResId());
    }
}
