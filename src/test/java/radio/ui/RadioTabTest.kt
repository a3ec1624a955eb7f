/*
 * Checks the radio tab of HomeActivity at a television size against the StandIn server. After
 * clearing preferences and marking the device as leanback, the test clicks the radio tab button,
 * waits for three station titles and clicks one card. The server's recorded requests must then
 * show a fetch of that station's stream and no other media. The card's current_item view must be
 * shown on that card alone.
 */
package radio.ui

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.leanback.widget.ImageCardView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.home.HomeActivity
import uz.allplay.apptv.util.AppContainer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RadioTabTest {
    @Before
    fun pointAtServer() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.software.leanback", true)
        AppContainer.sharedPreferences.edit().clear().commit()
        StandIn.pointAppAtServer()
    }

    @Test
    fun theRadioTabListsTheStationsAndAChosenOnePlaysItsStreamAndIsMarked() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val tabs = home.requireViewById<LinearLayout>(R.id.tabs)
        // The tab buttons are added after setup, so the test waits for them before matching one by
        // its text.
        StandIn.waitUntil { tabs.childCount > 0 }
        (0 until tabs.childCount).map { tabs.getChildAt(it) as Button }.first { it.text == home.getString(R.string.radio) }.performClick()
        StandIn.waitUntil { StandIn.texts(home.window.decorView).containsAll(listOf("Радио Мелодия", "Новости FM", "Джаз Волна")) }
        StandIn.views(home.window.decorView, ImageCardView::class.java).first { it.titleText == "Новости FM" }.performClick()
        // the player fetches the stream the stand-in names for station 2
        StandIn.waitUntil { StandIn.server.requests().toList().any { it.startsWith("GET /media/") } }
        // distinct collapses repeated requests for the same path, so a fetch of any other
        // station's file would add a second entry.
        assertEquals(listOf("GET /media/radio-2.wav"), StandIn.server.requests().toList().filter { it.startsWith("GET /media/") }.distinct())
        // the playing station's card, and only it, shows the playing mark
        val marked = { StandIn.views(home.window.decorView, ImageCardView::class.java).filter { it.requireViewById<View>(R.id.current_item).isShown }.map { it.titleText } }
        // Compared as a list, so a mark on another card, or on none, keeps the wait going.
        StandIn.waitUntil { marked() == listOf("Новости FM") }
    }
}
