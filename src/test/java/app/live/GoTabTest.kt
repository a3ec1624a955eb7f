/*
 * Walks the go tab of HomeActivity against the test server, signed in through the app's own login
 * call. openGoTab clicks the go tab button, selects a TvBrowseFragment row and finds a card by
 * title. choose clicks it, checks that PlaybackActivity is the started activity and builds it.
 * Media requests logged after the click show what played: a live file for a stream, an archive
 * file for an event and none for a paid stream. When signed out, no activity starts at all.
 */
package app.live

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import androidx.leanback.widget.ImageCardView
import org.junit.Assert.assertEquals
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
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.go.PlaybackActivity
import uz.allplay.apptv.section.home.HomeActivity
import uz.allplay.apptv.util.AppContainer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class GoTabTest {
    @Before
    fun pointAtServer() {
        // Reports the leanback system feature on the test package manager.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.software.leanback", true)
        // Clears stored preferences so no session from an earlier test carries over before the app
        // is pointed at the server.
        AppContainer.sharedPreferences.edit().clear().commit()
        StandIn.pointAppAtServer()
        // blockingGet makes the login finish, and its reply is stored in deviceInfo before any
        // screen starts.
        AppContainer.deviceInfo.update(AppContainer.apiService.postLogin("user@example.com", "secret123").blockingGet().data!!)
    }

    /** Starts HomeActivity, opens its go tab, moves to [row] and waits for [title]'s card. */
    private fun openGoTab(row: Int, title: String): Pair<HomeActivity, ImageCardView> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val tabs = home.requireViewById<LinearLayout>(R.id.tabs)
        StandIn.waitUntil { tabs.childCount > 0 }
        (0 until tabs.childCount).map { tabs.getChildAt(it) as Button }.first { it.text == home.getString(R.string.go) }.performClick()
        lateinit var browse: TvBrowseFragment
        // Keeps the fragment in browse and waits until its adapter has more rows than the index to
        // select; a missing fragment or adapter counts as 0.
        StandIn.waitUntil { (home.supportFragmentManager.findFragmentById(R.id.container) as? TvBrowseFragment)?.also { browse = it }?.adapter?.size() ?: 0 > row }
        // Selects the row without smooth scrolling before its card is looked for.
        browse.setSelectedPosition(row, false)
        lateinit var card: ImageCardView
        StandIn.waitUntil {
            StandIn.views(home.window.decorView, ImageCardView::class.java).firstOrNull { it.titleText == title }?.also { card = it } != null
        }
        return home to card
    }

    /** Clicks [card] and runs the go PlaybackActivity it starts; returns the stand-in's request count before the click. */
    private fun choose(home: HomeActivity, card: ImageCardView): Int {
        // The request count taken before the click marks where this choice's media requests begin.
        val before = StandIn.server.requests().size
        card.performClick()
        // Robolectric only records the started intent, so the test builds PlaybackActivity from it
        // itself.
        val intent: Intent = shadowOf(home).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup()
        return before
    }

    /** Media files the stand-in served since request number [from]. */
    private fun media(from: Int) = StandIn.server.requests().toList().drop(from).filter { it.startsWith("GET /media/") }

    @Test
    fun theGoTabListsStreamsAndEventsAndAStreamPlaysItsLiveUrl() {
        val (home, card) = openGoTab(0, "Go Спорт 2")
        // The tab must show stream and event titles from several rows before anything is chosen.
        StandIn.waitUntil { StandIn.texts(home.window.decorView).containsAll(listOf("Live", "Go Спорт 1", "Go Live", "Футбол", "Пахтакор — Насаф")) }
        val from = choose(home, card)
        StandIn.waitUntil { media(from).isNotEmpty() }
        // The first media fetched must be exactly the live-202 file.
        assertEquals("GET /media/live-202.wav", media(from).first())
    }

    @Test
    fun anEventPlaysItsChannelsArchiveOfTheEventsTime() {
        val (home, card) = openGoTab(2, "Концерт на площади")
        assertTrue(StandIn.texts(home.window.decorView).contains("Концерты"))
        val from = choose(home, card)
        StandIn.waitUntil { media(from).isNotEmpty() }
        // Only the archive-203- prefix is checked; the rest of the file name is not asserted.
        assertTrue(media(from).first(), media(from).first().startsWith("GET /media/archive-203-"))
    }

    @Test
    fun aPaidStreamWithoutItsSubscriptionOffersTheSubscriptionAndPlaysNothing() {
        val (home, card) = openGoTab(0, "Go Спорт 1")
        val from = choose(home, card)
        // Waits for a shown AlertDialog; the nullable cast covers the time before any dialog
        // exists.
        StandIn.waitUntil { (ShadowAlertDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        assertEquals("A subscription is needed to watch \"Go Спорт 1\".", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message)
        // Runs a further second so a late playback start would appear as a media request before
        // the empty check.
        StandIn.runFor(1000)
        assertEquals(emptyList<String>(), media(from))
    }

    @Test
    fun signedOutAStreamAsksToSignInInsteadOfPlaying() {
        // Clearing deviceInfo undoes the login made in setup.
        AppContainer.deviceInfo.clear()
        val (home, card) = openGoTab(0, "Go Спорт 2")
        // Clicks directly rather than through choose, because no PlaybackActivity is expected.
        card.performClick()
        // The sign-in message is read right after the click, with no wait.
        assertEquals(home.getString(R.string.need_auth_for_play), shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message)
        assertNull(shadowOf(home).nextStartedActivity)
    }
}
