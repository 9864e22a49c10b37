/*
 * Lays out the bookstore home as an adaptive grid: a full-width header with a search prompt and
 * category chips, then a full-width title and the books for each home section. One launched effect
 * starts the category load in parallel, loads the home query into items and sections, and then
 * starts one fetch per section into the books map. The grid recomposes as each section's books
 * arrive. BookstoreGuide is an overlay tip card over a dimmed background.
 */
package com.priratra.chengziqipao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.home.loadCategories
import app.home.loadHomeQueryInto
import kotlinx.coroutines.launch

@Suppress("UNCHECKED_CAST")
private val fullLine = LambdaDispatcher(5) as LazyGridItemSpanScope.() -> GridItemSpan

@Composable
fun BookstoreScreen(
    repository: BookRepository,
    onDetail: (BookSummary) -> Unit,
    onCategory: (String, String) -> Unit,
    onPlay: (BookSummary) -> Unit,
    onSearch: () -> Unit,
    nav: NavigatorHost,
) {
    val categories = remember { mutableStateOf<List<Category>>(emptyList()) }
    val selected = remember { mutableStateOf<Category?>(null) }
    val items = remember { mutableStateListOf<Any?>() }
    val sections = remember { mutableStateListOf<Any?>() }
    val books = remember { mutableStateMapOf<String, List<BookSummary>>() }
    // Unit key, so this runs once each time the screen enters composition; categories load in a
    // child coroutine so they do not wait for the home query.
    LaunchedEffect(Unit) {
        launch { loadCategories(repository, categories, selected) }
        // A failed home query is swallowed, and the loop below loads whatever sections did arrive.
        runCatching { loadHomeQueryInto(items, sections, HomeQuery(""), HomeFilter()) }
        // sections holds Any?, so only HomeConfigSection entries are loaded. Each runs in its own
        // child coroutine, so a slow section does not hold back the others, and its result is
        // shown only if the pair's first value equals that section's key.
        sections.filterIsInstance<HomeConfigSection>().forEach { section ->
            launch { BookReaderCoroutine().loadSectionBooks(section, repository).let { books[it.first] = it.second } }
        }
    }
    // Adaptive fits as many 100dp-minimum columns as the width allows: a 360dp screen minus 16dp
    // of padding leaves 344dp, which gives 3 columns.
    LazyVerticalGrid(GridCells.Adaptive(100.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp)) {
        item(key = "header", span = fullLine) {
            Column {
                // Looks like a search box but is plain text, and a tap only calls onSearch.
                Text(
                    "搜索书名或作者",
                    Modifier.fillMaxWidth().padding(8.dp).background(Color(0xFFF0F0F0), RoundedCornerShape(20.dp))
                        .clickable(onClick = onSearch).padding(16.dp, 10.dp),
                    Color.Gray,
                )
                // selected is null, so no chip is highlighted; a tap forwards the category's code
                // and name.
                CategoryChips(categories.value, null) { onCategory(it.code, it.name) }
            }
        }
        sections.filterIsInstance<HomeConfigSection>().forEach { section ->
            item(key = "title-${section.id}", span = fullLine) { BrowseSectionTitle(section.title.ifBlank { section.key }) }
            // The key joins the section id, so the same book in two sections still gets distinct
            // grid keys.
            items(books[section.key].orEmpty(), key = { "${section.id}|${LambdaDispatcher(1)(it)}" }) { book ->
                Column(Modifier.clickable { onDetail(book) }.padding(6.dp)) {
                    // An aspect ratio of 0.75 (width over height) gives 3:4 covers, so a
                    // 100dp-wide cover is about 133dp tall.
                    BrowseCover(book, Modifier.fillMaxWidth().aspectRatio(0.75f))
                    Text(book.title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                    TextButton({ onPlay(book) }) { Text("播放", fontSize = 12.sp) }
                }
            }
        }
    }
}

/** 书城引导：教用户去搜索 */
@Composable
fun BookstoreGuide(visible: Boolean, onDismiss: () -> Unit, onSearch: () -> Unit, modifier: Modifier?) {
    if (!visible) return
    Box(Modifier.fillMaxSize().background(Color(0x88000000)), Alignment.Center) {
        // A caller's modifier replaces the default padding rather than being added to it.
        Card(modifier ?: Modifier.padding(32.dp)) {
            Column(Modifier.padding(20.dp)) {
                Text("找书小贴士", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("输入书名或作者，就能在全部书籍里找到想看的书。", Modifier.padding(vertical = 12.dp))
                Row {
                    Button(onSearch) { Text("去搜索") }
                    TextButton(onDismiss) { Text("知道了") }
                }
            }
        }
    }
}
