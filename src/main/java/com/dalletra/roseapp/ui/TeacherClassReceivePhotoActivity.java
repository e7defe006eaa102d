/*
 * Copies the chosen photos into a folder on external storage, uploads each copy to the server for
 * the given class, and shows thumbnails of the originals while the uploads run. onCreate reads
 * "classId" and "picList" and starts one UploadPhotoTask per photo. Each task shows its own
 * progress dialog and hides the overlay view when it ends. The finish button broadcasts
 * CLASSID_CHANGE_NOTICE_PHOTO with the class id and closes the screen.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * @Description 班级发布相册接收活动
 */
public class TeacherClassReceivePhotoActivity extends AbstractCommonActivity {
    /**
     * Broadcast action sent when the teacher finishes; receivers get the class id in the "classId"
     * extra.
     */
    public static final String CLASSID_CHANGE_NOTICE_PHOTO = "classIdChangeNoticePhoto";
    
    private Button finishUploadButton;
    private String classId;
    private GridView gridView;
    private List<Map<String, Object>> photoItems = new ArrayList<Map<String, Object>>();
    private List<String> filePath;
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, R.layout.teacher_class_receive_photo);
        Bundle bundle = this.getIntent().getExtras();
        // Both extras are read without checks, so this activity has to be started with them, as
        // the upload activity does.
        classId = bundle.getString("classId");
        filePath = bundle.getStringArrayList("picList");
        // The storage root and the localFile string resource are joined as they are, with no
        // separator added between them.
        String phonePath = Environment.getExternalStorageDirectory().toString() 
                + getResources().getString(R.string.localFile);
        if(filePath.size() > 0) {
            for(int i = 0; i < filePath.size(); i++) {
                Map<String, String> params = new HashMap<String,String>();
                String newImagePath = twoSavePic(filePath.get(i), phonePath);
                params.put("classId", classId);
                params.put("picPath", newImagePath);
                // gridView must already be set by initComponent at this point.
                gridView.setVisibility(View.VISIBLE);
                // Each photo gets its own copy and its own task, and the task is given the path of
                // the copy, not the original.
                new UploadPhotoTask(TeacherClassReceivePhotoActivity.this).execute(params);
            }
        }
        // Thumbnails are decoded from the original paths, not from the copies.
        displayChoicedPictureList(filePath);
    }
    
    /**
     * 将照片复制到本地存储卡
     */
    protected String twoSavePic (String oldPath, String phonePath) {
        // The new name is a UUID without dashes. The extension is taken from the old file name,
        // and is empty when the file name has no dot.
        String newImageName = UUID.randomUUID().toString().replaceAll("-", "");
        String newImageType = ImageOperationHelper.getFileExtName(oldPath);
        String newImagePath = phonePath + "/"+ newImageName + newImageType;
        // The result of the copy is not checked; the new path is returned even when copyFile wrote
        // nothing.
        copyFile(oldPath, newImagePath);
        return newImagePath;
    }
    
    /**
     * Copies in 1 KB chunks. When the source does not exist nothing is written, and any exception
     * is printed and swallowed, so the caller gets no sign of failure.
     */
    public void copyFile(String oldPath, String newPath) {   
        try {   
            @SuppressWarnings("unused")   
            int bytesum = 0;   
            int byteread = 0; 
            File oldfile = new File(oldPath);   
            if (oldfile.exists()) {
                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = new FileOutputStream(newPath);   
                byte[] buffer = new byte[1024];   
                while ((byteread = inStream.read(buffer)) != -1) {   
                    bytesum += byteread;   
                    fs.write(buffer, 0, byteread);   
                }   
                inStream.close();   
                fs.close();
            }   
        }   
        catch (Exception e) {   
            e.printStackTrace();   
        }   
    }
    
    protected void displayChoicedPictureList(List<String> filePath) {
        for(int i = 0; i < filePath.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            Bitmap picBitmap = null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath.get(i), opts);
            Log.d("example", opts.outWidth+","+opts.outHeight);
            int width = opts.outWidth * opts.outHeight;
            // The threshold is 200 * 1024, which is 204800 pixels. A 640x480 photo (307200 pixels)
            // is decoded at inSampleSize 10, while a 400x400 photo (160000 pixels) is decoded at
            // full size.
            if(width > 200 * 1024){
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = 10;
                picBitmap = BitmapFactory.decodeFile(filePath.get(i), opts);
            }else{
               picBitmap = BitmapFactory.decodeFile(filePath.get(i));
            }
            map.put("pic", picBitmap);
            System.gc();
            items.add(map);
        }
        displayListView(items);
    }
    
    /**
     * Bitmap values are set directly; anything else falls back to SimpleAdapter's own binding.
     */
    protected void displayListView(List<Map<String, Object>> items) {
        SimpleAdapter adapter = new SimpleAdapter(TeacherClassReceivePhotoActivity.this, 
                items, R.layout.teacher_class_photo_sub8, new String[] {"pic"}, new int[] {R.id.imageView1});  
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {  
            public boolean setViewValue(View view, Object data,String textRepresentation) {  
                boolean result = false;  
                if (view instanceof ImageView && data instanceof Bitmap) {  
                    ImageView iv = (ImageView) view;  
                    iv.setImageBitmap((Bitmap) data);  
                    result = true;  
                }  
                return result;
            }
        });  
        gridView.setAdapter(adapter);
    }

    @Override
    public void initComponent() {
        finishUploadButton = (Button)findViewById(R.id.finishUpload);
        gridView = (GridView)findViewById(R.id.gridView1);
    }

    @Override
    public void bindingOperation() {
        finishUploadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent before items is cleared and the activity finishes, whether or not the
                // uploads have completed.
                Intent intent = new Intent(CLASSID_CHANGE_NOTICE_PHOTO);
                intent.putExtra("classId", classId);
                sendBroadcast(intent);
                items.clear();
                System.gc();
                TeacherClassReceivePhotoActivity.this.finish();
            }
        });
    }
   
    /**
     * 上传班级相关图片
     */
    private class UploadPhotoTask extends WeakAsyncTask<Map<String, String>, Integer, 
    Map<String, Object>, TeacherClassReceivePhotoActivity> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, one per task, so several photos
         * mean several dialogs.
         */
        private CustomProgressDialog progressTipsDialog = null;
        public UploadPhotoTask(TeacherClassReceivePhotoActivity target) {
            super(target);
        }
        @Override
        protected void onPreExecute(TeacherClassReceivePhotoActivity context) {
            progressTipsDialog = CustomProgressDialog.createDialog(context).setMessage(
                    context.getResources().getString(R.string.uploadPhotoing));
            progressTipsDialog.show();
           
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected Map<String, Object> doInBackground(TeacherClassReceivePhotoActivity target, Map<String, String>... params) {
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("classId", params[0].get("classId"));
             String responseStr = RemoteServerTools.remoteServerVisited(getResources().getString(
                     R.string.remoteAddress) + getResources().getString(R.string.uploadPhoto),
                     requestParams, "fileContent", new File(params[0].get("picPath")));
             Map<String, Object> retMap = new HashMap<String, Object>();
             // An empty response leaves retMap empty. Otherwise "dataRecords" holds one map per
             // element of the "result" array, each with its fileRelativePath and fileStyle. Any
             // JSON error is swallowed before the put, so a malformed reply also yields an empty
             // map.
             boolean notEmpty = CommonTools.isNotEmpty(responseStr);
             try {
                 if(notEmpty) {
                     JSONObject jsonObject = new JSONObject(responseStr);
                     JSONArray jsonArray = jsonObject.getJSONArray("result");
                     List<Map<String, String>> photoList = new ArrayList<Map<String, String>>();
                     if(jsonArray != null && jsonArray.length() > 0) {
                         JSONObject classData;
                         for(int i = 0; i< jsonArray.length(); i++){
                             classData = (JSONObject) jsonArray.get(i);
                             Map<String, String> photoInfor = new HashMap<String, String>();
                             photoInfor.put("fileRelativePath", classData.getString("fileRelativePath"));
                             photoInfor.put("fileStyle", classData.getString("fileStyle"));
                             photoList.add(photoInfor);
                         }
                     }
                     retMap.put("dataRecords", photoList);
                 }
             } catch (Exception e) {
            }
            return retMap;
        }
        
        @Override
        protected void onPostExecute(TeacherClassReceivePhotoActivity target, Map<String, Object> result) {
            super.onPostExecute(target, result);
            // The dialog and overlay are hidden once the upload finishes, whatever the server returned.
            progressTipsDialog.dismiss();
            // Every task hides overLayout, so with several photos the first task to finish hides
            // it.
            LinearLayout overLayout = (LinearLayout)target.findViewById(R.id.overLayout);
            overLayout.setVisibility(View.INVISIBLE);
            progressTipsDialog = null;
        }
    }
}
