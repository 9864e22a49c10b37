/*
 * Stand-in for AndroidX activity-compose, which is not served here: the one function the app
 * calls. It keeps the content for the Activity, and shows it in a phone-sized window of Compose
 * for desktop when a display is there (java.awt.headless not "true").
 */
package androidx.activity.compose

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.ui.awt.ComposeWindow
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.util.WeakHashMap
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

private val contents = WeakHashMap<Activity, @Composable () -> Unit>()

/** The content that [setContent] was given for this Activity, or null. */
val Activity.composeContent: (@Composable () -> Unit)? get() = contents[this]

fun Activity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    contents[this] = content
    if (System.getProperty("java.awt.headless") == "true" || GraphicsEnvironment.isHeadless()) return
    val title = title?.toString() ?: ""
    SwingUtilities.invokeLater {
        val window = ComposeWindow()
        window.title = title
        window.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        window.size = Dimension(420, 860)
        window.setContent { content() }
        window.isVisible = true
    }
}
