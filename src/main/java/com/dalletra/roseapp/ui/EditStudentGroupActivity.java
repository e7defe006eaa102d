/*
 * Runs the screen for composing a group notice: a title, a body, at most one picture and a set of
 * recipients picked in another activity. A picture comes from the camera or from a picker
 * activity. It is recompressed to a local JPEG, uploaded to an OSS bucket under a random key, and
 * then fetched back as a thumbnail, and that key becomes serverImageUrl. picList, pathBooleanList,
 * pathBooleanList1 and pathList are indexed by picture position and read by the grid adapter, so
 * every add or delete changes them together. The send button checks the fields and starts
 * sendSchoolStyleTask, which posts recipients, title and "content#key" to the server.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.callback.SaveCallback;
import com.aliyun.mbaas.oss.model.AccessControlList;
import com.aliyun.mbaas.oss.model.OSSException;
import com.aliyun.mbaas.oss.model.TokenGenerator;
import com.aliyun.mbaas.oss.storage.OSSBucket;
import com.aliyun.mbaas.oss.storage.OSSFile;
import com.aliyun.mbaas.oss.util.OSSLog;
import com.aliyun.mbaas.oss.util.OSSToolKit;
import com.dalletra.roseapp.adapter.EditNoticeGridBaseAdapter;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.LocalPhotoUtil;
import com.dalletra.roseapp.util.WeakAsyncTask;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 编辑圈子通知界面
 */
public class EditStudentGroupActivity extends AbstractCommonActivity implements OnClickListener,OnItemClickListener,OnItemLongClickListener {


	/**
	 * Given picList, pathBooleanList and pathBooleanList1 in initComponent; each change to those
	 * lists is followed by notifyDataSetChanged.
	 */
	private EditNoticeGridBaseAdapter adapter;


	private List<String> imageLocalUrls;
	private TextView previewNoticeBtn;
	private GridView photoGrid;
	private EditText cameraNoticeTitle;
	private EditText cameraNoticeContent;
	private ImageView cameraBtn;
	private ImageView imageBtn;
	private TextView schoolNoticeReturn;
	private RelativeLayout selectClassLayout;
	private TextView sendnum;
	/**
	 * Gets one new random object name per upload call; entries are only ever appended.
	 */
	private ArrayList<String> picNames =new ArrayList<String>();
	
	/**
	 * Class ids of the chosen recipients joined with "#", sent as the groupIds parameter.
	 */
	private String selectClassIds;
	private String selectClassNames;
	private ArrayList<ClassData> classDatas = new ArrayList<ClassData>();
	private ArrayList<ClassData> classList;
	private ArrayList<ClassData> accepters;
	/**
	 * Blocks re-entry into the send branch of onClick; every exit path of that branch resets it to
	 * false.
	 */
	private boolean manyClickFlag = false;// 表示点击按钮一次还是多次
	private String tipsValue;
	private String contentValue;
	/**
	 * Becomes true only when the count of upload successes equals picList.size(); each activity
	 * result resets it to false.
	 */
	private boolean canClickFlag = false;// 控制按钮是否可以点击
	/**
	 * Local paths of the recompressed pictures; both add paths keep it to one entry.
	 */
	private ArrayList<String> picList = new ArrayList<String>();// 照片集合url
	private String imageLocadUrlStr="";
	private  String imageName="";
	private String buttonName="";//图片分类名称
	private String msgKindId="";//图片分类Id
	private String msgType="";
	/**
	 * Read from the "classId" extra and forwarded to the scope screen and to the list screen
	 * opened after a send.
	 */
	private String groupId;
	private String classId;
	private String oldImageUrl="";
	public OSSBucket preNoticeBucket;

