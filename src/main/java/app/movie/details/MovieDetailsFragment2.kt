/*
 * Shows one movie's trailers as a single row of cards on a browse screen and plays a trailer when
 * its card is clicked. onCreate reads the movie from the arguments, sets the row adapter, title
 * and headers state, and loads the poster as the background. It then calls loadTrailers, whose
 * callback adds either a row of numbered trailers or a nothing-found row. Clicks start playback
 * only on a logged-in device; otherwise a toast is shown and the login screen opens.
 */
package app.movie.details

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import app.fragments.BrowseRealmFragment
import app.state.TrailerWithIndex
import background.BackgroundLoader
import presenters.CardPresenter2
import presenters.TextCardPresenter
import uz.allplay.apptv.R
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.movie.PlaybackActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Trailer

/**
 * Loads a list of movie trailers
 */
class MovieDetailsFragment2 : BrowseRealmFragment() {

    // Movie to display trailers for
    private lateinit var movie: Movie

    // Adapter that displays trailers
    private val trailersAdapter = ArrayObjectAdapter(CardPresenter2(imageWidth = 280f, imageHeight = 150f))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an attached activity or arguments, setup stops and no trailers are loaded.
        val activity = activity ?: return
        val arguments = arguments ?: return

        // Uses the typed getSerializable on API 33 and up and the deprecated untyped call before
        // that; a missing movie throws a NullPointerException through !!.
        movie = (if (Build.VERSION.SDK_INT >= 33) {
            arguments.getSerializable(PARAM_MOVIE, Movie::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getSerializable(PARAM_MOVIE) as? Movie
        })!!

        setOnItemViewClickedListener(TrailerClickListener())

        setAdapter(ArrayObjectAdapter(ListRowPresenter()))
        setTitle(getString(R.string.trailer_title, movie.title))

        setHeadersState(3)

        setHeadersTransitionOnBackEnabled(true)

        // Load background
        movie.poster?.url_340x450?.let {
            val backgroundLoader = BackgroundLoader(activity)
            backgroundLoader.loadBackground(it)
        }

        // Load trailers data
        loadTrailers()
    }

    /**
     * Loads a list of movie trailers
     */
    private fun loadTrailers() {
        // Checked again because the error callback uses this activity for its toast.
        val activity = activity ?: return

        // The progress bar is hidden in onError, and in onSuccess once a row has been added.
        progressBarManager.show()
        val service = AppContainer.apiService
        service.getMovieTrailers(movie.id).enqueue(object : DataCallback<ArrayList<Trailer>>() {
            override fun onError(apiError: ApiError) {
                // Responses that arrive once isUnavailable is true are ignored, so no UI is
                // touched.
                if (isUnavailable) return

                progressBarManager.hide()

                // All messages in the ApiError data are flattened into one list and shown one per
                // line.
                val text = TextUtils.join("\n", apiError.data.flatten())
                Toast.makeText(activity, text, 0).show()
            }

            override fun onSuccess(apiSuccess: DataResponse<ArrayList<Trailer>>) {
                if (isUnavailable) return

                val trailers = apiSuccess.data ?: return

                if (trailers.count() > 0) {
                    val headerItem = HeaderItem("")
                    // Each trailer is wrapped with a 1-based position, so three trailers become 1,
                    // 2 and 3.
                    val trailersWithIndex = ArrayList(trailers.mapIndexed { index, trailer ->
                        TrailerWithIndex(index + 1, trailer)
                    })

                    // The trailers are appended to the trailers adapter, then a single row holding
                    // that adapter is added to the fragment's row adapter under an empty header.
                    trailersAdapter.addAll(trailersAdapter.size(), trailersWithIndex)

                    (adapter as ArrayObjectAdapter?)?.add(ListRow(headerItem, trailersAdapter))
                } else {
                    // An empty list still adds a row, titled nothing found, with an empty
                    // text-card adapter.
                    val headerItem = HeaderItem(getString(R.string.nothing_found))
                    (adapter as ArrayObjectAdapter?)?.add(ListRow(headerItem, ArrayObjectAdapter(TextCardPresenter())))
                }

                progressBarManager.hide()
            }
        })
    }

    private inner class TrailerClickListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            if (item is TrailerWithIndex) {
                // Playback needs a logged-in device; otherwise the user is told so and
                // LoginActivity is started.
                if (AppContainer.deviceInfo.isLoggedIn()) {
                    PlaybackActivity.launcher.startTrailer(context, movie, item.trailer)
                } else {
                    Toast.makeText(activity, getString(R.string.you_are_not_logged_in), 0).show()
                    val intent = Intent(activity, LoginActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    companion object {
        private const val PARAM_MOVIE = "movie"

        /**
         * Stores the movie under the key that onCreate reads back.
         */
        fun newInstance(movie: Movie) = MovieDetailsFragment2().apply {
            arguments = Bundle().apply {
                putSerializable(PARAM_MOVIE, movie)
            }
        }
    }
}
