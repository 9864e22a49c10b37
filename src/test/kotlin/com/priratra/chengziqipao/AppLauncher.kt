package com.priratra.chengziqipao

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Window
import java.time.Duration

/**
 * The start (see README): the backend stand-in on port `backend.port` (8787), then MainActivity under
 * Robolectric with its window open until it is closed. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val port = System.getProperty("backend.port", "8787").toInt()
        backend.BackendServer.start(port)
        System.setProperty(AdSettings.API_BASE_PROPERTY, "http://127.0.0.1:$port")
        System.setProperty("java.awt.headless", "false")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        var opened = false
        while (!opened || Window.getWindows().any { it.isShowing }) {
            opened = opened || Window.getWindows().any { it.isShowing }
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }
}