	/**
	 * Per-picture flag: true until that picture's upload succeeds, then set to false at its index.
	 */
	private List<Boolean> pathBooleanList=new ArrayList<Boolean>();
	/**
	 * Per-picture thumbnail bitmap; null until download1 decodes the fetched file.
	 */
	private List<Bitmap> pathBooleanList1=new ArrayList<Bitmap>();
	private List<String> progressList=new ArrayList<String>();
	private String imagepath1;
	/**
	 * Per-picture local thumbnail path; onCreate seeds one "" slot so download1 can remove and
	 * insert at index 0.
	 */
	private List<String> pathList=new ArrayList<String>();
	/**
	 * Upload successes since the last activity result, compared with picList.size() to set
	 * canClickFlag.
	 */
	private int picNum;
	private String prcNameupdown;
	private int prog;
	private ArrayList<String> picList1 = new ArrayList<String>();
	private String imagepath2="";
	private String imagepath3="";
	private ArrayList<ClassData> groupList;
	/**
	 * Object key of the last successful upload, appended to the content after "#" on send;
	 * deletion clears it.
	 */
	private String serverImageUrl="";
	private AlertDialog dialog;

	/**
	 * Reads operation and objectKey from the message bundle and then defers to Handler's default
	 * handling. Its instance serves as the handler that the upload and download callbacks post
	 * adapter refreshes through.
	 */
	@SuppressLint("HandlerLeak")  
	class SucessHandler extends Handler {  
		public void handleMessage(Message msg ){  
			Bundle b  =msg.getData();  
			String operation =  b.getString("operation");  
			String objectKey  =  b.getString("objectKey");  

			super.handleMessage(msg);  
		}  
	}   
	public Handler successHandler=new SucessHandler();  
	
	static {
        // 设置全局默认的鉴权token获取。（所有操作默认从此处获取鉴权字符串）
        OSSClient.setGlobalDefaultTokenGenerator(new TokenGenerator() {
            @Override
            public String generateToken(String httpMethod, String md5, String type, String date, String ossHeaders, String resource) {
                // The string to sign is method, MD5, content type and date, each followed by a
                // newline, then the OSS headers joined directly to the resource path.
                String content = httpMethod + "\n" + md5 + "\n" + type + "\n" + date + "\n" + ossHeaders + resource;
                return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", content);
            }
        });
        // 设置全局默认访问权限为：公共读，私有写。
        OSSClient.setGlobalDefaultACL(AccessControlList.PUBLIC_READ);
    }
	
	/**
	 * Shows no toast itself: it packs operation and resource path into a Bundle and sends it as a
	 * Message to the given handler.
	 */
	private static void makeToast(String operation, String resourcePath,Handler handler) {
		Message msg = new Message();  
		Bundle b = new Bundle();// 存放数据  
		b.putString("operation", operation);  
		b.putString("objectKey", resourcePath);  
		msg.setData(b);  
		handler.sendMessage(msg);
	}

