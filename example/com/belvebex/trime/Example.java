/*
 * Walks through every AI job the input method offers, in one Robolectric test, and prints each
 * result instead of asserting it. Each call gets a fresh Reply, whose await runs the main looper
 * until AiClient's callback arrives, and print shows the reply text or the failure message. The
 * same AiClient does the chat jobs, is published through ThemeManager, and is read back from there
 * for transcription. The steps run in order: the dialog in step 4 only lists the AI engine once a
 * client is registered, and the stub server is stopped last.
 */
package com.belvebex.trime;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.ListView;
import chat.StubChatServer;
import com.androlua.LuaApplication;
import com.belvebex.trime.dialog.VoiceInputDialog;
import com.belvebex.trime.theme.ThemeManager;
import com.belvebex.trime.util.AudioRecorderHelper;
import com.belvebex.trime.util.Function;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Runs every job as the input method joins them, with Robolectric as Android. It talks to the
 * stand-in chat server in stubs/, or to the server that -Dai.baseUrl, -Dai.apiKey (and -Dai.model)
 * name.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() throws Exception {
    String baseUrl = System.getProperty("ai.baseUrl");
    String apiKey = System.getProperty("ai.apiKey");
    StubChatServer stub = null;
    // Both properties must be set to reach a real server. If either is missing, any given key is
    // dropped for "example-key", so the client sends exactly the Bearer key the stub checks.
    if (baseUrl == null || apiKey == null) {
      apiKey = "example-key";
      stub = new StubChatServer(apiKey);
      baseUrl = stub.baseUrl();
    }
    System.out.println("chat server: " + baseUrl);

    // The theme hands its client to ThemeManager as its speech-recognition client.
    AiClient client = new AiClient(baseUrl, apiKey);
    // The stub accepts any model name and echoes it in its reply, so the default needs no matching
    // server-side model.
    String model = System.getProperty("ai.model", "example-model");
    client.setModel(model);
    // This must come before step 4: VoiceInputDialog adds the "AI大模型" entry only when ThemeManager
    // holds a client.
    ThemeManager.setAsrClient(client);

    // 1. One-shot chat with a system prompt.
    client.setSystemPrompt("You are a helpful keyboard assistant.");
    // A Reply stays done once it has a result, so each later call below assigns a new one.
    Reply reply = new Reply();
    client.chat("Say hello in French.", reply);
    print("one-shot chat", reply.await());

    // 2. A two-turn conversation.
    AiClient.AiSession session = client.createSession();
    // The session keeps its history, so the second turn also sends the first question and its
    // answer; that is the only way the second turn can know the name.
    session.chat("My name is Lin.", reply = new Reply());
    print("session, turn 1", reply.await());
    session.chat("What is my name?", reply = new Reply());
    print("session, turn 2", reply.await());
    System.out.println("session history: " + session.getHistory());

    // 3. Describe an image made here: 8x8 red pixels as PNG.
    BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    // Every one of the 64 pixels is set to the same red, so the PNG that ImageIO writes holds one
    // flat colour.
    for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) image.setRGB(x, y, Color.RED.getRGB());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    // This overload names the model and the MIME type explicitly; without a MIME type the client
    // labels image data as image/jpeg.
    client.recognizeImage(model, "What colour is this?", png.toByteArray(), "image/png", reply = new Reply());
    print("describe image", reply.await());

    // 4. The speech-engine dialog offers the AI engines; choose "AI大模型".
    LuaApplication app = LuaApplication.getInstance();
    new VoiceInputDialog(app).show();
    // getLatestDialog returns the dialog that show() just opened, and its list holds one entry per
    // speech engine.
    ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
    StringBuilder entries = new StringBuilder();
    int ai = -1;
    for (int i = 0; i < list.getCount(); i++) {
      entries.append(i == 0 ? "" : ", ").append(list.getItemAtPosition(i));
      // The entry is matched by its exact text, so ai stays -1 when no client is registered.
      if ("AI大模型".equals(list.getItemAtPosition(i))) ai = i;
    }
    // The checked position is the dialog's preselection, taken from the saved recognition_service
    // preference.
    System.out.println("speech engines: " + entries + " (preselected: "
        + list.getItemAtPosition(list.getCheckedItemPosition()) + ")");
    // Clicking an entry saves its text verbatim under recognition_service, which the next line
    // reads back.
    shadowOf(list).performItemClick(ai);
    System.out.println("saved recognition_service: "
        + Function.getPref(app).getString("recognition_service", null));

    // 5. Record one second of a 440 Hz tone and transcribe it with the theme's client.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // 16000 samples at 16000 Hz make exactly one second of a 440 Hz tone.
    ToneSource tone = new ToneSource(16000, 440, 16000);
    ShadowAudioRecord.setSource(tone);
    AudioRecorderHelper recorder = new AudioRecorderHelper();
    recorder.startRecord();
    while (!tone.finished()) Thread.sleep(10);
    byte[] wav = recorder.stopRecord();
    recorder.release();
    System.out.println("recorded WAV: " + wav.length + " bytes");
    ThemeManager.getAsrClient().recognizeAudio(wav, reply = new Reply());
    print("transcribe audio", reply.await());

    // 6. A harmless mistake: a base URL without a scheme.
    new AiClient("api.example.com/v1", apiKey).chat("hi", reply = new Reply());
    print("base URL without a scheme", reply.await());

    // A stub is only created, and so only stopped, when no real server was named.
    if (stub != null) stub.stop();
  }

  private static void print(String job, Reply reply) {
    // An error takes precedence: when error is set, text is ignored.
    System.out.println(job + ": " + (reply.error == null ? reply.text : "onFailure: " + reply.error.getMessage()));
  }
}
