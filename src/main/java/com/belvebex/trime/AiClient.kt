/*
 * Sends chat-completions style requests over HTTP with OkHttp and returns the assistant's reply
 * text through a callback on the Android main thread. AiClient holds the endpoint, the key and
 * default model, system prompt, prompt prefix and extra JSON, and each convenience call builds an
 * AiSession from those defaults. A session keeps the message list: it appends a user message
 * (plain text, or text plus a base64 data URL for an image or audio), hands the whole list to
 * executeAsyncRequest, and appends the assistant reply when one arrives. executeAsyncRequest
 * merges the extra JSON into the payload, validates the base URL, appends the chat/completions
 * path and reads choices[0].message.content from a 2xx response.
 */
package com.belvebex.trime

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * apiKey is sent as a Bearer Authorization header on every request, and also as a key query
 * parameter when the URL contains googleapis.com.
 */
class AiClient(baseUrl: String, private val apiKey: String?) {
    private val baseUrl: String

    /**
     * Each AiClient owns its own OkHttpClient. Connecting and reading may each wait up to 120
     * seconds before the request fails through onFailure.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /**
     * These defaults are read by the shorter overloads and by createSession. Sessions receive the
     * values when they are created, so later setter calls affect only sessions made afterwards.
     */
    private var mModel: String? = null
    private var mSystemPrompt: String? = null
    /**
     * Unlike the other defaults, this starts as "" rather than null. The client-level chat uses it
     * as a prefix, while the image and audio shortcuts pass it as the whole prompt, where "" makes
     * the session use its built-in prompt.
     */
    private var mPrompt: String? = ""
    private var mExtraParams: String? = null

    // Handler to safely dispatch callbacks back to the Android UI thread
    private val mainHandler = Handler(Looper.getMainLooper())

    // Callback interface for handling API responses
    interface AiCallback {
        // Receives an IllegalArgumentException for a blank or invalid base URL, the network
        // IOException, or a wrapping Exception for bad extra JSON, a non-2xx status or an
        // unparsable body.
        fun onFailure(e: Exception)

        // Receives only the content string of the first choice, not the raw response body.
        fun onSuccess(responseText: String)
    }

    init {
        // Normalize base URL
        this.baseUrl = if (baseUrl.endsWith("/")) baseUrl.substring(0, baseUrl.length - 1) else baseUrl
    }

    fun setPrompt(prompt: String?) {
        mPrompt = prompt
    }

    fun setSystemPrompt(systemPrompt: String?) {
        mSystemPrompt = systemPrompt
    }

    fun setModel(model: String?) {
        this.mModel = model
    }

    fun setExtraParams(extraParams: String?) {
        mExtraParams = extraParams
    }

    /**
     * Each overload fills its missing arguments from the client defaults. Only the full form
     * passes mExtraParams, which the session keeps for its shorter chat and recognize overloads.
     */
    fun createSession(): AiSession = createSession(mModel)

    fun createSession(modelName: String?): AiSession = createSession(modelName, mSystemPrompt)

    fun createSession(modelName: String?, systemPrompt: String?): AiSession = AiSession(this, modelName, systemPrompt, mExtraParams)

