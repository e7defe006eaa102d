package com.dalletra.roseapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.SchoolServer;

/**
 * The start command (see README): starts the stand-in school server, launches Main by its
 * launcher intent, idles past the splash and the update check and prints the screen reached.
 * With -Dlogin=... -Dpassword=... it then logs in on the login screen and prints the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        SchoolServer server = SchoolServer.start();
        try {
            Activity main = AppDriver.open(AppDriver.launcherIntent());
            print(main);
            // 15 s covers the splash and the update check before the next screen starts.
            Activity screen = AppDriver.open(AppDriver.nextStarted(15000));
            print(screen);
            String login = System.getProperty("login");
            // Logs in only when -Dlogin is set and the app landed on the login screen; otherwise
            // two screens are printed.
            if (login != null && screen instanceof UserLoginActivity) {
                ((EditText) screen.findViewById(R.id.usernameText)).setText(login);
                ((EditText) screen.findViewById(R.id.passwordText)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.loginButton).performClick();
                print(AppDriver.open(AppDriver.nextStarted(15000)));
            }
        } finally {
            // Stopped even when a step fails, so the port isn't left bound.
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + " " + AppDriver.visibleTexts(activity));
    }
}
