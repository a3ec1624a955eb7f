/*
 * Tests the cinema tab of HomeActivity, chosen by storing default_screen_id 1 before start, and
 * CategoryActivity. cinema() waits for CategoryFilterFragment, then for a resumed
 * CategoryMoviesFragment inside it and its first titles. grid() always takes the resumed grid, so
 * it follows tab changes. Expected titles are read from the movies array of the server state under
 * its lock and compared with the grid adapter. The filter tests work through
 * FilterDialogFragment's spinners and positive button and the menu behind R.id.filter.
 */
package app.movie.details

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Spinner
import androidx.leanback.widget.ImageCardView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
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
import uz.allplay.apptv.section.category.CategoryActivity
import uz.allplay.apptv.section.home.HomeActivity
import uz.allplay.apptv.section.misc.LeanbackTabLayout
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Category
import uz.allplay.base.api.model.Movie

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class CinemaTabTest {
    @Before
    fun pointAtServer() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.software.leanback", true)
        // Clears old values and stores the default screen in one commit.
        AppContainer.sharedPreferences.edit().clear().putLong("default_screen_id", 1L).commit()
        StandIn.pointAppAtServer()
    }

    /** HomeActivity started on the cinema tab (default_screen_id 1), once the first category's grid has loaded. */
    private fun cinema(): CategoryFilterFragment {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        StandIn.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is CategoryFilterFragment }
        val cinema = activity.supportFragmentManager.findFragmentById(R.id.container) as CategoryFilterFragment
        // Both waits are needed: the grid fragment resumes first, and its adapter fills only after
        // that.
        StandIn.waitUntil { cinema.childFragmentManager.fragments.any { it is CategoryMoviesFragment && it.isResumed } }
        StandIn.waitUntil { titles(grid(cinema)).isNotEmpty() }
        return cinema
    }

    /** The grid of the tab on screen. */
    private fun grid(cinema: CategoryFilterFragment) =
        cinema.childFragmentManager.fragments.filterIsInstance<CategoryMoviesFragment>().first { it.isResumed }

    /**
     * Adapter entries that are not Movie objects come back as null, so waits check that none are
     * null before titles are compared.
     */
    private fun titles(grid: CategoryMoviesFragment) = (0 until grid.adapter.size()).map { (grid.adapter.get(it) as? Movie)?.title }

    /** The titles of the data's movies of [category]. */
    private fun titlesOf(category: Int, rule: (JsonObject) -> Boolean = { true }) = synchronized(StandIn.server.state()) {
        // Reads under the state lock, and rule narrows the category's movies further, keeping all
        // by default.
        StandIn.server.state().getAsJsonArray("movies").map { it.asJsonObject }
            .filter { it.get("category_id").asInt == category && rule(it) }.map { it.get("title").asString }
    }

    /** Opens the filter dialog; with filters set, through the "Фильтр" item of the menu. */
    private fun openFilter(cinema: CategoryFilterFragment): FilterDialogFragment {
        cinema.requireView().requireViewById<android.view.View>(R.id.filter).performClick()
        // Idling the main looper runs the click's fragment transaction, so findFragmentByTag can
        // see a dialog added by it.
        shadowOf(Looper.getMainLooper()).idle()
        // Null here means a menu dialog opened instead, so item 0 of the latest AlertDialog is
        // clicked to reach the filter.
        cinema.childFragmentManager.findFragmentByTag("filter") ?: run {
            shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val filter = cinema.childFragmentManager.findFragmentByTag("filter") as FilterDialogFragment
        // Waits until the genre, year and country spinners have adapters, since choose reads their
        // items.
        StandIn.waitUntil { spinner(filter, R.id.genres).adapter != null && spinner(filter, R.id.years).adapter != null && spinner(filter, R.id.countries).adapter != null }
        return filter
    }

    private fun spinner(filter: FilterDialogFragment, id: Int) = filter.requireDialog().requireViewById<Spinner>(id)

    private fun choose(filter: FilterDialogFragment, id: Int, text: String) {
        val s = spinner(filter, id)
        // Selects the first position whose item text equals text; first throws if no item matches.
        s.setSelection((0 until s.adapter.count).first { s.adapter.getItem(it).toString() == text })
    }

    private fun apply(filter: FilterDialogFragment) {
        (filter.requireDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theTabsAreTheCategoriesEachAGridOfItsMoviesAndTheEndLoadsTheNextPage() {
        // Adds 35 movies with ids 1001 to 1035 to category 3 under the lock, before the screen
        // loads.
        synchronized(StandIn.server.state()) {
            val movies = StandIn.server.state().getAsJsonArray("movies")
            for (n in 1..35) movies.add(JsonObject().apply {
                addProperty("id", 1000 + n); addProperty("title", "Мульт $n"); addProperty("category_id", 3); addProperty("year", 2000)
            })
        }
        val cinema = cinema()
        val tabs = cinema.requireView().requireViewById<LeanbackTabLayout>(R.id.tab_layout)
        assertEquals(listOf("Фильмы", "Сериалы", "Мультфильмы"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        StandIn.waitUntil { titles(grid(cinema)).none { it == null } }
        // Compared as sets, so only which titles the first category shows is checked here.
        assertEquals(titlesOf(1).toSet(), titles(grid(cinema)).toSet())

        tabs.getTabAt(2)!!.select()
        // The first page of category 3 holds 30 titles.
        StandIn.waitUntil { titles(grid(cinema)).size == 30 && titles(grid(cinema)).none { it == null } }
        // Selecting position 29, the last of the first page, makes the grid load the next page.
        grid(cinema).setSelectedPosition(29)
        // After the next page the grid holds 38 titles: the 30 shown plus 8 more.
        StandIn.waitUntil { titles(grid(cinema)).size == 38 }
        assertEquals(titlesOf(3).toSet(), titles(grid(cinema)).toSet())
    }

    @Test
    fun aFilterReloadsTheGridWithTheMatchingMoviesInItsOrder() {
        val cinema = cinema()
        val filter = openFilter(cinema)
        filter.requireDialog().requireViewById<android.widget.Switch>(R.id.is_free).isChecked = true
        // Sorting by IMDb rating matters because the expected list is ordered too.
        choose(filter, R.id.sort, cinema.getString(R.string.sort_imdb))
        apply(filter)
        // Built from the same data: category 1, is_free true, highest rating_imdb first.
        val expected = synchronized(StandIn.server.state()) {
            StandIn.server.state().getAsJsonArray("movies").map { it.asJsonObject }
                .filter { it.get("category_id").asInt == 1 && it.get("is_free")?.asBoolean == true }
                .sortedByDescending { it.get("rating_imdb").asDouble }.map { it.get("title").asString }
        }
        // List equality, so both the titles and their order must match.
        StandIn.waitUntil { titles(grid(cinema)) == expected }

        // the dialog opens on the filters in force; a genre the free movies lack leaves the grid empty
        val again = openFilter(cinema)
        assertTrue(again.requireDialog().requireViewById<android.widget.Switch>(R.id.is_free).isChecked)
        choose(again, R.id.genres, "Комедия")
        apply(again)
        // Waits for an empty adapter, then runs 300 ms more so no card views are left when the
        // view check runs.
        StandIn.waitUntil { titles(grid(cinema)).isEmpty() }
        StandIn.runFor(300)
        assertTrue(StandIn.views(grid(cinema).requireView(), ImageCardView::class.java).isEmpty())

        // the menu's "Сбросить" drops the filters: the whole category again
        cinema.requireView().requireViewById<android.view.View>(R.id.filter).performClick()
        // Item 1 of the menu is the reset entry.
        shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        StandIn.waitUntil { titles(grid(cinema)).toSet() == titlesOf(1).toSet() }
    }

    @Test
    fun choosingAMovieOpensItsDetails() {
        val cinema = cinema()
        StandIn.waitUntil { StandIn.views(grid(cinema).requireView(), ImageCardView::class.java).isNotEmpty() }
        // Clicks the first card found; its movie must be the one behind the first adapter title.
        StandIn.views(grid(cinema).requireView(), ImageCardView::class.java).first().performClick()
        val details = shadowOf(cinema.requireActivity()).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, details.component!!.className)
        // The movie travels as a Serializable extra named movie.
        assertEquals(titles(grid(cinema)).first(), (details.getSerializableExtra("movie") as Movie).title)
    }

    @Test
    fun categoryActivityShowsTheGridOfItsCategoryWithTheGivenFilters() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java)
            .putExtra("category", Category().apply { id = "3"; name = "Мультфильмы" })
            .putExtra("params", hashMapOf("is_3d" to "1"))
        val activity = Robolectric.buildActivity(CategoryActivity::class.java, intent).setup().get()
        // The grid is placed straight into android.R.id.content.
        val grid = activity.supportFragmentManager.findFragmentById(android.R.id.content) as CategoryMoviesFragment
        StandIn.waitUntil { titles(grid).none { it == null } }
        // Compared as ordered lists, so the grid must keep the data's order for these movies.
        assertEquals(titlesOf(3) { it.get("is_3d")?.asBoolean == true }, titles(grid))
    }
}
