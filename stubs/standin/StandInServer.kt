/*
 * Stand-in for the four servers the app reaches and that can't be had here: the app's own backend (this file),
 * Baidu AI (StandInBaidu.kt), Volcano Engine's visual API (StandInVolc.kt) and Baidu BOS (StandInBos.kt).
 * One JDK HTTP server on 127.0.0.1, on a free port; the tests and the start command point config.QBAppConfig at it.
 * The backend part keeps the feedback it gets, answers the update check from the data file update.json beside
 * this file (a copy named update.json in dataDir wins, so a run can change it) and serves the agreement pages.
 */
package standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object StandInServer {
    const val BAIDU_API_KEY = "standin-baidu-key"
    const val BAIDU_SECRET_KEY = "standin-baidu-secret"
    const val VOLC_ACCESS_KEY = "standin-volc-ak"
    const val VOLC_SECRET_KEY = "standin-volc-sk"

    private val received = CopyOnWriteArrayList<String>()

    /** The feedback bodies received, oldest first. */
    val feedback: List<String> get() = received

    /** BOS objects and kept data live here. */
    var dataDir: File = Files.createTempDirectory("standin").toFile()

    private var base: String? = null

    private val agreements = mapOf(
        "user_agreement" to "用户协议", "privacy_agreement" to "隐私政策",
        "sdk_list_agreement" to "第三方SDK列表", "detailed_list_agreement" to "个人信息收集清单"
    )

    /** Starts the server once; returns its base URL, "http://127.0.0.1:<port>". */
    @Synchronized
    fun start(): String {
        base?.let { return it }
        System.setProperty("java.awt.headless", "true")
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> try { route(StandInCall(exchange)) } finally { exchange.close() } }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        // Started from a daemon thread, so the server's own thread is a daemon too and never keeps the JVM alive.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        return "http://127.0.0.1:${server.address.port}".also { base = it }
    }

    private fun route(call: StandInCall) {
        try {
            when {
                call.path == "/app/feedback" -> feedback(call)
                call.path == "/app/update" -> update(call)
                call.path.startsWith("/app/agreement/") -> agreement(call)
                call.path.startsWith("/v1/") -> StandInBos.handle(call)
                call.path == "/" && call.query["Action"] != null -> StandInVolc.handle(call)
                else -> StandInBaidu.handle(call)
            }
        } catch (e: Exception) {
            call.json(mapOf("code" to 500, "message" to e.toString()), 500)
        }
    }

    private fun feedback(call: StandInCall) {
        val body = String(call.body, Charsets.UTF_8)
        val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
        val why = when {
            body.isBlank() -> "empty body"
            json == null -> "body is not a JSON object"
            json.get("content")?.takeIf { it.isJsonPrimitive }?.asString.isNullOrBlank() -> "content is empty"
            else -> null
        }
        if (why != null) return call.json(mapOf("code" to 400, "message" to why, "data" to ""))
        received.add(body)
        call.json(mapOf("code" to 200, "message" to "ok", "data" to received.size.toString()))
    }

    private fun update(call: StandInCall) {
        val key = runCatching {
            JsonParser.parseString(String(call.body, Charsets.UTF_8)).asJsonObject.get("configKey").asString
        }.getOrNull()
        val file = File(dataDir, "update.json").takeIf { it.exists() } ?: File("stubs/standin/update.json")
        val info = JsonParser.parseString(file.readText()).asJsonObject.get(key ?: "")
            ?: return call.json(mapOf("code" to 404, "message" to "no config $key", "data" to null))
        call.json(mapOf("code" to 200, "message" to "ok", "data" to mapOf("status" to 1, "configValue" to info.toString())))
    }

    private fun agreement(call: StandInCall) {
        val title = agreements[call.path.removePrefix("/app/agreement/")]
            ?: return call.send(404, "<html><body>404 Not Found</body></html>".toByteArray(), "text/html; charset=utf-8")
        val page = "<html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>" +
            "<p>${title}（测试服务器提供的页面）。</p></body></html>"
        call.send(200, page.toByteArray(), "text/html; charset=utf-8")
    }
}

/** One request: its path, query, body and the ways to answer it. */
internal class StandInCall(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
    val body: ByteArray = exchange.requestBody.readBytes()
    val form: Map<String, String> by lazy { parseForm(String(body, Charsets.UTF_8)) }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The parts of a multipart/form-data body by name. */
    fun parts(): Map<String, ByteArray> {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"')
        if (boundary.isNullOrEmpty()) return emptyMap()
        return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    fun send(status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    fun json(value: Any?, status: Int = 200) =
        send(status, gson.toJson(value).toByteArray(), "application/json; charset=utf-8")

    companion object {
        val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()!!

        fun parseForm(text: String?): Map<String, String> = if (text.isNullOrEmpty()) emptyMap() else
            text.split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
    }
}
