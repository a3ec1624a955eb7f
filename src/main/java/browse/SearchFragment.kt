/*
 * A TV search screen built on the Leanback search fragment. While the query is shorter than two
 * characters it shows a row of recently opened movies; otherwise it runs movie and person searches
 * against the API in parallel and shows the results as rows. Typed text travels as a SearchEvent
 * through the EventBus. Events matching the current query are dropped, and the rest are debounced
 * for 300 ms before search(text, 1) runs. Selecting a card near the end of its row posts a
 * load-more event, which fetches the next page only if nothing is loading and more pages exist.
 * Clicking a Movie stores it in Realm, and a live Realm query feeds those entries back into the
 * recent row.
 */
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

import androidx.fragment.app.FragmentActivity as e_2
import androidx.leanback.app.ProgressBarManager as n_2
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.SearchBar
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.SpeechOrbView
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.ArrayObjectAdapter as d_2
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row as v1_2
import androidx.leanback.widget.ListRow as w0_2
import androidx.leanback.widget.ListRowPresenter as x0_2
import androidx.leanback.widget.RowPresenter

import presenters.CardPresenter2
import presenters.PersonCardPresenter
import presenters.TextCardPresenter

import io.reactivex.CompletableEmitter as c_2
import io.realm.Realm
import io.realm.RealmResults as g0_2

import java.util.concurrent.TimeUnit

import kotlin.math.min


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
import io.reactivex.android.schedulers.AndroidSchedulers
import androidx.leanback.app.RowsSupportFragment as o_2
import io.reactivex.rxkotlin.addTo as a

class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {

    /**
     * Top-level row list returned by getResultsAdapter; depending on state it holds the recent
     * row, the movies and persons rows, or the not-found row.
     */
    private val rowsAdapter: d_2
    private val moviesAdapter: d_2
    private val recentAdapter: d_2
    private val personsAdapter: d_2

    /**
     * These rows are created in onCreate because they need getString, so any access before
     * onCreate throws.
     */
    private lateinit var moviesListRow: w0_2
    private lateinit var personsListRow: w0_2
    private lateinit var recentSearchedRow: w0_2
    private lateinit var notFoundListRow: w0_2

    private var realm: Realm? = null

    /**
     * Holds the last query of at least two characters that reached a search. isNewQuery compares
     * against it, and the load-more paths reuse it for the next page.
     */
    private var searchQuery = ""
    private var hasMoreMovies = false
    /**
     * Page number of the last movie request; the next page is moviesPage + 1. The loading flag is
     * true from request until result or error, and hasMoreMovies comes from the response's
     * pagination meta.
     */
    private var moviesPage = 1
    private var moviesLoading = false
    /**
     * Disposed before each new movie request, so only the latest request delivers results to the
     * adapter.
     */
    private var movieSearchDisposable: io.reactivex.disposables.Disposable? = null

    private var hasMorePersons = false
    private var personsPage = 1
    private var personsLoading = false
    private var personSearchDisposable: io.reactivex.disposables.Disposable? = null

    /**
     * Progress indicator shown while a request runs. It is created lazily and attached to the root
     * view in onCreateView.
     */
    private val recognizerLazy = lazy { n_2() }
    private var profileId: Int? = null

    /**
     * Collects the API, event-bus and Realm subscriptions; it is disposed once, in onDestroy.
     */
    private val compositeDisposable = io.reactivex.disposables.CompositeDisposable()

    /**
     * Result rows use a ListRowPresenter without shadows. Movies and recent searches share the
     * card presenter, while persons use their own.
     */
    init {
        val listRowPresenter = x0_2()
        listRowPresenter.shadowEnabled = false
        rowsAdapter = d_2(listRowPresenter)
        personsAdapter = d_2(PersonCardPresenter())
        moviesAdapter = d_2(CardPresenter2())
        recentAdapter = d_2(CardPresenter2())
    }

    /**
     * Reached only after shouldLoadMorePersons has passed; subscribePersonSearch records the new
     * page number.
     */
    private fun loadNextPersonsPage(event: LoadMorePersonsEvent) {
        searchPersons(searchQuery, personsPage + 1)
            .subscribe()
    }

