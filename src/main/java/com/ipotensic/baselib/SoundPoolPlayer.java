package com.ipotensic.baselib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.drasano.idepstech.R;

/**
 * Plays the short shutter sound (R.raw.shutter). Loading is asynchronous; a play before the
 * sample is ready is silently skipped by SoundPool.
 */
public class SoundPoolPlayer {
    private SoundPool soundPool;
    private int soundId;

    public SoundPoolPlayer(Context context) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();
        soundId = soundPool.load(context, R.raw.shutter, 1);
    }

    public synchronized void play() {
        if (soundPool != null && soundId != 0) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public synchronized void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
