package com.ipotensic.baselib;

import android.content.Context;
import android.media.SoundPool;

import com.drasano.idepstech.R;

/** Plays the shutter sound (R.raw.shutter); a play before the sample has loaded is skipped. */
public class SoundPoolPlayer {
    private final SoundPool soundPool = new SoundPool.Builder().build();
    private final int soundId;

    public SoundPoolPlayer(Context context) {
        soundId = soundPool.load(context, R.raw.shutter, 1);
    }

    public void play() {
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void release() {
        soundPool.release();
    }
}
