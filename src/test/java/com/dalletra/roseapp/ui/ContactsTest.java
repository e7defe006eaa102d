/*
 * Robolectric tests of the contacts feature, driven through real screens against a SchoolServer
 * that is started before each test and stopped after it. A test logs in on the login screen,
 * asserts that the hub starts, switches to the interaction tab and opens the contacts screen. It
 * then taps a class or group row and checks the member list, its A-Z grouping, the side index and
 * the member card. Each helper waits on the main looper until background loads have set a list's
 * adapter before it reads or clicks rows. The last test stops the server to check the failure
 * toast and empty lists, then starts a fresh one.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassUserBean;
import com.dalletra.roseapp.util.BladeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.SchoolServer;

/** Interaction -> 通讯录: classes and groups, members under A-Z headers, a member's card. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * The toast text the contacts screen is expected to show when its requests cannot reach the
     * server.
     */
    private static final String NET_DOWN = "当前网络状态不畅通，请稍后重试！";
    /**
     * Reassigned by the unreachable-server test, so that stopServer stops the instance that test
     * started last.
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

    /** Logs in on the login screen; returns the hub intent it starts. */
    private static Intent logIn(String login) {
        // Opens the login screen by an explicit intent, which skips the splash and update check
        // that the launcher path goes through.
        UserLoginActivity screen = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class));
        ((EditText) screen.findViewById(R.id.usernameText)).setText(login);
        ((EditText) screen.findViewById(R.id.passwordText)).setText("123456");
        screen.findViewById(R.id.loginButton).performClick();
        // If the login fails and nothing starts, nextStarted times out with an AssertionError; if
        // another screen starts, the class-name check fails instead.
        return started(TeacherLoginNewMainActivity.class);
    }

    /** Logs in, opens the hub's interaction tab and taps 通讯录. */
    private static ClassOrGroupContacts contactsOf(String login) {
        TeacherLoginNewMainActivity hub = AppDriver.open(logIn(login));
        hub.findViewById(R.id.rbThree).performClick();
        hub.findViewById(R.id.contactsLayout).performClick();
        return AppDriver.open(started(ClassOrGroupContacts.class));
    }

    private static Intent started(Class<?> screen) {
        // Intents hold only the component's class name, so the expected screen is compared by name
        // rather than by Class object.
        Intent next = AppDriver.nextStarted(15000);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for both lists, then taps a row of the class list or the group list. */
    private static ContactsContent members(ClassOrGroupContacts contacts, int listId, int row) {
        ListView classes = contacts.findViewById(R.id.classList);
        ListView groups = contacts.findViewById(R.id.groupList);
        // The lists are filled by background requests, and a row can be clicked only once its
        // adapter is set; waiting on both lists also means neither load is still pending when the
        // next screen opens.
        AppDriver.idleUntil(() -> classes.getAdapter() != null && groups.getAdapter() != null, 15000);
        // listId picks the class list or the group list; row is a zero-based position in it.
        shadowOf((ListView) contacts.findViewById(listId)).performItemClick(row);
        ContactsContent screen = AppDriver.open(started(ContactsContent.class));
        // The member screen loads asynchronously as well, and callers read its adapter right after
        // this returns.
        AppDriver.idleUntil(() -> list(screen).getAdapter() != null, 15000);
        return screen;
    }

    /**
     * The sticky-header view is not a ListView, so clicks go through getWrappedList, while
     * getAdapter gives the member adapter with header ids.
     */
    private static StickyListHeadersListView list(ContactsContent screen) {
        return screen.findViewById(R.id.contactsList);
    }

    /**
     * Opens ContactsContentActivity directly with the three extras and skips the contacts screen;
     * the class name is fixed, so the title shows 一年级1班 whatever classId is passed.
     */
    private static ContactsContentActivity olderList(String classId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsContentActivity.class);
        intent.putExtra("flag", "class").putExtra("classId", classId).putExtra("className", "一年级1班");
        ContactsContentActivity screen = AppDriver.open(intent);
        ListView list = screen.findViewById(R.id.contactsList);
        AppDriver.idleUntil(() -> list.getAdapter() != null, 15000);
        return screen;
    }

    /**
     * Casts every item to ClassUserBean, so it works only on adapters holding that type, and it
     * keeps adapter position order.
     */
    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((ClassUserBean) adapter.getItem(i)).getUserName());
        }
        return names;
    }

    /** Touches the side index on the letter's band, as a finger would, and lifts again. */
    private static void touchLetter(BladeView blade, String letter) {
        // The index string has 27 symbols, '#' then A to Z, and y aims at the middle of the
        // letter's band if the bands are equally tall: for "L", indexOf is 12, so on a 540-pixel
        // view y = 540 × 12.5 / 27 = 250.
        float y = blade.getHeight() * ("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter) + 0.5f) / 27;
        long t = SystemClock.uptimeMillis();
        blade.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        blade.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
        // Idling the main looper lets any scroll the index posted run before the test reads the
        // first visible position.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A real finger tap (down and up) on the view. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Real touch events go through the view's own touch handling, so a view set not clickable
        // gives no click, whereas performClick would call its listener regardless.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Class 2001 gets members besides 王老师 and 张三的父亲, in this server order. */
    private void addMembersTo2001() {
        // The names start with Chinese characters, upper- and lowercase Latin letters, a digit, a
        // symbol and an accented letter; all get the same phone number and the same "1".
        for (String name : new String[] {"赵六", "Alice", "123abc", "李四妈妈", "bob", "@home", "陈老师", "Émile",
                "钱七", "孙八", "吴九", "杨十", "周一"}) {
            server.addMember("2001", name, "1", "13900000000");
        }
    }

    /**
     * Names that start with neither a letter nor a Chinese character come first ('1', then '@'),
     * then come initials A to Z, ignoring case and accent. Chinese names go by the initial of
     * their reading, so 陈 is under C and 李 under L, and the two existing members 王老师 and 张三的父亲
     * fall in among them.
     */
    private static final List<String> SORTED_2001 = Arrays.asList("123abc", "@home", "Alice", "bob", "陈老师", "Émile",
            "李四妈妈", "钱七", "孙八", "王老师", "吴九", "杨十", "张三的父亲", "赵六", "周一");

    @Test
    public void teacherOpensAMembersCardAndTextsOrCallsThem() {
        ClassOrGroupContacts contacts = contactsOf("teacher1");
        ContactsContent members = members(contacts, R.id.classList, 0);
        // visibleTexts walks the view tree in order, so this checks the back button, the title,
        // then each row's name followed by its count text, class rows before group rows.
        assertEquals(Arrays.asList("返回", "通讯录", "一年级1班", "(1/2)", "一年级2班", "(1/1)", "语文教研组", "(1/1)",
                "一年级学生组", "(1/2)"), AppDriver.visibleTexts(contacts));
        assertEquals("一年级1班", ((TextView) members.findViewById(R.id.className)).getText().toString());
        assertEquals(Arrays.asList("王老师", "张三的父亲"), names(list(members).getAdapter()));
        // W and Z are the section headers of the two members, so they must be on screen as well.
        assertTrue(AppDriver.visibleTexts(members).containsAll(Arrays.asList("W", "Z")));

        shadowOf(list(members).getWrappedList()).performItemClick(0);
        ContactsDetailActivity card = AppDriver.open(started(ContactsDetailActivity.class));
        assertTrue(AppDriver.visibleTexts(card).containsAll(Arrays.asList("王老师", "13800000001")));
        tap(card.findViewById(R.id.smsBtn));
        // The card's own started-activity queue is read without waiting, because the tap already
        // ran the handler and the looper was idled.
        Intent sms = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000001", sms.getDataString());
        tap(card.findViewById(R.id.telBtn));
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000001", dial.getDataString());
    }

    @Test
    public void parentSeesOwnClassAndGroupAndOpensCardsOnceTheirNumberIsPublic() {
        ClassOrGroupContacts contacts = contactsOf("parent1");
        ContactsContent members = members(contacts, R.id.groupList, 0);
        // A parent sees only their own class and one group, where a teacher sees two classes and a
        // group.
        assertEquals(Arrays.asList("返回", "通讯录", "一年级1班", "(1/2)", "一年级学生组", "(1/2)"),
                AppDriver.visibleTexts(contacts));
        assertEquals("一年级学生组", ((TextView) members.findViewById(R.id.className)).getText().toString());
        assertEquals(Arrays.asList("王老师", "张三的父亲"), names(list(members).getAdapter()));

        // The parent's own number is hidden: no card, a hint instead.
        shadowOf(list(members).getWrappedList()).performItemClick(0);
        assertEquals("请公开您的手机号码后查看", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Opened on top of the member screen, so that the later tap goes to the same, still-open
        // list.
        EditTelPhoneNumber phone = AppDriver.open(new Intent(members, EditTelPhoneNumber.class));
        ((CheckBox) phone.findViewById(R.id.switchBtn)).setChecked(true);
        phone.findViewById(R.id.submitButton).performClick();
        // The confirmation dialog appears only once the server has answered, so the test waits for
        // it before pressing its positive button.
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handling before the same row is tapped again.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(list(members).getWrappedList()).performItemClick(0);
        ContactsDetailActivity card = AppDriver.open(started(ContactsDetailActivity.class));
        assertTrue(AppDriver.visibleTexts(card).containsAll(Arrays.asList("王老师", "13800000001")));
    }

    @Test
    public void olderContactListStartedWithItsExtrasOpensACard() {
        ContactsContentActivity screen = olderList("2001");
        ListView list = screen.findViewById(R.id.contactsList);
        assertEquals(Arrays.asList("王老师", "张三的父亲"), names(list.getAdapter()));
        List<String> texts = AppDriver.visibleTexts(screen);
        // The list of texts is the failure message, so a mismatch shows what the screen held.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("一年级1班", "W", "王老师", "Z", "张三的父亲")));

        // Position 1 is 张三的父亲, whose number the server keeps hidden, so the card shows 未公开 instead
        // of a number.
        shadowOf(list).performItemClick(1);
        ContactsDetailActivity card = AppDriver.open(started(ContactsDetailActivity.class));
        assertTrue(AppDriver.visibleTexts(card).containsAll(Arrays.asList("张三的父亲", "未公开")));
    }

    @Test
    public void membersAreSortedByTheInitialOfTheirNameWithOthersUnderHashFirst() {
        addMembersTo2001();
        ContactsContent members = members(contactsOf("teacher1"), R.id.classList, 0);
        ListAdapter adapter = list(members).getAdapter();
        assertEquals(SORTED_2001, names(adapter));
        StringBuilder headers = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Header ids are bucket characters stored as longs, so casting each one to char
            // rebuilds the bucket string.
            headers.append((char) list(members).getAdapter().getHeaderId(i));
        }
        // From the sorted list, 123abc and @home give "##", the seven single-letter buckets
        // follow, then W twice and Z three times.
        assertEquals("##ABCELQSWWYZZZ", headers.toString());

        // The older list counts the same buckets: each section title shows on its first row only.
        ListView older = olderList("2001").findViewById(R.id.contactsList);
        assertEquals(SORTED_2001, names(older.getAdapter()));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < older.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, and a title hidden
            // on a row is recorded as "".
            TextView title = older.getAdapter().getView(i, null, older).findViewById(R.id.titleText);
            titles.add(title.getVisibility() == View.VISIBLE ? title.getText().toString() : "");
        }
        // Only the first row of a bucket shows its title: rows 0 and 1 are both '#', rows 9 and 10
        // are both W, and rows 12 to 14 are all Z.
        assertEquals(Arrays.asList("#", "", "A", "B", "C", "E", "L", "Q", "S", "W", "", "Y", "Z", "", ""), titles);
    }

    @Test
    public void sideIndexJumpsToTheFirstMemberOfALetter() {
        addMembersTo2001();
        ContactsContent members = members(contactsOf("teacher1"), R.id.classList, 0);
        BladeView blade = members.findViewById(R.id.bladeView);
        touchLetter(blade, "L");
        // L holds only 李四妈妈, at position 6, so the list scrolls to put that row on top.
        assertEquals(SORTED_2001.indexOf("李四妈妈"), list(members).getFirstVisiblePosition());
        touchLetter(blade, "#");
        // '#' leads back to position 0, where 123abc starts the list.
        assertEquals(0, list(members).getFirstVisiblePosition());

        // The older list: a letter without members leads to the next letter that has some.
        ContactsContentActivity older = olderList("2001");
        ListView list = older.findViewById(R.id.contactsList);
        touchLetter(older.findViewById(R.id.bladeView), "M");
        // No name starts with M, so the jump goes to the next filled bucket, Q, where 钱七 sits at
        // position 7.
        assertEquals(SORTED_2001.indexOf("钱七"), list.getFirstVisiblePosition());
        touchLetter(older.findViewById(R.id.bladeView), "A");
        // A holds only Alice, at position 2.
        assertEquals(SORTED_2001.indexOf("Alice"), list.getFirstVisiblePosition());
    }

    @Test
    public void aMemberWithAHiddenPhoneShowsNoNumberAndCannotBeTextedOrCalled() {
        ContactsContent members = members(contactsOf("teacher1"), R.id.classList, 0);
        // Position 1 in class 2001 is 张三的父亲, whose number is hidden.
        shadowOf(list(members).getWrappedList()).performItemClick(1);
        ContactsDetailActivity card = AppDriver.open(started(ContactsDetailActivity.class));
        List<String> texts = AppDriver.visibleTexts(card);
        assertTrue(texts.containsAll(Arrays.asList("张三的父亲", "未公开")));
        assertFalse(texts.contains("13800000002"));
        assertFalse(card.findViewById(R.id.smsBtn).isClickable());
        // Both taps are real touches, so the buttons' clickable state decides, and no SMS or dial
        // intent may follow.
        tap(card.findViewById(R.id.smsBtn));
        tap(card.findViewById(R.id.telBtn));
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    @Test
    public void unreachableServerToastsAndLeavesBothListsEmpty() {
        // Logging in first leaves the app holding a login, so the contacts screen sends its
        // requests before the server stops.
        logIn("teacher1");
        server.stop();
        // Counting from here excludes toasts that appeared during the login.
        int toasts = ShadowToast.shownToastCount();
        ClassOrGroupContacts contacts = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ClassOrGroupContacts.class));
        // The contacts screen is expected to toast twice once both of its requests have failed;
        // the longer limit leaves time for the connection attempts.
        AppDriver.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2, 30000);
        assertEquals(NET_DOWN, ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) contacts.findViewById(R.id.classList)).getAdapter());
        assertNull(((ListView) contacts.findViewById(R.id.groupList)).getAdapter());
        // A new server is started so that stopServer has a running instance to stop.
        server = SchoolServer.start();
    }
}