    /**
     * Core transmission engine utilizing OkHttp Asynchronous calls
     */
    fun executeAsyncRequest(model: String?, messages: JsonArray, extraJsonParams: String?, callback: AiCallback?) {
        // The body starts from an empty object, so the extra parameters go in first and model and
        // messages are set after them. Any "model" or "messages" key in the extras is therefore
        // overwritten by the arguments.
        val payload =
            JsonObject().apply {
                if (!extraJsonParams.isNullOrBlank()) {
                    try {
                        // asJsonObject throws when the extras parse to an array or a primitive, so
                        // such input reaches the catch below just like malformed JSON does.
                        val extraJson = JsonParser.parseString(extraJsonParams).asJsonObject
                        extraJson.entrySet().forEach { entry ->
                            val keyName = entry.key
                            val value = entry.value

                            if (value.isJsonObject && has(keyName) && get(keyName).isJsonObject) {
                                get(keyName).asJsonObject?.let { target ->
                                    value.asJsonObject?.let { source ->
                                        mergeJsonObject(target, source)
                                    }
                                }
                            } else {
                                add(keyName, value)
                            }
                        }
                    } catch (e: Exception) {
                        postFailure(callback, Exception("Invalid extraJsonParams JSON: ${e.message}", e))
                        // apply is inline, so this return leaves executeAsyncRequest itself. No
                        // request is sent, and the callback sees only the posted failure.
                        return
                    }
                }

                addProperty("model", model)
                add("messages", messages)
            }

        val requestMediaType = "application/json; charset=utf-8".toMediaType()
        // The payload, including the caller's messages array, is serialized here before the call
        // is queued, so later changes to a session's history cannot alter this request.
        val requestBody = payload.toString().toRequestBody(requestMediaType)

        // targetUrl is consulted only for the googleapis.com check below. The URL actually
        // requested is built from the parsed base URL.
        val targetUrl =
            if (baseUrl.contains("/chat/completions")) {
                baseUrl
            } else {
                "$baseUrl/chat/completions"
            }

        // A blank or whitespace-only base URL skips validation and goes to the else branch, which
        // posts a failure.
        if (baseUrl.trim().isNotEmpty()) {
            val cleanBaseUrl = baseUrl.trim()

            // 1. 提前进行严谨校验，返回具体的错误原因
            val errorReason = getUrlErrorReason(cleanBaseUrl)
            if (errorReason != null) {
                // Validation errors are posted rather than thrown, so a caller with a callback
                // learns of them asynchronously, even when this method runs on the main thread.
                postFailure(callback, IllegalArgumentException(errorReason))
                return
            }

            // 2. 解析（上面的校验已确认可以解析）
            val baseHttpUrl = cleanBaseUrl.toHttpUrlOrNull()!!

            // 3. 构建路径
            val httpUrlBuilder = baseHttpUrl.newBuilder()
            if (!baseHttpUrl.encodedPath.endsWith("/chat/completions")) {
                httpUrlBuilder.addPathSegment("chat")
                httpUrlBuilder.addPathSegment("completions")
            }

            // The key query parameter is added on top of the Authorization header, not instead of
            // it.
            if (targetUrl.contains("googleapis.com")) {
                httpUrlBuilder.addQueryParameter("key", apiKey)
            }
            val finalUrl = httpUrlBuilder.build()

            val request =
                Request.Builder()
                    .url(finalUrl)
                    .header("Authorization", "Bearer $apiKey")
                    .post(requestBody)
                    .build()

            // enqueue returns at once. OkHttp calls one of these methods later on its own thread,
            // which is why both paths go through postFailure or postSuccess.
            httpClient.newCall(request).enqueue(
                object : Callback {
                    override fun onFailure(
                        call: Call,
                        e: IOException,
                    ) {
                        postFailure(callback, e)
                    }

                    override fun onResponse(
                        call: Call,
                        response: Response,
                    ) {
                        // use closes the response whether parsing succeeds or throws.
                        response.use {
                            try {
                                val responseCode = response.code
                                // A missing body is treated as "", so a non-2xx status is still
                                // reported, just with an empty message tail.
                                val responseBodyString = response.body?.string() ?: ""

                                if (responseCode in 200..299) {
                                    // If any part of the expected shape is missing, the code
                                    // throws and the catch reports it as a parse failure. Examples
                                    // are an empty choices array, an absent or null content, or an
                                    // empty body, for which Gson returns null.
                                    val jsonResponse = gson.fromJson(responseBodyString, JsonObject::class.java)
                                    val choices = jsonResponse.getAsJsonArray("choices")
                                    val firstChoice = choices[0].asJsonObject
                                    val message = firstChoice.getAsJsonObject("message")
                                    val assistantContent = message.get("content").asString
                                    postSuccess(callback, assistantContent)
                                } else {
                                    // The raw body is included so that server error details reach
                                    // the callback unparsed.
                                    postFailure(callback, Exception("API Request Failed [$responseCode]: $responseBodyString"))
                                }
                            } catch (e: Exception) {
                                postFailure(callback, Exception("Failed to parse API response: ${e.message}", e))
                            }
                        }
                    }
                },
            )
        } else {
            postFailure(callback, IllegalArgumentException("Base URL cannot be null or empty."))
        }
    }

