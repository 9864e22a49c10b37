/*
 * Plays a book's audio episodes and draws the player page. PlaybackTracker owns at most one
 * AudioPlayer and remembers the volume to give the next one. PlayerScreen turns isPlaying and the
 * current episode into play, pause or stop calls on the tracker, while trackPlayback is handed the
 * position and duration states that the clock text shows. Episode taps, volume, shelf and book
 * switches go back to the caller through callbacks.
 */
package com.priratra.chengziqipao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import player.AudioPlayer

/** 音频播放控制 */
class PlaybackTracker {
    var player: AudioPlayer? = null
    /**
     * The last volume set. It is copied into each newly built player, so switching url keeps the
     * level.
     */
    private var volume = 1f

    /** 播放地址 [url]；换了地址就换一个播放器（读取媒体头，需在 IO 线程） */
    fun play(url: String) {
        // The same url reuses the current player. A different url stops the old player before the
        // new one replaces it, so the old one is not left playing.
        val p = player?.takeIf { it.url == url } ?: AudioPlayer(url).also {
            player?.stop()
            it.volume = volume
            player = it
        }
        p.play()
    }

    fun pause() { player?.pause() }
    fun duration(): Long = player?.duration ?: 0L

    fun stop() {
        player?.stop()
        player = null
    }

    fun setVolume(value: Float) {
        volume = value
        player?.volume = value
    }
}

/** 毫秒转 分:秒 */
internal fun clock(ms: Long) = "%02d:%02d".format(ms / 60000, ms / 1000 % 60)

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
) {
    // Episodes from rememberDetail are sorted ascending by sortOrder. Only a sort value of exactly
    // desc reverses them, and no detail yet gives an empty list.
    val episodes = rememberDetail(AppHolder.repository, book.id)?.episodes.orEmpty().sortedBy { it.sortOrder }.let { if (sort == "desc") it.reversed() else it }
    // Without a chosen episode the first listed one is current, so with desc sorting that is the
    // one with the highest sortOrder.
    val current = episode ?: episodes.firstOrNull()
    val position = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    // 播放状态驱动播放器；已知章节没有音频时停掉上一本书的播放器，章节未知（详情加载中）时只暂停
    LaunchedEffect(isPlaying, current?.audioUrl, current == null) {
        val url = current?.audioUrl
        // play builds the player on the IO dispatcher. Any exception it throws is caught by
        // runCatching, and the effect simply ends.
        if (isPlaying && url != null) runCatching { withContext(Dispatchers.IO) { tracker.play(url) } }
        else if (current != null && url == null) tracker.stop() else tracker.pause()
    }
    // Runs once per tracker. Nothing else in this composable writes position or duration; they are
    // only handed to this call.
    LaunchedEffect(tracker) { app.home.trackPlayback(tracker, { _, _ -> }, position, duration) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClose) { Text("关闭") }
            Text(book.title, Modifier.weight(1f))
            TextButton(onDetail) { Text("详情") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrowseCover(book, Modifier.size(90.dp, 120.dp))
            Column(Modifier.padding(start = 12.dp)) {
                Text(current?.title ?: "暂无音频")
                // Minutes are not wrapped at an hour. For example, 95000 ms gives 95000/60000 = 1
                // and 95 % 60 = 35, so 01:35, while 3600000 ms gives 60:00.
                Text("${clock(position.longValue)} / ${clock(duration.longValue)}")
                Row {
                    Button(onToggle) { Text(if (isPlaying) "暂停" else "播放") }
                    ShelfButton(inShelf, onAddShelf)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("音量")
            Slider(volume, onVolume, Modifier.weight(1f))
        }
        LazyColumn(Modifier.weight(1f)) {
            // Episode ids are the list keys, so each id must appear only once. The row whose id
            // matches current is drawn orange.
            items(episodes, key = { it.id }) { ep ->
                Text(
                    ep.title,
                    Modifier.fillMaxWidth().clickable { onEpisode(ep) }.padding(vertical = 10.dp),
                    color = if (ep.id == current?.id) Color(0xFFFF7A00) else Color.Unspecified,
                )
            }
        }
        // Every other playlist book becomes a switch row. Switching passes a null episode, leaving
        // the episode choice to the caller.
        playlist.filter { it.id != book.id }.forEach { item ->
            Text("切换：${item.title}", Modifier.fillMaxWidth().clickable { onSwitch(item, null) }.padding(vertical = 8.dp))
        }
    }
}
