package com.priratra.chengziqipao

import kotlinx.coroutines.CoroutineScope

/** 下载：缓存详情并预取前几章 */
class DownloadManager(private val repository: BookRepository, private val scope: CoroutineScope) {
    fun download(book: BookSummary) { TODO() }
}
