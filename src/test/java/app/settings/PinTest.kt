package app.settings

import android.app.AlertDialog
import app.settings.Screens.choose
import app.settings.Screens.moreTab
import app.settings.Screens.pinOf
import app.settings.Screens.setting
import app.settings.Screens.typePin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PinTest {
    @Before
    fun prepare() {
        Screens.prepare()
        // Sets device_limit to 50 on the user's JSON object in place, under the state lock.
        synchronized(StandIn.server.state()) { Screens.user("user@example.com")!!.addProperty("device_limit", 50) }
        Screens.setPin("user@example.com", "1234")
    }

    @Test
    fun aPinIsSetByTypingItTwice() {
        // Maria has no PIN, so the settings list offers set_pincode instead of manage_pincode.
        Screens.setPin("maria@example.com", null)
        Screens.signIn("maria@example.com", "maria2024")
        val home = moreTab()
        setting(home, R.string.set_pincode)
        val dialog = home.supportFragmentManager.findFragmentByTag("pin_code_dialog_fragment") as SetPinDialog
        typePin(dialog, "2580")
        // A second entry that does not match the first is refused with a toast.
        typePin(dialog, "1111")
        assertEquals(home.getString(R.string.wrong_pincode), ShadowToast.getTextOfLatestToast())
        // One more 2580 is enough to finish, so the test expects the first entry to be kept after
        // the mismatch.
        typePin(dialog, "2580")
        StandIn.waitUntil { !dialog.isAdded }
        assertEquals(home.getString(R.string.pin_code_successfully_installed), ShadowToast.getTextOfLatestToast())
        assertEquals("2580", pinOf("maria@example.com"))
        // the menu now offers to manage the PIN
        StandIn.runFor(500)
        Screens.click(home, R.string.settings)
        // choose finds the label with first, which throws if the label is absent, so getting past
        // this call proves the menu now holds manage_pincode.
        choose(home.getString(R.string.manage_pincode))
    }

    @Test
    fun changingThePinNeedsTheCurrentOne() {
        Screens.signIn("user@example.com", "secret123")
        val home = moreTab()
        setting(home, R.string.manage_pincode)
        choose(home.getString(R.string.change_pincode))
        val dialog = home.supportFragmentManager.findFragmentByTag("change_pincode_dialog_fragment") as ChangePinDialog
        // Gives the dialog a fixed span before the first PIN is typed.
        StandIn.runFor(500)
        typePin(dialog, "9999")
        assertEquals(home.getString(R.string.wrong_pincode), ShadowToast.getTextOfLatestToast())
        // The current PIN and then the new one twice are typed as three separate entries.
        typePin(dialog, "1234")
        typePin(dialog, "4455")
        typePin(dialog, "4455")
        StandIn.waitUntil { !dialog.isAdded }
        assertEquals(home.getString(R.string.pin_code_successfully_changed), ShadowToast.getTextOfLatestToast())
        assertEquals("4455", pinOf("user@example.com"))
    }

    @Test
    fun deletingThePinNeedsTheCurrentOne() {
        Screens.signIn("user@example.com", "secret123")
        val home = moreTab()
        setting(home, R.string.manage_pincode)
        choose(home.getString(R.string.delete_pincode))
        val dialog = home.supportFragmentManager.findFragmentByTag("delete_pincode_dialog_fragment") as DeletePinCodeDialog
        StandIn.runFor(500)
        typePin(dialog, "4321")
        assertEquals(home.getString(R.string.wrong_pincode), ShadowToast.getTextOfLatestToast())
        // A wrong PIN leaves the stored 1234 in place.
        assertEquals("1234", pinOf("user@example.com"))
        typePin(dialog, "1234")
        StandIn.waitUntil { !dialog.isAdded }
        assertEquals(home.getString(R.string.pin_code_successfully_deleted), ShadowToast.getTextOfLatestToast())
        // pinOf gives null both for a missing pincode and for a JSON null.
        assertNull(pinOf("user@example.com"))
    }

    @Test
    fun aPinResetIsConfirmedAndTheServerSendsIt() {
        Screens.signIn("user@example.com", "secret123")
        val home = moreTab()
        setting(home, R.string.manage_pincode)
        choose(home.getString(R.string.reset_pincode))
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == home.getString(R.string.pincode_reset_sent) }
        // The reset clears the stored PIN and leaves a pincode_reset entry in the outbox.
        assertNull(pinOf("user@example.com"))
        synchronized(StandIn.server.state()) {
            assertTrue(StandIn.server.state().getAsJsonArray("outbox").any { it.asJsonObject["kind"].asString == "pincode_reset" })
        }
    }
}
