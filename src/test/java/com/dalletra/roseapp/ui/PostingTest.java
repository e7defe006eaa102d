/*
 * Runs the teacher's posting screens end to end under Robolectric against a local SchoolServer.
 * Each test logs in, then clicks through receiver pickers, album or camera pickers, editors and
 * previews. It checks the list screen the app opens after sending, and the posts the server
 * returns over HTTP. A screen started for a result is built by child, which records its caller,
 * request intent and controller in forResult; back must later be called on that same finished
 * screen to deliver its result to the caller. The Media provider registered for the MediaStore
 * authority holds the photo rows that the album pickers read and that the camera shot writes into.
 */
package com.dalletra.roseapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dalletra.roseapp.dto.ClassData;

import stubserver.SchoolServer;

/**
 * A teacher publishes class and student-group posts (live editors and the older
 * edit/preview/select screens) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    /**
     * Computed once when the class loads; titles the app fills in for posts without a title are
     * expected to begin with this yyyyMMdd string.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
    /**
     * Toast text compared whole, embedded newline included, when sending is attempted before the
     * picked photo has been uploaded.
     */
    private static final String CANNOT_SEND = "无法发送：\n1.图片上传中，请耐心等待……\n2.当前网络不通畅，请检查您的网络设置";

    /**
     * Replaced by a fresh instance in failedUploadOrUnreachableServerSendsNothing after it stops
     * the first, so stopServer always stops the current one.
     */
    private SchoolServer server;
    /**
     * Kept so takePhoto can turn the camera's EXTRA_OUTPUT content uri back into a file path.
     */
    private Media media;
    /** For each screen opened for a result: its caller, the request and its controller. */
    private final Map<Activity, Object[]> forResult = new HashMap<>();

    @Before
    public void startServer() {
        // External storage must report mounted before any screen or helper writes or scans files
        // under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers Media under MediaStore.AUTHORITY, so the app's MediaStore inserts and queries
        // reach this provider instead of the system one.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // A new server per test, so posts sent by one test do not show up in another test's lists.
        server = SchoolServer.start();
    }

    @After
    public void stopServer() {
        // Stops whichever instance the field holds at the end of the test.
        server.stop();
    }

    // ---- jobs ----

    @Test
    public void teacherPublishesAClassPostWithAnAlbumPhoto() throws IOException {
        // Inserted before login, so the album picker's MediaStore query already finds the photo
        // when it opens.
        String photo = putIntoMediaStore("trip.jpg");
        login().findViewById(R.id.classDynamic).performClick();
        ClassStyleActivity posts = AppDriver.open(AppDriver.nextStarted(5000));
        // The list already holds two posts for the class; the size check later rises to 3 once
        // this post arrives.
        AppDriver.idleUntil(() -> posts.list.size() == 2, 15000);
        posts.findViewById(R.id.addSchoolNotice).performClick();
        EditStyleActivity editor = AppDriver.open(AppDriver.nextStarted(5000));

        // Row 0 is the first class; sendnum then shows only that class's name.
        pickReceivers(editor, R.id.classList, R.id.summitBtn, 0);
        assertEquals("一年级1班", text(editor, R.id.sendnum));
        editor.findViewById(R.id.pic_storge).performClick();
        pickInAlbum(editor, photo);
        // Blocks until the upload finishes and returns the object key the server stored, which
        // must appear after '#' in the post's content.
        String key = uploaded(editor);
        ((EditText) editor.findViewById(R.id.noticeTips)).setText("春日写生");
        ((EditText) editor.findViewById(R.id.notice_content)).setText("今天在公园写生。");
        // In the live editor this button sends at once, without a preview, and ends in the "sent"
        // dialog that confirmSent handles.
        editor.findViewById(R.id.pre_notice).performClick();

        ClassStyleActivity after = confirmSent(ClassStyleActivity.class);
        // The list reopens on class 2001, the class the list screen was first opened for.
        assertEquals("2001", after.getIntent().getStringExtra("selectClassId"));
        AppDriver.idleUntil(() -> after.list.size() == 3, 15000);
        assertEquals("春日写生", after.list.get(0).get("noticeTitle"));
        // Stored content is the typed text, then '#', then the uploaded photo's key.
        assertEquals("今天在公园写生。#" + key, after.list.get(0).get("allContent"));
        assertTrue(AppDriver.visibleTexts(after).contains("今天在公园写生。"));
    }

    @Test
    public void teacherPublishesAStudentGroupPostWithACameraPhoto() throws IOException {
        login().findViewById(R.id.studentGroupDynamic).performClick();
        StudentGroupDynamicActivity posts = AppDriver.open(AppDriver.nextStarted(5000));
        // Waits for the screen's classId field to be filled in from the server before opening the
        // editor, so the editor starts with group 3001.
        AppDriver.idleUntil(() -> "3001".equals(posts.classId), 15000);
        posts.findViewById(R.id.addSchoolNotice).performClick();
        EditStudentGroupActivity editor = AppDriver.open(AppDriver.nextStarted(5000));

        pickReceivers(editor, R.id.sendClassDataList, R.id.submitButton, 0);
        // The camera path uploads too; takePhoto returns the stored key in the same way as
        // uploaded.
        String key = takePhoto(editor);
        assertEquals("语文教研组", text(editor, R.id.sendnum));
        ((EditText) editor.findViewById(R.id.noticeTips)).setText("教研活动");
        ((EditText) editor.findViewById(R.id.notice_content)).setText("周三下午集体备课。");
        editor.findViewById(R.id.pre_notice).performClick();

        StudentGroupDynamicActivity after = confirmSent(StudentGroupDynamicActivity.class);
        // The group had no posts before, so the new one is the only entry.
        AppDriver.idleUntil(() -> after.list.size() == 1, 15000);
        assertEquals("教研活动", after.list.get(0).get("noticeTitle"));
        assertEquals("周三下午集体备课。#" + key, after.list.get(0).get("allContent"));
    }

    @Test
    public void olderClassEditorsPickEditPreviewAndSend() throws IOException {
        String photo = putIntoMediaStore("class.jpg");
        // Opens the older receiver screen for class 2001, with classes 2001 and 2002 listed.
        NoticeSendScopeActivity scope = classScope();
        ListView classes = scope.findViewById(R.id.sendClassDataList);
        // Ticks row 0 (class 2001); the submit below starts the add screen with a plain start, not
        // for a result.
        classes.performItemClick(classes.getChildAt(0), 0, 0);
        scope.findViewById(R.id.submitButton).performClick();
        AddClassStyleActivity add = AppDriver.open(AppDriver.nextStarted(5000));
        // The image button starts the album picker for a result, which pickInAlbum walks and
        // returns to this screen.
        add.findViewById(R.id.imageBtn).performClick();
        pickInAlbum(add, photo);
        // The picked photo is shown only once the album result has been delivered back to the add
        // screen.
        assertEquals(View.VISIBLE, add.findViewById(R.id.stylePic).getVisibility());
        ((EditText) add.findViewById(R.id.cameraNoticeContent)).setText("班级风采");
        // The preview is started with a plain start, so nextStarted picks it up.
        add.findViewById(R.id.previewNoticeBtn).performClick();

        PreviewStyleActivityNew preview = AppDriver.open(AppDriver.nextStarted(5000));
        // The title row shows the date followed by the class-dynamic suffix, because no title
        // field exists on this add screen.
        assertEquals(Arrays.asList("返回", "发送", "一年级1班", TODAY + "班级动态", "班级风采"),
                AppDriver.visibleTexts(preview));
        // Choosing the class again from the preview ends in a new preview started with a plain
        // start.
        preview.findViewById(R.id.selectClassTextView).performClick();
        StyleSelectClassActivity select = AppDriver.open(AppDriver.nextStarted(5000));
        AppDriver.idleUntil(() -> ((ListView) select.findViewById(R.id.classList)).getChildCount() == 1, 5000);
        select.findViewById(R.id.summitBtn).performClick();
        preview = AppDriver.open(AppDriver.nextStarted(5000));
        // The back button starts the edit screen for a result, so child must build it.
        preview.findViewById(R.id.previewReturn).performClick();
        EditStyleAfterPreview edit = child(preview);
        assertEquals("班级风采", text(edit, R.id.cameraNoticeContent));
        // The edit screen receives the local file path of the photo, not an uploaded key.
        assertEquals(photo, edit.getIntent().getStringExtra("imageUrl"));

        // Sends from the preview; the edit screen opened above is left alone, and its draft does
        // not take part.
        preview.findViewById(R.id.sendNoticeBtn).performClick();
        ClassStyleActivity after = confirmSent(ClassStyleActivity.class);
        AppDriver.idleUntil(() -> after.list.size() == 3, 15000);
        assertEquals(TODAY + "班级动态", after.list.get(0).get("noticeTitle"));
        String content = after.list.get(0).get("allContent");
        // The key has 36 characters of lowercase hex digits and dashes plus .jpg; uploaded filters
        // the server's files by the same pattern.
        assertTrue(content, content.matches("班级风采#[-0-9a-f]{36}\\.jpg"));
        // The key after '#' names a real file the server wrote into its files directory.
        assertTrue(Files.isRegularFile(server.filesDir().resolve(content.substring(content.indexOf('#') + 1))));
    }

    @Test
    public void choosingClassesAgainSendsOnlyTheClassesNowPicked() {
        NoticeSendScopeActivity scope = classScope();
        ListView classes = scope.findViewById(R.id.sendClassDataList);
        // First round: row 0 alone, so only 2001 is sent.
        classes.performItemClick(classes.getChildAt(0), 0, 0);
        scope.findViewById(R.id.submitButton).performClick();
        assertEquals("2001", AppDriver.nextStarted(5000).getStringExtra("classIds"));
        // Clicking row 0 again unticks it and row 1 ticks class 2002, so the second submit must
        // carry 2002 alone and no leftover 2001.
        classes.performItemClick(classes.getChildAt(0), 0, 0);
        classes.performItemClick(classes.getChildAt(1), 1, 0);
        scope.findViewById(R.id.submitButton).performClick();
        Intent again = AppDriver.nextStarted(5000);
        // Both the ids and the names extras reflect only the current ticks.
        assertEquals("2002", again.getStringExtra("classIds"));
        assertEquals("一年级2班", again.getStringExtra("classNames"));
    }

    @Test
    public void olderGroupEditorsPickEditPreviewAndSend() {
        login();
        // Opens the older group receiver screen directly, with msgType 90002 and group list 3001,
        // as the list screen would.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StudentGroupSendScopeActivity.class);
        start.putExtra("msgType", "90002");
        start.putExtra("classId", "3001");
        StudentGroupSendScopeActivity scope = AppDriver.open(start);
        ListView groups = scope.findViewById(R.id.sendClassDataList);
        // The two groups come from the server, hence the long wait.
        AppDriver.idleUntil(() -> groups.getChildCount() == 2, 15000);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        scope.findViewById(R.id.submitButton).performClick();
        AddStudentGroupActivity add = AppDriver.open(AppDriver.nextStarted(5000));
        ((EditText) add.findViewById(R.id.cameraNoticeTitle)).setText("组内通知");
        ((EditText) add.findViewById(R.id.cameraNoticeContent)).setText("下周交教案。");
        // The preview is started with a plain start, so nextStarted returns its intent.
        add.findViewById(R.id.previewNoticeBtn).performClick();

        // The title shown is the typed title, not a date, because one was entered.
        PreviewGroupNoticeActvity preview = AppDriver.open(AppDriver.nextStarted(5000));
        assertEquals(Arrays.asList("返回", "发送", "语文教研组", "组内通知", "下周交教案。"),
                AppDriver.visibleTexts(preview));
        preview.findViewById(R.id.selectClassTextView).performClick();
        SelectGroupAfterPreview select = AppDriver.open(AppDriver.nextStarted(5000));
        AppDriver.idleUntil(() -> ((ListView) select.findViewById(R.id.sendClassDataList)).getChildCount() == 1, 5000);
        select.findViewById(R.id.submitButton).performClick();
        // Picking again from the preview reopens a fresh preview that replaces the earlier one in
        // this variable.
        preview = AppDriver.open(AppDriver.nextStarted(5000));
        // The back button starts the group edit screen for a result, and child builds it from the
        // request.
        preview.findViewById(R.id.previewReturn).performClick();
        EditGroupNoticeAfterPreview edit = child(preview);
        assertEquals("组内通知", text(edit, R.id.cameraNoticeTitle));

        preview.findViewById(R.id.sendNoticeBtn).performClick();
        StudentGroupDynamicActivity after = confirmSent(StudentGroupDynamicActivity.class);
        AppDriver.idleUntil(() -> after.list.size() == 1, 15000);
        assertEquals("组内通知", after.list.get(0).get("noticeTitle"));
        // With no photo the stored content ends in a bare '#'.
        assertEquals("下周交教案。#", after.list.get(0).get("allContent"));
    }

    @Test
    public void stylePicturePickerReturnsOnePicture() throws IOException {
        // Files written straight to external storage, handed to the picker through the data extra,
        // so no MediaStore row is needed.
        String first = jpeg("DCIM/a.jpg"), second = jpeg("DCIM/b.jpg");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AddSchoolStylePicDisplayActivity.class);
        start.putExtra("kindName", "班级风采");
        start.putExtra("msgKindId", "2");
        start.putExtra("msgType", "10002");
        start.putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(first, second)));
        // An empty picList means nothing is picked yet, so the counter starts at 0/1.
        start.putStringArrayListExtra("picList", new ArrayList<>());
        AddSchoolStylePicDisplayActivity picker = AppDriver.open(start);
        GridView grid = picker.findViewById(R.id.child_grid);
        AppDriver.idleUntil(() -> grid.getChildCount() == 2, 5000);
        assertEquals("最多添加1张照片（0/1）", text(picker, R.id.picCount));

        grid.getChildAt(0).findViewById(R.id.child_image).performClick();
        // A second pick over the limit of one is refused: a toast is shown, its box stays unticked
        // and the count stays 1/1.
        grid.getChildAt(1).findViewById(R.id.child_image).performClick();
        assertEquals("最多添加1张照片!", ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBox) grid.getChildAt(0).findViewById(R.id.child_checkbox)).isChecked());
        assertFalse(((CheckBox) grid.getChildAt(1).findViewById(R.id.child_checkbox)).isChecked());
        assertEquals("最多添加1张照片（1/1）", text(picker, R.id.picCount));

        // The finish button returns RESULT_OK without starting anything; the result is read from
        // the picker's shadow.
        picker.findViewById(R.id.finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertTrue(result.getBooleanExtra("addImageFlag", false));
        // The bundle carries the first picture's path, the one that was ticked.
        assertEquals(first, result.getBundleExtra("bundle").getString("picPath"));
        // The msgType extra passed in is echoed back in the bundle.
        assertEquals("10002", result.getBundleExtra("bundle").getString("msgType"));
    }

    // ---- rules of the live editors ----

    @Test
    public void classEditorNeedsClassesAndContentWithinLimits() {
        // The login also stores the preferences the editor reads later.
        login();
        EditStyleActivity editor = liveClassEditor();
        EditText title = editor.findViewById(R.id.noticeTips), content = editor.findViewById(R.id.notice_content);
        content.setText("内容");
        editor.findViewById(R.id.pre_notice).performClick();
        // Receivers are checked first: content alone is not enough.
        assertEquals("通知对象为空，请选择", ShadowToast.getTextOfLatestToast());

        // After a receiver is picked, the empty-content check is the one that fires.
        pickReceivers(editor, R.id.classList, R.id.summitBtn, 0);
        content.setText("");
        editor.findViewById(R.id.pre_notice).performClick();
        assertEquals("通知内容为空，请编辑内容", ShadowToast.getTextOfLatestToast());
        // 31 characters is one over the title limit of 30.
        title.setText(repeat("题", 31));
        content.setText("内容");
        editor.findViewById(R.id.pre_notice).performClick();
        assertEquals("标题不能超过30个字！", ShadowToast.getTextOfLatestToast());
        // Exactly 30 title characters pass, so the next toast must come from the content check,
        // where 501 characters is over the limit.
        title.setText(repeat("题", 30));
        content.setText(repeat("字", 501));
        editor.findViewById(R.id.pre_notice).performClick();
        assertEquals("内容超出字数限制！", ShadowToast.getTextOfLatestToast());
        // No "sent" dialog appeared, so none of the refused attempts reached the server.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void postsWithoutTitleOrPictureGetTheDateAndTheBareSeparator() {
        login();
        EditStyleActivity classEditor = liveClassEditor();
        // Row 1 is class 2002, not the class the editor was opened for.
        pickReceivers(classEditor, R.id.classList, R.id.summitBtn, 1);
        ((EditText) classEditor.findViewById(R.id.notice_content)).setText("只有文字");
        classEditor.findViewById(R.id.pre_notice).performClick();
        ClassStyleActivity classPosts = confirmSent(ClassStyleActivity.class);
        // The list shows the class the editor was opened for; the post went to 2002.
        assertEquals("2001", classPosts.getIntent().getStringExtra("selectClassId"));
        // Read from the server: the title is today's date because none was typed, and the content
        // ends with '#' because there is no photo.
        assertEquals(TODAY + "|只有文字#", classShows("2002", "99003").get(0));

        // Opens the group editor directly for group 3002.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditStudentGroupActivity.class);
        start.putExtra("msgType", "90002");
        start.putExtra("classId", "3002");
        EditStudentGroupActivity groupEditor = AppDriver.open(start);
        ((EditText) groupEditor.findViewById(R.id.notice_content)).setText("组里文字");
        groupEditor.findViewById(R.id.pre_notice).performClick();
        // Here too, content without a receiver is refused.
        assertEquals("通知对象为空，请选择", ShadowToast.getTextOfLatestToast());
        // Row 1 is group 3002, the one the editor was opened for, so the list reopens on it.
        pickReceivers(groupEditor, R.id.sendClassDataList, R.id.submitButton, 1);
        groupEditor.findViewById(R.id.pre_notice).performClick();
        StudentGroupDynamicActivity groupPosts = confirmSent(StudentGroupDynamicActivity.class);
        assertEquals("3002", groupPosts.getIntent().getStringExtra("selectClassId"));
        // Same rule for groups: the date stands in the title, and a bare '#' ends the content.
        assertEquals(TODAY + "|组里文字#", groupShows("3002").get(0));
    }

    @Test
    public void aRemovedPhotoIsNotSent() throws IOException {
        // A photo is picked and uploaded first, so the server already holds the file before it is
        // removed.
        String photo = putIntoMediaStore("removed.jpg");
        login();
        EditStyleActivity editor = liveClassEditor();
        pickReceivers(editor, R.id.classList, R.id.summitBtn, 0);
        editor.findViewById(R.id.pic_storge).performClick();
        pickInAlbum(editor, photo);
        // The returned key is ignored; only the wait for the upload matters here.
        uploaded(editor);
        GridView grid = editor.findViewById(R.id.photoGrid);
        // A long press on the thumbnail opens a popup window whose delete button removes it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.deleteBtn).performClick();
        // Lets the posted grid update run before the grid is checked.
        idle();
        assertEquals(0, grid.getChildCount());
        ((EditText) editor.findViewById(R.id.notice_content)).setText("不要图片了");
        editor.findViewById(R.id.pre_notice).performClick();
        confirmSent(ClassStyleActivity.class);
        // The sent content has no key after '#', though the file stays on the server.
        assertEquals(TODAY + "|不要图片了#", classShows("2001", "99003").get(0));
    }

    @Test
    public void newSeparatorsJoinClassIdsAndContentWithTheBar() {
        login();
        // The preferences file the app keeps for this login; the test name repeats the file name
        // as it stands.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("schoolIdserviceIpteacher1", Context.MODE_PRIVATE);
        // the hub stores the school's flag after the login; the school then switches to the new separators
        AppDriver.idleUntil(() -> prefs.contains("isNewSeparators"), 5000);
        // commit, not apply, so the editor opened next reads "1" at once.
        prefs.edit().putString("isNewSeparators", "1").commit();
        EditStyleActivity editor = liveClassEditor();
        editor.findViewById(R.id.selectClassLayout).performClick();
        StyleSendScopeActivity scope = child(editor);
        ListView list = scope.findViewById(R.id.classList);
        AppDriver.idleUntil(() -> list.getChildCount() == 2, 15000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The second item click passes id 1, to match its row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        scope.findViewById(R.id.summitBtn).performClick();
        // The picker's result reaches the editor only through back, as on a device.
        back(scope);
        // With both classes ticked, sendnum joins their names with a comma.
        assertEquals("一年级1班,一年级2班", text(editor, R.id.sendnum));
        ((EditText) editor.findViewById(R.id.notice_content)).setText("两个班");
        editor.findViewById(R.id.pre_notice).performClick();
        confirmSent(ClassStyleActivity.class);
        // Under the new separators the content ends in '┋' instead of '#', and each of the two
        // picked classes shows the post.
        assertEquals(TODAY + "|两个班┋", classShows("2001", "99003").get(0));
        assertEquals(TODAY + "|两个班┋", classShows("2002", "99003").get(0));
    }

    @Test
    public void failedUploadOrUnreachableServerSendsNothing() throws IOException {
        String photo = putIntoMediaStore("lost.jpg");
        login();
        EditStyleActivity editor = liveClassEditor();
        pickReceivers(editor, R.id.classList, R.id.summitBtn, 0);
        ((EditText) editor.findViewById(R.id.notice_content)).setText("文字");
        // Saved so the finally block can put the storage directory back for later tests.
        String storage = System.getProperty("oss.dir");
        System.clearProperty("oss.dir"); // object storage unavailable: the upload fails
        try {
            editor.findViewById(R.id.pic_storge).performClick();
            pickInAlbum(editor, photo);
            GridView grid = editor.findViewById(R.id.photoGrid);
            // Waits only for the thumbnail to appear; its upload fails, so uploaded would never
            // return here.
            AppDriver.idleUntil(() -> grid.getChildCount() == 1, 5000);
            editor.findViewById(R.id.pre_notice).performClick();
            // Sending with a photo that failed to upload is refused with the two-reason toast.
            assertEquals(CANNOT_SEND, ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even when an assertion fails, so later tests can upload again.
            System.setProperty("oss.dir", storage);
        }

        // A second editor with text only, so the failure below comes from the network alone.
        EditStyleActivity second = liveClassEditor();
        pickReceivers(second, R.id.classList, R.id.summitBtn, 0);
        ((EditText) second.findViewById(R.id.notice_content)).setText("文字");
        // Stopped before sending; the request then has no server to answer it.
        server.stop();
        second.findViewById(R.id.pre_notice).performClick();
        // The timeout toast may take seconds, hence the long poll.
        AppDriver.idleUntil(() -> "请求超时，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A fresh server, so that stopServer has a running instance to stop.
        server = SchoolServer.start();
    }

    // ---- rules of the older editors and previews ----

    @Test
    public void olderEditorsPreviewOnlyWithContentAndTitleTheDate() {
        login();
        // A draft with an empty title and empty content for class 2001, ticked.
        EditStyleAfterPreview classEditor = AppDriver.open(draft(EditStyleAfterPreview.class, "2001", 1, "", ""));
        classEditor.findViewById(R.id.previewNoticeBtn).performClick();
        // Empty content blocks the preview silently: nothing is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((EditText) classEditor.findViewById(R.id.cameraNoticeContent)).setText(repeat("字", 401));
        // This editor's content limit is 400 characters, so 401 is refused.
        classEditor.findViewById(R.id.previewNoticeBtn).performClick();
        assertEquals("内容超出字数限制！", ShadowToast.getTextOfLatestToast());
        ((EditText) classEditor.findViewById(R.id.cameraNoticeContent)).setText("正文");
        classEditor.findViewById(R.id.previewNoticeBtn).performClick();
        // The preview is started with a plain start; the edit screen passes it the computed title.
        Intent preview = AppDriver.nextStarted(5000);
        assertEquals(PreviewStyleActivityNew.class.getName(), preview.getComponent().getClassName());
        // An empty title becomes the date plus the class-dynamic suffix.
        assertEquals(TODAY + "班级动态", preview.getStringExtra("titleValue"));

        // draft switches to the group keys (groupList, groupId, 90002) only for this class.
        EditGroupNoticeAfterPreview groupEditor = AppDriver.open(draft(EditGroupNoticeAfterPreview.class, "3001", 1, "", "正文"));
        ((EditText) groupEditor.findViewById(R.id.cameraNoticeTitle)).setText(repeat("题", 31));
        // The 30-character title limit applies in this editor too.
        groupEditor.findViewById(R.id.previewNoticeBtn).performClick();
        assertEquals("标题不能超过30个字！", ShadowToast.getTextOfLatestToast());
        ((EditText) groupEditor.findViewById(R.id.cameraNoticeTitle)).setText("");
        // An empty title here is accepted and replaced by the date.
        groupEditor.findViewById(R.id.previewNoticeBtn).performClick();
        preview = AppDriver.nextStarted(5000);
        assertEquals(PreviewGroupNoticeActvity.class.getName(), preview.getComponent().getClassName());
        // Group drafts get the date plus the student-group suffix.
        assertEquals(TODAY + "学生组动态", preview.getStringExtra("titleValue"));
    }

    @Test
    public void editorOpenedFromPreviewGivesTheDraftBackUnchangedOnDiscard() {
        login();
        // Preview opened with draft content that the editor will change.
        PreviewStyleActivityNew preview = AppDriver.open(draft(PreviewStyleActivityNew.class, "2001", 1, "标题", "正文"));
        preview.findViewById(R.id.previewReturn).performClick();
        EditStyleAfterPreview editor = child(preview);
        ((EditText) editor.findViewById(R.id.cameraNoticeContent)).setText("改过的正文");
        // Leaving the editor asks for confirmation in a dialog.
        editor.findViewById(R.id.schoolNoticeReturn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // positive_btn is a view inside the dialog's own layout, not one of the dialog's standard
        // buttons.
        dialog.findViewById(R.id.positive_btn).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // Result code 2 marks a discard; the returned text is the draft the editor was opened
        // with, not the edited text.
        assertEquals(2, shadowOf(editor).getResultCode());
        assertEquals("正文", shadowOf(editor).getResultIntent().getStringExtra("noticeValue"));
    }

    @Test
    public void previewSendNeedsAClassAndShowsTheServersRefusal() {
        login();
        // checked 0 means the draft's only class is unticked.
        PreviewStyleActivityNew unchecked = AppDriver.open(draft(PreviewStyleActivityNew.class, "2001", 0, "标题", "正文"));
        unchecked.findViewById(R.id.sendNoticeBtn).performClick();
        // Sending with no ticked class is refused before any request.
        assertEquals("请选择班级！", ShadowToast.getTextOfLatestToast());

        // The server refuses class 2999, so the refusal has to come back over HTTP.
        PreviewStyleActivityNew refused = AppDriver.open(draft(PreviewStyleActivityNew.class, "2999", 1, "标题", "正文"));
        refused.findViewById(R.id.sendNoticeBtn).performClick();
        // The server's refusal text is shown as a toast.
        AppDriver.idleUntil(() -> "不能向该班级发送动态".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // After a refusal no dialog is shown and the preview stays open, so the draft can still be
        // sent.
        assertFalse(refused.isFinishing());
    }

    // ---- helpers ----

    private static TeacherLoginNewMainActivity login() {
        // Fixed test credentials that the local server accepts.
        UserLoginActivity screen = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class));
        ((EditText) screen.findViewById(R.id.usernameText)).setText("teacher1");
        ((EditText) screen.findViewById(R.id.passwordText)).setText("123456");
        screen.findViewById(R.id.loginButton).performClick();
        // The main screen started after a successful login; the long wait covers the HTTP round
        // trip.
        return AppDriver.open(AppDriver.nextStarted(15000));
    }

    /** The older receiver screen of class posts, opened on class 2001 with its two classes listed. */
    private static NoticeSendScopeActivity classScope() {
        login();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NoticeSendScopeActivity.class);
        start.putExtra("msgType", "99003");
        start.putExtra("classId", "2001");
        NoticeSendScopeActivity scope = AppDriver.open(start);
        // Both classes must be listed before a row can be clicked.
        AppDriver.idleUntil(() -> ((ListView) scope.findViewById(R.id.sendClassDataList)).getChildCount() == 2, 15000);
        return scope;
    }

    /** EditStyleActivity as ClassStyleActivity's 发布 opens it for class 2001's dynamics. */
    private static EditStyleActivity liveClassEditor() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditStyleActivity.class);
        start.putExtra("msgType", "99003");
        start.putExtra("classId", "2001");
        // The flag extra is the one the list screen's publish button sets.
        start.putExtra("flag", "fromClassStyleActivity");
        return AppDriver.open(start);
    }

    /** A draft as the previews and older editors pass it: classList (groupList) with one entry. */
    private static Intent draft(Class<? extends Activity> screen, String id, int checked, String title, String text) {
        // Only EditGroupNoticeAfterPreview gets the group keys; every other screen,
        // PreviewGroupNoticeActvity included, gets the class keys.
        boolean group = screen == EditGroupNoticeAfterPreview.class;
        ClassData chosen = new ClassData();
        chosen.setClassId(id);
        chosen.setClassName(group ? "语文教研组" : "一年级1班");
        // 1 ticks the entry and 0 leaves it unticked, the case
        // previewSendNeedsAClassAndShowsTheServersRefusal relies on.
        chosen.setChecked(checked);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), screen);
        // The list holds exactly one ClassData, whose id is also put under classId or groupId
        // below.
        start.putParcelableArrayListExtra(group ? "groupList" : "classList", new ArrayList<>(Arrays.asList(chosen)));
        start.putExtra("msgType", group ? "90002" : "99003");
        start.putExtra(group ? "groupId" : "classId", id);
        start.putExtra("titleValue", title);
        start.putExtra("noticeValue", text);
        return start;
    }

    private static void idle() {
        // Runs the main looper's queued tasks, so work posted by clicks and results finishes
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        // Works for any TextView, EditText included.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String repeat(String s, int n) {
        // Joins n copies of s; for example "题" with 31 gives a 31-character string, and n of 0
        // gives "".
        return String.join("", java.util.Collections.nCopies(n, s));
    }

    /** Opens the screen that the caller started for a result. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T child(Activity caller) {
        // Takes the most recent start-for-result the caller made, which must be the one the
        // preceding click caused.
        IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        try {
            // setup runs create, start and resume with the request intent, as a launch would.
            ActivityController<T> controller = Robolectric.buildActivity(
                    (Class<T>) Class.forName(request.intent.getComponent().getClassName()), request.intent).setup();
            // Recorded so back can later destroy this screen and deliver its result to the caller
            // with the same request.
            forResult.put(controller.get(), new Object[] {caller, request.intent, controller});
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The finished screen goes away and its caller gets its result, as on a device. */
    private void back(Activity finished) {
        // Only a screen that called finish may be dismissed this way.
        assertTrue(finished.isFinishing());
        // The record is removed, so each screen built by child can be passed to back once.
        Object[] caller = forResult.remove(finished);
        ((ActivityController<?>) caller[2]).pause().stop().destroy();
        // The result goes to the caller with the original request intent, so its onActivityResult
        // sees the request code it used.
        shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1],
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Lets the caller's result handling run before the next step.
        idle();
    }

    /** Ticks row {@code row} in the editor's class or group picker and confirms. */
    private void pickReceivers(Activity editor, int listId, int okId, int row) {
        // Every editor here opens its picker from selectClassLayout, for a result.
        editor.findViewById(R.id.selectClassLayout).performClick();
        Activity scope = child(editor);
        ListView list = scope.findViewById(listId);
        // Every receiver list used in these tests has two rows.
        AppDriver.idleUntil(() -> list.getChildCount() == 2, 15000);
        // Row index is used as item id too; for example row 1 passes position 1 and id 1.
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
        scope.findViewById(okId).performClick();
        // Dismisses the picker and delivers its picks to the editor.
        back(scope);
    }

    /** Picks the photo in the album pickers the caller opened; they hand it back to the caller. */
    private void pickInAlbum(Activity caller, String photo) {
        // The album list is started for a result by the caller's image button.
        StylePhotoCategoryActivity albums = child(caller);
        ListView folders = albums.findViewById(R.id.mainListView);
        // Only one folder is expected, since every photo inserted by these tests lies under
        // DCIM/Camera.
        AppDriver.idleUntil(() -> folders.getChildCount() == 1, 15000);
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        StylePhotoCategoryDetailActivity album = child(albums);
        GridView grid = album.findViewById(R.id.photoGridView);
        AppDriver.idleUntil(() -> grid.getChildCount() == 1, 5000);
        // The single photo in the folder must be the one this test inserted.
        assertEquals(photo, grid.getAdapter().getItem(0));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        album.findViewById(R.id.doFinishBtn).performClick();
        // The innermost screen goes first: the album's result reaches the album list, and then the
        // album list passes the photo to the caller.
        back(album);
        back(albums);
    }

    /** Camera shot in a live editor (the camera writes into the EXTRA_OUTPUT entry); returns the object key. */
    private String takePhoto(Activity editor) throws IOException {
        // The camera button starts ACTION_IMAGE_CAPTURE for a result.
        editor.findViewById(R.id.pic_camere).performClick();
        IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes the JPEG at the file behind the EXTRA_OUTPUT uri, where a camera app would save
        // it.
        writeJpeg(new File(media.path(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
        // RESULT_OK with an empty intent; the editor has to find the photo through the uri it
        // handed out.
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        return uploaded(editor);
    }

    /** Waits until the editor's photo is stored and its thumbnail fetched back; returns the object key. */
    private String uploaded(Activity editor) throws IOException {
        // The grid must have exactly one child, with its progress spinner gone and the success
        // toast shown.
        GridView grid = editor.findViewById(R.id.photoGrid);
        AppDriver.idleUntil(() -> grid.getChildCount() == 1
                && grid.getChildAt(0).findViewById(R.id.progress).getVisibility() == View.GONE
                && "加载图片成功".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // Reads the server's files directory rather than the app's state, so the key is the one
        // actually stored.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(server.filesDir())) {
            List<String> keys = new ArrayList<>();
            // Keeps only names with 36 characters of hex and dashes plus .jpg.
            files.map(p -> p.getFileName().toString()).filter(n -> n.matches("[-0-9a-f]{36}\\.jpg")).forEach(keys::add);
            // Exactly one stored photo is required, so call this only when a single upload has
            // happened in the test.
            assertEquals(1, keys.size());
            return keys.get(0);
        }
    }

    /** Confirms the "sent" dialog and opens the list screen the editor goes to. */
    private static <T extends Activity> T confirmSent(Class<T> listScreen) {
        // The dialog appears only after the server answers the send.
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title of the success dialog must match exactly.
        assertEquals("发送成功,点击确认去列表查看", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Clears the recorded dialogs, so a later getLatestAlertDialog call sees only new ones.
        ShadowAlertDialog.reset();
        Intent next = AppDriver.nextStarted(5000);
        assertEquals(listScreen.getName(), next.getComponent().getClassName());
        // The list screen is started with CLEAR_TOP, checked by masking that flag out of the
        // others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return AppDriver.open(next);
    }

    /** "title|content" of a class's posts as the stand-in server stores them, newest first. */
    private static List<String> classShows(String classId, String type) {
        // showType is the msgType the post was sent with, for example 99003 for class posts.
        return shows(R.string.getDisplayClassNoticeInfoAction, "classId=" + classId + "&showType=" + type);
    }

    private static List<String> groupShows(String groupId) {
        // Group posts are read by group id alone, with no show type.
        return shows(R.string.getUserGroupShow, "groupId=" + groupId);
    }

    private static List<String> shows(int action, String query) {
        Context app = RuntimeEnvironment.getApplication();
        // The URL is the app's remoteAddress plus the action string, with at most 50 rows asked
        // for.
        String url = app.getString(R.string.remoteAddress) + app.getString(action) + "&pageSize=50&" + query;
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            // Rows sit under jsondata[0].datas in the response.
            org.json.JSONArray rows = new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"))
                    .getJSONArray("jsondata").getJSONObject(0).getJSONArray("datas");
            List<String> out = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                // Each row becomes showTitle, then '|', then showContent; for example, today's
                // date and "只有文字#" give the date, '|' and "只有文字#".
                out.add(rows.getJSONObject(i).getString("showTitle") + "|" + rows.getJSONObject(i).getString("showContent"));
            }
            return out;
        } catch (IOException | org.json.JSONException e) {
            // Network and parse errors fail the test outright.
            throw new AssertionError(e);
        }
    }

    private static String jpeg(String relative) throws IOException {
        // The path is relative to the external storage root, for example DCIM/a.jpg.
        File file = new File(Environment.getExternalStorageDirectory(), relative);
        writeJpeg(file);
        return file.getAbsolutePath();
    }

    private static void writeJpeg(File file) throws IOException {
        // Creates DCIM and its subfolders on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64x48 bitmap compressed as JPEG at quality 90: enough for the pickers and
            // for the upload.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Writes a photo under DCIM/Camera and adds it to MediaStore, as the camera app would. */
    private static String putIntoMediaStore(String name) throws IOException {
        // Placed under DCIM/Camera, the single folder pickInAlbum expects.
        String path = jpeg("DCIM/Camera/" + name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The resolver passes this insert to Media, which assigns the next row number.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return path;
    }

    /** The device's media store: keeps the image rows inserted or scanned into it. */
    public static class Media extends ContentProvider {
        /**
         * Each row is {file path, mime type}; a row's 1-based position is the number at the end of
         * its uri.
         */
        private final List<Object[]> rows = new ArrayList<>();

        /** The file behind one of its content uris. */
        String path(Uri row) {
            // The last uri segment is 1-based, so .../3 maps to rows index 2; a uri this provider
            // never issued fails here.
            return (String) rows.get(Integer.parseInt(row.getLastPathSegment()) - 1)[0];
        }

        /** MediaStore.scanFile: indexes the file and answers its content uri (Android maps a camera's file uri so). */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever the method name, the call is treated as a scan: arg is the file path,
            // stored as a JPEG row.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, arg);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Bundle out = new Bundle();
            // The new row's uri is returned under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only these two columns are ever returned; the projection asked for is ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE});
            for (Object[] row : rows) {
                // Selection args are matched only against the mime column and the selection text
                // is ignored; null args return every row, and {"image/jpeg"} returns every row
                // inserted here.
                if (args == null || Arrays.asList(args).contains(row[1])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows are only appended, so a uri already handed out keeps pointing at its file.
            rows.add(new Object[] {values.getAsString(MediaStore.Images.Media.DATA), values.getAsString(MediaStore.Images.Media.MIME_TYPE)});
            // The third insert, for example, answers the base uri followed by /3.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            // No mime type is reported for any uri.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is deleted; rows stay for the whole test.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Rows are never changed after insertion.
            return 0;
        }
    }
}
