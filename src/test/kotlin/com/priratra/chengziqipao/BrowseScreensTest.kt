/*
 * Drives the home, bookstore, category, shelf and profile screens under Robolectric, and checks
 * the JavaScript bridge's reply on a bare WebView. see waits up to 15 seconds. click waits for the
 * text and then clicks its first exact match. openApp only presses the enter button and does not
 * wait for the shelf.
 */
package com.priratra.chengziqipao

import android.webkit.WebView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest {
    /**
     * Waits up to 15 seconds for any node whose text contains the given string.
     */
    private fun ComposeUiTest.see(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.click(text: String) {
        see(text)
        onAllNodesWithText(text)[0].clickByAction()
    }

    /** MainActivity 的内容，过启动页与福利页到主界面 */
    private fun ComposeUiTest.openApp(): NavigatorHost {
        val content = startMainActivity().second
        setContent { content() }
        click("立即进入")
        return NavigatorHost.current!!
    }

    @Test
    fun homeShowsSectionsDetailsAndCategories() = runComposeUiTest {
        openApp()
        see("热门有声")
        see("共3章")
        click("山海夜航")
        see("第3章 灯塔")
        click("返回")
        click("都市")
        see("雾港（筹备中）")
    }

    @Test
    fun bookstoreGuideLeadsToSearch() = runComposeUiTest {
        openApp()
        click("书城")
        see("精选小说")
        see("云端剑录")
        click("搜索书名或作者")
        click("去搜索")
        click("搜索")
        see("输入书名开始搜索")
        // Typing 剑 into the only text field and searching must list 云端剑录.
        onNode(hasSetTextAction()).performTextInput("剑")
        click("搜索")
        click("云端剑录")
        see("第1章 断剑")
    }

    @Test
    fun categoryTabShowsTheSelectedCategorysBooks() = runComposeUiTest {
        openApp()
        click("分类")
        see("云端剑录")
        click("历史")
        see("青石镇往事")
        click("青石镇往事")
        see("第3章 旧事")
    }

    @Test
    fun shelfSurvivesRestartAndItsReadingGoesToHistory() {
        runComposeUiTest {
            val nav = openApp()
            runOnUiThread { nav.navigate(UiState.Chapters("reading", null, 4)) }
            click("加入书架")
            see("已在书架")
        }
        runComposeUiTest {
            openApp()
            see("最近阅读")
            click("阅读")
            see("青石镇的石桥")
            click("返回")
            click("阅读历史")
            click("青石镇往事")
            see("第3章 旧事")
            click("返回")
            click("移除")
            see("书架空空的")
            // 只有首次进入主界面时才默认书架，从详情页返回仍在所选标签
            click("书城")
            click("云端剑录")
            see("第1章 断剑")
            click("返回")
            see("精选小说")
        }
        // After the second session, a fresh BookViewModel over the same store must find no recent
        // books.
        assertEquals(emptyList<BookSummary>(), BookViewModel(AppHolder.repository.store).recent.toList())
    }

    @Test
    fun profileOpensTheBackendPage() = runComposeUiTest {
        openApp()
        click("我的")
        click("关于我们")
        // The profile link must show text containing the backend's /pages/about path.
        see("/pages/about")
    }

    @Test
    fun bridgeAnswerReachesThePage() {
        TestBackend.start()
        val view = WebView(RuntimeEnvironment.getApplication())
        runBlocking {
            // runBlocking waits for the coroutine that WebBridge launches, so the page has been
            // answered before the assertion runs.
            WebBridge(view, this)
            (shadowOf(view).getJavascriptInterface("AppBridge") as WebBridge.Js).call("page.onText", "7", "about.title")
        }
        // The reply looks up page.onText on window and, if it exists, calls it with call id 7 and
        // the text found for about.title.
        assertEquals(
            "javascript:if(window[\"page\"][\"onText\"]) { window[\"page\"][\"onText\"](\"7\", \"关于我们\"); }",
            shadowOf(view).lastEvaluatedJavascript,
        )
    }
}
