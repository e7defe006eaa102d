/*
 * Singleton MINA socket client that connects to one host and port, retrying until connected, and
 * redials from a listener whenever a session is destroyed. Callers set the parameters and register
 * handlers, at least the message handler, before start, because init reads them once to build the
 * connector, the filter chain and MinaClientHandler. Static flags shared by start, stop and the
 * reconnect loop decide whether init runs again and whether a dropped session is redialled. stop
 * marks the drop as normal so the loop exits, and it clears the objects so the next start rebuilds
 * them.
 */
package com.gardera.minaclient.android.core.impl;

import com.gardera.minaclient.android.core.ICommonMinaService;
import com.gardera.minaclient.android.core.codec.factory.CustomMessageCodecFactory;
import com.gardera.minaclient.android.core.impl.handler.MinaClientHandler;
import com.gardera.minaclient.android.core.impl.listener.MinaClientReconnectListener;
import com.gardera.minaclient.android.custom.IConnectCreatedListener;
import com.gardera.minaclient.android.custom.IMessageHandler;
import com.gardera.minaclient.android.custom.IOutlineHandler;
import com.gardera.minaclient.android.custom.IReconnectListener;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executors;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.LoggingFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;

public class MinaClient implements ICommonMinaService {

	// 启动本实例
	private static MinaClient instance = new MinaClient();

