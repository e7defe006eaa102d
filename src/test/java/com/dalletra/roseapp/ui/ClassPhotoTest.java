/*
 * End-to-end Robolectric tests for the current class photo album against a stub school server:
 * browsing and switching classes, saving a photo to the gallery, picking and uploading photos with
 * progress, and deleting one's own uploads, plus role, limit and error cases. A fake device
 * gallery is formed by a MediaStore shadow that records insertImage calls and a content provider
 * that lists the files written by cameraPhotos. The static helpers drive screens as a user would
 * and are shared with the older-screens test. Picker walks the folder list and photo grid, then
 * returns the picks to the upload screen through onNewIntent.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.classphoto.ClassPhotoActivity;
import com.dalletra.roseapp.ui.classphoto.ClassPhotoWatchHDPhoto;
import com.dalletra.roseapp.ui.classphoto.PhotoCategoryActivity;
import com.dalletra.roseapp.ui.classphoto.PhotoCategoryDetailActivity;
import com.dalletra.roseapp.ui.classphoto.UploadClassPhotoActivity;
import com.dalletra.roseapp.ui.classphoto.UploadClassPhotoStatusActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

/** Class photos: browse, upload with progress, manage my uploads (the 班级相册 tile of the home tab). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassPhotoTest.DeviceGallery.class)
public class ClassPhotoTest {

    /**
     * Reassigned in setup; tests that stop it mid-way start a new one before they end.
     */
    private SchoolServer server;

    @Before
    public void startServer() {
        server = SchoolServer.start();
        // a fresh app process: the album's selection lists are static
        ClassPhotoActivity.photoSelectedurl.clear();
        ClassPhotoActivity.photoSelectedStatus.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ---- the device: its gallery (MediaStore) with photos in DCIM/Camera ----

    /** The device's media store: lists the gallery photos and records what the app adds to it. */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceGallery {
        /**
         * Absolute paths of the fake gallery's photos, in order. MediaProvider reads this list and
         * cameraPhotos refills it; being static, it otherwise outlives a test.
         */
        static final List<String> photos = new ArrayList<>();
        /**
         * Image paths handed to insertImage, in call order; the save test checks this list.
         */
        static final List<String> inserted = new ArrayList<>();

        @Implementation
        protected static String insertImage(ContentResolver cr, String imagePath, String name, String description) {
            // Records the source path and returns null instead of a content URI, so nothing is
            // inserted anywhere.
            inserted.add(imagePath);
            return null;
        }
    }

    /** The media provider that answers the app's MediaStore query with the gallery photos. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores uri, projection, selection and sort order: every query returns one row per
            // gallery photo, with its path in DATA and image/jpeg as MIME type.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE});
            for (String path : DeviceGallery.photos) cursor.addRow(new Object[] {path, "image/jpeg"});
            return cursor;
        }
        /**
         * The remaining provider operations do nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Puts n JPEG photos into the device's camera folder. */
    static List<String> cameraPhotos(int n) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // An existing folder is reused.
        dir.mkdirs();
        // Clearing both lists first leaves exactly the n new photos in the gallery and drops
        // records of earlier saves.
        DeviceGallery.photos.clear();
        DeviceGallery.inserted.clear();
        for (int i = 0; i < n; i++) {
            // Files are named IMG_0.jpg up to IMG_{n-1}.jpg, and existing files of the same name
            // are overwritten.
            File file = new File(dir, "IMG_" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            // Each photo gets its own grey: i=0 gives opaque black 0xff000000 and i=2 gives
            // 0xff202020. For i up to 15 the product stays within the RGB bytes. Distinct content
            // lets the upload test match a stored file to its source by bytes.
            bitmap.eraseColor(0xff000000 | i * 0x101010);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            DeviceGallery.photos.add(file.getAbsolutePath());
        }
        // Registers the provider under the MediaStore authority so the app's gallery query reaches
        // it and sees the list just filled.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // A copy, so a later cameraPhotos call clearing the gallery list does not change what the
        // caller holds.
        return new ArrayList<>(DeviceGallery.photos);
    }

    // ---- driving the app ----

    static TeacherLoginNewMainActivity login(String user) {
        // Fills in the user and the fixed password 123456, submits, and opens whatever screen the
        // login starts within 15 s.
        UserLoginActivity screen = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class));
        ((EditText) screen.findViewById(R.id.usernameText)).setText(user);
        ((EditText) screen.findViewById(R.id.passwordText)).setText("123456");
        screen.findViewById(R.id.loginButton).performClick();
        return AppDriver.open(AppDriver.nextStarted(15000));
    }

    /** Home tab 班级相册 -> the album, once it shows the photos of its first class. */
    static ClassPhotoActivity album(TeacherLoginNewMainActivity hub, int photos) {
        // Taps the home tile, opens the started album and waits for its grid to hold the given
        // count, so callers get an already loaded album.
        hub.findViewById(R.id.classPhoto).performClick();
        ClassPhotoActivity album = AppDriver.open(AppDriver.nextStarted(5000));
        waitForCount(grid(album), photos);
        return album;
    }

    static GridView grid(ClassPhotoActivity album) {
        return album.findViewById(R.id.classSwingCardDataList);
    }

    static void waitForCount(AdapterView<?> list, int count) {
        // The adapter may be set late, so a null adapter is waited out too; the count must match
        // exactly.
        AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 15000);
    }

    static List<String> items(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        // Uses String.valueOf of each adapter item in adapter order. For the map-backed class
        // pop-up this is the map's text, which is why callers test it with contains.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    /** Taps the item as the user would: its shown cell, or the cell the adapter makes for it. */
    static void tap(AdapterView<?> list, int position) {
        // getChildAt takes an index among the attached children, so the position is shifted by the
        // first visible one. An item with no attached cell gets a fresh cell from the adapter
        // instead.
        View cell = list.getChildAt(position - list.getFirstVisiblePosition());
        if (cell == null) cell = list.getAdapter().getView(position, null, list);
        list.performItemClick(cell, position, list.getAdapter().getItemId(position));
        AppDriver.idleUntil(() -> true, 1000);
    }

    /** Opens the class pop-up of the album and picks the entry with that name. */
    static void chooseClass(ClassPhotoActivity album, String name) {
        album.findViewById(R.id.selectClassLayout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView classes = popup.getContentView().findViewById(R.id.pop_listview);
        int position = 0;
        while (!name.equals(((Map<?, ?>) classes.getAdapter().getItem(position)).get("titleClassName"))) position++;
        tap(classes, position);
        // Picking an entry is expected to close the pop-up.
        assertFalse(popup.isShowing());
    }

    static void waitForToast(String text) {
        // Waits up to 15 s for the latest toast to have exactly this text; if the last toast
        // already had it, the wait ends at once.
        AppDriver.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    // ---- jobs ----

    @Test
    public void teacherBrowsesSwitchesClassSwipesAndSavesAPhoto() {
        ClassPhotoActivity album = album(login("teacher1"), 2);
        // teacher1's first class opens first, with its title and its two photos in server order.
        assertEquals("一年级1班", ((TextView) album.findViewById(R.id.titleName)).getText().toString());
        assertEquals(Arrays.asList("/photo-2001-sports.png", "/photo-2001-trip.png"), items(grid(album)));
        // Waits until the image cache has an entry for the second photo under its @!96 key.
        AppDriver.idleUntil(() -> ImageOperationHelper.getCacheImage("/photo-2001-trip.png@!96") != null, 15000);

        tap(grid(album), 1);
        Intent watch = AppDriver.nextStarted(5000);
        // Tapping the second tile opens the viewer at position 1, and the pager starts on that
        // page.
        assertEquals(1, watch.getIntExtra("position", -1));
        ClassPhotoWatchHDPhoto viewer = AppDriver.open(watch);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // After paging back to the first photo, waits for its @!480a image to be cached before
        // saving.
        AppDriver.idleUntil(() -> ImageOperationHelper.getCacheImage("/photo-2001-sports.png@!480a") != null, 15000);
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page is picked by its 1/2 counter text rather than by child index.
            if ("1/2".equals(((TextView) pager.getChildAt(i).findViewById(R.id.picNumber)).getText().toString())) page = pager.getChildAt(i);
        }
        page.findViewById(R.id.savePic).performClick();
        // Saving writes a non-empty file whose path contains 青豆收藏 and passes it to insertImage,
        // where DeviceGallery records it.
        assertEquals(1, DeviceGallery.inserted.size());
        assertTrue(DeviceGallery.inserted.get(0).contains("青豆收藏"));
        assertTrue(new File(DeviceGallery.inserted.get(0)).length() > 0);
        viewer.finish();

        chooseClass(album, "一年级2班");
        // Switching class reloads the grid with that class's one photo and retitles the screen.
        waitForCount(grid(album), 1);
        assertEquals(Arrays.asList("/photo-2002-class.png"), items(grid(album)));
        assertEquals("一年级2班", ((TextView) album.findViewById(R.id.titleName)).getText().toString());
    }

    @Test
    public void teacherUploadsPhotosWithProgressAndTheyShowInTheAlbum() throws IOException {
        List<String> camera = cameraPhotos(3);
        ClassPhotoActivity album = album(login("teacher1"), 2);
        album.findViewById(R.id.gotoMyPhoto).performClick();
        // Built with an ActivityController rather than AppDriver, so that Picker can later hand
        // this screen the pick result through newIntent.
        ActivityController<UploadClassPhotoActivity> upload = Robolectric.buildActivity(UploadClassPhotoActivity.class,
                AppDriver.nextStarted(5000)).setup();
        Spinner classes = upload.get().findViewById(R.id.selectSendClassText);
        // The class spinner fills with teacher1's two classes; the second is chosen and its name
        // checked.
        waitForCount(classes, 2);
        classes.setSelection(1);
        AppDriver.idleUntil(() -> classes.getSelectedItemPosition() == 1, 5000);
        assertEquals("一年级2班", classes.getSelectedItem());

        GridView preview = upload.get().findViewById(R.id.previewPhotoGridView);
        new Picker(upload).tap(0, 2).done();
        // Photos 0 and 2 are picked; the @@ tile stays last, and Picker taps it to add more.
        assertEquals(Arrays.asList(camera.get(2), camera.get(0), "@@"), items(preview)); // each one goes in front

        upload.get().findViewById(R.id.doUploadBtn).performClick();
        // Uploading hands off to the status screen with classId 2002, finishes the upload screen
        // and leaves the static isUploading flag set.
        Intent statusIntent = AppDriver.nextStarted(5000);
        assertEquals("2002", statusIntent.getStringExtra("classId"));
        assertTrue(upload.get().isFinishing());
        assertTrue(UploadClassPhotoActivity.isUploading);
        UploadClassPhotoStatusActivity status = AppDriver.open(statusIntent);
        GridView progress = status.findViewById(R.id.previewPhotoGridView);
        // The status grid holds just the two photos, without the @@ tile.
        assertEquals(2, progress.getAdapter().getCount());
        // When every upload is done, the status screen closes itself (within 20 s), toasts
        // completion and resets both static fields.
        AppDriver.idleUntil(status::isFinishing, 20000);
        assertEquals("照片上传完成", ShadowToast.getTextOfLatestToast());
        assertFalse(UploadClassPhotoActivity.isUploading);
        assertNull(UploadClassPhotoStatusActivity.currentClassId);

        chooseClass(album, "一年级2班");
        waitForCount(grid(album), 3);
        List<String> shown = items(grid(album));
        // The two uploads come first in either order; each is matched by bytes against the
        // server's files dir, with the leading slash stripped so the path resolves inside it.
        for (String path : shown.subList(0, 2)) {
            byte[] stored = Files.readAllBytes(server.filesDir().resolve(path.substring(1)));
            assertTrue(Arrays.equals(Files.readAllBytes(new File(camera.get(0)).toPath()), stored)
                    || Arrays.equals(Files.readAllBytes(new File(camera.get(2)).toPath()), stored));
        }
        // The class's earlier photo comes after the uploads.
        assertEquals("/photo-2002-class.png", shown.get(2));
    }

    /** The photo picker opened by the "+" tile: the album list, then its first album. */
    static class Picker {
        /**
         * Controllers for the screens of one pick. The upload screen is kept so it can take the
         * result by newIntent; albums and detail are destroyed in done.
         */
        final ActivityController<UploadClassPhotoActivity> upload;
        final ActivityController<PhotoCategoryActivity> albums;
        final ActivityController<PhotoCategoryDetailActivity> detail;

        Picker(ActivityController<UploadClassPhotoActivity> upload) {
            this.upload = upload;
            GridView preview = upload.get().findViewById(R.id.previewPhotoGridView);
            // The last preview tile is the add tile, so tapping index count-1 opens the folder
            // list.
            ClassPhotoTest.tap(preview, preview.getAdapter().getCount() - 1);
            albums = Robolectric.buildActivity(PhotoCategoryActivity.class, AppDriver.nextStarted(5000)).setup();
            ListView folders = albums.get().findViewById(R.id.mainListView);
            // One folder is expected, the camera folder, and it is the one opened.
            waitForCount(folders, 1);
            ClassPhotoTest.tap(folders, 0);
            detail = Robolectric.buildActivity(PhotoCategoryDetailActivity.class, AppDriver.nextStarted(5000)).setup();
        }

        Picker tap(int... photos) {
            // Each tap toggles one photo in the detail grid; tapping a ticked index again unticks
            // it, as the limit test does.
            for (int photo : photos) ClassPhotoTest.tap(detail.get().findViewById(R.id.photoGridView), photo);
            return this;
        }

        /** 完成: the upload screen (launchMode singleTask) comes back on top and gets the photos in onNewIntent. */
        void done() {
            detail.get().findViewById(R.id.doFinishBtn).performClick();
            // getNextStartedActivity also removes the intent from Robolectric's queue, so it is
            // not seen again by a later check.
            Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(UploadClassPhotoActivity.class.getName(), back.getComponent().getClassName());
            detail.pause().stop().destroy(); // singleTask closes the screens above the upload screen
            albums.pause().stop().destroy();
            // The upload screen gets the picks only after the screens above it are destroyed in
            // lifecycle order.
            upload.newIntent(back);
        }
    }

    @Test
    public void teacherSelectsAndDeletesOwnUploads() {
        ClassPhotoActivity album = album(login("teacher1"), 2);
        // The 我上传的照片 entry lists three of teacher1's uploads and relabels the button as a delete
        // button.
        chooseClass(album, "我上传的照片");
        waitForCount(grid(album), 3);
        Button delete = album.findViewById(R.id.gotoMyPhoto);
        assertEquals("删除", delete.getText().toString());
        // The select toggles sit on the cells, so all three cells must be attached before they are
        // clicked.
        AppDriver.idleUntil(() -> grid(album).getChildCount() == 3, 5000);
        delete.performClick(); // nothing selected yet: confirming deletes nothing
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().findViewById(R.id.positive_btn).performClick();
        assertEquals(3, grid(album).getAdapter().getCount());
        grid(album).getChildAt(0).findViewById(R.id.photoSelectStatus).performClick();
        grid(album).getChildAt(2).findViewById(R.id.photoSelectStatus).performClick();
        // The static photoSelectedurl fills in tap order.
        assertEquals(Arrays.asList("/photo-2001-sports.png", "/photo-2002-class.png"), ClassPhotoActivity.photoSelectedurl);

        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("是否删除该图片", ((TextView) dialog.getWindow().findViewById(R.id.dialog_text)).getText().toString());
        dialog.getWindow().findViewById(R.id.positive_btn).performClick();
        // Confirming deletes both selected photos on the server, and the grid reloads with the one
        // left.
        waitForCount(grid(album), 1);
        assertEquals(Arrays.asList("/photo-2001-trip.png"), items(grid(album)));

        chooseClass(album, "一年级2班");
        // The second class now has no photos, since its only photo was deleted, and the button
        // reads 上传 again.
        waitForCount(grid(album), 0);
        assertEquals("上传", delete.getText().toString());
    }

    // ---- rules, branches and error paths ----

    @Test
    public void parentSeesOnlyTheirClassAndCannotUpload() {
        ClassPhotoActivity album = album(login("parent1"), 2);
        // For parent1 the upload button is hidden.
        assertEquals(View.INVISIBLE, album.findViewById(R.id.gotoMyPhoto).getVisibility());
        album.findViewById(R.id.selectClassLayout).performClick();
        ListView classes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_listview);
        // The class pop-up holds only the parent's one class.
        assertEquals(1, classes.getAdapter().getCount());
        assertTrue(items(classes).get(0).contains("一年级1班"));
    }

    @Test
    public void atMostTenPhotosArePickedAndUploaded() throws IOException {
        cameraPhotos(12);
        album(login("teacher1"), 2).findViewById(R.id.gotoMyPhoto).performClick();
        ActivityController<UploadClassPhotoActivity> upload = Robolectric.buildActivity(UploadClassPhotoActivity.class,
                AppDriver.nextStarted(5000)).setup();
        GridView preview = upload.get().findViewById(R.id.previewPhotoGridView);

        // one album screen takes 10: the 11th tap is refused; untick two -> 8
        Picker picker = new Picker(upload).tap(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        // The eleventh tap is refused with a toast, and the counter stays at 10.
        assertEquals("最多添加10张照片!", ShadowToast.getTextOfLatestToast());
        TextView counter = picker.detail.get().findViewById(R.id.picCountMsg);
        assertEquals("最多添加10张照片(10/10)", counter.getText().toString());
        picker.tap(0, 1);
        assertEquals("最多添加10张照片(8/10)", counter.getText().toString());
        picker.done();
        // Eight picks plus the @@ tile make 9 entries.
        assertEquals(9, preview.getAdapter().getCount());

        // a second batch of 5 only fills up to 10
        new Picker(upload).tap(0, 1, 2, 3, 4).done();
        // Only two of the second batch fit (8 + 2 = 10), so the preview holds 10 photos and the @@
        // tile at index 10.
        assertEquals(11, preview.getAdapter().getCount());
        assertEquals("@@", preview.getAdapter().getItem(10));
        tap(preview, 10);
        // Tapping the add tile when full gives a limit toast and starts no screen.
        assertEquals("最多上传10张照片!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void uploadWantsPhotosAndAClass() throws IOException {
        cameraPhotos(1);
        TeacherLoginNewMainActivity hub = login("teacher1");
        // Stopped before the album opens, so the upload screen's class spinner stays empty.
        server.stop(); // no class list can be had
        hub.findViewById(R.id.classPhoto).performClick();
        ClassPhotoActivity album = AppDriver.open(AppDriver.nextStarted(5000));
        album.findViewById(R.id.gotoMyPhoto).performClick();
        ActivityController<UploadClassPhotoActivity> upload = Robolectric.buildActivity(UploadClassPhotoActivity.class,
                AppDriver.nextStarted(5000)).setup();
        upload.get().findViewById(R.id.doUploadBtn).performClick();
        // With no photos, the upload button asks for photos first.
        assertEquals("请添加图片!", ShadowToast.getTextOfLatestToast());

        new Picker(upload).tap(0).done();
        assertEquals(0, ((Spinner) upload.get().findViewById(R.id.selectSendClassText)).getCount());
        upload.get().findViewById(R.id.doUploadBtn).performClick();
        // With a photo but no class, it asks for a class; neither case starts a screen or sets
        // isUploading.
        assertEquals("请选择班级!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(UploadClassPhotoActivity.isUploading);
        // A new server, so that stopServer has one to stop.
        server = SchoolServer.start();
    }

    @Test
    public void deletingAPhotoThatIsAlreadyGoneShowsTheFailure() {
        ClassPhotoActivity album = album(login("teacher1"), 2);
        chooseClass(album, "我上传的照片");
        waitForCount(grid(album), 3);
        AppDriver.idleUntil(() -> grid(album).getChildCount() == 3, 5000);
        grid(album).getChildAt(1).findViewById(R.id.photoSelectStatus).performClick();
        // meanwhile the photo is deleted from another device
        Map<String, String> params = new HashMap<>();
        params.put("photoPath", "/photo-2001-trip.png");
        String url = album.getString(R.string.remoteAddress) + album.getString(R.string.deleteClassPhotoByPath);
        // Deletes the second photo through the same delete endpoint and request helper the app
        // uses, expecting success, so the app's own later delete of it finds it gone.
        assertFalse(RemoteServerTools.remoteServerVisited(album, url, params).contains("delete_error"));

        album.findViewById(R.id.gotoMyPhoto).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().findViewById(R.id.positive_btn).performClick();
        // The app's delete then fails with a toast, and the grid reloads without the removed
        // photo.
        waitForToast("删除图片失败");
        waitForCount(grid(album), 2);
        assertEquals(Arrays.asList("/photo-2001-sports.png", "/photo-2002-class.png"), items(grid(album)));
    }
}
