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
import androidx.leanback.app.p_2
import androidx.leanback.widget.a1_2
import androidx.leanback.widget.d_2
import androidx.leanback.widget.m0_2
import androidx.leanback.widget.o0_2
import androidx.leanback.widget.q1_2
import androidx.leanback.widget.v1_2
import androidx.leanback.widget.w0_2
import androidx.leanback.widget.x0_2
import androidx.leanback.widget.y1_2
import api.client.MetaResponse
import background.BackgroundLoader
import presenters.CardPresenter2
import presenters.TextCardPresenter
import s8.b_2
import uz.allplay.apptv.BrowseErrorActivity
import uz.allplay.apptv.R
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.LoadNextPageEvent
import uz.allplay.apptv.util.SearchEvent
import uz.allplay.apptv.util.UpdateBackground
import uz.allplay.base.api.meta.Meta
import uz.allplay.base.api.model.Movie
import java.util.concurrent.TimeUnit

/**
 * Search screen that shows movie results for the current query page by page. The fields below hold
 * the paging state that the event handlers read and update.
 */
class MoviesBrowseFragment : p_2(), p_2.i_2 {

    companion object Factory {

        fun create(): MoviesBrowseFragment {
            return MoviesBrowseFragment()
        }


    }

    private val rowsAdapter: d_2 = d_2(x0_2())
    private val movieAdapter = d_2(CardPresenter2())
    /**
     * currentPage is the last page asked for. hasMorePages reflects the last response. isLoading
     * stays true from a request until its result or error arrives.
     */
    private var currentPage = 1
    private var hasMorePages = false
    /**
     * filterSearchEvents drops a search text equal to this, so repeating the same query does not
     * restart from page 1.
     */
    private var currentQuery: String = ""
    private var isLoading = false
    private val rowsFragmentLazy by lazy {
        n_2()
    }
    private val disposables = s8.a_2()
    private var searchDisposable: b_2? = null
    private lateinit var backgroundHelper: BackgroundLoader
    private lateinit var moviesListRow: w0_2
    private lateinit var notFoundListRow: w0_2
    private var profileId: Int? = null

