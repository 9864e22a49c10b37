/*
 * Builds the home screen, with a row of category chips, a horizontal row of books for each
 * configured section, and a "guess" list whose rows show the author and chapter count. Each
 * refreshKey change starts three parallel loads. They fill the categories, the listen config
 * followed by one fetch per section, and the default home query followed by details for those
 * books. Results land in remembered Compose state, so the LazyColumn fills in as each load
 * finishes.
 */
package com.priratra.chengziqipao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.home.fetchAllDetails
import app.home.fetchHomeSection
import app.home.loadCategories
import app.home.loadHomeQueryInto
import app.home.loadListenConfig
import kotlinx.coroutines.launch

@Composable
internal fun BrowseSectionTitle(text: String) {
    Text(text, Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun HomeScreen(
    repository: BookRepository,
    onDetail: (BookSummary) -> Unit,
    onVideo: (BookSummary) -> Unit,
    onCategory: (String, String) -> Unit,
    onPlay: (BookSummary) -> Unit,
    nav: NavigatorHost,
    refreshKey: Long,
) {
    val categories = remember { mutableStateOf<List<Category>>(emptyList()) }
    val selected = remember { mutableStateOf<Category?>(null) }
    // Used below only when it is a List, and then only its HomeConfigSection elements.
    val config = remember { mutableStateOf<Any?>(null) }
    val sectionBooks = remember { mutableStateOf<Map<String, List<Any?>>>(emptyMap()) }
    val items = remember { mutableStateListOf<Any?>() }
    val querySections = remember { mutableStateListOf<Any?>() }
    // Read with BookRepository.key(book) in the guess list.
    val details = remember { mutableStateMapOf<String, BookDetail?>() }
    val scope = rememberCoroutineScope()
    val tracker = remember { PlaybackTracker() }
    // 猜你喜欢的书经 SummaryClickHandler 打开，进入有声或阅读的章节页
    val openSummary = remember(nav) {
        // Gives each MutableState<Any> argument its own new state holder.
        fun s(value: Any): MutableState<Any> = mutableStateOf(value)
        // Built once per nav, with fresh state for the remaining arguments. Only the repository,
        // nav.page, tracker and scope are shared with the rest of the screen.
        SummaryClickHandler(
            s(false), nav.page, mutableStateOf(null), s(false), s(0), AdManager(), s(false), tracker, scope,
            s(false), s(0f), s(false), s(false), mutableStateOf(null), s(1f), s(1f), mutableStateListOf(),
            HomeQuery(""), mutableStateListOf(), repository, s(0L), s(0), s(16),
        )
    }
    // A new refreshKey cancels loads still running for the previous key, because coroutines
    // launched here are children of this effect.
    LaunchedEffect(refreshKey) {
        launch { loadCategories(repository, categories, selected) }
        launch {
            // Section fetches start only after loadListenConfig returns, because they read
            // config.value. Each section then loads in its own child coroutine.
            loadListenConfig(null, repository, config)
            (config.value as? List<*>).orEmpty().filterIsInstance<HomeConfigSection>().forEach {
                launch { fetchHomeSection(repository, it, sectionBooks, it.key) }
            }
        }
        launch {
            // runCatching lets the detail fetch below run even if the query fails, working on
            // whatever items holds at that point.
            runCatching { loadHomeQueryInto(items, querySections, HomeQuery(""), HomeFilter()) }
            fetchAllDetails(repository, items.filterIsInstance<BookSummary>(), details)
        }
    }
    // Books with type "video" open the video screen. Every other type opens the detail page.
    val open = { book: BookSummary -> if (book.type == "video") onVideo(book) else onDetail(book) }
    LazyColumn(Modifier.fillMaxSize()) {
        item(key = "categories") {
            CategoryChips(categories.value, null) { onCategory(it.code, it.name) }
        }
        (config.value as? List<*>).orEmpty().filterIsInstance<HomeConfigSection>().forEach { section ->
            item(key = "section-${section.id}") {
                // Falls back to the section key when the title is blank.
                BrowseSectionTitle(section.title.ifBlank { section.key })
                val books = sectionBooks.value[section.id].orEmpty().filterIsInstance<BookSummary>()
                LazyRow {
                    // Row keys come from LambdaDispatcher(1), the same code ListUtils.merge uses
                    // to deduplicate books.
                    items(books, key = { LambdaDispatcher(1)(it) as String }) { book ->
                        Column(Modifier.width(96.dp).clickable { open(book) }.padding(8.dp)) {
                            BrowseCover(book, Modifier.size(80.dp, 108.dp))
                            Text(book.title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                            TextButton({ onPlay(book) }) { Text("播放", fontSize = 12.sp) }
                        }
                    }
                }
            }
        }
        item(key = "guess") { BrowseSectionTitle("猜你喜欢") }
        // The "guess-" prefix keeps these keys apart from the "categories", "guess" and "section-"
        // keys in the same LazyColumn.
        items(items.filterIsInstance<BookSummary>(), key = { "guess-" + LambdaDispatcher(3)(it) }) { book ->
            val detail = details[BookRepository.key(book)]
            // Counts episodes when chapters is empty, and is null until details arrive. Example: 0
            // chapters and 12 episodes gives 共12章.
            val count = detail?.let { "共${it.chapters.ifEmpty { it.episodes }.size}章" }
            BrowseBookRow(book, { openSummary(book) }, listOfNotNull(book.author, count).joinToString("  ·  "))
        }
    }
}
