/*
 * Turns search text into paged movie results on a leanback search screen. Query text goes out as a
 * SearchEvent on EventBus. The filtered, debounced stream calls loadMovies, which requests a page
 * from AppContainer.apiService, and onMoviesLoaded appends the movies to movieAdapter, shown as
 * one row of rowsAdapter. Selecting a card near the row's end posts LoadNextPageEvent, which is
 * acted on only while no request runs and the last response reported more pages. currentQuery,
 * currentPage, hasMorePages and isLoading are the state these handlers share.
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
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.ProgressBarManager as n_2
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter as x0_2
import androidx.leanback.widget.RowPresenter
import api.client.MetaResponse
import background.BackgroundLoader
import presenters.CardPresenter2
import presenters.TextCardPresenter
import io.reactivex.disposables.Disposable as b_2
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
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers
import androidx.leanback.widget.ArrayObjectAdapter as d_2
import androidx.leanback.widget.ListRow as w0_2
import io.reactivex.disposables.Disposable

class MoviesBrowseFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {

    companion object Factory {

        fun create(): MoviesBrowseFragment {
            return MoviesBrowseFragment()
        }


    }

    /**
     * Receives at most one row per search: moviesListRow when the first page has movies,
     * notFoundListRow when it is empty; later pages only grow movieAdapter.
     */
    private val rowsAdapter: d_2 = d_2(x0_2())
    private val movieAdapter = d_2(CardPresenter2())
    private var currentPage = 1
    private var hasMorePages = false
    private var currentQuery: String = ""
    /**
     * True from the moment a request is sent until it succeeds or fails; while it is true,
     * next-page events are dropped.
     */
    private var isLoading = false
    private val rowsFragmentLazy by lazy {
        n_2()
    }
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private var searchDisposable: b_2? = null
    private lateinit var backgroundHelper: BackgroundLoader
    private lateinit var moviesListRow: w0_2
    private lateinit var notFoundListRow: w0_2
    /**
     * Stays null when no profile is saved, and is then passed as null to the search request.
     */
    private var profileId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = activity ?: return

        moviesListRow = ListRow(HeaderItem(0, getString(R.string.movies_and_serials)), movieAdapter)
        notFoundListRow = ListRow(HeaderItem(0, getString(R.string.no_results)), ArrayObjectAdapter(TextCardPresenter()))

        setSearchResultProvider(this)

        // set OnItemViewSelectedListener
        setOnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            onMovieSelected(itemViewHolder, item, rowViewHolder, row)
        }

        // set OnItemViewClickedListener
        setOnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            onMovieClicked(activity, itemViewHolder, item, rowViewHolder, row)
        }

        // On devices without speech recognition a callback is installed, which makes the leanback
        // search fragment call onRecognitionUnavailable instead of starting its own recognizer.
        if (!SpeechRecognizer.isRecognitionAvailable(requireContext())) {
            setSpeechRecognitionCallback {
                onRecognitionUnavailable()
            }
        }

        if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.RECORD_AUDIO),
                0
            )
        }

        val profileId = AppContainer.sharedPreferences.getInt("profile_id", -1)

        if (profileId != -1) {
            this.profileId = profileId
        }


        backgroundHelper = BackgroundLoader(activity)


        val timeUnit = TimeUnit.MILLISECONDS

        // Only events from this fragment pass, and the 500 ms debounce means that while focus
        // moves quickly across cards only the last poster is loaded.
        EventBus.observe(UpdateBackground::class.java)
                        .filter(this::filterBackgroundEvents)
                        .debounce(500, timeUnit)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::updateBackground).addTo(disposables)

        // Text shorter than two characters, or equal to the query already loaded, is dropped
        // before the 300 ms debounce, so only text that stays unchanged through a pause reaches
        // onSearchQuery.
        EventBus.observe(SearchEvent::class.java)
                        .filter(this::filterSearchEvents)
                        .debounce(300, timeUnit)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onSearchQuery).addTo(disposables)

        (Disposable::addTo)(
                EventBus.observe(LoadNextPageEvent::class.java)
                        .filter(this::filterLoadNextPageEvents)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onLoadNextPage),
                disposables
        )

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The progress bar attaches to the search fragment's root view, and an initial delay of 0
        // makes show() display it at once.
        rowsFragmentLazy.setRootView(view as ViewGroup)
        rowsFragmentLazy.enableProgressBar()
        rowsFragmentLazy.setInitialDelay(0)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    /**
     * Typing and submitting both post the same event, so submitting text that was already loaded
     * is filtered out and sends no new request.
     */
    override fun onQueryTextChange(newQuery: String): Boolean {
        EventBus.post(SearchEvent(newQuery))
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        EventBus.post(SearchEvent(query))
        return true
    }


    private fun onMovieSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        if (item is Movie) {
            item.poster?.url_340x450?.let { url ->
                EventBus.post(UpdateBackground(this, url))
            }
            // Posts a next-page request when the focused movie is one of the last two: with 20
            // movies loaded, indexes 18 and 19 trigger it.
            if (movieAdapter.indexOf(item) >= movieAdapter.size() - 2) {
                EventBus.post(LoadNextPageEvent())
            }
        }
    }

    private fun onMovieClicked(activity: FragmentActivity, itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        if (item is Movie) {
            // Movie cards are expected to be ImageCardView, so their poster can be the shared
            // element of the transition into DetailsActivity.
            val mainImageView = (itemViewHolder?.view as ImageCardView).mainImageView
            DetailsActivity.launcher.startWithSharedView(activity, item, mainImageView)
        } else if (item is String) {
            // Text items that contain the error_fragment string open BrowseErrorActivity; any
            // other text is only shown as a toast.
            if (item.contains(getString(R.string.error_fragment))) {
                startActivity(Intent(activity, BrowseErrorActivity::class.java))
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

    /**
     * Example: "a" is rejected for its length, and "ab" passes unless "ab" is the query last
     * passed to loadMovies.
     */
    private fun filterSearchEvents(searchEvent: SearchEvent) =
            searchEvent.text.length > 1 && searchEvent.text != currentQuery

    private fun onSearchQuery(searchEvent: SearchEvent) {
        loadMovies(searchEvent.text, 1)
    }

    /**
     * loadMovies clears hasMorePages and sets isLoading before each request, so repeated
     * selections near the end cannot start a second page load.
     */
    private fun filterLoadNextPageEvents(event: LoadNextPageEvent) =
            !isLoading && hasMorePages

    private fun onLoadNextPage(event: LoadNextPageEvent) {
        loadMovies(currentQuery, currentPage + 1)
    }

    private fun loadMovies(query: String, page: Int) {
        if (page == 1) {
            movieAdapter.clear()
            rowsAdapter.clear()
        }
        currentQuery = query
        currentPage = page
        // hasMorePages stays false until a response says otherwise, so a failed request or one
        // without data leaves paging stopped.
        hasMorePages = false
        isLoading = true
        rowsFragmentLazy.show()
        // Cancelling the previous request keeps a slower, older response from adding its movies to
        // the new results.
        searchDisposable?.dispose()
        searchDisposable = AppContainer
                        .apiService.getSearchByMovies(query, page, profileId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { onMoviesLoaded(page, it) },
                                { onMoviesLoadError(it) }
                        ).addTo(disposables)
    }

    private fun onMoviesLoaded(page: Int, movies: MetaResponse<ArrayList<Movie>, Meta>) {
        isLoading = false

        rowsFragmentLazy.hide()

        val list = movies.data ?: return

        val itemsCount = list.size

        // Example: a first page of 20 movies adds moviesListRow and the 20 movies, a third page
        // appends its movies after the existing ones, and an empty first page adds
        // notFoundListRow.
        if (itemsCount > 0) {
            if (page == 1) {
                rowsAdapter.add(moviesListRow)
            }
            movieAdapter.addAll(movieAdapter.size(), list)

        } else if (page == 1) {
            rowsAdapter.add(notFoundListRow)
        }

        hasMorePages = movies.meta?.pagination?.hasMorePages == true

    }

    private fun onMoviesLoadError(error: Throwable) {
        rowsFragmentLazy.hide()
        isLoading = false
        // Clearing currentQuery lets the same text pass filterSearchEvents again, so the failed
        // search can be retried.
        currentQuery = ""
        context?.let {
            Toast.makeText(it, error.localizedMessage ?: getString(R.string.error_fragment), Toast.LENGTH_SHORT).show()
        }
    }


    override fun getResultsAdapter(): ObjectAdapter {
        return rowsAdapter
    }
}
