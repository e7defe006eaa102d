/*
 * Splits a cumulative byte stream into frames, each a 4-byte length followed by that many UTF-8
 * bytes, and emits each non-empty frame as a String.
 */
package com.gardera.minaclient.android.core.codec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class CustomMessageDecoder extends CumulativeProtocolDecoder {

    protected boolean doDecode(IoSession session, ByteBuffer buffer,
            ProtocolDecoderOutput out) throws Exception {
        // 消息格式：4字节长度 + utf-8 内容
        if (buffer.remaining() >= 4) {
        	
            // mark lets reset rewind past the length field when the body has not fully arrived.
            // For example, a header of 5 with only 3 bytes left makes it return false and wait for
            // more data.
            buffer.mark();
			int length = buffer.getInt();
            if (length < 0) {
                throw new ProtocolDecoderException("Invalid message length: " + length);
            }
            if (length > buffer.remaining()) {
            	
                buffer.reset();
                return false;
            } else {
            	
                byte[] b = new byte[length];
                buffer.get(b, 0, length);
                
                String message = new String(b, "utf-8");
                // 得到接收完成的消息包
                if(message!=null && message.length()>0){
	                out.write(message);

                }
                // Returning true makes the base decoder call again for the next frame in the same
                // buffer. A zero-length frame is consumed but not written.
                return buffer.remaining() > 0 ? true : false;
            }
        }
        return false;
    }
}
