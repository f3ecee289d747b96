/*
 * Keeps a single process-wide AiClient in a static field. The theme sets it, and the voice dialog
 * and transcription read it back; null means there is no client.
 */
package com.belvebex.trime.theme;

import com.belvebex.trime.AiClient;

public class ThemeManager {
  private static AiClient sAsrClient;

  /** The AiClient the active theme provides for speech recognition, or null when it has none. */
  public static AiClient getAsrClient() {
    return sAsrClient;
  }

  /** Called by the theme when it is loaded, with its client or null. */
  public static void setAsrClient(AiClient asrClient) {
    sAsrClient = asrClient;
  }
}
