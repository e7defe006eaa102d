/*
 * Splits the inbound stream into frames of a 4-byte length followed by that many UTF-8 JSON bytes,
 * and emits one JSONObject for each non-empty frame.
 */
package com.gardera.pushclient.android.codec;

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
		boolean hasMore = false;
		if (in.remaining() >= 4) {
			in.mark();
			int messageSize = in.getInt();
			if (messageSize < 0) {
				throw new ProtocolDecoderException("Invalid message size: " + messageSize);
			}
			// If the body has not fully arrived, rewind to the mark so the length is read again
			// later; a size of 10 with only 6 bytes left returns false and waits for more data.
			if (messageSize > in.remaining()) {
				in.reset();
			} else {
				byte[] messageBytes = new byte[messageSize];
				in.get(messageBytes, 0, messageSize);
				String message = new String(messageBytes, "utf-8");
				if (message != null && message.length() > 0) {
					JSONObject object = new JSONObject(message);
					out.write(object);
				}
				// Returning true makes the cumulative base class call again for the next frame
				// already in the buffer.
				if (in.remaining() > 0) {
					hasMore = true;
				}
			}
		}
		return hasMore;
	}

}
