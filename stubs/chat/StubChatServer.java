// Stand-in for an OpenAI-compatible chat-completions server, as no language model can run here.
// It listens on a free loopback port and answers POST .../chat/completions in the shape AiClient
// reads, with a reply that describes the request it got: the model, the number of messages and
// the last user message, whose parts are described one by one (text, image data URL, audio data
// URL with the WAV header read).
package chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public class StubChatServer {
  private final HttpServer server;
  private final String apiKey;

  /** Starts the server on a free loopback port; requests must carry "Bearer {apiKey}". */
  public StubChatServer(String apiKey) throws IOException {
    this.apiKey = apiKey;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The base URL to give AiClient, such as http://127.0.0.1:40123/v1. */
  public String baseUrl() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/v1";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!"POST".equals(exchange.getRequestMethod())
          || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
        send(exchange, 404, error("no such endpoint"));
        return;
      }
      if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        send(exchange, 401, error("invalid api key"));
        return;
      }
      String content;
      try {
        JsonObject request = JsonParser.parseReader(
            new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        content = describe(request);
      } catch (RuntimeException e) {
        send(exchange, 400, error("bad request: " + e.getMessage()));
        return;
      }
      JsonObject message = new JsonObject();
      message.addProperty("role", "assistant");
      message.addProperty("content", content);
      JsonObject choice = new JsonObject();
      choice.addProperty("index", 0);
      choice.add("message", message);
      JsonArray choices = new JsonArray();
      choices.add(choice);
      // The reply carries only choices[0] with index and message, without the id, model,
      // finish_reason and usage fields a real chat-completions response has.
      JsonObject reply = new JsonObject();
      reply.add("choices", choices);
      send(exchange, 200, reply);
    }
  }

  private static String describe(JsonObject request) {
    JsonArray messages = request.getAsJsonArray("messages");
    JsonObject lastUser = null;
    for (JsonElement m : messages) {
      if ("user".equals(m.getAsJsonObject().get("role").getAsString())) lastUser = m.getAsJsonObject();
    }
    List<String> parts = new ArrayList<>();
    JsonElement content = lastUser == null ? null : lastUser.get("content");
    if (content != null && content.isJsonArray()) {
      for (JsonElement p : content.getAsJsonArray()) parts.add(describePart(p.getAsJsonObject()));
    } else if (content != null) {
      parts.add("text: " + content.getAsString());
    }
    JsonElement model = request.get("model");
    // A missing or null model is answered here as "(none)", whereas a real chat-completions server
    // rejects a request without a model.
    String modelName = model == null || model.isJsonNull() ? "(none)" : model.getAsString();
    return "model " + modelName + ", " + messages.size() + " messages; " + String.join("; ", parts);
  }

  private static String describePart(JsonObject part) {
    String type = part.get("type").getAsString();
    switch (type) {
      case "text":
        return "text: " + part.get("text").getAsString();
      case "image_url": {
        String url = part.getAsJsonObject("image_url").get("url").getAsString();
        return "image: " + mimeType(url) + ", " + decode(url).length + " bytes";
      }
      case "input_audio": {
        JsonObject audio = part.getAsJsonObject("input_audio");
        String format = audio.get("format").getAsString();
        byte[] bytes = decode(audio.get("data").getAsString());
        if (!"wav".equals(format)) return "audio: " + format + ", " + bytes.length + " bytes";
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int channels = header.getShort(22);
        int sampleRate = header.getInt(24);
        int byteRate = header.getInt(28);
        int dataSize = header.getInt(40);
        return String.format(Locale.ROOT, "audio: wav, %d Hz, %d channel(s), %.2f s",
            sampleRate, channels, dataSize / (double) byteRate);
      }
      default:
        return "unknown part " + type;
    }
  }

  /** "data:image/png;base64,AQID" gives "image/png". */
  private static String mimeType(String dataUrl) {
    return dataUrl.substring("data:".length(), dataUrl.indexOf(';'));
  }

  private static byte[] decode(String dataUrl) {
    return Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1));
  }

  private static JsonObject error(String text) {
    JsonObject message = new JsonObject();
    message.addProperty("message", text);
    JsonObject body = new JsonObject();
    body.add("error", message);
    return body;
  }

  private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
