/*
 * Shows one school notice passed in through the launching intent's extras: a title, a date line
 * with the publisher, and then either a text body, a list of voice recordings or a list of
 * pictures. onCreate splits the stored content at "$" into text and "#"-separated attachment
 * paths. It downloads any missing recordings and writes the updated path list back to the local
 * message record. When the type, send and read status extras are 10005, 1 and 0, it also starts
 * UpdateReadStatusTask, which reports the read to the server and, if the server accepts it, marks
 * the local record read.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.adapter.SchoolNoticeDetailBaseAdapter;
import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.AsyncFileDownLoader;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.DownloadUtil;
import com.dalletra.roseapp.util.WeakAsyncTask;
import com.gardera.android.common.zoomimage.ZoomImageView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolNoticeDetailActivity extends AbstractCommonActivity {

	/**--------------界面基础组件----------------*/
	private Button schoolNoticeDetialReturn = null;
	private TextView schoolNoticeTitle = null;
	private TextView schoolNoticeTime = null;
	private TextView schoolNoticeContent = null;
	private LinearLayout imageLayout = null;
	private LinearLayout reclistLayout = null;
	/**
	 * reclist shows the file names of recordings, and items shows picture paths through the
	 * picture adapter.
	 */
	private ListView reclist = null;
	private ListView items = null;
	/**音频适配器*/
	public SimpleAdapter recordSimpleAdaper = null;
	/**图片适配器*/
	public SimpleAdapter adapter = null;
	/**图片基本适配器*/
	public SchoolNoticeDetailBaseAdapter schoolNoticeDetailBaseAdapter = null;
	/**存放音频消息*/
	public List<Map<String,Object>> recordFiles = new ArrayList<Map<String,Object>>();
	/**存放图片消息*/
	public List<Map<String,Object>> imageList = new ArrayList<Map<String,Object>>();
	/**放置图片路径*/
	public List<String> photoDatas = new ArrayList<String>();
	/**图片文件是否存在*/
	public boolean hasImageFlag = true;
	/**判断图片信息是否改变*/
	public boolean imageBufferFlag = false;
	/**音频文件是否存在*/
	public boolean hasVioceFlag = true;
	/**判断音频信息是否改变*/
	public boolean vioceBufferFlag = false;
	/**
	 * This field is static, so it is shared by all instances and holds the id of the most recently
	 * opened notice. UpdateReadStatusTask copies it when created, so a notice opened before the
	 * request returns does not change which record is marked read.
	 */
	private static String messageId = "";
	/**图片专用变量----------------------Starts----------------------------------------**/
		private final int HEIGHT = 100;
	    private final int WIDTH = 100;
	    private ImageView savePic = null;
	    //缩放图片的LinearLayout
	    private LinearLayout picWatcher;
	    private ZoomImageView imageViewPicture = null;
	    //关闭图片预览按钮
	    private Button closePreviewBtn;
	    /**图片下载专用*/
	    private AsyncFileDownLoader downLoader;
	    private String picUrl;
	    /**
	     * Attachment paths from the part of the content after "$", split at "#". Filled only when
	     * the text part is empty.
	     */
	    private String[] str;
	    /**
	     * Path list for recordings, rebuilt entry by entry so it can replace the stored content
	     * when any recording had to be downloaded.
	     */
	    public StringBuffer relativeBuffer = null;
	/**图片专用变量-----------------------Ends-----------------------------------------**/
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything below reads the view fields assigned in initComponent, so they must already
		// be looked up at this point.
		initActivity(savedInstanceState, R.layout.school_notice_detail);
		
		/***时间拼接****/
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Bundle bundle = this.getIntent().getExtras();
		try {
			// A missing allTime becomes the text "null", which fails to parse, and the catch at
			// the end then skips all the filling below. Text after a valid yyyy-MM-dd prefix is
			// ignored by parse, so the time line shows only the date.
			Date date = format.parse(bundle.getString("allTime")+"");
			schoolNoticeDetialReturn.setText("查看"+bundle.getString("kindName"));
			schoolNoticeTitle.setText(bundle.getString("noticeTitle"));
			schoolNoticeTime.setText(format.format(date)+"  "+bundle.getString("publishMan"));
			String allContent = bundle.getString("allContent");
			String publishKindId = bundle.getString("msgKindId");
			String root = Environment.getExternalStorageDirectory().toString();
			String msgType = bundle.getString("msgType");
			messageId = bundle.getString("messageId");
			String serverMessageId = bundle.getString("serverMessageId");
			String readStatus = bundle.getString("readStatus");
			String sendStatus = bundle.getString("sendStatus");
			if(CommonTools.isNotEmpty(allContent)){
				// Content has the form text$attachments. For example, "Hello$/a/v1.amr#/a/v2.amr"
				// gives content "Hello" and picOrVoice "/a/v1.amr#/a/v2.amr". A non-empty text
				// wins, and the attachments are then not shown.
				String content = allContent.substring(0, allContent.indexOf("$"));
				String picOrVoice = allContent.substring(allContent.indexOf("$")+1);
				if(CommonTools.isNotEmpty(content)){
					imageLayout.setVisibility(View.GONE);
					reclistLayout.setVisibility(View.GONE);
					schoolNoticeContent.setVisibility(View.VISIBLE);
					schoolNoticeContent.setText(content);
				}else if(CommonTools.isNotEmpty(picOrVoice)){
					schoolNoticeContent.setVisibility(View.GONE);
					str = picOrVoice.split("#");
					if(str!=null && str.length > 0){
						String start = str[0];
						// The type comes from the first entry only, taken from its first "." to
						// the end. "/a/v1.amr" gives ".amr", so every entry is listed as a
						// recording; any other suffix lists every entry as a picture.
						String suffix = start.substring(start.indexOf("."));
						if(".amr".equals(suffix)){
							reclistLayout.setVisibility(View.VISIBLE);
							relativeBuffer = new StringBuffer();
							for(int i=0;i<str.length;i++){
								String fullPath = "";
								Map<String,Object> fileInfo = new HashMap<String, Object>();
								// Stored paths are checked relative to external storage. An
								// existing file keeps its stored path. A missing one is fetched
								// from remotePicAddress plus the stored path into the localFile
								// directory (that resource with everything up to its first "/"
								// removed), and its path becomes localFile plus the file name.
								if(new File(root+str[i]).exists()){
									hasVioceFlag = true;
									fileInfo.put("filename", str[i].substring(str[i].lastIndexOf("/")+1));
									fullPath = str[i];
								}else{
									hasVioceFlag = false;
									String relativeUrl = str[i];
									String imageName = relativeUrl.substring(relativeUrl.lastIndexOf("/")+1);
									String mainImagePath = getResources().getString(R.string.localFile).substring(getResources().getString(R.string.localFile).indexOf("/")+1);
									DownloadUtil downLoadUtil = new DownloadUtil();
									downLoadUtil.downLoadImage(mainImagePath, imageName, getResources().getString(R.string.remotePicAddress)+relativeUrl);
									fullPath = getResources().getString(R.string.localFile)+File.separator+imageName;
									fileInfo.put("filename", imageName);
								}
								// hasVioceFlag describes only the current entry. Every entry is
								// collected into relativeBuffer, with "#" between them, and any
								// downloaded entry marks the record for rewriting.
								if(!hasVioceFlag){
									vioceBufferFlag = true;
								}
								relativeBuffer.append(fullPath);
								if(i!=str.length-1){
									relativeBuffer.append("#");
								}
								
								// The row shows only the last path segment, e.g. "v2.amr" for
								// "/a/v2.amr".
								recordFiles.add(fileInfo);
							}
							// Example: with "/a/v1.amr" present and "/a/v2.amr" missing, the
							// buffer is "/a/v1.amr#" followed by localFile and "/v2.amr". The
							// record is rewritten so it points at the download location. If every
							// file exists, the record is left untouched.
							if(vioceBufferFlag){
								MessageDto msgDto = new MessageDto();
								// The leading "$" keeps the stored content in the same
								// "text$attachments" shape that is parsed above, with an empty
								// text part. The local record then lists every entry, with the
								// download paths for the missing ones.
								msgDto.setMsgContent("$"+relativeBuffer.toString());
								msgDto.setMsgId(messageId);
								CustomDatabaseHelper databaseHelper = new CustomDatabaseHelper(this);
								IDbOperateManager<MessageDto> manager = MessageDataManager.getInstance();
								manager.setModel(msgDto);
								manager.setDb(databaseHelper.getWritableDatabase());
								((MessageDataManager) manager).updateMessage();
								vioceBufferFlag = false;
							}
							recordSimpleAdaper = new SimpleAdapter(this, recordFiles,R.layout.record_files_data, new String[]{"filename"}, new int[]{R.id.filename});
							reclist.setAdapter(recordSimpleAdaper);
							
						}else{
							imageLayout.setVisibility(View.VISIBLE);
							for(int i=0;i<str.length;i++){
								// Every entry goes to the picture adapter, together with the
								// preview views and the list looked up in initComponent.
								photoDatas.add(str[i]);
							}
							schoolNoticeDetailBaseAdapter = new SchoolNoticeDetailBaseAdapter(photoDatas,this,savePic,imageViewPicture,picWatcher,items);
							items.setAdapter(schoolNoticeDetailBaseAdapter);
						}
					}
				}else{
					// Both parts are empty (the content is just "$"), so only the title and the
					// time line stay visible.
					imageLayout.setVisibility(View.GONE);
					reclistLayout.setVisibility(View.GONE);
					schoolNoticeContent.setVisibility(View.GONE);
				}
			}
			//更新已读的状态
			if("10005".equals(msgType) && "1".equals(sendStatus) && "0".equals(readStatus)){
				// This does not depend on the content, so it also runs for an empty notice. The
				// server is addressed by serverMessageId, while the local update uses the local
				// messageId that the task captures.
				Map<String, String> paraMap = new HashMap<String, String>();
				paraMap.put("schoolCode", LoginUserToken.getInstance().getSchoolCode());
				paraMap.put("messageId",serverMessageId);
				paraMap.put("loginName",LoginUserToken.getInstance().getLoginName());
				new UpdateReadStatusTask(this).execute(paraMap);
			}
		} catch (ParseException e) {
			// A parse failure skips the whole body, including the read-status report.
			e.printStackTrace();
		}
		
	}
	/**
	 * 更新本地消息的为已读
	 */
	private static class UpdateReadStatusTask extends WeakAsyncTask<Map<String, String>, Integer, String, SchoolNoticeDetailActivity>{

		/**
		 * Initialised when the task is constructed, on the UI thread, right after onCreate has set
		 * the static field.
		 */
		private final String msgId = messageId;

		public UpdateReadStatusTask(SchoolNoticeDetailActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(SchoolNoticeDetailActivity t) {
		}

		@Override
		protected String doInBackground(SchoolNoticeDetailActivity t,Map<String, String>... params) {
			// The endpoint is the remoteAddress resource followed by updateReadStatusAction, and
			// the request parameters are the single map passed to execute.
			String url = t.getResources().getString(R.string.remoteAddress)+t.getResources().getString(R.string.updateReadStatusAction);
			/**1-读取远程服务返回的结果**/
			String result =  RemoteServerTools.remoteServerVisited(t,url,params[0]);
			
			// An empty reply becomes null, so onPostExecute's isNotEmpty check skips all local
			// changes.
			if(!CommonTools.isNotEmpty(result)){
				result = null;
			}
			return result;
		}
		@Override
		protected void onPostExecute(SchoolNoticeDetailActivity t,String result) {
			if(CommonTools.isNotEmpty(result)){
				try{
					JSONObject obj = new JSONObject(result);
					// getString throws JSONException when "result" is absent; that is caught below
					// and leaves the record unread. Any value other than "0", e.g. "1", counts as
					// accepted.
					String status = obj.getString("result");
					/**2-判断,如果服务端已经接受到已读这个消息的请求,那么更新本地库的这条记录的已读消息-**/
					if(!("0".equals(status))){
						//服务端成功接收到已读信息,更新本地这条记录为已读-
						if(CommonTools.isNotEmpty(msgId)){
							//更新本地消息状态
							CustomDatabaseHelper databaseHelper = new CustomDatabaseHelper(t);
							MessageDto messageDto = new MessageDto();
							IDbOperateManager<MessageDto> messageDataManager = MessageDataManager.getInstance();
							messageDto.setMsgId(msgId);
							messageDto.setReadStatus("1");
							messageDataManager.setModel(messageDto);
							SQLiteDatabase db = databaseHelper.getWritableDatabase();
							messageDataManager.setDb(db);
							// The model carries only the id and read status "1". updateHeadPhoto
							// is called with that model and a writable database.
							messageDataManager.updateHeadPhoto();
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void bindingOperation() {
		schoolNoticeDetialReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// INVISIBLE hides the preview but keeps its space in the layout. Clearing the bitmap drops
		// the view's reference to the picture it was showing.
		closePreviewBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//关闭以后,同时也应该释放内存中的图片
				picWatcher.setVisibility(View.INVISIBLE);
				imageViewPicture.setImageBitmap(null);
			}
		});
	}

	@Override
	public void initComponent() {
		schoolNoticeDetialReturn = (Button)this.findViewById(R.id.schoolNoticeDetialReturn);
		schoolNoticeTitle = (TextView)this.findViewById(R.id.schoolNoticeTitle);
		schoolNoticeTime = (TextView)this.findViewById(R.id.schoolNoticeTime);
		schoolNoticeContent = (TextView)this.findViewById(R.id.schoolNoticeContent);
		imageLayout = (LinearLayout)this.findViewById(R.id.imageLayout);
		reclistLayout = (LinearLayout)this.findViewById(R.id.reclistLayout);
		reclist = (ListView)this.findViewById(R.id.reclist);
		items = (ListView) this.findViewById(R.id.items);
		// savePic, picWatcher and imageViewPicture are not used directly in this class; onCreate
		// hands them to the picture adapter.
		savePic = (ImageView) this.findViewById(R.id.savePic);
		picWatcher = (LinearLayout) this.findViewById(R.id.picWatcher);
		imageViewPicture = (ZoomImageView) this.findViewById(R.id.imageViewPicture);
		closePreviewBtn  = (Button) this.findViewById(R.id.closePreviewBtn);
		 downLoader = new AsyncFileDownLoader(this);
	}

}
