/*
 * Thin entry points that fetch home, section, detail and text data through the repository,
 * app.home helpers or AudioApi. ListUtils keeps a process-wide book list per key that grows with
 * each merge.
 */
package com.priratra.chengziqipao

import java.net.URLEncoder

object SectionBooksFetch {
    /**
     * Only the second element of the pair returned by fetchSectionBooks is passed on.
     */
    suspend fun fetch(repository: BookRepository, key: String): List<Any?> =
        app.home.fetchSectionBooks(repository, key).second
}

object BookDetailFetcher {
    suspend fun fetch(book: BookSummary): BookDetail = AppHolder.repository.fetchDetail(book.id)
}

object HomeQueryFetch {
    /** 首页书单与栏目：按书名/作者、分类过滤 */
    suspend fun fetch(query: HomeQuery, filter: HomeFilter): Pair<List<BookSummary>, List<HomeConfigSection>> {
        val q = URLEncoder.encode(query.text, "UTF-8")
        // Query values are URL-encoded. A null category becomes an empty parameter and is not left
        // out.
        val category = URLEncoder.encode(filter.category.orEmpty(), "UTF-8")
        val snapshot = AudioApi.get<AudioApi.HomeSnapshot>("/api/home?q=$q&category=$category&limit=${filter.limit}")
        return snapshot.items to snapshot.sections
    }
}

object LocalizedTextFetch {
    /** 网页通过 JS 桥请求的本地化文本，payload 为文本的 key */
    suspend fun fetch(payload: String): String = AudioApi.getText("/api/text?key=${URLEncoder.encode(payload, "UTF-8")}")
}

object ListenConfigMapper {
    fun map(config: ListenConfig): List<HomeConfigSection> = config.sections
}

object ListUtils {
    /**
     * A concurrent map, so section loads on different keys can merge at the same time. Nothing
     * here removes entries.
     */
    private val merged: MutableMap<String, List<Any?>> = java.util.concurrent.ConcurrentHashMap()

    /** 并入该 key 之前的书单，按书的 key 去重 */
    fun merge(items: List<Any?>, key: String): List<Any?> =
        (items + merged[key].orEmpty()).distinctBy { (it as? BookSummary)?.let(LambdaDispatcher(1)) ?: it }
            .also { merged[key] = it }

    fun sectionQuery(section: HomeConfigSection): String = section.query.trim()

    fun arrangeForSection(items: List<BookSummary>, key: String): List<BookSummary> =
        merge(items, key).filterIsInstance<BookSummary>()
}
