/*
 * Opens a book from a list by writing into Compose states that the caller owns. Both entry points
 * go through open, which sets the selected book, clears the loading flag and then switches the
 * page to UiState.Chapters tagged "audio" or "reading". Only the audio path clears errorState
 * first. No work is launched here; the chapter page does its own loading.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * 从书单打开一本书：选中的书记入 selectedState，加载标记清掉，页面切到章节页。
 * 其余状态照原样留给调用方。
 */
object BookNavigation {
    fun openAudioBook(
        playingState: MutableState<Any>,
        pageState: MutableState<Any>,
        errorState: MutableState<Any?>,
        loadingState: MutableState<Any>,
        chapterState: MutableState<Any>,
        adManager: AdManager,
        visibleState: MutableState<Any>,
        tracker: PlaybackTracker,
        scope: CoroutineScope,
        bookmarkState: MutableState<Any>,
        progressState: MutableState<Any>,
        downloadState: MutableState<Any>,
        lockState: MutableState<Any>,
        selectedState: MutableState<Any?>,
        speedState: MutableState<Any>,
        volumeState: MutableState<Any>,
        chapterList: SnapshotStateList<Any?>,
        query: HomeQuery,
        bookList: SnapshotStateList<Any>,
        loader: BookRepository,
        timerState: MutableState<Any>,
        item: BookSummary,
    ) {
        // Clears any earlier error so the chapter page does not open showing it.
        errorState.value = null
        open(selectedState, loadingState, pageState, UiState.Chapters("audio", item, item.id), item)
    }

    fun openReadingBook(
        playingState: MutableState<Any>,
        pageState: MutableState<Any>,
        loadingState: MutableState<Any>,
        orientationState: MutableState<Any>,
        chapterState: MutableState<Any>,
        adManager: AdManager,
        scope: CoroutineScope,
        tracker: PlaybackTracker,
        loader: BookRepository,
        progressState: MutableState<Any>,
        selectedState: MutableState<Any?>,
        speedState: MutableState<Any>,
        fontState: MutableState<Any>,
        visibleState: MutableState<Any>,
        item: BookSummary,
        episode: Episode?,
        fromList: Boolean,
    ) {
        // The reading path does not receive errorState, so an earlier error value is left as it
        // was.
        open(selectedState, loadingState, pageState, UiState.Chapters("reading", item, item.id), item)
    }

    /**
     * The selection and the loading flag are written before the page, so the chapter page, once
     * chosen, finds the book already set and loading false.
     */
    private fun open(selected: MutableState<Any?>, loading: MutableState<Any>, page: MutableState<Any>, to: UiState, item: BookSummary) {
        selected.value = item
        loading.value = false
        page.value = to
    }
}
