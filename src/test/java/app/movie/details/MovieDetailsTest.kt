/*
 * Robolectric tests drive the movie details screen on a TV-sized landscape configuration and
 * follow each of its actions into the screen it starts, checking the shown views and the JSON
 * state of the server behind StandIn. Before each test, preferences and device info are cleared
 * and the app is pointed at that server. Tests that need a user call signIn, which reuses one
 * token per email for the whole JVM. Navigation always runs click, then started (which takes the
 * intent from the shadow), then start (which builds that activity). Data arrives asynchronously,
 * so every check waits through waitOn or StandIn.waitUntil.
 */
package app.movie.details

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.afisha.AfishaActivity
import uz.allplay.apptv.section.comments.CommentsActivity
import uz.allplay.apptv.section.comments.SendCommentActivity
import uz.allplay.apptv.section.description.DescriptionActivity
import uz.allplay.apptv.section.home.HomeActivity
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.section.movie.FilesActivity
import uz.allplay.apptv.section.movie.PlaybackActivity
import uz.allplay.apptv.section.movie.TrailersActivity
import uz.allplay.apptv.section.person.PersonActivity
import uz.allplay.apptv.section.watchlist.AddWatchlistActivity
import uz.allplay.apptv.section.watchlist.WatchlistActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.File
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Person
import uz.allplay.base.api.model.Trailer

