/*
 * Launches a background load of a book's details and chapters and records a status string per book
 * in a Compose state map shared by all instances.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 下载：缓存详情并预取前几章 */
class DownloadManager(private val repository: BookRepository, private val scope: CoroutineScope) {
    fun download(book: BookSummary) {
        // The status is set before the launch, so the UI shows progress at once. Calling again
        // restarts the load and overwrites the status.
        status[book.id] = "下载中…"
        scope.launch {
            BookReaderCoroutine().loadBookAndEpisodes(repository, book)
            // Success means only that repository.detailCache holds the book once the load returns.
            status[book.id] = if (repository.detailCache[book.id] != null) "已下载" else "下载失败"
        }
    }

    companion object {
        /** 每本书的下载状态，详情页显示 */
        val status = mutableStateMapOf<Int, String>()
    }
}
