/*
 * Builder-style facade over PushClient that collects server settings and an
 * objectName-to-class-name map. registPushService creates an anonymous PushClient that forwards
 * its three callbacks to a PushServiceRegistListener, configures it and calls init, which blocks
 * until connected. Every other method delegates to that client, so registPushService must run
 * first, because client is null before it.
 */
package com.gardera.pushclient.android;

import android.content.Context;

import com.gardera.pushclient.android.data.PushObject;
import com.gardera.pushclient.android.data.annotation.PushObjectName;
import com.gardera.pushclient.android.exception.PushObjectConverterException;
import com.gardera.pushclient.android.exception.SessionClosedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class PushClientTemplate {
    private String serviceAddress;
    private int servicePort;
    /**
     * Kept unless a constructor or setter replaces it; connectTimeout is not forwarded, so the
     * client's own default applies.
     */
    private int idleTime = 5;
    private Map<String, String> classNames = new HashMap<String, String>();
    private PushClient client;
    /**
     * Set only by the four-argument constructor; PushClient(Context) calls methods on it to read
     * the appId, so registPushService needs an instance built that way.
     */
    private Context context;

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

    public PushClientTemplate registPushObject(String className) throws ClassNotFoundException {
        // A class without the annotation makes getAnnotation return null and this line throw
        // NullPointerException, and a second class with the same value replaces the first.
        // Example: a class annotated with "news" is stored as "news" mapped to its fully qualified
        // name.
        PushObjectName pushObjectName = Class.forName(className).getAnnotation(PushObjectName.class);
        classNames.put(pushObjectName.value(), className);
        return this;
    }

    public PushClientTemplate registPushService(PushServiceRegistListener listener) throws Exception {
        // Each callback only forwards to listener, so the listener's onReceiveData result decides
        // whether the push is acknowledged.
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
                return listener.onReceiveData(objectName, pushObject);
            }
        };
        client.setServiceAddress(this.serviceAddress);
        client.setServicePort(this.servicePort);
        client.setIdleTime(this.idleTime);
        // Blocks until the first connection is made; setIdleTime on this template afterwards no
        // longer reaches the client.
        client.init(this.classNames);
        return this;
    }

    public boolean registAppId(String appId) throws PushObjectConverterException, SessionClosedException {
        return client.registAppId(appId);
    }

    public boolean registClientId(String clientId) throws PushObjectConverterException, SessionClosedException {
        return client.registClientId(clientId);
    }

    public boolean isAppIdRegisted() {
        return client.isAppIdRegisted();
    }

    public boolean isClientIdRegisted() {
        return client.isClientIdRegisted();
    }

    public <T extends PushObject>  boolean publishData(String guid, String clientId, T pushObject)
            throws PushObjectConverterException, SessionClosedException {
        return client.publishData(guid, clientId, pushObject);
    }
    public <T extends PushObject> boolean publishData(String guid, List<String> clientId, T pushObject)
            throws PushObjectConverterException, SessionClosedException {
        return client.publishData(guid, clientId, pushObject);
    }

    public void releaseConn() {
        this.client.releaseConn();
    }
}
