/*
 * Stores the two shelf lists and the reading history as JSON lists in SettingsStore under fixed
 * keys. recent and favorites are read once at construction into SnapshotStateLists, so Compose
 * reacts to changes, and each change writes the whole list back. History is not held in memory:
 * loadHistory reads it again on every call, and recordHistory does a read-modify-write.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import settings.SettingsStore

/** 阅读历史的一条：书和记录时间 */
@Serializable
data class HistoryEntry(val book: BookSummary, val time: Long)

/** 书架与历史，保存在 SettingsStore 里 */
class BookViewModel(private val store: SettingsStore) {
    private val books = ListSerializer(BookSummary.serializer())
    private val entries = ListSerializer(HistoryEntry.serializer())

    /**
     * A missing key gives an empty list; malformed stored JSON throws.
     */
    private fun <T> read(key: String, serializer: KSerializer<List<T>>): List<T> =
        store.get(key)?.let { JsonConfig.json.decodeFromString(serializer, it) }.orEmpty()

    private fun <T> write(key: String, serializer: KSerializer<List<T>>, list: List<T>) =
        store.put(key, JsonConfig.json.encodeToString(serializer, list))

    /** 书架与收藏，从存储读回 */
    val recent: SnapshotStateList<BookSummary> = read(RECENT, books).toMutableStateList()
    val favorites: SnapshotStateList<BookSummary> = read(FAVORITES, books).toMutableStateList()

    fun loadHistory(): List<HistoryEntry> = read(HISTORY, entries)

    fun removeBook(list: SnapshotStateList<BookSummary>, book: BookSummary) {
        list.removeAll { it.id == book.id }
        // The list's identity picks the key: the favorites instance is saved under FAVORITES, and
        // any other list under RECENT.
        write(if (list === favorites) FAVORITES else RECENT, books, list.toList())
    }

    fun addToShelf(list: SnapshotStateList<BookSummary>, book: BookSummary, nav: NavigatorHost) {
        // A book whose id is already present is ignored and nothing is written; a new book goes to
        // the front.
        if (list.any { it.id == book.id }) return
        list.add(0, book)
        write(RECENT, books, list.toList())
    }

    /** 把书记入历史，最新的在前；书从两个列表里找，找不到再看详情缓存 */
    fun recordHistory(favorites: SnapshotStateList<BookSummary>, recents: SnapshotStateList<BookSummary>, bookId: Int) {
        // Looked up in favorites, then recents, then the repository's detail cache; if none has
        // it, nothing is recorded.
        val book = (favorites + recents).firstOrNull { it.id == bookId }
            ?: AppHolder.repository.detailCache[bookId]?.book ?: return
        // Example: with history [B, A, C], recording A gives [A(now), B, C]. The old entry is
        // dropped before the new one is put first, so each book appears once, and the list is not
        // capped.
        write(HISTORY, entries, listOf(HistoryEntry(book, System.currentTimeMillis())) + loadHistory().filter { it.book.id != bookId })
    }

    private companion object {
        const val RECENT = "shelf_recent"
        const val FAVORITES = "shelf_favorites"
        const val HISTORY = "reading_history"
    }
}
