/*
 * Routes a selected book summary to either the audio flow or the reading flow. It passes the
 * screen's shared states, ad manager, tracker, scope and repository straight through without
 * reading them. The choice rests only on an exact match of the item's type with "audio"; every
 * other value, including differently cased text, goes to the reading flow.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SummaryClickHandler(
    private val playingState: MutableState<Any>,
    private val pageState: MutableState<Any>,
    private val errorState: MutableState<Any?>,
    private val loadingState: MutableState<Any>,
    private val chapterState: MutableState<Any>,
    private val adManager: AdManager,
    private val visibleState: MutableState<Any>,
    private val tracker: PlaybackTracker,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val bookmarkState: MutableState<Any>,
    private val progressState: MutableState<Any>,
    private val downloadState: MutableState<Any>,
    private val lockState: MutableState<Any>,
    private val selectedState: MutableState<Any?>,
    private val speedState: MutableState<Any>,
    private val volumeState: MutableState<Any>,
    private val chapterList: SnapshotStateList<Any?>,
    private val query: HomeQuery,
    private val bookList: SnapshotStateList<Any>,
    private val loader: BookRepository,
    private val timerState: MutableState<Any>,
    private val orientationState: MutableState<Any>,
    private val fontState: MutableState<Any>
) : (BookSummary) -> Unit {
    override fun invoke(item: BookSummary) {
        if (item.type == "audio") {
            // The audio flow also receives the error, download, lock, volume and timer states, the
            // chapter and book lists and the home query, and it gets the item unchanged.
            BookNavigation.openAudioBook(
                playingState,
                pageState,
                errorState,
                loadingState,
                chapterState,
                adManager,
                visibleState,
                tracker,
                scope,
                bookmarkState,
                progressState,
                downloadState,
                lockState,
                selectedState,
                speedState,
                volumeState,
                chapterList,
                query,
                bookList,
                loader,
                timerState,
                item
            )
            return
        }
        // The reading flow takes the orientation and font states instead, along with a copy of the
        // item whose type is set to "reading".
        BookNavigation.openReadingBook(
            playingState,
            pageState,
            loadingState,
            orientationState,
            chapterState,
            adManager,
            scope,
            tracker,
            loader,
            progressState,
            selectedState,
            speedState,
            fontState,
            visibleState,
            item.copy(type = "reading"),
            null,
            true
        )
    }
}