    /**
     * 检查完整 URL 字符串，返回错误原因。如果合法则返回 null
     */
    private fun getUrlErrorReason(urlString: String): String? {
        // 1. URI 语法检查
        val uri =
            try {
                // The checks run in order and the first failure wins. For example,
                // "localhost:8080/v1" parses as a URI with scheme "localhost", so it fails the
                // scheme check rather than the host check.
                URI(urlString)
            } catch (e: URISyntaxException) {
                // e.index is -1 when URI reports no position, so the index is named only when it
                // is known.
                return if (e.index != -1) {
                    "Invalid Base URL syntax at index ${e.index}: ${e.reason}"
                } else {
                    "Invalid Base URL syntax: ${e.reason}"
                }
            }

        // 2. Scheme 检查
        val scheme = uri.scheme
        if (scheme == null) {
            return "Invalid Base URL: Missing protocol scheme (must start with 'http://' or 'https://')."
        }
        if (!scheme.equals("http", ignoreCase = true) && !scheme.equals("https", ignoreCase = true)) {
            return "Invalid Base URL: Unsupported protocol scheme '$scheme' (only 'http' and 'https' are allowed)."
        }

        // 3. Host 检查
        if (uri.host == null) {
            // URI leaves host null for opaque forms such as "http:foo", where no // authority
            // follows the scheme.
            return "Invalid Base URL: Missing host name (e.g., 'https://api.openai.com')."
        }

        // 4. 终极校验
        val parsedUrl = urlString.toHttpUrlOrNull()
        // This uses the same OkHttp parser as executeAsyncRequest, whose non-null assertion
        // depends on this check returning null only when that parse succeeds.
        if (parsedUrl == null) {
            return "Invalid Base URL: Unable to parse into a valid HTTP/HTTPS URL."
        }

        return null // 验证通过
    }

