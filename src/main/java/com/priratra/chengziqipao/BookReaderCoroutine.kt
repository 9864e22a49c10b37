/*
 * Suspend helpers for a reader screen load a book's detail and prefetch its first chapters, the
 * books for a home section, a chapter's text, a category's books and a book's chapter list.
 * Chapter text is resolved in a fixed order: text embedded in the episode, then the direct chapter
 * endpoint from cache or download, then any cached candidate URL, then each candidate downloaded
 * in turn, then a fallback, and finally a placeholder with debug lines. The category and
 * chapter-list loaders write into Compose MutableState holders owned by the caller. They set
 * loading before the work and clear it at the end.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class BookReaderCoroutine {
    suspend fun loadBookAndEpisodes(repository: BookRepository, summary: BookSummary) {
        // A failed fetch becomes null, so the cached detail is used instead. If neither exists the
        // function returns without caching or prefetching.
        val fetched = runCatching { repository.fetchBookDetail(summary.id) }.getOrNull()
        val found = fetched ?: repository.cachedBookDetail(summary.id) ?: return
        // The completed detail, not the fetched one, is kept in the memory cache and stored as
        // JSON under detailCacheKey; a failed store write is ignored.
        val detail = repository.completeBookDetail(found)
        repository.detailCache[summary.id] = detail
        val cacheKey = BookRepository.detailCacheKey(summary.id)
        runCatching {
            repository.store.put(cacheKey, JsonConfig.json.encodeToString(BookDetail.serializer(), detail))
        }
        // 预取前三章正文，失败时忽略
        detail.episodes.take(3).forEach { ep ->
            runCatching { ChapterContentFetcher.loadChapterText(summary, ep) }
            // Pause 60 ms between chapter loads; take(3) yields fewer loads when the book has
            // fewer episodes.
            delay(60)
        }
    }

    suspend fun loadSectionBooks(
        section: HomeConfigSection,
        repository: BookRepository
    ): Pair<String, List<BookSummary>> {
        val query = ListUtils.sectionQuery(section)
        val key = section.key
        // A blank query returns the section key with an empty list and makes no network call.
        if (query.isBlank()) return Pair(first = key, second = emptyList())
        // A failed fetch becomes an empty list instead of an exception.
        val items = runCatching { repository.fetchBooksByQuery(query, false).items }.getOrNull().orEmpty()
        // The arrange key joins section key and query, e.g. key "hot" and query "q" give "hot|q".
        return Pair(first = key, second = ListUtils.arrangeForSection(items, "${section.key}|$query"))
    }

    suspend fun fetchChapterContent(summary: BookSummary, episode: Episode?): String {
        // 章节自带的正文优先展示
        episode?.content?.takeIf { ChapterContentFetcher.isValidChapterText(it) }?.let {
            return ChapterContentFetcher.formatContent(it)
        }

        // 当 episode.id > 0 时，直接尝试 D1 章节正文接口
        val directD1Url = if (episode != null && episode.id > 0) {
            "${AdSettings.apiBaseUrl()}/api/chapters/${episode.id}/content"
        } else null
        // This path needs a positive episode.id, so a null episode or id 0 skips it. A cache hit
        // returns at once, while downloaded text is cached and returned only if
        // isValidDirectContent accepts it; otherwise control falls through.
        if (directD1Url != null) {
            val cachedD1 = ChapterContentFetcher.readCache(directD1Url)
            if (cachedD1 != null) return cachedD1
            val fetched = ChapterContentFetcher.download(directD1Url)
            val cleanedD1 = ChapterContentFetcher.parseDirectContent(fetched)
            if (ChapterContentFetcher.isValidDirectContent(cleanedD1)) {
                ChapterContentFetcher.writeCache(directD1Url, cleanedD1)
                return cleanedD1
            }
        }

        // The direct URL is listed first again, so after a rejected direct result it is downloaded
        // once more in the loop. Blank fields are skipped, and distinct after trimming drops
        // duplicates such as equal contentUrl and textUrl.
        val candidateUrls = buildList {
            if (episode != null && episode.id > 0) {
                add("${AdSettings.apiBaseUrl()}/api/chapters/${episode.id}/content")
            }
            episode?.contentUrl?.takeIf { it.trim().isNotEmpty() }?.let { add(ChapterContentFetcher.resolveUrl(it)) }
            episode?.textUrl?.takeIf { it.trim().isNotEmpty() }?.let { add(ChapterContentFetcher.resolveUrl(it)) }
            episode?.sourcePageUrl?.takeIf { it.trim().isNotEmpty() }?.let { add(ChapterContentFetcher.resolveUrl(it)) }
        }.map { it.trim() }.distinct()

        // A cached copy under any candidate wins before any download, checked in list order.
        candidateUrls.firstNotNullOfOrNull { ChapterContentFetcher.readCache(it) }?.let { return it }

        // 依次请求候选地址，D1 直接源与网页源使用不同的解析和校验
        for (source in candidateUrls) {
            val cleaned = if (ChapterContentFetcher.isDirectSource(source)) {
                ChapterContentFetcher.parseDirectContent(ChapterContentFetcher.download(source))
            } else {
                ChapterContentFetcher.extractContent(
                    ChapterContentFetcher.downloadWithReferer(source, summary.sourceUrl),
                    source
                )
            }
            val accepted = if (ChapterContentFetcher.isDirectSource(source)) {
                ChapterContentFetcher.isValidDirectContent(cleaned)  // D1直接源不需要按章规则
            } else {
                ChapterContentFetcher.isValidChapterText(cleaned)
            }
            if (accepted) {
                // The accepted text is cached under every candidate URL, so a later call hits the
                // cache whichever URL comes first.
                candidateUrls.forEach { url -> ChapterContentFetcher.writeCache(url, cleaned) }
                return cleaned
            }
        }

        // fallbackContent is tried only after every candidate is rejected; null leads to the
        // placeholder below.
        ChapterContentFetcher.fallbackContent(summary, episode)?.let { return it }

        val debug = listOf(
            "book.id=${summary.id}",
            "book.title=${summary.title}",
            "book.sourceUrl=${summary.sourceUrl.orEmpty()}",
            "episode.id=${episode?.id}",
            "episode.sortOrder=${episode?.sortOrder}",
            "episode.title=${episode?.title.orEmpty()}",
            "episode.content.length=${episode?.content?.length ?: 0}",
            "episode.contentUrl=${episode?.contentUrl.orEmpty()}",
            "episode.textUrl=${episode?.textUrl.orEmpty()}",
            "episode.sourcePageUrl=${episode?.sourcePageUrl.orEmpty()}",
            "directD1Url=${directD1Url.orEmpty()}",
            "candidateUrls=${candidateUrls.joinToString(" | ")}",
            "cacheDir=chapter_contents_v12",
            "directRule=v35_plain_no_cache_lenient",
        ).joinToString(separator = "\n")
        // The list always holds fourteen entries, so the debug section is appended to the
        // placeholder text.
        val debugText = if (debug.isBlank()) "" else "\n\n【调试信息】\n$debug"
        return (
            "　　正文正在准备中，" +
                "当前书籍《${summary.title}》的章节内容暂未加载成功。\n\n" +
                "　　这里保留阅读界面、字号、背景和进度记录的完整交互，" +
                "等接入书源后会自动显示对应章节。\n\n" +
                "　　当前章节：${episode?.title ?: "第一章"}。"
                ) + debugText
    }

    suspend fun loadCategoryItems(
        repository: BookRepository,
        selected: MutableState<Category?>,
        items: MutableState<List<BookSummary>?>,
        loading: MutableState<Boolean>
    ) {
        // Without a selected category nothing changes, not even loading.
        val category = selected.value ?: return
        val cached = repository.cachedBooks(limit = 50, category = category.code)
        // Cached items show at once with loading off; with no cache, loading stays on until the
        // fetch ends.
        cached
            ?.let {
                items.value = it.items
                loading.value = false
            }
            ?: run { loading.value = true }
        // On failure fresh is null: cached items already shown stay; with no cache the list is
        // emptied.
        val fresh = runCatching { repository.fetchBooks(limit = 50, category = category.code).items }.getOrNull()
        if (fresh != null) {
            items.value = fresh
        }
        if (fresh == null && cached == null) {
            items.value = emptyList()
        }
        loading.value = false
    }

    suspend fun loadChapterList(
        summary: BookSummary,
        chapters: MutableState<List<Episode>?>,
        message: MutableState<String?>,
        loading: MutableState<Boolean>
    ) {
        // Without a sourceUrl the states are left untouched.
        val sourceUrl = summary.sourceUrl ?: return
        loading.value = true
        message.value = null
        runCatching {
            // loadChapters runs on the IO dispatcher. An empty result is still stored but gets a
            // retry message, while a failure resets chapters to null and shows the error text.
            withContext(Dispatchers.IO) { AppHolder.context.loadChapters(sourceUrl) }
        }.onSuccess { list ->
            chapters.value = list
            if (list.isEmpty()) message.value = "无法获取章节列表，请稍后重试"
        }.onFailure { error ->
            chapters.value = null
            message.value = "章节加载失败：${error.message ?: "未知错误"}"
        }
        // Reached on both outcomes because runCatching absorbs the failure.
        loading.value = false
    }
}
