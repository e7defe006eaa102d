/*
 * Gives MINA's codec filter the push-message encoder and decoder, each created once together with
 * the factory.
 */
package com.pelderia.pushclient.android.codec.factory;

import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

import com.pelderia.pushclient.android.codec.PushMsgDecoder;
import com.pelderia.pushclient.android.codec.PushMsgEncoder;

/**
 * 推送消息编解码工厂：JSONObject <-> 4字节长度 + utf-8 json
 */
public class PushMsgCodecFactory implements ProtocolCodecFactory {

	/**
	 * getEncoder returns this one object on every call, so all sessions using this factory write
	 * through the same encoder.
	 */
	private final ProtocolEncoder encoder = new PushMsgEncoder();

	// 累积解码器把未处理的数据存在session里，可以共用一个实例
	private final ProtocolDecoder decoder = new PushMsgDecoder();

	public ProtocolEncoder getEncoder() throws Exception {
		return encoder;
	}

	public ProtocolDecoder getDecoder() throws Exception {
		return decoder;
	}
}
