/*
 * Supplies Android MediaPlayer objects through one shared singleton instance.
 */
package com.vungle.ads.internal.ui.view;

import android.media.MediaPlayer;

import unnamed.fp0;
import unnamed.m90;

public final class MediaPlayerFactory extends fp0 implements m90 {
    public static final MediaPlayerFactory instance = new MediaPlayerFactory();

    public MediaPlayerFactory() {
        super(0);
    }

    @Override // unnamed.m90
    public final Object invoke() {
        // Nothing is cached, so every call constructs a fresh player and no two calls share one.
        return new MediaPlayer();
    }
}
