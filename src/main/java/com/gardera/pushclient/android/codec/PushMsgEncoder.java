/*
 * Writes a JSONObject as a 4-byte length followed by its UTF-8 text, which is the framing the
 * decoder reads.
 */
package com.gardera.pushclient.android.codec;

import java.nio.charset.Charset;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.json.JSONObject;

public class PushMsgEncoder extends ProtocolEncoderAdapter {
	@Override
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {
		String json = ((JSONObject) message).toString();
		// The buffer grows on its own, so JSON longer than 100 bytes still fits.
		ByteBuffer buf = ByteBuffer.allocate(100).setAutoExpand(true);
		buf.putInt(json.getBytes("UTF-8").length); // 消息的字节长度
		buf.putString(json, Charset.forName("utf-8").newEncoder());// 消息的内容
		// Flip so the buffer is read from the start up to what was written.
		buf.flip();
		out.write(buf);
	}
}