    override fun Q0(savedInstanceState: Bundle?) {
        super.Q0(savedInstanceState)

        val activity = B() ?: return

        // Both rows are built once and reused. A page-1 load clears rowsAdapter, and
        // onMoviesLoaded then adds back exactly one of them.
        moviesListRow = w0_2(m0_2(0, k0(R.string.movies_and_serials)), movieAdapter)
        notFoundListRow = w0_2(m0_2(0, k0(R.string.no_results)), d_2(TextCardPresenter()))

        O2(this)

        // set OnItemViewSelectedListener
        L2 { itemViewHolder, item, rowViewHolder, row ->
            onMovieSelected(itemViewHolder, item, rowViewHolder, row)
        }

        // set OnItemViewClickedListener
        K2 { itemViewHolder, item, rowViewHolder, row ->
            onMovieClicked(activity, itemViewHolder, item, rowViewHolder, row)
        }

        if (!SpeechRecognizer.isRecognitionAvailable(W1())) {
            P2 {
                onRecognitionUnavailable()
            }
        }

        // Asks for microphone permission every time this is created while it is still not granted.
        if (androidx.core.content.a_2.a(W1(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.b_2.o(
                activity, arrayOf(Manifest.permission.RECORD_AUDIO),
                0
            )
        }

        // -1 means no saved profile. In that case profileId stays null and null is passed to the
        // search call.
        val profileId = AppContainer.sharedPreferences.getInt("profile_id", -1)

        if (profileId != -1) {
            this.profileId = profileId
        }


        backgroundHelper = BackgroundLoader(activity)


        val timeUnit = TimeUnit.MILLISECONDS

        // The filter keeps only events posted by this fragment, since EventBus is shared. The 500
        // ms debounce means fast scrolling loads only the poster where the selection settles.
        n9.a_2.a(
                EventBus.observe(UpdateBackground::class.java)
                        .filter(this::filterBackgroundEvents)
                        .debounce(500, timeUnit)
                        .observeOn(r8.b_2.c())
                        .subscribe(this::updateBackground),
                disposables
        )

        // Keystrokes from i() and submits from m() merge into one request after 300 ms.
        // Single-character texts and repeats of currentQuery are dropped before the debounce.
        n9.a_2.a(
                EventBus.observe(SearchEvent::class.java)
                        .filter(this::filterSearchEvents)
                        .debounce(300, timeUnit)
                        .observeOn(r8.b_2.c())
                        .subscribe(this::onSearchQuery),
                disposables
        )

        // There is no debounce here. The filter alone drops repeats while a page is loading or
        // after the last page.
        n9.a_2.a(
                EventBus.observe(LoadNextPageEvent::class.java)
                        .filter(this::filterLoadNextPageEvents)
                        .observeOn(r8.b_2.c())
                        .subscribe(this::onLoadNextPage),
                disposables
        )

    }

    override fun U0(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.U0(inflater, container, savedInstanceState)
        rowsFragmentLazy.d(view as ViewGroup)
        rowsFragmentLazy.a()
        rowsFragmentLazy.c(0)
        return view
    }

    override fun V0() {
        super.V0()
        // loadMovies also adds each request to disposables, so this cancels any search in flight
        // as well as the event subscriptions.
        disposables.d()
    }

    /**
     * Typing and submitting both go through the bus so they share one filter and debounce.
     */
    override fun i(newQuery: String): Boolean {
        EventBus.post(SearchEvent(newQuery))
        return true
    }

    override fun m(query: String): Boolean {
        EventBus.post(SearchEvent(query))
        return true
    }


    private fun onMovieSelected(itemViewHolder: q1_2.a_2?, item: Any?, rowViewHolder: y1_2.b_2?, row: v1_2?) {
        if (item is Movie) {
            item.poster?.url_340x450?.let { url ->
                EventBus.post(UpdateBackground(this, url))
            }
            // Posting this more than once is harmless: filterLoadNextPageEvents drops it while
            // isLoading is true.
            if (movieAdapter.w(item) >= movieAdapter.p() - 2) {
                EventBus.post(LoadNextPageEvent())
            }
        }
    }

    private fun onMovieClicked(activity: e_2, itemViewHolder: q1_2.a_2?, item: Any?, rowViewHolder: y1_2.b_2?, row: v1_2?) {
        if (item is Movie) {
            val mainImageView = (itemViewHolder?.a as o0_2).mainImageView
            DetailsActivity.launcher.startWithSharedView(activity, item, mainImageView)
        } else if (item is String) {
            // Text cards containing the error_fragment string open BrowseErrorActivity. Any other
            // text is only shown as a toast.
            if (item.contains(k0(R.string.error_fragment))) {
                v2(Intent(activity, BrowseErrorActivity::class.java))
            } else {
                Toast.makeText(activity, item, Toast.LENGTH_SHORT).show()
            }
        }
    }


    private fun onRecognitionUnavailable() {

    }

    private fun filterBackgroundEvents(backgroundEvent: UpdateBackground) =
            backgroundEvent.source == this

    private fun updateBackground(backgroundEvent: UpdateBackground) {
        backgroundHelper.loadBackground(backgroundEvent.url)
    }

    private fun filterSearchEvents(searchEvent: SearchEvent) =
            searchEvent.text.length > 1 && searchEvent.text != currentQuery

    private fun onSearchQuery(searchEvent: SearchEvent) {
        loadMovies(searchEvent.text, 1)
    }

    private fun filterLoadNextPageEvents(event: LoadNextPageEvent) =
            !isLoading && hasMorePages

    private fun onLoadNextPage(event: LoadNextPageEvent) {
        loadMovies(currentQuery, currentPage + 1)
    }

    /**
     * Page 1 means a new query, so the old results are removed first. hasMorePages is reset so no
     * next page is requested until this response arrives.
     */
    private fun loadMovies(query: String, page: Int) {
        if (page == 1) {
            movieAdapter.v()
            rowsAdapter.v()
        }
        currentQuery = query
        currentPage = page
        hasMorePages = false
        isLoading = true
        rowsFragmentLazy.e()
        // Disposes the previous request, so a late response for an older query or page is never
        // appended.
        searchDisposable?.dispose()
        // Kept in searchDisposable to cancel on the next load, and in disposables to cancel with
        // the fragment.
        searchDisposable = n9.a_2.a(
                AppContainer
                        .apiService.getSearchByMovies(query, page, profileId)
                        .g(r8.b_2.c())
                        .h(
                                { onMoviesLoaded(page, it) },
                                { onMoviesLoadError(it) }
                        ),
                disposables
        )
    }

    private fun onMoviesLoaded(page: Int, movies: MetaResponse<ArrayList<Movie>, Meta>) {
        isLoading = false

        rowsFragmentLazy.b()

        // Null data leaves hasMorePages false, so paging stops at this page.
        val list = movies.data ?: return

        val itemsCount = list.size

        if (itemsCount > 0) {
            if (page == 1) {
                rowsAdapter.t(moviesListRow)
            }
            // Appends after the existing items so earlier pages keep their positions.
            movieAdapter.u(movieAdapter.p(), list)

        } else if (page == 1) {
            rowsAdapter.t(notFoundListRow)
        }

        // Only an explicit true enables another page; missing meta or pagination counts as the
        // last page.
        hasMorePages = movies.meta?.pagination?.hasMorePages == true

    }

    /**
     * hasMorePages stays false from loadMovies, so after an error no further page loads until a
     * new search.
     */
    private fun onMoviesLoadError(error: Throwable) {
        rowsFragmentLazy.b()
        isLoading = false
    }


    override fun u(): a1_2 {
        return rowsAdapter
    }
}
