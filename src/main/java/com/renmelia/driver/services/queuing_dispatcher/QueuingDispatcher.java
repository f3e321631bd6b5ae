/*
 * Runs sound runnables one after another on a single background thread that has its own looper.
 */
package com.renmelia.driver.services.queuing_dispatcher;

import android.os.Handler;
import android.os.HandlerThread;

public class QueuingDispatcher {

  private static final String TAG = QueuingDispatcher.class.getSimpleName();
  private HandlerThread soundHandlerThread = new HandlerThread("SoundHandlerThread");
  private Handler soundHandler;

  /**
   * This must run once before any scheduling or removal, because soundHandler stays null until the
   * thread's looper exists. Starting the same HandlerThread twice throws.
   */
  public void start() {
    soundHandlerThread.start();
    soundHandler = new Handler(soundHandlerThread.getLooper());
  }

  public void scheduleSoundRunnable(Runnable soundRunnable) {
    soundHandler.post(soundRunnable);
  }

  public void scheduleSoundRunnable(Runnable soundRunnable, int delay) {
    soundHandler.postDelayed(soundRunnable, delay);
  }

  public void removeSoundRunnable(Runnable soundRunnable) {
    soundHandler.removeCallbacks(soundRunnable);
  }
}
