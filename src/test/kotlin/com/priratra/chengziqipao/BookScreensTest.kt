/*
 * Drives the whole app under Robolectric through its detail, chapter, player, reader and video
 * screens. Each test passes the splash and welfare pages, switches pages with the app's
 * NavigatorHost on the UI thread, and waits for texts with see before acting. The last test
 * applies LambdaDispatcher cases to a ReaderUiState without any UI.
 */
package com.priratra.chengziqipao

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BookScreensTest {
    /**
     * Waits up to 30 seconds for any node whose text contains the given string.
     */
    private fun ComposeUiTest.see(text: String) =
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches the text exactly and clicks the index-th match through its semantic click action.
     */
    private fun ComposeUiTest.click(text: String, index: Int = 0) = onAllNodesWithText(text)[index].clickByAction()

    /** 启动应用，过启动页与福利页，到主界面 */
    private fun ComposeUiTest.openApp(): NavigatorHost {
        val (_, content) = startMainActivity()
        setContent { content() }
        see("立即进入")
        click("立即进入")
        see("书架")
        // Returns the host the composed app created, since each new NavigatorHost replaces
        // current.
        return NavigatorHost.current!!
    }

    @Test
    fun detailShowsItsChaptersOrItsFailure() = runComposeUiTest {
        val nav = openApp()
        // 页面在界面线程上切换，和应用自己的点击一样：测试线程上的写入会落在布局中途
        runOnUiThread { nav.navigate(UiState.BookDetail(BookSummary(1, "山海夜航", type = "audio"))) }
        see("第3章 灯塔")
        runOnUiThread { nav.navigate(UiState.BookDetail(BookSummary(99, "无此书"))) }
        see("详情加载失败，请稍后重试")
    }

    @Test
    fun playerPlaysShowsPositionSetsVolumeAndCloses() = runComposeUiTest {
        val nav = openApp()
        runOnUiThread { nav.navigate(UiState.BookDetail(BookSummary(1, "山海夜航", type = "audio"))) }
        see("第3章 灯塔")
        click("播放")
        see("暂停")
        // 01:35 covers any duration from 95000 to 95999 ms. 00:01 shows that the position has
        // moved past one second.
        see("/ 01:35")
        see("00:01 /")
        val slider = onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Sets the volume slider to 0.5 through its semantic progress action; its range info must
        // then read 0.5 within 0 to 1.
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        slider.assertRangeInfoEquals(ProgressBarRangeInfo(0.5f, 0f..1f))
        // 没有音频的章节不显示上一本书的时间
        runOnUiThread { nav.navigate(UiState.Chapters("reading", null, 4)) }
        see("第1章 石桥")
        click("第1章 石桥")
        see("00:00 / 00:00")
        // Two more seconds must not move the clock, so no position from the earlier book carries
        // over.
        mainClock.advanceTimeBy(2_000)
        onNodeWithText("00:00 / 00:00").assertExists()
        click("关闭")
        // The selectable node with the text 播放 is picked, so the non-selectable play button is not
        // clicked.
        onNode(hasText("播放") and isSelectable()).clickByAction()
        see("还没有正在播放的内容")
    }

    @Test
    fun downloadCachesTheDetail() = runComposeUiTest {
        val nav = openApp()
        runOnUiThread { nav.navigate(UiState.BookDetail(BookSummary(5, "云端剑录"))) }
        see("第1章 断剑")
        click("下载")
        see("已下载")
        // The download must be persisted in the repository's store under book 5's detail key.
        assertNotNull(AppHolder.repository.store.get(BookRepository.detailCacheKey(5)))
    }

    @Test
    fun summaryClicksOpenTheChapterScreens() = runComposeUiTest {
        val nav = openApp()
        fun s(v: Any): MutableState<Any> = mutableStateOf(v)
        val selected = mutableStateOf<Any?>(null)
        // nav.page makes the handler write the same page state the app renders, and selected
        // records the clicked book.
        val open = SummaryClickHandler(
            s(false), nav.page, mutableStateOf(null), s(true), s(0), AdManager(), s(false), PlaybackTracker(),
            CoroutineScope(EmptyCoroutineContext), s(false), s(0f), s(false), s(false), selected, s(1f), s(1f), mutableStateListOf(),
            HomeQuery(), mutableStateListOf(), AppHolder.repository, s(0L), s(0), s(16),
        )
        val audio = BookSummary(2, "城南旧雨", type = "audio")
        runOnUiThread { open(audio) }
        see("第2集 旧座钟")
        // An audio book opens as Chapters of type audio, with the book and its id.
        assertEquals(UiState.Chapters("audio", audio, 2), nav.page.value)
        assertEquals(audio, selected.value)
        click("第2集 旧座钟")
        see("关闭")
        runOnUiThread { open(BookSummary(4, "青石镇往事", type = "video")) }
        see("第3章 旧事")
        // A book of type video opens a chapter list that offers reading.
        see("阅读")
    }

    @Test
    fun dialogOpensFromTheChapterList() = runComposeUiTest {
        val nav = openApp()
        runOnUiThread { nav.navigate(UiState.Chapters("reading", null, 4)) }
        see("第1章 石桥")
        click("听书")
        see("正在播放，是否继续？")
        click("确定")
        waitUntil { onAllNodesWithText("正在播放，是否继续？").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun videoPlaysItsSourceAndTheOverlaySwitchesToThePlayer() = runComposeUiTest {
        val nav = openApp()
        // The video source is a wav served by the backend, and 00:45 is its length as the clock
        // shows it.
        runOnUiThread { nav.navigate(UiState.Video(BookSummary(3, "星河纪录", sourceUrl = TestBackend.start() + "/media/video/3.wav"))) }
        see("/ 00:45")
        click("听书")
        see("还没有正在播放的内容")
    }

    @Test
    fun readerShowsChapterTextTurnsChaptersAndFails() = runComposeUiTest {
        val nav = openApp()
        runOnUiThread { nav.navigate(UiState.Chapters("reading", null, 4)) }
        see("第2章 茶馆")
        // Index 1 picks the second exact match for 阅读.
        click("阅读", 1)
        see("陈掌柜每天卯时开门")
        click("下一章")
        see("很多年前")
        runOnUiThread { nav.navigate(UiState.Reader(99, 0)) }
        // The backend has no book 99, so the reader shows its failure text.
        see("章节加载失败，请重试")
    }

    @Test
    fun withChangesKeepsTheFieldsWhoseMaskBitIsSet() {
        val s = ReaderUiState(loading = false, scroll = 5, title = "t", target = 2, error = "e")
        // Each call returns a copy of s, and every field the expected copy leaves alone must come
        // through unchanged.
        assertEquals(s.copy(loading = true, scroll = 0), LambdaDispatcher(14)(s))
        assertEquals(s.copy(scroll = 0, target = null), LambdaDispatcher(11)(s))
        assertEquals(s.copy(target = null), LambdaDispatcher(16)(s))
        assertEquals(s.copy(scroll = 0, error = "语音播放失败"), LambdaDispatcher(19)(s))
    }
}
