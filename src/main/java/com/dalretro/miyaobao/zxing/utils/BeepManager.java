/*
 * Gives feedback for a successful scan: each call plays a short beep on the music stream and
 * vibrates briefly. The ToneGenerator is created on first use and kept until close() releases it;
 * a later call then creates a new one.
 */
package com.dalretro.miyaobao.zxing.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * 扫描成功提示: a short beep from a ToneGenerator and a short vibration.
 */
public class BeepManager {
    /**
     * Volume on ToneGenerator's 0–100 scale; the tone lasts BEEP_DURATION_MS milliseconds.
     */
    private static final int BEEP_VOLUME = 80;
    private static final int BEEP_DURATION_MS = 150;
    private static final long VIBRATE_DURATION_MS = 200L;

    private final Activity activity;
    private ToneGenerator toneGenerator;

    public BeepManager(Activity activity) {
        this.activity = activity;
        // The tone plays on the music stream, so the volume keys on this screen adjust that same
        // stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, BEEP_VOLUME);
            } catch (RuntimeException e) {
                // the audio system has no tone generator free; vibrate only
                toneGenerator = null;
            }
        }
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        }
        // The vibration runs whether or not a tone could be played; a null service just skips it.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_DURATION_MS);
        }
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
