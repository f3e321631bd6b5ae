/*
 * Stand-in for the device's sound pool loader: a sound pool loads a raw sound and then reports the
 * load complete, as a device does shortly after load(). Robolectric's pool reports nothing unless
 * told. Registered in robolectric.properties.
 */
package com.renmelia.standin.host;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class HostSoundPool extends ShadowSoundPool {

    @Implementation
    protected int load(Context context, final int resId, int priority) {
        int soundId = super.load(context, resId, priority);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyResourceLoaded(resId, true);
            }
        });
        return soundId;
    }
}
