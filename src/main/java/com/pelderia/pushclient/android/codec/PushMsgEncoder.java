/*
 * Writes a JSONObject as the 4-byte length of its UTF-8 text followed by that text, the same
 * framing the matching decoder reads back.
 */
package com.pelderia.pushclient.android.codec;

import java.nio.charset.Charset;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.json.JSONObject;

public class PushMsgEncoder  extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {
		JSONObject jsonMsg = (JSONObject)message;
		String msg = jsonMsg.toString();
		
		ByteBuffer buf=ByteBuffer.allocate(100).setAutoExpand(true);   
		
		// The length counts UTF-8 bytes, not characters: {"a":"é"} has 9 characters but 10 bytes.
		buf.putInt(msg.getBytes("UTF-8").length);
		buf.putString(msg, Charset.forName("utf-8").newEncoder());   
		buf.flip();
		
		out.write(buf); 
	}

}
