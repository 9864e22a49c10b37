/*
 * Compose screens for one book: the detail view, the audio episode list and the reading chapter
 * list with per-chapter read and listen actions, plus small shared pieces. Details come through
 * rememberDetail, which shows repository.detailCache at once and fetches only when the book is
 * missing. The reading chapter list is loaded separately from the book source by
 * BookReaderCoroutine once the detail's book is known. VideoPlayerScreen drives a PlaybackTracker:
 * one effect plays or pauses it, another reports position and duration through
 * app.home.trackPlayback, and disposal stops it.
 */
package com.priratra.chengziqipao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun ShelfButton(inShelf: Boolean, onAdd: () -> Unit) {
    // Disabled once the book is on the shelf, so repeated taps cannot add it twice;
    // BookViewModel.addToShelf also ignores duplicates by id.
    TextButton(onAdd, enabled = !inShelf) { Text(if (inShelf) "已在书架" else "加入书架") }
}

/** 书的详情：先用缓存，没有再请求 */
@Composable
internal fun rememberDetail(repository: BookRepository, bookId: Int) = produceState(repository.detailCache[bookId], bookId) {
    // The initial value comes from the cache and the producer is keyed on bookId. A failed fetch
    // leaves null, so the screen keeps showing its loading state, and a successful fetchDetail
    // also fills the cache.
    if (value == null) value = runCatching { repository.fetchDetail(bookId) }.getOrNull()
}.value

@Composable
fun BookDetailScreen(
    book: BookSummary,
    onBack: () -> Unit,
    onPlay: (BookSummary, Episode?, List<Episode>, Int) -> Unit = { _, _, _, _ -> },
    onDownload: (() -> Unit)? = null,
    onPlayChapter: ((BookSummary, Episode, Int) -> Unit)? = null,
) {
    val error = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<BookDetail?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Restarts when book.id changes; BookDetailLoader is given the error, detail and loading
    // states to fill, plus the repository.
    LaunchedEffect(book.id) { BookDetailLoader(book.id, error, detail, loading, AppHolder.repository).invoke(this) }
    val chapters = detail.value?.chapters.orEmpty()
    // When onPlayChapter is supplied it takes precedence, and a null episode (chapters not loaded
    // yet) does nothing. Otherwise onPlay gets the full list and the index, so tapping 播放 before
    // loading calls onPlay(book, null, [], 0).
    val play = { ep: Episode?, i: Int ->
        if (onPlayChapter == null) onPlay(book, ep, chapters, i) else if (ep != null) onPlayChapter(book, ep, i)
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        BrowseTopBar(book.title, onBack)
        Row {
            BrowseCover(book, Modifier.size(90.dp, 120.dp))
            Column(Modifier.padding(start = 12.dp)) {
                Text(book.author)
                Text(book.intro, fontSize = 13.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The play button always starts from the first chapter at index 0.
                    Button({ play(chapters.firstOrNull(), 0) }) { Text("播放") }
                    if (onDownload != null) {
                        TextButton(onDownload) { Text("下载") }
                        Text(DownloadManager.status[book.id].orEmpty(), fontSize = 13.sp)
                    }
                }
            }
        }
        if (loading.value) Text("加载中…")
        error.value?.let { Text(it, color = Color.Red) }
        LazyColumn {
            itemsIndexed(chapters) { i, ep ->
                Text(ep.title, Modifier.fillMaxWidth().clickable { play(ep, i) }.padding(vertical = 10.dp))
            }
        }
    }
}

