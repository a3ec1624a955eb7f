/*
 * Drives the collections screen under Robolectric at a television size. It clears the stored
 * preferences, points the app at the StandIn server and starts CollectionsActivity through its own
 * start helper. It then builds the activity from the intent that helper recorded. Once three
 * collection titles and at least one ImageCardView appear, a click on the first card must start
 * DetailsActivity with a serializable "movie" extra.
 */
package collections

import androidx.leanback.widget.ImageCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.collections.CollectionsActivity
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.util.AppContainer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class CollectionsTest {
    @Test
    fun theScreenShowsTheCollectionsAndAMovieCardOpensItsDetails() {
        AppContainer.sharedPreferences.edit().clear().commit()
        StandIn.pointAppAtServer()
        val app = RuntimeEnvironment.getApplication()
        CollectionsActivity.start(app)
        // Under Robolectric, start only records the intent on the application's shadow. Building
        // from nextStartedActivity hands the activity the same extras the helper put in.
        val activity = Robolectric.buildActivity(CollectionsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        StandIn.waitUntil { StandIn.texts(activity.window.decorView).containsAll(listOf("Семейные вечера", "Дороги и моря", "Загадки")) }
        StandIn.waitUntil { StandIn.views(activity.window.decorView, ImageCardView::class.java).isNotEmpty() }
        // Only the first card is clicked, so any card that opens details satisfies the test.
        StandIn.views(activity.window.decorView, ImageCardView::class.java).first().performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, details.component!!.className)
        assertNotNull(details.getSerializableExtra("movie"))
    }
}
