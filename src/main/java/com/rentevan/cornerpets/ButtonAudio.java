package com.rentevan.cornerpets;

import android.content.Context;
import android.media.AudioManager;

import java.util.function.BooleanSupplier;

/**
 * The menu buttons' click: the system key click, only while the overlay is available.
 */
public final class ButtonAudio {
    private final AudioManager audio;
    private final BooleanSupplier available;

    public ButtonAudio(Context context, BooleanSupplier available) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.available = available;
    }

    /**
     * Plays at volume above 0 and at most 1; returns whether it played.
     */
    public boolean click(double volume) {
        if (audio == null || !available.getAsBoolean() || !(volume > 0 && volume <= 1)) return false;
        audio.playSoundEffect(AudioManager.FX_KEY_CLICK, (float) volume);
        return true;
    }
}
