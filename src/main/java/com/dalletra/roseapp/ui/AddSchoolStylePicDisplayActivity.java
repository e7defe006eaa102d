/*
 * Lets the user pick a picture from a grid of paths sent by the caller, then hands back the chosen
 * path. onCreate reads the caller's extras, builds a ChildAdapter over the path list and shows a
 * counter. The finish button turns the adapter's selected positions into paths and returns the
 * first one as an OK result. That result also carries the kind name, kind id and message type that
 * were received.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AddSchoolStylePicDisplayActivity extends Activity {
	private TextView goBack;
	private TextView picCount;
	private Button finish;
	/**
	 * These three are static, so all instances share them and they hold whatever the most recent
	 * launch passed in.
	 */
	public static String buttonName = "";
	private static String msgKindId = "";
	private static String msgType = "";
	private GridView mGridView;
	private List<String> list;
	private List<String> picList;
	private ChildAdapter adapter;
	private List<String> result = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.teacher_class_choice_photo);

		mGridView = (GridView) findViewById(R.id.child_grid);
		finish = (Button) findViewById(R.id.finish);
		picCount = (TextView) findViewById(R.id.picCount);
		goBack = (TextView) findViewById(R.id.goBack);

		// The launching Intent must carry extras with "kindName", "msgKindId", "msgType" and a
		// "data" list of picture paths; "picList" is optional.
		Bundle meacsBundle = this.getIntent().getExtras();
		buttonName = meacsBundle.getString("kindName");
		msgKindId = meacsBundle.getString("msgKindId");
		msgType = meacsBundle.getString("msgType");
		list = meacsBundle.getStringArrayList("data");
		picList = meacsBundle.getStringArrayList("picList");

		// When picList is absent no picture counts as already added.
		adapter = new ChildAdapter(this, list, mGridView, picCount, picList == null ? 0 : picList.size(), msgType);
		mGridView.setAdapter(adapter);
		// 设置GirdView初始状态
		picCount.setText("最多添加1张照片（" + adapter.count + "/1）");
		goBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AddSchoolStylePicDisplayActivity.this.finish();
			}
		});
		finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selected positions index into list, so positions [2] with element 2 being
				// /sdcard/a.jpg yield picPath /sdcard/a.jpg. With nothing selected, picPath stays
				// null and is still returned.
				List<Integer> positionList = adapter.getSelectItems();
				result = new ArrayList<String>();
				for (Integer i : positionList) {
					result.add(list.get(i));
				}
				String picPath = null;
				if (result.size() > 0) {
					picPath = result.get(0);
					System.out.println(picPath + "picPath");
				}
				result.clear();
				Bundle bundle = new Bundle();
				bundle.putString("picPath", picPath);
				bundle.putString("kindName", buttonName);
				bundle.putString("msgKindId", msgKindId);
				bundle.putString("msgType", msgType);
				// The result reuses this activity's own launching Intent, so the caller gets back
				// its original extras plus addImageFlag and the bundle.
				AddSchoolStylePicDisplayActivity.this.getIntent().putExtra("addImageFlag", true);
				AddSchoolStylePicDisplayActivity.this.getIntent().putExtra("bundle", bundle);
				AddSchoolStylePicDisplayActivity.this.setResult(Activity.RESULT_OK, AddSchoolStylePicDisplayActivity.this.getIntent());
				AddSchoolStylePicDisplayActivity.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// This only delegates to the default back handling, which finishes without calling
		// setResult, so the caller receives a canceled result with no picture.
		super.onBackPressed();
	}

}
