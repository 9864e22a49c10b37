/*
 * Picks one screen to draw from a single shared MutableState<UiState>, and inside the Content
 * state a second one from the HomeTab held in currentTabState. Every screen gets lambdas that
 * write new values into the shared MutableState holders (uiState, currentBookState,
 * currentEpisodeState, isPlayingState and others), and those writes recompose invoke so that it
 * shows a different screen. The main path is Splash, then WelfareGate, then Content, and from
 * there into detail, chapter, search, player or web pages. Each of those pages goes back by
 * setting Content, apart from NowPlaying's detail action and the detail and list actions that set
 * BookDetail. LaunchedEffect blocks handle startup loading, tab defaulting and navigation notices.
 * After the screen is chosen, a floating player, a bookstore guide and a playback dialog may be
 * drawn on top in the same Box.
 */
package com.priratra.chengziqipao

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import settings.SettingsStore

/**
 * 应用主界面脚手架的内容区域
 * 根据当前界面状态显示对应页面、悬浮控件和对话框
 */
class AppScaffoldContent(
    val uiState: MutableState<UiState>,
    val bookList: List<BookSummary>,
    val welfareConfig: WelfareGateConfig,
    val navController: NavigatorHost,
    val adManager: AdManager,
    val bookRepository: BookRepository,
    val playbackTracker: PlaybackTracker,
    val settingsStore: SettingsStore,
    val viewModel: BookViewModel,
    val recentBooks: SnapshotStateList<BookSummary>,
    val favoriteBooks: SnapshotStateList<BookSummary>,
    val downloadManager: DownloadManager,
    val currentTab: HomeTab,
    val currentTabState: MutableState<HomeTab>,
    val welfareCountState: MutableState<Int>,
    val sheetState: MutableState<SheetData>,
    val speedState: MutableState<Long>,
    val episodeListState: MutableState<List<Episode>>,
    val subtitleState: MutableState<String>,
    val bookmarkState: MutableState<Boolean>,
    val progressState: MutableState<Float>,
    val dialogVisibleState: MutableState<Boolean>,
    val queueState: MutableState<List<BookSummary>>,
    val currentBookState: MutableState<BookSummary?>,
    val currentEpisodeState: MutableState<Episode?>,
    val playlistState: MutableState<List<BookSummary>>,
    val isPlayingState: MutableState<Boolean>,
    val titleState: MutableState<String>,
    val sortState: MutableState<String>,
    val volumeState: MutableState<Float>,
    val errorState: MutableState<Int?>,
    val loadingState: MutableState<Boolean>,
    val searchState: MutableState<Boolean>,
    val filterState: MutableState<Int>,
    val selectionState: MutableState<Set<Int>>,
    val offlineState: MutableState<Boolean>,
    val refreshState: MutableState<Boolean>,
    val networkState: MutableState<Boolean>,
    val cacheState: MutableState<Boolean>,
    val coverState: MutableState<String>,
    val messageState: MutableState<String>,
    val confirmState: MutableState<Boolean>
) {
    // A plain Kotlin field, not Compose state, so writing it never triggers recomposition. It
    // keeps its value across every return to Content for as long as this same instance is reused,
    // and that is what limits the Bookshelf default to the first visit.
    private var shelfTabDefaulted = false

    // Declared as the invoke operator so that a caller holding an instance can call it like a
    // composable function, passing the scaffold's inner padding as values.
    @Composable
    operator fun invoke(values: PaddingValues) {
        // 主内容区域，启动页、福利页和全屏播放页不使用内边距
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .then(
                    if (!uiState.value.isFullScreen) {
                        // Inner padding is applied only when the current state does not report
                        // isFullScreen. Otherwise an empty Modifier is added, so the page can draw
                        // under the scaffold's bars.
                        Modifier.padding(values)
                    } else Modifier
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // 内容状态下的副作用
            if (uiState.value == UiState.Content) {
                // 书架有内容时默认显示书架
                LaunchedEffect(Unit) {
                    // This effect is keyed on Unit inside the Content branch, so it runs again
                    // every time Content re-enters composition, such as on return from a detail
                    // page. Only the first time, with bookList non-empty, moves the tab to Bookshelf.
                    if (bookList.isNotEmpty() && uiState.value == UiState.Content && !shelfTabDefaulted) {
                        // The state check is repeated inside the coroutine because the effect runs
                        // after composition. If uiState has already left Content by then, the tab
                        // is not changed.
                        currentTabState.value = HomeTab.Bookshelf
                    }
                    // The flag is set whether or not the switch happened. If bookList is empty on
                    // the first visit, the default is used up, and a later non-empty list will not
                    // move the tab to Bookshelf.
                    shelfTabDefaulted = true
                }

                // 福利配置刷新
                LaunchedEffect(welfareConfig.urls, welfareCountState.value) {
                    // Keyed on the URL list and the welfare counter. Each pass through WelfareGate
                    // raises the counter, so entering Content after the gate always refreshes the
                    // config again, even when the URLs are unchanged.
                    welfareConfig.refresh()
                }
            }

            // 离开主界面时不停留在播放标签
            LaunchedEffect(uiState.value, currentTabState.value) {
                // Without this reset, returning to Content with the Player tab still selected
                // would re-run the Player tab's branch and jump straight back to NowPlaying.
                // Switching to Bookstore lets the user land on a normal tab instead.
                if (uiState.value != UiState.Content && currentTabState.value == HomeTab.Player) {
                    // Worked trace: the Player tab sets NowPlaying. On the next composition this
                    // effect sees a state other than Content with the Player tab still selected
                    // and changes the tab to Bookstore. When the player later returns to Content,
                    // the Bookstore screen is shown and the guide below can appear.
                    currentTabState.value = HomeTab.Bookstore
                }
            }

            // 界面变化时通知导航
            LaunchedEffect(uiState.value, currentTabState.value) {
                // Both values are keys, so the navigator is told on the first composition and
                // again on every change of either the screen state or the tab, including the tab
                // resets made by the effects above.
                navController.onScreenChanged(uiState.value, currentTabState.value)
            }

            // Binding the state to screen lets the data-carrying branches read fields such as id,
            // book or bookId through a smart cast.
            when (val screen = uiState.value) {
                UiState.Splash -> {
                    LaunchedEffect(Unit) {
                        // Runs once each time the Splash branch enters composition. SplashScreen
                        // is first drawn with whatever sheetState already holds and is drawn again
                        // when the fetched value arrives.
                        sheetState.value = SheetData.fetch()
                    }
                    SplashScreen(sheetState.value, adManager) {
                        // Finishing the splash always leads to the welfare gate, never straight to
                        // Content.
                        uiState.value = UiState.WelfareGate
                    }
                    LaunchedEffect(uiState.value) {
                        // The key is read inside the Splash branch, where it is always Splash, so
                        // the preload starts once per entry into Splash.
                        bookRepository.preload(adManager)
                    }
                }

                UiState.Content -> {
                    when (currentTabState.value) {
                        HomeTab.Home -> {
                            // Reading speedState here makes the Home tab recompose whenever that
                            // value changes, and HomeScreen receives the value as its refresh key.
                            val refreshKey = speedState.value
                            HomeScreen(
                                bookRepository,
                                { book: BookSummary -> uiState.value = UiState.BookDetail(book) },
                                { book: BookSummary -> uiState.value = UiState.Video(book) },
                                { id: String, name: String -> uiState.value = UiState.Category(id, name) },
                                { book: BookSummary ->
                                    currentBookState.value = book
                                    // From Home, a book is marked as playing but the user stays on
                                    // the tab. The Bookstore and Bookshelf handlers navigate
                                    // to NowPlaying instead.
                                    isPlayingState.value = true
                                },
                                navController,
                                refreshKey,
                            )
                        }

                        HomeTab.Bookstore -> {
                            BookstoreScreen(
                                bookRepository,
                                { book: BookSummary -> uiState.value = UiState.BookDetail(book) },
                                { id: String, name: String -> uiState.value = UiState.Category(id, name) },
                                { book: BookSummary ->
                                    currentBookState.value = book
                                    // Unlike the detail page's play action, this sets only the
                                    // book and not isPlayingState, so the player opens with
                                    // whatever play flag was already set.
                                    uiState.value = UiState.NowPlaying
                                },
                                { searchState.value = true },
                                navController,
                            )
                        }

                        HomeTab.Bookshelf -> {
                            BookshelfScreen(
                                recentBooks,
                                favoriteBooks,
                                { book: BookSummary ->
                                    currentBookState.value = book
                                    // The same handling as the Bookstore tab: the book is stored
                                    // and NowPlaying is shown, with the play flag left as it was.
                                    uiState.value = UiState.NowPlaying
                                },
                                { book: BookSummary -> viewModel.removeBook(recentBooks, book) },
                                { book: BookSummary -> viewModel.removeBook(favoriteBooks, book) },
                                { value: Int -> filterState.value = value },
                                { uiState.value = UiState.History },
                                navController,
                            )
                        }

                        // The search action here goes to the full Search state and not to the
                        // Bookstore guide.
                        HomeTab.Category -> {
                            CategoryScreen(
                                bookRepository,
                                { uiState.value = UiState.Search },
                                { book: BookSummary -> uiState.value = UiState.BookDetail(book) },
                            )
                        }

                        // 播放标签直接进入播放界面
                        HomeTab.Player -> {
                            // Keyed on Unit, so the state change happens once each time this
                            // branch enters composition.
                            LaunchedEffect(Unit) {
                                // This tab draws nothing itself. It only moves the UI state to
                                // NowPlaying, and the reset above then takes the tab off Player.
                                uiState.value = UiState.NowPlaying
                            }
                        }

                        HomeTab.Profile -> {
                            // The same ProfileScreen wiring as the UiState.Profile branch further
                            // down. Links open as a WebPage state whose back action goes to
                            // Content.
                            ProfileScreen { title: String, url: String ->
                                uiState.value = UiState.WebPage(title, url)
                            }
                        }
                    }
                }

                UiState.WelfareGate -> {
                    WelfareGateScreen(adManager) {
                        // The counter is raised before Content is entered, which restarts the
                        // welfare refresh effect above.
                        welfareCountState.value = welfareCountState.value + 1
                        // The tab is restored from the constructor's currentTab value, not from
                        // the tab last selected. It is set before uiState so that Content's first
                        // frame already shows that tab.
                        currentTabState.value = currentTab
                        uiState.value = UiState.Content
                    }
                }

                is UiState.Category -> {
                    // Back always goes to Content, with the tab that was last selected, and not to
                    // any earlier state.
                    CategoryBooksScreen(
                        bookRepository,
                        screen.id,
                        screen.name,
                        { uiState.value = UiState.Content },
                        { book: BookSummary -> uiState.value = UiState.BookDetail(book) },
                    )
                }

                is UiState.BookDetail -> {
                    BookDetailScreen(
                        screen.book,
                        { uiState.value = UiState.Content },
                        { _, _, _, _ ->
                            currentBookState.value = screen.book
                            isPlayingState.value = true
                            uiState.value = UiState.NowPlaying
                        },
                        { downloadManager.download(screen.book) },
                    )
                }

                is UiState.Chapters -> {
                    // The type match is exact and case-sensitive. Example: type "audio" with a
                    // book whose sourceUrl is not blank shows the detail page. Type "audio" with a
                    // null book or a blank URL shows AudioChaptersScreen. Any other type shows
                    // ChaptersScreen.
                    val isAudio = screen.type == "audio"
                    val book = screen.book
                    if (isAudio && book != null && !book.sourceUrl.isNullOrBlank()) {
                        // 有音源的有声书直接显示详情
                        BookDetailScreen(
                            book,
                            { uiState.value = UiState.Content },
                            onPlayChapter = { _, _, _ ->
                                currentBookState.value = book
                                isPlayingState.value = true
                                uiState.value = UiState.NowPlaying
                            },
                        )
                    } else if (isAudio) {
                        // Shelf membership is judged only by id matches in recentBooks.
                        // favoriteBooks is not checked here or in the other inShelf checks in this
                        // method.
                        val inShelf = recentBooks.any { it.id == screen.bookId }
                        AudioChaptersScreen(
                            bookRepository,
                            screen.bookId,
                            inShelf,
                            { uiState.value = UiState.Content },
                            { item: BookSummary -> viewModel.addToShelf(recentBooks, item, navController) },
                            { _, _ -> isPlayingState.value = !isPlayingState.value },
                            { item, episode ->
                                currentBookState.value = item
                                // The chosen episode is stored with the book, but the play flag is
                                // not set before NowPlaying opens.
                                currentEpisodeState.value = episode
                                uiState.value = UiState.NowPlaying
                            },
                        )
                    } else {
                        val inShelf = recentBooks.any { it.id == screen.bookId }
                        ChaptersScreen(
                            bookRepository,
                            screen.bookId,
                            inShelf,
                            { uiState.value = UiState.Content },
                            { item: BookSummary -> viewModel.addToShelf(recentBooks, item, navController) },
                            { _, _ -> dialogVisibleState.value = true },
                            { item, episode ->
                                currentBookState.value = item
                                currentEpisodeState.value = episode
                                uiState.value = UiState.NowPlaying
                            },
                            { _, _ -> isPlayingState.value = !isPlayingState.value },
                        )
                    }
                }

                UiState.Search -> {
                    SearchScreen(
                        bookRepository,
                        { uiState.value = UiState.Content },
                        { book: BookSummary -> uiState.value = UiState.BookDetail(book) },
                    )
                }

                UiState.NowPlaying -> {
                    val book = currentBookState.value
                    // NowPlaying can be reached with no current book, for example from the floating
                    // overlay. In that case a hint is shown instead of the player.
                    if (book == null) {
                        // The hint is a fixed literal, and the player composable is not created in
                        // this case.
                        EmptyHint("\u8fd8\u6ca1\u6709\u6b63\u5728\u64ad\u653e\u7684\u5185\u5bb9")
                    } else {
                        val episode = currentEpisodeState.value
                        val playlist = playlistState.value
                        val isPlaying = isPlayingState.value
                        val sort = sortState.value
                        // Worked out on each recomposition, so adding the book to recentBooks
                        // through the shelf action updates the player's shelf state at once.
                        val inShelf = recentBooks.any { it.id == book.id }
                        val volume = volumeState.value
                        PlayerScreen(
                            book,
                            episode,
                            playlist,
                            isPlaying,
                            sort,
                            inShelf,
                            volume,
                            playbackTracker,
                            {
                                // Playback stops before the book and episode are cleared. With
                                // both set to null, any later return to NowPlaying shows the empty
                                // hint until a new book is chosen.
                                playbackTracker.stop()
                                currentBookState.value = null
                                currentEpisodeState.value = null
                                uiState.value = UiState.Content
                            },
                            { uiState.value = UiState.BookDetail(book) },
                            { isPlayingState.value = !isPlayingState.value },
                            { value: Float ->
                                volumeState.value = value
                                // The shared volume value and the tracker are updated together so
                                // that the value passed back into PlayerScreen matches what the
                                // tracker plays.
                                playbackTracker.setVolume(value)
                            },
                            { item: Episode -> currentEpisodeState.value = item },
                            { viewModel.addToShelf(recentBooks, book, navController) },
                            { item, chapter ->
                                currentBookState.value = item
                                // Book and chapter are replaced together, so the player never
                                // shows a chapter from one book under another book.
                                currentEpisodeState.value = chapter
                            },
                        )
                    }
                }

                is UiState.Video -> {
                    val book = screen.book
                    // A null source or cover URL is passed on as an empty string, because the
                    // screen takes non-null strings.
                    VideoPlayerScreen(book.sourceUrl ?: "", book.title, book.coverUrl ?: "") {
                        // Closing the video clears the shared selection set before going back to
                        // Content.
                        selectionState.value = emptySet()
                        uiState.value = UiState.Content
                    }
                }

                UiState.History -> {
                    HistoryScreen(
                        {
                            // Clears the loading flag that the bookstore guide's search action
                            // sets before it leaves for Search.
                            loadingState.value = false
                            uiState.value = UiState.Content
                        },
                        { item, _, _ -> uiState.value = UiState.BookDetail(item) },
                    )
                }

                is UiState.Reader -> {
                    LaunchedEffect(screen.bookId) {
                        // Keyed on bookId, so history is recorded once per book opened and again
                        // only if the state changes to another bookId.
                        viewModel.recordHistory(favoriteBooks, recentBooks, screen.bookId)
                    }
                    val inShelf = recentBooks.any { it.id == screen.bookId }
                    EpisodePlayerScreen(
                        bookRepository,
                        screen.bookId,
                        screen.episodeId,
                        {
                            // The same exit as the video page: the selection is cleared, then
                            // Content is shown.
                            selectionState.value = emptySet()
                            uiState.value = UiState.Content
                        },
                        { title: String ->
                            titleState.value = title
                            // A title reported by the episode player is stored and also marks
                            // playback as active.
                            isPlayingState.value = true
                        },
                        inShelf,
                        { item: BookSummary -> viewModel.addToShelf(recentBooks, item, navController) },
                    )
                }

                UiState.Profile -> {
                    ProfileScreen { title: String, url: String ->
                        uiState.value = UiState.WebPage(title, url)
                    }
                }

                is UiState.WebPage -> {
                    WebPageScreen(screen.title, screen.url) {
                        uiState.value = UiState.Content
                    }
                }
            }

            // 全屏播放时的悬浮控件
            if (uiState.value is UiState.Reader || uiState.value is UiState.Video) {
                // Tapping the overlay opens NowPlaying. If no current book was ever set, that page
                // shows the empty hint.
                PlayerOverlay({ uiState.value = UiState.NowPlaying }, null)
            }

            // 书城标签的引导
            if (uiState.value == UiState.Content && currentTabState.value == HomeTab.Bookstore) {
                // The guide's visibility comes from searchState. Dismissing it clears the flag,
                // and the Bookstore screen's search action sets the flag again.
                BookstoreGuide(
                    searchState.value,
                    { searchState.value = false },
                    {
                        // The loading flag is set before switching to Search. History's back
                        // action clears it again.
                        loadingState.value = true
                        uiState.value = UiState.Search
                    },
                    null,
                )
            }

            // 播放状态对话框
            if (dialogVisibleState.value) {
                // Back presses do not close this dialog, but with the default properties a tap
                // outside it still calls onDismissRequest and hides it.
                Dialog(
                    onDismissRequest = { dialogVisibleState.value = false },
                    properties = DialogProperties(dismissOnBackPress = false),
                ) {
                    // The message and confirm values are read from shared state each time the
                    // dialog is drawn.
                    PlaybackDialog(
                        messageState.value,
                        confirmState.value,
                        onDismiss = { dialogVisibleState.value = false },
                    )
                }
            }
        }
    }
}
