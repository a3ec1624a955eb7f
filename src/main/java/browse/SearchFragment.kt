package browse

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.e_2
import androidx.leanback.app.n_2
import androidx.leanback.app.o_2
import androidx.leanback.app.p_2
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.SearchBar
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.SpeechOrbView
import androidx.leanback.widget.a1_2
import androidx.leanback.widget.d_2
import androidx.leanback.widget.m0_2
import androidx.leanback.widget.o0_2
import androidx.leanback.widget.q1_2
import androidx.leanback.widget.v1_2
import androidx.leanback.widget.w0_2
import androidx.leanback.widget.x0_2
import androidx.leanback.widget.y1_2

import presenters.CardPresenter2
import presenters.PersonCardPresenter
import presenters.TextCardPresenter

import io.reactivex.c_2
import io.realm.Realm
import io.realm.g0_2

import java.util.concurrent.TimeUnit

import kotlin.math.min

import n9.a

import api.client.MetaResponse

import uz.allplay.apptv.BrowseErrorActivity
import uz.allplay.apptv.R
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.section.person.PersonActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.LoadMoreMoviesEvent
import uz.allplay.apptv.util.LoadMorePersonsEvent
import uz.allplay.apptv.util.SearchEvent
import uz.allplay.apptv.util.UpdateBackground
import uz.allplay.base.api.meta.Meta
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Person
import uz.allplay.base.api.model.SearchedMovie

class SearchFragment : p_2(), p_2.i_2 {

    private val rowsAdapter: d_2
    private val moviesAdapter: d_2
    private val recentAdapter: d_2
    private val personsAdapter: d_2

    private lateinit var moviesListRow: w0_2
    private lateinit var personsListRow: w0_2
    private lateinit var recentSearchedRow: w0_2
    private lateinit var notFoundListRow: w0_2

    private var realm: Realm? = null

    private var searchQuery = ""
    private var hasMoreMovies = false
    private var moviesPage = 1
    private var moviesLoading = false
    private var movieSearchDisposable: s8.b_2? = null

    private var hasMorePersons = false
    private var personsPage = 1
    private var personsLoading = false
    private var personSearchDisposable: s8.b_2? = null

    private val recognizerLazy = lazy { n_2() }
    private var profileId: Int? = null

    private val compositeDisposable = s8.a_2()

    init {
        val listRowPresenter = x0_2()
        listRowPresenter.b0(false)
        rowsAdapter = d_2(listRowPresenter)
        personsAdapter = d_2(PersonCardPresenter())
        moviesAdapter = d_2(CardPresenter2())
        recentAdapter = d_2(CardPresenter2())
    }

    private fun loadNextPersonsPage(event: LoadMorePersonsEvent) {
        searchPersons(searchQuery, personsPage + 1)
            .g()
    }

    private fun onItemSelected(
        itemViewHolder: q1_2.a_2,
        item: Any?,
        rowViewHolder: y1_2.b_2,
        row: v1_2
    ) {
        when (item) {
            is Movie -> {
                item.poster?.url_340x450?.let {
                    EventBus.post(UpdateBackground(this, it))
                }

                // Selecting any of the last three cards (index at least p() - 2) posts the event
                // on every such selection; shouldLoadMoreMovies drops repeats while a page is
                // loading or when no more pages exist.
                if (moviesAdapter.w(item) >= (moviesAdapter.p() - 2)) {
                    EventBus.post(LoadMoreMoviesEvent())
                }
            }
            is SearchedMovie -> {
                item.image?.let {
                    EventBus.post(UpdateBackground(this, it))
                }
            }
            is Person -> {
                item.poster?.url_200x300?.let {
                    EventBus.post(UpdateBackground(this, it))
                }
                // Same near-end rule as for movies, checked against the persons adapter so each
                // list pages on its own.
                if (personsAdapter.w(item) >= (personsAdapter.p() - 2)) {
                    EventBus.post(LoadMorePersonsEvent())
                }
            }
        }
    }

