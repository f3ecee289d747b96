/*
 * Supplies a deterministic sine tone to Robolectric's fake microphone, so tests can compare each
 * recorded sample with sample(i).
 */
package com.belvebex.trime;

import org.robolectric.shadows.ShadowAudioRecord;

/** Feeds AudioRecord a sine tone, a given number of samples in all, then zero-length reads. */
public class ToneSource implements ShadowAudioRecord.AudioRecordSource {
  private final int sampleRate;
  private final double hertz;
  private final int total;
  /**
   * Volatile because the recording thread advances it while the test thread polls finished().
   */
  private volatile int fed;

  public ToneSource(int sampleRate, double hertz, int total) {
    this.sampleRate = sampleRate;
    this.hertz = hertz;
    this.total = total;
  }

  public short sample(int index) {
    // The amplitude is 8000 out of a possible 32767. For example, at 16000 Hz and 440 Hz, index 10
    // gives 8000 · sin(1.7279) ≈ 7901.5, which the cast truncates to 7901.
    return (short) (8000 * Math.sin(2 * Math.PI * hertz * index / sampleRate));
  }

  public boolean finished() {
    return fed >= total;
  }

  @Override
  public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
    try {
      Thread.sleep(5); // as a device does, hand over one buffer at a time rather than spin
    } catch (InterruptedException e) {
      return 0;
    }
    // Never hands out more than the samples left, so every read after the total is reached returns
    // 0.
    int count = Math.min(sizeInShorts, total - fed);
    for (int i = 0; i < count; i++) audioData[offsetInShorts + i] = sample(fed + i);
    fed += count;
    return count;
  }
}
