/*
 * Abstract push client that keeps one MINA socket session to a push server and exchanges JSON
 * objects tagged by a "type" field: "0" keep-alive, "1" publish, "2" appId registration, "3"
 * clientId registration, "4" receipt. init builds the connector and filter chain, then blocks
 * until a first connection is made and sends the appId registration. A service listener then
 * reconnects and re-registers on every destroyed session until releaseConn marks a normal logout.
 * Received pushes are rebuilt as PushObject subclasses through the caller's objectName-to-class
 * map and Gson, handed to onReceiveData, and acknowledged when it returns true. clientSession and
 * the status flags are shared between caller threads and MINA threads.
 */
package com.gardera.pushclient.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.gardera.pushclient.android.codec.factory.PushMsgCodecFactory;
import com.gardera.pushclient.android.data.PushObject;
import com.gardera.pushclient.android.exception.PushObjectConverterException;
import com.gardera.pushclient.android.exception.SessionClosedException;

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
import org.apache.mina.common.IoServiceListener;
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

/**
 * Push客户端模块。
 * 使用此模块可实现推送功能。
 */
public abstract class PushClient {

    /**
     * 优先使用IPv4网络栈
     */
    static {
        // Set JVM-wide when the class loads, so every socket the process opens afterwards prefers
        // IPv4, not only this client's.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    /**
     * 服务地址
     */
    private String serviceAddress = "127.0.0.1";
    /**
     * 服务端口
     */
    private int servicePort = 9000;
    /**
     * 连接超时时间，单位s
     */
    private int connectTimeout = 120;
    /**
     * 空闲超时时间，单位s
     */
    private int idleTime = 5;

    /**
     * MINA会话
     */
    private IoSession clientSession = null;
    /**
     * 是否正常注销，否则一直保持连接
     */
    private boolean isNormalLoginout = false;
    /**
     * 是否断线重连成功，否则一直保持连接
     */
    private boolean isReconnectSuccess = false;

    /**
     * 用户是否已注册
     */
    private boolean isAppIdRegisted = false;
    /**
     * client是否已注册
     */
    private boolean isClientIdRegisted = false;
    /**
     * 等待appId注册写入完成
     */
    private final Semaphore appIdSemaphore = new Semaphore(0);
    /**
     * 等待clientId注册写入完成
     */
    private final Semaphore clientIdSemaphore = new Semaphore(0);
    /**
     * One Gson instance serialises outgoing client lists and pushContent and deserialises incoming
     * pushContent.
     */
    private Gson gson = new Gson();

    /**
     * Filled only from the manifest meta-data key PUSH_APPKEY by the Context constructor; init
     * refuses to start without it, and every reconnect re-sends it.
     */
    private String appId;
    /**
     * Leaves appId null, which init rejects with InvalidParameterException.
     */
    public PushClient(){}
    public PushClient(Context context){
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            this.appId = appInfo.metaData.getString("PUSH_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, the error is only printed and appId stays null, so
            // init later throws.
            e.printStackTrace();
        }
    }
    /**
     * 设置服务器地址
     *
     * @param serviceAddress 服务器地址
     */
    public void setServiceAddress(String serviceAddress) {
        // Takes effect only before init, which copies address and port into the socket address
        // reused by every reconnect; the port setter below behaves the same.
        this.serviceAddress = serviceAddress;
    }

    /**
     * 设置服务器端口
     *
     * @param servicePort 服务器端口
     */
    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    /**
     * 设置连接超时间隔
     *
     * @param connectTimeout - 连接超时时间-秒
     */
    public void setConnectTimeout(int connectTimeout) {
        // Applied to the connector's default config in init, so a later change does not reach the
        // running connector.
        this.connectTimeout = connectTimeout;
    }

    /**
     * 设置空闲超时时间
     *
     * @param idleTime - 空闲超时时间-秒
     */
    public void setIdleTime(int idleTime) {
        // Read in sessionOpened, so a change after init applies to sessions opened by later
        // reconnects.
        this.idleTime = idleTime;
    }

    /**
     * 收到服务端推送消息后执行，然后确认推送回执
     *
     * @param guid       - 消息GUID
     * @param objectName - 消息对象名称
     * @param pushObject - 消息对象
     */
    public final void processReceiveData(String guid, String objectName, final PushObject pushObject) {
        // The receipt is sent only when the subclass reports success; if onReceiveData returns
        // false or throws, the server gets no type "4" message for this guid.
        if (this.onReceiveData(objectName, pushObject)) {
            try {
                // Receipt failures from a closed session or JSON conversion are dropped; the
                // unchecked InvalidParameterException for a blank guid propagates instead.
                this.ackReceiveData(guid);
            } catch (PushObjectConverterException | SessionClosedException e) {
                // 确认失败时忽略
            }
        }
    }

    /**
     * 收到服务端推送消息后执行
     *
     * @param objectName - 消息对象名称
     * @param pushObject - 消息对象
     * @return 处理业务数据成功，返回true，否则返回false
     */
    public abstract boolean onReceiveData(String objectName, PushObject pushObject);

    /**
     * 连接成功时的业务处理
     *
     * @param session    - 连接会话
     * @param pushClient - 客户端
     */
    public abstract void onConnSuccess(IoSession session, PushClient pushClient);

    /**
     * 断线重连成功时业务处理
     *
     * @param session    - 连接会话
     * @param pushClient - 客户端
     */
    public abstract void onReconnSuccess(IoSession session, PushClient pushClient);

    /**
     * 初始化Mina客户端
     */
    public void init(final Map<String, String> classNames) throws Exception {
        // Without this check, registAppId would throw InvalidParameterException inside the connect
        // loop below, which catches it and retries without end.
        if (appId == null || appId.trim().length() == 0) {
            throw new InvalidParameterException("appId不能为空，无效参数。");
        }
        // 创建连接远程服务的连接地址
        final SocketAddress address = new InetSocketAddress(serviceAddress, servicePort);
        // 创建连接线程池
        final SocketConnector connector = new SocketConnector(Runtime.getRuntime().availableProcessors() + 1, Executors
                .newCachedThreadPool());

        // 连接器配置
        connector.getDefaultConfig().setThreadModel(ThreadModel.MANUAL);
        // Both buffer settings are static, so every MINA buffer in this JVM becomes a plain heap
        // buffer, not only this connector's.
        ByteBuffer.setUseDirectBuffers(false);
        ByteBuffer.setAllocator(new SimpleByteBufferAllocator());

        // 初始化连接相关变量
        if (isNormalLoginout) {
            isNormalLoginout = false;
        }

        // In seconds, per the field's unit; it bounds how long each connection attempt awaited by
        // cf.join() below can take.
        connector.getDefaultConfig().setConnectTimeout(connectTimeout);
        // Filters run in the order added, so inbound data passes the logger as raw bytes, then the
        // codec, which must yield the JSONObject the handler casts to, then the executor.
        connector.getDefaultConfig().getFilterChain().addLast("logger", new LoggingFilter());
        connector.getDefaultConfig().getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new PushMsgCodecFactory()));
        // Placed after the codec, so decoding stays on I/O threads while handler callbacks,
        // including the subclass's onReceiveData, run on a cached pool; ThreadModel.MANUAL means
        // no other executor is added implicitly.
        connector.getDefaultConfig().getFilterChain().addLast("threadPool", new ExecutorFilter(Executors
                .newCachedThreadPool()));

