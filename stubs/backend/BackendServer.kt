/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server that computes
 * every answer from the catalogue in catalogue.json beside this file.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder

object BackendServer {
    private val catalogue: JsonObject by lazy {
        val text = BackendServer::class.java.getResource("/backend/catalogue.json")!!.readText()
        Json.parseToJsonElement(text).jsonObject
    }
    private val books get() = catalogue["books"]!!.jsonArray.map { it.jsonObject }
    private val sections get() = catalogue["sections"]!!.jsonArray.map { it.jsonObject }

    private class NotFound : Exception()
    private class Reply(val type: String, val body: ByteArray, val status: Int = 200)

    /** Starts the server on 127.0.0.1:[port] (0 picks a free port). */
    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> handle(ex) }
        server.executor = java.util.concurrent.Executors.newFixedThreadPool(4) { r -> Thread(r).apply { isDaemon = true } }
        server.start()
        return server
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8787)
        println("backend on http://127.0.0.1:${server.address.port}")
        Thread.currentThread().join()
    }

    private fun handle(ex: HttpExchange) {
        val reply = runCatching { route(ex) }.getOrElse { e ->
            Reply("text/plain", (if (e is NotFound) "not found" else e.toString()).toByteArray(), if (e is NotFound) 404 else 500)
        }
        ex.responseHeaders.add("Content-Type", "${reply.type}; charset=utf-8")
        ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(ex: HttpExchange): Reply {
        val base = "http://127.0.0.1:${ex.localAddress.port}"
        val path = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val offset = q["offset"]?.toIntOrNull() ?: 0
        val limit = q["limit"]?.toIntOrNull() ?: 20
        val parts = path.trim('/').split('/')
        fun json(e: JsonElement) = Reply("application/json", e.toString().toByteArray())
        fun page(list: List<JsonObject>) = json(buildJsonObject {
            put("items", JsonArray(list.drop(offset).take(limit).map { summary(it, base) }))
            put("total", list.size)
        })
        fun byCategory(list: List<JsonObject>) =
            q["category"].orEmpty().let { c -> if (c.isEmpty()) list else list.filter { it.str("category") == c } }
        return when {
            path == "/api/system/info" -> json(catalogue["system"]!!)
            path == "/api/ad/config" -> json(catalogue["ad"]!!)
            path == "/api/welfare/urls" -> json(JsonArray(catalogue["welfare"]!!.jsonArray.map { JsonPrimitive(base + it.jsonPrimitive.content) }))
            path == "/api/categories" -> json(catalogue["categories"]!!)
            path == "/api/listen/config" -> json(buildJsonObject {
                val listen = catalogue["listen"]!!.jsonObject
                put("title", listen["title"]!!)
                val ids = listen["sections"]!!.jsonArray.map { it.jsonPrimitive.content }
                put("sections", JsonArray(sections.filter { it.str("id") in ids }))
            })
            path == "/api/home" -> {
                val text = q["q"].orEmpty()
                val items = byCategory(books).filter { text.isEmpty() || text in it.str("title") || text in it.str("author") }
                json(buildJsonObject {
                    put("items", JsonArray(items.take(limit).map { summary(it, base) }))
                    put("sections", JsonArray(sections))
                })
            }
            path == "/api/books" -> page(byCategory(books))
            path == "/api/books/search" -> page(search(q["q"].orEmpty()))
            parts.size == 4 && path.startsWith("/api/sections/") && parts[3] == "books" ->
                page(byCategory(search(sections.find { it.str("key") == parts[2] }?.str("query") ?: throw NotFound())))
            parts.size == 3 && parts[0] == "api" && parts[1] == "books" -> json(detail(book(parts[2]), base))
            parts.size == 4 && parts[0] == "api" && parts[1] == "chapters" && parts[3] == "content" -> json(buildJsonObject {
                val c = chapter(parts[2]).second
                put("id", c["id"]!!); put("title", c["title"]!!); put("content", c["content"]!!)
            })
            path == "/api/text" -> Reply("text/plain", (catalogue["texts"]!!.jsonObject[q["key"]]?.jsonPrimitive?.content ?: throw NotFound()).toByteArray())
            parts.size == 3 && parts[0] == "source" && parts[1] == "books" -> {
                val b = book(parts[2])
                if (!b.bool("source")) throw NotFound()
                html(b.str("title"), "<ul class=\"chapter-list\">\n" + b.chapters().joinToString("\n") {
                    "<li><a href=\"$base/source/chapters/${it.str("id")}\">${escape(it.str("title"))}</a></li>"
                } + "\n</ul>")
            }
            parts.size == 3 && parts[0] == "source" && parts[1] == "chapters" -> {
                val (b, c) = chapter(parts[2])
                if (!b.bool("source")) throw NotFound()
                html(c.str("title"), "<h1>${escape(c.str("title"))}</h1>\n<div id=\"content\">\n" +
                    c.str("content").lines().joinToString("\n") { "<p>${entities(it)}</p>" } + "\n</div>\n" +
                    "<a href=\"$base/source/books/${b.str("id")}\">目录</a>")
            }
            parts.size == 3 && parts[0] == "media" && parts[1] == "audio" ->
                wav(chapter(parts[2].removeSuffix(".wav")).second.int("duration"))
            parts.size == 3 && parts[0] == "media" && parts[1] == "video" -> {
                val b = book(parts[2].removeSuffix(".wav"))
                if (b.str("type") != "video") throw NotFound()
                wav(b.int("duration"))
            }
            parts.size == 2 && parts[0] == "pages" -> {
                val keys = catalogue["pages"]!!.jsonObject[parts[1]]?.jsonArray?.map { it.jsonPrimitive.content } ?: throw NotFound()
                // 页面正文由应用的 JS 桥按 key 返回本地化文本
                html(catalogue["texts"]!!.jsonObject[keys.first()]!!.jsonPrimitive.content, keys.joinToString("\n") { "<p id=\"$it\"></p>" } + """
<script>
window.page = { onText: function (id, text) { document.getElementById(id).textContent = text; } };
${keys.joinToString("\n") { "window.AppBridge.call(\"page.onText\", \"$it\", \"$it\");" }}
</script>""")
            }
            else -> throw NotFound()
        }
    }

    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.content.orEmpty()
    private fun JsonObject.int(k: String) = this[k]?.jsonPrimitive?.int ?: 0
    private fun JsonObject.bool(k: String) = this[k]?.jsonPrimitive?.boolean ?: false
    private fun JsonObject.chapters() = this["chapters"]!!.jsonArray.map { it.jsonObject }

    private fun book(id: String) = books.find { it.str("id") == id } ?: throw NotFound()
    private fun chapter(id: String) =
        books.firstNotNullOfOrNull { b -> b.chapters().find { it.str("id") == id }?.let { b to it } } ?: throw NotFound()

    /** 书名、作者或标签含查询词的书 */
    private fun search(text: String) = books.filter { b ->
        text in b.str("title") || text in b.str("author") || b["tags"]!!.jsonArray.any { it.jsonPrimitive.content == text }
    }

    private fun summary(b: JsonObject, base: String) = buildJsonObject {
        for (k in listOf("id", "title", "author", "type", "category", "intro")) put(k, b[k]!!)
        val id = b.str("id")
        when {
            b.str("type") == "video" -> put("sourceUrl", "$base/media/video/$id.wav")
            b.bool("source") -> put("sourceUrl", "$base/source/books/$id")
        }
    }

    /** 有声书带 episodes（含音频地址），其余只给 chapters，由应用补全 */
    private fun detail(b: JsonObject, base: String) = buildJsonObject {
        val audio = b.str("type") == "audio"
        val chapters = b.chapters().mapIndexed { i, c ->
            buildJsonObject {
                put("id", c["id"]!!); put("sortOrder", i + 1); put("title", c["title"]!!)
                if (audio) put("audioUrl", "$base/media/audio/${c.str("id")}.wav")
                if (b.bool("source")) put("sourcePageUrl", "$base/source/chapters/${c.str("id")}")
            }
        }
        put("book", summary(b, base))
        put("episodes", JsonArray(if (audio) chapters else emptyList()))
        put("chapters", JsonArray(chapters))
    }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** 正文里夹几种实体：十进制、十六进制与命名实体 */
    private fun entities(s: String) = escape(s).replace("你", "&#20320;").replace("的", "&#x7684;")

    private fun html(title: String, body: String) = Reply("text/html",
        "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>${escape(title)}</title></head>\n<body>\n$body\n</body></html>\n".toByteArray())

    /** 8 kHz、8 位单声道的静音 WAV，时长取自目录 */
    private fun wav(seconds: Int): Reply {
        val rate = 8000
        val size = rate * seconds
        val out = ByteArrayOutputStream(44 + size)
        fun le(v: Int, n: Int) { for (i in 0 until n) out.write((v shr (8 * i)) and 0xff) }
        out.write("RIFF".toByteArray()); le(36 + size, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate, 4); le(1, 2); le(8, 2)
        out.write("data".toByteArray()); le(size, 4)
        out.write(ByteArray(size) { 128.toByte() })
        return Reply("audio/wav", out.toByteArray())
    }
}
