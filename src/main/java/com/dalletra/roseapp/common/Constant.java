/*
 * Holds app-wide values of two kinds. Fixed constants cover the database name and version, keys
 * for navigation sources and red-marker flags, paging defaults, and notice names for local query,
 * upload, download and ID-change results. Mutable public static fields act as global runtime state
 * that any class can read or overwrite at any time, with no synchronization. A fixed key is
 * matched by its string value, so renaming a constant is harmless but editing the string breaks
 * every place that compares against it.
 */
package com.dalletra.roseapp.common;

/**
 * Application的常量管理类
 */
public class Constant {

    /** 数据库名称 */
    public static final String DATABASENAME = "rose.db";
    /** 数据库版本号 */
    public static final int DATABASEVERSION = 1;
    
    /** 从哪个页面或广播跳转到登录页面 */
    public static final String FROM_ACTIVITY = "fromActivity";
    /**
     * Second possible source next to FROM_ACTIVITY; the two strings differ so the login page can
     * tell which kind of caller opened it.
     */
    public static final String FROM_BROADCAST = "fromBroadcast";
    
    /**通知管理获取老通知的总页数*/
    public static final int INIT_TOTAL_PAGE = 1;
    /**获取的通知的页码*/
    public static final int PAGE_NO = 1;
    /**
     * Page size that goes with PAGE_NO and INIT_TOTAL_PAGE; changing it changes how many notices
     * each page request covers.
     */
    public static final int ISSUED_PAPER_PAGE_SIZE = 7;
    
    /**记录是否点击发布通知的常量*/
    public static final String NOTICE_RED_POINT = "noticeRed";
    /**
     * Separate key for clearing the notice marker, so setting and cancelling never share a key;
     * the spelling inside the value is what gets compared.
     */
    public static final String NOTICE_RED_POINT_CANCLE = "cancleNoticeRed";
    
    /**记录是否有收听互动回复的常量*/
    public static final String INTERACTION_RED_POINT = "interRed";
    /**
     * Clearing counterpart of INTERACTION_RED_POINT; its value spells a different word than the
     * constant name, and only the value matters when matching.
     */
    public static final String INTERACTION_RED_POINT_CANCLE = "cancleIntentactionRed";
    
    /**通知页面是否刷新的常量*/
    public static final String ADD_NOTICE = "addNotice";
    
    /**回复通知的内容*/
    public static final String REPLY_NOTICE = "replyNotice";
    /**
     * Red-marker key for reply notices, distinct from REPLY_NOTICE so the content and the marker
     * do not collide.
     */
    public static final String REPLY_NOTICE_RED = "replyNoticered";
    /**
     * The value is sendnoticename, whatever the constant name suggests; callers match on that
     * value.
     */
    public static final String SAVE_NAME_NUMBER = "sendnoticename";
    
    /**
     * Catalog fields start as null and stay null until runtime code assigns them, so readers must
     * handle null.
     */
    public static String DEFAULT_CATALOG_ID = null;
    public static String DEFAULT_CATALOG_NAME = null;
    /**
     * User identity and password live in these static fields, start as null, and are shared by
     * every class in the process.
     */
    public static String USER_ID = null;
    public static String USER_TYPE = null;
    public static String PASSWORD = null;
    
    /** 全局运行时状态 */
    public static int GET_BASE_SIZE_NUMBER = 14;
    /**
     * Zero until assigned; any size or ratio computed from it before then yields zero.
     */
    public static int WINDOW_HEIGHT = 0;
    /**
     * Process-wide flags that start false; they reset only when the process restarts or code sets
     * them back.
     */
    public static boolean changed = false;
    public static boolean sended = false ;
    public static boolean intFudong = false;
    public static boolean binded = false;//表示是否绑定过已
    /**
     * Selection state for the teacher and student checkboxes, shared globally instead of held by
     * one screen.
     */
    public static boolean TEACHER_CHECKBOK = false;
    public static boolean STUDENT_CHECKBOK = false;
    /**
     * Counters that start at zero and are changed only by code that writes these fields.
     */
    public static int onclickTeacher = 0;
    public static int onclickStudent = 0;
    /**
     * Null until a picture path is stored; readers must check for null before using it.
     */
    public static String newCaPictureFilePath = null;
    
    /** Tab 主要功能页面个数常量 */
    public static final int TEACHER_MAIN_OPERATE_TABSPEC_COUNT=4;
    /** green_easy 常量 */
    public static final int green_easy = 2130820745;
    
    /** 通讯录-班级班务圈-查询班务圈教学内容通知*/
	public static final String QUERY_CLASSCIRCLE_SUCCESS_NOTICE = "queryClassCircleSuccessNotice";
	/** 通讯录-班级班务圈-查询班务圈教学内容通知（失败）*/
	public static final String QUERY_CLASSCIRCLE_FAILURE_NOTICE = "queryClassCircleFailureNotice";
	
