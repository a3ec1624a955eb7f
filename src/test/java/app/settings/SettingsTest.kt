/*
 * Robolectric tests that open the home screen's more tab and check what each settings entry leaves
 * behind: a chooser activity, a value in AppContainer.sharedPreferences, a toast, or a change on
 * the server. Before each test, Screens.prepare runs, the signed-in user's device_limit is raised
 * on the server state, and that user signs in, so each test starts from a signed-in home screen. A
 * test picks an entry with setting and reads the started intent from the home activity's shadow.
 * It then builds the chooser from that same intent, so any extras reach it. Every write to the
 * shared JSON server state is made inside synchronized on that state object.
 */
package app.settings

import android.app.AlertDialog
import android.content.Intent
import app.movie.details.CategoryFilterFragment
import app.settings.Screens.choose
import app.settings.Screens.clickAction
import app.settings.Screens.menu
import app.settings.Screens.moreTab
import app.settings.Screens.setting
import app.settings.Screens.step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.home.HomeActivity
import uz.allplay.apptv.section.profile.DefaultSectionChooserActivity
import uz.allplay.apptv.section.profile.LanguageChooserActivity
import uz.allplay.apptv.section.profile.TVPlayerChooserActivity
import uz.allplay.apptv.util.AppContainer

/**
 * The qualifiers select a landscape 960x540 dp television screen at xhdpi, so the app loads its TV
 * resources and layouts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SettingsTest {
    @Before
    fun signIn() {
        Screens.prepare()
        // The user's entry is changed under the lock on the state object. The !! fails the setup
        // at once if no user with that address exists. The new limit is in place before the
        // sign-in on the next line.
        synchronized(StandIn.server.state()) { Screens.user("maria@example.com")!!.addProperty("device_limit", 50) }
        Screens.signIn("maria@example.com", "maria2024")
    }

    @Test
    fun theDefaultSectionChosenInSettingsOpensAtTheNextStart() {
        val home = moreTab()
        setting(home, R.string.default_section)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(DefaultSectionChooserActivity::class.java.name, intent.component!!.className)
        val chooser = Robolectric.buildActivity(DefaultSectionChooserActivity::class.java, intent).setup().get()
        // The chooser opens with action 0 disabled. Action 1, the one clicked next, is enabled.
        assertFalse(step(chooser).findActionById(0)!!.isEnabled)
        clickAction(chooser, 1)
        assertTrue(chooser.isFinishing)
        // The 0 passed as default to getLong means a missing key fails the check, since only the
        // stored 1 passes.
        assertEquals(1L, AppContainer.sharedPreferences.getLong("default_screen_id", 0))
        // A fresh HomeActivity reads the stored section at start. Its container is polled because
        // the fragment may not be there right after setup.
        val next = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        StandIn.waitUntil { next.supportFragmentManager.findFragmentById(R.id.container) is CategoryFilterFragment }
    }

    @Test
    fun aNewLanguageIsSavedAndTheAppRestartsInIt() {
        val home = moreTab()
        setting(home, R.string.change_language)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(LanguageChooserActivity::class.java.name, intent.component!!.className)
        val chooser = Robolectric.buildActivity(LanguageChooserActivity::class.java, intent).setup().get()
        // Here action 1 is the disabled one. Action 0, clicked below, is the choice that ends with
        // language en.
        assertFalse(step(chooser).findActionById(1)!!.isEnabled)
        // the app ends its process to restart: the host refuses the exit and reports it
        val exits = ArrayList<Int>()
        // Installing a SecurityManager lets the test intercept System.exit. checkPermission does
        // nothing, so every other check passes. checkExit records the status and then throws, so
        // the JVM running the tests keeps going.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) { exits.add(status); throw SecurityException("exit") }
        })
        try {
            // The click reaches the exit call, and the thrown SecurityException ends it early. The
            // exception is swallowed because the assertions below check its effects instead.
            clickAction(chooser, 0)
        } catch (e: SecurityException) {
        } finally {
            // The manager is removed in finally, so later tests run without it even if the click
            // fails in some other way.
            System.setSecurityManager(null)
        }
        // Exactly one exit was requested, with status 0.
        assertEquals(listOf(0), exits)
        assertEquals("en", AppContainer.sharedPreferences.getString("language", null))
        // The restart comes from the application context, not from the chooser, so it is read from
        // the application's shadow. FLAG_ACTIVITY_NEW_TASK is required when starting an activity
        // from a non-activity context.
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val again = Robolectric.buildActivity(HomeActivity::class.java, restart).setup().get()
        // A HomeActivity built from the restart intent runs with the stored language: the first
        // locale of its configuration is en.
        assertEquals("en", again.resources.configuration.locales[0].language)
    }

    @Test
    fun theTvPlayerChoiceIsSaved() {
        val home = moreTab()
        setting(home, R.string.tv_player)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(TVPlayerChooserActivity::class.java.name, intent.component!!.className)
        val chooser = Robolectric.buildActivity(TVPlayerChooserActivity::class.java, intent).setup().get()
        clickAction(chooser, 1)
        assertTrue(chooser.isFinishing)
        // The 0 default makes a missing key fail the check, just as for default_screen_id.
        assertEquals(1L, AppContainer.sharedPreferences.getLong("default_tv_player", 0))
    }

    @Test
    fun theWatchlistSortIsSaved() {
        val home = moreTab()
        setting(home, R.string.my_watchlists_sorting)
        // choose picks a list entry by its shown text. Each sort writes its own order value:
        // published_at,desc for the update sort, added_at,desc for the add sort.
        choose(home.getString(R.string.sort_by_movie_update))
        assertEquals("published_at,desc", AppContainer.sharedPreferences.getString("order", null))
        // The setting is opened a second time before picking the other sort.
        setting(home, R.string.my_watchlists_sorting)
        choose(home.getString(R.string.sort_by_movie_add))
        assertEquals("added_at,desc", AppContainer.sharedPreferences.getString("order", null))
    }

    @Test
    fun theScreenSaverSwitchTurnsItOffAndOn() {
        val home = moreTab()
        setting(home, R.string.disable_screensaver)
        // A default of true means the check passes only if false was actually stored.
        assertFalse(AppContainer.sharedPreferences.getBoolean("screensaver", true))
        assertEquals(home.getString(R.string.success), ShadowToast.getTextOfLatestToast())
        // After disabling, the same setting is found by the enable_screensaver text. Its default
        // of false below is likewise set to the opposite of the expected value.
        setting(home, R.string.enable_screensaver)
        assertTrue(AppContainer.sharedPreferences.getBoolean("screensaver", false))
    }

    @Test
    fun deletingTheAccountAsksForThePinThenForConfirmation() {
        // A second, confirmed user with pincode 5678 is added under the state lock. That user is
        // then signed in in place of the one from signIn.
        synchronized(StandIn.server.state()) {
            StandIn.server.state().getAsJsonArray("users").add(com.google.gson.JsonParser.parseString(
                """{"id": 70, "name": "Уходящий", "email": "leaving@example.com", "password": "leave123", "confirmed": true, "pincode": "5678",
                   "balance": 0, "balance_currency": "сум", "device_limit": 5}"""))
        }
        Screens.signIn("leaving@example.com", "leave123")
        val home = moreTab()
        setting(home, R.string.delete_account)
        // The pin dialog is found by its tag in the child fragment manager of the profile
        // fragment.
        val pin = Screens.profileFragment(home).childFragmentManager.findFragmentByTag("pin_screen") as PinVerifyDialog
        Screens.typePin(pin, "0000")
        // A wrong pin, 0000, gives the wrong_pincode toast and leaves the dialog added, so the
        // same dialog takes the next try.
        assertEquals(home.getString(R.string.wrong_pincode), ShadowToast.getTextOfLatestToast())
        assertTrue(pin.isAdded)
        Screens.typePin(pin, "5678")
        // The right pin removes the dialog, after which the confirmation alert is the latest
        // dialog.
        StandIn.waitUntil { !pin.isAdded }
        val confirm = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(home.getString(R.string.delete_account_desc), shadowOf(confirm).message)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the positive button, the test waits for the success toast. The server no longer
        // has the user, the local device info is cleared, and the menu offers personal_login
        // again.
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == home.getString(R.string.account_successfully_deleted) }
        assertNull(Screens.user("leaving@example.com"))
        assertFalse(AppContainer.deviceInfo.isNotEmpty)
        StandIn.waitUntil { menu(home).contains(home.getString(R.string.personal_login)) }
    }
}
