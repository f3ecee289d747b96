/*
 * Tests AiClient against a MockWebServer. Each test queues canned chat-completions bodies with
 * answer, drives the client through a Reply and waits for the result. It then inspects the
 * recorded requests with takeRequest, which returns them one at a time in the order they were
 * sent. That order is why tests making two calls read the first request before the second. The
 * server is restarted for every test, so queued responses and recorded requests never carry over.
 */
package com.belvebex.trime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.ConnectException;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiClientTest {
  private static final byte[] BYTES = {1, 2, 3}; // "AQID" in base64
  private MockWebServer server;
  private AiClient client;

  @Before
  public void setUp() throws IOException {
    server = new MockWebServer();
    server.start();
    // The base URL ends in "/v1/", and the request path is later asserted as
    // "/v1/chat/completions", so the client appends the endpoint without doubling the slash.
    client = new AiClient(server.url("/v1/").toString(), "k");
    client.setModel("m");
  }

  @After
  public void tearDown() throws IOException {
    server.shutdown();
  }

  private void answer(String content) {
    // The content is pasted into the JSON unescaped, so callers must pass text without quotes or
    // backslashes.
    server.enqueue(new MockResponse().setBody(
        "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"" + content + "\"}}]}"));
  }

  private JsonObject sent() throws InterruptedException {
    // takeRequest blocks until the next request arrives and consumes it, so each call to sent()
    // moves on by one request.
    return JsonParser.parseString(server.takeRequest().getBody().readUtf8()).getAsJsonObject();
  }

  private static String roles(JsonArray messages) {
    StringBuilder roles = new StringBuilder();
    // Joins the roles with spaces, for example "system user assistant".
    messages.forEach(m -> roles.append(m.getAsJsonObject().get("role").getAsString()).append(' '));
    return roles.toString().trim();
  }

  private static String content(JsonArray messages, int index) {
    // toString keeps the JSON quotes, which is why expected values read like "\"one\"".
    return messages.get(index).getAsJsonObject().get("content").toString();
  }

  /** The content parts of the last message sent. */
  private JsonArray sentParts() throws InterruptedException {
    JsonArray messages = sent().getAsJsonArray("messages");
    // Reads content as an array, so this only fits multimodal requests, whose last message is a
    // list of parts.
    return messages.get(messages.size() - 1).getAsJsonObject().getAsJsonArray("content");
  }

  private static String errorOf(AiClient client) throws InterruptedException {
    Reply reply = new Reply();
    client.chat("hi", reply);
    // Failures must also be delivered on the main looper, not on the network thread.
    assertTrue(reply.await().onMainLooper);
    return reply.error.getMessage();
  }

  @Test
  public void oneShotChatPostsPrefixedMessageAndDeliversReplyOnMainLooper() throws Exception {
    answer("bonjour");
    client.setSystemPrompt("be brief");
    client.setPrompt("Translate: ");
    Reply reply = new Reply();
    // chat returns the session it used; once answered, that session's history ends with the
    // assistant message.
    AiClient.AiSession session = client.chat("hello", reply);

    assertEquals("bonjour", reply.await().text);
    assertTrue(reply.onMainLooper);
    RecordedRequest request = server.takeRequest();
    assertEquals("/v1/chat/completions", request.getPath());
    assertEquals("Bearer k", request.getHeader("Authorization"));
    JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    assertEquals("\"m\"", body.get("model").toString());
    assertEquals("system user", roles(body.getAsJsonArray("messages")));
    // The prompt prefix is joined to the user text with nothing in between: "Translate: " +
    // "hello".
    assertEquals("\"Translate: hello\"", content(body.getAsJsonArray("messages"), 1));
    assertEquals("system user assistant", roles(session.getHistory()));
  }

  @Test
  public void conversationSendsWholeHistoryEveryTurn() throws Exception {
    answer("one");
    answer("two");
    AiClient.AiSession session = client.createSession("m", "sys");
    Reply reply = new Reply();
    session.chat("first", reply);
    reply.await();
    session.chat("second", reply = new Reply());
    reply.await();

    // The first sent() discards turn one's request. The second reads turn two's request, which
    // must already carry the first answer "one" at index 2.
    sent();
    JsonArray messages = sent().getAsJsonArray("messages");
    assertEquals("system user assistant user", roles(messages));
    assertEquals("\"one\"", content(messages, 2));
    assertEquals("system user assistant user assistant", roles(session.getHistory()));
    assertEquals("two", session.getLastResponseText());
  }

  @Test
  public void recognizeImageSendsPromptAndJpegDataUrlByDefault() throws Exception {
    answer("a cat");
    answer("a dog");
    Reply reply = new Reply();
    client.recognizeImage(BYTES, reply);
    assertEquals("a cat", reply.await().text);
    // Passing null as the MIME type falls back to image/jpeg, as the second sentParts call below
    // checks on this request.
    client.createSession().recognizeImage("what?", BYTES, null, reply = new Reply());
    reply.await();

    assertEquals("[{\"type\":\"text\",\"text\":\"请识别并描述这张图片\"},"
        + "{\"type\":\"image_url\",\"image_url\":{\"url\":\"data:image/jpeg;base64,AQID\"}}]",
        sentParts().toString());
    // This sentParts call reads the second request, the session call with the prompt "what?".
    assertEquals("{\"url\":\"data:image/jpeg;base64,AQID\"}",
        sentParts().get(1).getAsJsonObject().get("image_url").toString());
  }

  @Test
  public void recognizeAudioSendsPromptAndWavInputAudioByDefault() throws Exception {
    answer("hello");
    answer("hi");
    Reply reply = new Reply();
    client.recognizeAudio(BYTES, reply);
    assertEquals("hello", reply.await().text);
    // The format "mp3" sets both the data URL's MIME type (audio/mp3) and the format field.
    client.createSession().recognizeAudio("transcribe", BYTES, "mp3", reply = new Reply());
    reply.await();

    assertEquals("[{\"type\":\"text\",\"text\":\"请将音频中的语音内容完整转写为文本，不要添加解释\"},"
        + "{\"type\":\"input_audio\",\"input_audio\":{\"data\":\"data:audio/wav;base64,AQID\",\"format\":\"wav\"}}]",
        sentParts().toString());
    assertEquals("[{\"type\":\"text\",\"text\":\"transcribe\"},"
        + "{\"type\":\"input_audio\",\"input_audio\":{\"data\":\"data:audio/mp3;base64,AQID\",\"format\":\"mp3\"}}]",
        sentParts().toString());
  }

  @Test
  public void extraParamsAreMergedButCannotReplaceModelOrMessages() throws Exception {
    answer("ok");
    // Keys are merged at the top level: temperature and the nested object "a" are copied, while
    // "model" and "messages" keep the client's own values.
    client.setExtraParams("{\"temperature\":0.5,\"model\":\"other\",\"messages\":[],\"a\":{\"b\":{\"c\":1}}}");
    Reply reply = new Reply();
    client.chat("hi", reply);
    reply.await();

    JsonObject body = sent();
    assertEquals("0.5", body.get("temperature").toString());
    assertEquals("{\"b\":{\"c\":1}}", body.get("a").toString());
    assertEquals("\"m\"", body.get("model").toString());
    // Only one role appears because this test sets no system prompt.
    assertEquals("user", roles(body.getAsJsonArray("messages")));
  }

  @Test
  public void keyQueryParameterOnlyForGoogleapisUrls() throws Exception {
    answer("ok");
    answer("ok");
    Reply reply = new Reply();
    client.chat("hi", reply);
    reply.await();
    // The hostname here is localhost and "googleapis.com" appears only in the path, so the check
    // is made on the URL text. This base URL already ends in chat/completions, and the asserted
    // path shows the client does not append it a second time.
    AiClient google = new AiClient(server.url("/googleapis.com/v1beta/openai/chat/completions").toString(), "k");
    google.chat("hi", reply = new Reply());
    reply.await();

    assertNull(server.takeRequest().getRequestUrl().queryParameter("key"));
    RecordedRequest request = server.takeRequest();
    assertEquals("/googleapis.com/v1beta/openai/chat/completions?key=k", request.getPath());
    // The key query parameter is added alongside the Bearer header, not instead of it.
    assertEquals("Bearer k", request.getHeader("Authorization"));
  }

  @Test
  public void setSystemPromptInsertsOrReplacesTheFirstMessage() {
    AiClient.AiSession session = client.createSession("m", null);
    // The callback may be null. The user message enters the history as soon as chat is called,
    // since the next assertions run without waiting for any response.
    session.chat("hi", null);
    // createSession was given a null system prompt, so "a" is inserted at index 0. "b" then
    // replaces it, and null leaves "b" in place.
    session.setSystemPrompt("a");
    assertEquals("system user", roles(session.getHistory()));
    session.setSystemPrompt("b");
    session.setSystemPrompt(null);
    assertEquals("system user", roles(session.getHistory()));
    assertEquals("\"b\"", content(session.getHistory(), 0));
  }

  @Test
  public void failedCallAddsNoAssistantMessage() throws Exception {
    // A non-2xx status fails with its code and body, for example "API Request Failed [500]:
    // overloaded". The history keeps only the user message, and the last response text is the
    // empty string.
    server.enqueue(new MockResponse().setResponseCode(500).setBody("overloaded"));
    AiClient.AiSession session = client.createSession();
    Reply reply = new Reply();
    session.chat("hi", reply);

    assertEquals("API Request Failed [500]: overloaded", reply.await().error.getMessage());
    assertEquals("user", roles(session.getHistory()));
    assertEquals("", session.getLastResponseText());
  }

  @Test
  public void failuresReachOnFailure() throws Exception {
    // A blank URL counts as empty.
    assertEquals("Base URL cannot be null or empty.", errorOf(new AiClient(" ", "k")));
    assertEquals("Invalid Base URL syntax at index 7: Illegal character in authority",
        errorOf(new AiClient("http://exa mple.com", "k")));
    assertEquals("Invalid Base URL: Missing protocol scheme (must start with 'http://' or 'https://').",
        errorOf(new AiClient("api.example.com/v1", "k")));
    assertEquals("Invalid Base URL: Unsupported protocol scheme 'ftp' (only 'http' and 'https' are allowed).",
        errorOf(new AiClient("ftp://example.com", "k")));
    assertEquals("Invalid Base URL: Missing host name (e.g., 'https://api.openai.com').",
        errorOf(new AiClient("http:///v1", "k")));
    // Port 99999 is above 65535, so this URL passes the scheme and host checks but fails the final
    // parse.
    assertEquals("Invalid Base URL: Unable to parse into a valid HTTP/HTTPS URL.",
        errorOf(new AiClient("http://localhost:99999/v1", "k")));

    client.setExtraParams("{not json");
    // Malformed extra params fail before anything is sent, as the request count of 0 below
    // confirms.
    assertTrue(errorOf(client).startsWith("Invalid extraJsonParams JSON: "));
    // Clearing the extra params lets the remaining calls reach the server.
    client.setExtraParams(null);
    assertEquals(0, server.getRequestCount());

    server.enqueue(new MockResponse().setBody("<html>"));
    assertTrue(errorOf(client).startsWith("Failed to parse API response: "));
    server.enqueue(new MockResponse().setBody("{\"choices\":[]}"));
    // A body with an empty choices array fails the same way as a body that is not JSON.
    assertTrue(errorOf(client).startsWith("Failed to parse API response: "));

    server.shutdown();
    Reply reply = new Reply();
    client.chat("hi", reply);
    // After shutdown the port refuses connections, and the ConnectException is passed to onFailure
    // unwrapped.
    assertTrue(reply.await().error instanceof ConnectException);
  }
}
