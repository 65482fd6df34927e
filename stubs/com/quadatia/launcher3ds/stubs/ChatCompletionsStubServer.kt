// Stand-in for the DeepSeek chat-completions service (OpenAI-compatible, streamed as server-sent events), which can't be reached here.
package com.quadatia.launcher3ds.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Serves POST /chat/completions on loopback. It accepts only "Bearer <apiKey>" and streams back,
 * as `data:` lines ending with `data: [DONE]`, a reply made from the request: how many messages
 * came, how many images the last one holds, its question and the model asked for.
 */
class ChatCompletionsStubServer(private val apiKey: String, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/chat/completions") { exchange -> exchange.use { handle(it) } }
    }

    val baseUrl: String get() = "http://localhost:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return fail(exchange, 405, "only POST is served")
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            return fail(exchange, 401, "Authentication Fails, Your api key is invalid")
        }
        val request = JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        val messages = request.getAsJsonArray("messages")
        val content = messages.last().asJsonObject.get("content")
        val parts = if (content.isJsonArray) content.asJsonArray.map { it.asJsonObject } else emptyList()
        val question = if (content.isJsonArray) {
            parts.filter { it.get("type").asString == "text" }.joinToString(" ") { it.get("text").asString }
        } else {
            content.asString
        }
        val images = parts.count { it.get("type").asString == "image_url" }
        val answer = "[${request.get("model").asString}] 第 ${messages.size()} 条消息，$images 张图片：$question"

        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.bufferedWriter().use { out ->
            out.write("data: ${chunk(JsonObject().apply { addProperty("role", "assistant") })}\n\n")
            for (piece in answer.chunked(6)) {
                out.write("data: ${chunk(JsonObject().apply { addProperty("content", piece) })}\n\n")
                out.flush()
            }
            out.write("data: [DONE]\n\n")
        }
    }

    private fun chunk(delta: JsonObject): String {
        val choice = JsonObject().apply { add("delta", delta) }
        return JsonObject().apply { add("choices", JsonArray().apply { add(choice) }) }.toString()
    }

    private fun fail(exchange: HttpExchange, status: Int, message: String) {
        val body = JsonObject().apply { add("error", JsonObject().apply { addProperty("message", message) }) }
            .toString().toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

/** Starts the stand-in by hand: arguments are the accepted key and the port. */
fun main(args: Array<String>) {
    val server = ChatCompletionsStubServer(args.getOrElse(0) { "sk-local" }, args.getOrNull(1)?.toInt() ?: 8089).start()
    println("chat-completions stand-in listening on ${server.baseUrl}")
}
