/*
 * Sends a chat question, optional earlier turns and an optional screenshot to an OpenAI-style chat
 * completions endpoint, then streams the reply back through a callback. askDeepSeek checks the key
 * and normalizes the URL on the caller's thread. It then builds the JSON body, posts it and reads
 * the server-sent event stream on a pooled background thread. Every callback is posted to the main
 * looper, so chunks arrive in order and onComplete or onError comes after them. bitmapToBase64
 * shrinks the screenshot and encodes it as JPEG for the data URL in the image part.
 */
package com.quadatia.launcher3ds.companion.ai

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.quadatia.launcher3ds.companion.model.AiChatConfig
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object DeepSeekClient {

    private const val TAG = "DeepSeekClient"
    /**
     * Cached pool: each request gets an idle or new thread, so concurrent requests do not queue
     * behind a long stream.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Callbacks are posted here so UI code can handle them directly, and posting through one
     * handler keeps them in order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    /**
     * 支持流式输出的 OpenAI 格式回调接口
     */
    interface ChatCallback {
        // Called once per streamed delta with only that delta's text, not the running total.
        fun onChunk(chunkText: String)
        fun onComplete(fullText: String)
        fun onError(errorMsg: String)
    }

    /**
     * 提交 Chat Completion 请求（支持流式 SSE，可附带主屏画面截图）
     */
    fun askDeepSeek(
        config: AiChatConfig,
        conversationHistory: List<ChatMessage>,
        userQuestion: String,
        screencap: Bitmap? = null,
        callback: ChatCallback
    ) {
        // A blank key fails at once through onError, without starting a thread or opening a
        // connection.
        val apiKey = config.apiKey.trim()
        if (apiKey.isBlank()) {
            mainHandler.post {
                callback.onError("未配置 DeepSeek API Key。请在副屏设置中填入您的 DeepSeek / 硅基流动 API Key。")
            }
            return
        }

        // Only one trailing slash is removed before the path is appended, unless the path is
        // already there; for example ".../v1/" becomes ".../v1/chat/completions", and
        // ".../v1/chat/completions/" is kept as ".../v1/chat/completions".
        var baseUrl = config.baseUrl.trim().removeSuffix("/")
        if (!baseUrl.endsWith("/chat/completions")) {
            baseUrl = "$baseUrl/chat/completions"
        }

        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(baseUrl)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $apiKey")
                conn.setRequestProperty("Accept", "text/event-stream")
                // The read timeout applies to each wait for data, so a stream that keeps sending
                // chunks can run longer than 30 seconds in total.
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.doOutput = true

                // 构建 OpenAI 兼容的 Messages JSON 结构数组
                val rootObj = JsonObject()
                val modelName = config.modelName.trim()
                // A blank model name falls back to the default shown here.
                rootObj.addProperty("model", if (modelName.isBlank()) "deepseek-chat" else modelName)
                rootObj.addProperty("stream", true)
                rootObj.addProperty("temperature", config.temperature)

                val messagesArray = JsonArray()

                // 1. 系统 Prompt
                if (config.systemPrompt.isNotBlank()) {
                    val systemMsg = JsonObject()
                    systemMsg.addProperty("role", "system")
                    systemMsg.addProperty("content", config.systemPrompt)
                    messagesArray.add(systemMsg)
                }

                // 2. 历史会话消息
                for (msg in conversationHistory) {
                    // History entries send only role and content; a ChatMessage's imageBitmap is
                    // never included in the request.
                    val m = JsonObject()
                    m.addProperty("role", msg.role)
                    m.addProperty("content", msg.content)
                    messagesArray.add(m)
                }

                // 3. 添加当前用户新提问及多模态画面
                val userMsg = JsonObject()
                userMsg.addProperty("role", "user")

                // With a screenshot, the content becomes an array of a text part and an image part
                // instead of a plain string, and the text gets a note about the attached game
                // image.
                if (screencap != null) {
                    // 附带截图：采用 OpenAI 图文混合数组 JSON 结构
                    val contentArray = JsonArray()
                    val textPart = JsonObject()
                    textPart.addProperty("type", "text")
                    textPart.addProperty("text", "$userQuestion\n[附带主屏正在运行的游戏画面]")
                    contentArray.add(textPart)

                    val imgPart = JsonObject()
                    imgPart.addProperty("type", "image_url")
                    val imgUrlObj = JsonObject()
                    
                    // 将截屏压缩并编码为 Base64 (data:image/jpeg;base64,...)
                    val base64Str = bitmapToBase64(screencap)
                    imgUrlObj.addProperty("url", "data:image/jpeg;base64,$base64Str")
                    imgPart.add("image_url", imgUrlObj)
                    contentArray.add(imgPart)
                    userMsg.add("content", contentArray)
                } else {
                    // 纯文本普通对话
                    userMsg.addProperty("content", userQuestion)
                }
                messagesArray.add(userMsg)

                rootObj.add("messages", messagesArray)

                // 写入 Body
                val requestBodyJson = rootObj.toString()
                OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                    writer.write(requestBodyJson)
                    writer.flush()
                }

                val responseCode = conn.responseCode
                // Any non-2xx status ends the request with onError, carrying the server's error
                // body, or just the status code when there is no error stream.
                if (responseCode !in 200..299) {
                    // 读取错误详情
                    val errorStream = conn.errorStream
                    val errText = if (errorStream != null) {
                        BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { it.readText() }
                    } else {
                        "HTTP $responseCode"
                    }
                    mainHandler.post {
                        callback.onError("DeepSeek 请求失败 ($responseCode): $errText")
                    }
                    // Returning here still runs the finally block, so the connection is
                    // disconnected.
                    return@execute
                }

                // 4. 流式摄入 SSE (Server-Sent Events) 数据块
                val reader = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8"))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    val raw = line ?: continue
                    // Only "data:" lines carry payloads; blank separators, comment lines and other
                    // SSE fields are skipped.
                    if (raw.isBlank() || !raw.startsWith("data:")) continue

                    val dataJsonStr = raw.removePrefix("data:").trim()
                    // The "[DONE]" marker ends reading; if the stream closes without it, the loop
                    // ends on null and onComplete still fires.
                    if (dataJsonStr == "[DONE]") {
                        break
                    }

                    // A malformed chunk, or a delta whose content is JSON null (asString throws),
                    // is dropped on its own without failing the whole reply.
                    try {
                        val chunkObj = gson.fromJson(dataJsonStr, JsonObject::class.java)
                        val choices = chunkObj.getAsJsonArray("choices")
                        if (choices != null && choices.size() > 0) {
                            val deltaObj = choices[0].asJsonObject.getAsJsonObject("delta")
                            if (deltaObj != null && deltaObj.has("content")) {
                                val contentStr = deltaObj.get("content").asString
                                sb.append(contentStr)
                                mainHandler.post {
                                    callback.onChunk(contentStr)
                                }
                            }
                        }
                    } catch (je: Exception) {
                        // 忽略非 JSON 或心跳包格式
                    }
                }

                // 完成回调
                val finalContent = sb.toString()
                // Receives the concatenation of every delivered chunk, which is empty if no delta
                // carried content.
                mainHandler.post {
                    callback.onComplete(finalContent)
                }

            } catch (e: Exception) {
                Log.e(TAG, "DeepSeek call exception", e)
                mainHandler.post {
                    // Covers connection, timeout and I/O failures; a null exception message is
                    // replaced by the timeout text.
                    callback.onError("网络通信异常: ${e.message ?: "连接超时"}")
                }
            } finally {
                conn?.disconnect()
            }
        }
    }

    private fun bitmapToBase64(bitmap: Bitmap): String {
        // 按宽度缩放至最多 512 像素，不放大
        val scaleFactor = 512.0f / bitmap.width.coerceAtLeast(1)
        val safeScale = if (scaleFactor > 1.0f) 1.0f else scaleFactor
        val resizedW = (bitmap.width * safeScale).toInt().coerceAtLeast(1)
        val resizedH = (bitmap.height * safeScale).toInt().coerceAtLeast(1)
        
        val scaled = Bitmap.createScaledBitmap(bitmap, resizedW, resizedH, true)
        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 75, baos)
        val bytes = baos.toByteArray()
        // When no resize is needed, createScaledBitmap can return the input itself, and this check
        // keeps the caller's bitmap from being recycled.
        if (scaled != bitmap) {
            scaled.recycle()
        }
        // NO_WRAP keeps line breaks out of the Base64 text so the data URL stays one unbroken
        // string.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    // 用于在内存中表示对话历史的 POJO
    data class ChatMessage(
        val role: String,
        val content: String,
        val imageBitmap: Bitmap? = null
    )
}