    /**
     * Manages a conversation session and keeps its chat history.
     */
    class AiSession(
        private val client: AiClient,
        private val model: String?,
        systemPrompt: String?,
    ) {
        /**
         * Holds the extras used by the overloads that take none. Each overload that receives
         * extras stores them here, so the most recent value carries over to later calls.
         */
        private var mExtraJsonParams: String? = null
        /**
         * Holds every message sent with each request of this session, in order. It grows with each
         * user message and each successful reply, and the session does not trim it.
         */
        private val history = JsonArray()
        /**
         * Stays "" until the first successful reply; failures do not change it.
         */
        private var lastResponseText: String = ""

        /**
         * Runs before either secondary constructor's body, so the system message is in place
         * before the extras are stored.
         */
        init {
            setSystemPrompt(systemPrompt)
        }

        constructor(client: AiClient, model: String?) : this(client, model, null)

        constructor(
            client: AiClient,
            model: String?,
            systemPrompt: String?,
            extraJsonParams: String?,
        ) : this(client, model, systemPrompt) {
            // createSession on the client uses this form, so the session starts with the client's
            // extras. The client-level chat and recognize methods instead use the primary
            // constructor and pass extras per call.
            mExtraJsonParams = extraJsonParams
        }

        fun setSystemPrompt(systemPrompt: String?) {
            // A null or blank prompt is ignored, leaving any existing system message untouched.
            if (!systemPrompt.isNullOrBlank()) {
                val systemMsg =
                    JsonObject().apply {
                        addProperty("role", "system")
                        addProperty("content", systemPrompt)
                    }

                // Only index 0 is checked, so a system message anywhere else in the history is
                // left as it is.
                if (history.size() > 0 && history[0].asJsonObject.has("role") &&
                    "system" == history[0].asJsonObject.get("role").asString
                ) {
                    // 若第一条已经是 system 消息，原地替换
                    history[0] = systemMsg
                } else {
                    // 若没有，则将现有历史整体向后挪一位，把 system prompt 插在首位
                    val oldHistory = history.deepCopy()
                    // The same array instance is emptied and refilled, so references from
                    // getHistory stay valid. For example, [user, assistant] becomes [system, user,
                    // assistant], with the old entries re-added as deep copies.
                    while (history.size() > 0) {
                        history.remove(0)
                    }
                    history.add(systemMsg)
                    history.addAll(oldHistory)
                }
            }
        }

        /**
         * Sends the whole history. On success it stores the reply and appends it as an assistant
         * message before calling the caller's callback, so that callback already sees the updated
         * history. On failure, the user message the caller added stays in history with no reply
         * after it.
         */
        private fun executeAndAppendResponse(
            extraJsonParams: String?,
            callback: AiCallback?,
        ) {
            // Catches exceptions thrown synchronously while the request is built. Those reach the
            // callback on the calling thread, unlike the posted results.
            try {
                client.executeAsyncRequest(
                    model,
                    history,
                    extraJsonParams,
                    object : AiCallback {
                        // Runs on the main thread, because executeAsyncRequest delivers results
                        // through postSuccess, so the history update happens there too.
                        override fun onSuccess(responseText: String) {
                            lastResponseText = responseText

                            // 将大模型的回复存入本地内部上下文
                            val assistantMsg =
                                JsonObject().apply {
                                    addProperty("role", "assistant")
                                    addProperty("content", responseText)
                                }
                            history.add(assistantMsg)

                            callback?.onSuccess(responseText)
                        }

                        override fun onFailure(e: Exception) {
                            callback?.onFailure(e)
                        }
                    },
                )
            } catch (e: Exception) {
                // 请求构建时的异常同样交给回调，避免崩溃
                callback?.onFailure(e)
            }
        }

        /**
         * Returns the live array, not a copy, so changes made through it are sent with the next
         * request.
         */
        fun getHistory(): JsonArray {
            return history
        }

        fun getLastResponseText(): String {
            return lastResponseText
        }

        fun recognizeImage(
            prompt: String?,
            imageBytes: ByteArray,
            mimeType: String?,
            callback: AiCallback?,
        ) {
            // Passes the session's stored extras back through the full overload, which stores them
            // again unchanged.
            recognizeImage(prompt, imageBytes, mimeType, mExtraJsonParams, callback)
        }

        fun recognizeImage(
            prompt: String?,
            imageBytes: ByteArray,
            mimeType: String?,
            extraJsonParams: String?,
            callback: AiCallback?,
        ) {
            // The extras are stored before the request is sent, so later short-form calls reuse
            // them even if this request fails.
            mExtraJsonParams = extraJsonParams
            // A null type defaults to image/jpeg. The type only fills the data URL prefix, as in
            // "data:image/png;base64,...", and is not checked against the bytes.
            var actualMimeType = mimeType ?: "image/jpeg"
            // NO_WRAP keeps the base64 text on one line, so the data URL has no line breaks. Every
            // 3 input bytes become 4 characters.
            val base64Image = Base64.encodeToString(imageBytes, Base64.NO_WRAP)
            val dataUrl = "data:$actualMimeType;base64,$base64Image"

            // Both null and "" fall back to a built-in description prompt.
            val actualPrompt = if (prompt.isNullOrEmpty()) "请识别并描述这张图片" else prompt

            // The content is an array holding a text part followed by an image_url part with the
            // data URL.
            val contentArray =
                JsonArray().apply {
                    add(
                        JsonObject().apply {
                            addProperty("type", "text")
                            addProperty("text", actualPrompt)
                        },
                    )
                    add(
                        JsonObject().apply {
                            addProperty("type", "image_url")
                            add(
                                "image_url",
                                JsonObject().apply {
                                    addProperty("url", dataUrl)
                                },
                            )
                        },
                    )
                }

            val userMsg =
                JsonObject().apply {
                    addProperty("role", "user")
                    add("content", contentArray)
                }
            history.add(userMsg)

            executeAndAppendResponse(extraJsonParams, callback)
        }

        fun recognizeAudio(
            audioBytes: ByteArray,
            callback: AiCallback?,
        ) {
            recognizeAudio(null, audioBytes, null, mExtraJsonParams, callback)
        }

        fun recognizeAudio(
            prompt: String?,
            audioBytes: ByteArray,
            audioFormat: String?,
            callback: AiCallback?,
        ) {
            recognizeAudio(prompt, audioBytes, audioFormat, mExtraJsonParams, callback)
        }

        fun recognizeAudio(
            prompt: String?,
            audioBytes: ByteArray,
            audioFormat: String?,
            extraJsonParams: String?,
            callback: AiCallback?,
        ) {
            mExtraJsonParams = extraJsonParams
            // A null format defaults to "wav". The format is used both in the data URL, as
            // "data:audio/wav;base64,...", and as the separate format field.
            var formatName = audioFormat ?: "wav"
            val base64Audio = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
            val dataUrl = "data:audio/$formatName;base64,$base64Audio"

            // Both null and "" fall back to a built-in transcription prompt.
            val actualPrompt = if (prompt.isNullOrEmpty()) "请将音频中的语音内容完整转写为文本，不要添加解释" else prompt

            val contentArray =
                JsonArray().apply {
                    add(
                        JsonObject().apply {
                            addProperty("type", "text")
                            addProperty("text", actualPrompt)
                        },
                    )
                    add(
                        JsonObject().apply {
                            // The audio part uses type input_audio with data and format fields,
                            // rather than an image_url-style url.
                            addProperty("type", "input_audio")
                            add(
                                "input_audio",
                                JsonObject().apply {
                                    addProperty("data", dataUrl)
                                    addProperty("format", formatName)
                                },
                            )
                        },
                    )
                }

            val userMsg =
                JsonObject().apply {
                    addProperty("role", "user")
                    add("content", contentArray)
                }
            history.add(userMsg)

            // Logs the full message JSON, including the encoded audio, at warning level under the
            // speech tag.
            Log.w("speech", "recognizeAudio: $userMsg")
            executeAndAppendResponse(extraJsonParams, callback)
        }

        fun chat(
            message: String?,
            callback: AiCallback?,
        ) {
            chat(message, mExtraJsonParams, callback)
        }

        fun chat(
            message: String?,
            extraJsonParams: String?,
            callback: AiCallback?,
        ) {
            // The extras are stored before sending, so the two-argument chat reuses them next
            // time.
            this.mExtraJsonParams = extraJsonParams

            val userMsg =
                JsonObject().apply {
                    addProperty("role", "user")
                    // A null message is stored as a JSON null content value.
                    addProperty("content", message)
                }
            history.add(userMsg)

            executeAndAppendResponse(extraJsonParams, callback)
        }
    }