@Composable
fun AudioChaptersScreen(
    repository: BookRepository,
    bookId: Int,
    inShelf: Boolean,
    onBack: () -> Unit,
    onAddShelf: (BookSummary) -> Unit,
    onToggle: (BookSummary, Boolean) -> Unit,
    onEpisode: (BookSummary, Episode) -> Unit,
) {
    val detail = rememberDetail(repository, bookId)
    // Kept only in this screen: it starts false whenever the screen enters composition, and each
    // tap flips it and reports the new value through onToggle.
    var playing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        val book = detail?.book
        BrowseTopBar(book?.title.orEmpty(), onBack) {
            if (book != null) {
                ShelfButton(inShelf) { onAddShelf(book) }
                TextButton({ playing = !playing; onToggle(book, playing) }) { Text(if (playing) "暂停" else "播放") }
            }
        }
        // book is null until the detail arrives, and the episode list is empty until then.
        if (book == null) Text("加载中…")
        LazyColumn {
            itemsIndexed(detail?.episodes.orEmpty()) { _, ep ->
                Text(ep.title, Modifier.fillMaxWidth().clickable { onEpisode(book!!, ep) }.padding(vertical = 10.dp))
            }
        }
    }
}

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
) {
    val detail = rememberDetail(repository, bookId)
    val book = detail?.book
    val chapters = remember { mutableStateOf<List<Episode>?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    // Keyed on book, so it runs when the detail first arrives (null to book) and again if a
    // different book object comes in.
    LaunchedEffect(book) { if (book != null) BookReaderCoroutine().loadChapterList(book, chapters, message, loading) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        BrowseTopBar(book?.title.orEmpty(), onBack) {
            if (book != null) {
                ShelfButton(inShelf) { onAddShelf(book) }
                TextButton({ playing = !playing; onToggle(book, playing) }) { Text(if (playing) "暂停" else "播放") }
            }
        }
        // The loading text shows both before the detail arrives and while the source chapter list
        // loads.
        if (book == null || loading.value) Text("加载中…")
        message.value?.let { Text(it, color = Color.Red) }
        LazyColumn {
            itemsIndexed(chapters.value.orEmpty()) { _, ep ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(ep.title, Modifier.weight(1f).clickable { onEpisode(book!!, ep) }.padding(vertical = 10.dp))
                    // 书源页的章节没有编号，按标题对上详情里的章节
                    val id = detail?.chapters?.find { it.title == ep.title }?.id ?: ep.id
                    // If no NavigatorHost is current, the tap does nothing.
                    TextButton({ NavigatorHost.current?.navigate(UiState.Reader(bookId, id)) }) { Text("阅读") }
                    TextButton({ onDialog(book!!, ep) }) { Text("听书") }
                }
            }
        }
    }
}

@Composable
fun PlaybackDialog(message: String, confirm: Boolean, onDismiss: () -> Unit) {
    Surface(shape = RoundedCornerShape(8.dp)) {
        Column(Modifier.padding(20.dp)) {
            Text(message)
            // confirm changes only the button label; both variants just call onDismiss.
            TextButton(onDismiss, Modifier.align(Alignment.End)) { Text(if (confirm) "确定" else "知道了") }
        }
    }
}

/** 悬浮的“听书”按钮 */
@Composable
fun PlayerOverlay(onClick: () -> Unit, modifier: Modifier?) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomEnd) {
        // A caller's modifier replaces the default rather than being combined with it.
        Button(onClick, modifier ?: Modifier) { Text("听书") }
    }
}

@Composable
fun VideoPlayerScreen(url: String, title: String, cover: String, onBack: () -> Unit) {
    val tracker = remember { PlaybackTracker() }
    val position = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    var playing by remember { mutableStateOf(true) }
    // Keyed on url and playing, so each toggle relaunches it. play runs on the IO dispatcher and
    // its failures are swallowed, a blank url never plays, and turning playing off pauses.
    LaunchedEffect(url, playing) {
        if (playing && url.isNotBlank()) runCatching { withContext(Dispatchers.IO) { tracker.play(url) } } else tracker.pause()
    }
    // tracker is remembered, so this runs once for the screen's lifetime and keeps position and
    // duration updated; the first callback is ignored.
    LaunchedEffect(tracker) { app.home.trackPlayback(tracker, { _, _ -> }, position, duration) }
    // Stops playback when the screen leaves composition, so audio does not keep running after
    // going back.
    DisposableEffect(tracker) { onDispose { tracker.stop() } }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        BrowseTopBar(title, onBack)
        Box(Modifier.fillMaxWidth().height(200.dp).background(Color.DarkGray), contentAlignment = Alignment.Center) {
            // The video area is only a placeholder showing the first character of the title.
            Text(title.take(1), color = Color.White, fontSize = 32.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ playing = !playing }) { Text(if (playing) "暂停" else "播放") }
            Text("${clock(position.longValue)} / ${clock(duration.longValue)}")
        }
    }
}
