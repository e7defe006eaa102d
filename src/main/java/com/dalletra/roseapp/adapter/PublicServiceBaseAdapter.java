/*
 * Lists public service entries, each with a title and, for three known categories, a fixed icon.
 * Rows are recycled through a holder stored as each row view's tag.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.PopTopPublicDto;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;

import java.util.List;

public class PublicServiceBaseAdapter extends BaseAdapter {
	private List<PopTopPublicDto> list;
	private Context context;
	private LayoutInflater mInflater ; 
	private ImageOperationHelper operationHelper;
    /**
     * Reassigned on every getView call, so it holds only the holder of the row bound most
     * recently.
     */
    private  ViewHolder viewHolder =null;
	public PublicServiceBaseAdapter(Context context, List<PopTopPublicDto> list) {
		this.context = context;
		this.list = list;
		this.operationHelper = new ImageOperationHelper(context);
		this.mInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return  this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.public_server_data_list, null);
			viewHolder = new ViewHolder();
			viewHolder.pubtitlepic = (ImageView) convertView.findViewById(R.id.pubtitlepic);
			viewHolder.pubtitletext = (TextView) convertView.findViewById(R.id.pubtitletext);
			viewHolder.pubtitletext.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.pubtitletext.setText(list.get(position).getTitle());
		// Category text is matched exactly. Any other category sets no icon here, so the image
		// view keeps whatever the layout or its previous row gave it.
		if("学生卡".equals(list.get(position).getCategory())){
			//显示图片
			viewHolder.pubtitlepic.setImageDrawable(context.getResources().getDrawable(R.drawable.card));
		}else if("社会大课堂".equals(list.get(position).getCategory())){
			viewHolder.pubtitlepic.setImageDrawable(context.getResources().getDrawable(R.drawable.social_class));
		}else if("课标".equals(list.get(position).getCategory())){
			viewHolder.pubtitlepic.setImageDrawable(context.getResources().getDrawable(R.drawable.class_std));
		}
		return convertView;
	}
	static class ViewHolder {
		/** 基本图文消息 */
		TextView pubtitletext = null;
		ImageView pubtitlepic = null;
	}
}
