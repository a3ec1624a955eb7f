/*
 * Tests the devices screen opened from the more tab. The screen first shows a PIN dialog: a wrong
 * PIN only brings a toast, and the right one reveals the list, from which a chosen device is
 * removed on the server. Cancelling the dialog instead finishes the activity.
 */
package app.settings

import android.widget.TextView
import app.settings.Screens.moreTab
import app.settings.Screens.press
import app.settings.Screens.typePin
import devices.DevicesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.devices.DevicesActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class DevicesTest {
    @Before
    fun signIn() {
        Screens.prepare()
        Screens.signIn("user@example.com", "secret123")
    }

    /**
     * Gives the ids of the devices that belong to user 1, read while holding the state lock.
     */
    private fun devicesIds() = synchronized(StandIn.server.state()) {
        StandIn.server.state().getAsJsonArray("devices").map { it.asJsonObject }.filter { it["user_id"].asInt == 1 }.map { it["id"].asString }
    }

    @Test
    fun theDevicesBehindThePinAreListedAndAChosenOneIsRemoved() {
        val home = moreTab()
        Screens.click(home, R.string.your_devices)
        // Robolectric records the started intent instead of starting it, so the test builds
        // DevicesActivity from that intent.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(DevicesActivity::class.java.name, intent.component!!.className)
        val devices = Robolectric.buildActivity(DevicesActivity::class.java, intent).setup().get()
        val fragment = devices.supportFragmentManager.fragments.first() as DevicesFragment
        assertEquals(devices.getString(R.string.your_devices), fragment.title)
        var pin: PinVerifyDialog? = null
        // Polls the child fragment manager for the dialog by its tag, keeping it in pin, until it
        // is resumed.
        StandIn.waitUntil { (fragment.childFragmentManager.findFragmentByTag("pin_ver_dialog") as PinVerifyDialog?)?.also { pin = it }?.isResumed == true }
        typePin(pin!!, "4321")
        // The fourth digit submits, so a wrong 4321 yields a toast while the dialog stays added.
        assertEquals(devices.getString(R.string.wrong_pincode), ShadowToast.getTextOfLatestToast())
        assertTrue(pin!!.isAdded)
        typePin(pin!!, "1234")
        StandIn.waitUntil { !pin!!.isAdded }
        // The right PIN closes the dialog but keeps the screen open.
        assertFalse(devices.isFinishing)
        // this TV first and not removable, then the phone
        val titles = StandIn.views(devices.window.decorView, TextView::class.java).filter { it.id == R.id.title }.map { it.text.toString() }
        // The current TV's title is Build.BRAND and Build.MODEL joined by a space.
        val tv = android.os.Build.BRAND + " " + android.os.Build.MODEL
        assertEquals(listOf(tv, "samsung SM-G991B (Алексей)"), titles)
        // press clicks the nearest clickable ancestor; pressing the current TV only shows a toast.
        press(StandIn.views(devices.window.decorView, TextView::class.java).first { it.text == tv })
        assertEquals(devices.getString(R.string.you_cant_current), ShadowToast.getTextOfLatestToast())
        press(StandIn.views(devices.window.decorView, TextView::class.java).first { it.text == "samsung SM-G991B (Алексей)" })
        press(StandIn.views(devices.window.decorView, TextView::class.java).first { it.text == devices.getString(R.string.remove_selected_devices) })
        StandIn.waitUntil { devices.isFinishing }
        assertEquals(devices.getString(R.string.devices_successfully_deleted), ShadowToast.getTextOfLatestToast())
        // The removed phone's id "1" must be gone from user 1's devices.
        assertFalse(devicesIds().contains("1"))
    }

    @Test
    fun cancellingThePinLeavesTheDevicesScreen() {
        // Even when built without an intent, the activity still shows the PIN dialog.
        val devices = Robolectric.buildActivity(DevicesActivity::class.java).setup().get()
        val fragment = devices.supportFragmentManager.fragments.first() as DevicesFragment
        var pin: PinVerifyDialog? = null
        StandIn.waitUntil { (fragment.childFragmentManager.findFragmentByTag("pin_ver_dialog") as PinVerifyDialog?)?.also { pin = it }?.isResumed == true }
        pin!!.dismiss()
        // Dismissing the dialog must finish the activity after a short run.
        StandIn.runFor(50)
        assertTrue(devices.isFinishing)
    }
}
