/*
 * Suspend helpers that fill caller-owned Compose state from a book repository and related
 * fetchers: home query results, section lists, per-book details, categories, listen config,
 * startup ad setup, a playback progress loop and replies to web bridge calls. Fetches run first,
 * some moved off the caller's thread with withContext, and state is written only after they
 * return. Most loaders wrap the fetch in runCatching, so a failure either leaves state untouched
 * or falls back to null or an empty list. Two private helpers drive a MutableSharedFlow from an
 * upstream flow according to a SharingStarted policy.
 */
package app.home

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.priratra.chengziqipao.AdManager
import com.priratra.chengziqipao.AudioApi.HomeSnapshot
import com.priratra.chengziqipao.BookSummary
import com.priratra.chengziqipao.Category
import com.priratra.chengziqipao.HomeConfigSection
import com.priratra.chengziqipao.BookRepository
import com.priratra.chengziqipao.ListenConfigMapper
import com.priratra.chengziqipao.BookDetailFetcher
import com.priratra.chengziqipao.IdleLoadState
import com.priratra.chengziqipao.BookDetail
import com.priratra.chengziqipao.HomeQuery
import com.priratra.chengziqipao.PlaybackTracker
import com.priratra.chengziqipao.HomeFilter
import com.priratra.chengziqipao.AdSettings
import com.priratra.chengziqipao.AdInitParams
import com.priratra.chengziqipao.SectionBooksFetch
import com.priratra.chengziqipao.LocalizedTextFetch
import com.priratra.chengziqipao.LoadState
import com.priratra.chengziqipao.ListUtils
import com.priratra.chengziqipao.WebBridge
import com.priratra.chengziqipao.HomeQueryFetch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Marks a shared flow that has no initial value.
private val NO_VALUE = Any()

/**
 * Called from collectLatest, so a new command cancels the previous one's work; a START collect
 * therefore stops when STOP arrives. That is why STOP needs no body. On reset, the replay cache is
 * cleared when there is no initial value; otherwise the initial value is emitted again.
 */
@Suppress("UNCHECKED_CAST")
private suspend fun <T> handleSharingCommand(
    command: SharingCommand,
    upstream: Flow<T>,
    shared: MutableSharedFlow<T>,
    initialValue: Any?,
) {
    when (command) {
        SharingCommand.START -> upstream.collect(shared)
        SharingCommand.STOP -> {}
        SharingCommand.STOP_AND_RESET_REPLAY_CACHE -> {
            if (initialValue === NO_VALUE) {
                shared.resetReplayCache()
            } else {
                shared.tryEmit(initialValue as T)
            }
        }
    }
}

/**
 * Eagerly starts collecting at once. Lazily waits for the subscriber count to pass zero, then
 * collects for good. Any other policy turns the subscriber count into commands. Repeated identical
 * commands are dropped before each one is handled.
 */
private suspend fun <T> runSharing(
    started: SharingStarted,
    upstream: Flow<T>,
    shared: MutableSharedFlow<T>,
    initialValue: Any?,
) {
    when {
        started === SharingStarted.Eagerly -> upstream.collect(shared)
        started === SharingStarted.Lazily -> {
            // wait for the first subscriber before collecting
            shared.subscriptionCount.first { it > 0 }
            upstream.collect(shared)
        }
        else -> started.command(shared.subscriptionCount)
            .distinctUntilChanged()
            .collectLatest { handleSharingCommand(it, upstream, shared, initialValue) }
    }
}

internal suspend fun loadHomeQueryInto(
    items: SnapshotStateList<Any?>,
    sections: SnapshotStateList<Any?>,
    query: HomeQuery,
    filter: HomeFilter,
) {
    // The fetch returns the items as first and the sections as second. If it throws, both lists
    // are left as they were, because they are cleared only after it returns.
    val result = withContext(Dispatchers.Default) { HomeQueryFetch.fetch(query, filter) }
    items.clear()
    items.addAll(result.first)
    sections.clear()
    sections.addAll(result.second)
}

internal suspend fun initAdsAndLoad(
    repository: BookRepository,
    loadState: MutableState<LoadState>,
    manager: AdManager,
) {
    // Runs only from the idle state. Nothing shown here moves loadState out of it.
    if (loadState.value != IdleLoadState) {
        return
    }
    // A failed system-info call is swallowed, so startup data still loads. Ads are set up only
    // when both appId and appKey are non-empty. Each unit id is the first value of its map, or an
    // empty string.
    runCatching {
        repository.fetchSystemInfo()
    }.onSuccess { response ->
        if (response.appId.isNotEmpty() && response.appKey.isNotEmpty()) {
            val params = AdInitParams(
                response.appId,
                response.appKey,
                response.firstUnitIds.values.firstOrNull() ?: "",
                response.secondUnitIds.values.firstOrNull() ?: "",
                response.thirdUnitIds.values.firstOrNull() ?: "",
            )
            manager.initialize(AdSettings.appContext(), params)
        }
    }
    repository.loadStartupData()
}

