/*
 * Drives the older teacher album, upload, picker, delete and viewer screens under Robolectric
 * against a stub school server, starting each screen directly with the intent extras it reads.
 * Each test begins with a fresh server and a teacher1 login. It borrows login, tap, waitForCount,
 * items and cameraPhotos from ClassPhotoTest, and gets that class's DeviceGallery shadow through
 * the Config annotation. Screens are opened through AppDriver. The next helper first checks that
 * the activity just launched is the expected class, so each test walks from screen to screen the
 * way the user's taps lead.
 */
package com.dalletra.roseapp.ui;

import static com.dalletra.roseapp.ui.ClassPhotoTest.cameraPhotos;
import static com.dalletra.roseapp.ui.ClassPhotoTest.items;
import static com.dalletra.roseapp.ui.ClassPhotoTest.login;
import static com.dalletra.roseapp.ui.ClassPhotoTest.tap;
import static com.dalletra.roseapp.ui.ClassPhotoTest.waitForCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalletra.roseapp.ui.classphoto.ClassPhotoWatchHDPhoto;
import com.dalletra.roseapp.util.MyApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

/** The older album screens, each started with the extras its callers pass. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassPhotoTest.DeviceGallery.class)
public class ClassPhotoOldScreensTest {

    /**
     * Reassigned in each test's setup; a test that stops it mid-way starts a new one, so
     * stopServer always has an instance to stop.
     */
    private SchoolServer server;

    @Before
    public void startServer() {
        // The server must be up before login, because login submits the login screen and waits up
        // to 15 s for the screen that it starts.
        server = SchoolServer.start();
        login("teacher1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Explicit intent for a screen on the application context, with no extras; tests add the
     * extras that the screen's callers would pass.
     */
    private static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Class<T> screen) {
        // Waits up to 5 s for the next started activity and fails unless its component is the
        // expected class; that class-name check is what backs the unchecked cast below.
        Intent started = AppDriver.nextStarted(5000);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return (T) AppDriver.open(started);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // One pointer at (x, 100) with down time and event time both now and meta state 0, sent to
        // dispatchTouchEvent so the view's own touch handling receives it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    @Test
    public void slideMenuAlbumShowsAClassAndSwitchesToAnother() {
        TeacherClassPhotoActivity album = AppDriver.open(intent(TeacherClassPhotoActivity.class));
        GridView photos = album.findViewById(R.id.classSwingCardDataList);
        waitForCount(photos, 2);
        ListView classes = album.findViewById(R.id.classDataList);
        // teacher1 has two classes: the menu list and MyApp's class list both hold two, and the
        // first class's grid shows two photos.
        assertEquals(2, classes.getAdapter().getCount());
        assertEquals(2, MyApp.getClassList().size());

        // drag the screen to the right: the class menu slides in and snaps open
        View slide = album.findViewById(R.id.layoutSlideMenu);
        View main = album.findViewById(R.id.mainLayout);
        // The menu counts as open when the main layout's left margin equals this width, taken from
        // the menu's layout params.
        int menuWidth = album.findViewById(R.id.leftLayout).getLayoutParams().width;
        touch(slide, MotionEvent.ACTION_DOWN, 10);
        // After DOWN at x=10, eight MOVE events at x = 30, 50, …, 170 make a 160 px rightward
        // drag, released at 170.
        for (int x = 30; x <= 170; x += 20) touch(slide, MotionEvent.ACTION_MOVE, x);
        touch(slide, MotionEvent.ACTION_UP, 170);
        // Waits up to 5 s for the release animation to push the main layout's leftMargin to the
        // menu width.
        AppDriver.idleUntil(() -> ((RelativeLayout.LayoutParams) main.getLayoutParams()).leftMargin == menuWidth, 5000);

        // Picking the second class restarts this same screen with classId 2002 and finishes the
        // current one; the new instance shows that class's single photo.
        tap(classes, 1);
        Intent again = AppDriver.nextStarted(5000);
        assertEquals("2002", again.getStringExtra("classId"));
        assertTrue(album.isFinishing());
        TeacherClassPhotoActivity other = AppDriver.open(again);
        waitForCount(other.findViewById(R.id.classSwingCardDataList), 1);
    }

    @Test
    public void slidingMenuAlbumSwitchesClassAndOpensTheOldUpload() {
        TeacherClassPhotoActivity1 album = AppDriver.open(intent(TeacherClassPhotoActivity1.class));
        GridView photos = album.findViewById(R.id.classSwingCardDataList);
        waitForCount(photos, 2);
        ListView classes = album.findViewById(R.id.classDataList);
        // This variant's class list has four entries; the fourth is the local one tapped below.
        assertEquals(4, classes.getAdapter().getCount());
        View content = (View) album.findViewById(R.id.slidingShowBtn).getParent().getParent(); // in the SlidingMenuView
        album.findViewById(R.id.slidingShowBtn).performClick();
        // Idles the main looper for a second and then draws the whole decor view into a
        // window-sized bitmap, so pending frames and layout have run before scrollX is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = album.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(-200, ((View) content.getParent()).getScrollX()); // the menu (200 px wide) is uncovered

        tap(classes, 1);
        // Choosing the second class reloads the same grid with that class's one photo.
        waitForCount(photos, 1);
        tap(classes, 3); // 上传的照片: a local entry, no request
        // Checked at once after the tap, without waiting.
        assertEquals(1, photos.getAdapter().getCount());

        album.findViewById(R.id.gotoMyPhoto).performClick();
        // In this variant the my-photo button leads to TeacherClassPhotoUploadActivity.
        next(TeacherClassPhotoUploadActivity.class);
    }

    @Test
    public void oldUploadGoesFromTheLocalAlbumsToTheServer() throws Exception {
        // Three camera photos make one gallery folder, shown as Camera with a count of 3.
        List<String> camera = cameraPhotos(3);
        TeacherClassPhotoActivity album = AppDriver.open(intent(TeacherClassPhotoActivity.class));
        waitForCount(album.findViewById(R.id.classSwingCardDataList), 2);
        album.findViewById(R.id.gotoMyPhoto).performClick();

        ImageMainActivity folders = next(ImageMainActivity.class);
        GridView folderGrid = folders.findViewById(R.id.main_grid);
        waitForCount(folderGrid, 1);
        assertTrue(AppDriver.visibleTexts(folders).containsAll(Arrays.asList("Camera", "3")));
        tap(folderGrid, 0);
        // The folder screen starts the picker for a result, passing that folder's paths in the
        // data extra in gallery order.
        Intent show = shadowOf(folders).getNextStartedActivityForResult().intent;
        assertEquals(camera, show.getStringArrayListExtra("data"));
        ShowImageActivity picker = AppDriver.open(show);
        GridView pickGrid = picker.findViewById(R.id.child_grid);
        // Two ways to tick a photo: the checkbox of photo 0 and the image of photo 2; the counter
        // then reads 2 of at most 10.
        pickGrid.getChildAt(0).findViewById(R.id.child_checkbox).performClick();
        pickGrid.getChildAt(2).findViewById(R.id.child_image).performClick();
        assertEquals("最多添加10张照片（2/10）", ((TextView) picker.findViewById(R.id.picCount)).getText().toString());
        picker.findViewById(R.id.finish).performClick();

        TeacherClassPhotoUploadActivity upload = next(TeacherClassPhotoUploadActivity.class);
        assertEquals(3, ((GridView) upload.findViewById(R.id.gridView1)).getAdapter().getCount());
        upload.findViewById(R.id.uploadPhoto).performClick();
        // Uploading before a class is chosen is refused with a toast.
        assertEquals("请您选择班级", ShadowToast.getTextOfLatestToast());
        upload.findViewById(R.id.choiceClass).performClick();
        // Class choice goes through a dialog: tap the second class, then submit; its name then
        // appears on the upload screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView classList = dialog.findViewById(R.id.sendClassDataList);
        tap(classList, 1);
        dialog.findViewById(R.id.submitButton).performClick();
        assertEquals("一年级2班", ((TextView) upload.findViewById(R.id.className1)).getText().toString());
        upload.findViewById(R.id.uploadPhoto).performClick();

        Intent receive = AppDriver.nextStarted(5000);
        assertEquals("2002", receive.getStringExtra("classId"));
        // The receive screen gets classId 2002 and photos 0 and 2 only; photo 1, never ticked, is
        // left out.
        assertEquals(Arrays.asList(camera.get(0), camera.get(2)), receive.getStringArrayListExtra("picList"));
        TeacherClassReceivePhotoActivity receiver = AppDriver.open(receive);
        View over = receiver.findViewById(R.id.overLayout);
        // The overlay turning invisible (within 15 s) marks the upload as done.
        AppDriver.idleUntil(() -> over.getVisibility() == View.INVISIBLE, 15000);
        TeacherClassPhotoActivity after = AppDriver.open(intent(TeacherClassPhotoActivity.class).putExtra("classId", "2002"));
        // A fresh album for class 2002 now shows three photos: its earlier one plus the two
        // uploads.
        waitForCount(after.findViewById(R.id.classSwingCardDataList), 3);
        receiver.findViewById(R.id.finishUpload).performClick();
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void myAlbumPrototypesLeadToTheUploadScreen() {
        TeacherClassMyPhotoActivity mine = AppDriver.open(intent(TeacherClassMyPhotoActivity.class));
        // The entry checked here is fixed text on the screen.
        assertTrue(AppDriver.visibleTexts(mine).contains("photoCe3"));
        tap(mine.findViewById(R.id.main_grid), 0);
        TeacherClassChoicePhotoActivity choice = next(TeacherClassChoicePhotoActivity.class);
        GridView grid = choice.findViewById(R.id.gridView1);
        tap(grid, 0);
        // Tapping a tile flips its marks: yes becomes visible and no invisible.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.yes).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.no).getVisibility());
        choice.findViewById(R.id.finish).performClick();
        TeacherClassPhotoUploadActivity upload = next(TeacherClassPhotoUploadActivity.class);
        GridView tiles = upload.findViewById(R.id.gridView1);
        // The upload screen gets one tile; tapping it opens the local folder list.
        assertEquals(1, tiles.getAdapter().getCount());
        tap(tiles, 0);
        next(ImageMainActivity.class);

        TeacherClassChoiceActivity classes = AppDriver.open(intent(TeacherClassChoiceActivity.class));
        // The class-choice screen lists these three names, and picking one finishes it.
        assertTrue(AppDriver.visibleTexts(classes).containsAll(Arrays.asList("地瓜班", "土豆班", "西瓜班")));
        tap(classes.findViewById(R.id.classList), 1);
        assertTrue(classes.isFinishing());
    }

    @Test
    public void olderTeacherAlbumShowsTheClassPhotosAndClosesItsProgressWhenUnreachable() {
        TeacherClassPhotoActivity album = AppDriver.open(intent(TeacherClassPhotoActivity.class));
        GridView grid = album.findViewById(R.id.classSwingCardDataList);
        // Waits up to 15 s for both photos, then checks that the loading dialog was dismissed.
        AppDriver.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 15000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the server down, a second album must still dismiss its progress dialog once its
        // request fails; a server is started again so that stopServer has one to stop.
        server.stop();
        AppDriver.open(intent(TeacherClassPhotoActivity.class));
        Dialog progress = ShadowDialog.getLatestDialog();
        AppDriver.idleUntil(() -> !progress.isShowing(), 15000);
        server = SchoolServer.start();
    }

    @Test
    public void deleteScreenShowsThePhotosAndTheServersRefusal() {
        ArrayList<String> paths = new ArrayList<>(Arrays.asList("/photo-2001-sports.png", "/photo-2001-trip.png"));
        // The delete screen takes its photo paths from the datas extra and shows them in that
        // order.
        DeletClassPhotoActivity delete = AppDriver.open(intent(DeletClassPhotoActivity.class).putStringArrayListExtra("datas", paths));
        GridView grid = delete.findViewById(R.id.photoGridView);
        assertEquals(paths, items(grid));
        tap(grid, 1);
        Intent watch = AppDriver.nextStarted(5000);
        // Tapping a photo opens the HD viewer with the whole list and the tapped index.
        assertEquals(ClassPhotoWatchHDPhoto.class.getName(), watch.getComponent().getClassName());
        assertEquals(paths, watch.getStringArrayListExtra("picUrls"));
        assertEquals(1, watch.getIntExtra("position", -1));

        delete.findViewById(R.id.deletePhoto).performClick(); // nothing chosen: the server answers delete_error
        assertNull(ShadowToast.getTextOfLatestToast()); // the request runs off the UI thread
        AppDriver.idleUntil(() -> "删除图片失败".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // The refused delete leaves both photos in the grid.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void viewersAndTheDownloadProgressWork() throws Exception {
        WatchSingleHDPhotoEdit pages = AppDriver.open(intent(WatchSingleHDPhotoEdit.class)
                .putStringArrayListExtra("picUrls", new ArrayList<>(Arrays.asList("/photo-2001-sports.png", "/photo-2001-trip.png")))
                .putExtra("position", 1));
        ViewPager pager = pages.findViewById(R.id.viewPager);
        // The paging viewer holds one page per picUrls entry and opens at the position extra.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        String photo = cameraPhotos(1).get(0);
        TeacherClassWatcherActivity watcher = AppDriver.open(intent(TeacherClassWatcherActivity.class).putExtra("picPath", photo));
        ImageView image = watcher.findViewById(R.id.imageView1);
        // The watcher loads the file named by picPath into its image, and a click on the image
        // closes the screen.
        assertNotNull(image.getDrawable());
        image.performClick();
        assertTrue(watcher.isFinishing());

        TeachClassPhotoDisplayActivity display = AppDriver.open(intent(TeachClassPhotoDisplayActivity.class));
        display.findViewById(R.id.download).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The download button shows a progress dialog at once, and it is dismissed within 15 s.
        assertTrue(progress.isShowing());
        AppDriver.idleUntil(() -> !progress.isShowing(), 15000);
        assertFalse(progress.isShowing());
    }
}
