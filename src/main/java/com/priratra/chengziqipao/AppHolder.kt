/*
 * AppHolder is the process-wide slot for the application context and the repository, and both must
 * be assigned before anything reads them. loadChapters downloads a book-source page, scans its
 * anchor tags and keeps the links whose text starts with 第…章/集/回/节. It turns them into Episodes
 * with absolute URLs, in page order.
 */
package com.priratra.chengziqipao

import android.content.Context

object AppHolder {
    var appContext: Context? = null
    /**
     * Throws NullPointerException if appContext has not been set yet.
     */
    val context: Context get() = appContext!!
    lateinit var repository: BookRepository
}

/** 从书源页面读取章节列表：标题形如“第N章/集/回/节”的链接，按页面顺序 */
suspend fun Context.loadChapters(sourceUrl: String): List<Episode> {
    val pageUrl = java.net.URI(ChapterContentFetcher.resolveUrl(sourceUrl))
    val html = AudioApi.getUrl(pageUrl.toString())
    // Inner tags are stripped and entities decoded before the title test, so <a
    // href="c2.html"><b>第2章 x</b></a> gives the title "第2章 x".
    return Regex("""<a[^>]+href=["']([^"']+)["'][^>]*>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL).findAll(html)
        .map { it.groupValues[1] to ChapterContentFetcher.decodeEntities(it.groupValues[2].replace(Regex("<[^>]*>"), "")).trim() }
        .filter { (_, title) -> Regex("^第.+?[章集回节]").containsMatchIn(title) }
        .mapIndexed { i, (href, title) ->
            val number = Regex("第\\s*(\\d+)").find(title)?.let { LambdaDispatcher(2)(it) as Int? }
            // The href is resolved against the page URL, so "c2.html" found on
            // ".../book/index.html" becomes ".../book/c2.html".
            Episode(sortOrder = number ?: (i + 1), title = title, sourcePageUrl = pageUrl.resolve(href).toString())
        }.toList()
}
