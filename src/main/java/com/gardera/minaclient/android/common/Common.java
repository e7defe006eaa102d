package com.gardera.minaclient.android.common;

/**
 * The int codes identify command types exchanged with the server and must match the server's
 * values; the strings are keys for registration data and task handler tokens.
 */
public class Common {

	// 注册 指令 ，用于向服务器注册用户信息，其中包含 userToken 、 schoolId 、 deviceId 等信息
	public static final int REQUEST_REGIST = 1;
	
	// 心跳 指令 ，用于保持心跳
	public static final int REQUEST_HEARTBEAT = 2;
	
	// 消息确认回执 指令， 当app客户端接收到服务器下发到消息时，该消息需要app客户端向服务器返回一个消息回执
	public static final int REQUEST_MESSAGE_ACK = 3;
	
	// 消息提醒 指令，当服务器发送指令到app客户端时，服务器会随机检查app客户端当前是否启动
	 // app客户端在自己启动状态下，就是正常和服务器保持连接的状态，当收到服务器该指令时，则会返回 “消息到达提醒” 指令到服务器
	public static final int MESSAGE_REMIND = 4;
	
	// 离线通知 指令，当服务器检测app客户端有离线情况（没保持心跳，即分为有返回确认指令或者无返回确认类指令两种 ），会通知具体app客户端用户下线
	public static final int OUTLINE_NOTICE = 5;
	
	// 消息已接收通知 ,当app客户端收到服务器发来的消息，则会针对该消息对服务器告知已经接受，之后服务器收到指令之后，对该消息会处理进行撤销动作
	public static final int MESSAGE_RECEIVED_NOTICE = 6;
	
	// 消息已接收提醒 ,当服务器发送指令到app客户端时，app客户端表示自己已经收到该信息，并会针对该消息提醒服务器进行撤销动作
	public static final int MESSAGE_RECEIVED_REMIND = 7;
	
	// 重连成功通知指令，当服务器发现app客户端已经完成离线动作（有明确的下线通知或下线提醒，或者无任何来自app客户端返回指令，即认为离线），并等待其再次上线重新连接的工程，服务器收到上线连接的消息后，则会返回给app客户端该指令，表示app客户端已经成功进行重连，已经和服务器进行对接
	public static final int RECONNECT_SUCCESS_NOTICE = 8;
	
	// 连接创建成功指令，当app客户端向服务器请求成功之后，服务器会针对该请求返回一个是否成功建立的连接指令
	public static final int CONNECTCREATED_SUCCESS_NOTICE = 9;
	
	// 重新连接指令，当app客户端接收到服务器发送的上数第一个提醒指令之后，为防客户端出现不同情况下要求重连，客户端则会向服务器发送重连建立的指令，之后服务器收到重连指令之后，会针对不同应用情况下，进行客户端连接复位
	public static final int REQUEST_RECONNECT = 10;
	
	// 重新连接成功指令，和上述8.重连成功通知指令作用相同
	public static final int RESPONSE_RECONNECT_SUCCESS = 11;
	
	
	// 用户通行证 token
	public static final String REGIST_USER_TOKEN = "userToken";
	// 用户设备的唯一码 device id
	public static final String REGIST_DEVICE_ID = "deviceId";
	// 用户所属学校的唯一码 school id
	public static final String REGIST_USER_SCHOOL = "schoolId";
	
	// 扫码线程标识
	public static final String SWEEP_TASK_HANDLER_TOKEN = "sweep";
	
	// 通知线程标识
	public static final String NOTICE_TASK_HANDLER_TOKEN = "notice";
	
	// 班级圈线程标识
	public static final String CLASSCIRCLE_TASK_HANDLER_TOKEN = "classCircle";
}