    private fun onSearchBarFocusChange(bar: SearchBar, view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            bar.requestFocus()
        }
    }

    private fun onSearchFocusSearch(
        bar: SearchBar,
        resultsFragment: o_2?,
        view: View,
        i: Int
    ): View? {
        // Down from outside the bar goes to the badge, down from inside goes to the results view,
        // and up from outside goes to the speech orb. Null leaves every other move to the default
        // focus search.
        if (!bar.hasFocus() && i == View.FOCUS_DOWN) {
            return bar.findViewById(R.id.lb_search_bar_badge);
        } else if (bar.hasFocus() && i == View.FOCUS_DOWN) {
            return resultsFragment?.q0()
        } else if (!bar.hasFocus() && i == View.FOCUS_UP) {
            return bar.findViewById(R.id.lb_search_bar_speech_orb);
        }
        return null
    }

    private fun search(s: String, i: Int) {
        // Queries shorter than two characters never reach the API; the recent-searches row is
        // shown instead.
        if (s.length < 2) {
            rowsAdapter.v()
            rowsAdapter.t(recentSearchedRow)
        } else {
            rowsAdapter.v()
            // Movies and persons are requested together, and the rows are rebuilt only after both
            // completables finish.
            io.reactivex.b_2.e(
                searchMovies(s, i),
                searchPersons(s, i)
            )
                .f(r8.b_2.c())
                .i({
                    updateRows(i)
                }, {
                    onError(it)
                })
                .a(compositeDisposable)
        }
    }

    private fun updateRows(i: Int) {
        // The not-found row appears only when both lists are empty. List rows are added only for
        // page 1, so later pages append cards without adding a second row.
        if (moviesAdapter.p() == 0 && personsAdapter.p() == 0 && i > 0) {
            rowsAdapter.t(notFoundListRow)
        } else {
            if (moviesAdapter.p() > 0 && i == 1) {
                rowsAdapter.t(moviesListRow)
            }
            if (personsAdapter.p() > 0 && i == 1) {
                rowsAdapter.t(personsListRow)
            }
        }
    }

    /**
     * Search failures are only logged; whatever rows were already added stay on screen.
     */
    private fun onError(it: Throwable) {
        it.printStackTrace()
    }

    private fun searchMovies(s: String, page: Int): io.reactivex.b_2 {
        return io.reactivex.b_2.d {
            subscribeMovieSearch(page, s, it)
        }
    }

    private fun subscribeMovieSearch(page: Int, s: String, it: c_2) {
        // The page-1 call on the adapter runs before the length check, so it also happens for a
        // query that returns early.
        if (page == 1)
            moviesAdapter.v()

        if (s.length < 2) {
            return
        }

        searchQuery = s
        moviesPage = page
        // Clearing hasMoreMovies and setting moviesLoading here makes shouldLoadMoreMovies reject
        // load-more events until this page answers.
        hasMoreMovies = false
        moviesLoading = true

        getRecognizer().e()

        // Only one movie request is live at a time. A newer query or page disposes the previous
        // one, so its result can't be appended.
        movieSearchDisposable?.dispose()
        movieSearchDisposable = AppContainer.apiService
            .getSearchByMovies(s, page, profileId)
            .g(r8.b_2.c())
            .h({ result ->
                onMoviesResult(it, result)
            }, { e ->
                onMoviesError(it, e)
            })
            .a(compositeDisposable)
    }

    private fun onMoviesResult(it: c_2, result: MetaResponse<ArrayList<Movie>, Meta>) {
        moviesLoading = false
        getRecognizer().b()
        val data = result.data ?: return
        if (data.size > 0) {
            moviesAdapter.u(moviesAdapter.p(), data)
        }
        // A response without pagination meta counts as the last page, which stops further
        // load-more requests.
        hasMoreMovies = result.meta?.pagination?.hasMorePages ?: false
        it.onComplete()
    }

    private fun onMoviesError(it: c_2, e: Throwable) {
        getRecognizer().b()
        moviesLoading = false
        it.onComplete()
    }

    private fun searchPersons(s: String, page: Int): io.reactivex.b_2 {
        return io.reactivex.b_2.d {
            subscribePersonSearch(page, s, it)
        }
    }

    private fun subscribePersonSearch(page: Int, s: String, it: c_2) {
        if (page == 1) {
            personsAdapter.v()
        }
        if (s.length < 2) {
            return
        }

        searchQuery = s
        personsPage = page
        // Same guard as for movies: no further person pages are requested while this one is
        // pending.
        hasMorePersons = false
        personsLoading = true

        getRecognizer().e()

        personSearchDisposable?.dispose()
        personSearchDisposable = AppContainer.apiService
            .getSearchByPersons(s, page)
            .g(r8.b_2.c())
            .h({ result ->
                onPersonsResult(it, result)
            }, { error ->
                onPersonsError(it, error)
            })
            .a(compositeDisposable)
    }

    private fun onPersonsResult(it: c_2, result: MetaResponse<ArrayList<Person>, Meta>) {
        personsLoading = false
        getRecognizer().b()
        val data = result.data ?: return
        if (data.size > 0) {
            personsAdapter.u(personsAdapter.p(), data)
        }
        hasMorePersons = result.meta?.pagination?.hasMorePages ?: false
        it.onComplete()
    }

    private fun onPersonsError(it: c_2, error: Throwable) {
        personsLoading = false
        error.printStackTrace()
        it.onComplete()
    }

    private fun getRecognizer(): n_2 {
        return recognizerLazy.value
    }

    private fun onItemClick(
        activity: e_2,
        itemViewHolder: q1_2.a_2,
        item: Any?,
        rowViewHolder: y1_2.b_2,
        row: v1_2
    ) {
        when (item) {
            is Movie -> {
                // The movie is written to recent searches before the details screen opens. This is
                // skipped once realm is null after V0.
                realm?.i0 {
                    saveRecentSearch(item, it) // save recent search
                }
                val image = (itemViewHolder.a as o0_2).mainImageView
                DetailsActivity.launcher.startWithSharedView(activity, item, image)
            }
            is SearchedMovie -> {
                DetailsActivity.launcher.startWithMovieId(activity, item.id)
            }
            is Person -> {
                PersonActivity.launcher.start(activity, item)
            }
            is String -> {
                val msg = item as String
                // Text cards carrying the error_fragment message open BrowseErrorActivity; any
                // other text is only toasted.
                if (msg.contains(k0(R.string.error_fragment))) {
                    v2(Intent(activity, BrowseErrorActivity::class.java))
                } else {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun saveRecentSearch(
        o: Any?,
        it: Realm
    ) {
        val movie = o as Movie
        val recentSearches = it
            .v0(SearchedMovie::class.java)
            .j()

        // Movies are matched by id, so opening the same movie again adds no second entry.
        val existsSearched = recentSearches.firstOrNull { it.id == movie.id }

        existsSearched ?: run {
            // Six is the same limit that showRecentSearches displays.
            if (recentSearches.size >= 6) {
                recentSearches.f()
            }
            val searchedMovie = SearchedMovie()
            searchedMovie.id = movie.id
            searchedMovie.title = movie.title
            searchedMovie.titleOrig = movie.titleOrig
            searchedMovie.image = movie.poster?.url_340x450
            searchedMovie.categoryId = movie.categoryId

            it.s0(searchedMovie)
        }
    }

    override fun Q0(savedInstanceState: Bundle?) {
        super.Q0(Bundle())
        val activity = B() ?: return
        realm = Realm.m0()

        // -1 marks a missing saved profile. profileId then stays null, and movie searches are sent
        // without one.
        val savedProfile = AppContainer.sharedPreferences.getInt("profile_id", -1)
        if (savedProfile != -1) profileId = savedProfile

        moviesListRow = w0_2(
            m0_2(k0(R.string.movies_and_serials)),
            moviesAdapter
        )

        notFoundListRow = w0_2(
            m0_2(k0(R.string.no_results)),
            d_2(TextCardPresenter())
        )

        recentSearchedRow = w0_2(
            m0_2(k0(R.string.recent_search)),
            recentAdapter
        )

        personsListRow = w0_2(
            m0_2(k0(R.string.persons)),
            personsAdapter
        )

        O2(this)

        L2 { itemViewHolder, item, rowViewHolder, row ->
            onItemSelected(itemViewHolder, item, rowViewHolder, row)
        }

        K2 { itemViewHolder, item, rowViewHolder, row ->
            onItemClick(activity, itemViewHolder, item, rowViewHolder, row)
        }

        if (!SpeechRecognizer.isRecognitionAvailable(W1())) {
            P2 { onSpeechUnavailable() }
        }

        // Repeats of the current query are dropped before the debounce. Only the last text typed
        // within 300 ms starts a search, always at page 1.
        EventBus.observe(SearchEvent::class.java)
            .filter { isNewQuery(it) }
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(r8.b_2.c())
            .subscribe { query ->
                onQueryDebounced(query)
            }
            .a(compositeDisposable)

        EventBus.observe(LoadMoreMoviesEvent::class.java)
            .filter { shouldLoadMoreMovies(it) }
            .observeOn(r8.b_2.c())
            .subscribe {
                loadNextMoviesPage(it)
            }
            .a(compositeDisposable)

        EventBus.observe(LoadMorePersonsEvent::class.java)
            .filter { shouldLoadMorePersons(it) }
            .observeOn(r8.b_2.c())
            .subscribe {
                loadNextPersonsPage(it)
            }
            .a(compositeDisposable)

        // Recent searches are shown only once the Realm results report isLoaded.
        realm?.v0(SearchedMovie::class.java)
            ?.k()
            ?.o()
            ?.d { isRealmLoaded(it) }
            ?.f(r8.b_2.c())
            ?.l { showRecentSearches(it) }
            ?.a(compositeDisposable)

    }

    override fun U0(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.U0(inflater, container, savedInstanceState)
        val recognizer = getRecognizer()
        recognizer.d(view as ViewGroup)
        getRecognizer().a()
        getRecognizer().c(0)

        view.isFocusable = true
        view.isFocusableInTouchMode = true
        return view
    }

    override fun V0() {
        super.V0()

        // compositeDisposable holds the event, search and Realm subscriptions. Realm is closed and
        // nulled after that call, so later realm?. calls do nothing.
        compositeDisposable.d()

        realm?.close()
        realm = null
    }

    /**
     * Text changes and submits both go through SearchEvent, so they share the debounce and the
     * duplicate filter. Submitting the query already searched starts nothing.
     */
    override fun i(newQuery: String): Boolean {
        EventBus.post(SearchEvent(newQuery))

        return true
    }

    override fun l1() {
        super.l1()

        // Microphone permission is requested on every l1 call until it is granted; request code 0
        // is not checked anywhere in this class.
        if (androidx.core.content.a_2.a(W1(), Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            androidx.core.app.b_2.o(
                U1(), arrayOf(Manifest.permission.RECORD_AUDIO),
                0
            )
        }

        val view = q0()

        if (view != null) {
            val bar = view.findViewById<BrowseFrameLayout>(R.id.lb_search_frame)
            val resultsFragment = H().h0(R.id.lb_results_frame) as o_2?
            val bar1 = bar.findViewById<SearchBar>(R.id.lb_search_bar)

            view.setOnFocusChangeListener { view, hasFocus ->
                onSearchBarFocusChange(bar1, view, hasFocus)
            }

            bar.setOnFocusSearchListener { view, i ->
                onSearchFocusSearch(bar1, resultsFragment, view, i)
            }

            M2(
                SearchOrbView.c_2(
                    androidx.core.content.a_2.c(W1(), R.color.selected_accent),
                    androidx.core.content.a_2.c(W1(), R.color.search_opaque)
                )
            )

            bar1?.findViewById<SpeechOrbView>(R.id.lb_search_bar_speech_orb)?.g()
        }

    }

    override fun m(query: String): Boolean {
        EventBus.post(SearchEvent(query))

        return true
    }

    override fun u(): a1_2 {
        return rowsAdapter
    }

    private fun onSpeechUnavailable() {
        // No-op callback.
    }

    companion object {
        fun newInstance(): SearchFragment {
            return SearchFragment()
        }
    }

    private fun isNewQuery(event: SearchEvent) = event.text != searchQuery
    private fun isRealmLoaded(results: g0_2<SearchedMovie>) = results.isLoaded
    private fun onQueryDebounced(event: SearchEvent) = search(event.text, 1)
    /**
     * Up to six stored entries are shown in reverse order. For example, with 8 stored, items 0–5
     * are taken and displayed from 5 down to 0. An empty store leaves the rows untouched.
     */
    private fun showRecentSearches(results: g0_2<SearchedMovie>) {
        val list = results.toList()
        if (list.isNotEmpty()) {
            recentAdapter.v()
            recentAdapter.u(
                recentAdapter.p(),
                list.subList(0, min(list.size, 6)).reversed()
            )
            rowsAdapter.t(recentSearchedRow)
        }
    }

    private fun shouldLoadMoreMovies(event: LoadMoreMoviesEvent) = !moviesLoading && hasMoreMovies
    /**
     * Page numbers above 1 skip the page-1 branch, so results are appended to the existing cards
     * for the stored query.
     */
    private fun loadNextMoviesPage(event: LoadMoreMoviesEvent) {
        searchMovies(searchQuery, moviesPage + 1)
            .g()
    }

    private fun shouldLoadMorePersons(event: LoadMorePersonsEvent) = !personsLoading && hasMorePersons
}
