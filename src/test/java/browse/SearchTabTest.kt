/*
 * Robolectric tests of searching from the home screen's search tab and from SearchActivity.
 * searchTab builds HomeActivity, clicks the tab labelled search and waits for the resumed
 * SearchFragment. type sets a query and polls until the result rows pass a given check. rows turns
 * the fragment's results adapter into a map from row header to item labels, and matching computes
 * the expected labels from the server state, so the assertions follow the data. Recent searches
 * are kept in the default Realm as SearchedMovie objects, which two tests read directly.
 */
package browse

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import io.realm.Realm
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
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.home.HomeActivity
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.section.person.PersonActivity
import uz.allplay.apptv.section.search.SearchActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Person
import uz.allplay.base.api.model.SearchedMovie

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SearchTabTest {
    @Before
    fun pointAtServer() {
        // The leanback feature is declared before any activity starts. The preferences are cleared
        // so values stored by an earlier test do not carry over.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.software.leanback", true)
        AppContainer.sharedPreferences.edit().clear().commit()
        StandIn.pointAppAtServer()
    }

    /** HomeActivity started, then its search tab chosen. */
    private fun searchTab(): SearchFragment {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val tabs = activity.requireViewById<LinearLayout>(R.id.tabs)
        // The tab buttons are added after start, so the test waits for them before looking up the
        // search button by its text.
        StandIn.waitUntil { tabs.childCount > 0 }
        (0 until tabs.childCount).map { tabs.getChildAt(it) as Button }.first { it.text == activity.getString(R.string.search) }.performClick()
        StandIn.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is SearchFragment }
        val search = activity.supportFragmentManager.findFragmentById(R.id.container) as SearchFragment
        StandIn.waitUntil { search.isResumed }
        return search
    }

    /** The result rows: header → the items' titles or names. */
    private fun rows(search: SearchSupportFragment): Map<String, List<String?>> {
        // The fragment is cast to SearchResultProvider to reach its results adapter. Every row
        // must be a ListRow, or the cast fails.
        val rows = (search as SearchSupportFragment.SearchResultProvider).resultsAdapter
        // associate keeps only the last row when two rows share a header.
        return (0 until rows.size()).associate { i ->
            val row = rows.get(i) as ListRow
            row.headerItem.name to (0 until row.adapter.size()).map {
                when (val item = row.adapter.get(it)) {
                    is Movie -> item.title; is Person -> item.name; is SearchedMovie -> item.title; else -> item.toString()
                }
            }
        }
    }

    private fun type(search: SearchSupportFragment, query: String, until: (Map<String, List<String?>>) -> Boolean) {
        // Passing false sets the query text without submitting it. The results come from the
        // fragment's own handling of the change.
        search.setSearchQuery(query, false)
        StandIn.waitUntil { until(rows(search)) }
    }

    /** Clicks the shown card of [text] (a movie card's title shows only while it is selected). */
    private fun click(search: SearchSupportFragment, text: String) {
        val find = {
            StandIn.views(search.requireView(), ImageCardView::class.java).firstOrNull { it.titleText == text }
                ?: StandIn.views(search.requireView(), TextView::class.java).firstOrNull { it.text == text }
        }
        StandIn.waitUntil { find() != null }
        var card: View = find()!!
        // The found view may be a child of the clickable card, so the loop climbs parents until
        // one has a click listener.
        while (!card.hasOnClickListeners()) card = card.parent as View
        card.performClick()
    }

    /** The data's titles of [table] (the first of [fields]) that hold [query], as the stand-in's search reads them. */
    private fun matching(table: String, query: String, vararg fields: String) = synchronized(StandIn.server.state()) {
        // A record matches when any of the given fields, lowercased, contains the query. The query
        // itself is not lowercased, so every call passes it in lower case. A missing field simply
        // does not match, and the set counts equal titles once.
        StandIn.server.state().getAsJsonArray(table).map { it.asJsonObject }
            .filter { o -> fields.any { o.get(it)?.asString?.lowercase()?.contains(query) == true } }
            .map { it.get(fields[0]).asString }.toSet()
    }

    @Test
    fun aQueryShowsTheMatchingMoviesAndPersons() {
        val search = searchTab()
        val movies = search.getString(R.string.movies_and_serials)
        val persons = search.getString(R.string.persons)
        // The test waits for the movies row, then requires the two headers in the order movies,
        // persons. Contents are compared to the data as sets.
        type(search, "ан") { it.containsKey(movies) }
        assertEquals(listOf(movies, persons), rows(search).keys.toList())
        assertEquals(matching("movies", "ан", "title", "title_orig"), rows(search)[movies]!!.toSet())
        assertEquals(matching("persons", "ан", "name", "localized_name"), rows(search)[persons]!!.toSet())
        // Both rows must be non-empty, so the set checks cannot pass on two empty sets.
        assertTrue(rows(search)[movies]!!.isNotEmpty() && rows(search)[persons]!!.isNotEmpty())
    }

    @Test
    fun aQueryWithNoMatchShowsTheNoResultsRow() {
        val search = searchTab()
        type(search, "qzqz") { it.isNotEmpty() }
        // The no_results header with an empty list must be the only row.
        assertEquals(mapOf(search.getString(R.string.no_results) to emptyList<String>()), rows(search))
    }

    @Test
    fun choosingAMovieOpensItsDetailsAndAPersonOpensTheirPage() {
        val search = searchTab()
        // Waiting for two rows ensures both the movies and persons rows are shown before clicking.
        type(search, "ан") { it.size == 2 }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        click(search, "Анна Белова")
        val person = app.nextStartedActivity
        assertEquals(PersonActivity::class.java.name, person.component!!.className)
        // A person opens PersonActivity with the Person object as a serializable extra, and a
        // movie opens DetailsActivity with the Movie.
        assertEquals("Анна Белова", (person.getSerializableExtra("person") as Person).name)
        click(search, "Тихая гавань")
        val details = app.nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, details.component!!.className)
        assertEquals("Тихая гавань", (details.getSerializableExtra("movie") as Movie).title)
    }

    @Test
    fun aChosenMovieIsKeptAsARecentSearchAndShownAgain() {
        val search = searchTab()
        type(search, "гавань") { it.isNotEmpty() }
        click(search, "Тихая гавань")
        // the search tab opened again shows it in the recent searches row; choosing it opens the details by id
        val again = searchTab()
        val recent = again.getString(R.string.recent_search)
        StandIn.waitUntil { rows(again)[recent] == listOf("Тихая гавань") }
        // Earlier started intents are cleared so nextStartedActivity returns the one from this
        // click. The recent entry opens details by movie_id 1, with no movie object.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        click(again, "Тихая гавань")
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getIntExtra("movie_id", 0))
    }

    @Test
    fun aRecentSearchWhoseMovieFailsToLoadIsRemoved() {
        val search = searchTab()
        type(search, "гавань") { it.isNotEmpty() }
        click(search, "Тихая гавань")
        // The click stored exactly one SearchedMovie, with id 1.
        assertEquals(listOf(1), Realm.getDefaultInstance().where(SearchedMovie::class.java).findAll().map { it.id })
        // the movie has left the catalogue: its details fail to load (the data is put back after)
        val movies = StandIn.server.state().getAsJsonArray("movies")
        // The removed element is kept in gone so the finally block can add it back for later
        // tests.
        val gone = synchronized(StandIn.server.state()) { movies.remove(movies.indexOfFirst { it.asJsonObject.get("id").asInt == 1 }) }
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), DetailsActivity::class.java).putExtra("movie_id", 1)
            val details = Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().get()
            // Details that fail to load finish the activity, and the stored SearchedMovie is
            // deleted with it.
            StandIn.waitUntil { details.isFinishing }
            assertNull(Realm.getDefaultInstance().where(SearchedMovie::class.java).findAll().firstOrNull())
        } finally {
            synchronized(StandIn.server.state()) { movies.add(gone) }
        }
    }

    @Test
    fun searchActivityFindsMoviesOnly() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // SearchActivity puts MoviesBrowseFragment in android.R.id.content. It is a
        // SearchSupportFragment, so the same helpers apply.
        val search = activity.supportFragmentManager.findFragmentById(android.R.id.content) as MoviesBrowseFragment
        type(search, "ан") { it.isNotEmpty() }
        // Only the movies header may appear. Both sides are deduplicated in first-seen order and
        // compared as lists, so the row must list the titles in the same order as the movies
        // array.
        assertEquals(mapOf(search.getString(R.string.movies_and_serials) to matching("movies", "ан", "title", "title_orig").toList()),
            rows(search).mapValues { it.value.toSet().toList() })
        // A query with no match must leave no_results as the only header.
        type(search, "qzqz") { it.keys == setOf(search.getString(R.string.no_results)) }
    }
}
