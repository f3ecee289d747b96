/*
 * Captures 16 kHz mono 16-bit microphone audio on a background thread and returns it as an
 * in-memory WAV byte array. The constructor checks microphone permission and builds the
 * AudioRecord. startRecord opens a fresh buffer and spawns the reader thread, which appends
 * little-endian samples while isRecording stays true. stopRecord clears the flag, joins the
 * thread, stops the recorder and wraps the collected PCM in a 44-byte WAV header. After release,
 * audioRecord is null and startRecord does nothing.
 */
package com.belvebex.trime.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.androlua.LuaApplication;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioRecorderHelper {
  private static final String TAG = "AudioRecorderHelper";

  private final int sampleRate = 16000; // 采样率
  private final int channelConfig = AudioFormat.CHANNEL_IN_MONO; // 单声道
  private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // PCM 16位

  private int bufferSize;
  private AudioRecord audioRecord;
  /**
   * Volatile so the reader thread sees stopRecord clearing it and leaves its loop.
   */
  private volatile boolean isRecording;
  private Thread recordThread;
  private ByteArrayOutputStream outputStream;

  public AudioRecorderHelper() {
    int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
      minBufferSize = 32000; // 默认1秒的缓冲区
    }
    // If getMinBufferSize fails, this becomes 32000 * 2 = 64000 bytes, which is two seconds at
    // 32000 bytes per second.
    bufferSize = minBufferSize * 2;

    Context ctx = LuaApplication.getInstance();
    int permission;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)) {
      NotificationManagerCompat compat = NotificationManagerCompat.from(ctx);
      permission = compat.areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    } else {
      permission = ctx.checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid());
    }
    if (permission != PackageManager.PERMISSION_GRANTED) {
      Log.e(TAG,"缺少 RECORD_AUDIO 权限");
      // Without permission audioRecord stays null, so startRecord returns early and stopRecord
      // yields an empty array.
      return;
    }
    audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, channelConfig, audioFormat, bufferSize);

    // A failed initialisation is only logged; startRecord checks the state again and refuses to
    // start.
    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      Log.e(TAG, "AudioRecord 初始化失败！");
    }
  }

  public void release() {
    // A running record thread is joined and stopped before the recorder is freed under it.
    if (isRecording) stopRecord();
    isRecording = false;
    if (audioRecord!= null) {
      try {
        audioRecord.release(); // 释放资源
      } catch (Exception e) {
        e.printStackTrace();
      }
      audioRecord = null;
    }
  }

  public void startRecord() {
    // Ignores calls made while already recording, and calls made after release or without
    // permission.
    if (isRecording || audioRecord == null) {
      return;
    }

    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      Log.e(TAG, "AudioRecord 未初始化，无法开始录音");
      return;
    }

    // A new stream each session keeps earlier recordings from being mixed in.
    outputStream = new ByteArrayOutputStream();
    try {
      audioRecord.startRecording();
      // Set only after startRecording succeeds, so stopRecord does nothing after a failed start.
      isRecording = true;
    } catch (Exception e) {
      e.printStackTrace();
      isRecording = false;
      return;
    }

    recordThread = new Thread(this::recordAudio);
    recordThread.start();
  }

  public byte[] stopRecord() {
    if (!isRecording) {
      // An empty array with no WAV header when nothing is recording.
      return new byte[0];
    }

    isRecording = false;
    try {
      if (recordThread != null) {
        // Joining before reading outputStream makes sure the last chunk written by the reader
        // thread is included.
        recordThread.join();
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // 停止录音
    try {
      if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
        audioRecord.stop();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    byte[] pcmData = outputStream.toByteArray();
    try {
      outputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return pcmToWav(pcmData, sampleRate, 1, 16);
  }

  private void recordAudio() {
    // bufferSize counts bytes, so halving it gives the number of 16-bit samples per read.
    int bufferLength = bufferSize / 2;
    short[] buffer = new short[bufferLength];
    while (isRecording) {
      // Blocking read; once the flag clears, the loop ends as soon as this read returns.
      int samplesRead = audioRecord.read(buffer, 0, bufferLength);
      if (samplesRead > 0) {
        byte[] bytes = shortsToBytes(buffer, samplesRead);
        try {
          outputStream.write(bytes, 0, bytes.length);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  public static byte[] pcmToWav(byte[] pcmData, int sampleRate, int channelCount, int bitsPerSample) {
    int dataSize = pcmData.length;
    // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data, so
    // the whole file is dataSize + 44. For example, one second of audio is 32000 data bytes and a
    // chunkSize of 32036.
    int chunkSize = dataSize + 36;
    ByteArrayOutputStream wavOut = new ByteArrayOutputStream();
    try {
      // RIFF Header
      wavOut.write("RIFF".getBytes());
      writeInt(wavOut, chunkSize);
      wavOut.write("WAVE".getBytes());

      // Format Chunk
      wavOut.write("fmt ".getBytes());
      writeInt(wavOut, 16); // Chunk Size
      writeShort(wavOut, (short) 1); // Audio Format (1: PCM)
      writeShort(wavOut, (short) channelCount); // Number of Channels
      writeInt(wavOut, sampleRate); // Sample Rate
      // For 16000 Hz, 1 channel and 16 bits: 16000 * 1 * 16 / 8 = 32000 bytes per second, with a
      // block align of 2.
      int byteRate = sampleRate * channelCount * bitsPerSample / 8;
      writeInt(wavOut, byteRate); // Byte Rate
      writeShort(wavOut, (short) (channelCount * bitsPerSample / 8)); // Block Align
      writeShort(wavOut, (short) bitsPerSample); // Bits per Sample

      // Data Chunk
      wavOut.write("data".getBytes());
      writeInt(wavOut, dataSize);
      wavOut.write(pcmData);

      return wavOut.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  // 将 16 位采样转为小端字节序
  private byte[] shortsToBytes(short[] samples, int count) {
    // Two bytes per sample; only the first count samples are converted, so the stale tail of the
    // buffer is skipped.
    byte[] bytes = new byte[count * 2];
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, count);
    return bytes;
  }

  /**
   * Writes the least significant byte first, since WAV fields are little-endian; for example 16
   * becomes 10 00 00 00.
   */
  private static void writeInt(ByteArrayOutputStream out, int value) {
    out.write(value & 0xFF);
    out.write((value >> 8) & 0xFF);
    out.write((value >> 16) & 0xFF);
    out.write((value >> 24) & 0xFF);
  }

  /**
   * Uses the same little-endian order for two-byte fields.
   */
  private static void writeShort(ByteArrayOutputStream out, short value) {
    out.write(value & 0xFF);
    out.write((value >> 8) & 0xFF);
  }
}
