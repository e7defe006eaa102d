/*
 * Shows a grid of photo paths from the "data" extra through ChildAdapter. The adapter also gets
 * the counter label and the number of photos already chosen, and the label first shows the
 * adapter's count out of 10. On Finish, the paths at the adapter's selected positions are appended
 * to the "picList" of earlier choices. That combined list goes back with the identifying strings
 * as the RESULT_OK data.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditSchoolNoticePicDisplayActivity extends Activity {

	/**
	 * Static, so these values are shared across instances; each onCreate overwrites them from the
	 * extras.
	 */
	public static String buttonName = "";
	private static String msgKindId = "";
	private static String msgType = "";
	
	private ChildAdapter adapter;
	private TextView picCount;
	
	private TextView goBack;
	private Button finish;
	
	private GridView mGridView;
	private List<String> list;
	private List<String> result = new ArrayList<String>();
	private List<String> picList;//已经选择的文件列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_class_choice_photo);
		
		mGridView = (GridView) findViewById(R.id.child_grid);
		finish = (Button) findViewById(R.id.finish);
		picCount = (TextView) findViewById(R.id.picCount);
		goBack = (TextView) findViewById(R.id.goBack);
		
		Bundle meacsBundle = this.getIntent().getExtras();
		buttonName = meacsBundle.getString("kindName");
		msgKindId = meacsBundle.getString("msgKindId");
		msgType = meacsBundle.getString("msgType");
		
		list = meacsBundle.getStringArrayList("data");
		
		picList = meacsBundle.getStringArrayList("picList");
		
		// picList must be present in the extras, or picList.size() throws NullPointerException
		// before the grid is set up.
		adapter = new ChildAdapter(this, list, mGridView, picCount, picList.size(), msgType);
		mGridView.setAdapter(adapter);
		picCount.setText("最多添加10张照片"
				+ "（" + adapter.count + "/10）");
		
		goBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selected positions are turned back into paths through list, in the order
				// getSelectItems returns them. For example, positions [2, 5] append list.get(2)
				// and then list.get(5) to the end of picList.
				List<Integer> positionList = adapter.getSelectItems();
				result = new ArrayList<String>();
				Iterator<Integer> iter = positionList.iterator();
				while(iter.hasNext()) {
					result.add(list.get(iter.next()));
				}
				
				picList.addAll(result);
				result.clear();
				
				Bundle bundle = new Bundle();
				// The cast holds because getStringArrayList returns an ArrayList.
				bundle.putStringArrayList("picList", (ArrayList<String>) picList);
				bundle.putString("kindName", buttonName);
				bundle.putString("msgKindId", msgKindId);
				bundle.putString("msgType", msgType);
				
				// The result is the launching intent with these extras added, so its original
				// extras travel back as well.
				EditSchoolNoticePicDisplayActivity.this.getIntent().putExtra("addImageFlag", true);
				EditSchoolNoticePicDisplayActivity.this.getIntent().putExtra("bundle", bundle);
				
				setResult(Activity.RESULT_OK, EditSchoolNoticePicDisplayActivity.this.getIntent());
				finish();
			}
		});
	}


	public void onBackPressed() {
		// Back only reports how many items are selected, then closes without setting a result.
		Toast.makeText(this, "选中 " + adapter.getSelectItems().size() + " item", Toast.LENGTH_LONG).show();
		super.onBackPressed();
	}
}
