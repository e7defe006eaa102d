package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows one page of at most APP_PAGE_SIZE entries from the given list.
 */
public class AppAdapter extends BaseAdapter {
	
	private Context mContext;

	private List<Map<String,String>> mList; 
	
	public final static int APP_PAGE_SIZE = 12;
	
	private PackageManager pm;

	public AppAdapter(Context context, List<Map<String,String>> list, int page) {
		this.mContext = context;
		pm = mContext.getPackageManager();
		mList = new ArrayList<Map<String,String>>();
		// Copies items from page * 12 up to 12 entries; page 2 of 30 items gives indexes 24 to 29,
		// and a page past the end gives an empty adapter.
		for (int i = page * APP_PAGE_SIZE, end = i + APP_PAGE_SIZE; i < list.size() && i < end; i++) {
			mList.add(list.get(i));
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppItem appItem;
		Map<String, String> infoList = mList.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.app_item, null);
			appItem = new AppItem();
			appItem.mAppIcon = (ImageView) convertView.findViewById(R.id.imgdetail);
			appItem.mAppName = (TextView) convertView.findViewById(R.id.tuaninfo);
			appItem.typeId = (TextView) convertView.findViewById(R.id.msgTypeId);
			appItem.msgKindId = (TextView) convertView.findViewById(R.id.msgKindId);
			appItem.newMsgNum=(TextView) convertView.findViewById(R.id.newMsgNum);
			appItem.newMsg=(ImageView) convertView.findViewById(R.id.newMsg);
			convertView.setTag(appItem);
		} else {
			appItem = (AppItem) convertView.getTag();
		}
		// picUrl is appended directly to the external storage path, so it must start with a
		// separator.
		String urlString = Environment .getExternalStorageDirectory().toString()+infoList.get("picUrl");
		Bitmap bt = BitmapFactory.decodeFile(urlString);
		// When decoding fails, a recycled row keeps the previous row's icon.
		if(bt!=null){
			appItem.mAppIcon.setImageBitmap(bt);
		}
		// Each of these keys must be present, or toString throws a NullPointerException.
		appItem.mAppName.setText(infoList.get("kindName").toString());
		appItem.typeId.setText(infoList.get("kindLevel").toString());
		appItem.msgKindId.setText(infoList.get("msgKind").toString());
		appItem.newMsgNum.setText(infoList.get("newMsgCount").toString());
		// Only counts "0" and "1" change the badge; any other count leaves the visibility a
		// recycled row already had.
		if("0".equals(infoList.get("newMsgCount").toString())){
			appItem.newMsg.setVisibility(View.INVISIBLE);
		}else if("1".equals(infoList.get("newMsgCount").toString())){
			appItem.newMsg.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Holds the row's views so recycled rows skip findViewById.
	 */
	class AppItem {
		ImageView mAppIcon;
		TextView mAppName;
		TextView typeId;
		TextView msgKindId;
		TextView newMsgNum;
		ImageView newMsg;
	}
}
