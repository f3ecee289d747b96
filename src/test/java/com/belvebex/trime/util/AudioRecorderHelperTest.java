/*
 * Tests AudioRecorderHelper with Robolectric's ShadowAudioRecord fed by ToneSource. A full
 * recording must come back as a WAV file whose header and samples match the tone. Without the
 * permission, or without a started recording, stopRecord returns an empty array. pcmToWav must
 * write the 44-byte canonical header.
 */
package com.belvebex.trime.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.androlua.LuaApplication;
import com.belvebex.trime.ToneSource;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderHelperTest {
  @Test
  public void recordsWhatTheMicrophoneGaveAsWav() throws Exception {
    // The permission must be granted before startRecord, or nothing is recorded.
    shadowOf(LuaApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ToneSource tone = new ToneSource(16000, 440, 5000);
    ShadowAudioRecord.setSource(tone);
    AudioRecorderHelper recorder = new AudioRecorderHelper();
    recorder.startRecord();
    while (!tone.finished()) Thread.sleep(5);
    byte[] wav = recorder.stopRecord();
    recorder.release();

    ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    // 5000 16-bit samples make 10000 data bytes, plus the 44-byte header.
    assertEquals(44 + 2 * 5000, wav.length);
    // These are the canonical header offsets: channels at 22, sample rate at 24, bits per sample
    // at 34 and data size at 40.
    assertEquals(1, buffer.getShort(22));
    assertEquals(16000, buffer.getInt(24));
    assertEquals(16, buffer.getShort(34));
    assertEquals(2 * 5000, buffer.getInt(40));
    // Each sample is compared one for one, so nothing may be dropped, padded or reordered.
    for (int i = 0; i < 5000; i++) assertEquals(tone.sample(i), buffer.getShort(44 + 2 * i));
  }

  @Test
  public void stopRecordGivesNothingWithoutPermissionOrRecording() {
    AudioRecorderHelper denied = new AudioRecorderHelper();
    // Without the permission, startRecord records nothing, and stopRecord then returns an empty
    // array rather than throwing.
    denied.startRecord();
    assertEquals(0, denied.stopRecord().length);

    shadowOf(LuaApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    AudioRecorderHelper idle = new AudioRecorderHelper();
    // stopRecord without any startRecord also returns an empty array.
    assertEquals(0, idle.stopRecord().length);
    idle.release();
  }

  @Test
  public void pcmToWavWritesTheCanonicalHeader() {
    // 32000 bytes are one second of mono 16-bit audio at 16000 Hz.
    byte[] wav = AudioRecorderHelper.pcmToWav(new byte[32000], 16000, 1, 16);
    byte[] expected = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".getBytes()).putInt(32036).put("WAVE".getBytes())
        .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(32000).array();
    assertEquals(32044, wav.length);
    assertArrayEquals(expected, Arrays.copyOf(wav, 44));
  }
}
