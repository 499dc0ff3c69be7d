/*
 * Stand-in for the liveness UI's IMediaPlayer: plays the raw sound of a step. A sound that is not
 * there completes at once, so a completion listener is always called.
 */
package com.megvii.livenessdetection.ui.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.megvii.livenessdetection.Detector;

import java.util.Locale;

public class IMediaPlayer {
	private final Context context;
	private MediaPlayer mediaPlayer;

	public IMediaPlayer(Context context) {
		this.context = context;
	}

	/**
	 * Stops and frees the sound now playing, if any.
	 */
	public void reset() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void doPlay(int rawId) {
		doPlay(rawId, null);
	}

	/**
	 * @param rawId the raw sound, or 0 for none
	 * @param listener called when the sound ends; called at once when there is no sound
	 */
	public void doPlay(int rawId, MediaPlayer.OnCompletionListener listener) {
		reset();
		MediaPlayer player = rawId == 0 ? null : MediaPlayer.create(context, rawId);
		if (player == null) {
			if (listener != null) {
				listener.onCompletion(null);
			}
			return;
		}
		mediaPlayer = player;
		player.setOnCompletionListener(listener);
		player.start();
	}

	/**
	 * @return the raw sound named after the step (e.g. "blink"), or 0 when there is none
	 */
	public int getSoundRes(Detector.DetectionType type) {
		return context.getResources().getIdentifier(type.name().toLowerCase(Locale.ROOT), "raw",
				context.getPackageName());
	}

	public void close() {
		reset();
	}
}
