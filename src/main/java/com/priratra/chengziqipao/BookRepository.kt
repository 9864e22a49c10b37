/*
 * Wraps the backend endpoints with two layers of caching. In-memory maps and the listenConfig
 * field last for the life of the process. SettingsStore entries hold JSON so that book lists and
 * details can be shown at the next start before any network answer. preload runs the startup
 * sequence and marks loading done. Path and query parts are URL-encoded with enc.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import settings.SettingsStore
import java.net.URLEncoder

/** 书籍数据仓库：后端接口与本地缓存 */
class BookRepository(val store: SettingsStore) {
    /**
     * A concurrent map because fetches finish on coroutines; screens read it directly
     * (rememberDetail), and BookViewModel.recordHistory uses it to find books.
     */
    val detailCache: MutableMap<Int, BookDetail> = java.util.concurrent.ConcurrentHashMap()
    val loadState: MutableState<LoadState> = mutableStateOf(IdleLoadState)
    private var listenConfig: ListenConfig? = null
    private val queryCache: MutableMap<String, BookPage> = java.util.concurrent.ConcurrentHashMap()

    /** 启动：系统信息、广告初始化与启动数据 */
    suspend fun preload(adManager: AdManager) {
        app.home.initAdsAndLoad(this, loadState, adManager)
        // Set only after initAdsAndLoad returns; if it throws, loadState keeps its earlier value
        // and the exception propagates.
        loadState.value = LoadedLoadState
    }

    suspend fun fetchSystemInfo(): SystemInfo = AudioApi.get("/api/system/info")

    /** 服务端广告配置；取不到时保留本地兜底 */
    suspend fun loadStartupData() {
        // Any failure (network, non-2xx or bad JSON) is swallowed, so AdConfig stays unloaded and
        // its getters keep returning defaults.
        runCatching { AudioApi.get<AdConfig.ServerAdConfig>("/api/ad/config") }
            .onSuccess { AdConfig.load(it, AdSettings.appContext()) }
    }

    suspend fun fetchSectionBooks(offset: Int, limit: Int, key: String, category: String?): BookPage =
        AudioApi.get("/api/sections/${enc(key)}/books?offset=$offset&limit=$limit" + (category?.let { "&category=${enc(it)}" } ?: ""))

    suspend fun fetchListenConfig(refresh: Boolean): ListenConfig =
        listenConfig.takeIf { !refresh } ?: AudioApi.get<ListenConfig>("/api/listen/config").also { listenConfig = it }

    suspend fun fetchCategories(): List<Category> = AudioApi.get("/api/categories")

    suspend fun fetchBookDetail(id: Int): BookDetail = AudioApi.get("/api/books/$id")

    /** 详情页用：补全分集并放入内存缓存 */
    suspend fun fetchDetail(bookId: Int): BookDetail =
        completeBookDetail(fetchBookDetail(bookId)).also { detailCache[bookId] = it }

    fun cachedBookDetail(id: Int): BookDetail? = detailCache[id]
        ?: store.get(detailCacheKey(id))?.let { JsonConfig.json.decodeFromString(BookDetail.serializer(), it) }

    /** 没有分集时按章节顺序补上 */
    fun completeBookDetail(detail: BookDetail): BookDetail =
        if (detail.episodes.isEmpty()) detail.copy(episodes = ChapterOrder.inReadingOrder(detail.chapters)) else detail

    suspend fun fetchBooksByQuery(query: String, refresh: Boolean): BookPage =
        queryCache[query].takeIf { !refresh }
            ?: AudioApi.get<BookPage>("/api/books/search?q=${enc(query)}").also { queryCache[query] = it }

    fun cachedBooks(limit: Int, category: String): BookPage? =
        store.get(booksKey(limit, category))?.let { JsonConfig.json.decodeFromString(BookPage.serializer(), it) }

    /** 分类书单，取到后存入本地供下次先显示 */
    suspend fun fetchBooks(limit: Int, category: String): BookPage =
        AudioApi.get<BookPage>("/api/books?category=${enc(category)}&limit=$limit").also {
            // Saved only after a successful fetch, under the unencoded category.
            store.put(booksKey(limit, category), JsonConfig.json.encodeToString(BookPage.serializer(), it))
        }

    private fun booksKey(limit: Int, category: String) = "books_${category}_$limit"
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        fun key(book: BookSummary): String = book.listKey()
        fun detailCacheKey(id: Int): String = "book_detail_$id"
    }
}
