/*
 * Tests TeacherLoginNewMainActivity opened straight from an intent, without logging in and without
 * a SchoolServer. The "flag" extra selects which tab container starts visible, broadcasts switch
 * the tab red dots and finish the hub, and back pressed twice leaves the app. The helper shown
 * reads a container's visibility as a View constant. The recreation test binds its own socket on
 * SchoolServer.PORT, which is why no server is started in this class.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.dalletra.roseapp.common.Constant;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class HubTest {

    /**
     * The flag "change" serves as the plain start, with the main container visible; the other
     * flags switch to another tab.
     */
    private static TeacherLoginNewMainActivity hub(String flag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherLoginNewMainActivity.class);
        intent.putExtra("flag", flag);
        return AppDriver.open(intent);
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE as an int, and the tests compare it with those
     * constants.
     */
    private static int shown(TeacherLoginNewMainActivity hub, int id) {
        return hub.findViewById(id).getVisibility();
    }

    @Test
    public void tabsSwitchTheirContainers() {
        TeacherLoginNewMainActivity hub = hub("change");
        assertEquals(View.VISIBLE, shown(hub, R.id.fragment_main));
        assertEquals(View.GONE, shown(hub, R.id.fragment_me));
        ((RadioButton) hub.findViewById(R.id.rbFour)).performClick();
        // The rbFour button shows the me container and hides the main one.
        assertEquals(View.VISIBLE, shown(hub, R.id.fragment_me));
        assertEquals(View.GONE, shown(hub, R.id.fragment_main));
    }

    @Test
    public void recreatingTheHubWhileItLoadsKeepsOneSetOfTabs() throws IOException {
        // The server holds every request until the hub is recreated, then fails them, so the
        // replies reach the first set of tabs after it has left.
        List<Socket> held = new ArrayList<>();
        // Binds the app's server port on the loopback address with a backlog of 50. Connections
        // are accepted but never answered, so every request the hub sends waits.
        ServerSocket server = new ServerSocket(SchoolServer.PORT, 50, InetAddress.getByName("127.0.0.1"));
        // The accept loop runs on its own thread, and closing the ServerSocket makes accept throw,
        // which ends the loop through the empty catch.
        new Thread(() -> {
            try {
                while (true) {
                    Socket request = server.accept();
                    // The test thread later closes these sockets, so both threads lock on held.
                    synchronized (held) {
                        held.add(request);
                    }
                }
            } catch (IOException closed) {
            }
        }).start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherLoginNewMainActivity.class);
        intent.putExtra("flag", "change");
        // setup creates, starts and resumes the hub, then recreate destroys and rebuilds it while
        // the first instance's requests are still pending; get returns the new instance.
        TeacherLoginNewMainActivity hub = Robolectric.buildActivity(TeacherLoginNewMainActivity.class, intent)
                .setup().recreate().get();
        // Closing the server and then every held socket makes the pending requests fail, so their
        // replies are handled after the first set of tabs is gone.
        server.close();
        synchronized (held) {
            for (Socket request : held) {
                request.close();
            }
        }
        // The condition stays false for two seconds of wall time, so the main looper keeps being
        // idled while late callbacks run, inside the 5 second limit.
        long settled = System.currentTimeMillis() + 2000;
        AppDriver.idleUntil(() -> System.currentTimeMillis() > settled, 5000);
        // A second set of tabs added by the stale replies would make the count two.
        assertEquals(1, ((ViewGroup) hub.findViewById(R.id.fragment_main)).getChildCount());
    }

    @Test
    public void flagExtrasChooseTheTab() {
        // The mapping is notification to interaction, systemNotice to me and preview to notice.
        assertEquals(View.VISIBLE, shown(hub("notification"), R.id.fragment_interaction));
        assertEquals(View.VISIBLE, shown(hub("systemNotice"), R.id.fragment_me));
        assertEquals(View.VISIBLE, shown(hub("preview"), R.id.fragment_notice));
    }

    @Test
    public void redPointBroadcastsShowAndClearTheDotsAndExitFinishes() {
        TeacherLoginNewMainActivity hub = hub("change");
        hub.sendBroadcast(new Intent(Constant.NOTICE_RED_POINT));
        hub.sendBroadcast(new Intent(Constant.INTERACTION_RED_POINT));
        // The receivers run on the main looper, so the test idles until redThree shows and then
        // reads redTwo directly.
        AppDriver.idleUntil(() -> shown(hub, R.id.redThree) == View.VISIBLE, 2000);
        assertEquals(View.VISIBLE, shown(hub, R.id.redTwo));
        hub.sendBroadcast(new Intent(Constant.NOTICE_RED_POINT_CANCLE));
        hub.sendBroadcast(new Intent(Constant.INTERACTION_RED_POINT_CANCLE));
        AppDriver.idleUntil(() -> shown(hub, R.id.redThree) == View.GONE, 2000);
        assertEquals(View.GONE, shown(hub, R.id.redTwo));
        // The "exitActivity" action makes the hub finish itself.
        hub.sendBroadcast(new Intent("exitActivity"));
        AppDriver.idleUntil(hub::isFinishing, 2000);
        assertTrue(hub.isFinishing());
    }

    @Test
    public void backPressedTwiceQuicklyLeavesTheApp() {
        TeacherLoginNewMainActivity hub = hub("change");
        // The same down event is sent twice in quick succession to make the double press.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // exitOf runs the call and gives the exit it recorded, or null for none. The first press
        // consumes the key and returns true, without exiting or finishing the hub.
        assertNull(AppDriver.exitOf(() -> assertTrue(hub.onKeyDown(KeyEvent.KEYCODE_BACK, back))));
        assertFalse(hub.isFinishing());
        // The second press ends the process with status 0 and starts a home-category intent, which
        // is checked next.
        assertEquals("exit 0", AppDriver.exitOf(() -> hub.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(AppDriver.nextStarted(1000).hasCategory(Intent.CATEGORY_HOME));
    }
}
