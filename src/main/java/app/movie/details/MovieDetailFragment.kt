/*
 * Shows one movie or series as a Leanback browse screen with one card row per season, and lets the
 * user open episodes for playback. onCreate reads the Movie from the fragment arguments, installs
 * the listeners and the root adapter, then calls loadSeasons. loadSeasons adds one row per season
 * and asks loadRowPage for each row's first page; RowSelectedListener asks for the next page when
 * the last card is selected. pageStates and loadingRows, both keyed by the row header name, hold
 * each row's page cursor and in-flight flag. A FileUpdatedEvent subscription copies new watch
 * positions onto matching cards.
 */
package app.movie.details

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.ListRowPresenter as x0_2
import api.client.ApiError
import api.client.DataCallback
import api.client.DataMetaCallback
import api.client.DataResponse
import api.client.MetaResponse
import app.fragments.BrowseRealmFragment
import app.state.RowPagination
import background.BackgroundLoader
import presenters.CardPresenter2
import java.text.SimpleDateFormat
import java.util.Locale
import uz.allplay.apptv.R
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.movie.PlaybackActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.FileUpdatedEvent
import uz.allplay.base.api.meta.FilesMeta
import uz.allplay.base.api.model.File
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Season
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class MovieDetailFragment : BrowseRealmFragment() {
    /**
     * Formats the publish date and time in the dialog shown for a file that is not published yet,
     * in the device's default locale.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

    /**
     * Stays null when no profile was saved; it is sent with the played and unplayed requests.
     */
    private var profileId: Int? = null
    /**
     * Each entry starts at page 0 with hasPages true in loadSeasons, is advanced by loadRowPage,
     * and is passed to playback together with the row's files.
     */
    private val pageStates = HashMap<String, RowPagination>()
    /**
     * Header names of rows whose page request has not answered yet.
     */
    private val loadingRows = HashSet<String>()

    /**
     * Opens a clicked File: logged-out users get a toast and the login screen; published files
     * start playback; unpublished files show their publish date.
     */
    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder, item: Any, rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            if (item is File) {
                if (AppContainer.deviceInfo.isNotEmpty) {
                    // Both stay null for a non-serial movie, so playback gets no episode list or
                    // page state.
                    var state: RowPagination? = null
                    var items: ArrayList<File>? = null
                    if (movie.isSerial) {
                        val key = row.headerItem.name
                        state = pageStates[key]

                        run {
                            val r = row as ListRow
                            val adapter = r.adapter as ArrayObjectAdapter

                            // This copy holds only the pages loaded into the row at click time,
                            // not the whole season.
                            items = ArrayList(adapter.unmodifiableList<File>())
                        }
                    }

                    // Stored positions of 10 or less start from the beginning. For example, 8
                    // becomes 0 and 45 stays 45, and a watched marker of -1 also becomes 0.
                    val position = if (item.position > 10) item.position else 0

                    // A null isPublished counts as unpublished and shows the dialog.
                    if (item.isPublished == true) {
                        // player launch
                        val x = movie

                        PlaybackActivity.launcher.start(context,
                            x, item, position, items, state
                        )
                    } else {
                        val builder = AlertDialog.Builder(requireContext())
                            .setTitle(getString(R.string.file_not_published_yet))
                        builder.setMessage(
                            getString(
                                R.string.file_will_be_available_date,
                                dateFormat.format(item.publishedAt)
                            )
                        )
                            .setPositiveButton(R.string.close, null)
                            .show()
                    }
                } else {
                    Toast.makeText(
                        activity,
                        getString(R.string.you_are_not_logged_in),
                        Toast.LENGTH_SHORT
                    ).show()

                    LoginActivity.start(activity)
                }


            }
        }
    }

    /**
     * Expects a "movie" argument as written by newInstance; the !! throws if it is missing or has
     * another type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity ?: return
        val arguments = arguments ?: return

        // The typed getSerializable overload exists only from API 33; older versions fall back to
        // the untyped call and a cast.
        movie = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getSerializable("movie", Movie::class.java)
        } else {
            arguments.getSerializable("movie") as? Movie
        })!!

        // -1 marks that no profile id was saved.
        val profileId = AppContainer.instance.sharedPreferences.getInt("profile_id", -1)
        if (profileId != -1) {
            this.profileId = profileId
        }

        onItemViewClickedListener = ItemViewClickedListener()
        onItemViewSelectedListener = RowSelectedListener()
        // Every item in this root adapter is a ListRow whose adapter is an ArrayObjectAdapter; the
        // event handler, the card click scan and loadRowPage all cast on that basis.
        adapter = ArrayObjectAdapter(x0_2())

        title = movie.title

        headersState = HEADERS_DISABLED
        isHeadersTransitionOnBackEnabled = true

        val poster = movie.poster
        if (poster != null) {
            // The background is loaded only when the poster has a 340x450 URL.
            poster.url_340x450?.let { url ->
                BackgroundLoader(activity).loadBackground(url)
            }
        }

        loadSeasons()

        // For each event, every card in every row is scanned, and each File with the event's id
        // takes the new position. Only that one item is then redrawn. The dialog's watched and
        // unwatched choices post these events, so cards update before the server answers.
        val eventBusSubscription = EventBus.observe(FileUpdatedEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                val adapter = this.adapter as ArrayObjectAdapter

                for (i in adapter.unmodifiableList<Any>()) {
                    val rowAdapter = (i as ListRow).adapter as ArrayObjectAdapter
                    for (j in rowAdapter.unmodifiableList<Any>()) {
                        if (j is File) {
                            if (j.id == event.file.id) {
                                j.position = event.file.position

                                rowAdapter.notifyArrayItemRangeChanged(rowAdapter.indexOf(j), 1)
                            }
                        }
                    }
                }
            }
        // Tying the subscription to disposables keeps it from outliving the fragment's disposal of
        // that container.
        eventBusSubscription.addTo(disposables)
    }

    /**
     * Requests the next page of one season row. It returns early without an activity, when the row
     * has no page state (a season without a title), or when the server reported no more pages.
     */
    private fun loadRowPage(row: ListRow) {
        val activity = activity ?: return

        val rowKey = row.headerItem.name
        val state = pageStates[rowKey] ?: return

        if (!state.hasPages) return
        // add returns false while a request for this row is still pending, so repeated selections
        // of the last card send only one request.
        if (!loadingRows.add(rowKey)) return

        val adapter = row.adapter as ArrayObjectAdapter
        // currentPage starts at 0, so the first request asks for page 1 with 30 files sorted by
        // serial order. The season filter is added only for serials.
        val args = HashMap<String, String>().apply {
            put("per_page", 30.toString())
            put("page", (state.currentPage + 1).toString())
            put("sort[]", "serial_order,asc")
            if (movie.isSerial) {
                put("filter[]", "serial_season," + state.id)
            }
        }

        AppContainer.instance.apiService
            .getFiles(movie.id, args)
            .enqueue(object :
                DataMetaCallback<ArrayList<File>, FilesMeta>() {
                override fun onSuccess(apiSuccess: MetaResponse<ArrayList<File>, FilesMeta>) {
                    // The flag is cleared before the availability check so the row is never left
                    // marked as loading.
                    loadingRows.remove(rowKey)
                    if (this@MovieDetailFragment.isUnavailable) return

                    // A response without data or meta leaves both the row and its page state
                    // unchanged.
                    val items = apiSuccess.data ?: return
                    val meta = apiSuccess.meta ?: return

                    // An empty page removes the whole row from the screen, so a season with no
                    // files disappears after its first request.
                    if (items.isNotEmpty()) {
                        appendWithProgress(adapter, items)
                    } else {
                        (this@MovieDetailFragment.adapter as ArrayObjectAdapter).remove(row)
                    }

                    // Without pagination in meta the state is left as it was, so the next
                    // selection of the last card asks for the same page again.
                    meta.pagination?.let { pagination ->
                        state.hasPages = pagination.hasMorePages
                        state.currentPage = pagination.currentPage
                    }
                }

                override fun onError(apiError: ApiError) {
                    loadingRows.remove(rowKey)
                    if (this@MovieDetailFragment.isUnavailable) return

                    Toast.makeText(activity, TextUtils.join("\n", apiError.data.flatten()), Toast.LENGTH_SHORT)
                        .show()
                }
            })
    }

    /**
     * Fetches the watch progress for a page of files before appending them to the end of the row.
     * On a failed progress request the files are still appended with the positions they came with,
     * and the error is shown as a toast.
     */
    private fun appendWithProgress(adapter: ArrayObjectAdapter, files: ArrayList<File>) {
        val ids = ArrayList<Int>(files.size)
        files.forEach { ids.add(it.id) }
        if (ids.isNotEmpty()) {
            val disposable = AppContainer.instance.apiService
                .getFileProgresses(ids)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.data?.isNotEmpty() == true) {
                        // Files missing from the returned map get position 0; an empty or null map
                        // leaves every position untouched.
                        files.forEach { f ->
                            f.position = it.data!![f.id] ?: 0
                        }
                    }
                    adapter.addAll(adapter.size(), files)
                }, {
                    adapter.addAll(adapter.size(), files)
                    ApiError.fromThrowable(it).data.toast(context)
                })
            disposable.addTo(this.disposables)
        } else {
            adapter.addAll(adapter.size(), files)
        }
    }

    /**
     * Shows the progress bar and fetches the seasons. Each season gets a row, in server order, and
     * its first page is requested at once. The progress bar is hidden after the rows are added,
     * before their pages arrive.
     */
    private fun loadSeasons() {
        val activity = activity ?: return

        progressBarManager.show()

        // One presenter instance serves every season row, so the click listener set below applies
        // to cards in all rows.
        val cardPresenter = CardPresenter2(280f, 150f)
        AppContainer.instance.apiService
            .getFileSeasons(movie.id)
            .enqueue(object :
                DataCallback<ArrayList<Season>>() {
                override fun onSuccess(apiSuccess: DataResponse<ArrayList<Season>>) {
                    if (this@MovieDetailFragment.isUnavailable) return

                    val seasons = apiSuccess.data ?: return

                    for (season in seasons) {
                        season.title?.let {
                            // Seasons without a title get no page state. Two seasons with the same
                            // title share one key, and the later one replaces the earlier state.
                            pageStates[it] = RowPagination(season.id.toString(), it, 0, true)
                        }

                        val listRowAdapter = ArrayObjectAdapter(cardPresenter)
                        val header = HeaderItem(0, season.title)

                        val listRow = ListRow(header, listRowAdapter)
                        val adapter = this@MovieDetailFragment.adapter as ArrayObjectAdapter?
                        adapter?.add(listRow)

                        // Each row's first page is requested as soon as the row exists, so all
                        // seasons load in parallel.
                        loadRowPage(listRow)
                    }

                    progressBarManager.hide()
                }

                override fun onError(apiError: ApiError) {
                    if (this@MovieDetailFragment.isUnavailable) return

                    progressBarManager.hide()

                    Toast.makeText(activity, TextUtils.join("\n", apiError.data.flatten()), Toast.LENGTH_SHORT)
                        .show()
                }
            })

        // Card clicks open ResumeChoiceFragment instead of playing directly. The callback maps
        // choice 1 to resuming at the stored position and 2 to starting at 0. Choice 4 marks the
        // file watched with position -1, and 5 marks it unwatched with position 0. Any other value
        // throws.
        cardPresenter.setItemClickListener { item ->
            if (item is File) {
                if (!AppContainer.deviceInfo.isNotEmpty) {
                    Toast.makeText(activity, getString(R.string.you_are_not_logged_in), Toast.LENGTH_SHORT).show()

                    LoginActivity.start(activity)

                    return@setItemClickListener
                }

                val adapter = this.adapter as ArrayObjectAdapter
                var currentRow: ListRow? = null
                // The row holding the clicked file is found by matching file ids across all rows;
                // if the id appears in several rows, the last match wins.
                adapter.unmodifiableList<Any>().forEach {
                    val listRow = it as ListRow
                    val laravelArrayObjectAdapter = listRow.adapter as ArrayObjectAdapter

                    laravelArrayObjectAdapter.unmodifiableList<Any>().forEach {
                        if (it is File) {
                            if (item.id == it.id) {
                                currentRow = listRow
                            }
                        }
                    }
                }

                var state: RowPagination? = null

                if (movie.isSerial) {
                    currentRow?.let {
                        state = pageStates[it.headerItem.name]
                    }
                }

                var items: ArrayList<File>? = null

                if (movie.isSerial) {
                    // The !! depends on the scan above having found the clicked file in some row.
                    val cla = currentRow!!.adapter as ArrayObjectAdapter
                    items = ArrayList(cla.unmodifiableList<File>())
                }

                // The description is the file title, followed for serials by episode and season
                // lines.
                val dialog = ResumeChoiceFragment.create(
                    movie.title.toString(),
                    item.title?.let { it1 -> "" + it1 }.orEmpty() +
                            if (movie.isSerial) {
                                "\n" + getString(
                                    R.string.serie_num,
                                    item.serialEpisode
                                ) + "\n" + getString(
                                    R.string.season_num,
                                    item.serialSeason
                                )
                            } else {
                                ""
                            },
                    true,
                    item.position,
                    { which ->
                        when (which) {
                            1L -> {
                                // get position and move
                                PlaybackActivity.launcher.start(context, movie, item, item.position, items, state)
                            }
                            2L -> {
                                // just start from scratch
                                PlaybackActivity.launcher.start(context, movie, item, 0, items, state)
                            }
                            4L -> {
                                // mark as watched
                                item.position = -1

                                EventBus.post(FileUpdatedEvent(item))

                                AppContainer.instance.apiService
                                    .postFilePlayed(
                                        item.id,
                                        0, 1, profileId
                                    )
                                    .enqueue(object : DataCallback<Any>() {
                                        override fun onSuccess(apiSuccess: DataResponse<Any>) {
                                            if (this@MovieDetailFragment.isUnavailable) return

                                            Toast.makeText(
                                                activity,
                                                R.string.success,
                                                Toast.LENGTH_LONG
                                            )
                                                .show()
                                        }

                                        override fun onError(apiError: ApiError) {
                                            if (this@MovieDetailFragment.isUnavailable) return

                                            Toast.makeText(
                                                activity,
                                                TextUtils.join(", ", apiError.data.flatten()),
                                                Toast.LENGTH_LONG
                                            )
                                                .show()
                                        }
                                    })
                            }
                            5L -> {
                                // mark as not watched
                                item.position = 0

                                EventBus.post(FileUpdatedEvent(item))

                                AppContainer.instance.apiService
                                    .postFileUnPlayed(
                                        item.id, profileId
                                    )
                                    .enqueue(object : DataCallback<Any>() {
                                        override fun onSuccess(apiSuccess: DataResponse<Any>) {
                                            if (this@MovieDetailFragment.isUnavailable) return

                                            Toast.makeText(
                                                activity,
                                                R.string.success,
                                                Toast.LENGTH_LONG
                                            )
                                                .show()
                                        }

                                        override fun onError(apiError: ApiError) {
                                            if (this@MovieDetailFragment.isUnavailable) return

                                            Toast.makeText(
                                                activity,
                                                TextUtils.join(", ", apiError.data.flatten()),
                                                Toast.LENGTH_LONG
                                            )
                                                .show()
                                        }
                                    })
                            }
                            else -> {
                                throw IllegalStateException("Unknown state")
                            }
                        }
                    }
                )

                GuidedStepSupportFragment.add(
                    parentFragmentManager,
                    dialog
                )
            }
        }
    }

    /**
     * Starts loading the next page when the selection reaches the last loaded card of a row. For
     * example, with 30 cards, selecting index 29 triggers it.
     */
    private inner class RowSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?, item: Any?,
            rowViewHolder: RowPresenter.ViewHolder, row: Row
        ) {
            if (item is File && row is ListRow) {
                val adapter = row.adapter as ArrayObjectAdapter
                val index = adapter.indexOf(item)
                // Selecting the last card again while its page is loading is ignored by
                // loadingRows in loadRowPage.
                if (index >= adapter.size() - 1) {
                    loadRowPage(row)
                }
            }
        }
    }

    companion object Factory {
        /**
         * Puts the movie into the arguments under the "movie" key that onCreate reads back.
         */
        fun newInstance(movie: Movie): MovieDetailFragment {
            return MovieDetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(
                        "movie",
                        movie
                    )
                }
            }
        }
    }

    /**
     * Assigned in onCreate; the listeners, callbacks and page requests all read it afterwards.
     */
    private lateinit var movie: Movie
}
