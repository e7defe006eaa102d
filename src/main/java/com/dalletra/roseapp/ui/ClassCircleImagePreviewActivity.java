/*
 * Shows a preview of the image file named by the previewImageFilePath extra, decoded through
 * CommonPhotoUtil.compressPhoto with size arguments 240 and 280. A tap on the image closes the
 * preview.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalletra.roseapp.util.CommonPhotoUtil;

public class ClassCircleImagePreviewActivity extends Activity { 
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        String localFilePath = getIntent().getStringExtra("previewImageFilePath");
        // 以图片方式显示 
        ImageView imageView = new ImageView(this); 
        // The view is built in code with no layout resource; it spans the full width and its
        // height follows the bitmap.
        imageView.setLayoutParams(new ViewGroup.LayoutParams( 
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT)); 
        setContentView(imageView); 
        imageView.setImageBitmap(CommonPhotoUtil.compressPhoto(localFilePath, 240f, 280f));
        imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClassCircleImagePreviewActivity.this.finish();
				
			}
		});
    } 


}
