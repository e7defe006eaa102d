/*
 * Builds each frame in an auto-expanding buffer: the int byte count first, then the text, then a
 * flip before handing the buffer to the output.
 */
package com.gardera.minaclient.android.core.codec;

import java.nio.charset.Charset;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 与CustomMessageDecoder对应：4字节长度（大端，utf-8字节数）+ utf-8 内容
 */
public class CustomMessageEncoder extends ProtocolEncoderAdapter {

	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {
		// 写出的是字符串命令，如 "2"、"1@@登录名@@学校@@设备号"
		String msg = message.toString();
		// 100 is only the starting capacity; auto-expand grows it for longer messages.
		ByteBuffer buf = ByteBuffer.allocate(100).setAutoExpand(true);
		// 长度按字节计，不按字符计
		buf.putInt(msg.getBytes("UTF-8").length);
		buf.putString(msg, Charset.forName("utf-8").newEncoder());
		// flip sets the limit to the written length and the position to 0, so out.write sends only
		// the frame.
		buf.flip();
		out.write(buf);
	}
}
