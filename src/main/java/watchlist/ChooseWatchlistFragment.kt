/*
 * Lets the user pick one of the watchlists passed in the host activity's intent, or type a name
 * for a new one, and adds the intent's movie to it through the API. onCreate builds the action
 * list: an editable new-list entry with id 1, then one entry per watchlist keyed by its id,
 * mirrored in watchlistsById for lookup on click. Choosing a list calls addMovieToWatchlist
 * directly. Confirming the new-list entry runs createWatchlist, whose success callback passes the
 * created watchlist on to addMovieToWatchlist. A successful add shows a toast and finishes the
 * guided steps.
 */
package watchlist

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.fragments.GuidedStepFragment as BaseGuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.ReloadWatchlistsEvent as WatchlistCreatedEvent
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Watchlist
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse

class ChooseWatchlistFragment : BaseGuidedStepFragment() {

    /**
     * Set once in onCreate from the intent; addMovieToWatchlist reads its id.
     */
    private lateinit var movie: Movie

    private var watchlists: ArrayList<Watchlist> = ArrayList()
    private val watchlistsById: HashMap<Long, Watchlist> = HashMap()
    /**
     * Filled from the editable action's title by onGuidedActionClicked or
     * onGuidedActionEditedAndProceed; createWatchlist refuses to send it while it is empty.
     */
    private var newListName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = activity ?: return

        // From API 33 the typed overload is used, below it the deprecated one with an as? cast; a
        // missing extra gives null either way.
        @Suppress("UNCHECKED_CAST")
        val watchlistArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.intent.getSerializableExtra("watchlist_array", ArrayList::class.java) as? ArrayList<Watchlist>
        } else {
            @Suppress("DEPRECATION")
            context.intent.getSerializableExtra("watchlist_array") as? ArrayList<Watchlist>
        }
        val array = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.intent.getSerializableExtra("movie", Movie::class.java)
        } else {
            @Suppress("DEPRECATION")
            context.intent.getSerializableExtra("movie") as? Movie
        }

        // Throws if the intent carries no movie, so the caller must always pass one.
        movie = array!!

        // With a null or empty array only the new-list action is shown.
        if (!watchlistArray.isNullOrEmpty()) {
            watchlists.addAll(watchlistArray)
        }

        // The 1 given here is the value that onGuidedActionEditedAndProceed compares action.id
        // against to recognise the new-list entry; onGuidedActionClicked recognises it by
        // isEditable.
        actions.add(
            GuidedAction.Builder(context)
                .id(1)
                .title(getString(R.string.new_list))
                .description(getString(R.string.enter_new_list_name))
                .editable(true)
                .inputType(1)
                .build()
        )
        for (list in watchlists) {
            // Two watchlists with the same id both get an action, but the map keeps only the later
            // one, so a click on either adds the movie to that one.
            watchlistsById[list.id.toLong()] = list
            actions.add(
                GuidedAction.Builder(context)
                    .id(list.id.toLong())
                    .title(list.title)
                    .build()
            )
        }
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            /* title = */ getString(R.string.choose_watchlist),
            /* description = */ getString(R.string.choose_watchlist_desc),
            /* breadcrumb = */ getString(R.string.step_1),
            /* icon = */ ColorDrawable(Color.TRANSPARENT)
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)
        // Create a new list
        if (action.isEditable) {
            // The click comes before onGuidedActionEditedAndProceed: take the name typed just now.
            action.title?.let { newListName = it.toString() }
            createWatchlist()
            return // a watchlist may have id 1 too
        }

        // Choose movie for selected list
        watchlistsById[action.id]?.let { addMovieToWatchlist(it) }
    }

    override fun onGuidedActionEditedAndProceed(
        action: GuidedAction
    ): Long {
        // Save list name for new list
        if (1L == action.id) {
            action.title?.let {
                newListName = it.toString()
            }
        }

        return super.onGuidedActionEditedAndProceed(action)
    }

    private fun createWatchlist() {
        val context = activity ?: return
        if (TextUtils.isEmpty(newListName)) {
            Toast.makeText(context, getString(R.string.enter_new_list_name), Toast.LENGTH_SHORT).show()
            return
        }

        // The created watchlist from the response is handed to addMovieToWatchlist, so one
        // confirmation both creates the list and adds the movie to it.
        AppContainer.instance.apiService.postWatchlistCreate(newListName, 1, 0)
            .enqueue(object : DataCallback<Watchlist>() {
                override fun onError(apiError: ApiError) {
                    // Both callbacks do nothing while isBackAllowed is true.
                    if (isBackAllowed) return
                    // Every message in apiError.data is flattened into one comma-separated toast.
                    Toast.makeText(context, TextUtils.join(", ", apiError.data.flatten()), Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(apiSuccess: DataResponse<Watchlist>) {
                    if (isBackAllowed) return
                    // Posts a ReloadWatchlistsEvent, imported here under another name; if the
                    // response has no data, no movie is added.
                    EventBus.post(WatchlistCreatedEvent())
                    apiSuccess.data?.let { addMovieToWatchlist(it) }
                }
            })
    }

    private fun addMovieToWatchlist(watchlist: Watchlist) {
        val context = activity ?: return
        // Only success is handled here; a failed add shows nothing and leaves the steps open.
        AppContainer.instance.apiService.postWatchlistAddMovie(watchlist.id, movie.id)
            .enqueue(
                object : DataCallback<Any>() {
                    override fun onSuccess(apiSuccess: DataResponse<Any>) {
                        if (isBackAllowed) return

                        Toast.makeText(context, R.string.movie_added_to_watchlist, Toast.LENGTH_SHORT).show()
                        finishGuidedStepSupportFragments()
                    }
                }
            )
    }

    companion object

}
