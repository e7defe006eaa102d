/*
 * Robolectric tests for the Me tab: its rows, avatar upload from the gallery or the camera with
 * cropping, the avatar viewer, switching and deleting accounts, stored and pushed system notices,
 * forced logout and leaving the app with two back presses. Each test starts the stub school
 * server. The failing field holds a server that refuses uploads, and @After stops whichever server
 * is set, so a test that stops the main server nulls it. Two MediaStore shadows, turned on per
 * test through @Config, stand in for the media provider; setup clears their record and the push
 * call log that the assertions read.
 */
package com.dalletra.roseapp.ui;

import static com.dalletra.roseapp.ui.SettingsTest.login;
import static com.dalletra.roseapp.ui.SettingsTest.ok;
import static com.dalletra.roseapp.ui.SettingsTest.stored;
import static com.dalletra.roseapp.ui.SettingsTest.tap;
import static com.dalletra.roseapp.ui.SettingsTest.waitForDialog;
import static com.dalletra.roseapp.ui.SettingsTest.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageDto;
import com.igexin.sdk.PushManager;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

/** The Me tab, the avatar, accounts, system notices and the behaviour every common screen shares. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    private SchoolServer server;
    /**
     * Set only by the camera test, to answer every request with an upload error.
     */
    private HttpServer failing;

    @Before
    public void startServer() {
        server = SchoolServer.start();
        // Both lists are static, so they are cleared and each test's assertions see only its own
        // calls.
        PushManager.CALLS.clear();
        ShadowGallery.INSERTED.clear();
    }

    @After
    public void stopServer() {
        // Either field may be null: failing is unused by most tests, and the camera test nulls
        // server after stopping it.
        if (failing != null) {
            failing.stop(0);
        }
        if (server != null) {
            server.stop();
        }
    }

    /** The file the picture shown in the image view was decoded from. */
    private static String shownFile(Activity activity, int id) {
        // Robolectric's bitmap shadow records the path a bitmap was decoded from. An empty string
        // for a missing bitmap lets the callers' equals and endsWith checks fail while they keep
        // waiting.
        Drawable picture = ((ImageView) activity.findViewById(id)).getDrawable();
        return picture instanceof BitmapDrawable
                ? String.valueOf(shadowOf(((BitmapDrawable) picture).getBitmap()).getCreatedFromPath()) : "";
    }

    /** Answers the picker or camera request as that app would: a picture is written where the app asked. */
    private static File answerWithPicture(UserSettingActivity settings, IntentForResult request) throws Exception {
        // The app names the output file through EXTRA_OUTPUT. The test writes a 40x40 JPEG there
        // and returns RESULT_OK with an empty intent, so the app must read the file it asked for.
        File picture = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        return picture;
    }

    private static IntentForResult chooseAvatarSource(UserSettingActivity settings, int item) {
        settings.findViewById(R.id.headButton).performClick();
        // Item 0 of the source dialog is taken as the gallery and item 1 as the camera, as the
        // callers assert through the returned action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return nextForResult(settings);
    }

    /** The latest activity the screen started for a result (Robolectric also records it as a plain start). */
    private static IntentForResult nextForResult(Activity screen) {
        // Takes one request, then empties both the for-result queue and the plain start queue, so
        // later nextStarted calls do not see this request again.
        IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return next;
    }

    /** Picks a gallery picture as the avatar and waits for the upload to be confirmed; returns the object key. */
    private static String uploadAvatar(UserSettingActivity settings) throws Exception {
        IntentForResult pick = chooseAvatarSource(settings, 0);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = answerWithPicture(settings, pick);
        // The key returned is the name of the written picture file, which the upload uses as the
        // object key.
        waitForToast(settings.getString(R.string.headPhotoSuccess));
        return picture.getName();
    }

    @Test
    public void meTabShowsTheUserAndItsRowsOpenTheirScreens() {
        TeacherLoginNewMainActivity hub = login("teacher1", "123456");
        // The hub shows the login user's name on the avatar button.
        assertEquals("王老师", ((TextView) hub.findViewById(R.id.headButton)).getText().toString());
        assertEquals("我", ((TextView) hub.findViewById(R.id.titleTv)).getText().toString());
        int[] rows = {R.id.headButtonLayout, R.id.changeLoginUserLayout, R.id.systemNoticeLayout, R.id.systemSettingLayout};
        Class<?>[] screens = {UserSettingActivity.class, ChangeUserActivity.class, SystemNoticeActivity.class,
                SystemSettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // tap returns the screen that the row opened, compared here by class for each of the
            // four rows.
            assertEquals(screens[i], tap(hub, rows[i]).getClass());
        }
    }

    @Test
    public void greenCardRowOfAnotherUserTypeLeavesTheRowsWorking() {
        TeacherLoginNewMainActivity hub = login("teacher1", "123456");
        // The user type is changed before the green card is tapped; the test checks only that the
        // other rows still open their screens afterwards.
        LoginUserToken.getInstance().setUserType("6");
        hub.findViewById(R.id.greenCardLayout).performClick();
        assertEquals(ChangeUserActivity.class, tap(hub, R.id.changeLoginUserLayout).getClass());
    }

    @Test
    public void avatarFromTheGalleryIsUploadedStoredAndShownOnTheMeTab() throws Exception {
        TeacherLoginNewMainActivity hub = login("teacher1", "123456");
        UserSettingActivity settings = tap(hub, R.id.headButtonLayout);
        String key = uploadAvatar(settings);

        File local = new File(Environment.getExternalStorageDirectory() + "/roseapp", key);
        // The local copy under roseapp and the server's copy must be byte for byte equal.
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(server.filesDir().resolve(key)));
        assertEquals(key, stored("teacher1").getUserIcon());
        assertEquals(key, LoginUserToken.getInstance().getUserIcon());
        AppDriver.idleUntil(() -> shownFile(hub, R.id.headImageId).endsWith(key), 15000);

        // Logging in again must keep the stored icon and not reset it.
        login("teacher1", "123456");
        assertEquals(key, stored("teacher1").getUserIcon());
    }

    /**
     * The system media provider, which Robolectric's SDK 35 cannot run on files: the scan that hands a
     * capture file to the camera app (old target SDKs) keeps the file's address, and a gallery insert
     * is recorded.
     */
    @Implements(MediaStore.class)
    public static class ShadowMediaProvider {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            // Returns the file's own Uri, so the capture request points at a plain file path the
            // test can write.
            return Uri.fromFile(file);
        }
    }

    @Implements(MediaStore.Images.Media.class)
    public static class ShadowGallery {
        /**
         * Paths passed to insertImage, in call order.
         */
        static final List<String> INSERTED = new ArrayList<>();

        @Implementation
        protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description) {
            INSERTED.add(imagePath);
            // The returned content address is numbered by the insert count, so the first insert
            // ends in 1.
            return "content://media/external/images/media/" + INSERTED.size();
        }
    }

    @Test
    @Config(shadows = ShadowGallery.class)
    public void tappingTheAvatarShowsItLargeAndLongPressSavesIt() throws Exception {
        UserSettingActivity settings = tap(login("teacher1", "123456"), R.id.headButtonLayout);
        String key = uploadAvatar(settings);
        long size = server.filesDir().resolve(key).toFile().length();
        // The small copy is stored under the key with the "@!64" suffix; the large copy below uses
        // "@!480a".
        File small = new File(Environment.getExternalStorageDirectory() + "/roseapp", key + "@!64");
        settings.findViewById(R.id.headImageId).performClick();
        // The first tap loads the small copy. The wait ends when its length matches the server
        // file, so a partly written file does not count.
        AppDriver.idleUntil(() -> small.length() == size, 15000);
        settings.findViewById(R.id.headImageId).performClick();
        Intent open = AppDriver.nextStarted(5000);
        // A second tap opens the large-picture viewer and passes the object key as imageName.
        assertEquals(WatchSingleHDPhotoHead.class.getName(), open.getComponent().getClassName());
        assertEquals(key, open.getStringExtra("imageName"));

        WatchSingleHDPhotoHead photo = AppDriver.open(open);
        File large = new File(Environment.getExternalStorageDirectory() + "/roseapp", key + "@!480a");
        // The viewer downloads the large copy and must then show the bitmap decoded from that
        // file.
        AppDriver.idleUntil(() -> large.length() == size && shownFile(photo, R.id.previewImg1).equals(large.getPath()), 15000);
        assertArrayEquals(Files.readAllBytes(server.filesDir().resolve(key)), Files.readAllBytes(large.toPath()));
        assertTrue(photo.findViewById(R.id.previewImg1).performLongClick());
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.copyBtn).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "青豆收藏").listFiles();
        assertEquals(1, saved.length);
        assertTrue(SettingsTest.popupText().contains(saved[0].getName()));
        // Saving inserts the saved file into the gallery exactly once, by its absolute path.
        assertEquals(List.of(saved[0].getAbsolutePath()), ShadowGallery.INSERTED);
    }

    @Test
    @Config(shadows = ShadowMediaProvider.class)
    public void cameraPictureIsCroppedBeforeUploadAndARefusedUploadToasts() throws Exception {
        // Mounted external storage lets the camera choice write its capture file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserSettingActivity settings = tap(login("teacher1", "123456"), R.id.headButtonLayout);
        IntentForResult capture = chooseAvatarSource(settings, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        File picture = answerWithPicture(settings, capture);
        IntentForResult crop = nextForResult(settings);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // After the capture result the app starts a crop of the same file.
        assertEquals(Uri.fromFile(picture), crop.intent.getData());

        server.stop();
        // Nulled so @After does not stop the server twice.
        server = null;
        failing = SettingsTest.answerEverything("{\"error\":\"upload_error\"}", new AtomicInteger());
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitForToast(settings.getString(R.string.headPhotoError));
        // A refused upload leaves the stored icon empty.
        assertEquals("", stored("teacher1").getUserIcon());
    }

    /** The account rows of the switch screen, as the list shows them. */
    private static ListView accounts(ChangeUserActivity screen) {
        return (ListView) screen.findViewById(R.id.user_list);
    }

    /**
     * Linear search by login name over the adapter items; returns -1 when absent.
     */
    private static int rowOf(ListView list, String login) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (login.equals(((LoginUserToken) list.getAdapter().getItem(i)).getLoginName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void tappingAnotherAccountLogsOutAndPrefillsTheLoginScreen() {
        login("parent1", "123456");
        TeacherLoginNewMainActivity hub = login("teacher1", "123456");
        ChangeUserActivity screen = tap(hub, R.id.changeLoginUserLayout);
        ListView list = accounts(screen);
        assertEquals(2, list.getAdapter().getCount());
        int parent = rowOf(list, "parent1");
        // Only the row of the logged-in account shows the current marker.
        View current = list.getAdapter().getView(rowOf(list, "teacher1"), null, list);
        assertEquals(View.VISIBLE, current.findViewById(R.id.user_now).getVisibility());
        list.performItemClick(list.getAdapter().getView(parent, null, list), parent, parent);

        Intent next = AppDriver.nextStarted(15000);
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        // Picking another account finishes the hub and the switch screen, marks teacher1 logged
        // out and unbinds its push alias.
        assertTrue(hub.isFinishing());
        assertTrue(screen.isFinishing());
        assertEquals("0", stored("teacher1").getLoginStatus());
        assertTrue(PushManager.CALLS.contains("unBindAlias teacher1 true"));
        UserLoginActivity loginScreen = AppDriver.open(next);
        // The login screen is prefilled with the picked account's name.
        assertEquals("parent1", ((EditText) loginScreen.findViewById(R.id.usernameText)).getText().toString());
    }

    @Test
    public void addingAnAccountLogsOutToAnEmptyLoginScreen() {
        TeacherLoginNewMainActivity hub = login("teacher1", "123456");
        ChangeUserActivity screen = tap(hub, R.id.changeLoginUserLayout);
        screen.findViewById(R.id.add_layout).performClick();

        Intent next = AppDriver.nextStarted(15000);
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        // No "flag" extra is passed, so the login screen opens empty.
        assertNull(next.getStringExtra("flag"));
        assertTrue(hub.isFinishing());
        assertEquals("0", stored("teacher1").getLoginStatus());
        // The per-user preference file is also set to logged out.
        assertEquals("0", hub.getSharedPreferences("teacher1loginSuccess", 0).getString("loginSuccess", ""));
        assertTrue(PushManager.CALLS.contains("unBindAlias teacher1 true"));
    }

    @Test
    public void swipeMenuDeletesAStoredAccount() {
        login("parent1", "123456");
        ChangeUserActivity screen = tap(login("teacher1", "123456"), R.id.changeLoginUserLayout);
        ListView list = accounts(screen);
        int parent = rowOf(list, "parent1");
        // getChildAt counts only laid-out rows, so the adapter position is offset by the first
        // visible position.
        View row = list.getChildAt(parent - list.getFirstVisiblePosition());
        // The long-press listener is called directly to open the row's swipe menu, whose delete
        // text is then found in the row's view tree.
        list.getOnItemLongClickListener().onItemLongClick(list, row, parent, parent);
        TextView delete = findText(row, "删除");
        assertEquals(View.VISIBLE, ((View) delete.getParent()).getVisibility());
        delete.performClick();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(-1, rowOf(list, "parent1"));
        // The deleted account's stored record is removed, while the other account is kept.
        assertNull(stored("parent1"));
        assertNotNull(stored("teacher1"));
    }

    /**
     * Depth-first search of the view tree; returns the first TextView with exactly that text, or
     * null.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void storeSystemNotice(String title, String time) {
        // The singleton takes its model and database before insert, so each call sets both again.
        MessageDataManager messages = MessageDataManager.getInstance();
        MessageDto notice = new MessageDto();
        notice.setMsgTitle(title);
        notice.setMsgContent(title);
        // The time serves both as the sort time and as the message id, so two notices need two
        // distinct times.
        notice.setSorTime(time);
        notice.setMsgOwner("teacher1");
        notice.setMsgSenderRealname("admin");
        notice.setMessageId(time);
        messages.setModel(notice);
        messages.setDb(new CustomDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
        messages.insert();
    }

    @Test
    public void systemNoticesAreListedNewestFirstAndOpenTheUpgradePage() {
        TeacherLoginNewMainActivity hub = login("teacher1", "123456");
        storeSystemNotice("系统维护通知", "2024-04-01 08:00:00");
        storeSystemNotice("新版本发布", "2024-04-08 09:30:00");
        SystemNoticeActivity screen = tap(hub, R.id.systemNoticeLayout);
        ListView list = (ListView) screen.findViewById(R.id.schoolNoticeDataList);
        // The adapter is set asynchronously, so its presence is awaited before rows are read.
        AppDriver.idleUntil(() -> list.getAdapter() != null, 5000);
        View first = list.getAdapter().getView(0, null, list);
        // Stored oldest first but listed newest first.
        assertEquals("新版本发布", ((TextView) first.findViewById(R.id.systemNoticeTitle)).getText().toString());
        assertEquals("2024-04-08 09:30:00", ((TextView) first.findViewById(R.id.systemNoticeTime)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(first, 0, 0);
        Intent browser = AppDriver.nextStarted(5000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Tapping a notice opens the app's upgrade address in a viewer with ACTION_VIEW.
        assertEquals(Uri.parse(screen.getString(R.string.upgradeAppAddress)), browser.getData());
    }

    @Test
    public void aSystemNoticeArrivingWhenNoneIsStoredIsShown() {
        SystemNoticeActivity screen = tap(login("teacher1", "123456"), R.id.systemNoticeLayout);
        ListView list = (ListView) screen.findViewById(R.id.schoolNoticeDataList);
        AppDriver.idleUntil(() -> list.getAdapter() != null, 5000);
        MessageDto notice = new MessageDto();
        notice.setMsgKind("1");
        notice.setMsgTitle("停水通知");
        notice.setMsgContent("周五停水。");
        notice.setSorTime("2024-04-09 10:00:00");
        // The notice travels as the serializable "result" extra of the new-message broadcast,
        // while the screen is open with no stored notices.
        screen.sendBroadcast(new Intent("com.gardera.android.broadcast.newmessage").putExtra("result", (Serializable) notice));
        AppDriver.idleUntil(() -> list.getAdapter().getCount() == 1, 5000);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("停水通知", ((TextView) first.findViewById(R.id.systemNoticeTitle)).getText().toString());
    }

    @Test
    public void loginElsewhereForcesTheUserOutToTheLoginScreen() {
        UserSettingActivity settings = tap(login("teacher1", "123456"), R.id.headButtonLayout);
        // The broadcast raises a dialog that cannot be cancelled, so confirming it is the only way
        // out.
        settings.sendBroadcast(new Intent("com.gardera.android.broadcast.outline"));
        AlertDialog dialog = waitForDialog("当前账号已在其他设备进行登录, 请退出后重新登录!");
        assertFalse(shadowOf(dialog).isCancelable());
        ok(dialog);

        Intent next = AppDriver.nextStarted(5000);
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", stored("teacher1").getLoginStatus());
        // After confirming, teacher1 is marked logged out and the shared token's login name is
        // cleared.
        assertEquals("", LoginUserToken.getInstance().getLoginName());
    }

    @Test
    public void backPressedTwiceQuicklyLeavesTheApp() {
        Activity card = tap(login("parent1", "123456"), R.id.greenCardLayout);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed: the screen neither finishes nor starts anything.
        assertTrue(card.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(card.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // AppDriver.exitOf captures the exit triggered by the second press and reports it as "exit
        // 0"; a home-screen intent is started as well.
        assertEquals("exit 0", AppDriver.exitOf(() -> card.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        Intent home = AppDriver.nextStarted(1000);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
