/*
 * Shared browse building blocks (placeholder cover, book row, top bar, chips) and the screens
 * built from them: category browser, single-category list, search, profile links, web page and
 * empty hint. Both category screens use CategoryBookList, which reloads through
 * BookReaderCoroutine.loadCategoryItems each time the selected category changes. WebPageScreen
 * creates a WebView wrapped in WebBridge per URL and destroys it on dispose.
 */
package com.priratra.chengziqipao

import android.os.Looper
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.home.loadCategories
import kotlinx.coroutines.launch

private val coverColors = listOf(0xFFFFB74D, 0xFF81C784, 0xFF64B5F6, 0xFFE57373, 0xFFBA68C8)

/** 封面占位：纯色块加书名首字 */
@Composable
internal fun BrowseCover(book: BookSummary, modifier: Modifier = Modifier.size(56.dp, 76.dp)) {
    // floorMod keeps the index within 0..4 even for negative ids: id 7 picks colour 2, and id -1
    // picks colour 4.
    Box(modifier.background(Color(coverColors[Math.floorMod(book.id, coverColors.size)])), Alignment.Center) {
        // An empty title leaves the block with no letter.
        Text(book.title.take(1), color = Color.White, fontSize = 22.sp)
    }
}

/** 一行书：封面、书名、说明，下方可放按钮 */
@Composable
internal fun BrowseBookRow(
    book: BookSummary,
    onClick: () -> Unit,
    info: String = book.author,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 8.dp)) {
        BrowseCover(book)
        Column(Modifier.padding(start = 12.dp)) {
            Text(book.title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(info, fontSize = 13.sp, color = Color.Gray)
            // actions sit in a row under the text and are empty by default.
            Row(content = actions)
        }
    }
}

@Composable
internal fun BrowseTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onBack) { Text("返回") }
        // weight(1f) lets the title take the leftover width and pushes actions to the right end.
        Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        actions()
    }
}

@Composable
internal fun BrowseChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        Modifier.padding(4.dp).background(if (selected) Color(0xFFFF9800) else Color(0xFFF0F0F0), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(12.dp, 6.dp),
        color = if (selected) Color.White else Color.DarkGray,
    )
}

/**
 * 分类标签一行。分类未到时也占一个标签的高度：首页列表的首项高为 0 时，列表会把位置定在下一项上，
 * 之后到的分类和栏目就排到了屏幕上方
 */
@Composable
internal fun CategoryChips(categories: List<Category>, selected: Category?, onClick: (Category) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp).heightIn(min = 36.dp)) {
        // The chip equal to selected is highlighted; null highlights none.
        categories.forEach { BrowseChip(it.name, it == selected) { onClick(it) } }
    }
}

@Composable
fun CategoryScreen(repository: BookRepository, onSearch: () -> Unit, onDetail: (BookSummary) -> Unit) {
    val categories = remember { mutableStateOf<List<Category>>(emptyList()) }
    val selected = remember { mutableStateOf<Category?>(null) }
    // Runs once per composition entry; loadCategories is given both the list state and the
    // selection to fill.
    LaunchedEffect(Unit) { loadCategories(repository, categories, selected) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("分类", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onSearch) { Text("搜索") }
        }
        // A tap only sets selected; CategoryBookList's effect, keyed on that value, does the
        // fetch.
        CategoryChips(categories.value, selected.value) { selected.value = it }
        CategoryBookList(repository, selected, onDetail)
    }
}

@Composable
fun CategoryBooksScreen(
    repository: BookRepository,
    id: String,
    name: String,
    onBack: () -> Unit,
    onDetail: (BookSummary) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        BrowseTopBar(name, onBack)
        // A new state is made per id; a change of name alone keeps the old Category.
        CategoryBookList(repository, remember(id) { mutableStateOf(Category(id, name)) }, onDetail)
    }
}

/** 选中分类的书：有缓存先显示缓存，没有缓存才转圈 */
@Composable
private fun ColumnScope.CategoryBookList(
    repository: BookRepository,
    selected: MutableState<Category?>,
    onDetail: (BookSummary) -> Unit,
) {
    val items = remember { mutableStateOf<List<BookSummary>?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Keyed on the selected value, so switching categories cancels the running load and starts
    // another.
    LaunchedEffect(selected.value) { BookReaderCoroutine().loadCategoryItems(repository, selected, items, loading) }
    val list = items.value
    // Loading takes precedence over content; with no list and no load running, nothing is drawn.
    when {
        loading.value -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        list?.isEmpty() == true -> EmptyHint("这个分类还没有书")
        // weight(1f) fills the height left in the parent column below the chips.
        list != null -> LazyColumn(Modifier.weight(1f)) {
            items(list, key = { LambdaDispatcher(27)(it) as Int }) { book -> BrowseBookRow(book, { onDetail(book) }) }
        }
    }
}

@Composable
fun SearchScreen(repository: BookRepository, onBack: () -> Unit, onDetail: (BookSummary) -> Unit) {
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<BookSummary>?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("返回") }
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("书名或作者") })
            TextButton({
                // 空的搜索词不搜索
                if (query.isNotBlank()) scope.launch {
                    // Any failure becomes an empty list, which shows the not-found hint.
                    results = runCatching { repository.fetchBooksByQuery(query.trim(), false).items }.getOrDefault(emptyList())
                }
            }) { Text("搜索") }
        }
        val list = results
        when {
            // null means no search has run yet, while an empty list means a search found nothing.
            list == null -> EmptyHint("输入书名开始搜索")
            list.isEmpty() -> EmptyHint("没有找到相关的书")
            else -> LazyColumn {
                items(list, key = { LambdaDispatcher(27)(it) as Int }) { book -> BrowseBookRow(book, { onDetail(book) }) }
            }
        }
    }
}

@Composable
fun ProfileScreen(onOpen: (String, String) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Text("我的", Modifier.fillMaxWidth().background(Color(0xFFFF9800)).padding(24.dp), Color.White, 22.sp)
        listOf("关于我们" to "about", "用户协议" to "agreement").forEach { (title, page) ->
            Text(title, Modifier.fillMaxWidth().clickable { onOpen(title, "${AdSettings.apiBaseUrl()}/pages/$page") }.padding(16.dp))
            Divider()
        }
    }
}

/** 网页：WebView 由 WebBridge 持有并加载，界面只显示标题、地址和返回 */
@Composable
fun WebPageScreen(title: String, url: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A new bridge and WebView are made per url; creating the WebView reads AppHolder.context,
    // which throws if it has not been set.
    val bridge = remember(url) {
        // Compose 桌面的界面线程没有 Looper，WebView 要有一个
        if (Looper.myLooper() == null) Looper.prepare()
        WebBridge(WebView(AppHolder.context), scope).apply { webView.loadUrl(url) }
    }
    // Destroys the WebView when the screen leaves or when a new url replaces the bridge.
    DisposableEffect(bridge) { onDispose { bridge.webView.destroy() } }
    Column(Modifier.fillMaxSize()) {
        BrowseTopBar(title, onBack)
        Text(url, Modifier.padding(16.dp), Color.Gray, 13.sp)
    }
}

@Composable
fun EmptyHint(text: String) {
    Box(Modifier.fillMaxSize(), Alignment.Center) { Text(text, color = Color.Gray) }
}
