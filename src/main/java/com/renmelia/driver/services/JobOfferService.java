/*
 * Plays and stops the job-offer ringtone and vibration in response to start intents: a
 * play-seconds extra starts playback for that many seconds, and a stop extra ends playback and
 * stops the service. Starting and stopping both run as sound runnables on the application's
 * queuing dispatcher, while a main-looper handler ends playback automatically once the time is up.
 * The soundPlaying flag is shared by these paths, and the runnables check it again before acting.
 */
package com.renmelia.driver.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.audio.HailoAudioManager;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.utils.Log;

import java.util.concurrent.TimeUnit;

/**
 * Service for playing sounds of hms offers
 */
public class JobOfferService extends Service {

    private static final String TAG = JobOfferService.class.getSimpleName();
    public static final String JOB_OFFER_EXTRA_PLAY_SOUND_SECONDS = "extra_play_sound_seconds";
    public static final String JOB_OFFER_EXTRA_STOP_SOUND = "extra_stop_sound";

    private final IBinder binder = new JobOfferBinder();
    /**
     * Private member for storing the application instance
     */
    private HailoDriverApplication app;
    /*
     * Private member for storing the audio player instance
     */
    private HailoAudioManager audioManager;
    /**
     * The flag is set and cleared inside the dispatcher runnables, which check it again, so a play
     * request queued while another is pending does not start a second sound.
     */
    private boolean soundPlaying;
    private Vibrator vibrator;
    private Handler stopSoundHandler;

    @Override
    public void onCreate() {
        app = (HailoDriverApplication) getApplicationContext();
        audioManager = app.getAudioManager();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The handler runs on the main looper and holds the pending auto-stop; stopPlaying clears
        // it.
        stopSoundHandler = new Handler(getMainLooper());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A play request is ignored while a sound is playing. A missing value would default to 0
        // seconds, but the extra is checked for first.
        if (!soundPlaying && intent.hasExtra(JOB_OFFER_EXTRA_PLAY_SOUND_SECONDS)) {
            startPlaying(intent.getIntExtra(JOB_OFFER_EXTRA_PLAY_SOUND_SECONDS, 0));
        }

        // The stop extra counts only while a sound is playing; the service then stops itself after
        // queuing the stop.
        if (soundPlaying && intent.getBooleanExtra(JOB_OFFER_EXTRA_STOP_SOUND, false)) {
            stopPlaying();
            stopSelf();
        }

        // START_NOT_STICKY means the system does not restart the service if it is killed, so no
        // sound resumes.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.i(TAG, "Bind to service");
        return this.binder;
    }

    /**
     * The custom ringtone is used only when a driver exists, has custom ringtones on, has a
     * non-empty URI and the city allows it; otherwise the default sound plays.
     */
    public void startPlaying(final int playTime) {
        Log.i(TAG, "startPlaying with time " + playTime + " already playing " + soundPlaying);
        app.getQueuingDispatcher().scheduleSoundRunnable(new Runnable() {
            @Override
            public void run() {
                if (!soundPlaying) {
                    soundPlaying = true;
                    Driver driver = app.getCache().getDriver();
                    // Allow custom ringtone
                    Uri jobOfferUri = driver != null ? driver.getJobOfferRingtoneUri() : null;
                    // check if we are allowed to play custom job offer ringtones
                    if (driver != null && driver.isCustomRingtonesEnabled() && jobOfferUri != null &&
                            !TextUtils.isEmpty(jobOfferUri.toString()) &&
                            I18nManager.getCity().isAllowCustomJobOfferRingtone()) {
                        // play the custom ringtone
                        audioManager.playJobOffer(jobOfferUri);
                    } else {
                        // if not allowed, just play default
                        audioManager.playJobOffer();
                    }
                    vibrate(playTime);
                    // This queues the automatic stop after playTime seconds, and a manual stop
                    // cancels it.
                    stopSoundHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopPlaying();
                        }
                    }, TimeUnit.SECONDS.toMillis(playTime));
                }
            }

            private void vibrate(int playTime) {
                // The pattern waits 0 ms, vibrates for a fifth of the play time, then pauses 500
                // ms, and repeat index 0 loops it until cancel. For example, 10 seconds gives 2000
                // ms on and 500 ms off.
                long[] pattern = {0, TimeUnit.SECONDS.toMillis(playTime) / 5, 500};
                vibrator.vibrate(pattern, 0);
            }
        });

    }

    public void stopPlaying() {
        Log.i(TAG, "stopPlaying playing " + soundPlaying);
        app.getQueuingDispatcher().scheduleSoundRunnable(new Runnable() {
            @Override
            public void run() {
                if (soundPlaying) {
                    // Removing every handler callback drops the pending auto-stop, so it cannot
                    // fire after a manual stop.
                    stopSoundHandler.removeCallbacksAndMessages(null);
                    soundPlaying = false;
                    audioManager.stopPlayingJobOffer();
                    vibrator.cancel();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stopping here keeps the sound and vibration from outliving the service.
        if (soundPlaying) {
            stopPlaying();
        }
        super.onDestroy();
    }


    /**
     * Binder for the service
     */
    public class JobOfferBinder extends Binder {

        /**
         * Getter method for accessing the instance of the job offer service
         *
         * @return Instance of the service
         */
        public JobOfferService getService() {
            return JobOfferService.this;
        }
    }
}