/** The details screen of a movie and every screen its actions lead to, on the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MovieDetailsTest {
    /**
     * Read on every access from Robolectric's current application, so each test sees the
     * application set up for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtServer() {
        // Declares the leanback feature on the shadow package manager, so code that checks for a
        // TV device finds one.
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        // commit() writes synchronously, so the cleared preferences are in place before any
        // activity reads them.
        AppContainer.sharedPreferences.edit().clear().commit()
        // Drops a token left by an earlier test, so each test starts signed out unless it calls
        // signIn.
        AppContainer.deviceInfo.clear()
        StandIn.pointAppAtServer()
    }

    /** Signs in once per user and JVM (each sign-in takes one of the user's device places). */
    private fun signIn(email: String = "user@example.com", password: String = "secret123") {
        // getOrPut posts a login only the first time an email is used and caches the token. Later
        // calls install the cached token again, which the per-test clear above had removed. The !!
        // throws if the login answer carries no data.
        AppContainer.deviceInfo.update(tokens.getOrPut(email) { AppContainer.apiService.postLogin(email, password).blockingGet().data!! })
    }

    /**
     * Kept in the companion object because JUnit creates a new test instance for each test, and
     * the cache must outlive them.
     */
    companion object {
        /**
         * Keys are emails. Values are the login answers that deviceInfo.update installs.
         */
        private val tokens = HashMap<String, uz.allplay.base.api.response.ApiTokenResponse>()
    }

    /**
     * Copies the intent and retargets it at type, so an intent captured from another activity can
     * be replayed. setup() runs the activity through its lifecycle up to visible.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, Intent(intent).setClass(app, type)).setup().get()

    /** DetailsActivity as startWithMovieId opens it, once the actions are loaded. */
    private fun details(movieId: Int, ready: String? = null): DetailsActivity {
        // Passes only the id, so the activity has to load the movie itself.
        val activity = start(DetailsActivity::class.java, Intent().putExtra("movie_id", movieId))
        // Done when there is at least one button, none of them still shows the loading label, and,
        // if ready is given, that label is shown. The rent tests pass the rent_movie label with
        // 15000 or 12000, because that action can appear after the others.
        waitOn(activity) { buttons(activity).isNotEmpty() && app.getString(R.string.loading) !in buttons(activity) && (ready == null || ready in buttons(activity)) }
        return activity
    }

    /**
     * The fragment in the content container. The !! fails the test if the activity shows none.
     */
    private fun fragment(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentById(android.R.id.content)!!

    /**
     * Button texts in the order StandIn.views returns them. Tests treat the first one as the
     * leading action.
     */
    private fun buttons(activity: Activity) = StandIn.views(activity.window.decorView, Button::class.java).map { it.text.toString() }

    /**
     * Clicks the first button whose text equals label exactly. first() throws
     * NoSuchElementException if none does.
     */
    private fun press(activity: Activity, label: String) =
        StandIn.views(activity.window.decorView, Button::class.java).first { it.text.toString() == label }.performClick()

    private fun pressAction(activity: Activity, label: Int) = press(activity, app.getString(label))

    /** The activity the last click started. */
    private fun started(from: Activity, type: Class<*>): Intent {
        // nextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the next start. The files test relies on this when it calls started twice. A null here
        // fails at component!!.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return intent
    }

    /** The rows under the details overview, by header. */
    private fun rows(activity: FragmentActivity) = (fragment(activity) as MovieDetailsFragment).adapter.let { a ->
        (0 until a.size()).mapNotNull { a.get(it) as? ListRow }.associateBy { it.headerItem.name }
    }

    /**
     * The row's items as a read-only list. The !! fails if the header asked for has no row.
     */
    private fun items(row: ListRow?) = (row!!.adapter as ArrayObjectAdapter).unmodifiableList<Any>()

    /** Clicks the view under [root] showing [text] (a card, a guided action). */
    private fun clickText(root: View, text: String) {
        // Starts at the first TextView showing text, then climbs parents to the first view with a
        // click listener. The label of a card or guided action usually has no listener of its own.
        // v!! fails if no ancestor up to the root has one.
        var v: View? = StandIn.views(root, TextView::class.java).first { it.text.toString() == text }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        // Runs the work the click posted to the main looper before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Turns the IllegalStateException thrown by StandIn.waitUntil into an AssertionError. The
     * message lists the texts on screen and the latest toast.
     */
    private fun waitOn(activity: Activity, done: () -> Boolean) = try { StandIn.waitUntil(done = done) } catch (e: IllegalStateException) {
        throw AssertionError("timed out; shown: " + StandIn.texts(activity.window.decorView) + "; toast: " + ShadowToast.getTextOfLatestToast(), e)
    }

    /**
     * Locks the state object for the whole block, the same lock every other state read in these
     * tests takes, so an edit is never seen half done.
     */
    private fun state(block: (JsonObject) -> Unit) = synchronized(StandIn.server.state()) { block(StandIn.server.state()) }

    /**
     * Same lock as state, but returns the block's result, for example a count or a value read from
     * the server state.
     */
    private fun <T> fromState(block: (JsonObject) -> T): T = synchronized(StandIn.server.state()) { block(StandIn.server.state()) }

    /**
     * Native graphics give bitmaps real pixels. The poster and the colour of its background,
     * checked at the end of this test, depend on that.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun aMovieCardOnHomeOpensItsDetailsRowRatingsActionsCreatorsAndRelatedMovies() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A lambda, so that every call searches again; the home rows may rebind their cards while
        // loading.
        val card = { StandIn.views(home.window.decorView, ImageCardView::class.java).firstOrNull { it.titleText == "Тихая гавань" } }
        waitOn(home) { card() != null }
        card()!!.performClick()
        val intent = started(home, DetailsActivity::class.java)
        val movie = intent.getSerializableExtra("movie") as Movie
        val activity = start(DetailsActivity::class.java, intent)
        // Waits until the related-movies row exists and there are at least five rows, so every row
        // checked below has loaded.
        StandIn.waitUntil { rows(activity).containsKey(app.getString(R.string.related_movies)) && rows(activity).size >= 5 }
        val texts = StandIn.texts(activity.window.decorView)
        assertTrue(texts.contains(movie.title))
        assertTrue(texts.contains(movie.localizedDescription))
        // Integer division drops the rest. With ratingImdb 7.84 and ratingCountImdb 23400, for
        // example, the text is "7.8 (23К)".
        assertTrue(texts.contains(app.getString(R.string.imdb, "%.1f".format(movie.ratingImdb) + " (${movie.ratingCountImdb!! / 1000}К)")))
        assertTrue(texts.any { it.startsWith("${movie.ratingKp}") })
        // signed out: play, and the actions the movie's data allows
        val overview = (fragment(activity) as MovieDetailsFragment).adapter.get(0) as DetailsOverviewRow
        // The labels of the overview row's actions, in adapter order. The play action must come
        // first.
        val actions = (0 until overview.actionsAdapter.size()).map { (overview.actionsAdapter.get(it) as androidx.leanback.widget.Action).label1.toString() }
        assertEquals(app.getString(R.string.play_video), actions.first())
        assertTrue(actions.containsAll(listOf(app.getString(R.string.all_files), app.getString(R.string.add_to_list), app.getString(R.string.comments), app.getString(R.string.rate))))
        // The trailers action is shown exactly when the movie has at least one trailer.
        assertEquals(movie.trailersCount > 0, actions.contains(app.getString(R.string.trailers)))
        // creators and related movies
        val rows = rows(activity)
        assertEquals(movie.actors!!.map { it.id }, items(rows[app.getString(R.string.actors)]).map { (it as Person).id })
        // Every related item must be a Movie other than the one shown.
        assertTrue(items(rows[app.getString(R.string.related_movies)]).all { it is Movie && it.id != movie.id })
        // the poster, and the row's background in the poster's colours
        StandIn.waitUntil { overview.imageDrawable is android.graphics.drawable.BitmapDrawable }
        val frame = activity.requireViewById<View>(androidx.leanback.R.id.details_frame)
        StandIn.waitUntil { ((frame.background as? android.graphics.drawable.ColorDrawable)?.color ?: 0) != 0 }
    }

    @Test
    fun playContinuesTheLastEpisodeAtItsPosition() {
        signIn()
        // For the default user, movie 8 has saved progress, so the leading button is the continue
        // label with season 1 and episode 1.
        val activity = details(8)
        val label = app.getString(R.string.cont) + " " + app.getString(R.string.season_serie, 1, 1)
        assertEquals(label, buttons(activity).first())
        press(activity, label)
        val play = started(activity, PlaybackActivity::class.java)
        assertEquals(8, (play.getSerializableExtra("movie") as Movie).id)
        assertEquals(801, (play.getSerializableExtra("file") as File).id)
        // The saved position of file 801 is passed on as start_from. The files test reads the same
        // 1250 from the file.
        assertEquals(1250, play.getIntExtra("start_from", -1))
        assertEquals("1", (play.getSerializableExtra("page") as app.state.RowPagination).id)
    }

    @Test
    fun signedOutPlayAsksToSignIn() {
        // No signIn here, so the play action shows the not-signed-in toast and opens login instead
        // of the player.
        val activity = details(4)
        pressAction(activity, R.string.play_video)
        assertEquals(app.getString(R.string.you_are_not_logged_in), ShadowToast.getTextOfLatestToast())
        started(activity, uz.allplay.apptv.section.auth.LoginActivity::class.java)
    }

    @Test
    fun readMoreShowsTheFullDescription() {
        // Movie 1's full description is shown on its own screen.
        val activity = details(1)
        pressAction(activity, R.string.read_more)
        val description = start(DescriptionActivity::class.java, started(activity, DescriptionActivity::class.java))
        assertTrue(StandIn.texts(description.window.decorView).contains("Рыбак из маленького порта находит в сетях письмо, которое меняет жизнь всей деревни."))
    }

    @Test
    fun aCreatorCardOpensThePersonWithTheirMoviesPerRole() {
        val activity = details(1)
        StandIn.waitUntil { rows(activity).containsKey(app.getString(R.string.actors)) }
        val rowsFragment = (fragment(activity) as MovieDetailsFragment).rowsSupportFragment
        // Selects the actors row by its index in the adapter, so its cards are bound and their
        // texts can be found.
        rowsFragment.setSelectedPosition(((fragment(activity) as MovieDetailsFragment).adapter as ArrayObjectAdapter).indexOf(rows(activity)[app.getString(R.string.actors)]), false)
        StandIn.waitUntil { StandIn.texts(activity.window.decorView).contains("Азиз Каримов") }
        clickText(activity.window.decorView, "Азиз Каримов")
        val person = start(PersonActivity::class.java, started(activity, PersonActivity::class.java))
        StandIn.waitUntil { StandIn.texts(person.window.decorView).contains("Тихая гавань") }
        val fragment = fragment(person) as androidx.leanback.app.BrowseSupportFragment
        val rows = (0 until fragment.adapter.size()).map { fragment.adapter.get(it) as ListRow }
        // as actor in movies 1, 5, 7, 8; as nothing else
        assertEquals(listOf(app.getString(R.string.actor_in, 4)), rows.map { it.headerItem.name })
        StandIn.waitUntil { items(rows[0]).size == 4 }
        assertEquals(setOf(1, 5, 7, 8), items(rows[0]).map { (it as Movie).id }.toSet())
    }

    @Test
    fun commentsListAndAPostedCommentJoinsTheList() {
        signIn()
        val activity = details(2)
        pressAction(activity, R.string.comments)
        val comments = start(CommentsActivity::class.java, started(activity, CommentsActivity::class.java))
        StandIn.waitUntil { StandIn.texts(comments.window.decorView).contains("Напряжённо до последней минуты.") }
        // Opens the send screen. Clicking the comment action opens its editor. IME_ACTION_NEXT
        // commits the text. The ready action then sends it.
        clickText(comments.window.decorView, app.getString(R.string.leave_comment))
        val send = start(SendCommentActivity::class.java, started(comments, SendCommentActivity::class.java))
        clickText(send.window.decorView, app.getString(R.string.your_comment))
        val input = StandIn.views(send.window.decorView, EditText::class.java).first()
        input.setText("Пилот — лучший персонаж.")
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        clickText(send.window.decorView, app.getString(R.string.ready))
        // The send screen finishes once the post is done. Then the server must hold the comment
        // for movie 2, and the list must show it.
        StandIn.waitUntil { send.isFinishing }
        assertTrue(fromState { s -> s.getAsJsonArray("comments").any { it.asJsonObject["message"].asString == "Пилот — лучший персонаж." && it.asJsonObject["movie_id"].asInt == 2 } })
        StandIn.waitUntil { StandIn.texts(comments.window.decorView).contains("Пилот — лучший персонаж.") }
    }

    @Test
    fun commentsLoadTheNextPageWhenTheLastIsSelected() {
        // Adds 25 comments for movie 6, with ids 1001 to 1025 and times 10:01 to 10:25; %02d pads
        // k, so 5 becomes 05.
        state { s -> for (k in 1..25) s.getAsJsonArray("comments").add(JsonObject().apply {
            addProperty("id", 1000 + k); addProperty("movie_id", 6); addProperty("user_id", 2); addProperty("message", "Отзыв $k")
            addProperty("rating", 0); addProperty("created_at", "2024-01-01 10:%02d:00".format(k))
        }) }
        // The movie is loaded through the API and passed in whole, because CommentsActivity takes
        // a Movie extra.
        val movie = AppContainer.apiService.getMovie(6).blockingGet().data!!
        val comments = start(CommentsActivity::class.java, Intent().putExtra("movie", movie))
        val fragment = fragment(comments) as androidx.leanback.app.BrowseSupportFragment
        // Waits for two rows; the comments are in the second one.
        StandIn.waitUntil { fragment.adapter.size() == 2 }
        val row = fragment.adapter.get(1) as ListRow
        // The first page holds 20 comments.
        assertEquals(20, items(row).size)
        // Selects index 19, the last item loaded, which must trigger loading the next page. 25
        // items means the remaining five arrived.
        fragment.rowsSupportFragment!!.setSelectedPosition(1, false, androidx.leanback.widget.ListRowPresenter.SelectItemViewHolderTask(19))
        StandIn.waitUntil { items(row).size == 25 }
    }

    @Test
    fun rateStoresTheMarkAndTheShownRatingUpdates() {
        signIn()
        val activity = details(4)
        pressAction(activity, R.string.rate)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The rating dialog is found by its tag in the activity's fragment manager, after the
        // looper has run the transaction.
        val dialog = activity.supportFragmentManager.findFragmentByTag("add_rating_dialog") as DialogFragment
        val view = dialog.requireView()
        view.findViewById<android.widget.RatingBar>(R.id.rating_bar)!!.rating = 6f
        view.findViewById<Button>(R.id.rate)!!.performClick()
        // Waits until the dialog is gone or on its way out, so the rating has been sent.
        StandIn.waitUntil { dialog.isRemoving || !dialog.isAdded }
        // The server keeps a mark of 6 for user 1, the default sign-in, and movie 4.
        assertEquals(6, fromState { s -> s.getAsJsonArray("ratings").map { it.asJsonObject }.first { it["movie_id"].asInt == 4 && it["user_id"].asInt == 1 }["mark"].asInt })
        // With this single mark of 6, the shown rating becomes the average with the count, "6.0
        // (1)".
        StandIn.waitUntil { StandIn.texts(activity.window.decorView).contains("6.0 (1)") }
    }

    /**
     * The ids of the movies in one watchlist, read from its _movies array in the server state.
     */
    private fun watchlistMovies(id: Int) = fromState { s ->
        s.getAsJsonArray("watchlists").map { it.asJsonObject }.first { it["id"].asInt == id }.getAsJsonArray("_movies").map { it.asJsonObject["movie_id"].asInt }
    }

    @Test
    fun addToListChoosesOneOfTheUsersLists() {
        signIn()
        val activity = details(3)
        pressAction(activity, R.string.add_to_list)
        // The add screen lists the user's lists and a new-list action.
        val add = start(AddWatchlistActivity::class.java, started(activity, AddWatchlistActivity::class.java))
        StandIn.waitUntil { StandIn.texts(add.window.decorView).contains("Любимое") }
        assertTrue(StandIn.texts(add.window.decorView).containsAll(listOf(app.getString(R.string.new_list), "Посмотреть позже")))
        // Choosing an existing list adds the movie, finishes the screen and shows a toast. List 2
        // then contains movie 3.
        clickText(add.window.decorView, "Любимое")
        StandIn.waitUntil { add.isFinishing }
        assertEquals(app.getString(R.string.movie_added_to_watchlist), ShadowToast.getTextOfLatestToast())
        assertTrue(watchlistMovies(2).contains(3))
    }

    @Test
    fun addToListCanCreateANewListWithTheMovie() {
        signIn()
        val activity = details(6)
        pressAction(activity, R.string.add_to_list)
        val add = start(AddWatchlistActivity::class.java, started(activity, AddWatchlistActivity::class.java))
        StandIn.waitUntil { StandIn.texts(add.window.decorView).contains("Любимое") }
        // The new-list action opens a title editor, and IME_ACTION_NEXT submits the title.
        clickText(add.window.decorView, app.getString(R.string.new_list))
        val input = StandIn.views(add.window.decorView, EditText::class.java).first()
        input.setText("Зимние вечера")
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        waitOn(add) { add.isFinishing }
        // The new list is found by its title. It belongs to user 1 and holds only movie 6, and
        // list 1 stays without it.
        val created = fromState { s -> s.getAsJsonArray("watchlists").map { it.asJsonObject }.first { it["title"].asString == "Зимние вечера" } }
        assertEquals(1, created["user_id"].asInt)
        assertEquals(listOf(6), watchlistMovies(created["id"].asInt))
        assertFalse(watchlistMovies(1).contains(6))
    }

    @Test
    fun aWatchlistListsItsMoviesAndTheDetailsRemoveTheMovieFromIt() {
        signIn()
        // Loads watchlist 1 synchronously with execute(). The !! fails on an empty body.
        val watchlist = AppContainer.apiService.getWatchlist(1).execute().body()!!.data!!
        val list = start(WatchlistActivity::class.java, Intent().putExtra("watchlist", watchlist))
        StandIn.waitUntil { StandIn.texts(list.window.decorView).containsAll(listOf("Последний рейс", "Песочные часы")) }
        clickText(list.window.decorView, "Последний рейс")
        val activity = start(DetailsActivity::class.java, started(list, DetailsActivity::class.java))
        // Movie 2 is in list 1, so its details offer remove. After removing, the button turns into
        // add_to_list and the server list no longer holds it.
        StandIn.waitUntil { app.getString(R.string.remove_from_list) in buttons(activity) }
        pressAction(activity, R.string.remove_from_list)
        waitOn(activity) { app.getString(R.string.add_to_list) in buttons(activity) }
        assertFalse(watchlistMovies(1).contains(2))
    }

    @Test
    fun trailersListTheMoviesTrailersAndOneOpensThePlayer() {
        signIn()
        val activity = details(1)
        pressAction(activity, R.string.trailers)
        val trailers = start(TrailersActivity::class.java, started(activity, TrailersActivity::class.java))
        // The first trailer card is labelled with trailer_num 1. Clicking it starts the player
        // with trailer 1 of movie 1.
        StandIn.waitUntil { StandIn.texts(trailers.window.decorView).contains(app.getString(R.string.trailer_num, 1)) }
        clickText(trailers.window.decorView, app.getString(R.string.trailer_num, 1))
        val play = started(trailers, PlaybackActivity::class.java)
        assertEquals(1, (play.getSerializableExtra("trailer") as Trailer).id)
        assertEquals(1, (play.getSerializableExtra("movie") as Movie).id)
    }

    @Test
    fun filesShowARowPerSeasonAndTheResumeChoiceContinuesOrMarksWatched() {
        signIn()
        val activity = details(8)
        pressAction(activity, R.string.all_files)
        val files = start(FilesActivity::class.java, started(activity, FilesActivity::class.java))
        val fragment = fragment(files) as androidx.leanback.app.BrowseSupportFragment
        // Waits for one row per season, each with three episodes.
        StandIn.waitUntil { fragment.adapter.size() == 2 && (0..1).all { items(fragment.adapter.get(it) as ListRow).size == 3 } }
        assertEquals(listOf("Сезон 1", "Сезон 2"), (0..1).map { (fragment.adapter.get(it) as ListRow).headerItem.name })
        val season1 = items(fragment.adapter.get(0) as ListRow).map { it as File }
        assertEquals(1250, season1[0].position)

        // Long-clicks the episode's card, climbing from its title to the ImageCardView, then acts
        // in the ResumeChoiceFragment. single() fails if there is no such fragment or more than
        // one.
        fun choose(episode: String, action: Int) {
            StandIn.waitUntil { StandIn.texts(files.window.decorView).contains(episode) }
            var card: View = StandIn.views(files.window.decorView, TextView::class.java).first { it.text.toString() == episode }
            while (card !is ImageCardView) card = card.parent as View
            card.performLongClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val choice = files.supportFragmentManager.fragments.filterIsInstance<ResumeChoiceFragment>().single()
            clickText(choice.requireView(), app.getString(action))
        }
        // continue from the saved position
        choose("Шторм", R.string.proceed_watching)
        val play = started(files, PlaybackActivity::class.java)
        assertEquals(801, (play.getSerializableExtra("file") as File).id)
        assertEquals(1250, play.getIntExtra("start_from", -1))
        // The player also gets the three files of the season, so it can play on.
        assertEquals(3, (play.getSerializableExtra("files") as ArrayList<*>).size)
        // or start over
        choose("Шторм", R.string.start_new)
        // Starting over passes a start_from of 0.
        assertEquals(0, started(files, PlaybackActivity::class.java).getIntExtra("start_from", -1))
        // mark watched, then unwatched
        choose("Маяк", R.string.already_watched)
        // already_watched stores an ended progress entry for file 802; cancel_watched removes that
        // entry.
        StandIn.waitUntil { fromState { s -> s.getAsJsonArray("progress").any { it.asJsonObject["file_id"].asInt == 802 && it.asJsonObject["is_ended"].asBoolean } } }
        choose("Маяк", R.string.cancel_watched)
        StandIn.waitUntil { fromState { s -> s.getAsJsonArray("progress").none { it.asJsonObject["file_id"].asInt == 802 } } }
    }

    @Test
    fun inCinemaShowsTheSessionsPerHall() {
        val activity = details(5)
        // Movie 5 offers in_cinema, which opens the listings with the movie as an extra.
        pressAction(activity, R.string.in_cinema)
        val intent = started(activity, AfishaActivity::class.java)
        assertEquals(5, (intent.getSerializableExtra("movie") as Movie).id)
        val afisha = start(AfishaActivity::class.java, intent)
        val fragment = fragment(afisha) as androidx.leanback.app.BrowseSupportFragment
        // One row per hall, in the order shown, each headed by cinema and hall.
        StandIn.waitUntil { fragment.adapter.size() == 3 }
        val rows = (0 until 3).map { fragment.adapter.get(it) as ListRow }
        assertEquals(
            listOf("Кинотеатр «Навои», Зал 1", "Кинотеатр «Звезда», Большой зал", "Кинотеатр «Навои», VIP зал"),
            rows.map { it.headerItem.name })
        assertEquals(2, items(rows[0]).size)
        // Only sessions later than now are shown, two of them in the first hall.
        assertTrue(items(rows[0]).all { it is java.util.Date && it.after(java.util.Date()) })
    }

    /**
     * The balance field of one user in the server state.
     */
    private fun balance(userId: Int) = fromState { s -> s.getAsJsonArray("users").map { it.asJsonObject }.first { it["id"].asInt == userId }["balance"].asInt }

    /**
     * How many rents the server holds for this user and movie.
     */
    private fun rents(userId: Int, movieId: Int) = fromState { s -> s.getAsJsonArray("rents").count { it.asJsonObject["user_id"].asInt == userId && it.asJsonObject["movie_id"].asInt == movieId } }

    @Test
    fun rentShowsBalanceAndPriceAndPayingFromTheBalanceRentsTheMovie() {
        signIn()
        // Waits for the rent action priced at 15000.
        val activity = details(3, app.getString(R.string.rent_movie, 15000))
        press(activity, app.getString(R.string.rent_movie, 15000))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("movie_rent_dialog") as DialogFragment
        val root = dialog.requireView()
        // Waits for the balance text, which contains "100", before paying.
        StandIn.waitUntil { StandIn.texts(root).any { it.contains("100") } }
        assertTrue(StandIn.texts(root).contains(app.getString(R.string.price_sum, "15000")))
        root.findViewById<View>(R.id.buy_btn)!!.performClick()
        // Paying from the balance creates exactly one rent and leaves a balance of 85000.
        StandIn.waitUntil { rents(1, 3) == 1 }
        assertEquals(85000, balance(1))
        // the details screen now offers play and tells until when the rent runs
        waitOn(activity) { StandIn.texts(activity.window.decorView).any { it.startsWith(app.getString(R.string.rent_info, "").trim()) } }
        // A rented movie leads with view_online.
        assertEquals(app.getString(R.string.view_online), buttons(activity).first())
    }

    @Test
    fun aRentTheBalanceDoesNotCoverIsRefused() {
        // The second user, whose balance does not cover the price.
        signIn("maria@example.com", "maria2024")
        val activity = details(7, app.getString(R.string.rent_movie, 12000))
        press(activity, app.getString(R.string.rent_movie, 12000))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("movie_rent_dialog") as DialogFragment
        val root = dialog.requireView()
        // 12000 due, 5000 on the balance: 7000 left to pay
        StandIn.waitUntil { StandIn.texts(root).any { it.contains("7") && it.startsWith(app.getString(R.string.price_sum, "").trim()) } }
        // When the balance falls short, the card payment part of the dialog is shown.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.cards_view_holder)!!.visibility)
        root.findViewById<View>(R.id.buy_btn)!!.performClick()
        // The server refuses with insufficient funds. Balance and rents stay the same and the
        // dialog stays open.
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("Insufficient funds") == true }
        assertEquals(0, rents(2, 7))
        assertEquals(5000, balance(2))
        assertTrue(dialog.isAdded)
    }
}
