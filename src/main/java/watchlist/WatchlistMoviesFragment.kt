/*
 * Shows the movies of the watchlist passed in the host activity's intent as a paged vertical grid
 * of cards. loadMovies fetches one page of 30 per request and appends it to movieAdapter.
 * Selecting an item near the end of the loaded items posts a LoadMoreEvent, which the subscription
 * made in onCreate turns into the next loadMovies call while no request runs and more pages exist.
 * Selecting a movie also posts an UpdateBackground event that is debounced into a backdrop load,
 * and clicking one opens its details. Both subscriptions live until onDestroy disposes them.
 */
package watchlist

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.VerticalGridPresenter
import background.BackgroundLoader
import java.util.concurrent.TimeUnit
import presenters.CardPresenter2
import uz.allplay.apptv.R
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.LoadMoreEvent
import uz.allplay.apptv.util.ScreenUtils
import uz.allplay.apptv.util.UpdateBackground
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Watchlist
import app.util.Logger
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class WatchlistMoviesFragment : VerticalGridSupportFragment() {

    private lateinit var watchlist: Watchlist

    /**
     * Number of the last requested page; loadMovies raises it before the request and the error
     * path lowers it again, so a retry asks for the same page.
     */
    private var page = 0
    /**
     * Taken from the response pagination; it stays false until a page reports more, which blocks
     * every load-more trigger.
     */
    private var hasMorePages = false
    private var loading = false
    private var backgroundHelper: BackgroundLoader? = null
    private var movieAdapter = ArrayObjectAdapter(CardPresenter2())
    private val subscriptions = io.reactivex.disposables.CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = activity ?: return

        val watchlistExtra = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.intent.getSerializableExtra("watchlist", Watchlist::class.java)
        } else {
            @Suppress("DEPRECATION")
            context.intent.getSerializableExtra("watchlist") as? Watchlist
        }
        // Without a watchlist extra the host activity is finished.
        if (watchlistExtra == null) {
            context.finish()
        } else {
            watchlist = watchlistExtra
        }

        setupUi()
        context.let { backgroundHelper = BackgroundLoader(it) }

        val backgroundSubscription = EventBus.observe(UpdateBackground::class.java)
            .filter { it.source == this }
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { backgroundHelper?.loadBackground(it.url) }
        backgroundSubscription.addTo(subscriptions)

        val loadMoreSubscription = EventBus.observe(LoadMoreEvent::class.java)
            .filter { !loading && hasMorePages }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { loadMovies() }
        loadMoreSubscription.addTo(subscriptions)

        loadMovies()
    }

    private fun loadMovies() {
        val context = activity ?: return

        progressBarManager.show()

        loading = true
        page++

        val params = hashMapOf(
            "page" to page.toString(),
            "per_page" to "30"
        )
        val prefs = AppContainer.instance.sharedPreferences
        // A saved "order" preference is sent as the sort parameter; without it no sort is sent.
        prefs.getString("order", null)?.let { params["sort"] = it }

        AppContainer.instance.apiService.getWatchlistMovies(watchlist.id, params)
            .enqueue(object : DataCallback<ArrayList<Movie>>() {
                override fun onError(apiError: ApiError) {
                    if (isFragmentGone()) return

                    progressBarManager.hide()
                    loading = false
                    page--
                    Toast.makeText(
                        context,
                        TextUtils.join("\n", apiError.data.flatten()),
                        Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onSuccess(apiSuccess: DataResponse<ArrayList<Movie>>) {
                    if (isFragmentGone()) return

                    loading = false

                    val movies = apiSuccess.data
                    val meta = apiSuccess.meta
                    // A null list shows an error and leaves page and hasMorePages as they were; an
                    // empty list reports nothing found only on the first page.
                    if (movies == null) {
                        Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show()
                        progressBarManager.hide()
                        return
                    } else if (movies.size > 0) {
                        movieAdapter.addAll(movieAdapter.size(), movies)
                    } else if (page == 1) {
                        Toast.makeText(context, R.string.nothing_found, Toast.LENGTH_LONG).show()
                    }

                    // Without pagination meta the previous hasMorePages value is kept.
                    meta?.pagination?.let {
                        Logger.debug("meta?.pagination?.hasMorePages: %s", it.hasMorePages)
                        hasMorePages = it.hasMorePages
                    }

                    progressBarManager.hide()
                }
            })
    }

    private fun setupUi() {
        val context = activity ?: return

        title = watchlist.title

        val presenterSelector = VerticalGridPresenter()
        val columnCount = ScreenUtils.getColumnCount(requireActivity(), 180)
        presenterSelector.numberOfColumns = columnCount
        gridPresenter = presenterSelector

        adapter = movieAdapter

        setOnItemViewSelectedListener { _, item, _, _ ->
            if (item is Movie) {
                item.poster?.let {
                    it.url_340x450?.let { url -> EventBus.post(UpdateBackground(this, url)) }
                }
                // Request the next page once the selection nears the end of the loaded items
                if (hasMorePages) {
                    val index = movieAdapter.indexOf(item)
                    // With 30 loaded items, selecting index 20 or later posts a LoadMoreEvent.
                    if (index >= movieAdapter.size() - 10) {
                        EventBus.post(LoadMoreEvent())
                    }
                }
            }
        }
        setOnItemViewClickedListener { viewHolder, item, _, _ ->
            if (item is Movie) {
                // The view is cast to ImageCardView; its main image is handed to the details
                // launcher along with the movie and watchlist.
                val imageViewPair = (viewHolder.view as ImageCardView).mainImageView
                DetailsActivity.launcher.startWithWatchlist(context, item, imageViewPair, watchlist)
            }
        }
    }

    /**
     * True when the fragment is not added, detached or being removed; the request callbacks check
     * it before touching the UI.
     */
    fun isFragmentGone() = !isAdded || isDetached || isRemoving

    override fun onDestroy() {
        super.onDestroy()
        Logger.debug("onDestroy")
        // Ends both event subscriptions so no background or load-more work runs after destruction.
        subscriptions.dispose()
    }

    companion object {

        /**
         * Takes no arguments; the watchlist is read from the activity's intent in onCreate.
         */
        fun create(): WatchlistMoviesFragment {
            return WatchlistMoviesFragment()
        }
    }
}
