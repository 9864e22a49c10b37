package com.priratra.chengziqipao

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun BookDetailScreen(
    book: BookSummary,
    onBack: () -> Unit,
    onPlay: (BookSummary, Episode?, List<Episode>, Int) -> Unit = { _, _, _, _ -> },
    onDownload: () -> Unit = {},
    onPlayChapter: ((BookSummary, Episode, Int) -> Unit)? = null,
) {}

@Composable
fun AudioChaptersScreen(
    repository: BookRepository,
    bookId: Int,
    inShelf: Boolean,
    onBack: () -> Unit,
    onAddShelf: (BookSummary) -> Unit,
    onToggle: (BookSummary, Boolean) -> Unit,
    onEpisode: (BookSummary, Episode) -> Unit,
) {}

@Composable
fun ChaptersScreen(
    repository: BookRepository,
    bookId: Int,
    inShelf: Boolean,
    onBack: () -> Unit,
    onAddShelf: (BookSummary) -> Unit,
    onDialog: (BookSummary, Episode) -> Unit,
    onEpisode: (BookSummary, Episode) -> Unit,
    onToggle: (BookSummary, Boolean) -> Unit,
) {}

@Composable
fun PlaybackDialog(message: String, confirm: Boolean, onDismiss: () -> Unit) {}

@Composable
fun PlayerOverlay(onClick: () -> Unit, modifier: Modifier?) {}

@Composable
fun VideoPlayerScreen(url: String, title: String, cover: String, onBack: () -> Unit) {}
