/*
 * Splits a byte stream into frames, each a 4-byte length followed by that many UTF-8 bytes of
 * JSON, and emits each frame as a JSONObject. A partial frame stays in the cumulative buffer until
 * more data arrives.
 */
package com.pelderia.pushclient.android.codec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.json.JSONObject;

public class PushMsgDecoder extends CumulativeProtocolDecoder {

	@Override
	protected boolean doDecode(IoSession session, ByteBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		
		if (in.remaining() >= 4) {
			 
			//消息协议是：data大小（自定义） + data
			 
			// 在缓存中标记位置
			in.mark();
			 
			// 取得data内容 大小
			int dataSize = in.getInt();
			// A negative length cannot be framed, so the rest of the buffer is skipped before the
			// decoder fails.
			if (dataSize < 0) {
				in.position(in.limit());
				throw new ProtocolDecoderException("Invalid data size: " + dataSize);
			}
			 
			// 如果消息体没有接收完整，则重置读取，等待下一次数据到来
			if (dataSize > in.remaining()) {
				// For example, with a length of 10 and only 6 body bytes present, the buffer
				// rewinds to before the length so the whole frame is read again later.
				in.reset();
				return false;
			}
			 
			byte[] datas = new byte[dataSize];
			in.get(datas, 0, dataSize);
			 
			// 处理data内容
			String jsonString = new String(datas, "utf-8");
			if (jsonString != null && jsonString.length() > 0) {
				JSONObject jsonObject = new JSONObject(jsonString);
				out.write(jsonObject);
			}
			 
			// 如果读取内容后还粘了包，就让父类再重读  一次，进行下一次解析
			if (in.remaining() > 0) {
				// 粘了包，或者消息头没有接收完整造成的
				return true;
			}
		}
		return false;
	}

}
