/*
 * Creates one encoder and one decoder with the factory and returns those same instances from every
 * getEncoder and getDecoder call, so every session built from this factory shares them.
 */
package com.gardera.minaclient.android.core.codec.factory;

import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

import com.gardera.minaclient.android.core.codec.CustomMessageDecoder;
import com.gardera.minaclient.android.core.codec.CustomMessageEncoder;

/**
 * 文本消息编解码工厂：字符串 <-> 4字节长度 + utf-8 内容
 */
public class CustomMessageCodecFactory implements ProtocolCodecFactory {

	/**
	 * The encoder has no fields, so a single instance can serve every session.
	 */
	private final ProtocolEncoder encoder = new CustomMessageEncoder();

	// 累积解码器把未处理的数据存在session里，可以共用一个实例
	private final ProtocolDecoder decoder = new CustomMessageDecoder();

	public ProtocolEncoder getEncoder() throws Exception {
		return encoder;
	}

	public ProtocolDecoder getDecoder() throws Exception {
		return decoder;
	}
}
