/*
 * Shows the replies to one notice, each with the replier's avatar, name, time and content. Callers
 * fill the list through setAddNoticeData and setReplyData. Tapping a row opens ReplyNoticeActivity
 * with the notice's message id, its sender and the tapped reply's names. Avatars come from a local
 * cache when the file exists and otherwise from the remote picture address.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ReplyNoticeDto;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.ReplyNoticeActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.MyImageLoader;

import java.io.File;
import java.util.ArrayList;

public class ReplyNoticeAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	/**
	 * The only list the adapter reads; both setters change it in place.
	 */
	private ArrayList<ReplyNoticeDto> data = new ArrayList<ReplyNoticeDto>();
	private ArrayList<ReplyNoticeDto> addNoticeList = new ArrayList<ReplyNoticeDto>();
	private ArrayList<ReplyNoticeDto> replyList = new ArrayList<ReplyNoticeDto>();
	private ImageOperationHelper operationHelper;
	private String senderId;
	private String messageId;
	public ReplyNoticeAdapter(Context context,String messageId,String senderId) {
		this.context = context;
		this.messageId =messageId;
		this.senderId = senderId;
		this.inflater = LayoutInflater.from(context);
		this.operationHelper =  new ImageOperationHelper(context);
	}

	/**
	 * Inserts the given items before all current ones, keeping their order: with data [c] and
	 * input [a, b], data becomes [a, b, c]. Neither setter calls notifyDataSetChanged, so the
	 * caller has to.
	 */
	public void setAddNoticeData(ArrayList<ReplyNoticeDto> addNoticeList) {
		data.addAll(0, addNoticeList);
	}

	/**
	 * Appends after the current items.
	 */
	public void setReplyData(ArrayList<ReplyNoticeDto> replyList) {
		data.addAll(replyList);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ReplyNoticeDto replyNoticeDto = data.get(position);
		ViewHolder holder ;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.replay_list_item, null);
			holder = new ViewHolder();
			holder.replyContent  = (TextView)convertView.findViewById(R.id.replyContent);
			holder.replyerHead = (ImageView)convertView.findViewById(R.id.replyerHead);
			holder.replyerName = (TextView)convertView.findViewById(R.id.replyerName);
			holder.replyTime = (TextView)convertView.findViewById(R.id.replyTime);
			holder.replyerLayout = (RelativeLayout)convertView.findViewById(R.id.replyerLayout);
			// The name uses two sizes above the base, the time two below, and the content the base
			// size itself.
			int contentMsgSize=Constant.GET_BASE_SIZE_NUMBER;
			holder.replyerName.setTextSize(contentMsgSize+2);
			holder.replyTime.setTextSize(contentMsgSize-2);
			holder.replyContent.setTextSize(contentMsgSize);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.replyerName.setText(replyNoticeDto.getUserName());
		holder.replyTime.setText(replyNoticeDto.getReplyDate());
		//回复人头像
		String headPath = replyNoticeDto.getHeadphotoPath();
		// A new listener is set on each bind, so a recycled view opens the reply for its current
		// position.
		holder.replyerLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Looked up again on tap, so it uses whatever item sits at this position at that
				// moment.
				ReplyNoticeDto replyNoticeDto = data.get(position);
				Intent intent = new Intent(context, ReplyNoticeActivity.class);
				intent.putExtra("senderId", senderId);
				intent.putExtra("senderName", replyNoticeDto.getSendName());
				intent.putExtra("messageId", messageId);
				intent.putExtra("replyerName", replyNoticeDto.getUserName());
				intent.putExtra("replyPeople", replyNoticeDto.getReplyPeople());
				intent.putExtra("replyToName", replyNoticeDto.getReplyToName());
				context.startActivity(intent);
			}
		});
		// Content whose sender id is "1" is shown as plain text. Any other content goes through
		// Html.fromHtml, so HTML tags in the reply are rendered; the leading font tag is empty and
		// adds no visible text.
		if("1".equals(replyNoticeDto.getSenderId())){
			holder.replyContent.setText(replyNoticeDto.getReplyContent());
		}else{
			//回复内容
			String htmlFile="<font color='#079a3e'></font>";
			htmlFile = htmlFile+replyNoticeDto.getReplyContent();
			holder.replyContent.setText(Html.fromHtml(htmlFile));
		}

		// A blank path or the literal text "null" falls back to the default avatar.
		if(!CommonTools.isEmpty(headPath) && !headPath.equals("null")){
			//本地头像路径
			String headPathName1 = headPath.substring(headPath.lastIndexOf("/")+1);
			String localHeadPath=Environment.getExternalStorageDirectory().toString()
					+context.getResources().getString(R.string.localFile) + "/" + headPathName1;
			String localDirs = Environment.getExternalStorageDirectory().toString()
					+context.getResources().getString(R.string.localFile);
			File file = new File(localHeadPath);
			File fileDirs = new File(localDirs); 
			if (!fileDirs.exists()){  
				fileDirs.mkdirs();//再次判断文件夹是否创建
			}  
			if(file.exists()){
				holder.replyerHead.setImageBitmap(BitmapFactory.decodeFile(localHeadPath));  
			}else{
				String headPathName = headPath.substring(headPath.lastIndexOf("/")+1);
				String headServerPath = context.getResources().getString(R.string.remoteCSPicAddress) + headPathName;
				// On a cache miss the helper download starts with a listener that does nothing;
				// MyImageLoader fills the view itself from the remote address.
				operationHelper.downloadImageNew(headPathName, new ImageOperationHelper.OnDownloadImageListener() {
					@Override
					public void downloadImage(String relativePath, Bitmap bitmap) {
					}
				}, true);
				MyImageLoader.loadHeadImg(headServerPath,holder.replyerHead);
			}
		}else{
			holder.replyerHead.setImageDrawable(context.getResources().getDrawable(R.drawable.mini_avatar));
		}
		return convertView;
	}
	
	class ViewHolder{
		/**回复人头像*/
		ImageView replyerHead;
		/**回复人名字*/
		TextView replyerName;
		/**回复时间*/
		TextView replyTime;
		/**回复内容*/
		TextView replyContent;
		/**头像点击*/
		RelativeLayout replyerLayout;
	}

}
