/*
 * Launches the splash activity against a local stub school server and follows where it leads. It
 * goes to the login screen when the app is current or the update check fails, and finishes with a
 * toast when there is no network. When the server offers version 1.1 it shows an update dialog.
 * The dialog's positive button starts the update screen, which downloads the package and starts
 * the installer. Its negative button quits when the update is forced and continues to login
 * otherwise. The server is started before and stopped after each test.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class SplashAndUpdateTest {

    private SchoolServer server;

    @Before
    public void startServer() {
        server = SchoolServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void splashShowsVersionThenGoesToLoginWhenUpToDate() {
        Main main = AppDriver.open(AppDriver.launcherIntent());
        // The splash screen shows the app version with a "V " prefix.
        assertEquals("V 1.0", ((TextView) main.findViewById(R.id.tv_splash_version)).getText().toString());
        Intent next = AppDriver.nextStarted(15000);
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash must finish itself once it has started login.
        assertTrue(main.isFinishing());
    }

    @Test
    public void noNetworkToastsAndFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports that there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Main main = AppDriver.open(AppDriver.launcherIntent());
        assertEquals(main.getString(R.string.noNetState), ShadowToast.getTextOfLatestToast());
        AppDriver.idleUntil(main::isFinishing, 5000);
        // Nothing was started, so the app never reached login.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void failedUpdateCheckToastsAndGoesOn() {
        // With the server down the update check fails, yet the splash still goes on to login; the
        // toast is polled for afterwards because it may come after that start.
        server.stop();
        AppDriver.open(AppDriver.launcherIntent());
        Intent next = AppDriver.nextStarted(15000);
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        AppDriver.idleUntil(() -> "获取更新信息异常".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Restarts the server so that stopServer in the teardown finds one running.
        server = SchoolServer.start();
    }

    /**
     * Set by updateDialog so that tests can poll whether the splash activity is finishing.
     */
    private Main main;

    private AlertDialog updateDialog(String forceupdate) {
        // The server offers version 1.1; forceupdate "1" makes cancelling quit, and "0" lets the
        // app go on.
        server.setAppVersion("1.1", forceupdate);
        main = AppDriver.open(AppDriver.launcherIntent());
        // The dialog follows the background version check, so the test polls for it up to 15000
        // ms.
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到新版本", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void newerVersionDownloadsThePackageAndHandsItToTheInstaller() throws Exception {
        updateDialog("0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent update = AppDriver.nextStarted(5000);
        // The update screen gets the offered version in the httpver extra.
        assertEquals("1.1", update.getStringExtra("httpver"));
        NotificationUpdateActivity screen = AppDriver.open(update);
        assertEquals("V 1.1", ((TextView) screen.findViewById(R.id.tv_version)).getText().toString());
        Intent install = AppDriver.nextStarted(15000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The downloaded file must be as long as the package the server serves, and progress must
        // then read "100%".
        assertEquals(server.filesDir().resolve("roseapp-1.1.apk").toFile().length(), apk.length());
        assertEquals("100%", ((TextView) screen.findViewById(R.id.currentPos)).getText().toString());
    }

    @Test
    public void cancelQuitsOnForcedUpdateAndGoesOnOtherwise() {
        updateDialog("1").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idleUntil(main::isFinishing, 2000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Clears the first dialog so that updateDialog waits for the new one instead of finding
        // the old one.
        ShadowAlertDialog.reset();
        updateDialog("0").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent next = AppDriver.nextStarted(5000);
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
