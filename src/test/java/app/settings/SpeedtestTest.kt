/*
 * Robolectric test of the guest's speed check on the more tab. SupportSpeedtestActivity is built
 * from the intent the home screen started. It first fills in the client address and region, then
 * measures a download and shows the average in a holder that starts hidden.
 */
package app.settings

import android.view.View
import android.widget.TextView
import app.settings.Screens.moreTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.profile.SupportSpeedtestActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SpeedtestTest {
    @Before
    fun prepare() = Screens.prepare()

    @Test
    fun theSpeedTestDownloadsTheRegionsSampleAndShowsTheSpeed() {
        val home = moreTab()
        Screens.click(home, R.string.speed_check)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SupportSpeedtestActivity::class.java.name, intent.component!!.className)
        val test = Robolectric.buildActivity(SupportSpeedtestActivity::class.java, intent).setup().get()
        StandIn.waitUntil { test.requireViewById<TextView>(R.id.clientIp).text.isNotEmpty() }
        // The region line joins the client IP and the region code with an ampersand.
        assertEquals("127.0.0.1 & uz", test.requireViewById<TextView>(R.id.domainRegion).text.toString())
        // The measurement can take a long time, so this wait gets an explicit limit of 20_000.
        StandIn.waitUntil(20_000) { test.requireViewById<View>(R.id.averageHolder).visibility == View.VISIBLE }
        val average = test.requireViewById<TextView>(R.id.averageSpeed).text.toString()
        // The number before the first space must be above zero, and the whole text serves as the
        // failure message. A text with no number fails in toInt.
        assertTrue(average, average.substringBefore(' ').toInt() > 0)
        assertEquals(test.getString(R.string.measure), test.requireViewById<TextView>(R.id.measure).text.toString())
    }
}
