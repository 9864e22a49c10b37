/*
 * Creates the app's shared objects once in onCreate and passes them to AppRoot. AppRoot shows a
 * Scaffold with a bottom tab bar and hands the content area to an AppScaffoldContent built from
 * many remembered states. AppHolder receives the application context and the repository before
 * setContent runs. Tab taps update tabState and switch uiState to Content, and the bar is hidden
 * while uiState is full-screen.
 */
package com.priratra.chengziqipao

import android.app.Activity
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import settings.SettingsStore

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any UI exists. The application context outlives the activity.
        AppHolder.appContext = applicationContext
        val store = SettingsStore(applicationContext)
        // One SettingsStore and one repository are shared by the view model, the downloads and the
        // UI.
        val repository = BookRepository(store)
        AppHolder.repository = repository
        val viewModel = BookViewModel(store)
        // Downloads run on Dispatchers.IO under a SupervisorJob, so one failing download does not
        // cancel the others.
        val downloadManager = DownloadManager(repository, CoroutineScope(SupervisorJob() + Dispatchers.IO))
        val welfareConfig = WelfareGateConfig(repository)
        val tracker = PlaybackTracker()
        val adManager = AdManager()
        setContent {
            AppRoot(repository, tracker, adManager, store, viewModel, downloadManager, welfareConfig)
        }
    }
}

/**
 * getValue below throws for a tab with no entry, so each new HomeTab needs a label here.
 */
private val tabLabels = mapOf(
    HomeTab.Home to "首页",
    HomeTab.Bookstore to "书城",
    HomeTab.Bookshelf to "书架",
    HomeTab.Category to "分类",
    HomeTab.Player to "播放",
    HomeTab.Profile to "我的",
)

/** 应用根界面：脚手架、底部标签和内容区域 */
@Composable
fun AppRoot(
    repository: BookRepository,
    tracker: PlaybackTracker,
    adManager: AdManager,
    store: SettingsStore,
    viewModel: BookViewModel,
    downloadManager: DownloadManager,
    welfareConfig: WelfareGateConfig,
) {
    // The app starts on Splash. This state is shared with NavigatorHost and AppScaffoldContent.
    val uiState = remember { mutableStateOf<UiState>(UiState.Splash) }
    val tabState = remember { mutableStateOf(HomeTab.Home) }
    // Built once and kept across recompositions. viewModel.recent.toList() is a copy taken at that
    // moment.
    val content = remember {
        AppScaffoldContent(
            uiState, viewModel.recent.toList(), welfareConfig, NavigatorHost(uiState), adManager, repository, tracker,
            store, viewModel, viewModel.recent, viewModel.favorites, downloadManager, HomeTab.Home, tabState,
            mutableStateOf(0), mutableStateOf(SheetData()), mutableStateOf(0L), mutableStateOf(emptyList()),
            mutableStateOf(""), mutableStateOf(false), mutableStateOf(0f), mutableStateOf(false),
            mutableStateOf(emptyList()), mutableStateOf(null), mutableStateOf(null), mutableStateOf(emptyList()),
            mutableStateOf(false), mutableStateOf(""), mutableStateOf("asc"), mutableStateOf(1f), mutableStateOf(null),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(0), mutableStateOf(emptySet()),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(true), mutableStateOf(false),
            mutableStateOf(""), mutableStateOf("正在播放，是否继续？"), mutableStateOf(true),
        )
    }
    Scaffold(
        bottomBar = {
            if (!uiState.value.isFullScreen) {
                BottomNavigation {
                    // Tabs appear in enum declaration order. Choosing one also resets uiState to
                    // Content, which leaves any detail, reader or other screen.
                    HomeTab.values().forEach { tab ->
                        BottomNavigationItem(
                            selected = tabState.value == tab,
                            onClick = {
                                tabState.value = tab
                                uiState.value = UiState.Content
                            },
                            icon = {},
                            label = { Text(tabLabels.getValue(tab)) },
                        )
                    }
                }
            }
        },
    ) { padding -> content(padding) }
}
