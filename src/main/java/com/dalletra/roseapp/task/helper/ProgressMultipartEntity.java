/*
 * Reports upload progress for a multipart body: writeTo wraps the destination in a
 * CountingOutputStream, so every byte the inherited MultipartEntity writes, boundaries and headers
 * included, is counted and the running total goes to the listener on the writing thread.
 */
package com.dalletra.roseapp.task.helper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 可报告上传进度的MultipartEntity：写出时统计已写的字节数
 */
public class ProgressMultipartEntity extends MultipartEntity {

	/** 上传进度回调，在写出数据的线程中调用 */
	public static interface ProgressListener {
		void progress(long num);
	}

	private final ProgressListener listener;

	public ProgressMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	/** 统计写出字节数的输出流 */
	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Forwards the chunk in one call; FilterOutputStream's default would split it into
			// single-byte write(int) calls, each counted and reported separately.
			out.write(b, off, len);
			transferred += len;
			notifyProgress();
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			notifyProgress();
		}

		private void notifyProgress() {
			if (listener != null) {
				// Reports the cumulative total, not the chunk size: writes of 4096 then 1000 bytes
				// report 4096, then 5096.
				listener.progress(transferred);
			}
		}
	}
}
