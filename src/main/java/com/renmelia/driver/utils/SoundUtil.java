/*
 * Plays a sound resource once, releasing its MediaPlayer in the completion listener so each call
 * frees its own player when playback ends.
 */
package com.renmelia.driver.utils;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundUtil {
    public static void playSound(Context context, int resID) {
        MediaPlayer mp = MediaPlayer.create(context, resID);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }
}
