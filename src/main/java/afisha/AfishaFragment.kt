/*
 * Lists one movie's cinema sessions as leanback rows, one row per hall. onCreate reads the movie
 * from the host activity's intent and sets up the title, the headers and an empty row adapter. It
 * then enqueues the sessions request and keeps it in call. The success callback passes the list to
 * showSessions, which rebuilds the rows grouped by hallTitle. onDestroy cancels the request if it
 * is still pending.
 */
package afisha

import android.os.Build
import android.os.Bundle
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import api.client.ApiError
import api.client.DataMetaCallback
import api.client.MetaResponse
import presenters.TextCardPresenter
import retrofit2.Call
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.meta.CinemaSessionMeta
import uz.allplay.base.api.model.CinemaSession
import uz.allplay.base.api.model.Movie
import java.util.Date

/**
 * Cinema showtimes of the movie in the host activity's "movie" extra: one row per cinema hall,
 * one time card per session in time order (TextCardPresenter greys out times already past). The
 * optional "bg_color_int" extra colours the title bar.
 */
class AfishaFragment : BrowseSupportFragment() {

    companion object {
        /**
         * Takes no arguments because onCreate reads the movie from the host activity's intent, so
         * that activity must carry the "movie" extra.
         */
        fun newInstance(): AfishaFragment = AfishaFragment()
    }

    /**
     * Kept only so onDestroy can cancel the request; it stays null when onCreate returns early.
     */
    private var call: Call<MetaResponse<ArrayList<CinemaSession>, CinemaSessionMeta>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = requireActivity().intent
        // The typed getSerializableExtra exists from API 33 on; older releases use the untyped
        // call with an as? cast, which yields null for a value of another type. With no movie,
        // onCreate returns before any title, adapter or request is set up.
        val movie = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("movie", Movie::class.java)
        } else {
            intent.getSerializableExtra("movie") as? Movie
        } ?: return

        title = movie.title
        headersState = HEADERS_ENABLED
        // Guarded by hasExtra so the default 0 never becomes the brand colour.
        if (intent.hasExtra("bg_color_int")) brandColor = intent.getIntExtra("bg_color_int", 0)
        adapter = ArrayObjectAdapter(ListRowPresenter())

        call = AppContainer.apiService.getCinemaSessionsByMovie(movie.id).also {
            it.enqueue(object : DataMetaCallback<ArrayList<CinemaSession>, CinemaSessionMeta>() {
                override fun onSuccess(data: MetaResponse<ArrayList<CinemaSession>, CinemaSessionMeta>) {
                    showSessions(data.data ?: return)
                }

                override fun onError(apiError: ApiError) {
                    apiError.data.toast(context)
                }
            })
        }
    }

    override fun onDestroy() {
        call?.cancel()
        super.onDestroy()
    }

    private fun showSessions(sessions: List<CinemaSession>) {
        // Clearing first makes each call replace the rows rather than append to them.
        val rows = adapter as ArrayObjectAdapter? ?: return
        rows.clear()
        // Halls keep the order of their first session; each row lists its times in order.
        sessions.filter { it.showAt != null }
            .sortedBy { it.showAt }
            .groupBy { hallTitle(it) }
            .entries.forEachIndexed { index, (hall, hallSessions) ->
                val times = ArrayObjectAdapter(TextCardPresenter())
                // The !! holds because sessions without showAt were filtered out above.
                times.addAll(0, hallSessions.map<CinemaSession, Date> { it.showAt!! })
                rows.add(ListRow(HeaderItem(index.toLong(), hall), times))
            }
    }

    private fun hallTitle(session: CinemaSession): String {
        val hall = session.cinemaHall
        // Nulls are dropped before joining. Cinema "Arena", hall name null and hallName "2" give
        // "Arena, 2". With no cinemaHall, hallName stands alone.
        return listOfNotNull(hall?.cinema?.name, hall?.name ?: session.hallName).joinToString(", ")
    }
}
