/*
 * Shows a single image from the "picPath" extra, parsed as a URI, and closes when the image is
 * tapped.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

/** 
 * @Description 班级发布相册查看
 */
public class TeacherClassWatcherActivity extends AbstractCommonActivity {
    private ImageView watcherImage;
    private Button delete;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, R.layout.teacher_class_photo_sub7);
    }

    @Override
    public void initComponent() {
        watcherImage = (ImageView)findViewById(R.id.imageView1);
        delete = (Button)findViewById(R.id.savePic);
    }
    
    @Override
    public void bindingOperation() {
        // The extras are read in bindingOperation, after initComponent has set watcherImage;
        // without extras the image stays as the layout defines it.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle!= null){
            String picPath = bundle.getString("picPath");
            Log.v("result", picPath);
            Uri uri = Uri.parse(picPath);
            watcherImage.setImageURI(uri);
        }
        
        watcherImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TeacherClassWatcherActivity.this.finish();
            }
        });
        
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
            }
        });
    }
}
