/*
 * Shows a grid of images named by the strings in data. Each cell's height is set from the width
 * passed to the constructor. A cell loads the named file from the local external-storage folder
 * when it exists. Otherwise it requests a download of the name with "@!96" appended and meanwhile
 * loads the full image from the server address.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.MyImageLoader;

import java.io.File;
import java.util.List;

public class NoticeDetailBaseAdapter extends BaseAdapter {
	private Context context;
	private List<String> data;
	private LayoutInflater mInflater;
	private int width;
	private ImageOperationHelper operationHelper;

	public NoticeDetailBaseAdapter(Context context, List<String> data, int width) {
		this.context = context;
		this.data = data;
		this.width = width;
		this.mInflater = LayoutInflater.from(context);
		operationHelper = new ImageOperationHelper(context);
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
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_notice_grid_item, null);
			holder.iamge = (ImageView) convertView.findViewById(R.id.grid_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		String imageName = data.get(position);
		// Integer arithmetic gives 2/9 of the width, so a width of 1080 gives 240 px. It is set
		// before loading so the image fits the cell.
		holder.iamge.getLayoutParams().height = 2 * width / 9;
		String path = Environment.getExternalStorageDirectory().toString() + context.getResources().getString(R.string.localFile) + File.separator
				+ imageName;
		File file = new File(path);

		if (file.exists()) {

			MyImageLoader.loadImage("file://" + path, holder.iamge);
		} else {
			// The download callback does nothing. The cell's image comes from the MyImageLoader
			// call on the unsuffixed server address.
			operationHelper.downloadImageNew1(context.getResources().getString(R.string.imageDownLoadAddress) + imageName + "@!96",
					new ImageOperationHelper.OnDownloadImageListener() {
						@Override
						public void downloadImage(String relativePath, Bitmap bt) {
						}
					}, true);
			MyImageLoader.loadImage(
					context.getResources().getString(R.string.imageDownLoadAddress) + imageName,
					holder.iamge);
		}

		return convertView;
	}

	class ViewHolder {
		ImageView iamge;
	}

}
