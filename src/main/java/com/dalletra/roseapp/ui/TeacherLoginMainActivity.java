/*
 * Teacher home screen: a set of image buttons, each opening one feature screen. initComponent
 * looks up every button and bindingOperation attaches the listeners, so bindingOperation needs
 * initComponent to have run first. The activity never finishes itself, so each feature screen
 * returns here on back.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

/** 
 * @Description 教师登录首页
 */
public class TeacherLoginMainActivity extends AbstractCommonActivity {
    
    /**
     * Button fields are assigned only in initComponent and used only in bindingOperation.
     */
    private ImageButton classAlbumImageButton;

    private ImageButton greenCardImageButton;

    private ImageButton classNoticeImageButton;

    private ImageButton teacherIntroduceImageButton;

    private ImageButton schoolPresenceImageButton;

    private ImageButton recipesImageButton;

    private ImageButton schoolNoticeImageButton;

    private ImageButton classPresenceImageButton;

    private ImageButton classCircleImageButton;
    
    private Button selectMenuBtn;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All setup is left to initActivity with the home layout, and no extras are read.
        initActivity(savedInstanceState,R.layout.teacher_login_main);
    }

    @Override
    public void bindingOperation() {
        selectMenuBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        // Each handler starts its screen with a plain intent that carries no extras and leaves
        // this activity on the back stack.
        schoolNoticeImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeacherLoginMainActivity.this, TeacherSchoolNoticeActivity.class);
                TeacherLoginMainActivity.this.startActivity(intent);
            }
        });
        
        recipesImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        
        // School presence opens SchoolStyleActivity, and class presence ClassStyleActivity.
        schoolPresenceImageButton.setOnClickListener(new OnClickListener() {
           @Override
            public void onClick(View v){
                Intent intent = new Intent(TeacherLoginMainActivity.this, SchoolStyleActivity.class);
                TeacherLoginMainActivity.this.startActivity(intent);
            }
        });
        
        teacherIntroduceImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        
        classNoticeImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeacherLoginMainActivity.this, ClassNoticeActivity.class);
                TeacherLoginMainActivity.this.startActivity(intent);
            }
        });
        
        classPresenceImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeacherLoginMainActivity.this, ClassStyleActivity.class);
                TeacherLoginMainActivity.this.startActivity(intent);
            }
        });
        
        classAlbumImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeacherLoginMainActivity.this, TeacherClassPhotoActivity.class);
                TeacherLoginMainActivity.this.startActivity(intent);
            }
        });
        
        greenCardImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeacherLoginMainActivity.this, GreenBeansCardActivity1.class);
                TeacherLoginMainActivity.this.startActivity(intent);
            }
        });
        
        classCircleImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeacherLoginMainActivity.this, ClassCircleActivity.class);
                TeacherLoginMainActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void initComponent() {
        schoolNoticeImageButton = (ImageButton)findViewById(R.id.schoolNoticeImageButton);
        recipesImageButton = (ImageButton)findViewById(R.id.recipesImageButton);
        schoolPresenceImageButton = (ImageButton)findViewById(R.id.schoolPresenceImageButton);
        teacherIntroduceImageButton = (ImageButton)findViewById(R.id.teacherIntroduceImageButton);
        classNoticeImageButton = (ImageButton)findViewById(R.id.classNoticeImageButton);
        classPresenceImageButton = (ImageButton)findViewById(R.id.classPresenceImageButton);
        classAlbumImageButton = (ImageButton)findViewById(R.id.classAlbumImageButton);
        greenCardImageButton = (ImageButton)findViewById(R.id.greenCardImageButton);
        classCircleImageButton = (ImageButton)findViewById(R.id.classCircleImageButton);
        selectMenuBtn = (Button)findViewById(R.id.selectMenuBtn);
    }
}
