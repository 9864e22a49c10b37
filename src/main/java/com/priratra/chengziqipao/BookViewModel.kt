package com.priratra.chengziqipao

import androidx.compose.runtime.snapshots.SnapshotStateList
import settings.SettingsStore

/** 书架与历史 */
class BookViewModel(private val store: SettingsStore) {
    fun loadRecent(): List<BookSummary> = TODO()
    fun loadFavorites(): List<BookSummary> = TODO()
    fun removeBook(list: SnapshotStateList<BookSummary>, book: BookSummary) { TODO() }
    fun addToShelf(list: SnapshotStateList<BookSummary>, book: BookSummary, nav: NavigatorHost) { TODO() }
    fun recordHistory(favorites: SnapshotStateList<BookSummary>, recents: SnapshotStateList<BookSummary>, bookId: Int) { TODO() }
}
