package com.priratra.chengziqipao

import androidx.activity.compose.composeContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performSemanticsAction
import org.robolectric.Robolectric

/** The backend stand-in, started once on a free port, with the app's setting pointed at it. */
object TestBackend {
    private val server by lazy { backend.BackendServer.start(0) }

    fun start(): String {
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty(AdSettings.API_BASE_PROPERTY, base)
        return base
    }
}

/** Starts MainActivity under Robolectric against the backend stand-in; returns it and the content it set. */
fun startMainActivity(): Pair<MainActivity, @Composable () -> Unit> {
    TestBackend.start()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return activity to activity.composeContent!!
}

/**
 * Clicks an enabled node through its click action. A click gesture moves the test's clock on between press
 * and release, and data that lands then can move the layout from under the release, so the click is lost.
 */
fun SemanticsNodeInteraction.clickByAction() = assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