	static {
		// Runs once at class load, before any connection, so the JVM favours IPv4 for the sockets
		// it opens.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}

	// 是否是正常的断开
	private static boolean isNormalLoginout = false;

	// 是否是完成初始化
	private static boolean isInitFinished = false;

	// 是否是完成启动
	private static boolean isStartFinished = false;

	// ---------------------------------Mina连接服务器的参数-------------------------------------//

	// 远程主机的地址
	private String remoteAddress = "127.0.0.1";

	// 远程主机的端口
	private int remotePort = 9000;

	// 超时时间，连接服务器的超时时间
	private int connectTimeout = 2 * 60;

	// 心跳 先保持先5秒发一次心跳
	private int sessionIdleTime = 5;

	// 如果断开连接，重连的时间（单位：毫秒）====》10秒
	private long reconnectionTime = (long) (10 * 1000);

	// 启动时连接服务器失败后的重试间隔====》3秒
	private long connectServerTryIntervalTime = (long) (3 * 1000);

	// -------------------------------------------------------------------------------------------//

	private SocketAddress address = null;

	/**
	 * Built by init and reused by start and the reconnect loop. stop sets it to null, so init must
	 * run again before the next connect.
	 */
	private SocketConnector connector = null;

	private MinaClientHandler handler = null;

	/**
	 * The live session, replaced on each successful connect or reconnect and returned by
	 * getCurrentSession.
	 */
	private IoSession clientSession = null;

	// ------------------------------------ 注册Handler-------------------------------------------//

	private IMessageHandler messageHandler = null;

	private IOutlineHandler outlineHandler = null;

	private IReconnectListener reconnectListener = null;

    private IConnectCreatedListener connectCreatedListener = null;
	// ----------------------------------------- 信号-------------------------------------------//

	// Mina客户端的心跳断开的重连信号。
	private boolean isReconnectSuccess = false;

	/**
	 * Private so that getInstance is the only way to reach the client.
	 */
	private MinaClient() {
	}

	public void setReconnectionTime(long reconnectionTime) {
		this.reconnectionTime = reconnectionTime;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setSessionIdleTime(int sessionIdleTime) {
		this.sessionIdleTime = sessionIdleTime;
	}

	public void setConnectServerTryIntervalTime(long connectServerTryIntervalTime) {
		this.connectServerTryIntervalTime = connectServerTryIntervalTime;
	}

	/**
	 * 取得本单例类的对象
	 */
	public static MinaClient getInstance() {
		return instance;
	}

	// ------------------------------------------ set方法注册-----------------------------------------//

	/**
	 * 绑定消息的接受器
	 * 
	 * @param messageHandler
	 */
	public void registMessageHandler(IMessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	/**
	 * 绑定服务器的心跳客户端离线通知接收器
	 * 
	 * @param outlineHandler
	 */
	public void registOutlineHandler(IOutlineHandler outlineHandler) {
		this.outlineHandler = outlineHandler;
	}

	/**
	 * 绑定心跳客户端离线后再上线通知发送器
	 * 
	 * @param reconnectListener
	 */
	public void registReconnectListener(IReconnectListener reconnectListener) { 
		this.reconnectListener = reconnectListener;
	}

    public void registConnectCreatedListener(IConnectCreatedListener connectCreatedListener) {
        this.connectCreatedListener = connectCreatedListener;
    }
	// ---------------------------------------- Mina客户端启动初始化（启动前置方法）---------------------------------//

	private void init() throws Exception {
		// Built from the current remoteAddress and remotePort, so setters called after init have
		// no effect until stop and a new start.
		address = new InetSocketAddress(remoteAddress, remotePort);
		// 设置处理IO事件的线程和连接数
		connector = new SocketConnector(Runtime.getRuntime().availableProcessors() + 1, Executors.newCachedThreadPool());
		// The MANUAL thread model leaves threading to the ExecutorFilter added at the end of the
		// chain, so handler events run on its cached pool.
		connector.getDefaultConfig().setThreadModel(ThreadModel.MANUAL);
		// 设置缓冲区
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		// Clears a normal-logout mark left by stop or setNormalLoginoutStatus, so the new
		// connector's reconnect loop can run.
		if (isNormalLoginout) {
			isNormalLoginout = false;
		}
		// 设置连接超时
		connector.getDefaultConfig().setConnectTimeout(connectTimeout);
		// 设置日志过滤器
		connector.getDefaultConfig().getFilterChain().addLast("logger", new LoggingFilter());
		//自定义的编码解码器（用于保证实际接收的数据和接收到的数据保持一致）
		connector.getDefaultConfig().getFilterChain().addLast("codec", new ProtocolCodecFilter(new CustomMessageCodecFactory()));
		// 消息事件
		connector.getDefaultConfig().getFilterChain().addLast("threadPool", new ExecutorFilter(Executors.newCachedThreadPool()));
		// Only messageHandler is checked here. Without it, init throws before the listener is
		// added or isInitFinished is set.
		if (messageHandler != null) {
			handler = new MinaClientHandler(sessionIdleTime, messageHandler, outlineHandler, reconnectListener);
		} else {
			throw new Exception("messageHandler can not null!");
		}
		// 断开连接进行重连的监听器
		connector.addListener(new MinaClientReconnectListener() {
			@Override
			public void sessionDestroyed(IoSession session) {
				// Blocks inside sessionDestroyed and redials every reconnectionTime ms until a
				// normal logout is marked or a session comes back.
				while (!isNormalLoginout && !isReconnectSuccess) {
					try {
						ConnectFuture future = connector.connect(address, handler);
						future.join();
						if (future.isConnected()) {
							final IoSession reconnectSession = future.getSession();
							// A session is accepted if it is still open or connected. Otherwise
							// the loop sleeps and dials again.
							if (reconnectSession != null && (!reconnectSession.isClosing() || reconnectSession.isConnected())) {
								clientSession = reconnectSession;
								if (reconnectListener != null) {
									reconnectListener.reconnectRequestSuccess(clientSession);
								}
								isReconnectSuccess = true;
							} else { // 重连不成功
								isReconnectSuccess = false;
								try {
									Thread.sleep(reconnectionTime);
								} catch (final InterruptedException e1) {
								}
							}
						} else {
							isReconnectSuccess = false;
							try {
								Thread.sleep(reconnectionTime);
							} catch (final InterruptedException e1) {
							}
						}
					} catch (final Exception ex) {
						try {
							Thread.sleep(reconnectionTime);
						} catch (final InterruptedException e1) {
						}
						continue;
					}
				}

				// Resets the success flag after the loop ends, so the next destroyed session
				// starts a fresh reconnect cycle.
				if (isReconnectSuccess) {
					isReconnectSuccess = false;
				}
			}
		});
		isInitFinished = true;
	}

	// ---------------------------------------- Mina客户端启动启动 ---------------------------------//

	/**
	 * 开启mina客户端
	 */
	@Override
	public void start() throws Exception {
		// init only runs on the first start or after stop, because stop clears isInitFinished.
		if (!isInitFinished) {
			init();
		}
		if (isInitFinished && !isStartFinished) {
			ConnectFuture future = null;
			// Loops until a connected future is obtained, sleeping connectServerTryIntervalTime ms
			// after each failed attempt or exception. It never gives up, so start blocks its
			// caller until the server answers.
			while (future == null || !future.isConnected()) {
				try {
					future = connector.connect(address, handler);
					future.join();
					// 连接建立失败则等待后继续尝试连接
					final IoSession session = future.getSession();
					if (session != null && (!session.isClosing() || session.isConnected())) {
						clientSession = session;
                        // connectCreatedListener is called with no null check, so one must be
                        // registered before start.
                        connectCreatedListener.connectCreatedSuccess();
					} else {
						try {
							Thread.sleep(connectServerTryIntervalTime);
						} catch (final InterruptedException e1) {
						}
						continue;
					}
				} catch (final Exception ex) {
					try {
						Thread.sleep(connectServerTryIntervalTime);
					} catch (final InterruptedException e1) {
					}
					continue;
				}
			}
			// Marks start as done, so further calls return at once until stop resets the flag.
			isStartFinished = true;
		}
	}

	// ---------------------------------------- Mina客户端停止 ---------------------------------//

	/**
	 * 强制关闭当前连接（正常的断开）
	 */
	@Override
	public void stop() {
		// Flagging a normal logout before closing lets the reconnect listener skip redialling when
		// this close destroys the session.
		isNormalLoginout = true;
		isInitFinished = false;
		isStartFinished = false;
		if (clientSession != null) {
			clientSession.close();
		}
		address = null;
		connector = null;
		handler = null;
		clientSession = null;
		// The message handler is cleared as well, so it must be registered again before the next
		// start, or init throws.
		messageHandler = null;
	}

	// ---------------------------------------- Mina客户端当前的session ---------------------------------//

	public IoSession getCurrentSession() {
		return clientSession;
	}

	/**
	 * 表明该断开是正常的断开
	 */
	public static void setNormalLoginoutStatus() {
		// Marks the next disconnect as intentional without tearing the client down, which keeps
		// the reconnect loop from redialling. init clears the mark the next time it runs.
		isNormalLoginout = true;
	}
}
