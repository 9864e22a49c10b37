/*
 * Holds the reader's state and shows one chapter at a time, with chapter navigation, font size,
 * background and progress controls. Three effects drive it. The first loads book details and sets
 * the chapters and the starting target. The second runs whenever target or reloads changes,
 * fetches that chapter's text through BookReaderCoroutine and stores it. The third applies the
 * scroll position when the content changes. Retry increments reloads, which reruns both loading
 * effects, and the chapter buttons move target relative to lastValue.
 */
package com.priratra.chengziqipao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

/** 阅读器状态；字段次序即 withChanges 的位次（0..13） */
data class ReaderUiState(
    val menuVisible: Boolean = true,
    val loading: Boolean = true,
    /** 正文滚动位置，每章从头开始 */
    val scroll: Int = 0,
    val title: String? = null,
    val content: String? = null,
    /** 当前章节在目录中的序号 */
    val lastValue: Int = ReaderDefaults.defaultValue,
    val fontSize: Int = 18,
    val book: BookSummary? = null,
    /** 待加载的章节序号 */
    val target: Int? = null,
    val chapters: List<Episode> = emptyList(),
    val background: Long = 0xFFFFFBF0,
    val reloads: Int = 0,
    val progress: Float = 0f,
    val error: String? = null,
) {
    /**
     * Callers must pass current values for any field whose mask bit is 0. Example: mask 3 keeps
     * menuVisible and loading and takes every other settable field from the arguments.
     */
    companion object {
        /** mask 第 i 位为 1 时字段 i 保留原值，否则取给定值；字段 9-11 总是保留 */
        fun withChanges(
            state: ReaderUiState,
            v0: Boolean, v1: Boolean, v2: Int, v3: String?, v4: String?, v5: Int, v6: Int, v7: BookSummary?, v8: Int?,
            v12: Float, v13: String?, mask: Int,
        ): ReaderUiState {
            // Infix shr and 'and' bind tighter than ==, so this tests bit i. Example: mask 5 has
            // bits 0 and 2 set, so it keeps menuVisible and scroll.
            fun <T> pick(i: Int, old: T, new: T) = if (mask shr i and 1 == 1) old else new
            return state.copy(
                menuVisible = pick(0, state.menuVisible, v0),
                loading = pick(1, state.loading, v1),
                scroll = pick(2, state.scroll, v2),
                title = pick(3, state.title, v3),
                content = pick(4, state.content, v4),
                lastValue = pick(5, state.lastValue, v5),
                fontSize = pick(6, state.fontSize, v6),
                book = pick(7, state.book, v7),
                target = pick(8, state.target, v8),
                progress = pick(12, state.progress, v12),
                error = pick(13, state.error, v13),
            )
        }
    }
}

object ReaderDefaults {
    /**
     * Starting value of lastValue, before any chapter has loaded.
     */
    const val defaultValue: Int = 0
}

/**
 * Order for the background button. The first entry equals ReaderUiState's default background.
 */
private val backgrounds = listOf(0xFFFFFBF0, 0xFFE8F5E9, 0xFFDDDDDD)

