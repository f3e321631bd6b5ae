package com.renmelia.driver.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import com.renmelia.driver.R;
import com.renmelia.driver.i18n.City;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.utils.Log;

public class HailoAudioManager {

    private static final String TAG = HailoAudioManager.class.getSimpleName();

    private AudioManager audioManager;
    private SoundPool soundPool;

    private boolean loaded = false;

    private int jobOfferSoundId;
    private int jobCancelSoundId;
    private int pwhJobSoundId;
    /**
     * A stream id of -1 means nothing is playing, which is the value play() returns when it cannot
     * start a sound.
     */
    private int jobOfferStreamId = -1;
    private int jobCancelStreamId = -1;
    private int pwhJobStreamId = -1;

    private MediaPlayer jobOfferMediaPlayer;

    private Context context;

    public HailoAudioManager(Context context) {
        this.context = context;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // At most 5 sounds can play at once, all on the stream from getStream().
        soundPool = new SoundPool(5, getStream(), 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Set on the first completed load of any sample, and status is not checked. Until
                // then play() does nothing and returns -1.
                loaded = true;
            }
        });
        try {
            jobOfferSoundId = soundPool.load(context, R.raw.job_offer, 1);
            jobCancelSoundId = soundPool.load(context, R.raw.job_cancelled, 1);
            pwhJobSoundId = soundPool.load(context, R.raw.job_pwh, 1);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load a sound file", e);
        }
    }

    private int getStream() {
        City city = I18nManager.getCity();
        if (city.isUserOfferVolumeOverride()) {
            // the ring stream is used either way
        }

        return AudioManager.STREAM_RING;
    }

    /**
     * loop -1 repeats forever and 0 plays once. The previous stream for the same sound is stopped
     * first, so repeated calls never stack copies.
     */
    private int play(int loop, int sound, int streamId) {
        int newStreamId = -1;
        if (soundPool != null && loaded) {

            // if we already have a sound stream, it needs to be stopped before we can start anything else.
            if (streamId != -1) {
                soundPool.stop(streamId);
            }

            // in case the user changes city
            final int stream = getStream();
            // Volume and audio focus are applied on every play, so a change of city takes effect
            // on the next sound.
            setStreamVolume(stream);

            // play
            newStreamId = soundPool.play(sound, 1, 1, 1, loop, 1);
        }
        return newStreamId;
    }

    private void setStreamVolume(int stream) {
        float volumePercentage = getVolumePercentage();
        if (volumePercentage >= 0) {
            // max volume for the stream we are on
            int maxVolume = audioManager.getStreamMaxVolume(stream);
            // set the current volume to x% of max
            audioManager.setStreamVolume(stream, (int) (maxVolume * volumePercentage), 0);
        }
        // A null listener is used here, which matches the abandonAudioFocus(null) call in stop().
        audioManager.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Returns -1 to keep the user's own volume, otherwise 0.75.
     */
    private float getVolumePercentage() {
        City city = I18nManager.getCity();
        if (city.isUserOfferVolumeOverride()) {
            // keep the volume the user has set
            return -1;
        }

        return 0.75f;
    }

    private void stop(int streamId) {
        // Focus is given up even when streamId is -1.
        audioManager.abandonAudioFocus(null);
        if (soundPool != null) {
            if (streamId != -1) {
                soundPool.stop(streamId);
            }
        }
    }

    /**
     * Play the default job offer sound on loop.
     */
    public void playJobOffer() {
        jobOfferStreamId = play(-1, jobOfferSoundId, jobOfferStreamId);
    }

    /**
     * Play the user-selected job offer sound.
     *
     * @param alertSound - The alert sound that the user wants to be played
     */
    public void playJobOffer(Uri alertSound) {
        // Validate the MediaPlayer
        if (jobOfferMediaPlayer != null) {
            jobOfferMediaPlayer.stop();
            jobOfferMediaPlayer.release();
            // We will create the MediaPlayer again
        }

        // Configure the MediaPlayer to play the sound that we got
        jobOfferMediaPlayer = new MediaPlayer();
        try {
            jobOfferMediaPlayer.setAudioStreamType(getStream());
            jobOfferMediaPlayer.setDataSource(context, alertSound);
            jobOfferMediaPlayer.prepare();
        } catch (Exception e) {
            Log.e(TAG, "Failed to prepare the alert sound", e);
            jobOfferMediaPlayer.release();
            jobOfferMediaPlayer = null;
        }
        // The player is null when the Uri cannot be played, and the code then falls
        // back to the looping default sound.
        if (jobOfferMediaPlayer != null) {
            float volumePercentage = getVolumePercentage();
            // The -1 sentinel becomes -100, which stays negative, so the check below still skips
            // it.
            volumePercentage *= 100;
            if (volumePercentage >= 0) {
                // Set the same volume for both the left/right speaker of the device
                // First we convert from percentage to decimal and we use the inverse logarithmic scale to be aligned with how the SoundPool works
                volumePercentage = (float) (1 - (Math.log(100 - volumePercentage) / Math.log(100)));
                jobOfferMediaPlayer.setVolume(volumePercentage, volumePercentage);
            }
            jobOfferMediaPlayer.setLooping(true);
            jobOfferMediaPlayer.start();
        } else {
            // Fallback to the default job offer sound
            playJobOffer();
        }
    }

    /**
     * Play the job cancel sound.
     */
    public void playJobCancel(int loop) {
        jobCancelStreamId = play(loop, jobCancelSoundId, jobCancelStreamId);
    }

    /**
     * Stop the playing job offer sound.
     */
    public void stopPlayingJobOffer() {
        // Covers both playback paths: the SoundPool stream and the custom-sound MediaPlayer.
        stop(jobOfferStreamId);
        jobOfferStreamId = -1;
        if (jobOfferMediaPlayer != null) {
            jobOfferMediaPlayer.stop();
            jobOfferMediaPlayer.release();
            jobOfferMediaPlayer = null;
        }
    }

    /**
     * Play the PWH job sound.
     */
    public void playPwhJobSound() {
        pwhJobStreamId = play(0, pwhJobSoundId, pwhJobStreamId);
    }

    /**
     * Stop the playing job cancel sound.
     */
    public void stopPlayingJobCancel() {
        stop(jobCancelStreamId);
        jobCancelStreamId = -1;
    }

}
