package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import settings.SettingsStore

/** 书籍数据仓库：后端接口与本地缓存 */
class BookRepository(val store: SettingsStore) {
    val detailCache: MutableMap<Int, BookDetail> = java.util.concurrent.ConcurrentHashMap()
    val loadState: MutableState<LoadState> = mutableStateOf(IdleLoadState)

    suspend fun preload(adManager: AdManager) { TODO() }
    suspend fun fetchSystemInfo(): SystemInfo = TODO()
    suspend fun loadStartupData() { TODO() }
    suspend fun fetchSectionBooks(offset: Int, limit: Int, key: String, category: String?): BookPage = TODO()
    suspend fun fetchListenConfig(refresh: Boolean): ListenConfig = TODO()
    suspend fun fetchCategories(): List<Category> = TODO()
    suspend fun fetchBookDetail(id: Int): BookDetail = TODO()
    suspend fun fetchDetail(bookId: Int): BookDetail = TODO()
    fun cachedBookDetail(id: Int): BookDetail? = TODO()
    fun completeBookDetail(detail: BookDetail): BookDetail = TODO()
    suspend fun fetchBooksByQuery(query: String, refresh: Boolean): BookPage = TODO()
    fun cachedBooks(limit: Int, category: String): BookPage? = TODO()
    suspend fun fetchBooks(limit: Int, category: String): BookPage = TODO()

    companion object {
        fun key(book: BookSummary): String = TODO()
        fun detailCacheKey(id: Int): String = TODO()
    }
}