    /**
     * Updates the background from the selected item's image. For movies and persons it also asks
     * for more once the selection is within the last two cards; with 20 movies, selecting index 18
     * (18 >= 20 - 2) posts LoadMoreMoviesEvent.
     */
    private fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder,
        row: v1_2
    ) {
        // Items of any other type, such as not-found text cards, are ignored here.
        when (item) {
            is Movie -> {
                item.poster?.url_340x450?.let {
                    EventBus.post(UpdateBackground(this, it))
                }

                if (moviesAdapter.indexOf(item) >= (moviesAdapter.size() - 2)) {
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
                if (personsAdapter.indexOf(item) >= (personsAdapter.size() - 2)) {
                    EventBus.post(LoadMorePersonsEvent())
                }
            }
        }
    }

    /**
     * Registered on the fragment's root view; whenever the root gains focus, the search bar takes
     * it.
     */
    private fun onSearchBarFocusChange(bar: SearchBar, view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            bar.requestFocus()
        }
    }

    /**
     * Custom D-pad routing. DOWN from outside the bar goes to the badge, DOWN from inside the bar
     * goes to the results list, and UP from outside goes to the speech orb. Any other case returns
     * null.
     */
    private fun onSearchFocusSearch(
        bar: SearchBar,
        resultsFragment: o_2?,
        view: View,
        i: Int
    ): View? {
        if (!bar.hasFocus() && i == View.FOCUS_DOWN) {
            return bar.findViewById(R.id.lb_search_bar_badge);
        } else if (bar.hasFocus() && i == View.FOCUS_DOWN) {
            return resultsFragment?.view
        } else if (!bar.hasFocus() && i == View.FOCUS_UP) {
            return bar.findViewById(R.id.lb_search_bar_speech_orb);
        }
        return null
    }

    /**
     * i is the page number. Clearing rowsAdapter first keeps updateRows from stacking duplicate
     * rows, and both searches run in parallel so that updateRows runs once, after both have
     * completed.
     */
    private fun search(s: String, i: Int) {
        if (s.length < 2) {
            rowsAdapter.clear()
            rowsAdapter.add(recentSearchedRow)
        } else {
            rowsAdapter.clear()
            io.reactivex.Completable.mergeArray(
                searchMovies(s, i),
                searchPersons(s, i)
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateRows(i)
                }, {
                    onError(it)
                })
                .a(compositeDisposable)
        }
    }

    /**
     * On page 1, adds the movies row and then the persons row, each only if it is non-empty. If
     * both are empty, it shows the not-found row instead. For example, 0 movies and 3 persons on
     * page 1 gives only the persons row.
     */
    private fun updateRows(i: Int) {
        if (moviesAdapter.size() == 0 && personsAdapter.size() == 0 && i > 0) {
            rowsAdapter.add(notFoundListRow)
        } else {
            if (moviesAdapter.size() > 0 && i == 1) {
                rowsAdapter.add(moviesListRow)
            }
            if (personsAdapter.size() > 0 && i == 1) {
                rowsAdapter.add(personsListRow)
            }
        }
    }

    private fun onError(it: Throwable) {
        it.printStackTrace()
    }

    /**
     * Completable.create defers the work, so no request is sent until the Completable is
     * subscribed.
     */
    private fun searchMovies(s: String, page: Int): io.reactivex.Completable {
        return io.reactivex.Completable.create {
            subscribeMovieSearch(page, s, it)
        }
    }

    /**
     * Page 1 empties the adapter so fresh results replace the old ones, while later pages append
     * to it.
     */
    private fun subscribeMovieSearch(page: Int, s: String, it: c_2) {
        if (page == 1)
            moviesAdapter.clear()

        if (s.length < 2) {
            return
        }

        // State is set before the request, so shouldLoadMoreMovies sees moviesLoading as true and
        // drops further load-more events until this request finishes.
        searchQuery = s
        moviesPage = page
        hasMoreMovies = false
        moviesLoading = true

        getRecognizer().show()

        movieSearchDisposable?.dispose()
        movieSearchDisposable = AppContainer.apiService
            .getSearchByMovies(s, page, profileId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onMoviesResult(it, result)
            }, { e ->
                onMoviesError(it, e)
            })
            .a(compositeDisposable)
    }

    /**
     * Appends the new page at the end of the adapter. hasMoreMovies falls back to false when the
     * pagination meta is absent.
     */
    private fun onMoviesResult(it: c_2, result: MetaResponse<ArrayList<Movie>, Meta>) {
        moviesLoading = false
        getRecognizer().hide()
        // When data is null the emitter must complete here, because the next line returns early.
        if (result.data == null) it.onComplete()
        val data = result.data ?: return
        if (data.size > 0) {
            moviesAdapter.addAll(moviesAdapter.size(), data)
        }
        hasMoreMovies = result.meta?.pagination?.hasMorePages ?: false
        it.onComplete()
    }

    /**
     * Errors complete the emitter instead of failing it, so the merged search still reaches
     * updateRows.
     */
    private fun onMoviesError(it: c_2, e: Throwable) {
        getRecognizer().hide()
        moviesLoading = false
        it.onComplete()
    }

    /**
     * Deferred in the same way as searchMovies; the person request does not send profileId.
     */
    private fun searchPersons(s: String, page: Int): io.reactivex.Completable {
        return io.reactivex.Completable.create {
            subscribePersonSearch(page, s, it)
        }
    }

    /**
     * Mirrors subscribeMovieSearch: page 1 clears the persons adapter, and the flags are set
     * before the request goes out.
     */
    private fun subscribePersonSearch(page: Int, s: String, it: c_2) {
        if (page == 1) {
            personsAdapter.clear()
        }
        if (s.length < 2) {
            return
        }

        searchQuery = s
        personsPage = page
        hasMorePersons = false
        personsLoading = true

        getRecognizer().show()

        personSearchDisposable?.dispose()
        personSearchDisposable = AppContainer.apiService
            .getSearchByPersons(s, page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onPersonsResult(it, result)
            }, { error ->
                onPersonsError(it, error)
            })
            .a(compositeDisposable)
    }

    /**
     * Mirrors onMoviesResult: it appends the page and reads hasMorePersons from the pagination
     * meta, defaulting to false.
     */
    private fun onPersonsResult(it: c_2, result: MetaResponse<ArrayList<Person>, Meta>) {
        personsLoading = false
        getRecognizer().hide()
        if (result.data == null) it.onComplete()
        val data = result.data ?: return
        if (data.size > 0) {
            personsAdapter.addAll(personsAdapter.size(), data)
        }
        hasMorePersons = result.meta?.pagination?.hasMorePages ?: false
        it.onComplete()
    }

    /**
     * The stack trace is printed and the emitter completes, so a failed person search leaves the
     * movie results in place.
     */
    private fun onPersonsError(it: c_2, error: Throwable) {
        personsLoading = false
        error.printStackTrace()
        it.onComplete()
    }

    private fun getRecognizer(): n_2 {
        return recognizerLazy.value
    }

    /**
     * Dispatches on the item's type. A Movie is saved to recent searches and then opened with its
     * card image as the shared view. A SearchedMovie from the recent row opens by id, and a Person
     * opens the person screen.
     */
    private fun onItemClick(
        activity: e_2,
        itemViewHolder: Presenter.ViewHolder,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder,
        row: v1_2
    ) {
        when (item) {
            is Movie -> {
                realm?.executeTransaction {
                    saveRecentSearch(item, it) // save recent search
                }
                val image = (itemViewHolder.view as ImageCardView).mainImageView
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
                if (msg.contains(getString(R.string.error_fragment))) {
                    startActivity(Intent(activity, BrowseErrorActivity::class.java))
                } else {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs inside a Realm transaction. A movie whose id is already stored is skipped. Otherwise,
     * once six or more entries exist, the first query result is deleted before the new
     * SearchedMovie copy is added.
     */
    private fun saveRecentSearch(
        o: Any?,
        it: Realm
    ) {
        val movie = o as Movie
        val recentSearches = it
            .where(SearchedMovie::class.java)
            .findAll()

        val existsSearched = recentSearches.firstOrNull { it.id == movie.id }

        existsSearched ?: run {
            if (recentSearches.size >= 6) {
                recentSearches.deleteFirstFromRealm()
            }
            val searchedMovie = SearchedMovie()
            searchedMovie.id = movie.id
            searchedMovie.title = movie.title
            searchedMovie.titleOrig = movie.titleOrig
            searchedMovie.image = movie.poster?.url_340x450
            searchedMovie.categoryId = movie.categoryId

            it.copyToRealm(searchedMovie)
        }
    }

    /**
     * The saved state is ignored and a fresh Bundle is passed up. A stored profile id of -1 means
     * no profile, so profileId stays null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(Bundle())
        val activity = activity ?: return
        realm = Realm.getDefaultInstance()

        val savedProfile = AppContainer.sharedPreferences.getInt("profile_id", -1)
        if (savedProfile != -1) profileId = savedProfile

        moviesListRow = w0_2(
            HeaderItem(getString(R.string.movies_and_serials)),
            moviesAdapter
        )

        notFoundListRow = w0_2(
            HeaderItem(getString(R.string.no_results)),
            d_2(TextCardPresenter())
        )

        recentSearchedRow = w0_2(
            HeaderItem(getString(R.string.recent_search)),
            recentAdapter
        )

        personsListRow = w0_2(
            HeaderItem(getString(R.string.persons)),
            personsAdapter
        )

        setSearchResultProvider(this)

        setOnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            onItemSelected(itemViewHolder, item, rowViewHolder, row)
        }

        setOnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            onItemClick(activity, itemViewHolder, item, rowViewHolder, row)
        }

        // When the device has no speech recognizer, a do-nothing callback is installed, so the
        // speech orb does nothing.
        if (!SpeechRecognizer.isRecognitionAvailable(requireContext())) {
            setSpeechRecognitionCallback { onSpeechUnavailable() }
        }

        // The filter drops text equal to the current query, and the 300 ms debounce turns a burst
        // of keystrokes into one search.
        EventBus.observe(SearchEvent::class.java)
            .filter { isNewQuery(it) }
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { query ->
                onQueryDebounced(query)
            }
            .a(compositeDisposable)

        // shouldLoadMoreMovies gates this stream, so events arriving during a load, or after the
        // last page, are dropped.
        EventBus.observe(LoadMoreMoviesEvent::class.java)
            .filter { shouldLoadMoreMovies(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                loadNextMoviesPage(it)
            }
            .a(compositeDisposable)

        EventBus.observe(LoadMorePersonsEvent::class.java)
            .filter { shouldLoadMorePersons(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                loadNextPersonsPage(it)
            }
            .a(compositeDisposable)

        // The async Realm query emits again after each change to the stored searches, and the
        // filter skips the first emission, which fires before the query has loaded.
        realm?.where(SearchedMovie::class.java)
            ?.findAllAsync()
            ?.asFlowable()
            ?.filter { isRealmLoaded(it) }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { showRecentSearches(it) }
            ?.a(compositeDisposable)

    }

    /**
     * The progress bar is attached to the root view with no initial delay, so it appears as soon
     * as a request starts.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val recognizer = getRecognizer()
        recognizer.setRootView(view as ViewGroup)
        getRecognizer().enableProgressBar()
        getRecognizer().setInitialDelay(0)

        // The root must be focusable to receive focus and pass it on through
        // onSearchBarFocusChange.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        return view
    }

    override fun onDestroy() {
        super.onDestroy()

        compositeDisposable.dispose()

        realm?.close()
        realm = null
    }

    /**
     * Posts the text for debounced handling and returns true so the text change counts as handled.
     */
    override fun onQueryTextChange(newQuery: String): Boolean {
        EventBus.post(SearchEvent(newQuery))

        return true
    }

    /**
     * Asks for RECORD_AUDIO on every resume until it is granted. The focus listeners and orb
     * colors are then set up on the existing view.
     */
    override fun onResume() {
        super.onResume()

        if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            androidx.core.app.ActivityCompat.requestPermissions(
                requireActivity(), arrayOf(Manifest.permission.RECORD_AUDIO),
                0
            )
        }

        val view = view

        if (view != null) {
            val bar = view.findViewById<BrowseFrameLayout>(R.id.lb_search_frame)!!
            val resultsFragment = childFragmentManager.findFragmentById(R.id.lb_results_frame) as RowsSupportFragment?
            val bar1 = bar.findViewById<SearchBar>(R.id.lb_search_bar)!!

            view.setOnFocusChangeListener { view, hasFocus ->
                onSearchBarFocusChange(bar1, view, hasFocus)
            }

            bar.setOnFocusSearchListener { view, i ->
                onSearchFocusSearch(bar1, resultsFragment, view, i)
            }

            setSearchAffordanceColors(
                SearchOrbView.Colors(
                    androidx.core.content.ContextCompat.getColor(requireContext(), R.color.selected_accent),
                    androidx.core.content.ContextCompat.getColor(requireContext(), R.color.search_opaque)
                )
            )

            // Resets the speech orb to its not-listening look.
            bar1?.findViewById<SpeechOrbView>(R.id.lb_search_bar_speech_orb)?.showNotListening()
        }

    }

    override fun onQueryTextSubmit(query: String): Boolean {
        EventBus.post(SearchEvent(query))

        return true
    }

    override fun getResultsAdapter(): ObjectAdapter {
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
     * Shows at most the first six stored entries, in reversed order; with eight stored, entries 0
     * to 5 are shown from 5 down to 0. The recent row is added only when no other rows are
     * showing, so it never displaces search results.
     */
    private fun showRecentSearches(results: g0_2<SearchedMovie>) {
        val list = results.toList()
        if (list.isNotEmpty()) {
            recentAdapter.clear()
            recentAdapter.addAll(
                recentAdapter.size(),
                list.subList(0, min(list.size, 6)).reversed()
            )
            if (rowsAdapter.size() == 0) {
                rowsAdapter.add(recentSearchedRow)
            }
        }
    }

    /**
     * True only when no movie request is running and the last response reported more pages.
     */
    private fun shouldLoadMoreMovies(event: LoadMoreMoviesEvent) = !moviesLoading && hasMoreMovies
    private fun loadNextMoviesPage(event: LoadMoreMoviesEvent) {
        searchMovies(searchQuery, moviesPage + 1)
            .subscribe()
    }

    private fun shouldLoadMorePersons(event: LoadMorePersonsEvent) = !personsLoading && hasMorePersons
}
