/*
 * A Robolectric test on the default device configuration, with leanback turned off and a
 * touchscreen turned on, so HomeActivity treats the device as a phone. It waits for a dialog and
 * checks that its title is the watch-in-mobile string.
 */
package uz.allplay.apptv.section.home

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn

/** On a device that is no TV (a touchscreen, no leanback) the watch-in-mobile dialog shows. */
@RunWith(RobolectricTestRunner::class)
class HomeOnPhoneTest {
    @Test
    fun aPhoneIsOfferedTheMobileApp() {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Turned off explicitly, because another test in the same JVM turns leanback on for the
        // package manager.
        packageManager.setSystemFeature("android.software.leanback", false)
        packageManager.setSystemFeature("android.hardware.touchscreen", true)
        StandIn.pointAppAtServer()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        StandIn.waitUntil { ShadowAlertDialog.getLatestDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog)
        // Falls back to the first text in the dialog's window when the title is empty, as happens
        // when the heading is shown inside the dialog's own layout.
        assertEquals(activity.getString(R.string.watch_in_mobile), dialog.title.toString().ifEmpty { StandIn.texts(ShadowAlertDialog.getLatestDialog().window!!.decorView).first() })
    }
}
