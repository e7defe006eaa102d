package com.dalletra.roseapp.common;

/**
 * 
 * <p>Title:BroadcastConstant</p>
 * <p>Description:广播用的常量定义</p>
 */
public class BroadcastConstant {
	/**REGIST广播常量*/
	public static final String REQUEST_REGIST_BROADCAST = "com.gardera.android.broadcast.register" ;
	
	/**Connect广播的常量*/
	public static final String CONNECTCREATED_SUCCESS_BROADCAST = "com.gardera.android.broadcast.connectcreated" ;
	
	/**Reconnect广播的常量*/
	public static final String RECONNECT_SUCCESS_BROADCAST = "com.gardera.android.broadcast.reconnect" ;
	
	/**收到新消息的广播*/
	public static final String MESSAGE_RECEIVED_BROADCAST = "com.gardera.android.broadcast.newmessage" ;
	
	/**掉线广播的常量*/
	public static final String OUTLINE_BROADCAST = "com.gardera.android.broadcast.outline" ;
	
	/** 更改用户头像 */
	public final static String CHANGE_USER_HEAD = "com.gardera.android.broadcast.changeuserhead";

	/** 更改用户通知 */
	public final static String CHANGE_USER_NOTICE = "com.gardera.android.broadcast.changeusernotice";
	/** 收到消息的广播 */
	public final static String MESSAGE_RECEIVED_BROADCAST2 = "com.gardera.android.broadcast.newmessage2" ;
	
	
}
