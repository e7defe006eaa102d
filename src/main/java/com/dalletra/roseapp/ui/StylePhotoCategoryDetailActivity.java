/*
 * Shows all photos of one category in a grid, lets the user pick one, and hands the choice back to
 * the caller. The selection lives in two places that must stay in step: the static
 * photoSelectedStatus list in PhotoCategoryDetailBaseAdapter, with one Boolean per photo position,
 * and selectedPhotoPath here. initComponent fills the status list with one false per photo and
 * grid clicks rewrite it. The back button, the done button and the back key all clear it, so the
 * next opening starts from an empty list.
 */
package com.dalletra.roseapp.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.roseapp.ui.classphoto.adapter.PhotoCategoryDetailBaseAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

/**
 * 写真风格模板分类详细页面
 * 
 */
public class StylePhotoCategoryDetailActivity extends AbstractCommonActivity {

	// "个人写真 or 班级风采"
	public static String buttonName = "";

	// 班级风采类型
	private static String msgKindId = "";

	private static String msgType = "";

	// 照片最多添加数量
	private int addPhotoSize = 1;

	// 返回照片分类画面按钮
	private Button goBackBtn = null;

	// 完成按钮
	private Button doFinishBtn = null;

	private TextView picCountMsg = null;

	private GridView mGridView = null;

	private PhotoCategoryDetailBaseAdapter mAdapter = null;

	// 当前选中照片的路径
	private ArrayList<String> selectedPhotoPath = new ArrayList<String>();

	// 当前分类下所有照片的路径
	private ArrayList<String> photoPaths = new ArrayList<String>();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the adapter's background task. mAdapter is created in initComponent, so this
		// relies on that having run.
		mAdapter.stopTask();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.photo_category_detail);
		// 取得传入的参数
		Bundle meacsBundle = getIntent().getExtras();
		// 取得按钮选择的类型
		buttonName = meacsBundle.getString("kindName");
		// 取得班级风采类型编号
		msgKindId = meacsBundle.getString("msgKindId");
		msgType = meacsBundle.getString("msgType");
		if ("10002".equals(msgType) || "10004".equals(msgType)) {
			addPhotoSize = 1;
		} else if ("10003".equals(msgType) || "10005".equals(msgType)) {
			addPhotoSize = 1;
		}
		// With nothing picked yet this reads the cap and 0, e.g. "(0/1)". picCountMsg is found in
		// initComponent, which must already have run.
		picCountMsg.setText("最多添加" + addPhotoSize + "张照片" + "(" + selectedPhotoPath.size() + "/" + addPhotoSize + ")");
	}

	@Override
	public void initComponent() {
		goBackBtn = (Button) findViewById(R.id.goBackBtn);
		doFinishBtn = (Button) findViewById(R.id.doFinishBtn);
		picCountMsg = (TextView) findViewById(R.id.picCountMsg);
		mGridView = (GridView) findViewById(R.id.photoGridView);
		// The caller passes the category's photo paths under "data". Grid positions index both
		// this list and photoSelectedStatus.
		photoPaths = this.getIntent().getStringArrayListExtra("data");

		// Appends rather than resets, so it relies on the clear done on every exit. For example,
		// three photos give [false, false, false].
		for(int i=0;i<photoPaths.size();i++){
			PhotoCategoryDetailBaseAdapter.photoSelectedStatus.add(false);
		}
		// 设定适配器
		mAdapter = new PhotoCategoryDetailBaseAdapter(this,mGridView, photoPaths);
		mGridView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void bindingOperation() {
		// 为返回照片分类画面按钮注册监听
		goBackBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PhotoCategoryDetailBaseAdapter.photoSelectedStatus.clear();
				finish();
			}
		});
		doFinishBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				PhotoCategoryDetailBaseAdapter.photoSelectedStatus.clear();
				// 将选择的照片传回给调用画面
				Bundle bundle = new Bundle();
				bundle.putString("kindName", buttonName);
				bundle.putString("msgKindId", msgKindId);
				bundle.putString("msgType", msgType);
				// The result is written onto the Intent that started this screen. The caller gets
				// its own kindName, msgKindId and msgType back inside "bundle", the chosen paths
				// under "returnData", and addImageFlag, which StylePhotoCategoryActivity checks
				// before forwarding.
				getIntent().putExtra("addImageFlag", true);
				getIntent().putExtra("bundle", bundle);
				getIntent().putStringArrayListExtra("returnData", selectedPhotoPath);
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
				// Every click first unmarks all positions and empties selectedPhotoPath, so
				// selectedPhotoPath holds exactly one path after the click.
				for (int i = 0; i < photoPaths.size(); i++) {
					PhotoCategoryDetailBaseAdapter.photoSelectedStatus.set(i, false);
				}
				selectedPhotoPath.clear();// 清除已被选择图片路径
				mAdapter.notifyDataSetChanged();
				View convertView = null;
				String photoPath = (String) mAdapter.getItem(position);// 获取当前被点击图片的路径
				if (!selectedPhotoPath.contains(photoPath)) {
					for (int i = 0; i < photoPaths.size(); i++) {
						PhotoCategoryDetailBaseAdapter.photoSelectedStatus.set(i, false);
					}
					selectedPhotoPath.clear();
					// 刷新
					mAdapter.notifyDataSetChanged();
					selectedPhotoPath.add(photoPath);
					// Re-binds the clicked cell and flips its check overlay. If the overlay is
					// still visible the position ends up false, otherwise true. For example, with
					// three photos a click on position 1 with a hidden overlay gives [false, true,
					// false]. The path stays in selectedPhotoPath either way, so the counter reads
					// (1/1).
					convertView = mAdapter.getView(position, arg1, parent);
					ImageView mImageView = (ImageView) convertView.findViewById(R.id.photoSelectStatus);
					if (mImageView.getVisibility() == View.VISIBLE) {
						// 隐藏
						mImageView.setVisibility(View.INVISIBLE);
						PhotoCategoryDetailBaseAdapter.photoSelectedStatus.set(position, false);
					} else {
						mImageView.setVisibility(View.VISIBLE);
						PhotoCategoryDetailBaseAdapter.photoSelectedStatus.set(position, true);
					}
					picCountMsg.setText("最多添加" + addPhotoSize + "张照片" + "(" + selectedPhotoPath.size() + "/" + addPhotoSize + ")");
					return;
				}

				if (selectedPhotoPath.contains(photoPath)) {
					selectedPhotoPath.remove(photoPath);
				} else {
					selectedPhotoPath.add(photoPath);
				}
				convertView = mAdapter.getView(position, arg1, parent);
				ImageView mImageView = (ImageView) convertView.findViewById(R.id.photoSelectStatus);
				if (mImageView.getVisibility() == View.VISIBLE) {
					// 隐藏
					mImageView.setVisibility(View.INVISIBLE);
					PhotoCategoryDetailBaseAdapter.photoSelectedStatus.set(position, false);
				} else {
					mImageView.setVisibility(View.VISIBLE);
					PhotoCategoryDetailBaseAdapter.photoSelectedStatus.set(position, true);
				}
				picCountMsg.setText("最多添加" + addPhotoSize + "张照片" + "(" + selectedPhotoPath.size() + "/" + addPhotoSize + ")");
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果点击的是返回键，则退出当前画面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// finish() only schedules closing, so clearing the static list afterwards still
			// happens before this screen goes away.
			PhotoCategoryDetailBaseAdapter.photoSelectedStatus.clear();
		}
		return super.onKeyDown(keyCode, event);
	}
}