    // Convenience one-shot Async Chat
    fun chat(userMessage: String?, callback: AiCallback?): AiSession = chat(mModel, userMessage, callback)

    /**
     * Each client-level call makes a fresh session, so no history carries over between calls. To
     * continue a conversation, keep the returned session and call its chat.
     */
    fun chat(
        modelName: String?,
        userMessage: String?,
        callback: AiCallback?,
    ): AiSession = chat(modelName, mSystemPrompt, userMessage, mExtraParams, callback)

    fun chat(
        modelName: String?,
        systemPrompt: String?,
        userMessage: String?,
        extraJsonParams: String?,
        callback: AiCallback?,
    ): AiSession {
        // The primary constructor is used, so the session has no extras until session.chat stores
        // extraJsonParams. After that, the session's short chat overload reuses them.
        val session = AiSession(this, modelName, systemPrompt)
        // mPrompt is prefixed with no separator: "Translate: " and "hi" give "Translate: hi".
        // Because it defaults to "", the message is sent unchanged by default; null adds nothing.
        session.chat((mPrompt ?: "") + (userMessage ?: ""), extraJsonParams, callback)
        return session
    }

    /**
     * mPrompt is passed as the whole user prompt, not as a prefix; with its default "", the
     * session's built-in transcription prompt is used. The format is null, so it becomes wav.
     */
    fun recognizeAudio(audioBytes: ByteArray, callback: AiCallback?): AiSession =
        recognizeAudio(mModel, mSystemPrompt, mPrompt, audioBytes, null, mExtraParams, callback)