/** 阅读器：按章读取正文，上一章/下一章，字号、背景与进度 */
@Composable
fun EpisodePlayerScreen(
    repository: BookRepository,
    bookId: Int,
    episodeId: Int,
    onBack: () -> Unit,
    onTitle: (String) -> Unit,
    inShelf: Boolean,
    onAddShelf: (BookSummary) -> Unit,
) {
    // Keyed on bookId, so opening a different book starts from fresh state, while recompositions
    // keep the current state.
    var state by remember(bookId) { mutableStateOf(ReaderUiState()) }
    // Replaces state with the result of applying LambdaDispatcher for the given code to the
    // current state.
    fun apply(type: Int) { state = LambdaDispatcher(type)(state) as ReaderUiState }
    val scroll = rememberScrollState()
    // Reruns when reloads changes, but returns early once book is set, so a retry after a chapter
    // failure skips the detail fetch.
    LaunchedEffect(bookId, state.reloads) {
        if (state.book != null) return@LaunchedEffect
        try {
            // A cached detail avoids a network call when an earlier load has already stored this
            // book.
            val detail = repository.detailCache[bookId] ?: repository.fetchDetail(bookId)
            val list = ChapterOrder.inReadingOrder(detail.chapters)
            // If episodeId is not in the list, indexOfFirst gives -1, which is clamped to 0, so
            // the reader opens the first chapter. Setting target starts the chapter effect.
            state = state.copy(book = detail.book, chapters = list, target = list.indexOfFirst { it.id == episodeId }.coerceAtLeast(0))
        } catch (e: CancellationException) { throw e } catch (e: Exception) { apply(18) }
    }
    // Keyed on target and reloads, so both navigation and retry refetch. A null target, as before
    // details arrive, does nothing.
    LaunchedEffect(state.target, state.reloads) {
        val index = state.target ?: return@LaunchedEffect
        val book = state.book!!
        // getOrNull tolerates an out-of-range index. The episode is then null and the book title
        // is used instead.
        val episode = state.chapters.getOrNull(index)
        onTitle(episode?.title ?: book.title)
        apply(14)
        try {
            val text = BookReaderCoroutine().fetchChapterContent(book, episode)
            // lastValue moves to index only when the fetch succeeds, so after a failure prev and
            // next still count from the last chapter shown. Example: index 4 of 10 chapters gives
            // progress 5/10 = 0.5.
            state = (LambdaDispatcher(11)(state) as ReaderUiState).copy(
                lastValue = index, title = episode?.title ?: book.title, content = text, error = null,
                progress = (index + 1f) / state.chapters.size.coerceAtLeast(1),
            )
        } catch (e: CancellationException) { throw e } catch (e: Exception) { apply(18) }
    }
    // Keyed on content, so the scroll position is applied only when the shown text changes, not on
    // font or background changes.
    LaunchedEffect(state.content) { scroll.scrollTo(state.scroll) }
    val count = state.chapters.size
    Column(Modifier.fillMaxSize().background(Color(state.background)).padding(16.dp)) {
        // The shelf button appears only after the book details have loaded.
        BrowseTopBar(state.title.orEmpty(), onBack) { state.book?.let { b -> ShelfButton(inShelf) { onAddShelf(b) } } }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // loading is checked before error, so an error shows only once loading is false.
            when {
                state.loading -> Text("加载中…")
                state.error != null -> Column {
                    Text(state.error!!, color = Color.Red)
                    // Incrementing reloads reruns both loading effects, and the detail effect
                    // exits early if the book is already set.
                    TextButton({ state = state.copy(reloads = state.reloads + 1) }) { Text("重试") }
                }
                else -> Text(
                    state.content.orEmpty(),
                    Modifier.fillMaxSize().verticalScroll(scroll).clickable { state = state.copy(menuVisible = !state.menuVisible) },
                    fontSize = state.fontSize.sp,
                )
            }
        }
        if (state.menuVisible) Row(verticalAlignment = Alignment.CenterVertically) {
            // Setting target triggers the chapter effect. Prev needs lastValue > 0, and next needs
            // lastValue + 1 < count, so next stays disabled while the chapter list is empty.
            TextButton({ state = state.copy(target = state.lastValue - 1) }, enabled = state.lastValue > 0) { Text("上一章") }
            TextButton({ state = state.copy(target = state.lastValue + 1) }, enabled = state.lastValue + 1 < count) { Text("下一章") }
            // Each tap changes the font size by 2 sp.
            TextButton({ state = state.copy(fontSize = state.fontSize - 2) }) { Text("A-") }
            TextButton({ state = state.copy(fontSize = state.fontSize + 2) }) { Text("A+") }
            TextButton({
                // An unknown colour gives indexOf -1, and (-1 + 1) % 3 = 0 restarts at the first
                // colour. Otherwise the cycle advances and wraps from the third colour back to the
                // first.
                state = state.copy(background = backgrounds[(backgrounds.indexOf(state.background) + 1) % backgrounds.size])
            }) { Text("背景") }
            // toInt truncates, so 0.5 shows 50% and 0.333 shows 33%.
            Text("${(state.progress * 100).toInt()}%")
        }
    }
}