        final IoHandlerAdapter handler = new IoHandlerAdapter() {
            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                // Closing destroys the session, which starts the reconnect listener unless
                // releaseConn has set isNormalLoginout.
                session.close();
            }

            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                // Example: with classNames {"news": "a.b.News"} and
                // {"guid":"g1","objectName":"news","pushContent":{...}}, Gson builds an a.b.News
                // from pushContent and processReceiveData gets ("g1", "news", that object).
                JSONObject msg = (JSONObject) message;
                System.out.println("收到推送数据: " + msg.toString());
                JSONObject pushContent = msg.getJSONObject("pushContent");
                String objectName = msg.getString("objectName");
                // An objectName missing from classNames gives null and Class.forName throws; that
                // exception, like a missing JSON field or a class that is not a PushObject, goes
                // to exceptionCaught and closes the session.
                Class<?> clazz = Class.forName(classNames.get(objectName));
                PushObject pushObject = (PushObject) PushClient.this.gson.fromJson(pushContent.toString(), clazz);
                PushClient.this.processReceiveData(msg.getString("guid"), objectName, pushObject);
            }

            @Override
            public void sessionClosed(IoSession session) throws Exception {
                session.close();
            }

            @Override
            public void sessionCreated(IoSession session) throws Exception {
                // not implemented
            }

            @Override
            public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
                // 当空闲时发送保持活动状态消息
                if (status == IdleStatus.WRITER_IDLE) {
                    // A write resets the writer-idle timer, so this keep-alive goes out once per
                    // idleTime seconds in which nothing else was written.
                    session.write(new JSONObject().put("type", "0"));
                }
            }

            @Override
            public void sessionOpened(IoSession session) throws Exception {
                // Only writer idleness is tracked, so incoming traffic does not delay the
                // keep-alive.
                session.setIdleTime(IdleStatus.WRITER_IDLE, idleTime);
            }
        };

        IoServiceListener ioServiceListener = new PushClientReconnListener() {
            // Fired for every session this connector destroys; retries connect plus appId
            // registration until both succeed or isNormalLoginout is set, and after releaseConn's
            // close the flag is already set, so the loop is skipped.
            @Override
            public void sessionDestroyed(IoSession session) {
                // 不断的重新连接，直到连接成功
                while (!isNormalLoginout && !isReconnectSuccess) {
                    try {
                        // 开始连接
                        ConnectFuture cf = connector.connect(address, handler);
                        cf.join();
                        if (cf.isConnected()) {
                            IoSession reconnSession = cf.getSession();
                            // Published before registAppId, because registAppId and
                            // isSessionClosed read clientSession rather than the local variable.
                            PushClient.this.clientSession = reconnSession;

                            // 重新注册appId
                            if (registAppId(appId)) {
                                // 重连成功
                                isReconnectSuccess = true;
                                // Reached only when the registration write completed; otherwise
                                // isReconnectSuccess stays false and the loop opens another
                                // connection.
                                PushClient.this.onReconnSuccess(reconnSession, PushClient.this);
                            }
                        } else {
                            isReconnectSuccess = false;
                        }
                    } catch (PushObjectConverterException e) {
                        // 不抛出异常，因为需要继续进行断线重连
                    } catch (SessionClosedException e) {
                        // Leaving the flag false keeps the loop going with a fresh connection.
                        isReconnectSuccess = false;
                    } catch (Exception e) {
                        isReconnectSuccess = false;
                    }
                }

                // 非主动注销时重置重连状态
                if (!isNormalLoginout) {
                    // Reset after a successful reconnect so that the next session loss runs the
                    // loop again; without it the while condition would be false at once.
                    isReconnectSuccess = false;
                }
            }
        };

        // Registered before the first connect, so losing even the first session starts the
        // reconnect loop.
        connector.addListener(ioServiceListener);
        // 第一次连接到推送服务
        ConnectFuture cf = null;
        // init does not return while the server is unreachable; each pass makes one connection
        // attempt.
        while (cf == null || !cf.isConnected()) {
            try {
                // 开始连接
                cf = connector.connect(address, handler);
                cf.join();
                // Once connected, the loop ends whatever registAppId returns; onConnSuccess is
                // called only when the registration write completed.
                if (cf.isConnected()) {
                    IoSession session = cf.getSession();
                    this.clientSession = session;
                    // 注册appId
                    if (registAppId(appId)) {
                        // 连接成功
                        this.onConnSuccess(session, this);
                    }
                }
            } catch (PushObjectConverterException e) {
                // 不抛出异常，因为需要继续尝试连接到服务器
            } catch (SessionClosedException e) {
                // Clearing cf forces a new connection; PushObjectConverterException above leaves
                // cf set, so a connected cf ends the loop.
                cf = null;
            } catch (Exception e) {
                cf = null;
            }
        }
    }

    /**
     * 释放Mina连接
     */
    public void releaseConn() {
        // Set before closing, because the close fires sessionDestroyed, whose loop must already
        // see true.
        this.isNormalLoginout = true;
        if (this.clientSession != null) {
            this.clientSession.close();
        }
    }

    /**
     * 检查Mina连接是否不可用。
     *
     * @return true - 不可用
     */
    private boolean isSessionClosed() {
        // A session that is closing but still connected counts as open; only null, or closing and
        // disconnected, counts as closed.
        if (this.clientSession == null || (this.clientSession.isClosing() && !this.clientSession.isConnected())) {
            return true;
        }
        return false;
    }

    /**
     * 获取用户是否已注册
     *
     * @return true - 已注册
     */
    public boolean isAppIdRegisted() {
        return isAppIdRegisted;
    }

    /**
     * 获取客户端是否已注册
     *
     * @return true - 已注册
     */
    public boolean isClientIdRegisted() {
        return isClientIdRegisted;
    }

    /**
     * 确认接收到推送消息
     *
     * @param guid - 消息guid
     * @throws PushObjectConverterException - 传输对象转换异常
     * @throws SessionClosedException       - 连接关闭异常
     */
    private final void ackReceiveData(String guid) throws PushObjectConverterException, SessionClosedException {
        // Example: guid "g1" is sent as {"guid":"g1","type":"4"}; a blank guid is rejected before
        // the session is checked, and the write is not awaited.
        if (guid == null || guid.trim().length() == 0) {
            throw new InvalidParameterException("guid不能为空，无效参数。");
        }

        if (isSessionClosed()) {
            throw new SessionClosedException("用户会话关闭。");
        } else {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject().put("guid", guid).put("type", "4");
            } catch (JSONException e) {
                throw new PushObjectConverterException("推送对象转化异常。");
            }
            clientSession.write(jsonObj);
        }
    }

    /**
     * 注册应用
     *
     * @param appId - 应用Id
     * @return true - 注册成功，false - 注册失败
     * @throws PushObjectConverterException - 传输对象转换异常
     * @throws SessionClosedException       - 连接关闭异常
     */
    public boolean registAppId(String appId) throws PushObjectConverterException, SessionClosedException {
        // Sends {"appId":id,"type":"2"} and waits for the write to finish; true means the bytes
        // reached the socket, not that the server accepted the appId.
        if (appId == null || appId.trim().length() == 0) {
            throw new InvalidParameterException("appId不能为空，无效参数。");
        }

        if (isSessionClosed()) {
            throw new SessionClosedException("用户会话关闭。");
        } else {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject().put("appId", appId).put("type", "2");
                WriteFuture writeFuture = this.clientSession.write(jsonObj);
                // Runs on a MINA thread when the write completes; releasing the permit after
                // setting isAppIdRegisted makes the new value visible to the waiting caller.
                writeFuture.addListener(new IoFutureListener() {
                    @Override
                    public void operationComplete(IoFuture future) {
                        WriteFuture wf = (WriteFuture) future;
                        if (wf.isWritten()) {
                            isAppIdRegisted = true;
                        } else {
                            isAppIdRegisted = false;
                        }
                        appIdSemaphore.release();
                    }
                });
                // appIdSemaphore starts with no permits, so this blocks until a listener releases
                // one.
                appIdSemaphore.acquire();
            } catch (InterruptedException e) {
                // 不处理，代表失败
            } catch (JSONException e) {
                throw new PushObjectConverterException("推送对象转化异常。");
            }
        }
        // After an interrupt, this returns whatever isAppIdRegisted already held, possibly from an
        // earlier call.
        return isAppIdRegisted;
    }

    /**
     * 注册客户端
     *
     * @param clientId - 客户端标示 ID
     * @return true - 注册成功，false - 注册失败
     * @throws PushObjectConverterException - 传输对象转换异常
     * @throws SessionClosedException       - 连接关闭异常
     */
    public boolean registClientId(String clientId) throws PushObjectConverterException, SessionClosedException {
        // Same pattern as registAppId, with {"clientId":id,"type":"3"}, its own semaphore and
        // isClientIdRegisted; unlike appId, a clientId is not re-sent on reconnect.
        if (clientId == null || clientId.trim().length() == 0) {
            throw new InvalidParameterException("clientId不能为空，无效参数。");
        }

        if (isSessionClosed()) {
            throw new SessionClosedException("用户会话关闭。");
        } else {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject().put("clientId", clientId).put("type", "3");
                WriteFuture writeFuture = this.clientSession.write(jsonObj);
                writeFuture.addListener(new IoFutureListener() {
                    @Override
                    public void operationComplete(IoFuture future) {
                        WriteFuture wf = (WriteFuture) future;
                        if (wf.isWritten()) {
                            isClientIdRegisted = true;
                        } else {
                            isClientIdRegisted = false;
                        }
                        clientIdSemaphore.release();
                    }
                });
                clientIdSemaphore.acquire();
            } catch (InterruptedException e) {
                // 不处理，代表失败
            } catch (JSONException e) {
                throw new PushObjectConverterException("推送对象转化异常。");
            }
        }
        return isClientIdRegisted;
    }

    /**
     * 发布推送消息给某个客户端
     *
     * @param guid       消息唯一标示
     * @param clientId   - 客户端ID
     * @param pushObject - 推送对象
     * @return 发布成功任务成立
     * @throws PushObjectConverterException - 传输对象转换异常
     * @throws SessionClosedException       - 连接关闭异常
     */
    public <T extends PushObject> boolean publishData(String guid, String clientId, T pushObject)
            throws PushObjectConverterException, SessionClosedException {

        // Only clientId is checked here; the list overload checks guid and pushObject.
        if (null == clientId) {
            throw new InvalidParameterException("参数不能为空，无效参数。");
        }
        List<String> clientIds = new ArrayList<String>();
        clientIds.add(clientId);
        return publishData(guid, clientIds, pushObject);
    }

    /**
     * 发布推送消息给某个或者某些客户端
     *
     * @param guid       消息唯一标示
     * @param clientId   - 客户端ID集合
     * @param pushObject - 推送对象
     * @return 发布成功任务成立
     * @throws PushObjectConverterException - 传输对象转换异常
     * @throws SessionClosedException       - 连接关闭异常
     */
    public <T extends PushObject> boolean publishData(String guid, List<String> clientId, T pushObject)
            throws PushObjectConverterException, SessionClosedException {
        // An empty client list passes these checks and is sent as an empty array.
        if (null == guid || null == clientId || null == pushObject) {
            throw new InvalidParameterException("参数不能为空，无效参数。");
        } else if (isSessionClosed()) {
            throw new SessionClosedException("用户会话关闭。");
        } else {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("type", "1");
                jsonObj.put("guid", guid);
                // Example: ["c1","c2"] becomes a Gson JSON array string, parsed back into a
                // JSONArray holding both ids.
                jsonObj.put("clientId", new JSONArray(gson.toJson(clientId)));
                jsonObj.put("objectName", pushObject.getObjectName());
                // pushContent is Gson's serialisation of the object's fields; a receiver rebuilds
                // it with the class registered for objectName.
                jsonObj.put("pushContent", new JSONObject(gson.toJson(pushObject)));
                clientSession.write(jsonObj);
                System.out.println("发布推送数据: " + jsonObj.toString());
            } catch (JSONException e) {
                throw new PushObjectConverterException("推送对象转化异常。");
            }
        }
        // true only means the message was queued for writing; the write outcome is not checked.
        return true;
    }
}
