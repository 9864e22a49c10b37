/*
 * The shelf tab shows the recent and favorite lists in one LazyColumn, filtered by a tab row, and
 * falls back to an empty hint when the filter leaves nothing to show. shelfList emits a section
 * title plus one row per book, with play, read, catalogue and remove actions routed through
 * NavigatorHost. HistoryScreen lists stored history newest first.
 */
package com.priratra.chengziqipao

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

@Composable
fun BookshelfScreen(
    recent: SnapshotStateList<BookSummary>,
    favorites: SnapshotStateList<BookSummary>,
    onPlay: (BookSummary) -> Unit,
    onRemoveRecent: (BookSummary) -> Unit,
    onRemoveFavorite: (BookSummary) -> Unit,
    onFilter: (Int) -> Unit,
    onHistory: () -> Unit,
    nav: NavigatorHost,
) {
    // 0 (全部) shows both sections, 1 (最近) only recent and 2 (收藏) only favorites; the value lives
    // here, and onFilter only informs the caller.
    var filter by remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("我的书架", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onHistory) { Text("阅读历史") }
        }
        TabRow(filter) {
            listOf("全部", "最近", "收藏").forEachIndexed { index, label ->
                Tab(filter == index, { filter = index; onFilter(index) }, text = { Text(label) })
            }
        }
        // Mirrors what the two shelfList calls below would emit: with filter 1, an empty recent
        // list and a non-empty favorites list, the hint shows, because favorites are hidden.
        if ((filter != 2 && recent.isNotEmpty()) || (filter != 1 && favorites.isNotEmpty())) {
            LazyColumn {
                if (filter != 2) shelfList("最近阅读", recent, 3, onPlay, onRemoveRecent, nav)
                if (filter != 1) shelfList("我的收藏", favorites, 4, onPlay, onRemoveFavorite, nav)
            }
        } else EmptyHint("书架空空的，去书城看看吧")
    }
}

private fun LazyListScope.shelfList(
    title: String,
    books: List<BookSummary>,
    keyType: Int,
    onPlay: (BookSummary) -> Unit,
    onRemove: (BookSummary) -> Unit,
    nav: NavigatorHost,
) {
    // An empty list adds nothing, not even its title.
    if (books.isEmpty()) return
    item(key = title) { BrowseSectionTitle(title) }
    // LazyColumn keys must be unique across the whole column, and the keyType prefix (3 or 4)
    // keeps them apart when the same book is in both lists.
    items(books, key = { "$keyType-" + LambdaDispatcher(keyType)(it) }) { book ->
        BrowseBookRow(book, { onPlay(book) }) {
            TextButton({ onPlay(book) }) { Text("播放") }
            // 阅读器按第 0 集打开第一章；目录按书的类型进有声或阅读章节页
            if (book.type != "audio") TextButton({ nav.navigate(UiState.Reader(book.id, 0)) }) { Text("阅读") }
            TextButton({ nav.navigate(UiState.Chapters(if (book.type == "audio") "audio" else "reading", book, book.id)) }) {
                Text("目录")
            }
            TextButton({ onRemove(book) }) { Text("移除") }
        }
    }
}

@Composable
fun HistoryScreen(onBack: () -> Unit, onOpen: (BookSummary, Int, Long) -> Unit) {
    // Remembered with no keys, so history is read once when the screen enters composition and does
    // not refresh while it is shown.
    val history = remember { BookViewModel(AppHolder.repository.store).loadHistory() }
    val format = remember { SimpleDateFormat("yyyy-MM-dd HH:mm") }
    Column(Modifier.fillMaxSize()) {
        BrowseTopBar("阅读历史", onBack)
        if (history.isEmpty()) EmptyHint("还没有阅读记录")
        else LazyColumn {
            // The index passed to onOpen is the position in the newest-first list, so 0 is the
            // most recent entry.
            itemsIndexed(history, key = { _, entry -> LambdaDispatcher(27)(entry.book) as Int }) { index, entry ->
                BrowseBookRow(entry.book, { onOpen(entry.book, index, entry.time) }, format.format(Date(entry.time)))
            }
        }
    }
}
