package com.priratra.chengziqipao

import androidx.compose.runtime.Composable

/** 音频播放控制 */
class PlaybackTracker {
    var player: player.AudioPlayer? = null
    fun duration(): Long = TODO()
    fun stop() { TODO() }
    fun setVolume(value: Float) { TODO() }
}

@Composable
fun PlayerScreen(
    book: BookSummary,
    episode: Episode?,
    playlist: List<BookSummary>,
    isPlaying: Boolean,
    sort: String,
    inShelf: Boolean,
    volume: Float,
    tracker: PlaybackTracker,
    onClose: () -> Unit,
    onDetail: () -> Unit,
    onToggle: () -> Unit,
    onVolume: (Float) -> Unit,
    onEpisode: (Episode) -> Unit,
    onAddShelf: () -> Unit,
    onSwitch: (BookSummary, Episode?) -> Unit,
) {}
