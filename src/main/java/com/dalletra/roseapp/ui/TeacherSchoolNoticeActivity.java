/*
 * Shows a teacher's paged list of notices of one message kind, read from the local message
 * database, and keeps it current as new messages are broadcast. The kind, level and button label
 * arrive as Intent extras and are copied into static fields, which the static nested tasks and the
 * list click handler read directly. SchoolNoticeInfoTask loads page 1 and sets the page count;
 * scrolling to the bottom at rest runs SchoolNoticeScrollQueryInfoTask for the next page. The
 * broadcast receiver puts matching new notices at the top and counts them in newCount. Every path
 * turns a message into a row map with the same keys, which the shared SimpleAdapter binds.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.dto.MessageNoticeDto;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherSchoolNoticeActivity extends AbstractCommonActivity
{
    /**
     * Static so the static nested tasks can call notifyDataSetChanged on it; initComponent
     * replaces it, so it always refers to the adapter of the newest instance.
     */
    private static SimpleAdapter simpleAdapter = null;
    
    /**
     * Parses each message's sorTime text; a string in any other pattern throws ParseException and
     * that row is not added.
     */
    @SuppressLint("SimpleDateFormat")
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Backing list of the adapter; each map holds the keys weekOrTimeText, noticeTime,
     * noticeTitle, noticeContent, allTime, publishMan, allContent and messageId. It is static and
     * shared, so it must be cleared before a fresh first page is loaded, as onCreate and
     * onActivityResult do.
     */
    public static List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    
    /**
     * Label text from the launching Intent, passed on as kindName to the edit and detail screens.
     */
    private static String buttonName = "";
    
    /**
     * Message kind that filters both the database queries and the incoming broadcast messages.
     */
    private static String msgKindId = "";
    
    /**
     * Stored as the kind level on the query model and passed on to the next screens.
     */
    private static String msgType = "";
    
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, which maps SUNDAY (1) to index 0 through SATURDAY
     * (7) to index 6.
     */
    private final static String[] dayNames = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    
    private Button schoolNoticeReturn = null;
    
    private Button addSchoolNotice = null;
    
    private ListView schoolNoticeDataList = null;
    
    /**
     * Last page already added to the list; the scroll listener increments it before asking for the
     * next page.
     */
    public int pageNo = 1;
    
    /**
     * Rows per page; the first-page task hard-codes 7 and also resets this to 7.
     */
    public int pageSize = 7;
    
    /**
     * Computed from the record count by SchoolNoticeInfoTask; paging stops once pageNo reaches it.
     */
    public int totalPage = 1;
    
    /**
     * Despite the name, true means a scroll-triggered load is in flight; the scroll listener sets
     * it and the tasks clear it after rows are added, which blocks duplicate page requests.
     */
    public boolean IS_DATALOAD_FINISH = false;
    
    /**
     * Index just past the last visible row, kept current by onScroll and compared with the adapter
     * count to detect the bottom.
     */
    private int lastItem = 0;
    
    /**
     * Number of notices put at the top by the receiver since the last reset; every findAllInfo
     * call receives it as its third argument.
     */
    private int newCount = 0;
    
    /**
     * Set pageNo
     */
    public void setPageNo(int pageNo)
    {
        this.pageNo = pageNo;
    }
    
    /**
     * Set pageSize
     */
    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }
    
    /**
     * Set totalPage
     */
    public void setTotalPage(int totalPage)
    {
        this.totalPage = totalPage;
    }
    
    /**
     * Set iS_DATALOAD_FINISH
     */
    public void setIS_DATALOAD_FINISH(boolean iS_DATALOAD_FINISH)
    {
        IS_DATALOAD_FINISH = iS_DATALOAD_FINISH;
    }
    
    /**
     * Get pageNo
     */
    public int getPageNo()
    {
        return pageNo;
    }
    
    /**
     * Get pageSize
     */
    public int getPageSize()
    {
        return pageSize;
    }
    
    /**
     * Get totalPage
     */
    public int getTotalPage()
    {
        return totalPage;
    }
    
    /**
     * Get newCount
     */
    public int getNewCount()
    {
        return newCount;
    }
    
    /**
     * Set newCount
     */
    public void setNewCount(int newCount)
    {
        this.newCount = newCount;
    }
    
    /**
     * Registered in onCreate and unregistered in onDestroy; handles the new-message action and the
     * reconnect action.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        // Read once when the activity is built; the reconnect branch uses its login name and
        // school code.
        LoginUserToken loginUser = LoginUserToken.getInstance();
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // getAction() is dereferenced directly, so only intents with an action must reach
            // here, which the IntentFilter in onCreate ensures.
            if (intent.getAction().equals("com.gardera.android.broadcast.newmessage"))
            {
                // The new-message broadcast carries the MessageDto under the "result" extra.
                MessageDto dto = (MessageDto) intent.getSerializableExtra("result");
                // Messages of other kinds are ignored, so only this screen's kind is added.
                if (dto.getMsgKind().equals(msgKindId))// 有新的学校通知
                {
                    // Current time, used to decide whether the notice falls in the same week as
                    // now.
                    Date photoTime = new Date();
                    Calendar ca1 = Calendar.getInstance();
                    Calendar ca2 = Calendar.getInstance();
                    Map<String, String> map = new HashMap<String, String>();
                    String dateStr = dto.getSorTime();
                    
                    try
                    {
                        Date date = dateFormat.parse(dateStr);
                        ca1.setTime(date);
                        
                        // Only the week-of-year numbers of the notice and of now are compared.
                        int weekOfDate = ca1.get(Calendar.WEEK_OF_YEAR);
                        ca2.setTime(photoTime);
                        int weekOfNow = ca2.get(Calendar.WEEK_OF_YEAR);
                        
                        // 当前周，显示星期、上下午、时、分
                        if (weekOfDate == weekOfNow)
                        {
                            // DAY_OF_WEEK runs from 1 to 7, hence the minus 1 when indexing
                            // dayNames.
                            int dayOfWeek = ca1.get(Calendar.DAY_OF_WEEK);
                            
                            // Picks the morning or afternoon marker; the hour itself is still
                            // printed in 24-hour form, so 14:05 shows as the afternoon marker then
                            // "14:05", and only minutes below 10 get a leading zero, e.g. 9 and 5
                            // give "9:05".
                            if (date.getHours() >= 12)
                            {
                                map.put("weekOrTimeText", new StringBuilder().append(dayNames[dayOfWeek - 1])
                                    .append(" 下午")
                                    .append(ca1.get(Calendar.HOUR_OF_DAY))
                                    .append(":")
                                    .append(ca1.get(Calendar.MINUTE) < 10 ? "0" + ca1.get(Calendar.MINUTE)
                                        : ca1.get(Calendar.MINUTE))
                                    .toString());
                            }
                            else
                            {
                                map.put("weekOrTimeText", new StringBuilder().append(dayNames[dayOfWeek - 1])
                                    .append(" 上午")
                                    .append(ca1.get(Calendar.HOUR_OF_DAY))
                                    .append(":")
                                    .append(ca1.get(Calendar.MINUTE) < 10 ? "0" + ca1.get(Calendar.MINUTE)
                                        : ca1.get(Calendar.MINUTE))
                                    .toString());
                            }
                        }
                        else
                        {
                            // Outside the current week only month and day are shown;
                            // Calendar.MONTH is zero-based, so a value of 2 prints as 3.
                            map.put("weekOrTimeText", new StringBuilder().append(ca1.get(Calendar.MONTH) + 1)
                                .append("月")
                                .append(ca1.get(Calendar.DAY_OF_MONTH))
                                .append("日")
                                .toString());
                        }
                        
                        // noticeTime always holds month and day, whatever weekOrTimeText shows.
                        map.put("noticeTime", new StringBuilder().append(ca1.get(Calendar.MONTH) + 1)
                            .append("月")
                            .append(ca1.get(Calendar.DATE))
                            .append("日")
                            .toString());
                        map.put("noticeTitle", dto.getMsgTitle());
                        String msgContent = dto.getMsgContent();
                        // The preview keeps only the text before the last '$'; if that part is
                        // empty, or the content is empty, the row shows the tap-for-details text
                        // instead.
                        if (CommonTools.isNotEmpty(msgContent))
                        {
                            //正文匹配$后只截取前面的文字
                            msgContent = msgContent.substring(0, msgContent.lastIndexOf("$"));
                            // Content that starts with '$' leaves an empty prefix and takes the
                            // fallback branch.
                            if (CommonTools.isNotEmpty(msgContent))
                            {
                                map.put("noticeContent", "通知预览：" + msgContent);
                            }
                            else
                            {
                                map.put("noticeContent", "点击查看详情...");
                            }
                        }
                        else
                        {
                            map.put("noticeContent", "点击查看详情...");
                        }
                        // allTime, publishMan, allContent and messageId are not bound to views;
                        // the item click handler forwards them to the detail screen.
                        map.put("allTime", dateStr);
                        map.put("publishMan", dto.getMsgSenderRealname());
                        map.put("allContent", dto.getMsgContent());
                        map.put("messageId", dto.getMsgId());
                        // Index 0 puts the newest notice first, above the pages already loaded.
                        list.add(0, map);
                        // The list was changed in place, so the adapter only needs notifying.
                        simpleAdapter.notifyDataSetChanged();
                        // Scrolls to the top so the new notice is visible.
                        schoolNoticeDataList.setSelection(0);
                        // Counts prepended rows so later page queries can be told how many extra
                        // rows the list holds.
                        newCount++;
                    }
                    catch (ParseException e1)
                    {
                    }
                }
            }
            else if (intent.getAction().equals("com.gardera.android.broadcast.reconnect"))
            {
                // Answers a reconnect by broadcasting a register request with the user's login
                // name and school code.
                Intent registIntent = new Intent("com.gardera.android.broadcast.register");
                registIntent.putExtra("userToken", loginUser.getLoginName());
                registIntent.putExtra("schoolId", loginUser.getSchoolCode());
                TeacherSchoolNoticeActivity.this.sendBroadcast(registIntent);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run before any findViewById below, since it sets the layout.
        initActivity(savedInstanceState, R.layout.teacher_school_notice);
        LoginUserToken loginUser = LoginUserToken.getInstance();
        Button noticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
        Button addNotice = (Button) findViewById(R.id.addSchoolNotice);
        
        //取得上个画面传过来的kindName和msgKindId
        Bundle meacsBundle = this.getIntent().getExtras();
        // The bundle must carry kindName, msgKindId and msgType; a launch without extras makes
        // getExtras() return null and this line fails.
        noticeReturn.setText(meacsBundle.getString("kindName"));
        buttonName = meacsBundle.getString("kindName");
        msgKindId = meacsBundle.getString("msgKindId");
        msgType = meacsBundle.getString("msgType");
        
        // 用户类型5和7隐藏添加按钮
        if ("5".equals(loginUser.getUserType()))
        {
            // User type 5 hides the add button; type 6, and any type not listed, keep the layout's
            // visibility.
            addNotice.setVisibility(View.GONE);
        }
        else if ("6".equals(loginUser.getUserType()))
        {
            // 用户类型6保留添加按钮
        }
        else if ("7".equals(loginUser.getUserType()))
        {
            addNotice.setVisibility(View.GONE);
        }
        
        // The static list may still hold rows from an earlier instance, so it is emptied before
        // page 1 is loaded.
        list.clear();
        schoolNoticeDataList.setSelection(0);
        
        // 开始查询数据，显示第一页数据
        Map<String, String> params = new HashMap<String, String>();
        
        // params is empty; the first-page task always queries page 1 with size 7.
        new SchoolNoticeInfoTask(this).execute(params);
        
        // 注册学校通知消息，收到新消息后更新页面
        IntentFilter filter = new IntentFilter();
        // Same actions that the receiver checks.
        filter.addAction("com.gardera.android.broadcast.newmessage");
        filter.addAction("com.gardera.android.broadcast.reconnect");
        // Registered after the first query starts; messages broadcast before this point are not
        // received.
        this.registerReceiver(receiver, filter);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when the add button starts the edit screen.
        switch (requestCode)
        {
            case 1:
                // Backing out without a result gives null data, and the list is then left as it
                // is.
                if (data != null)
                {
                    // 返回时带回listFlag则重新加载列表
                    boolean isActityBack = data.getBooleanExtra("listFlag", false);
                    // Repeats the onCreate setup and reloads page 1 only when the edit screen
                    // returns listFlag true.
                    if (isActityBack)
                    {
                        LoginUserToken loginUser = LoginUserToken.getInstance();
                        Button noticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
                        Button addNotice = (Button) findViewById(R.id.addSchoolNotice);
                        
                        //取得上个画面传过来的kindName和msgKindId
                        Bundle meacsBundle = this.getIntent().getExtras();
                        noticeReturn.setText(meacsBundle.getString("kindName"));
                        buttonName = meacsBundle.getString("kindName");
                        msgKindId = meacsBundle.getString("msgKindId");
                        msgType = meacsBundle.getString("msgType");
                        
                        // 用户类型5和7隐藏添加按钮
                        if ("5".equals(loginUser.getUserType()))
                        {
                            addNotice.setVisibility(View.GONE);
                        }
                        else if ("6".equals(loginUser.getUserType()))
                        {
                            // 用户类型6保留添加按钮
                        }
                        else if ("7".equals(loginUser.getUserType()))
                        {
                            addNotice.setVisibility(View.GONE);
                        }
                        
                        // Clearing the list and newCount together keeps the count in step with the
                        // rows, since a fresh first page holds no prepended rows.
                        list.clear();
                        newCount = 0;
                        schoolNoticeDataList.setSelection(0);
                        
                        // 开始查询数据，显示第一页数据
                        Map<String, String> params = new HashMap<String, String>();
                        
                        // Runs the same first-page task as onCreate, which also resets pageNo and
                        // totalPage.
                        new SchoolNoticeInfoTask(this).execute(params);
                    }
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void bindingOperation()
    {
        // Return button just finishes this screen.
        schoolNoticeReturn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
        // Opens the edit screen with this screen's kind data; its result comes back in
        // onActivityResult with request code 1.
        addSchoolNotice.setOnClickListener(new View.OnClickListener()
        {
            
            public void onClick(View v)
            {
                // 跳转时传递按钮的显示名称、MsgKindId和msgType给下个画面
                Intent intent = new Intent(TeacherSchoolNoticeActivity.this, EditSchoolNoticeCameraActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("kindName", buttonName);
                bundle.putString("msgKindId", msgKindId);
                bundle.putString("msgType", msgType);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        });
        
        // Infinite scroll: onScroll records the bottom position and onScrollStateChanged starts
        // the next page.
        schoolNoticeDataList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // All three must hold: the last row is visible, pages remain, and no load is
                // running; e.g. 7 rows with first=0 and visible=7 give lastItem 7, equal to the
                // count 7, so with pageNo 1 and totalPage 3 page 2 is requested.
                if (lastItem == simpleAdapter.getCount() && pageNo < totalPage && IS_DATALOAD_FINISH == false)
                {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    {
                        // Set before the task starts, so further scroll events cannot queue a
                        // second request.
                        IS_DATALOAD_FINISH = true;
                        // Incremented before the query so the request names the next page; the
                        // scroll task later writes the same value back.
                        pageNo++;
                        // Keeps the view at the current bottom row while the page loads.
                        schoolNoticeDataList.setSelection(lastItem);
                        Map<String, String> requestParams = new HashMap<String, String>();
                        requestParams.put("pageNo", pageNo + "");
                        requestParams.put("pageSize", pageSize + "");
                        
                        new SchoolNoticeScrollQueryInfoTask(TeacherSchoolNoticeActivity.this).execute(requestParams);
                    }
                }
            }
            
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // firstVisibleItem plus visibleItemCount is the count of rows up to the bottom of
                // the screen, compared with the adapter count above.
                lastItem = firstVisibleItem + visibleItemCount;
            }
        });
    }
    
    @Override
    public void initComponent()
    {
        schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
        addSchoolNotice = (Button) findViewById(R.id.addSchoolNotice);
        schoolNoticeDataList = (ListView) findViewById(R.id.schoolNoticeDataList);
        
        // Binds four row keys to the four views of school_notice_list; the other keys stay in the
        // maps only for the click handler.
        simpleAdapter = new SimpleAdapter(this, list, R.layout.school_notice_list, new String[] {"weekOrTimeText",
            "noticeTime", "noticeTitle", "noticeContent"}, new int[] {R.id.weekOrTimeText, R.id.noticeTime,
            R.id.noticeTitle, R.id.noticeContent});
        // Uses the static list directly, so any change to list must be followed by
        // notifyDataSetChanged.
        schoolNoticeDataList.setAdapter(simpleAdapter);
        
        /* 设置ListView的事件侦听 */
        schoolNoticeDataList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // position indexes list directly, which holds because the adapter's data is that same
            // list.
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                // 获取该行的数据（map）
                Map<String, String> medMap = list.get(position);
                
                // 跳转到学校通知详细界面
                Intent intent = new Intent(TeacherSchoolNoticeActivity.this, SchoolNoticeDetailActivity.class);
                Bundle bundle = new Bundle();
                // StringBuilder.append turns each map value into a String; a key with no value
                // yields the text "null".
                bundle.putString("noticeTitle", new StringBuilder().append(medMap.get("noticeTitle")).toString());
                bundle.putString("allTime", new StringBuilder().append(medMap.get("allTime")).toString());
                bundle.putString("publishMan", new StringBuilder().append(medMap.get("publishMan")).toString());
                bundle.putString("allContent", new StringBuilder().append(medMap.get("allContent")).toString());
                // kindName, msgKindId and msgType come from the static fields, not from the row.
                bundle.putString("kindName", buttonName);
                bundle.putString("msgKindId", msgKindId);
                bundle.putString("messageId", new StringBuilder().append(medMap.get("messageId")).toString());
                bundle.putString("msgType", msgType);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        this.unregisterReceiver(receiver);
    }
    
    /**
     * Loads page 1: counts the matching messages, sets totalPage, pageNo 1 and pageSize 7, then
     * fetches the first 7 rows into the list. The database work runs in onPostExecute, on the main
     * thread.
     */
    private static class SchoolNoticeInfoTask extends
        WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, TeacherSchoolNoticeActivity>
    {
        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        private CustomProgressDialog progressTipsDialog = null;
        
        public SchoolNoticeInfoTask(TeacherSchoolNoticeActivity target)
        {
            super(target);
        }
        
        @Override
        protected void onPreExecute(TeacherSchoolNoticeActivity context)
        {
            // Shows a progress dialog using the loginProgressMsg text.
            progressTipsDialog = CustomProgressDialog.createDialog(context)
                .setMessage(context.getResources().getString(R.string.loginProgressMsg));
            progressTipsDialog.show();
        }
        
        @Override
        protected Map<String, Object> doInBackground(TeacherSchoolNoticeActivity context,
            Map<String, String>... params)
        {
            // No background work; onPostExecute ignores its result argument and performs the query
            // itself.
            return null;
        }
        
        @Override
        protected void onPostExecute(TeacherSchoolNoticeActivity context, Map<String, Object> result)
        {
            // Each run builds a new helper from the activity.
            CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(context);
            LoginUserToken loginUser = LoginUserToken.getInstance();
            
            // 首先查询总记录数，计算总页数
            IDbOperateManager<MessageDto> messageDataManager = MessageDataManager.getInstance();
            // Sets the database and then a model whose kind, level and owner act as the filter for
            // getCount.
            messageDataManager.setDb(dbHelper.getReadableDatabase());
            MessageDto msgDto1 = new MessageDto();
            msgDto1.setMsgKind(msgKindId);
            msgDto1.setKindLevel(msgType);
            msgDto1.setMsgOwner(loginUser.getLoginName());
            messageDataManager.setModel(msgDto1);
            
            // Total pages round up: 15 records give 15 / 7 = 2 and 15 % 7 = 1, so 3 pages; 14
            // records give exactly 2; 0 records give 0, which stops scrolling from paging.
            int allRecorders = messageDataManager.getCount();
            // 计算总页数
            int pageNumber = allRecorders / 7;
            int pageNum = allRecorders % 7;
            if (pageNum != 0)
            {
                context.setTotalPage(pageNumber + 1);
            }
            else
            {
                context.setTotalPage(pageNumber);
            }
            // Resets paging so scrolling starts again from page 2.
            context.setPageNo(1);
            context.setPageSize(7);
            messageDataManager.setDb(dbHelper.getReadableDatabase());
            MessageDto msgDto = new MessageDto();
            msgDto.setMsgKind(msgKindId);
            msgDto.setKindLevel(msgType);
            msgDto.setMsgOwner(loginUser.getLoginName());
            messageDataManager.setModel(msgDto);
            // Page 1 with 7 rows, also passed the number of rows prepended by broadcasts.
            List<MessageDto> retData = messageDataManager.findAllInfo(1, 7, context.getNewCount());
            Date photoTime = new Date();
            Calendar ca1 = Calendar.getInstance();
            Calendar ca2 = Calendar.getInstance();
            // With no rows nothing is added and IS_DATALOAD_FINISH is left as it was.
            if (retData != null && retData.size() > 0)
            {
                try
                {
                    for (int i = 0; i < retData.size(); i++)
                    {
                        Map<String, String> map = new HashMap<String, String>();
                        String dateStr = retData.get(i).getSorTime();
                        // A parse failure aborts the loop, keeping the rows added before it and
                        // skipping the adapter notification and flag reset below.
                        Date date = dateFormat.parse(dateStr);
                        ca1.setTime(date);
                        
                        int weekOfDate = ca1.get(Calendar.WEEK_OF_YEAR);
                        ca2.setTime(photoTime);
                        int weekOfNow = ca2.get(Calendar.WEEK_OF_YEAR);
                        
                        // 当前周，显示星期、上下午、时、分
                        if (weekOfDate == weekOfNow)
                        {
                            int dayOfWeek = ca1.get(Calendar.DAY_OF_WEEK);
                            
                            if (date.getHours() >= 12)
                            {
                                map.put("weekOrTimeText", new StringBuilder().append(dayNames[dayOfWeek - 1])
                                    .append(" 下午")
                                    .append(ca1.get(Calendar.HOUR_OF_DAY))
                                    .append(":")
                                    .append(ca1.get(Calendar.MINUTE) < 10 ? "0" + ca1.get(Calendar.MINUTE)
                                        : ca1.get(Calendar.MINUTE))
                                    .toString());
                            }
                            else
                            {
                                map.put("weekOrTimeText", new StringBuilder().append(dayNames[dayOfWeek - 1])
                                    .append(" 上午")
                                    .append(ca1.get(Calendar.HOUR_OF_DAY))
                                    .append(":")
                                    .append(ca1.get(Calendar.MINUTE) < 10 ? "0" + ca1.get(Calendar.MINUTE)
                                        : ca1.get(Calendar.MINUTE))
                                    .toString());
                            }
                        }
                        else
                        {
                            map.put("weekOrTimeText", new StringBuilder().append(ca1.get(Calendar.MONTH) + 1)
                                .append("月")
                                .append(ca1.get(Calendar.DAY_OF_MONTH))
                                .append("日")
                                .toString());
                        }
                        
                        map.put("noticeTime", new StringBuilder().append(ca1.get(Calendar.MONTH) + 1)
                            .append("月")
                            .append(ca1.get(Calendar.DATE))
                            .append("日")
                            .toString());
                        map.put("noticeTitle", retData.get(i).getMsgTitle());
                        String msgContent = retData.get(i).getMsgContent();
                        if (CommonTools.isNotEmpty(msgContent))
                        {
                            //正文匹配$后只截取前面的文字
                            msgContent = msgContent.substring(0, msgContent.lastIndexOf("$"));
                            if (CommonTools.isNotEmpty(msgContent))
                            {
                                map.put("noticeContent", "通知预览：" + msgContent);
                            }
                            else
                            {
                                map.put("noticeContent", "点击查看详情...");
                            }
                        }
                        else
                        {
                            map.put("noticeContent", "点击查看详情...");
                        }
                        map.put("allTime", dateStr);
                        map.put("publishMan", retData.get(i).getMsgSenderRealname());
                        map.put("allContent", retData.get(i).getMsgContent());
                        map.put("messageId", retData.get(i).getMsgId());
                        
                        // Rows are appended in the order findAllInfo returned them.
                        TeacherSchoolNoticeActivity.list.add(map);
                    }
                    // 更新ListView
                    simpleAdapter.notifyDataSetChanged();
                    // Clears the in-flight flag so the next page can be requested.
                    context.setIS_DATALOAD_FINISH(false);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            // Runs whether or not rows were found.
            progressTipsDialog.dismiss();
            progressTipsDialog = null;
        }
    }
    
    /**
     * Loads one further page: the query runs in doInBackground and returns copies plus paging
     * values, which onPostExecute turns into rows appended to the list.
     */
    private static class SchoolNoticeScrollQueryInfoTask extends
        WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, TeacherSchoolNoticeActivity>
    {
        private CustomProgressDialog progressTipsDialog = null;
        
        public SchoolNoticeScrollQueryInfoTask(TeacherSchoolNoticeActivity target)
        {
            super(target);
        }
        
        @Override
        protected void onPreExecute(TeacherSchoolNoticeActivity context)
        {
            progressTipsDialog = CustomProgressDialog.createDialog(context)
                .setMessage(context.getResources().getString(R.string.loginProgressMsg));
            progressTipsDialog.show();
        }
        
        @Override
        protected Map<String, Object> doInBackground(TeacherSchoolNoticeActivity context,
            Map<String, String>... params)
        {
            // Runs off the main thread, using the activity only as the helper's Context.
            CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(context);
            LoginUserToken loginUser = LoginUserToken.getInstance();
            
            IDbOperateManager<MessageDto> messageDataManager = MessageDataManager.getInstance();
            messageDataManager.setDb(dbHelper.getReadableDatabase());
            MessageDto msgDto1 = new MessageDto();
            msgDto1.setMsgKind(msgKindId);
            msgDto1.setKindLevel(msgType);
            msgDto1.setMsgOwner(loginUser.getLoginName());
            messageDataManager.setModel(msgDto1);
            
            messageDataManager.getCount();
            messageDataManager.setDb(dbHelper.getReadableDatabase());
            MessageDto msgDto = new MessageDto();
            msgDto.setMsgKind(msgKindId);
            msgDto.setKindLevel(msgType);
            msgDto.setMsgOwner(loginUser.getLoginName());
            messageDataManager.setModel(msgDto);
            // Page number and size come from the listener's request map as decimal strings;
            // Integer.valueOf throws if either is missing or not numeric.
            List<MessageDto> retData =
                messageDataManager.findAllInfo(Integer.valueOf(params[0].get("pageNo")),
                    Integer.valueOf(params[0].get("pageSize")),
                    context.getNewCount());
            // Holds pageNo and pageSize as strings, totalPage as an Integer and the records under
            // dataRecords.
            Map<String, Object> retMap = new HashMap<String, Object>();
            // Returns null when the page is empty, so onPostExecute adds nothing and leaves the
            // flag set.
            if (retData != null && retData.size() > 0)
            {
                ArrayList<MessageNoticeDto> result = new ArrayList<MessageNoticeDto>();
                retMap.put("pageNo", params[0].get("pageNo"));
                // totalPage is read from the activity, not recomputed, so it stays as
                // SchoolNoticeInfoTask set it.
                retMap.put("totalPage", context.getTotalPage());
                retMap.put("pageSize", params[0].get("pageSize"));
                // Copies each MessageDto field by field into a MessageNoticeDto for the result
                // map.
                for (int i = 0; i < retData.size(); i++)
                {
                    MessageNoticeDto dto = new MessageNoticeDto();
                    dto.setMsgId(retData.get(i).getMsgId());
                    dto.setMsgTitle(retData.get(i).getMsgTitle());
                    dto.setMsgContent(retData.get(i).getMsgContent());
                    dto.setSorTime(retData.get(i).getSorTime());
                    dto.setMsgKind(retData.get(i).getMsgKind());
                    dto.setKindLevel(retData.get(i).getKindLevel());
                    dto.setMsgOwner(retData.get(i).getMsgOwner());
                    dto.setMsgSenderRealname(retData.get(i).getMsgSenderRealname());
                    dto.setMessageId(retData.get(i).getMessageId());
                    dto.setSendStatus(retData.get(i).getSendStatus());
                    dto.setReadStatus(retData.get(i).getReadStatus());
                    result.add(dto);
                }
                retMap.put("dataRecords", result);
                return retMap;
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(TeacherSchoolNoticeActivity context, Map<String, Object> result)
        {
            // Paging values are applied only when a non-empty map came back.
            if (result != null && !result.isEmpty())
            {
                // Each value is turned to text with + "" before parsing, since pageNo and pageSize
                // are Strings and totalPage is an Integer.
                context.setPageNo(Integer.parseInt(result.get("pageNo") + ""));
                context.setTotalPage(Integer.parseInt(result.get("totalPage") + ""));
                context.setPageSize(Integer.parseInt(result.get("pageSize") + ""));
                
                @SuppressWarnings("unchecked")
                ArrayList<MessageNoticeDto> messageInfoList = (ArrayList<MessageNoticeDto>) result.get("dataRecords");
                Date photoTime = new Date();
                Calendar ca1 = Calendar.getInstance();
                Calendar ca2 = Calendar.getInstance();
                try
                {
                    // Builds rows with the same rules as the receiver and the first-page task,
                    // appending them after the rows already shown.
                    for (int i = 0; i < messageInfoList.size(); i++)
                    {
                        Map<String, String> map = new HashMap<String, String>();
                        String dateStr = messageInfoList.get(i).getSorTime();
                        Date date = dateFormat.parse(dateStr);
                        ca1.setTime(date);
                        
                        int weekOfDate = ca1.get(Calendar.WEEK_OF_YEAR);
                        ca2.setTime(photoTime);
                        int weekOfNow = ca2.get(Calendar.WEEK_OF_YEAR);
                        
                        // 当前周，显示星期、上下午、时、分
                        if (weekOfDate == weekOfNow)
                        {
                            int dayOfWeek = ca1.get(Calendar.DAY_OF_WEEK);
                            
                            if (date.getHours() >= 12)
                            {
                                map.put("weekOrTimeText", new StringBuilder().append(dayNames[dayOfWeek - 1])
                                    .append(" 下午")
                                    .append(ca1.get(Calendar.HOUR_OF_DAY))
                                    .append(":")
                                    .append(ca1.get(Calendar.MINUTE) < 10 ? "0" + ca1.get(Calendar.MINUTE)
                                        : ca1.get(Calendar.MINUTE))
                                    .toString());
                            }
                            else
                            {
                                map.put("weekOrTimeText", new StringBuilder().append(dayNames[dayOfWeek - 1])
                                    .append(" 上午")
                                    .append(ca1.get(Calendar.HOUR_OF_DAY))
                                    .append(":")
                                    .append(ca1.get(Calendar.MINUTE) < 10 ? "0" + ca1.get(Calendar.MINUTE)
                                        : ca1.get(Calendar.MINUTE))
                                    .toString());
                            }
                        }
                        else
                        {
                            map.put("weekOrTimeText", new StringBuilder().append(ca1.get(Calendar.MONTH) + 1)
                                .append("月")
                                .append(ca1.get(Calendar.DAY_OF_MONTH))
                                .append("日")
                                .toString());
                        }
                        
                        map.put("noticeTime", new StringBuilder().append(ca1.get(Calendar.MONTH) + 1)
                            .append("月")
                            .append(ca1.get(Calendar.DATE))
                            .append("日")
                            .toString());
                        map.put("noticeTitle", messageInfoList.get(i).getMsgTitle());
                        String msgContent = messageInfoList.get(i).getMsgContent();
                        if (CommonTools.isNotEmpty(msgContent))
                        {
                            //正文匹配$后只截取前面的文字
                            msgContent = msgContent.substring(0, msgContent.lastIndexOf("$"));
                            if (CommonTools.isNotEmpty(msgContent))
                            {
                                map.put("noticeContent", "通知预览：" + msgContent);
                            }
                            else
                            {
                                map.put("noticeContent", "点击查看详情...");
                            }
                        }
                        else
                        {
                            map.put("noticeContent", "点击查看详情...");
                        }
                        map.put("allTime", dateStr);
                        map.put("publishMan", messageInfoList.get(i).getMsgSenderRealname());
                        map.put("allContent", messageInfoList.get(i).getMsgContent());
                        map.put("messageId", messageInfoList.get(i).getMsgId());
                        
                        // Appended at the end, below the pages already loaded.
                        TeacherSchoolNoticeActivity.list.add(map);
                    }
                    // 更新ListView
                    simpleAdapter.notifyDataSetChanged();
                    // Clears the in-flight flag that the scroll listener set.
                    context.setIS_DATALOAD_FINISH(false);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            
            // Dismissed on every path, including when no page came back.
            progressTipsDialog.dismiss();
            progressTipsDialog = null;
        }
    }
}
