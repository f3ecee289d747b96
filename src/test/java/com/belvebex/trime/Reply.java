/*
 * Collects one AiClient result. await polls for up to 15 s, idling Robolectric's main looper on
 * each pass so that posted callbacks run, and finish records whether the callback ran on that
 * looper.
 */
package com.belvebex.trime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Catches one AiClient result, idling the main looper (where results are posted) until it comes. */
public class Reply implements AiClient.AiCallback {
  public String text;
  public Exception error;
  public boolean onMainLooper;
  private boolean done;

  @Override
  public void onSuccess(String responseText) {
    text = responseText;
    finish();
  }

  @Override
  public void onFailure(Exception e) {
    error = e;
    finish();
  }

  private void finish() {
    onMainLooper = Looper.myLooper() == Looper.getMainLooper();
    done = true;
  }

  public Reply await() throws InterruptedException {
    long end = System.currentTimeMillis() + 15_000;
    while (!done && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    if (!done) throw new AssertionError("no reply within 15 s");
    return this;
  }
}
