package com.priratra.chengziqipao

import androidx.compose.runtime.Composable

/** 阅读器状态 */
data class ReaderUiState(val lastValue: Int = ReaderDefaults.defaultValue) {
    companion object {
        fun withChanges(
            state: ReaderUiState,
            v0: Boolean, v1: Boolean, v2: Int, v3: Any?, v4: Any?, v5: Int, v6: Int, v7: Any?, v8: Any?,
            v12: Float, v13: String?, mask: Int,
        ): ReaderUiState = TODO()
    }
}

object ReaderDefaults {
    const val defaultValue: Int = 0
}

@Composable
fun EpisodePlayerScreen(
    repository: BookRepository,
    bookId: Int,
    episodeId: Int,
    onBack: () -> Unit,
    onTitle: (String) -> Unit,
    inShelf: Boolean,
    onAddShelf: (BookSummary) -> Unit,
) {}
