/*
 * Tests the app's startup. The first test drives MainActivity's content against the local backend
 * that startMainActivity points it at: splash, welfare gate, the no-ad reply, entry, and two
 * bottom tabs. The second test loads a server ad config into AdConfig, clears the in-memory field,
 * and checks that SheetData.fetch still gives the same texts from the locally kept copy. AdConfig
 * lives across tests, so both tests clear serverConfig first.
 */
package com.priratra.chengziqipao

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Clears an object's private fields, as on a fresh start (the objects outlive each test). */
fun resetFields(obj: Any, vararg names: String) = names.forEach { name ->
    obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(obj, null)
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun splashShowsServerTextThenWelfareGateThenTabs() = runComposeUiTest {
        // Without this, a config left by the other test could be shown instead of the one fetched
        // from the backend.
        resetFields(AdConfig, "serverConfig")
        val (_, content) = startMainActivity()
        setContent { content() }
        fun shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        // 虚拟时钟按步推进，倒计时不会在一次空闲中跑完，服务端文案看得到
        mainClock.autoAdvance = false
        waitUntil(timeoutMillis = 15_000) { mainClock.advanceTimeBy(100); shown("看视频领福利") }
        // With the server text seen, the clock runs freely again so the countdown can end and the
        // entry button appears.
        mainClock.autoAdvance = true
        waitUntil(timeoutMillis = 15_000) { shown("立即进入") }
        onAllNodesWithText("领取")[0].clickByAction()
        waitUntil { shown("暂无广告，请稍后再试") }
        onNodeWithText("立即进入").clickByAction()
        waitUntil(timeoutMillis = 15_000) { shown("书架") }
        // 空的播放页也有底部标签，点哪个就回到哪个标签
        onNode(hasText("播放") and isSelectable()).clickByAction()
        waitUntil(timeoutMillis = 15_000) { shown("还没有正在播放的内容") }
        onNode(hasText("书架") and isSelectable()).clickByAction()
        waitUntil(timeoutMillis = 15_000) { shown("我的书架") }
    }

    @Test
    fun serverConfigIsKeptLocallyAndUsedWhenTheServerTimesOut() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        AppHolder.appContext = context
        resetFields(AdConfig, "serverConfig")
        val config = AdConfig.ServerAdConfig(1, "", "", "服务端文案", "去看看", popupWords = listOf("甲", "乙"))
        AdConfig.load(config, context)
        // With the config just loaded, the first field of the fetched SheetData is 1, as in the
        // config.
        assertEquals(SheetData(1, 3, "", "", "服务端文案", 0, 1, "去看看", listOf("甲", "乙")), SheetData.fetch())
        resetFields(AdConfig, "serverConfig")
        // After the field is cleared, the texts and popup words are the same but the first field
        // is 3 instead of 1, so the data comes from the locally kept copy.
        assertEquals(SheetData(3, 3, "", "", "服务端文案", 0, 1, "去看看", listOf("甲", "乙")), SheetData.fetch())
    }
}
