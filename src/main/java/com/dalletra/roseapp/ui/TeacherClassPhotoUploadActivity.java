/*
 * Shows the photos picked for a class album upload as a thumbnail grid, lets the teacher choose
 * one target class in a dialog, and then hands the class id and photo paths to
 * TeacherClassReceivePhotoActivity. Paths arrive in the "picList" extra, and
 * displayChoicedPictureList decodes each one into a downscaled bitmap. It then appends a fixed
 * tile drawn from R.drawable.picture, and tapping that tile sends the same list on to
 * ImageMainActivity. The class dialog writes the chosen id into classId, which the upload button
 * checks before leaving.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * @Description 班级发布相册
 */
public class TeacherClassPhotoUploadActivity extends AbstractCommonActivity {
    /**
     * Public and static, so it outlives this activity and is visible to other classes; in this
     * class it is only cleared, once when the class dialog opens and once when it is closed.
     */
    public static List<Map<String, String>> list = new ArrayList<Map<String, String>>(); 
    private TextView uploadtButton;
    private GridView listView;
    private ListView classDataList = null;
    private Dialog dialog;
    /**
     * Replaced on each createDialog call; the row click listener asks it for the clicked row's
     * view.
     */
    private static SimpleAdapter selectClassSimpleAdapter = null;
    private TextView goBackTextView;
    /**
     * Replaced by the "picList" extra when extras arrive; with no extras it stays empty, and the
     * empty list is what gets passed on.
     */
    private List<String> picList = new ArrayList<String>();
    private GridView gridView;
    private ImageView watcherImageView;
    private ImageView choiceClass;
    private TextView className;
    /**
     * Null until a class is chosen in the dialog, and set back to "" when that class is
     * deselected. The upload button proceeds only when CommonTools.isNotEmpty accepts it.
     */
    private String classId;
    /**
     * Grid data: one map per photo with its Bitmap under "pic", followed by the trailing tile
     * whose "pic" is a drawable resource id.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private Map<String, Object> mapItemMap = new HashMap<String, Object>();
    /**
     * Holds at most one class id; its size is what limits the dialog to one selected class at a
     * time.
     */
    private List<String> temClassList = new ArrayList<String>();
    private Button submitButton;
    private String picItemPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, R.layout.teacher_class_upload_photo);
        Bundle bundle = this.getIntent().getExtras();
        // listView must already be set by initComponent here, since displayChoicedPictureList ends
        // in listView.setAdapter.
        displayChoicedPictureList(bundle);
    }

    @Override
    public void initComponent() {
        uploadtButton = (TextView)findViewById(R.id.uploadPhoto);
        listView = (GridView)findViewById(R.id.gridView1);
        goBackTextView = (TextView)findViewById(R.id.goBack);
        choiceClass = (ImageView)findViewById(R.id.choiceClass);
        className = (TextView)findViewById(R.id.className1);
        watcherImageView = (ImageView)findViewById(R.id.imageViewPicture);
    }

    @Override
    public void bindingOperation() {
        uploadtButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CommonTools.isNotEmpty(classId)) {
                    Intent intent = new Intent(TeacherClassPhotoUploadActivity.this, 
                            TeacherClassReceivePhotoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("classId", classId);
                    // The cast needs picList to be an ArrayList; the initial field value and
                    // Bundle.getStringArrayList both give one.
                    bundle.putStringArrayList("picList", (ArrayList<String>)picList);
                    intent.putExtras(bundle);
                    TeacherClassPhotoUploadActivity.this.startActivity(intent);
                    // Finishing here means pressing back on the next screen does not return to
                    // this one.
                    TeacherClassPhotoUploadActivity.this.finish();
                } else {
                    Toast.makeText(TeacherClassPhotoUploadActivity.this, "请您选择班级", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        goBackTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The decoded bitmaps are dropped before finishing, and a collection is then
                // requested.
                items.clear();
                System.gc();
                TeacherClassPhotoUploadActivity.this.finish();
            }
        });
        
        choiceClass.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View arg0) {
                 createDialog();
             }
        });
        
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Only the last cell, the trailing tile added after the photos, reacts, and taps
                // on photo cells do nothing. With 3 photos, items has 4 entries and only position
                // 3 opens ImageMainActivity.
                if(arg2 == items.size() - 1) {
                    Intent intent = new Intent(TeacherClassPhotoUploadActivity.this, ImageMainActivity.class);
                    Bundle bundle = new Bundle();
                    // The current list is passed on, and this activity finishes instead of waiting
                    // for a result.
                    bundle.putStringArrayList("picList", (ArrayList<String>)picList);
                    intent.putExtras(bundle);
                    TeacherClassPhotoUploadActivity.this.startActivity(intent);
                    TeacherClassPhotoUploadActivity.this.finish();
                }
            }
        });
    }
    
    protected void displayChoicedPictureList(Bundle bundle) {
        // On a null bundle no photos are decoded, but the trailing tile is still added below.
        if(bundle != null) {
            picList = bundle.getStringArrayList("picList");
            for (int i = 0; i < picList.size(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                Bitmap picBitmap = null;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only the dimensions, without allocating pixels, to decide
                // whether to subsample.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picList.get(i), opts);
                // Despite the name, this is the pixel count. A 400x300 photo gives 120000, which
                // is above 90000, so it is decoded at inSampleSize 8, roughly 50 by 37. A 300x300
                // photo gives exactly 90000 and is decoded at full size.
                int width = opts.outWidth * opts.outHeight;
                if(width > 90000){
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = 8;
                    picBitmap = BitmapFactory.decodeFile(picList.get(i), opts);
                }else{
                   picBitmap = BitmapFactory.decodeFile(picList.get(i));
                }
                map.put("pic", picBitmap);
                System.gc();
                items.add(map);
            }
        }
        Map<String, Object> mapDefault = new HashMap<String, Object>();
        // This is a resource id, not a Bitmap, so the ViewBinder below declines it and
        // SimpleAdapter's own binding sets it as an image resource.
        mapDefault.put("pic", R.drawable.picture);
        items.add(mapDefault);
        displayListView(items);
    }
    
    protected void displayListView(List<Map<String, Object>> items) {
        SimpleAdapter adapter = new SimpleAdapter(TeacherClassPhotoUploadActivity.this, 
                items, R.layout.teacher_class_photo_sub8, new String[] {"pic"}, new int[] {R.id.imageView1});  
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {  
            public boolean setViewValue(View view, Object data,String textRepresentation) {  
                // Returning false hands binding back to SimpleAdapter, whose default for an
                // ImageView accepts only a resource id or a string URI, so Bitmap values are set
                // here.
                boolean result = false;  
                if (view instanceof ImageView && data instanceof Bitmap) {  
                    ImageView iv = (ImageView) view;  
                    iv.setImageBitmap((Bitmap) data);  
                    result = true;  
                }  
                return result;  
            }
        });  
        listView.setAdapter(adapter);
    }
    
    protected void createDialog(){
        // Any earlier choice in temClassList is forgotten, but classId and the className label
        // keep the last chosen class until a row is clicked again.
        temClassList.clear();
        dialog = new Dialog(TeacherClassPhotoUploadActivity.this, R.style.CustomProgressDialogLcl);
        LayoutInflater layout = TeacherClassPhotoUploadActivity.this.getLayoutInflater();
        View view = layout.inflate(R.layout.class_name_list_scope, null);
        dialog.setContentView(view);
        ListView subjectListView = (ListView)view.findViewById(R.id.sendClassDataList);
        subjectListView.setDividerHeight(15);
        submitButton = (Button)view.findViewById(R.id.submitButton);
        // The rows come straight from MyApp.getClassList(); each map gives "className" for the
        // label and "classId" for the selection.
        selectClassSimpleAdapter = new SimpleAdapter(this, MyApp.getClassList(), R.layout.class_name_list_display, 
                new String[]{"className"}, new int[]{R.id.className});
        subjectListView.setAdapter(selectClassSimpleAdapter);
        subjectListView.setOnItemClickListener( new OnItemClickListener() {
            @SuppressLint("ShowToast")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                Map<String,String> classData = MyApp.getClassList().get(position);
                // The clicked row is passed as convertView, so SimpleAdapter rebinds and returns
                // that same on-screen row, and its background image is then swapped.
                View selectItemView = selectClassSimpleAdapter.getView(position, view, parent);
                ImageView classNameBackground = (ImageView)selectItemView.findViewById(R.id.classNameBackground);
                Drawable drawable1 = getResources().getDrawable(R.drawable.select_send_class_btn_unfoucs);
                Drawable drawable2 = getResources().getDrawable(R.drawable.select_send_class_btn_foucs);
                // Drawables are matched by constant state because getDrawable returns a new object
                // each time. Here the "unfoucs" image marks a selected row: clicking such a row
                // clears the selection, while clicking any other row selects it only if no class
                // is held yet.
                if(drawable1.getConstantState().equals(classNameBackground.getDrawable().getConstantState())){
                    classNameBackground.setImageDrawable(drawable2);
                    className.setText("");
                    classId = "";
                    submitButton.setText("取消");
                    temClassList.clear();
                } else {
                    // With one class already held, selecting a second row only shows a toast.
                    if(temClassList.size() < 1){
                        classNameBackground.setImageDrawable(drawable1);
                        className.setText(classData.get("className"));
                        classId = classData.get("classId");
                        temClassList.add(classData.get("classId"));
                        submitButton.setText("确定");
                    } else {
                        Toast.makeText(TeacherClassPhotoUploadActivity.this, "请取消已选择的班级", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dialog.findViewById(R.id.submitButton).setOnClickListener(
                new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing keeps classId and the label; only the temporary list and the static list
                // are cleared.
                temClassList.clear();
                dialog.cancel();
                list.clear();
            }
        });
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams  = dialog.getWindow().getAttributes();
        // The size comes from the display: on a 1280 by 720 screen the dialog is 832 high and 648
        // wide.
        layoutParams.height = (int) (display.getHeight()*0.65);
        layoutParams.width = (int) (display.getWidth() * 0.90);
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
        list.clear();
    }
}
