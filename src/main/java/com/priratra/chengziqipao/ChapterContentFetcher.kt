package com.priratra.chengziqipao

/** 章节正文：下载、解析、磁盘缓存 */
object ChapterContentFetcher {
    suspend fun loadChapterText(summary: BookSummary, episode: Episode): String = TODO()
    fun isValidChapterText(text: String?): Boolean = TODO()
    fun formatContent(text: String): String = TODO()
    fun readCache(url: String): String? = TODO()
    fun writeCache(url: String, text: String) { TODO() }
    suspend fun download(url: String): String = TODO()
    suspend fun downloadWithReferer(url: String, referer: String?): String = TODO()
    fun parseDirectContent(body: String): String = TODO()
    fun isValidDirectContent(text: String): Boolean = TODO()
    fun isDirectSource(url: String): Boolean = TODO()
    fun resolveUrl(url: String): String = TODO()
    fun extractContent(html: String, url: String): String = TODO()
    fun fallbackContent(summary: BookSummary, episode: Episode?): String? = TODO()
}
