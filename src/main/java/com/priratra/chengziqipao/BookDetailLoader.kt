/*
 * Fetches one book's detail into Compose state: the error is cleared, the detail is stored with
 * its chapters in reading order, and an empty chapter list triggers one more fetch after 4
 * seconds.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class BookDetailLoader(
    private val bookId: Int,
    private val errorState: MutableState<String?>,
    private val detailState: MutableState<BookDetail?>,
    private val loadingState: MutableState<Boolean>,
    private val loader: BookRepository
) : suspend (CoroutineScope) -> Unit {
    /**
     * 加载详情；章节列表为空时等待 4 秒再请求一次
     */
    override suspend fun invoke(scope: CoroutineScope){
        errorState.value = null;
        val result = runCatching { loader.fetchDetail(bookId) };
        result.onSuccess { detail ->
            detailState.value = detail.copy(chapters = ChapterOrder.inReadingOrder(detail.chapters));
            // Loading is cleared before the retry wait, so the screen is not held in its loading
            // state during those 4 seconds.
            loadingState.value = false;
            if (detail.chapters.isEmpty()) {
                delay(4000);
                // A failing retry is dropped, and the first detail stays shown.
                runCatching { loader.fetchDetail(bookId) }
                .getOrNull()
                ?.let { retried -> detailState.value = retried.copy(chapters = ChapterOrder.inReadingOrder(retried.chapters)) };
            }
        };
        result.onFailure {
            detailState.value = null;
            errorState.value = "详情加载失败，请稍后重试";
        };
        loadingState.value = false
    }
}