    fun recognizeAudio(
        modelName: String?,
        userPrompt: String?,
        audioBytes: ByteArray,
        audioFormat: String?,
        callback: AiCallback?,
    ): AiSession = recognizeAudio(modelName, mSystemPrompt, userPrompt, audioBytes, audioFormat, mExtraParams, callback)

    fun recognizeAudio(
        modelName: String?,
        systemPrompt: String?,
        userPrompt: String?,
        audioBytes: ByteArray,
        audioFormat: String?,
        extraJsonParams: String?,
        callback: AiCallback?,
    ): AiSession {
        val session = AiSession(this, modelName, systemPrompt)
        session.recognizeAudio(userPrompt, audioBytes, audioFormat, extraJsonParams, callback)
        return session
    }

    /**
     * As with audio, mPrompt is the whole prompt here, and the type is fixed to image/jpeg.
     */
    fun recognizeImage(imageBytes: ByteArray, callback: AiCallback?): AiSession =
        recognizeImage(mModel, mSystemPrompt, mPrompt, imageBytes, "image/jpeg", mExtraParams, callback)

    fun recognizeImage(
        userPrompt: String?,
        imageBytes: ByteArray,
        callback: AiCallback?,
    ): AiSession = recognizeImage(mModel, mSystemPrompt, userPrompt, imageBytes, "image/jpeg", mExtraParams, callback)

    fun recognizeImage(
        modelName: String?,
        userPrompt: String?,
        imageBytes: ByteArray,
        callback: AiCallback?,
    ): AiSession = recognizeImage(modelName, mSystemPrompt, userPrompt, imageBytes, "image/jpeg", mExtraParams, callback)

    /**
     * Only this overload and the full one let the caller choose the MIME type. A null here still
     * becomes image/jpeg in the session.
     */
    fun recognizeImage(
        modelName: String?,
        userPrompt: String?,
        imageBytes: ByteArray,
        imageMimeType: String?,
        callback: AiCallback?,
    ): AiSession = recognizeImage(modelName, mSystemPrompt, userPrompt, imageBytes, imageMimeType, mExtraParams, callback)

    fun recognizeImage(
        modelName: String?,
        systemPrompt: String?,
        userPrompt: String?,
        imageBytes: ByteArray,
        imageMimeType: String?,
        extraJsonParams: String?,
        callback: AiCallback?,
    ): AiSession {
        // The returned session's history already holds the image message, so follow-up questions
        // sent with its chat include the image again.
        val session = AiSession(this, modelName, systemPrompt)
        session.recognizeImage(userPrompt, imageBytes, imageMimeType, extraJsonParams, callback)
        return session
    }

    /**
     * Recursively merges source into target, combining nested JSON objects
     */
    private fun mergeJsonObject(
        target: JsonObject,
        source: JsonObject,
    ) {
        // Nested objects present on both sides are merged key by key, and any other source value
        // replaces the target's. For example, target {"a":{"x":1}} with source {"a":{"y":2},"b":3}
        // gives {"a":{"x":1,"y":2},"b":3}, while source {"a":5} replaces the whole object.
        for ((key, value) in source.entrySet()) {
            if (value.isJsonObject && target.has(key) && target.get(key).isJsonObject) {
                mergeJsonObject(target.getAsJsonObject(key), value.asJsonObject)
            } else {
                target.add(key, value)
            }
        }
    }

    /**
     * Safely delivers the failure result back to the main UI thread.
     */
    private fun postFailure(
        callback: AiCallback?,
        e: Exception,
    ) {
        // A null callback silently drops the result. post queues the call, so delivery is always
        // asynchronous, even when this runs on the main thread already.
        if (callback != null) {
            mainHandler.post { callback.onFailure(e) }
        }
    }

    /**
     * Safely delivers the successful API response back to the main UI thread.
     */
    private fun postSuccess(
        callback: AiCallback?,
        responseText: String,
    ) {
        // Follows the same delivery rule as postFailure. For a session, this runs the wrapper that
        // updates history before the caller's own callback.
        if (callback != null) {
            mainHandler.post { callback.onSuccess(responseText) }
        }
    }
}
