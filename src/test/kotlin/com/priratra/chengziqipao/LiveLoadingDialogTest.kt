/*
 * Tests LiveLoadingDialog under Robolectric with Activities built through setup(). After each show
 * call, the tests read the dialog that LiveLoadingDialog.loadingDialog holds at that moment. The
 * first test checks that clicking the dialog's cancel view stops it showing. The second checks
 * that a show on a new Activity, after the first one is destroyed, gives a showing dialog whose
 * context wraps the new Activity.
 */
package com.priratra.chengziqipao

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import com.bytedance.android.openliveplugin.LiveLoadingDialog
import com.priratra.chengziqipao.s77f00ffc98044e4d950369c58914de2e.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveLoadingDialogTest {
    @Test
    fun shownOnActivityAndCancelledThroughItsView() {
        LiveLoadingDialog.show(Robolectric.buildActivity(Activity::class.java).setup().get())
        val dialog = LiveLoadingDialog.loadingDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.live_progress_cancel)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aNewActivityGetsItsOwnDialogAfterTheFirstIsFinished() {
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        LiveLoadingDialog.show(first.get())
        // Runs the first Activity through its full teardown in lifecycle order, so the second show
        // happens only after its owner is gone.
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        LiveLoadingDialog.show(second)
        val dialog = LiveLoadingDialog.loadingDialog
        assertTrue(dialog.isShowing)
        // The dialog's context is a ContextWrapper around the Activity it was built for, so a
        // same-instance match with the second Activity shows the dialog was made for it.
        assertSame(second, (dialog.context as ContextWrapper).baseContext)
    }
}
