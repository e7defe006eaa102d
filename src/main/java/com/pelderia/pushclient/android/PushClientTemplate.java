/*
 * Wraps PushClient for callers. It collects the server settings and the objectName-to-class map,
 * then registPushService builds a PushClient whose callbacks forward to a
 * PushServiceRegistListener and connects it. The remaining methods delegate to that client, so
 * registPushService must run before them.
 */
package com.pelderia.pushclient.android;

import android.content.Context;

import com.pelderia.pushclient.android.data.PushObject;
import com.pelderia.pushclient.android.data.annotation.PushObjectName;
import com.pelderia.pushclient.android.exception.PushObjectConverterException;
import com.pelderia.pushclient.android.exception.SessionClosedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * 推送客户端模板对象
 * 
 */
public class PushClientTemplate {
	
	private String serviceAddress;
	
	private int idleTime = 5;
	
	private int servicePort;
	
	/**
	 * Only the four-argument constructor sets it; PushClient reads the appId from it, so
	 * registPushService needs it.
	 */
	private Context context;
	
	private PushClient client;
	
	/**
	 * Maps each PushObjectName value to a class name; the client receives this same map and looks
	 * names up in it for each incoming message.
	 */
	private Map<String, String> classNames = new HashMap<String, String>();
	
	public PushClientTemplate() {
		
	}
	
	public PushClientTemplate(String serviceAddress, int servicePort) {
		this.serviceAddress = serviceAddress;
		this.servicePort = servicePort;
	}
	
	public PushClientTemplate(String serviceAddress, int servicePort, int idleTime) {
		this.serviceAddress = serviceAddress;
		this.servicePort = servicePort;
		this.idleTime = idleTime;
	}
	
	public PushClientTemplate(String serviceAddress, int servicePort, int idleTime, Context context) {
		this.serviceAddress = serviceAddress;
		this.servicePort = servicePort;
		this.idleTime = idleTime;
		this.context = context;
	}

	public void setServiceAddress(String serviceAddress) {
		this.serviceAddress = serviceAddress;
	}

	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	public void setServicePort(int servicePort) {
		this.servicePort = servicePort;
	}

	/**
	 * 注册推送消息体
	 * @param className
	 * @return
	 */
	public PushClientTemplate registPushObject(String className) throws ClassNotFoundException {
		// The class must carry PushObjectName; a class annotated "order" maps "order" to its full
		// name, and a later class with the same name replaces it.
		classNames.put(Class.forName(className).getAnnotation(PushObjectName.class).value(), className);
		return this;
	}
	
	/**
	 * 注册推送服务
	 * 
	 * @throws Exception
	 */
	public PushClientTemplate registPushService(final PushServiceRegistListener listener) throws Exception {
		// connectTimeout is not set here, so the client's default applies; init blocks until a
		// connection is made and throws if the appId is blank.
		this.client = new PushClient(context) {
			@Override
			public void onReconnSuccess(IoSession session, PushClient pushClient) {
				listener.onReconnSuccess(session, pushClient);
			}
			
			@Override
			public void onConnSuccess(IoSession session, PushClient pushClient) {
				listener.onConnSuccess(session, pushClient);
			}
			
			@Override
			public boolean onReceiveData(String objectName, PushObject pushObject) {
				boolean result = listener.onReceiveData(objectName, pushObject);
				return result;
			}
		};
		client.setServiceAddress(serviceAddress);
		client.setServicePort(servicePort);
		client.setIdleTime(idleTime);
		client.init(classNames);
		
		return this;
	}
	
	/**
	 * 注册AppId
	 * @param appId
	 * @return
	 * @throws PushObjectConverterException
	 * @throws SessionClosedException
	 */
	public boolean registAppId(String appId) throws PushObjectConverterException, SessionClosedException {
		// client is null until registPushService has run, so this and the other delegating methods
		// require it first.
		return client.registAppId(appId);
	}
	
	/**
	 * 注册ClientId
	 * @param clientId
	 * @return
	 * @throws PushObjectConverterException
	 * @throws SessionClosedException
	 */
	public boolean registClientId(String clientId) throws PushObjectConverterException, SessionClosedException {
		return client.registClientId(clientId);
	}
	
	public boolean isAppIdRegisted() {
		return client.isAppIdRegisted();
	}
	
	public boolean isClientIdRegisted() {
		return client.isClientIdRegisted();
	}
	
	/**
	 * 发送数据
	 * @param guid
	 * @param clientId
	 * @param pushObject
	 * @return
	 * @throws PushObjectConverterException
	 * @throws SessionClosedException
	 */
	public <T extends PushObject> boolean publishData(String guid, String clientId, T pushObject) throws PushObjectConverterException, SessionClosedException {
		return client.publishData(guid, clientId, pushObject);
	}
	
	/**
	 * 发送数据
	 * @param guid
	 * @param clientId
	 * @param pushObject
	 * @return
	 * @throws PushObjectConverterException
	 * @throws SessionClosedException
	 */
	public <T extends PushObject> boolean publishData(String guid, List<String> clientId, T pushObject) throws PushObjectConverterException, SessionClosedException {
		return client.publishData(guid, clientId, pushObject);
	}
	
	/**
	 * 释放连接
	 */
    public void releaseConn() {
        client.releaseConn();
    }
    
    /**
     * 检测Session状态
     * @return
     */
    public boolean isSessionClosed() {
    	// Before registPushService there is no client, and this reports false rather than closed.
    	return this.client != null ? client.isSessionClosed() : false;
    }

}
