/*
 * Maintains one MINA TCP session to a push server and exchanges JSON messages whose "type" field
 * selects keepalive "0", publish "1", appId registration "2", clientId registration "3" and
 * receipt acknowledgement "4". init connects in a loop and registers the appId read from manifest
 * meta-data. It also installs a handler that turns each incoming message into a PushObject using
 * the objectName-to-class map, then acks it when the subclass callback accepts it. A session
 * listener reconnects and re-registers whenever a session is destroyed, unless releaseConn asked
 * for the shutdown or the session was discarded. Every send method writes through the shared
 * clientSession, which init and the reconnect loop replace.
 */
package com.pelderia.pushclient.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelderia.pushclient.android.codec.factory.PushMsgCodecFactory;
import com.pelderia.pushclient.android.data.PushObject;
import com.pelderia.pushclient.android.exception.PushObjectConverterException;
import com.pelderia.pushclient.android.exception.SessionClosedException;
import com.google.gson.Gson;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.LoggingFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushClient {

	static {
		// Set when the class loads, so these apply to every socket the process opens afterwards,
		// not only to this client's.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}
	
	private String serviceAddress = "127.0.0.1";// 默认为本机
	
	private int servicePort = 9000;// 默认端口号为9000
	
	private int connectTimeout = 120;// 连接服务器的超时时间（单位：秒）
	
	/**
	 * Seconds without a write before sessionIdle sends a keepalive; each session gets it as it
	 * opens.
	 */
	private int idleTime = 5;// 通道空闲时间
	
	/**
	 * Session used by every send method; null until the first connect, then replaced by each
	 * successful reconnect.
	 */
	private IoSession clientSession = null;
	
	/**
	 * Set by releaseConn before it closes the session so the reconnect listener stops; init clears
	 * it again.
	 */
	private boolean isNormalLoginout = false;// 是否为正常退出
	
	/**
	 * Ends the reconnect loop once true; reset to false after a loop for an abnormal close so the
	 * next destroyed session reconnects again.
	 */
	private boolean isReconnectSuccess = false;// 是否重连成功
	
	/**
	 * Written by the write-completion listener and read after the semaphore wait, so it reflects
	 * whether the last appId message was written.
	 */
	private boolean isAppIdRegisted = false;// 注册AppId是否成功
	
	private boolean isClientIdRegisted = false;// 注册ClientId是否成功
	
	/**
	 * Starts with no permits so acquire blocks until the write listener releases one; each
	 * registration call takes back the permit it waits for.
	 */
	private final Semaphore appIdSemaphore = new Semaphore(0);// 控制注册AppId信号量
	
	/**
	 * Same handshake as appIdSemaphore, used by registClientId.
	 */
	private final Semaphore clientIdSemaphore = new Semaphore(0);// 控制注册ClientId信号量
	
	private Gson gson = new Gson();
	
	private String appId;
	
	/**
	 * Session attribute key marking sessions this client closed on purpose, so the reconnect
	 * listener ignores their destruction.
	 */
	private static final String DISCARDED_SESSION = PushClient.class.getName() + ".discarded";
	
	/**
	 * Leaves appId null, so init ends with InvalidParameterException at its first connected
	 * registration.
	 */
	public PushClient() {
		
	}
	
	/**
	 * Reads appId from the PUSH_APPKEY application meta-data entry; if the package is not found
	 * the stack trace is printed and appId stays null, which makes init throw when it registers.
	 */
	public PushClient(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),  
	                PackageManager.GET_META_DATA);
			appId = appInfo.metaData.getString("PUSH_APPKEY");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void setServiceAddress(String serviceAddress) {
		this.serviceAddress = serviceAddress;
	}

	public void setServicePort(int servicePort) {
		this.servicePort = servicePort;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	/**
	 * 接收到的数据回调
	 * @param objectName
	 * @param pushObject
	 * @return
	 */
	public abstract boolean onReceiveData(String objectName, PushObject pushObject);
	
	public abstract void onConnSuccess(IoSession session, PushClient pushClient);
	
	public abstract void onReconnSuccess(IoSession session, PushClient pushClient);
	
	/**
	 * 接收到数据处理
	 * 
	 * @param guid
	 * @param objectName
	 * @param pushObject
	 */
	public final void processReceiveData(String guid, String objectName, PushObject pushObject) {
		// 用户业务处理，成功则确认接收
		boolean result = this.onReceiveData(objectName, pushObject);
		// An ack is written only when onReceiveData returns true; a closed session or JSON failure
		// while acking is swallowed, leaving that message unacknowledged.
		try {
			if (result) {
				this.ackReceiveData(guid);
			}
		} catch (PushObjectConverterException | SessionClosedException e) {
		}
	}
	
	/**
	 * 客户端初始化
	 * 
	 * @throws Exception
	 */
	public void init(final Map<String, String> classNames) throws Exception {
		// Built once and reused by the first-connect loop and by every reconnect.
		final SocketAddress address = new InetSocketAddress(serviceAddress, servicePort);
		// Uses one more I/O processor than the CPU count; with ThreadModel.MANUAL MINA adds no
		// executor itself, so the threadPool filter below supplies one.
		final SocketConnector connector = new SocketConnector(Runtime.getRuntime().availableProcessors() + 1,Executors.newCachedThreadPool());
		connector.getDefaultConfig().setThreadModel(ThreadModel.MANUAL);
		
		// These are static MINA settings (heap buffers from a simple allocator), so they affect
		// every MINA user in the process.
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		
		// Clears an earlier releaseConn so a re-initialised client reconnects again after abnormal
		// closes.
		if (isNormalLoginout) {
			this.isNormalLoginout = false;
		}
		connector.getDefaultConfig().setConnectTimeout(this.connectTimeout);

		// Incoming events pass logger, codec, then threadPool before the handler, so the handler
		// runs on a pool thread with decoded messages; writes pass the chain in reverse.
		connector.getDefaultConfig().getFilterChain().addLast("logger", new LoggingFilter());
		connector.getDefaultConfig().getFilterChain().addLast("codec", new ProtocolCodecFilter(new PushMsgCodecFactory()));
		connector.getDefaultConfig().getFilterChain().addLast("threadPool", new ExecutorFilter(Executors.newCachedThreadPool()));
		// Shared by every session this client opens, reconnected ones included.
		final IoHandlerAdapter handler = new IoHandlerAdapter() {
			@Override
			public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
				// Closing leads to sessionDestroyed, which the reconnect listener turns into a new
				// connection unless the session was discarded or released.
				session.close();
			}

			@Override
			public void messageReceived(IoSession session, Object message) throws Exception {
				// Expects the codec to yield a JSONObject with objectName, guid and pushContent; a
				// missing key throws JSONException, which reaches exceptionCaught and closes the
				// session.
				JSONObject contentObj = (JSONObject) message;
				System.out.println("\u6536\u5230\u63a8\u9001\u6570\u636e: " + contentObj.toString());
				JSONObject pushContent = contentObj.getJSONObject("pushContent");
				String objectName = contentObj.getString("objectName");
				// 处理获取到的数据
				Class<?> clazz = Class.forName(classNames.get(objectName));
				// Gson builds an instance of the mapped class from pushContent; that class must
				// extend PushObject or the cast fails.
				PushObject pushObject = (PushObject) gson.fromJson(pushContent.toString(), clazz);
				String guid = contentObj.getString("guid");
				processReceiveData(guid, objectName, pushObject);
			}

			@Override
			public void sessionClosed(IoSession session) throws Exception {
				session.close();
			}

			@Override
			public void sessionCreated(IoSession session) throws Exception {
			}

			@Override
			public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
				// Only writer idleness triggers a keepalive because sessionOpened sets only
				// WRITER_IDLE; with idleTime 5, a session that writes nothing for 5 seconds sends
				// {"type":"0"}.
				if (status == IdleStatus.WRITER_IDLE) {
					JSONObject keepalive = new JSONObject();
					keepalive.put("type", "0");
					session.write(keepalive);
				}
			}

			@Override
			public void sessionOpened(IoSession session) throws Exception {
				session.setIdleTime(IdleStatus.WRITER_IDLE, idleTime);
			}
		};
		// Runs when a session is destroyed, including ones closed by exceptionCaught or
		// sessionClosed but not ones discarded after a failed appId registration, and retries
		// until it reconnects and re-registers the appId or releaseConn() sets isNormalLoginout.
		connector.addListener(new PushClientReconnListener() {
			@Override
			public void sessionDestroyed(IoSession session) {
				// Skipping marked sessions keeps a failed registration inside this loop from
				// starting a second reconnect loop.
				if (session.getAttribute(DISCARDED_SESSION) != null) {
					return;
				}
				// Retries with no delay between attempts; each pass connects, makes the new
				// session current and re-registers the appId.
				while (!isNormalLoginout && !isReconnectSuccess) {
					try {
						ConnectFuture future = connector.connect(address, handler);
						future.join();
						if (future.isConnected()) {
							IoSession reconnSession = future.getSession();
							// Published before registering because registAppId checks and writes
							// through clientSession.
							PushClient.this.clientSession = reconnSession;
							boolean result = false;
							try {
								result = registAppId(appId);
							} finally {
								// A session whose registration returned false or threw is
								// discarded before the loop tries again.
								if (!result) {
									discardSession(reconnSession);
								}
							}
							if (result) {
								isReconnectSuccess = true;
								PushClient.this.onReconnSuccess(reconnSession, PushClient.this);
							}
						} else {
							isReconnectSuccess = false;
						}
					} catch (SessionClosedException e) {
						isReconnectSuccess = false;
					} catch (PushObjectConverterException e) {
					} catch (Exception e) {
						isReconnectSuccess = false;
					}
				}
				// 若为异常退出，重置重连标识
				if (!isNormalLoginout) {
					// Without this reset, the true left by a successful pass would make the while
					// condition false on the next destroyed session, and no reconnect would
					// happen.
					isReconnectSuccess = false;// 标识需重置
				}
			}
		});
		
		// 循环连接直至成功
		ConnectFuture future = null;
		// A future set back to null forces another attempt. A connected future ends the loop even
		// when registration returned false, and in that case onConnSuccess is skipped.
		while (future == null || !future.isConnected()) {
			try {
				future = connector.connect(address, handler);
				future.join();
				if (future.isConnected()) {
					IoSession session = future.getSession();
					this.clientSession = session;
					boolean result = this.registAppId(appId);
					if (result) {
						this.onConnSuccess(session, PushClient.this);
					}
				}
			} catch (PushObjectConverterException e) {
			} catch (SessionClosedException e) {
				// The session closed before registration could write, so it is discarded to keep
				// the listener from also reconnecting, then the loop retries.
				discardSession(future.getSession());
				future = null;
			} catch (InvalidParameterException e) {
				// A blank appId fails on every attempt, so init stops and passes the exception on.
				discardSession(future.getSession());
				throw e;
			} catch (Exception e) {
				// Other failures can happen before or after connecting; only a connected session
				// has anything to discard.
				if (future != null && future.isConnected()) {
					discardSession(future.getSession());
				}
				future = null;
			}
		}

	}
	
	private void discardSession(IoSession session) {
		// The marker is set before close so it is already present when the listener's
		// sessionDestroyed runs.
		session.setAttribute(DISCARDED_SESSION, Boolean.TRUE);
		session.close();
	}
	
	/**
	 * 正常退出
	 */
	public void releaseConn() {
		// Set before closing so the destroyed-session listener sees it and skips reconnecting.
		this.isNormalLoginout = true;
		if (this.clientSession != null) {
			this.clientSession.close();
		}
	}
	
	/**
	 * 检测客户端Session是否已关闭，已关闭返回true
	 * @return
	 */
	public boolean isSessionClosed() {
		// A session that is closing but still connected counts as open.
		return this.clientSession == null 
				|| (this.clientSession.isClosing() && !this.clientSession.isConnected()) ? true : false;
	}
	
	public boolean isAppIdRegisted() {
		return isAppIdRegisted;
	}
	
	public boolean isClientIdRegisted() {
		return isClientIdRegisted;
	}
	
	/**
	 * 推送数据接收确认
	 * 
	 * @param guid
	 * @throws InvalidParameterException
	 * @throws PushObjectConverterException
	 * @throws SessionClosedException
	 */
	private final void ackReceiveData(String guid) throws PushObjectConverterException, SessionClosedException {
		// Sends {"guid":guid,"type":"4"} without waiting for the write; a blank guid throws the
		// unchecked InvalidParameterException.
		if (guid == null || guid.trim().length() == 0) {
			throw new InvalidParameterException("guid\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u65e0\u6548\u53c2\u6570\u3002");
		}
		if (this.isSessionClosed()) {
			throw new SessionClosedException("\u7528\u6237\u4f1a\u8bdd\u5173\u95ed\u3002");
		}
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("guid", guid);
			jsonObj.put("type", "4");
			this.clientSession.write(jsonObj);
		} catch (JSONException e) {
			throw new PushObjectConverterException("\u63a8\u9001\u5bf9\u8c61\u8f6c\u5316\u5f02\u5e38\u3002");
		}
	}
	
	/**
	 * 注册AppId
	 * 
	 * @param appId
	 * @throws InvalidParameterException
	 * @throws PushObjectConverterException
	 * @throws SessionClosedException
	 */
	public boolean registAppId(String appId) throws PushObjectConverterException, SessionClosedException {
		if (appId == null || appId.trim().length() == 0) {
			throw new InvalidParameterException("appId\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u65e0\u6548\u53c2\u6570\u3002");
		}
		if (this.isSessionClosed()) {
			throw new SessionClosedException("\u7528\u6237\u4f1a\u8bdd\u5173\u95ed\u3002");
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("appId", appId);
			jsonObject.put("type", "2");
			// Blocks the caller until this write completes; the result only says whether the
			// message was written, as no server reply is read here.
			WriteFuture future = this.clientSession.write(jsonObject);
			future.addListener(new IoFutureListener() {
				@Override
				public void operationComplete(IoFuture future) {
					WriteFuture writeFuture = (WriteFuture) future;
					if (writeFuture.isWritten()) {
						isAppIdRegisted = true;
					} else {
						isAppIdRegisted = false;
					}
					appIdSemaphore.release();
				}
			});
			// Pairs with the release in operationComplete, so the permit count is back at zero
			// after each call.
			appIdSemaphore.acquire();
		} catch (InterruptedException e1) {
			
		} catch (JSONException e) {
			throw new PushObjectConverterException("\u63a8\u9001\u5bf9\u8c61\u8f6c\u5316\u5f02\u5e38\u3002");
		}
			
		return isAppIdRegisted;
	}
	
	/**
	 * 注册clientId
	 * 
	 * @param clientId
	 * @throws InvalidParameterException
	 * @throws PushObjectConverterException
	 * @throws SessionClosedException
	 */
	public boolean registClientId(String clientId) throws PushObjectConverterException, SessionClosedException {
		if (clientId == null || clientId.trim().length() == 0) {
			throw new InvalidParameterException("clientId\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u65e0\u6548\u53c2\u6570\u3002");
		}
		if (this.isSessionClosed()) {
			throw new SessionClosedException("\u7528\u6237\u4f1a\u8bdd\u5173\u95ed\u3002");
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("clientId", clientId);
			jsonObject.put("type", "3");
			// Same blocking write-then-wait handshake as registAppId, with its own flag and
			// semaphore.
			WriteFuture future = this.clientSession.write(jsonObject);
			future.addListener(new IoFutureListener() {
				@Override
				public void operationComplete(IoFuture future) {
					WriteFuture writeFuture = (WriteFuture) future;
					if (writeFuture.isWritten()) {
						isClientIdRegisted = true;
					} else {
						isClientIdRegisted = false;
					}
					clientIdSemaphore.release();
				}
			});
			clientIdSemaphore.acquire();
		} catch (InterruptedException e1) {
			
		} catch (JSONException e) {
			throw new PushObjectConverterException("\u63a8\u9001\u5bf9\u8c61\u8f6c\u5316\u5f02\u5e38\u3002");
		}
			
		return isClientIdRegisted;
	}
	
	/**
	 * 发送数据
	 * 
	 * @param guid
	 * @param clientId
	 * @param pushObject
	 * @throws InvalidParameterException
	 * @throws PushObjectConverterException
	 * @throws SessionClosedException
	 * @return
	 */
	public <T extends PushObject> boolean publishData(String guid, String clientId, T pushObject) throws PushObjectConverterException, SessionClosedException {
		// Checked here because the list overload rejects only a null list, not a null element.
		if (clientId == null) {
			throw new InvalidParameterException("\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u65e0\u6548\u53c2\u6570\u3002");
		}
		List<String> clients = new ArrayList<String>();
		clients.add(clientId);
		return publishData(guid, clients, pushObject);
	}
	
	/**
	 * 发送数据
	 * 
	 * @param guid
	 * @param clientId
	 * @param pushObject
	 * @throws InvalidParameterException
	 * @throws PushObjectConverterException
	 * @throws SessionClosedException
	 * @return
	 */
	public <T extends PushObject> boolean publishData(String guid, List<String> clientId, T pushObject) throws PushObjectConverterException, SessionClosedException {
		if (guid == null || clientId == null || pushObject == null) {
			throw new InvalidParameterException("\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u65e0\u6548\u53c2\u6570\u3002");
		}
		if (this.isSessionClosed()) {
			throw new SessionClosedException("\u7528\u6237\u4f1a\u8bdd\u5173\u95ed\u3002");
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", "1");
			jsonObject.put("guid", guid);
			// Gson serialises the id list, e.g. ["c1","c2"], which becomes the JSON array under
			// clientId.
			jsonObject.put("clientId", new JSONArray(gson.toJson(clientId)));
			jsonObject.put("objectName", pushObject.getObjectName());
			jsonObject.put("pushContent", new JSONObject(gson.toJson(pushObject)));
			// Returns true once the write is queued; the write future is not awaited, so delivery
			// failures are not reported here.
			this.clientSession.write(jsonObject);
			System.out.println("\u53d1\u5e03\u63a8\u9001\u6570\u636e: " + jsonObject.toString());
			return true;
		} catch (JSONException e) {
			throw new PushObjectConverterException("\u63a8\u9001\u5bf9\u8c61\u8f6c\u5316\u5f02\u5e38\u3002");
		}
	}
}
