/*
 * Lists saved login accounts with an avatar, the login name and a marker for the account whose
 * status is "1". The avatar is decoded from external storage plus the stored icon path. If that
 * fails, the icon is downloaded by its relative path, the stored icon is rewritten to the bare
 * file name in the database, and a local copy under the localFile folder or the default avatar is
 * shown meanwhile. The download callback finds the avatar view again through the list view by tag,
 * since the row may have been recycled.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.CirleImageView;
import com.dalletra.roseapp.util.CommonTools;

import java.io.File;
import java.util.List;

public class UserListBaseAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	/**
	 * The caller's list is used directly; changes to it appear after notifyDataSetChanged.
	 */
	private List<LoginUserToken> data = null;
	/**
	 * headUrl and bitmap are scratch fields overwritten by every getView call.
	 */
	private Bitmap headUrl;
	private Bitmap bitmap;
	/**
	 * Used only to find the avatar view by its tag when a download finishes.
	 */
	private SwipeMenuListView userList;
	private ImageOperationHelper imageHelper;

	public UserListBaseAdapter(Context context,
			List<LoginUserToken> loginUserTokenList,SwipeMenuListView userListView) {
		this.context = context;
		data = loginUserTokenList;
		this.userList = userListView;
		mInflater = LayoutInflater.from(context);
		imageHelper = new ImageOperationHelper(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.change_user_list_item,
					null);
			holder.headImg = (CirleImageView) convertView
					.findViewById(R.id.head_img);
			holder.userLoginName = (TextView) convertView
					.findViewById(R.id.user_num);
			holder.userNow = (ImageView) convertView.findViewById(R.id.user_now);
			holder.userLoginName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
			convertView.setTag(holder); // 保存holder
		} else {

			holder = (ViewHolder) convertView.getTag(); // 取出保存的holder
		}
		final LoginUserToken loginUserToken = data.get(position);
		holder.userLoginName.setText(loginUserToken.getLoginName());
		String userIcon = loginUserToken.getUserIcon();
		// 设置头像
		if (CommonTools.isNotEmpty(userIcon)) {
			// 存在 先显示本地文件
			headUrl = BitmapFactory.decodeFile(Environment
					.getExternalStorageDirectory().toString()
					+ loginUserToken.getUserIcon());
			if (headUrl != null) {
				// Every avatar path ends with a 50 by 50 scale before display.
				bitmap = ImageOperationHelper.zoomImg(headUrl, 50, 50);
				
				holder.headImg.setImageBitmap(bitmap);
			} else {
				final String relativeUrl = loginUserToken.getUserIcon();
				// The name is the text after the last "/": "/a/b/c.png" gives "c.png", and a path
				// with no slash is kept whole because lastIndexOf returns -1 and the substring
				// starts at 0.
				final String imageName = relativeUrl.substring(relativeUrl
						.lastIndexOf("/") + 1);
				// The tag lets findViewWithTag locate this row later; if no view carries the tag
				// any more, the callback does nothing.
				holder.headImg.setTag(relativeUrl);
				//在原路径下下载图片
				imageHelper.downloadImageNew(relativeUrl,
						new ImageOperationHelper.OnDownloadImageListener() {
							@Override
							public void downloadImage(String relativePath,
									Bitmap bitmap) {
								ImageView headImage = (ImageView) userList
										.findViewWithTag(relativeUrl);
								if (headImage != null && bitmap != null) {
									headImage
											.setImageBitmap(ImageOperationHelper.zoomImg(bitmap, 50, 50));
								}
							}
						}, true);
				//同时修改数据库中的头像
				final String localLogoUrl = context.getResources().getString(
						R.string.localFile) + File.separator + imageName;
				CustomDatabaseHelper customDatabaseHelper = new CustomDatabaseHelper(context);
				final IDbOperateManager<LoginUserToken> loginUserTokenManager = LoginUserTokenManager
						.getInstance();
				// The in-memory token changes as well, so later binds of this item decode the bare
				// file name instead of the original path.
				loginUserToken.setUserIcon(imageName);
				loginUserTokenManager.setModel(loginUserToken);
				loginUserTokenManager.setDb(customDatabaseHelper
						.getWritableDatabase());
				// The database write runs on the calling thread each time this branch is taken,
				// with a new helper and a writable database.
				loginUserTokenManager.updateHeadPhoto();
				//读取临时图片
				headUrl = BitmapFactory.decodeFile(Environment
						.getExternalStorageDirectory().toString()
						+ localLogoUrl);
				if (headUrl != null) {
					bitmap = ImageOperationHelper.zoomImg(headUrl, 50, 50);
					holder.headImg.setImageBitmap(bitmap);
				} else {
					// localLogoUrl不存在,仍没有对应图像，临时显示用
					headUrl = BitmapFactory.decodeResource(context
							.getResources(), R.drawable.mini_avatar);
					bitmap = ImageOperationHelper.zoomImg(headUrl, 50, 50);
					holder.headImg.setImageBitmap(bitmap);
				}
			}
		} else {
			headUrl = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.mini_avatar);
			bitmap = ImageOperationHelper.zoomImg(headUrl, 50, 50);
			holder.headImg.setImageBitmap(bitmap);
		}
		//设置状态
		if(loginUserToken.getLoginStatus().equals("1")){
			holder.userNow.setVisibility(View.VISIBLE);
			holder.userNow.setImageResource(R.drawable.danxuan);
		}else{
			holder.userNow.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		CirleImageView headImg;
		TextView userLoginName;
		ImageView userNow;
	}

}
