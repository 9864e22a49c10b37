/*
 * Fetches chapter text, turns it into paragraph text and caches it on disk. loadChapterText hands
 * off to BookReaderCoroutine.fetchChapterContent. Raw bodies come from download or
 * downloadWithReferer, which turn any failure except cancellation into an empty string.
 * parseDirectContent handles chapter API bodies and extractContent handles HTML pages, and both
 * end in formatContent. readCache and writeCache share one file per URL, which cacheFile names.
 */
package com.priratra.chengziqipao

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException

/** 章节正文：下载、解析、磁盘缓存 */
object ChapterContentFetcher {
    /**
     * The match is non-greedy with DOT_MATCHES_ALL, so group 1 stops at the first </div> after the
     * content tag, even when the block has nested divs.
     */
    private val contentBlock = Regex("""<div[^>]*id=["']content["'][^>]*>(.*?)</div>""", RegexOption.DOT_MATCHES_ALL)
    /**
     * A tag must start with a letter, '/' or '!', so a lone '<' followed by a space or a digit
     * stays in the text.
     */
    private val markup = Regex("<[a-zA-Z/!][^>]*>")

    /** 预取用：与阅读器同一条取正文的路径，取到的正文进缓存 */
    suspend fun loadChapterText(summary: BookSummary, episode: Episode): String =
        BookReaderCoroutine().fetchChapterContent(summary, episode)

    /** 章节正文：至少 20 个字，且不含残留的网页标签 */
    fun isValidChapterText(text: String?): Boolean =
        text != null && text.trim().length >= 20 && !markup.containsMatchIn(text)

    /** 每段去掉首尾空白后缩进两格，段间空一行 */
    fun formatContent(text: String): String =
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString("\n\n") { LambdaDispatcher(26)(it) as String }

    /**
     * Returns null when the file is missing or holds only whitespace, so a blank cached body
     * counts as a miss and not as an empty chapter.
     */
    fun readCache(url: String): String? = cacheFile(url).takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() }

    fun writeCache(url: String, text: String) {
        // mkdirs creates the cache subdirectory on the first write. writeText replaces any earlier
        // body for the same URL.
        cacheFile(url).apply { parentFile?.mkdirs() }.writeText(text)
    }

    /** 缓存文件以地址的 MD5 十六进制命名 */
    private fun cacheFile(url: String): File {
        // The same URL always hashes to the same name, which lets readCache find what writeCache
        // stored.
        val name = MessageDigest.getInstance("MD5").digest(url.toByteArray())
            .joinToString("") { LambdaDispatcher(20)(it) as String }
        // Files live in a fixed subdirectory of the cache directory. Renaming that directory
        // leaves every earlier cached body unreachable.
        return File(File(AppHolder.context.cacheDir, "chapter_contents_v12"), name)
    }

    /** 下载失败或非 2xx 时得到空串，交给后面的候选地址；协程被取消时照常抛出，被取消的读取不再往下写 */
    suspend fun download(url: String): String = downloadWithReferer(url, null)

    /**
     * runCatching would also catch CancellationException, and the explicit rethrow is what lets
     * cancellation propagate. A null referer is passed on unchanged.
     */
    suspend fun downloadWithReferer(url: String, referer: String?): String =
        runCatching { AudioApi.getUrl(url, referer) }.getOrElse { if (it is CancellationException) throw it else "" }

    /** 章节接口的应答 {"id","title","content"}；不是 JSON 时按纯文本 */
    fun parseDirectContent(body: String): String {
        // If the body is not JSON, or is JSON but not an object, or its content is not a
        // primitive, the call throws and the raw body is used. A JSON object with no "content" key
        // yields null.
        val content = runCatching {
            JsonConfig.json.parseToJsonElement(body).jsonObject["content"]?.jsonPrimitive?.content
        }.getOrElse { body }
        // Null becomes an empty string, so formatContent returns empty and isValidDirectContent
        // rejects it.
        return formatContent(content.orEmpty())
    }

    fun isValidDirectContent(text: String): Boolean = text.isNotBlank()

    /**
     * "/api/chapters/12/content" qualifies. "/api/chapters/12", or a URL with a query after
     * /content, does not.
     */
    fun isDirectSource(url: String): Boolean = url.contains("/api/chapters/") && url.endsWith("/content")

    /**
     * The base gets a trailing slash, so a relative path is appended under the base path, a path
     * starting with '/' replaces the base path, and an absolute URL is kept as it is.
     */
    fun resolveUrl(url: String): String = URI(AdSettings.apiBaseUrl() + "/").resolve(url.trim()).toString()

    /** 网页正文：取 id=content 的块（没有则整页），分段、去标签、解实体、缩进 */
    fun extractContent(html: String, url: String): String {
        // When there is no content block, script, style and head elements are removed first so
        // their text does not leak into the chapter. The \1 backreference ends each match at the
        // same tag name.
        val block = contentBlock.find(html)?.groupValues?.get(1)
            ?: html.replace(Regex("<(script|style|head)[^>]*>.*?</\\1>", RegexOption.DOT_MATCHES_ALL), "")
        // Newlines go in before tags are stripped; stripping first would merge paragraphs that
        // formatContent later splits on these newlines.
        val text = block.replace(Regex("(?i)<br\\s*/?>|</p>"), "\n").replace(markup, "")
        // Entities are decoded after tags are removed, so an encoded "&lt;p&gt;" stays as literal
        // text.
        return formatContent(decodeEntities(text))
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and is not decoded a second time into
     * '<'.
     */
    fun decodeEntities(text: String): String = text
        .replace(Regex("&#(\\d+);")) { LambdaDispatcher(24)(it) as String }
        .replace(Regex("&#[xX]([0-9a-fA-F]+);")) { LambdaDispatcher(25)(it) as String }
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")

    /** 都取不到时，章节自带的短文本也比占位文字好 */
    fun fallbackContent(summary: BookSummary, episode: Episode?): String? =
        episode?.content?.takeIf { it.isNotBlank() }?.let { formatContent(it) }
}
