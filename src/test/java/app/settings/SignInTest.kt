/*
 * Robolectric tests of signing in and out from the more tab: email and password, the device-limit
 * detour, QR login, Facebook device login, Google sign-in and logout. loginFromStart opens the
 * more tab, clicks personal_login and builds LoginActivity from the intent the home screen
 * started. typeAndSubmit then moves from the first guided step to the email form, fills it and
 * submits. Success is judged by AppContainer.deviceInfo becoming non-empty and by the more tab's
 * menu switching between the guest and signed-in entries. Events on the server side are simulated
 * by editing StandIn.server.state() under its lock while the app keeps polling.
 */
package app.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import app.passwordreset.LoginFragment
import app.passwordreset.LoginFragment2
import app.passwordreset.LogoutFragment
import app.settings.Screens.click
import app.settings.Screens.clickAction
import app.settings.Screens.menu
import app.settings.Screens.moreTab
import app.settings.Screens.step
import app.settings.Screens.tickUntil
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.auth.LogoutActivity
import uz.allplay.apptv.section.auth.QRLoginActivity
import uz.allplay.apptv.section.devices.DevicesActivity
import uz.allplay.apptv.section.home.HomeActivity
import uz.allplay.apptv.util.AppContainer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SignInTest {
    @Before
    fun pointAtServer() = Screens.prepare()

    /**
     * The home screen's last started intent must target LoginActivity. The activity is built from
     * that intent so its extras arrive.
     */
    private fun loginActivity(home: HomeActivity): LoginActivity {
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun loginFromStart(): LoginActivity {
        val home = moreTab()
        click(home, R.string.personal_login)
        return loginActivity(home)
    }

    private fun typeAndSubmit(login: LoginActivity, email: String, password: String) {
        // Action 1 of the first step leads to LoginFragment, the email form. The wait is needed
        // because the step changes only after the click.
        clickAction(login, 1)
        StandIn.waitUntil { step(login) is LoginFragment }
        val f = step(login)
        // Email and password are typed by setting the description TextView of actions 0 and 1
        // directly, with no key events. Action 0 then submits the form.
        f.getActionItemView(0)!!.findViewById<TextView>(R.id.guidedactions_item_description)!!.text = email
        f.getActionItemView(1)!!.findViewById<TextView>(R.id.guidedactions_item_description)!!.text = password
        clickAction(login, 0)
    }

    @Test
    fun aGuestSignsInByEmailAndTheMenuTurnsToTheSignedInOne() {
        val home = moreTab()
        // A guest's menu holds exactly these three entries, in this order.
        assertEquals(listOf(R.string.personal_login, R.string.speed_check, R.string.change_language).map { home.getString(it) }, menu(home))
        click(home, R.string.personal_login)
        val login = loginActivity(home)
        assertTrue(step(login) is LoginFragment2)
        typeAndSubmit(login, "user@example.com", "secret123")
        // The sign-in stores the device info first, and the menu is rebuilt afterwards, so each is
        // awaited separately.
        StandIn.waitUntil { AppContainer.deviceInfo.isNotEmpty }
        StandIn.waitUntil { menu(home).contains(home.getString(R.string.personal_logout)) }
        // The signed-in menu has exactly five entries, in this order.
        assertEquals(listOf(R.string.pay_subscribe, R.string.voucher, R.string.your_devices, R.string.settings, R.string.personal_logout)
            .map { home.getString(it) }, menu(home))
        assertTrue(login.isFinishing)
    }

    @Test
    fun aWrongPasswordShowsTheServersError() {
        val login = loginFromStart()
        typeAndSubmit(login, "user@example.com", "wrong")
        // The test waits for any toast, then requires the server's error text unchanged. No device
        // info is stored, and the login screen stays open for another try.
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("These credentials do not match our records.", ShadowToast.getTextOfLatestToast())
        assertFalse(AppContainer.deviceInfo.isNotEmpty)
        assertFalse(login.isFinishing)
    }

    @Test
    fun theDeviceLimitOpensTheDevicesScreenWithTheTokenWhereADeviceIsRemoved() {
        val login = loginFromStart()
        typeAndSubmit(login, "limit@example.com", "limit123")
        var started: Intent? = null
        // nextStartedActivity removes the intent from Robolectric's queue when read. The poll
        // therefore keeps the first non-null intent in started instead of reading it a second
        // time.
        StandIn.waitUntil { shadowOf(login).nextStartedActivity?.also { started = it } != null }
        assertEquals(DevicesActivity::class.java.name, started!!.component!!.className)
        // For this account the limit arrives as the string extra 1.
        assertEquals("1", started!!.getStringExtra("device_limit"))
        val devices = Robolectric.buildActivity(DevicesActivity::class.java, started).setup().get()
        assertEquals(devices.getString(R.string.device_limit), (devices.supportFragmentManager.fragments.first() as DevicesFragment).title)
        StandIn.waitUntil { StandIn.texts(devices.window.decorView).contains("Xiaomi MiTV-AXSO0") }
        // The device row is pressed by its shown name to select it. The remove_selected_devices
        // entry then removes the selection, and that screen finishes.
        Screens.press(StandIn.views(devices.window.decorView, TextView::class.java).first { it.text == "Xiaomi MiTV-AXSO0" })
        Screens.press(StandIn.views(devices.window.decorView, TextView::class.java).first { it.text == devices.getString(R.string.remove_selected_devices) })
        StandIn.waitUntil { devices.isFinishing }
        // The toast shows the server's own message text.
        assertEquals("Успешно, попробуйте войти заново", ShadowToast.getTextOfLatestToast())
        // with the device gone the same sign-in succeeds
        typeAndSubmit(login, "limit@example.com", "limit123")
        // The original LoginActivity is still open, so the retry runs on it.
        StandIn.waitUntil { AppContainer.deviceInfo.isNotEmpty }
    }

    @Test
    fun qrLoginShowsTheCodeAndPollsUntilAPhoneConfirmsIt() {
        val login = loginFromStart()
        // Action 2 of the first step starts QRLoginActivity.
        clickAction(login, 2)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(QRLoginActivity::class.java.name, intent.component!!.className)
        val qr = Robolectric.buildActivity(QRLoginActivity::class.java, intent).setup().get()
        // The wait ends once the QR image has a drawable.
        StandIn.waitUntil { qr.requireViewById<ImageView>(R.id.qrImage).drawable != null }
        // a few polls while nobody has scanned the code
        var ticks = 0
        // The counter makes tickUntil stop after its 26th call whatever the app does. The screen
        // must still be open after those polls.
        tickUntil { ++ticks > 25 }
        assertFalse(qr.isFinishing)
        // The last entry of qr_codes is edited under the lock, so the next poll sees it.
        synchronized(StandIn.server.state()) {
            // the signed-in phone confirms the code for user 1
            StandIn.server.state().getAsJsonArray("qr_codes").last().asJsonObject.addProperty("user_id", 1)
        }
        tickUntil { qr.isFinishing }
        // Once a poll sees the confirmation, the QR screen finishes with RESULT_OK and device info
        // is already stored.
        assertEquals(Activity.RESULT_OK, shadowOf(qr).resultCode)
        assertTrue(AppContainer.deviceInfo.isNotEmpty)
        // The two activities were built separately, so the QR result is handed to LoginActivity by
        // hand with receiveResult. runFor then lets the login screen react and finish.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null)
        StandIn.runFor(50)
        assertTrue(login.isFinishing)
    }

    @Test
    fun qrLoginStopsOnAnError() {
        val login = loginFromStart()
        clickAction(login, 2)
        val qr = Robolectric.buildActivity(QRLoginActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        StandIn.waitUntil { qr.requireViewById<ImageView>(R.id.qrImage).drawable != null }
        synchronized(StandIn.server.state()) {
            // Moving expires_at into the past on the last code makes the next poll fail with the
            // server's expiry message.
            StandIn.server.state().getAsJsonArray("qr_codes").last().asJsonObject.addProperty("expires_at", "2000-01-01 00:00:00")
        }
        tickUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The code has expired.", ShadowToast.getTextOfLatestToast())
        // the countdown stopped with the polling
        val left = qr.requireViewById<TextView>(R.id.timerText).text.toString()
        var ticks = 0
        tickUntil { ++ticks > 10 }
        assertEquals(left, qr.requireViewById<TextView>(R.id.timerText).text.toString())
    }

    @Test
    fun facebookDeviceLoginShowsTheUserCodeAndSignsInOnceConfirmed() {
        val login = loginFromStart()
        // Action 6 opens an AlertDialog whose code_view fills in with the user code.
        clickAction(login, 6)
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        val code = dialog.findViewById<TextView>(R.id.code_view)!!
        StandIn.waitUntil { code.text.isNotEmpty() }
        // The code entry is matched by the exact text the dialog shows, so the edit reaches the
        // code the app is polling for.
        synchronized(StandIn.server.state()) {
            // the user enters the code on Facebook's page and allows the app
            StandIn.server.state().getAsJsonArray("fb_device_codes").first { it.asJsonObject["user_code"].asString == code.text.toString() }
                .asJsonObject.addProperty("email", "maria@example.com")
        }
        // Polling signs in. The login screen then finishes, and the dialog is no longer showing.
        tickUntil { AppContainer.deviceInfo.isNotEmpty }
        StandIn.waitUntil { login.isFinishing }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun googleSignInSignsNobodyIn() {
        val login = loginFromStart()
        clickAction(login, 5)
        val intent = shadowOf(login).nextStartedActivity
        // Action 5 starts the Google Play services sign-in hub activity instead of a screen of the
        // app.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", intent.component!!.className)
        // Feeding back a cancelled result gives the login_unsuccessful toast, and no device info
        // is stored.
        shadowOf(login).receiveResult(intent, Activity.RESULT_CANCELED, null)
        StandIn.runFor(50)
        assertEquals(login.getString(R.string.login_unsuccessful), ShadowToast.getTextOfLatestToast())
        assertFalse(AppContainer.deviceInfo.isNotEmpty)
    }

    @Test
    fun signingOutTurnsTheMenuBackToTheGuests() {
        // The sign-in comes first, so the more tab opens with the signed-in menu.
        Screens.signIn("maria@example.com", "maria2024")
        val home = moreTab()
        assertTrue(menu(home).contains(home.getString(R.string.personal_logout)))
        click(home, R.string.personal_logout)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(LogoutActivity::class.java.name, intent.component!!.className)
        val logout = Robolectric.buildActivity(LogoutActivity::class.java, intent).setup().get()
        assertTrue(step(logout) is LogoutFragment)
        // Action 1 of LogoutFragment confirms the logout, after which the screen finishes with the
        // logged_out toast.
        clickAction(logout, 1)
        StandIn.waitUntil { logout.isFinishing }
        assertEquals(logout.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast())
        assertFalse(AppContainer.deviceInfo.isNotEmpty)
        // The menu is rebuilt asynchronously, so the test waits for personal_login before checking
        // that personal_logout is gone.
        StandIn.waitUntil { menu(home).contains(home.getString(R.string.personal_login)) }
        assertFalse(menu(home).contains(home.getString(R.string.personal_logout)))
    }
}