	/**
	 * Configures OSS logging, the application context and the bucket with its own token generator
	 * before the layout is built, because upload() uses preNoticeBucket.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		OSSLog.enableLog(true);
		// 定义application对象。以后的操作，所有的信道创建都是从此对象下发起.
		OSSClient.setApplicationContext(getApplicationContext());
		// 构造bucket操作对象，设置公共读属性和访问域名。
		preNoticeBucket = new OSSBucket("rose-test");
		preNoticeBucket.setBucketACL(AccessControlList.PUBLIC_READ);
		preNoticeBucket.setBucketHostId("oss-cn-beijing.aliyuncs.com");
		// 设置bucket的鉴权新建接口。
		preNoticeBucket.setBucketTokenGen(new TokenGenerator() {
			@Override
			public String generateToken(String httpMethod, String md5,
					String type, String date, String ossHeaders,
					String resource) {
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n"
						+ date + "\n" + ossHeaders + resource;
				return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID",
						"YOUR_ACCESS_KEY_SECRET", content);
			}
		});
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_notice_group);
		// Runs once, giving pathList the single slot that matches the one-picture limit.
		for(int i=0;i<1;i++){
			pathList.add("");
		}
		this.initComponent();
		this.bindingOperation();

		// Requires the launching intent to carry extras; a null extras bundle would throw here.
		classDatas = getIntent().getExtras().getParcelableArrayList("accepterList");
		Bundle bundle2=this.getIntent().getExtras();
		msgType = bundle2.getString("msgType");
		groupId = bundle2.getString("classId");

	}

	@Override
	public void initComponent() {
		// The screen width in pixels is handed to the adapter's constructor.
		DisplayMetrics outMetrics=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);  
		int width = outMetrics.widthPixels; 
		previewNoticeBtn = (TextView)findViewById(R.id.pre_notice);

		photoGrid = (GridView)findViewById(R.id.photoGrid);

		cameraNoticeTitle = (EditText) findViewById(R.id.noticeTips);
		cameraNoticeContent = (EditText) findViewById(R.id.notice_content);
		schoolNoticeReturn = (TextView) findViewById(R.id.editCancle);
		cameraBtn = (ImageView) findViewById(R.id.pic_camere);
		imageBtn = (ImageView) findViewById(R.id.pic_storge);

		adapter = new EditNoticeGridBaseAdapter(this,width);	
		adapter.setData(picList);
		adapter.setData2(pathBooleanList);
		adapter.setData3(pathBooleanList1);

		selectClassLayout = (RelativeLayout)findViewById(R.id.selectClassLayout);
		sendnum = (TextView)findViewById(R.id.sendnum);
		// Starts empty, so the cancel, back and send checks treat the notice as having no
		// recipients until the scope screen returns.
		accepters = new ArrayList<ClassData>();
	}

	@Override
	public void bindingOperation() {
		schoolNoticeReturn.setOnClickListener(this);
		previewNoticeBtn.setOnClickListener(this);
		imageBtn.setOnClickListener(this);
		cameraBtn.setOnClickListener(this);
		photoGrid.setOnItemClickListener(this);
		photoGrid.setOnItemLongClickListener(this);
		photoGrid.setAdapter(adapter);

		selectClassLayout.setOnClickListener(this);

	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		// The scope screen opens only when there is an active network; its result returns under
		// request code 0.
		case R.id.selectClassLayout:
			ConnectivityManager conn=(ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);	
			if(conn.getActiveNetworkInfo()!=null){
				Intent intent=new Intent();
				intent.setClass(this, StudentGroupSendScope.class);
				Bundle bundle=new Bundle();
				String classKind = "zak";
				bundle.putString("str1", classKind);
				bundle.putString("msgType", msgType);
				bundle.putString("groupId", groupId);
				
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);

			}else{
				Toast.makeText(this,this.getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
			}

			break;
		// The camera writes the full image to a new file named from a dash-free UUID, 32 hex
		// characters plus ".jpg". imageName is kept so that case 2 of onActivityResult can find
		// that file.
		case R.id.pic_camere:
			if(picList.size()==1){
				Toast.makeText(this, "最多只能加入1张图片", Toast.LENGTH_SHORT).show();
			}else{
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File dir=new File(Environment.getExternalStorageDirectory()+this.getResources().getString(R.string.qingdoutemp));
					if(!dir.exists()){
						dir.mkdirs();
					}
					imageName=UUID.randomUUID().toString().replaceAll("-", "")+".jpg";
					Intent getImageByCamera=new Intent("android.media.action.IMAGE_CAPTURE");
					File f=new File(dir,imageName);
					Uri u=Uri.fromFile(f);
					getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, u);
					startActivityForResult(getImageByCamera,2);
				} else {
					Toast.makeText(this, this.getResources().getString(R.string.sdCardError), Toast.LENGTH_LONG).show();
				}
			}
			break;

		// The picker returns under request code 3. It receives the last category name, id and
		// msgType, which case 3 overwrites from the bundle it returns.
		case R.id.pic_storge:
			if(picList.size()==1){
				Toast.makeText(this, "最多只能加入1张图片", Toast.LENGTH_SHORT).show();
			}else{
				Intent mIntent=new Intent(this, StylePhotoCategoryActivity.class);
				Bundle bundlePic=new Bundle();
				bundlePic.putString("kindName", buttonName);
				bundlePic.putString("msgKindId", msgKindId);
				bundlePic.putString("msgType", msgType);
				mIntent.putExtras(bundlePic);
				startActivityForResult(mIntent, 3);
			}
			break;

		// Leaves at once only when there are no recipients, no title, no picture and no content;
		// otherwise it asks through returnDialog. onKeyDown applies the same rule to the back key.
		case R.id.editCancle:
			tipsValue = cameraNoticeTitle.getText().toString().trim();
			contentValue = cameraNoticeContent.getText().toString().trim();
			if(accepters.size()==0&&CommonTools.isEmpty(tipsValue)&&picList.size()==0&&CommonTools.isEmpty(contentValue)){
				finish();
			}else{
				returnDialog();
			}
			break;

		case R.id.pre_notice:

			// Checks run in order: title over 30 by CommonTools.length, then no recipients, then
			// picture and content. tipsValue and contentValue are reread from the fields only when
			// recipients exist, and with no recipients the next check stops the send anyway.
			if (!manyClickFlag) {
				manyClickFlag = true;

				// 通知对象长度大于0时，判断标题字数是否超过限定字数
				if (accepters.size() > 0) {
					tipsValue = cameraNoticeTitle.getText().toString().trim();
					contentValue = cameraNoticeContent.getText().toString().trim();
					if (CommonTools.length(tipsValue) > 30) {
						Toast.makeText(this, this.getResources().getString(R.string.textTitle), Toast.LENGTH_SHORT).show();
						manyClickFlag = false;
						break;
					}
				}

				// 通知对象长度等于0时，没有可以发送的对象
				if(accepters.size() == 0) {
					Toast.makeText(this, "通知对象为空，请选择", Toast.LENGTH_SHORT).show();
					manyClickFlag = false;
					break;
				}

				// Four cases. With neither picture nor content, the send is refused. With content
				// only, content over 500 is refused. With a picture, the send waits for
				// canClickFlag. Example: one picture still uploading and content "hi" reach the
				// last branch with canClickFlag false, so the toast shows.
				if (picList.size()==0&&CommonTools.isEmpty(contentValue)) {
					Toast.makeText(this, "通知内容为空，请编辑内容", Toast.LENGTH_SHORT).show();
					manyClickFlag = false;
					break;
				}else if (picList.size()==0) {
					if (CommonTools.isNotEmpty(contentValue)&&CommonTools.length(contentValue) > 500) {
						Toast.makeText(this, this.getResources().getString(R.string.textContent), Toast.LENGTH_SHORT).show();
						manyClickFlag = false;
						break;
					}
				} 
				else if(CommonTools.isEmpty(contentValue)){
					if(picList.size()!=0){
						if(!canClickFlag){
							Toast.makeText(this, "无法发送："+"\n"+"1.图片上传中，请耐心等待……"+"\n"+"2.当前网络不通畅，请检查您的网络设置", Toast.LENGTH_SHORT).show();
							manyClickFlag = false;
							break;
						}
					}	
				}
				else {
					if (CommonTools.isNotEmpty(contentValue)&&picList.size()!=0&&!canClickFlag) {
						Toast.makeText(this, "无法发送："+"\n"+"1.图片上传中，请耐心等待……"+"\n"+"2.当前网络不通畅，请检查您的网络设置", Toast.LENGTH_SHORT).show();
						manyClickFlag = false;
						break;
					}
				}

				// An empty title is replaced by today's date as eight digits in yyyyMMdd form.
				if (CommonTools.isEmpty(tipsValue)) {
					Date nowTime = new Date();
					DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
					tipsValue = dateFormat.format(nowTime)+"";
				}
				ConnectivityManager conn1 =  (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);	
				// The map passed to the task is empty; doInBackground reads the activity's fields
				// directly.
				if(conn1.getActiveNetworkInfo() != null){
					Map<String, String> paramsList = new HashMap<String, String>();
					new sendSchoolStyleTask(this).execute(paramsList);
				}else{
					Toast.makeText(this,this.getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
				}
				// Released right after execute(), so the flag guards only this handler call, not
				// the running task.
				manyClickFlag = false;
			}
			break;

		default:
			break;
		}
	}
	/**
	 * A bottom dialog that cannot be cancelled. The custom layout is set on its window after
	 * show(), so it replaces the default AlertDialog content. Confirm finishes the activity and
	 * the other button only dismisses.
	 */
	private void returnDialog(){
		dialog = new AlertDialog.Builder(this).create();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setCancelable(false);
		dialog.show();
		dialog.getWindow().setContentView(R.layout.dialog_layout);
		TextView dialogText =(TextView) dialog.getWindow().findViewById(R.id.dialog_text);
		dialogText.setText("您编辑的内容未发送，如果退出本内容将丢失，是否退出");
		dialog.getWindow().findViewById(R.id.positive_btn)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		dialog.getWindow().findViewById(R.id.negetive_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	/**
	 * After any request code, including the recipient result, the code at the end resets the
	 * upload state and uploads every picture again.
	 */
	@Override
	protected void onActivityResult( int requestCode,  int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				// Rebuilds the camera file path from imageName, the same folder and name used when
				// the capture intent was started.
				File f=new File(Environment.getExternalStorageDirectory().toString()+getResources().getString(R.string.qingdoutemp)+"/"+imageName);
				String picPath = compressImage(f);
				if(picList.size()+1<=1){
					picList.add(picPath);
					// Runs once per element of picList, which under the one-picture cap is once.
					for (String string : picList) {
						pathBooleanList.add(true);
						pathBooleanList1.add(null);
					}
				}else{
					Toast.makeText(this, "图片过多，最多只能发送1张图片", Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();	
			}
			break;

		case 0:
			// -1 is RESULT_OK. The join example: recipients A with id 1 and B with id 2 give ids
			// "1#2" and names "A,B".
			if (resultCode == -1) {
				groupList = data.getParcelableArrayListExtra("groupList");
				accepters = data.getParcelableArrayListExtra("accepters");
				// 拼接字符
				StringBuffer bufferId = new StringBuffer();
				StringBuffer bufferName = new StringBuffer();
				for (int i = 0; i < accepters.size(); i++) {
					if (i != (accepters.size() - 1)) {
						bufferId.append(accepters.get(i).getClassId());
						bufferName.append(accepters.get(i).getClassName());
						bufferName.append(",");
						bufferId.append("#");
					} else {
						bufferId.append(accepters.get(i).getClassId());
						bufferName.append(accepters.get(i).getClassName());
					}
				}
				selectClassIds = bufferId.toString();
				selectClassNames = bufferName.toString();
				sendnum.setText(selectClassNames);
			}
			break;
		case 3:
			// Proceeds only when the picker set addImageFlag, and accepts the returned paths only
			// if they still fit the one-picture total.
			if ((null != data) && (data.getBooleanExtra("addImageFlag",false))) {
				ArrayList<String> photoPaths = data.getStringArrayListExtra("returnData");
				if (null != photoPaths && !photoPaths.isEmpty() && (photoPaths.size() + picList.size()) <= 1) {
					for (int i = 0; i < photoPaths.size(); i++) {
						File f = new  File(photoPaths.get(i));
						String imageName1 =  photoPaths.get(i).substring(photoPaths.get(i).lastIndexOf("/")+1);
						LocalPhotoUtil.scanPhotos(f.getAbsolutePath(), this);
						FileOutputStream out = null;
						// Each picked photo is recompressed into the local folder under its own
						// file name, scaled by the helper with 800 and 480, rotated by
						// photoSpinMethod and saved as JPEG at quality 95.
						String filePath = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.localFile);
						ImageOperationHelper.createFolder(getResources().getString(R.string.localFile));
						String picPath = filePath + File.separator + imageName1;
						try {
							Bitmap photo = ImageOperationHelper.getCompressBitmapFromFilePathNew(f.getAbsolutePath(), 800, 480);
							photo = LocalPhotoUtil.photoSpinMethod(f.getAbsolutePath(),photo);
							out = new FileOutputStream(new File(picPath));
							photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
							out.flush();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						picList.add(picPath);
						pathBooleanList.add(true);
						pathBooleanList1.add(null);
					}

				} else {
					Toast.makeText(this, "图片过多，最多只能发送1张图片", Toast.LENGTH_SHORT).show();
				}

				adapter.notifyDataSetChanged();

				// When addImageFlag is true, the result must also carry a "bundle" extra, from
				// which the category name, id and msgType are taken.
				Bundle meacsBundle = data.getBundleExtra("bundle");
				buttonName = meacsBundle.getString("kindName");
				msgKindId = meacsBundle.getString("msgKindId");
				msgType = meacsBundle.getString("msgType");
			}
			break;

		default:
			break;
		}		
		// Example: returning from the scope screen with one picture already uploaded sets picNum
		// to 0 and starts a second upload under a new key. Send stays blocked until that upload
		// succeeds.
		picNum = 0;
		canClickFlag = false;
		for(int i=0;i<picList.size();i++){
			upload(picList,i);
		}
	}

	/**
	 * Writes the camera shot to the local folder under imageName, scaled, rotated and saved at
	 * JPEG quality 95. It returns that path whether or not the write succeeded.
	 */
	private String compressImage(File f) {
		LocalPhotoUtil.scanPhotos(f.getAbsolutePath(), this);
		FileOutputStream out = null;
		String filePath = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.localFile);
		File tempFile = new File(filePath);
		if(!tempFile.exists()){
			tempFile.mkdirs();
		}	
		String picPath = filePath + File.separator + imageName;
		try {
			Bitmap photo = ImageOperationHelper.getCompressBitmapFromFilePathNew(f.getAbsolutePath(), 800, 480);
			photo = LocalPhotoUtil.photoSpinMethod(f.getAbsolutePath(),photo);
			out = new FileOutputStream(new File(picPath));
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
			System.out.println(picPath+"+++++++================================================");
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return picPath;
	}

	/**
	 * Short taps on a grid cell do nothing; deletion uses the long press.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Returning true consumes the long press, so no item click follows it.
		showPopupWindow(view, position);
		return true;
	}

	/**
	 * Deleting removes index position from picList and from the three parallel lists. It appends a
	 * true, a null and a "" so the flag lists and pathList keep their lengths. It also lowers
	 * picNum and clears serverImageUrl so the removed picture is not sent.
	 */
	private void showPopupWindow(final View view,final int position){
		final View contentView=LayoutInflater.from(EditStudentGroupActivity.this).inflate(R.layout.popitem, null);
		TextView delete=(TextView) contentView.findViewById(R.id.deleteBtn);
		final PopupWindow popupWindow=new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,true);
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				picList.remove(position);
				picNum--;
				pathBooleanList1.remove(position);
				pathBooleanList1.add(null);

				pathBooleanList.remove(position);
				pathBooleanList.add(true);
				pathList.remove(position);
				pathList.add("");
				serverImageUrl = "";// 删除的图片不再随内容发送
				adapter.notifyDataSetChanged();	
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
				}
			}
		});

		// A background drawable is set so that touches outside the popup can dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(view);
	}

	/**
	 * Here the picList parameter is the object key string, not the list. Both the local file and
	 * the remote URL are that key with "@!96" appended.
	 */
	private void download1(final String picList,final int n) {
		HttpUtils http = new HttpUtils();

		imagepath1 = Environment.getExternalStorageDirectory().toString() + this.getResources().getString(R.string.localFile)+File.separator+picList+"@!96";


		// The thumbnail path and serverImageUrl are recorded before the download starts, so a send
		// made at that point already carries the key.
		pathList.remove(n);
		pathList.add(n, imagepath1);
		serverImageUrl = picList;
		http.download(this.getResources().getString(R.string.imageDownLoadAddress)+picList +"@!96", imagepath1, true,true, new RequestCallBack<File>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
			@SuppressLint("ShowToast")
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				Toast.makeText(getApplication(), "加载图片成功", Toast.LENGTH_SHORT).show();

				// Decodes the same path the download wrote, stores the bitmap at index n and posts
				// the refresh through successHandler. A failed download leaves the slot null.
				Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + EditStudentGroupActivity.this.getResources().getString(R.string.localFile)+File.separator+picList+"@!96");
				pathBooleanList1.remove(n);
				pathBooleanList1.add(n, bitmap);
				adapter.setData3(pathBooleanList1);

				successHandler.post(new Runnable() {  

					@Override  

					public void run() {  
						adapter.notifyDataSetChanged();
					}  

				});  
			}

		});

	}

	/**
	 * The object key is a dashed UUID plus ".jpg", uploaded from the local file with content type
	 * image/jpg.
	 */
	private void upload(final ArrayList<String> picList,final int n){
		final String filePath = picList.get(n);
		final File file = new File(filePath);
		final String uuName =UUID.randomUUID().toString()+".jpg";
		picNames.add(uuName);
		OSSFile ossFile = new OSSFile(preNoticeBucket, uuName);
		ossFile.setUploadFilePath(file.getAbsolutePath(), "image/jpg");
		try {
			ossFile.uploadInBackground(new SaveCallback() {

				@Override
				public void onProgress(String objectKey, int byteCount, int totalSize) {
					// Multiplies before dividing so integer math keeps the percentage: 51200 of
					// 204800 bytes gives 25.
					prog =byteCount*100/totalSize;
					System.out.println("---------------------"+objectKey+"---------------------"+byteCount+"---------------------"+totalSize);   

				}

				@Override
				public void onFailure(String objectKey, OSSException exception) {
				}

				@Override
				public void onSuccess(String objectKey) {
					System.out.println("---------------------"+objectKey);
					// Ignores a success whose picture was deleted or replaced while it uploaded,
					// for example a deletion that left n at or past the list size.
					if (n >= picList.size() || !filePath.equals(picList.get(n))) {
						return;
					}

					// Marks index n as uploaded. The adapter refresh and the thumbnail download
					// are posted through successHandler and run in that order.
					pathBooleanList.remove(n);
					pathBooleanList.add(n, false);
					adapter.setData2(pathBooleanList);
					successHandler.post(new Runnable() {  
						@Override  
						public void run() {  
							adapter.notifyDataSetChanged();
							download1(objectKey,n);
						}  
					});  
					prcNameupdown=objectKey;
					System.out.println("prcNameupdown"+prcNameupdown);
					makeToast("upload", objectKey,successHandler);  
					// Example: with one picture, the first success makes picNum 1, which equals
					// the size of 1, so sending is allowed.
					picNum++;
					System.out.println("picNum==="+picNum);
					System.out.println("picList.size()==="+picList.size());
					if(picNum==picList.size()){
						canClickFlag=true;
					}else{
						canClickFlag=false;
					}
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The back key follows the cancel button's rule and returns true so the system does not also
	 * close the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			tipsValue = cameraNoticeTitle.getText().toString().trim();
			contentValue = cameraNoticeContent.getText().toString().trim();
			if(accepters.size()==0&&CommonTools.isEmpty(tipsValue)&&picList.size()==0&&CommonTools.isEmpty(contentValue)){
				finish();
			}else{
				returnDialog();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 发送圈子通知数据的异步任务
	 */
	private class sendSchoolStyleTask extends
	WeakAsyncTask<Map<String, String>, Integer, String, EditStudentGroupActivity> {
		/**
		 * Runs the send off the UI thread with a progress dialog. It holds the activity through
		 * WeakAsyncTask, which passes it into each callback.
		 */
		private CustomProgressDialog progressTipsDialog = null;

		public sendSchoolStyleTask(EditStudentGroupActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(EditStudentGroupActivity aimActivity) {
			// 弹出进度提示框
			progressTipsDialog = CustomProgressDialog
					.createDialog(aimActivity).setMessage(
							aimActivity.getResources().getString(
									R.string.progressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(
				EditStudentGroupActivity aimActivity, String loginKey) {
			// An empty reply or "error_timeOut" shows the timeout toast. A reply containing
			// "send_error" is parsed as JSON and its message is shown. Any other reply must parse
			// as JSON, or the catch logs it and no dialog appears.
			if (CommonTools.isNotEmpty(loginKey) && !loginKey.equals("error_timeOut")) {
				try {
					if (loginKey.indexOf("send_error") >= 0) {
						JSONObject object = new JSONObject(loginKey);
						Toast.makeText(aimActivity, object.getString("send_error"), Toast.LENGTH_SHORT)
						.show();
					} else {
						JSONObject obj = new JSONObject(loginKey);

						AlertDialog.Builder selectMsgKindDialog = new AlertDialog.Builder(aimActivity);
						selectMsgKindDialog.setTitle("发送成功,点击确认去列表查看");
						selectMsgKindDialog.setCancelable(false);
						selectMsgKindDialog.setPositiveButton("确定",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming opens the group list with CLEAR_TOP, passing msgType
								// and groupId, and an empty title name.
								Intent intent = new Intent(aimActivity,StudentGroupDynamicActivity.class);
								Bundle bundle =new Bundle();
								bundle.putString("msgType", msgType);
								bundle.putString("titleName", "");
								bundle.putString("selectClassId", groupId);
								
								intent.putExtras(bundle);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								aimActivity.startActivity(intent);
							}
						});

						selectMsgKindDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			} else {
				Toast.makeText(
						aimActivity,
						aimActivity.getResources().getString(
								R.string.requestTimeOut), Toast.LENGTH_SHORT)
								.show();
			}
			// 隐藏进度提示框
			progressTipsDialog.dismiss();
			// Cleared after dismissal so a finished task holds no dialog.
			progressTipsDialog = null;
		}

		@Override
		protected String doInBackground(
				EditStudentGroupActivity aimActivity, Map<String, String>... params) {
			// The sender's login name and real name come from the LoginUserToken singleton.
			LoginUserToken aimLoginUserToken = LoginUserToken.getInstance();
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("groupIds",selectClassIds);
			requestParams.put("showTitle", tipsValue);
			// The picture key rides in the content after "#". For example, content "hi" with no
			// picture sends "hi#".
			requestParams.put("showContent", contentValue+"#"+serverImageUrl);
			requestParams.put("sender", aimLoginUserToken.getLoginName());
			requestParams.put("senderName", aimLoginUserToken.getRealName());

			// The endpoint is the remoteAddress resource string followed by the getSendGroupShow
			// resource string.
			String addressURL = aimActivity.getResources().getString(
					R.string.remoteAddress)
					+ aimActivity.getResources()
					.getString(R.string.getSendGroupShow);
			String requestResultStr = RemoteServerTools
					.remoteServerVisited(aimActivity, addressURL, requestParams);
			// An empty reply is turned into "error_timeOut", so onPostExecute has a single timeout
			// marker to test.
			if(!CommonTools.isNotEmpty(requestResultStr)){
				requestResultStr = "error_timeOut";
			}else if(requestResultStr.equals("error_timeOut")){
				requestResultStr = "error_timeOut";
			}
			return requestResultStr;
		}
	}


}
