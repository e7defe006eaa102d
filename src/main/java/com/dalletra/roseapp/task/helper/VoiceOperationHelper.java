/*
 * Plays one voice file at a time through a single MediaPlayer field. Each playVoice call first
 * stops and releases any player still held, then creates a new one. A completion listener releases
 * the new player when playback ends.
 */
package com.dalletra.roseapp.task.helper;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.dalletra.roseapp.task.helper.exception.VoiceFileNotFoundException;

import java.io.File;
import java.io.IOException;

public class VoiceOperationHelper {

	private static final String TAG = "VoiceOperationHelper";

	private MediaPlayer player;
	private Context context;

	public VoiceOperationHelper(Context context) {
		this.context = context;
	}

	public void playVoice(File voiceFile, AnimationDrawable animationDrawable) throws VoiceFileNotFoundException {

		if (null != player) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}

		if (voiceFile.exists()) {

			player = MediaPlayer.create(context, Uri.parse(voiceFile.getAbsolutePath()));

			if (null != player) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						if (null != player) {
							if (player.isPlaying()) {
								player.stop();
							}
							player.release();
							player = null;
						}
					}
				});

				// create already sets a data source, so reset returns the player to idle before
				// setDataSource is called again with the same path.
				player.reset();
				// Errors here are only logged. The only exception this method throws is
				// VoiceFileNotFoundException, when the file does not exist.
				try {
					player.setDataSource(voiceFile.getAbsolutePath());
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "播放文件异常....." + e.getMessage() + "; " + e.fillInStackTrace());
				} catch (IllegalStateException e) {
					Log.e(TAG, "播放文件异常....." + e.getMessage() + "; " + e.fillInStackTrace());
				} catch (IOException e) {
					Log.e(TAG, "播放文件异常....." + e.getMessage() + "; " + e.fillInStackTrace());
				}
			}
		} else {
			throw new VoiceFileNotFoundException("语音文件不存在");
		}
	}
}
