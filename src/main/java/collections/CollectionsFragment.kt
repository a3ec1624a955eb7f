/*
 * Builds a browse screen in two stages: loadCollections fetches the collection list and creates an
 * empty row adapter per collection, then loadMovies fills each row with its own request. All
 * requests share one CompositeDisposable, disposed in onDestroy, and every failure is shown as a
 * toast.
 */
package collections

import android.os.Bundle
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import api.client.ApiError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import presenters.CardPresenter2
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.UpdateBackground
import uz.allplay.base.api.model.Movie

/**
 * Movie collections: one row per collection (the first 30), each filled from its movie list.
 * A movie click opens its details; a selected movie's poster is posted as UpdateBackground, which
 * CollectionsActivity turns into the screen background.
 */
class CollectionsFragment : BrowseSupportFragment() {

    /**
     * Holds the collection request and every per-row movie request, so one dispose stops all of
     * them.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        headersState = HEADERS_ENABLED
        adapter = ArrayObjectAdapter(ListRowPresenter())

        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            if (item is Movie) DetailsActivity.startWithMovie(requireActivity(), item)
        }
        onItemViewSelectedListener = OnItemViewSelectedListener { _, item, _, _ ->
            val image = (item as? Movie)?.poster?.url_340x450
            // Items without a poster post nothing, so the previous background stays.
            if (image != null) EventBus.post(UpdateBackground(this, image))
        }

        loadCollections()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun loadCollections() {
        AppContainer.apiService.getCollections(30)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val rows = adapter as ArrayObjectAdapter
                // Rows are cleared first, so a response with null data leaves the screen empty
                // instead of stale.
                rows.clear()
                for (collection in response.data ?: return@subscribe) {
                    val movies = ArrayObjectAdapter(CardPresenter2())
                    // Falls back from the localized name to the plain name, then to an empty
                    // header.
                    val name = collection.localizedName ?: collection.name ?: ""
                    // The row is added before its movies arrive, so rows keep the server's
                    // collection order whatever order the movie responses come back in.
                    rows.add(ListRow(HeaderItem(collection.id.toLong(), name), movies))
                    loadMovies(collection.id, movies)
                }
            }, { ApiError.fromThrowable(it).data.toast(context) })
            .addTo(disposables)
    }

    /**
     * Fills one row; the movies go in at position 0, ahead of anything the row already holds.
     */
    private fun loadMovies(collectionId: Int, movies: ArrayObjectAdapter) {
        // -1 means no saved profile, sent as null.
        val profileId = AppContainer.sharedPreferences.getInt("profile_id", -1).takeIf { it != -1 }
        AppContainer.apiService.getCollectionMovies(collectionId, profileId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                movies.addAll(0, response.data ?: return@subscribe)
            }, { ApiError.fromThrowable(it).data.toast(context) })
            .addTo(disposables)
    }
}
