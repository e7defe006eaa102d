/*
 * Binds a list of notice rows, each a map of strings, into list item views. getView reads the row
 * map and several SharedPreferences files to choose which indicators to show. Those files are
 * keyed by messageId plus login name, by allTime, by allTime plus "new", and by a per-login
 * settings name. For the current user's own local notices it plays a one-shot waiting or failure
 * animation, loads the sender's head image from local storage or the network, and builds a preview
 * from the title and the first separator-delimited piece of the content. Each row view keeps one
 * OnClick listener for its delete button, and every bind re-points it at the current position.
 * Confirming its dialog removes the row, updates the message in the database and sends a
 * broadcast.
 */
package com.dalletra.roseapp.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.MyImageLoader;
import com.dalletra.roseapp.util.SharedPreferencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NoticeAdapter extends BaseAdapter {
    /**
     * Singleton fetched once in the constructor. Its login name is part of several preference file
     * names and is compared with each row's senderId.
     */
    private LoginUserToken loginUserToken;

    private Context context;
    /**
     * Row maps indexed by list position. setData replaces the list by reference and getData
     * returns that same list, so outside changes show only after notifyDataSetChanged.
     */
    private List<Map<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private List<Boolean> data1 = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Holds only the most recently opened confirmation dialog, so the inner button listeners can
     * dismiss it.
     */
    private AlertDialog dialog;
    private SharedPreferencesUtils sharedPreferences;
    private ImageOperationHelper operationHelper;
    private Boolean data2;
    /**
     * Reassigned on every bind of an own pending or sent row. Each row keeps its own animation
     * through setBackgroundDrawable, not through this field.
     */
    private AnimationDrawable witeNotice = null;

    public NoticeAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        loginUserToken = LoginUserToken.getInstance();
        operationHelper = new ImageOperationHelper(context);
    }


    public void setData1(List<Boolean> data) {
        this.data1 = data;
    }

    public void setData2(Boolean data) {
        this.data2 = data;
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }


    /**
     * Inserting at index 0 puts the newest notice first and shifts every existing row down by one.
     * That is why getView re-sets each listener's position.
     */
    public void addData(Map<String, String> map) {

        data.add(0, map);
        notifyDataSetChanged();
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
        ViewHolder holder = null;
        OnClick listener = null;
        // A new row view gets a holder under the default tag and an OnClick listener under a tag
        // keyed by the delete button's id. A recycled view gets both back, so each view has
        // exactly one listener.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.copy_of_class_style_data_list, null);
            holder = new ViewHolder();
            holder.userName = (TextView) convertView.findViewById(R.id.userNameText);
            holder.noticeContent = (TextView) convertView.findViewById(R.id.noticeContent);
            holder.sendTime = (TextView) convertView.findViewById(R.id.sendTimeText);
            holder.shortMsgText = (ImageView) convertView.findViewById(R.id.shortMsgText);
            holder.leaveMessage = (ImageView) convertView.findViewById(R.id.leaveMessage);
            holder.deleteBtn = (Button) convertView.findViewById(R.id.deleteButton);
            listener = new OnClick();
            holder.deleteBtn.setOnClickListener(listener);
            holder.headImg = (ImageView) convertView.findViewById(R.id.headRelativeLayoutId);
            convertView.setTag(holder.deleteBtn.getId(), listener);
            holder.noticeRed = (ImageView) convertView.findViewById(R.id.redNoticeItem);
            holder.notsendct = (ImageView) convertView.findViewById(R.id.notsendct);
            // Sizes are relative to the base constant. With a base of 14, the name and content are
            // 16 and the time is 12.
            holder.userName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 2);
            holder.deleteBtn.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
            holder.sendTime.setTextSize(Constant.GET_BASE_SIZE_NUMBER - 2);
            holder.noticeContent.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            listener = (OnClick) convertView.getTag(holder.deleteBtn.getId());
            if (holder.adapter != null) {
                holder.adapter.clearPath();
            }
        }
        Map<String, String> dataInfo = data.get(position);
        // Only a readStatus of "0" shows the red dot. Any other value, or a missing key, hides it.
        if ("0".equals(dataInfo.get("readStatus"))) {
            holder.noticeRed.setVisibility(View.VISIBLE);
        } else {
            holder.noticeRed.setVisibility(View.GONE);
        }
        // Per-message file named messageId plus login name. A missing "noticeNored" reads as "",
        // which hides the leave-message icon.
        SharedPreferences mySharedPreferences2 = context.getSharedPreferences(dataInfo.get("messageId") + loginUserToken.getLoginName(), android.content.Context.MODE_PRIVATE);
        String noticeNored = mySharedPreferences2.getString("noticeNored", "");
        if ("0".equals(noticeNored)) {
            holder.leaveMessage.setVisibility(View.VISIBLE);
        } else {
            holder.leaveMessage.setVisibility(View.GONE);
        }
        // Must run on every bind, or a recycled view's delete button would act on the row it
        // showed before.
        listener.setPosition(position);
        holder.deleteBtn.setVisibility(View.VISIBLE);
        holder.userName.setText(dataInfo.get("userNameText"));
        holder.sendTime.setText(dataInfo.get("allTime"));
        String headPath = dataInfo.get("senderHeadpath");
        // The files keyed by allTime and allTime plus "new" record with "fornumber" = "1" that the
        // not-sent or sent animation has already played once for that send time.
        SharedPreferences mySharedPreferences = context.getSharedPreferences(dataInfo.get("allTime"), android.content.Context.MODE_PRIVATE);
        String fornumber = mySharedPreferences.getString("fornumber", "");
        SharedPreferences mySharedPreferencesnew = context.getSharedPreferences(dataInfo.get("allTime") + "new", android.content.Context.MODE_PRIVATE);
        String fornumbernew = mySharedPreferencesnew.getString("fornumber", "");
        if ("1".equals(dataInfo.get("isSendWithSms"))) {
            holder.shortMsgText.setVisibility(View.VISIBLE);
        } else {
            holder.shortMsgText.setVisibility(View.GONE);

        }

        // senderId must be present in every row, since equals is called on it directly.
        if (dataInfo.get("senderId").equals(loginUserToken.getLoginName())) {


            //判断状态
            if ("notsend".equals(dataInfo.get("messageId"))) {
                holder.notsendct.setVisibility(View.VISIBLE);
                witeNotice = new AnimationDrawable();
                // On the first bind, the flag is committed before the frames are built, so later
                // binds take the else branch. The animation is 3 cycles of 7 wait frames plus the
                // fail frame: 22 frames at 250 ms, about 5.5 s. Later binds show only the fail
                // frame.
                if (!"1".equals(fornumber)) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(dataInfo.get("allTime"), android.content.Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("fornumber", "1");
                    editor.commit();


                    for (int i = 0; i < 3; i++) {
                        witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_01), 250);
                        witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_02), 250);
                        witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_03), 250);
                        witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_04), 250);
                        witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_03), 250);
                        witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_02), 250);
                        witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_01), 250);
                    }
                    witeNotice.addFrame(context.getResources().getDrawable(R.drawable.fail), 250);
                } else {
                    witeNotice.addFrame(context.getResources().getDrawable(R.drawable.fail), 0);
                }
                // One-shot playback stops on the last frame, so a not-sent row ends showing the
                // fail image.
                witeNotice.setOneShot(true);
                holder.notsendct.setBackgroundDrawable(witeNotice);
                witeNotice.start();
            } else if ("send".equals(dataInfo.get("messageId"))) {
                holder.notsendct.setVisibility(View.VISIBLE);
                witeNotice = new AnimationDrawable();
                // A sent row plays one 7-frame cycle (1.75 s) on its first bind, then ends on
                // wait_01. Every later bind hides the indicator.
                if ("1".equals(fornumbernew)) {
                    holder.notsendct.setVisibility(View.GONE);
                } else {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(dataInfo.get("allTime") + "new", android.content.Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("fornumber", "1");
                    editor.commit();
                    witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_01), 250);
                    witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_02), 250);
                    witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_03), 250);
                    witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_04), 250);
                    witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_03), 250);
                    witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_02), 250);
                    witeNotice.addFrame(context.getResources().getDrawable(R.drawable.wait_01), 250);
                }
                witeNotice.setOneShot(true);
                holder.notsendct.setBackgroundDrawable(witeNotice);
                witeNotice.start();
            } else {
                holder.notsendct.setVisibility(View.GONE);
            }

        } else {
            holder.notsendct.setVisibility(View.GONE);
        }

        // The literal text "null" is treated the same as an empty path.
        if (!CommonTools.isEmpty(headPath) && !headPath.equals("null")) {
            // The local name is the text after the last '/', so "a/b/c.jpg" gives "c.jpg". The
            // cached file is that name with "@!64" appended, inside the external-storage folder
            // named by R.string.localFile.
            String headPathName1 = headPath.substring(headPath.lastIndexOf("/") + 1);
            // 查看本地有没有小头像
            String localHeadPath = android.os.Environment.getExternalStorageDirectory().toString() + context.getResources().getString(R.string.localFile) + "/" + headPathName1 + "@!64";
            String localDirs = android.os.Environment.getExternalStorageDirectory().toString() + context.getResources().getString(R.string.localFile);
            File file = new File(localHeadPath);
            File file1 = new File(localDirs);
            // Creates the local folder if it is missing.
            if (!file1.exists()) {
                file1.mkdirs();
            }
            if (file.exists()) {
                Bitmap bt = BitmapFactory.decodeFile(localHeadPath);
                holder.headImg.setImageBitmap(bt);

            } else {
                String headPathName = headPath.substring(headPath.lastIndexOf("/") + 1);
                String headServerPath = context.getResources().getString(R.string.imageDownLoadAddress) + headPathName;
                // Requests the suffixed file with a callback that does nothing. The row's image
                // meanwhile comes from the MyImageLoader call on the unsuffixed server address.
                operationHelper.downloadImageNew(headPathName + "@!64", new ImageOperationHelper.OnDownloadImageListener() {
                    @Override
                    public void downloadImage(String relativePath, Bitmap bt) {
                    }
                }, true);
                MyImageLoader.loadHeadImg(headServerPath, holder.headImg);
            }
        } else {
            // Rows without a usable head path show the default avatar.
            holder.headImg.setImageDrawable(context.getResources().getDrawable(R.drawable.mini_avatar));
        }


        String allContent = dataInfo.get("allContent");
        String noticeContent = "";
        // The per-login flag "isNewSeparators" chooses the separator. When it is "1", every '$'
        // becomes '┇'; otherwise every '┇' becomes '$'. The preview is the text before the first
        // separator, so "Hello$x.jpg" gives "Hello".
        SharedPreferences sharedPreferences = context.getSharedPreferences("schoolIdserviceIp" + LoginUserToken.getInstance().getLoginName(), android.content.Context.MODE_PRIVATE);
        String isNewSeparators = sharedPreferences.getString("isNewSeparators", "");
        if ("1".equals(isNewSeparators)) {
            allContent = allContent.replace("$", "┇");
            String[] splitAllContent = null;
            splitAllContent = allContent.split("[┇]");
            try {
                if ("notsend".equals(dataInfo.get("messageId"))) {
                    // Content that is only the separator splits into an empty array, because split
                    // drops trailing empty strings. Unsent rows show the image placeholder text
                    // instead. Sent rows reach the catch, and the preview stays "".
                    if (allContent.equals("┇")) {
                        noticeContent = "图片……";
                    } else {
                        noticeContent = splitAllContent[0];
                    }
                } else {
                    noticeContent = splitAllContent[0];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            allContent = allContent.replace("┇", "$");
            String[] splitAllContent = null;
            splitAllContent = allContent.split("[$]");
            try {
                if ("notsend".equals(dataInfo.get("messageId"))) {
                    if (allContent.equals("$")) {
                        noticeContent = "图片……";
                    } else {
                        noticeContent = splitAllContent[0];
                    }
                } else {
                    noticeContent = splitAllContent[0];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The title goes inside 【】 and the preview follows it.
        holder.noticeContent.setText("【" + dataInfo.get("noticeTitle") + "】" + noticeContent);


        return convertView;
    }

    /**
     * One per row view. getView keeps position current, and both dialog buttons read it when
     * clicked.
     */
    class OnClick implements View.OnClickListener {
        int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Map<String, String> dataInfo = null;
            try {
                dataInfo = data.get(position);
            } catch (Exception e) {

            }
            final String messageId = dataInfo.get("messageId");
            final String msgowner = loginUserToken.getLoginName();
            // The dialog sits at the bottom of the screen and cannot be cancelled, so only its two
            // buttons close it. Its custom layout is installed after show().
            dialog = new AlertDialog.Builder(context).create();
            dialog.getWindow().setGravity(Gravity.BOTTOM);// 设置位置
            dialog.setCancelable(false);
            dialog.show();
            dialog.getWindow().setContentView(R.layout.dialog_dt_layout);
            TextView dialogText = (TextView) dialog.getWindow().findViewById(R.id.dialog_text);
            // Warns that after clearing, no replies to this notice will be received.
            dialogText.setText("清除将无法收到该通知的留言！");
            dialogText.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
            dialog.getWindow().findViewById(R.id.positive_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Confirming removes the row at the listener's position as read now. It then
                    // rewrites the stored message's login name for messageId, saves a preference
                    // keyed by the current login name, broadcasts "cancleNoticeRed" and refreshes
                    // the list.
                    data.remove(position);
                    CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(context);
                    IDbOperateManager<MessageDto> messageDataManager = MessageDataManager.getInstance();
                    messageDataManager.setDb(dbHelper.getWritableDatabase());
                    MessageDataManager msgManager = new MessageDataManager(dbHelper.getWritableDatabase());
                    msgManager.updateLoginName(messageId, "000000");
                    SharedPreferencesUtils.saveString(context, msgowner, "norednotice");
                    // 发送清除红点广播
                    Intent intentBro = new Intent("cancleNoticeRed");
                    context.sendBroadcast(intentBro);
                    notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            dialog.getWindow().findViewById(R.id.negetive_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView userName;
        TextView noticeContent;
        TextView sendTime;
        Button deleteBtn;
        ImageView noticeRed;
        ImageView headImg;
        ImageView shortMsgText;
        ImageView leaveMessage;
        ImageView notsendct;

        ClassNoticeGridAdapter adapter;
    }

}
