/*
 * Lets the user pick photos from a grid of paths passed in the intent's "data" extra, then returns
 * the chosen paths to the caller. The check mark for each grid position lives in the adapter's
 * static photoSelectedStatus list. initComponent fills that list with one false per photo, and
 * every exit handler here clears it. The chosen paths are kept separately in selectedPhotoPath, in
 * tap order. The photo limit comes from msgType. Finish writes the paths, the three identifying
 * strings and addImageFlag into the launching intent and returns it as the RESULT_OK data.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.ui.classphoto.adapter.PhotoCategoryDetailBaseAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

public class EditNoticePhotoCategoryDetailActivity extends AbstractCommonActivity {

	/**
	 * Static, so these values are shared by every instance and outlive the activity; each onCreate
	 * overwrites them from the extras.
	 */
	public static String buttonName = "";
	private static String msgKindId = "";
	private static String msgType = "";
	
	private Button goBackBtn = null;
	private int addPhotoSize = 4;//默认最多添加4张照片
	private Button doFinishBtn = null;
	
	private TextView picCountMsg = null;

	private GridView mGridView = null;
	private PhotoCategoryDetailBaseAdapter mAdapter = null;

	private ArrayList<String> selectedPhotoPath = new ArrayList<String>();
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mAdapter is only created in initComponent, so this relies on that step having run before
		// the activity is destroyed.
		mAdapter.stopTask();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.photo_category_detail);
		
		Bundle meacsBundle = this.getIntent().getExtras();
		buttonName = meacsBundle.getString("kindName");
		msgKindId = meacsBundle.getString("msgKindId");
		msgType = meacsBundle.getString("msgType");
		
		// msgType 10002 or 10004 limits the pick to one photo, and 10003 or 10005 keeps four; any
		// other or missing value leaves the default of four.
		if ("10002".equals(msgType) || "10004".equals(msgType)) {
			addPhotoSize = 1;//只允许1张照片
		} else if ("10003".equals(msgType) || "10005".equals(msgType)) {
			addPhotoSize = 4;//只允许4张照片
		}
		
		// picCountMsg is only assigned in initComponent, so this line relies on initActivity
		// having run it. With a limit of 1 and nothing picked, the label reads 最多添加1张照片(0/1).
		picCountMsg.setText("最多添加" + addPhotoSize + "张照片(" + selectedPhotoPath.size() + "/" + addPhotoSize + ")");
	}

	@Override
	public void initComponent() {
		goBackBtn = (Button) findViewById(R.id.goBackBtn);
		doFinishBtn = (Button) findViewById(R.id.doFinishBtn);
		
		picCountMsg = (TextView) findViewById(R.id.picCountMsg);
		
		mGridView = (GridView) findViewById(R.id.photoGridView);
		
		ArrayList<String> photoPaths = this.getIntent().getStringArrayListExtra("data");
		
		// photoSelectedStatus is static and only appended to here, so its indexes match grid
		// positions only if it was empty beforehand; the exit handlers below empty it.
		for (int i = 0; i < photoPaths.size(); i++) {
			PhotoCategoryDetailBaseAdapter.photoSelectedStatus.add(
					false);
		}
		
		mAdapter = new PhotoCategoryDetailBaseAdapter(this, mGridView, photoPaths);
		mGridView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void bindingOperation() {
		

		goBackBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				PhotoCategoryDetailBaseAdapter.photoSelectedStatus
						.clear();
				finish();
			}
		});
		
		doFinishBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				PhotoCategoryDetailBaseAdapter.photoSelectedStatus
						.clear();

				Bundle bundle = new Bundle();
				bundle.putString("kindName", buttonName);
				bundle.putString("msgKindId", msgKindId);
				bundle.putString("msgType", msgType);

				// The result is the same intent that started this screen, with extras added, so
				// the caller also gets its original extras back.
				EditNoticePhotoCategoryDetailActivity.this.getIntent()
						.putExtra("addImageFlag", true);
				EditNoticePhotoCategoryDetailActivity.this.getIntent()
						.putExtra("bundle", bundle);
				EditNoticePhotoCategoryDetailActivity.this.getIntent()
						.putStringArrayListExtra("returnData",
								selectedPhotoPath);
				try {
					setResult(Activity.RESULT_OK,
							EditNoticePhotoCategoryDetailActivity.this
									.getIntent());
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
				finish();
			}
		});
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String photoPath = (String) mAdapter.getItem(position);
				
				// Deselecting is always allowed; only a new path is refused at the limit. For
				// example, with a limit of 4 and four photos picked, tapping a fifth shows the
				// toast, while tapping one of the four removes it.
				if (selectedPhotoPath.size() == addPhotoSize && !selectedPhotoPath.contains(photoPath)) {
					Toast.makeText(EditNoticePhotoCategoryDetailActivity.this, "最多添加" + addPhotoSize + "张照片!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (selectedPhotoPath.contains(photoPath)) {
					selectedPhotoPath.remove(photoPath);
				} else {
					selectedPhotoPath.add(photoPath);
				}
				
				// The tapped cell's view is fetched through the adapter so its overlay icon can be
				// flipped in place. The icon's current visibility, not list membership, decides
				// whether photoSelectedStatus at this position is set to true or false.
				View photoSelectStatusView = mAdapter.getView(position, view, parent);
				ImageView mImageView = (ImageView) photoSelectStatusView.findViewById(R.id.photoSelectStatus);
				
				if(mImageView.getVisibility() == View.VISIBLE) {
					mImageView.setVisibility(View.INVISIBLE);
					PhotoCategoryDetailBaseAdapter.
							photoSelectedStatus.set(position, false);
				} else {
					mImageView.setVisibility(View.VISIBLE);
					PhotoCategoryDetailBaseAdapter.
							photoSelectedStatus.set(position, true);
				}
				
				picCountMsg.setText("最多添加" + addPhotoSize + "张照片(" + selectedPhotoPath.size() + "/" + addPhotoSize + ")");
			}
		});
	}
	
	/** 
	 * 返回键关闭页面并清空选中状态
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes and clears the shared status list, but the key is still passed on to the
		// superclass.
		if (keyCode ==KeyEvent.KEYCODE_BACK) {
			finish();
			PhotoCategoryDetailBaseAdapter.photoSelectedStatus
					.clear();
		} 
		return super.onKeyDown(keyCode, event);
	}
}