internal suspend fun fetchAllDetails(
    repository: BookRepository,
    books: List<BookSummary>,
    target: MutableMap<String, BookDetail?>,
) {
    // One async per book runs all detail fetches at once inside this scope. Results are written in
    // list order, so a later book with the same key overwrites an earlier one. A failed fetch is
    // stored as null rather than cancelling its siblings.
    coroutineScope {
        books.map { book ->
            async {
                fetchBookDetail(repository, book)
            }
        }.awaitAll().forEach { entry ->
            target[entry.first] = entry.second
        }
    }
}

private suspend fun fetchBookDetail(
    repository: BookRepository,
    book: BookSummary,
): Pair<String, BookDetail?> {
    val key = BookRepository.key(book)
    return key to runCatching {
        BookDetailFetcher.fetch(book)
    }.getOrNull()
}

internal suspend fun fetchSectionBooks(
    repository: BookRepository,
    key: String,
): Pair<String, List<Any?>> {
    // Fixed arguments 0 and 30 are passed. On failure the key is paired with an empty list.
    return key to runCatching {
        repository.fetchSectionBooks(0, 30, key, null).items
    }.getOrElse { emptyList() }
}

internal suspend fun fetchHomeSection(
    repository: BookRepository,
    config: HomeConfigSection,
    books: MutableState<Map<String, List<Any?>>>,
    bookKey: String,
) {
    val items = withContext(Dispatchers.Default) { SectionBooksFetch.fetch(repository, bookKey) }
    val current = books.value
    // Merged items are tagged with "configId|bookKey".
    val merged = ListUtils.merge(items, "${config.id}|$bookKey")
    // A new map instance is assigned rather than mutating the old one, so observers of the state
    // see the change. An existing entry for the same config id is replaced. The singleton map is
    // never mutated, because the next call copies it into a LinkedHashMap.
    books.value = if (current.isEmpty()) {
        java.util.Collections.singletonMap(config.id, merged)
    } else {
        LinkedHashMap(current).also { it[config.id] = merged }
    }
}

internal suspend fun loadListenConfig(
    snapshot: HomeSnapshot?,
    repository: BookRepository,
    state: MutableState<Any?>,
) {
    // Fetching is skipped entirely when a snapshot exists. A failed fetch leaves state unchanged.
    if (snapshot != null) {
        return
    }
    runCatching {
        repository.fetchListenConfig(false)
    }.onSuccess { config ->
        state.value = ListenConfigMapper.map(config)
    }
}

internal suspend fun trackPlayback(
    tracker: PlaybackTracker,
    onProgress: (Long, Long) -> Unit,
    position: MutableLongState,
    duration: MutableLongState,
): Nothing {
    // reports the playback progress once per second until cancelled
    while (true) {
        // The position falls back to 0 when there is no player. The function never returns and
        // ends only by cancellation.
        position.longValue = tracker.player?.currentPosition ?: 0L
        duration.longValue = tracker.duration()
        onProgress(position.longValue, duration.longValue)
        delay(1000L)
    }
}

internal suspend fun loadCategories(
    repository: BookRepository,
    categories: MutableState<List<Category>>,
    selected: MutableState<Category?>,
) {
    runCatching {
        repository.fetchCategories()
    }.onSuccess { list ->
        categories.value = list
        // An existing selection is kept. An empty list leaves it null.
        if (selected.value == null) {
            selected.value = list.firstOrNull()
        }
    }
}

internal suspend fun answerBridgeCall(
    bridge: WebBridge,
    callbackName: String,
    callId: String,
    payload: String,
) {
    // The guard "if(callback)" skips the call when the window member is missing. callId and result
    // are injected as quoted JavaScript string literals.
    val result = withContext(Dispatchers.IO) { LocalizedTextFetch.fetch(payload) }
    val webView = bridge.webView
    val callback = windowMemberReference(callbackName)
    webView.evaluateJavascript(
        "javascript:if($callback) { $callback(" +
            JSONObject.quote(callId) + ", " + JSONObject.quote(result) + "); }",
        null,
    )
}

/**
 * Each dotted segment becomes a quoted bracket access, for example "app.cb" becomes
 * window["app"]["cb"], so segment text cannot break out of the expression.
 */
private fun windowMemberReference(name: String): String =
    "window" + name.split('.').joinToString("") { "[" + JSONObject.quote(it) + "]" }
