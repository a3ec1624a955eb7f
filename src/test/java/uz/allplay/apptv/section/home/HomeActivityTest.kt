package uz.allplay.apptv.section.home

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.LinearLayout
import androidx.leanback.widget.ImageCardView
import androidx.fragment.app.Fragment
import app.live.TvBrowseFragment
import app.movie.details.CategoryFilterFragment
import app.movie.details.SectionFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import uz.allplay.apptv.BrowseErrorActivity
import uz.allplay.apptv.R
import uz.allplay.apptv.ScreenSaverActivity
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.util.AppContainer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeActivityTest {
    /**
     * The same preferences the app reads, so whatever a test writes here changes how the next
     * activity it starts behaves.
     */
    private val prefs get() = AppContainer.sharedPreferences

    @Before
    fun pointAtServer() {
        // a TV: leanback (the app decides once per process)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.software.leanback", true)
        // Clears values an earlier test left behind, such as default_screen_id, screensaver or
        // has_fb_token, which would otherwise change which tab opens or what a test waits for.
        prefs.edit().clear().commit()
        // Must come after the clear, because the clear also removes the api_host entry this call
        // writes.
        StandIn.pointAppAtServer()
        synchronized(StandIn.server.state()) {
            // Both values are reset before each test because two tests raise one of them to 906,
            // and that change would otherwise carry over to the tests after them.
            StandIn.server.state().getAsJsonObject("meta").addProperty("androidtv_last_version", 905)
            StandIn.server.state().getAsJsonObject("meta").addProperty("androidtv_min_version", 800)
        }
    }

    private fun start(): ActivityController<HomeActivity> {
        val controller = Robolectric.buildActivity(HomeActivity::class.java)
        // setup() drives the activity through create, start and resume before the wait begins.
        controller.setup()
        // Tabs are built only once the sections answer arrives, so a tab count above zero means
        // the first load is done.
        StandIn.waitUntil { tabs(controller.get()).childCount > 0 }
        return controller
    }

    private fun tabs(activity: HomeActivity) = activity.requireViewById<LinearLayout>(R.id.tabs)

    /**
     * The fragment currently in the container, which is the screen of the selected tab.
     */
    private fun shown(activity: HomeActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun startBuildsTheTabsOfTheServersSectionsAndOpensTheMainTab() {
        val activity = start().get()
        // Reads every child of the tab row as a Button; a child of any other type would fail this
        // cast.
        val titles = (0 until tabs(activity).childCount).map { (tabs(activity).getChildAt(it) as Button).text.toString() }
        // Seven tabs in a fixed order, compared against the localized strings rather than literals
        // so that the test holds for any resource language.
        val expected = listOf(R.string.main, R.string.cinema, R.string.search, R.string.iptv, R.string.radio, R.string.go, R.string.more_settings)
        assertEquals(expected.map { activity.getString(it) }, titles)
        assertTrue(shown(activity) is SectionFragment)
        // the main tab's rows come from the stand-in: one row per category
        StandIn.waitUntil { StandIn.texts(activity.window.decorView).contains("Мультфильмы") }
        // choosing a movie opens its details
        StandIn.waitUntil { StandIn.views(activity.window.decorView, ImageCardView::class.java).isNotEmpty() }
        StandIn.views(activity.window.decorView, ImageCardView::class.java).first().performClick()
        // nextStartedActivity removes the intent it returns, so a later call in this test would
        // not see it again.
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, details.component!!.className)
        assertNotNull(details.getSerializableExtra("movie"))
    }

    @Test
    fun theDefaultScreenSettingChoosesTheFirstTab() {
        // Id 1 opens CategoryFilterFragment and id 5 opens TvBrowseFragment; each start() creates
        // a new activity that reads the setting afresh.
        prefs.edit().putLong("default_screen_id", 1L).commit()
        assertTrue(shown(start().get()) is CategoryFilterFragment)
        prefs.edit().putLong("default_screen_id", 5L).commit()
        assertTrue(shown(start().get()) is TvBrowseFragment)
    }

    @Test
    fun withoutTvAndRadioSectionsTheGoSettingOpensGoAndTheMainTabStillOpens() {
        val sections = StandIn.server.state().getAsJsonArray("sections")
        // Copied before the removal so that the finally block can put back the full list.
        val all = sections.deepCopy()
        synchronized(StandIn.server.state()) {
            // Walks backwards so that removing index i does not shift the entries still to be
            // checked.
            for (i in sections.size() - 1 downTo 0) {
                if (sections[i].asJsonObject["type"].asString in listOf("iptv", "radio")) sections.remove(i)
            }
        }
        try {
            // With the iptv and radio sections removed, id 5 still opens TvBrowseFragment, as the
            // next assertion checks.
            prefs.edit().putLong("default_screen_id", 5L).commit()
            val activity = start().get()
            assertTrue(shown(activity) is TvBrowseFragment)
            tabs(activity).getChildAt(0).performClick()
            // Waits because switching to the main tab's fragment completes only as the looper
            // runs.
            StandIn.waitUntil { shown(activity) is SectionFragment }
        } finally {
            // add() replaces the "sections" property with the saved copy, undoing the removal for
            // the tests that follow.
            synchronized(StandIn.server.state()) { StandIn.server.state().add("sections", all) }
        }
    }

    @Test
    fun backTwiceLeavesWithTheToastInBetween() {
        val controller = start()
        val activity = controller.get()
        // the remote's Down moves to the last row, so the rows above leave the screen
        StandIn.waitUntil { StandIn.texts(activity.window.decorView).contains("Мультфильмы") }
        val section = shown(activity) as SectionFragment
        section.setSelectedPosition(section.adapter.size() - 1, false)
        // Lets the new selection take effect before back is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.click_back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The second back press in a row finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // Takes the activity through the rest of its lifecycle so that nothing from it stays
        // running after the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun aNewerVersionOffersTheUpdateAndAutomaticDownloadsAndInstalls() {
        synchronized(StandIn.server.state()) {
            // 906 is above the 905 set in the @Before, which is what makes the app offer an
            // update.
            StandIn.server.state().getAsJsonObject("meta").addProperty("androidtv_last_version", 906)
        }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The permission and the install right are granted up front, so the automatic path can
        // download and install without stopping to ask.
        app.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        val activity = start().get()
        val offer = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertTrue(shadowOf(offer).message.contains("9.0.5"))
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val methods = shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog)
        methods.clickOnItem(methods.items.indexOf(activity.getString(R.string.automatic)))
        // Polls until an activity is started and checks that its action is the package-install
        // one; the polling also consumes the intent.
        StandIn.waitUntil { app.nextStartedActivity?.also { assertEquals(Intent.ACTION_INSTALL_PACKAGE, it.action) } != null }
        // The download must be complete in the external cache directory, 200,000 bytes long.
        assertEquals(200_000L, java.io.File(activity.externalCacheDir, "apptv-release.apk").length())

        // "manual" opens the APK's address
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val again = shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog)
        again.clickOnItem(again.items.indexOf(activity.getString(R.string.manual)))
        // baseUrl() ends in a slash, which pointAppAtServer trims off, so the path is appended
        // here without a separator.
        assertEquals(StandIn.server.baseUrl() + "apk/apptv-release.apk", app.nextStartedActivity.dataString)
    }

    @Test
    fun aMinimumAboveThisVersionForcesTheUpdate() {
        synchronized(StandIn.server.state()) {
            // A minimum of 906, above the last version of 905, is the case that makes the update
            // mandatory.
            StandIn.server.state().getAsJsonObject("meta").addProperty("androidtv_min_version", 906)
        }
        start()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // takeIf turns empty text into null, so this passes when the negative button exists but
        // has no label; a missing button would throw instead.
        assertNull(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.takeIf { it.isNotEmpty() })
    }

    @Test
    fun fiveIdleMinutesStartTheScreenSaverUnlessItIsSwitchedOff() {
        val activity = start().get()
        // A key press first, then the looper clock is moved five minutes ahead in one step.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(ScreenSaverActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Switched off, the saver does not start even after 6 minutes, one more than it takes when
        // it is on.
        prefs.edit().putBoolean("screensaver", false).commit()
        val quiet = start().get()
        quiet.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertNull(shadowOf(quiet).nextStartedActivity)
    }

    @Test
    fun theScreenSaverLoadsTheFeaturedBackgroundsAndAKeyLeavesIt() {
        val saver = Robolectric.buildActivity(ScreenSaverActivity::class.java).setup().get()
        assertTrue(ScreenSaverActivity.isActive())
        StandIn.waitUntil { saver.requireViewById<android.widget.ImageView>(R.id.background).drawable != null }
        saver.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(saver.isFinishing)
    }

    @Test
    fun theMessagingTokenCheckMarksTheToken() {
        start()
        // The test passes once the app's token check has stored true under has_fb_token; otherwise
        // waitUntil times out.
        StandIn.waitUntil { prefs.getBoolean("has_fb_token", false) }
    }

    @Test
    fun browseErrorActivityShowsItsErrorScreen() {
        val activity = Robolectric.buildActivity(BrowseErrorActivity::class.java).setup().get()
        // Moves the looper clock 4 seconds ahead so that posts delayed within that time run before
        // the screen's texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNotNull(StandIn.texts(activity.window.decorView).firstOrNull { it == activity.getString(R.string.error_fragment_message) })
    }
}