	/** 通讯录-班级-班务圈-查询本地图片信息通知*/
	public static final String QUERY_PHOTOCATEGORY_SUCCESS_NOTICE = "queryPhotoCategorySuccessNotice";
	/** 通讯录-班级-班务圈-查询本地图片信息通知（失败）*/
	public static final String QUERY_PHOTOCATEGORY_FAILURE_NOTICE = "queryPhotoCategoryFailureNotice";
	
	/** 通讯录-班级-班级详情-查询本地图片信息通知*/
	public static final String QUERY_CLASSINFO_PHOTO_SUCCESS_NOTICE = "queryClassInfoPhotoSuccessNotice";
	/** 通讯录-班级-班级详情-查询本地图片信息通知（失败）*/
	public static final String QUERY_CLASSINFO_PHOTO_FAILURE_NOTICE = "queryClassInfoPhotoFailureNotice";
	
	/** 通讯录-班级-班级详情-查询本地班级信息通知*/
	public static final String QUERY_CLASSINFO_SUCCESS_NOTICE = "queryClassInfoSuccessNotice";
	/** 通讯录-班级-班级详情-查询本地班级信息通知（失败）*/
	public static final String QUERY_CLASSINFO_FAILURE_NOTICE = "queryClassInfoFailureNotice";
	
	/** 照片上传成功 */
	public static final String QUERY_UPLOAD_CLASS_PHOTO_SUCCESS_NOTICE = "queryUploadClassPhotoSuccessNotice";
	/** 照片上传失败 */
	public static final String QUERY_UPLOAD_CLASS_PHOTO_FAILURE_NOTICE = "queryUploadClassPhotoFailureNotice";
	
	/** 照片删除成功 */
	public static final String DELETE_CLASS_PHOTO_SUCCESS_NOTICE = "deleteClassPhotoSuccessNotice";
	
	/** 更新消息成功通知 */
	public static final String UPDATE_CHART_MESSAGE_SUCCESS_NOTICE = "updateChartMessageSuccessNotice";	
	/** 更新消息失败通知 */
	public static final String UPDATE_CHART_MESSAGE_FAILURE_NOTICE = "updateChartMessageFailureNotice";
	
	/** 照片下载成功通知 */
	public static final String PHOTO_DOWNLOAD_SUCCESS_NOTICE = "photoDownloadSuccessNotice";	
	/** 照片下载失败通知 */
	public static final String PHOTO_DOWNLOAD_FAILURE_NOTICE = "photoDownloadFailureNotice";
	
	/** 班级ID变更通知 */
	public static final String CLASSID_CHANGE_NOTICE = "classIdChangeNotice";
	
	/** 照片班级ID变更通知 */
	public static final String PHOTO_CLASSID_CHANGE_NOTICE = "photoClassIdChangeNotice";
	
	
	/** 通讯录-组圈-查询组圈内容通知*/
	public static final String QUERY_GROUPCIRCLE_SUCCESS_NOTICE = "queryGroupCircleSuccessNotice";
	/** 通讯录-组圈-查询组圈内容通知（失败）*/
	public static final String QUERY_GROUPCIRCLE_FAILURE_NOTICE = "queryGroupCircleFailureNotice";
	
	/** 通讯录-组-组详情-查询本地组信息通知*/
	public static final String QUERY_GROUPINFO_SUCCESS_NOTICE = "queryGroupInfoSuccessNotice";
	/** 通讯录-组-组详情-查询本地组信息通知（失败）*/
	public static final String QUERY_GROUPINFO_FAILURE_NOTICE = "queryGroupInfoFailureNotice";	
	
	/**组ID变更通知 */
	public static final String GROUPID_CHANGE_NOTICE = "groupIdChangeNotice";
	
	/** 上传班级圈发送的信息-图片消息（上传成功）*/
	public static final String UPLOAD_CHART_MESSAGE_SUCCESS_NOTICE = "uploadChartMessageSuccessNotice";
	/** 上传班级圈图片（上传失败）*/
	public static final String UPLOAD_CHART_MESSAGE_FAILURE_NOTICE = "uploadChartMessageFailureNotice";
	
	/** 上传文件（上传失败）*/
	public static final String UPLOAD_FILE_FAILURE_NOTICE = "uploadFileFailureNotice";
	/** 上传文件（上传成功）*/
	public static final String UPLOAD_FILE_SUCCESS_NOTICE = "uploadFileSuccessNotice";
	
	/** 上传班级圈图片（上传完成通知，无论成功或失败）*/
	public static final String UPLOAD_FINISHED_NOTICE = "uploadFinishedNotice";
	
	/** 上传班级圈-内容展示-图片消息增加消息内容成功*/
	public static final String ADD_CHART_MESSAGE_SUCCESS_NOTICE = "addChartMessageSuccessNotice";
	/** 上传班级圈-内容展示-图片消息增加消息内容失败*/
	public static final String ADD_CHART_MESSAGE_FAILURE_NOTICE = "addChartMessageFailureNotice";

}
