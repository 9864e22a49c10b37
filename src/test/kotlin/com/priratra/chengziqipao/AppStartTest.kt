/*
 * Checks under Robolectric that the content returned by startMainActivity first shows the node
 * tagged splash, which SplashScreen puts on its root column.
 */
package com.priratra.chengziqipao

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @Test
    fun mainActivityOpensOnTheSplash() = runComposeUiTest {
        val (_, content) = startMainActivity()
        setContent { content() }
        onNodeWithTag("splash").assertExists()
    }
}
