/*
 * Exercises loading, caching and text extraction against the test backend under Robolectric. Every
 * test shares one BookRepository on a real SettingsStore and one BookReaderCoroutine. offline()
 * points the API base at an unreachable loopback port so the cached fallbacks can be checked. Rec
 * records every state write, so the order of loading flags and item lists can be asserted.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import settings.SettingsStore
import java.io.File
import java.security.MessageDigest

/** Keeps every value set, to see what a screen showed in turn. */
private class Rec<T>(init: T) : MutableState<T> {
    val seen = mutableListOf<T>()
    /**
     * Each assignment is recorded, including those made through component2; the initial value is
     * not.
     */
    override var value = init
        set(v) { field = v; seen += v }
    override fun component1() = value
    override fun component2(): (T) -> Unit = { value = it }
}

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val base = TestBackend.start()
    private val app = RuntimeEnvironment.getApplication().also { AppHolder.appContext = it }
    /**
     * Also published to AppHolder, so code that reads the repository from there uses this one.
     */
    private val repo = BookRepository(SettingsStore(app)).also { AppHolder.repository = it }
    private val reader = BookReaderCoroutine()
    private val fetcher = ChapterContentFetcher
    private fun book(id: Int) = runBlocking { repo.fetchBookDetail(id).book }
    /**
     * Points API requests at port 1 on loopback, where these tests expect every request to fail.
     */
    private fun offline() = System.setProperty(AdSettings.API_BASE_PROPERTY, "http://127.0.0.1:1")

    /**
     * Runs after every test, including those that called offline(), with the same call the base
     * field uses.
     */
    @After fun online() { TestBackend.start() }

    @Test fun sectionBooks() = runBlocking {
        val (key, items) = reader.loadSectionBooks(HomeConfigSection("s2", "novel", "精选小说", "小说"), repo)
        assertEquals("novel", key)
        assertEquals(listOf("青石镇往事", "云端剑录", "雾港（筹备中）"), items.map { it.title })
        assertEquals(listOf(1, 2), SectionBooksFetch.fetch(repo, "hot_audio").map { (it as BookSummary).id })
    }

    @Test fun categoryItemsCachedThenKeptOnFailure() = runBlocking {
        val selected = mutableStateOf<Category?>(Category("xuanhuan", "玄幻"))
        val items = Rec<List<BookSummary>?>(null)
        val loading = Rec(false)
        reader.loadCategoryItems(repo, selected, items, loading)
        // Online, the list is written once and loading goes true, then false.
        assertEquals(listOf(listOf("山海夜航", "云端剑录")), items.seen.map { l -> l!!.map { it.title } })
        assertEquals(listOf(true, false), loading.seen)
        offline()
        items.seen.clear(); loading.seen.clear()
        reader.loadCategoryItems(repo, selected, items, loading)
        // Offline, with the category already cached, the two cached books are written again and
        // loading is only ever set to false.
        assertEquals(listOf(2), items.seen.map { it!!.size })
        assertEquals(listOf("山海夜航", "云端剑录"), items.value!!.map { it.title })
        assertEquals(listOf(false, false), loading.seen)
        selected.value = Category("lishi", "历史")
        items.seen.clear(); loading.seen.clear()
        reader.loadCategoryItems(repo, selected, items, loading)
        // Offline, with an uncached category, an empty list is written between loading true and
        // loading false.
        assertEquals(listOf(emptyList<BookSummary>()), items.seen)
        assertEquals(listOf(true, false), loading.seen)
    }

    @Test fun chapterList() = runBlocking {
        val chapters = mutableStateOf<List<Episode>?>(null)
        val msg = mutableStateOf<String?>(null)
        val loading = mutableStateOf(false)
        suspend fun load(b: BookSummary) = reader.loadChapterList(b, chapters, msg, loading)
        load(book(4))
        assertEquals(listOf(1 to "第1章 石桥", 2 to "第2章 茶馆", 3 to "第3章 旧事"), chapters.value!!.map { it.sortOrder to it.title })
        assertEquals("$base/source/chapters/401", chapters.value!![0].sourcePageUrl)
        assertNull(msg.value)
        // A book without chapters gives an empty list plus a message. A source returning HTTP 404
        // leaves the list null and puts the status in the message.
        load(book(6))
        assertEquals(emptyList<Episode>(), chapters.value)
        assertEquals("无法获取章节列表，请稍后重试", msg.value)
        load(BookSummary(2, "城南旧雨", sourceUrl = "$base/source/books/2"))
        assertNull(chapters.value)
        assertTrue(msg.value!!.startsWith("章节加载失败：HTTP 404"))
        assertFalse(loading.value)
    }

    @Test fun chapterContent() = runBlocking {
        val d = repo.fetchDetail(5)
        assertTrue(reader.fetchChapterContent(d.book, d.episodes[0]).startsWith("　　山脚的溪水里躺着半截断剑"))
    }

    @Test fun bookDetailRetriesAfterEmptyChapterList() = runTest {
        val error = mutableStateOf<String?>("旧错误")
        val detail = Rec<BookDetail?>(null)
        val loading = mutableStateOf(true)
        BookDetailLoader(6, error, detail, loading, repo)(this)
        // Book 6's detail is written twice with the same title, and the earlier error is cleared
        // to null.
        assertEquals(listOf("雾港（筹备中）", "雾港（筹备中）"), detail.seen.map { it!!.book.title })
        assertNull(error.value)
        assertFalse(loading.value)
        BookDetailLoader(99, error, detail, loading, repo)(this)
        assertNull(detail.value)
        assertEquals("详情加载失败，请稍后重试", error.value)
    }

    @Test fun downloadAndPrefetch() = runBlocking {
        val summary = book(4)
        reader.loadBookAndEpisodes(repo, summary)
        assertEquals(listOf(401, 402, 403), repo.detailCache[4]!!.episodes.map { it.id })
        // Loading the book also stores chapter 403's text in the content cache, under its API url.
        assertTrue(fetcher.readCache("$base/api/chapters/403/content")!!.contains("钥匙"))
        repo.detailCache.clear()
        offline()
        // With the memory cache cleared and no backend, the detail still comes back from what the
        // first load stored.
        reader.loadBookAndEpisodes(repo, summary)
        assertEquals("第3章 旧事", repo.detailCache[4]!!.episodes[2].title)
    }

    @Test fun fetchChapterContentOrder() = runBlocking {
        val b = book(4)
        val own = "第一段正文，是章节自带的文本。\n第二段也在这里，一共二十多个字。"
        fetcher.writeCache("$base/api/chapters/402/content", "缓存的正文")
        // The cases follow the lookup order: the episode's own long text, then the content cache,
        // then the API, then the source page, then short own text, then a placeholder.
        assertEquals(fetcher.formatContent(own), reader.fetchChapterContent(b, Episode(402, content = own)))
        assertEquals("缓存的正文", reader.fetchChapterContent(b, Episode(402, content = "短")))
        assertTrue(reader.fetchChapterContent(b, Episode(401)).startsWith("　　青石镇的石桥"))
        val page = "$base/source/chapters/403"
        assertTrue(reader.fetchChapterContent(b, Episode(999, sourcePageUrl = page)).startsWith("　　很多年前"))
        // Text fetched from the source page is also cached under the episode's API url.
        assertEquals(fetcher.readCache(page), fetcher.readCache("$base/api/chapters/999/content"))
        assertEquals("　　短", reader.fetchChapterContent(b, Episode(998, content = "短")))
        assertTrue(reader.fetchChapterContent(b, Episode(997)).startsWith("　　正文正在准备中"))
    }

    @Test fun cancelledChapterFetchStopsWithoutAText() = runBlocking {
        var text: String? = null
        // UNDISPATCHED runs the fetch up to its first suspension before the cancel. text staying
        // null shows the fetch ends by cancellation rather than returning a text.
        launch(start = CoroutineStart.UNDISPATCHED) { text = reader.fetchChapterContent(book(4), Episode(996)) }.cancelAndJoin()
        assertNull(text)
    }

    @Test fun entitiesAndIndent() {
        val html = "<h1>标题</h1><div id=\"content\"><p>&#20320;好&amp;&lt;再见&gt;</p>\n<p> &#x4F60;<b>们</b>&#99999999999;</p></div>"
        // Tags and text outside the content div are dropped. Decimal and hex numeric entities and
        // &amp;, &lt; and &gt; are decoded, while an out-of-range entity stays literal. Paragraphs
        // get two full-width spaces of indent and are split by a blank line.
        assertEquals("　　你好&<再见>\n\n　　你们&#99999999999;", fetcher.extractContent(html, "u"))
        // formatContent trims ASCII and full-width spaces from each paragraph before indenting it
        // again.
        assertEquals("　　甲\n\n　　乙", fetcher.formatContent("  甲\n\n　乙  "))
    }

    @Test fun cacheKeys() {
        assertEquals("reading-4", BookRepository.key(BookSummary(4, "青石镇往事")))
        assertEquals("book_detail_4", BookRepository.detailCacheKey(4))
        fetcher.writeCache("http://x/a", "正文")
        val md5 = MessageDigest.getInstance("MD5").digest("http://x/a".toByteArray()).joinToString("") { "%02x".format(it) }
        // Chapter files live in cacheDir/chapter_contents_v12, each named by the lowercase hex MD5
        // of its URL.
        assertEquals("正文", File(app.cacheDir, "chapter_contents_v12/$md5").readText())
    }
}
