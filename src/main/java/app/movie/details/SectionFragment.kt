/*
 * Builds a Leanback browse screen whose rows come from the server's category list, with optional
 * "watching" and watchlist rows for the signed-in user placed above them. initialLoad is the entry
 * point. It rebuilds the category rows and requests each row's first page of movies, then loads
 * the user, who drives the two personal rows, and the featured list, which feeds a TV home-screen
 * channel. Selecting the last card of a row requests that row's next page. Paging state lives in
 * categoryRows, watchingPage and watchlistPage. Watched items and featured movies are mirrored as
 * preview programs in two channels whose ids are kept in shared preferences.
 */
package app.movie.details

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.tvprovider.media.tv.ChannelLogoUtils
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import api.client.MetaResponse

import app.fragments.BrowseRealmFragment
import app.state.RowPagination

import background.BackgroundLoader

import com.bumptech.glide.Glide

import io.reactivex.Completable
import io.reactivex.CompletableEmitter

import java.util.concurrent.TimeUnit

import presenters.CardPresenter2

import retrofit2.HttpException

import uz.allplay.apptv.R
import uz.allplay.apptv.section.ProfileRowHelper
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.section.movie.PlaybackActivity
import uz.allplay.apptv.section.search.SearchActivity
import uz.allplay.apptv.section.watchlist.WatchlistActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.ChannelBuilders
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.FilterChangedEvent
import uz.allplay.apptv.util.AuthChangedEvent
import uz.allplay.apptv.util.LoginEvent
import uz.allplay.apptv.util.UpdateBackground
import uz.allplay.apptv.util.ReloadWatchlistsEvent
import uz.allplay.base.api.meta.Meta
import uz.allplay.base.api.model.Category
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.PlayProgress
import uz.allplay.base.api.model.Section
import uz.allplay.base.api.model.UserMe
import uz.allplay.base.api.model.Watchlist
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers
import uz.allplay.apptv.util.EventBus as RxBus

/**
 * A browse fragment whose rows adapter is an ArrayObjectAdapter of ListRows. The watching row sits
 * at index 0 and the watchlist row below it when they exist, followed by one row per category.
 */
class SectionFragment : BrowseRealmFragment() {
    companion object {

        /**
         * Passes the section as a serializable argument, which onCreate reads back; onCreate
         * throws if it is absent.
         */
        fun newInstance(section: Section): SectionFragment {
            val f = SectionFragment()

            val args = Bundle()
            args.putSerializable("section", section)
            f.arguments = args
            return f
        }

        /** HomeActivity's main tab: no provider section, so every category row is shown. */
        fun create(): SectionFragment = newInstance(Section())
    }

    /**
     * Routes a clicked card by its model type. Anything that is not a Movie, Watchlist or
     * PlayProgress goes to the profile row helper, which stays null until initialLoad succeeds, so
     * such clicks do nothing before then.
     */
    private inner class ItemClickListener: OnItemViewClickedListener {
        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any, rowViewHolder: RowPresenter.ViewHolder, row: Row) {
            if (item is Movie) {
                // Movie cards are assumed to be ImageCardViews; the poster view is handed over for
                // the shared-element transition.
                val imageView = (itemViewHolder.view as ImageCardView).mainImageView
                DetailsActivity.launcher.startWithSharedView(requireActivity(), item, imageView)
            } else if (item is Watchlist) {
                WatchlistActivity.start(requireContext(), item)
            } else if (item is PlayProgress) {
                val file = item.file
                if (file != null && file.movie != null) {
                    var paginationName: RowPagination? = null
                    // Serials open with a season pagination. For serialSeason 3 with no season
                    // name, the id is "3" and the name is the num_season string formatted with 3;
                    // the page is 0 and more pages are flagged as available.
                    if (file.movie!!.isSerial) {
                        val id = file.serialSeason.toString()
                        val name = if (!file.serialSeasonName.isNullOrEmpty())
                            file.serialSeasonName.toString()
                        else
                            getString(R.string.num_season, file.serialSeason)
                        paginationName = RowPagination(id, name, 0, true)
                    }

                    // Playback resumes at the stored position of this progress entry.
                    PlaybackActivity.launcher.start(requireContext(), file.movie!!, file, item.position, null, paginationName)
                } else {
                    Toast.makeText(context, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show()
                }
            } else {
                profileRowHelper?.onItemClicked(item)
            }
        }
    }

    /**
     * On focus, posts this card's image as the screen background and, when the focused card is the
     * last one in its row, requests more items for that row.
     */
    private inner class ItemSelectedListener: OnItemViewSelectedListener {
        override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder, row: Row) {
            if (item is Watchlist) {
                val image = item.imageUrl
                if (image != null) {
                    RxBus.post(UpdateBackground(this@SectionFragment, image))
                }

                if (row is ListRow) {
                    val rowAdapter = row.adapter as ArrayObjectAdapter
                    // indexOf returns the item's position, so with 16 cards loaded, focusing index
                    // 15 meets 15 >= 15 and triggers the next page.
                    if (rowAdapter.indexOf(item) >= rowAdapter.size() - 1) {
                        // The counter is incremented before the call, so with watchlistPage at 1
                        // this requests page 2 and leaves the counter at 2.
                        loadWatchlists(++watchlistPage)
                    }
                }
            } else if (item is PlayProgress) {
                val image = item.file?.image?.url_340x192
                if (image != null) {
                    RxBus.post(UpdateBackground(this@SectionFragment, image))
                }

                if (row is ListRow) {
                    val rowAdapter = row.adapter as ArrayObjectAdapter
                    if (rowAdapter.indexOf(item) >= rowAdapter.size() - 1) {
                        loadWatching(++watchingPage)
                    }
                }
            } else if (item is Movie) {
                val image = item.poster?.url_340x450
                if (image != null) {
                    RxBus.post(UpdateBackground(this@SectionFragment, image))
                }

                if (row is ListRow) {
                    val rowAdapter = row.adapter as ArrayObjectAdapter
                    if (rowAdapter.indexOf(item) >= rowAdapter.size() - 1) {
                        loadRowPage(row)
                    }
                }
            }
        }
    }

    private lateinit var section: Section
    private var user: UserMe? = null

    /**
     * Both personal rows are null while absent. They are created by the ensure methods and dropped
     * again when the first page comes back empty or the user fails to load.
     */
    private var watchlistRow: ListRow? = null
    private var watchingRow: ListRow? = null
    private var profileRowHelper: ProfileRowHelper? = null
    private lateinit var backgroundHelper: BackgroundLoader
    private var profileId: Int? = null

    /**
     * These adapters outlive their rows; a recreated row reuses the same adapter, which is cleared
     * first.
     */
    private var watchlistAdapter = ArrayObjectAdapter(CardPresenter2())
    private var watchingAdapter = ArrayObjectAdapter(CardPresenter2())
    /**
     * Paging state per category row, keyed by the row's header name. loadRowPage finds a row's
     * state by its header text, so two categories with the same name share one entry.
     */
    private val categoryRows = HashMap<String, RowPagination>()

    /**
     * The last page requested for each personal row. Both are reset to 1 whenever that row is
     * reloaded from the start.
     */
    private var watchingPage = 1
    private var watchlistPage = 1

    /**
     * Current filter values, replaced by FilterChangedEvent and merged into every movie page
     * request.
     */
    private var filters = HashMap<String, String>()

    /**
     * Fetches categories and rebuilds the whole row list on the main thread. The emitter completes
     * after the rows are built and the first page is requested for each one; a failed request
     * shows a toast and errors the emitter.
     */
    private fun loadCategories(emitter: CompletableEmitter) {
        val presenter = CardPresenter2()
        val callback: (MetaResponse<ArrayList<Category>, Meta>) -> Unit = callback@{
            val list = it.data ?: return@callback

            val rowsAdapter = adapter as ArrayObjectAdapter? ?: return@callback

            // Every row is removed, the watching and watchlist rows are put back on top in that
            // order, and the category rows are rebuilt below them in server order.
            rowsAdapter.clear()
            watchingRow?.let { rowsAdapter.add(it) }
            watchlistRow?.let { rowsAdapter.add(it) }
            for (item in list) {
                // Categories missing an id or a name get no row.
                val id = item.id ?: continue
                val name = item.name ?: continue

                // Starts at page 0 with more pages assumed, so the first loadRowPage call asks for
                // page 1.
                categoryRows[name] = RowPagination(id, name, 0, true)

                val headerItem = HeaderItem(0, name)
                val listRowAdapter = ArrayObjectAdapter(presenter)
                val row = ListRow(headerItem, listRowAdapter)
                rowsAdapter.add(row)

                // Requests are fired for all rows at once; their responses may arrive in any
                // order.
                loadRowPage(row)
            }
            // Completion does not wait for the movie pages requested above.
            emitter.onComplete()
        }
        val errorCallback: (Throwable) -> Unit = {
            val apiError = ApiError.fromThrowable(it)
            apiError.data.toast(context)

            emitter.onError(it)
        }

        AppContainer.apiService.getCategories()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback, errorCallback).addTo(disposables)
    }

    /**
     * Appends the next page of movies to a category row. It does nothing when the row has no
     * paging entry or the server said there are no more pages.
     */
    private fun loadRowPage(row: ListRow) {
        val rowsAdapter = adapter as ArrayObjectAdapter? ?: return
        val pagination = categoryRows[row.headerItem.name] ?: return
        if (!pagination.hasPages) return

        val rowAdapter = row.adapter as ArrayObjectAdapter

        val params = HashMap<String,String>()
        params["category"] = pagination.id
        params["per_page"] = "30"
        // With currentPage 0 this asks for page "1". The filters are merged in after these three
        // keys, so a filter with the same key replaces them.
        params["page"] = (pagination.currentPage + 1).toString()

        // Apply filters
        params.putAll(filters)

        val callback: (MetaResponse<ArrayList<Movie>, Meta>) -> Unit = callback@{
            val list = it.data ?: return@callback
            val meta = it.meta ?: return@callback

            // Filter already added items
            val addedItems = rowAdapter.unmodifiableList<Any>()
            // A movie already in the row, matched by id, is not added again. This covers responses
            // that overlap an earlier page or a repeated request for the same page.
            val filteredList = list.filter { newItem ->
                addedItems.none { item -> (item as Movie).id == newItem.id }
            }
            rowAdapter.addAll(rowAdapter.size(), filteredList)

            // When the section points at a category, the row named after the section gets focus on
            // its first card. This runs only after the first non-empty page.
            if (section.category.isNotEmpty() && row.headerItem.name == section.name && list.size > 0 && pagination.currentPage == 0) {
                val position = rowsAdapter.indexOf(row)
                rowsSupportFragment.setSelectedPosition(position, true, ListRowPresenter.SelectItemViewHolderTask(0))
            }

            // Paging follows the server's meta. After a response reporting page 1 with more pages,
            // the next call asks for page 2. If the response has no pagination, the state is left
            // as it was, so the same page is requested again.
            val pag = meta.pagination
            if (pag != null) {
                pagination.hasPages = pag.hasMorePages
                pagination.currentPage = pag.currentPage
            }
        }
        // Row page failures only show a toast; the paging state is unchanged, so focusing the last
        // card retries the same page.
        val errorCallback: (Throwable) -> Unit = {
            val apiError = ApiError.fromThrowable(it)
            apiError.data.toast(context)
        }

        AppContainer.apiService.getMovies(params)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback, errorCallback).addTo(disposables)
    }

    /**
     * Fetches featured movies for the active profile (null when none is stored) and syncs them
     * into the recommendations channel. Failures are only printed.
     */
    private fun loadRecommendations() {
        val callback: (MetaResponse<ArrayList<Movie>, Meta>) -> Unit = callback@{
            val movies = it.data ?: return@callback

            updateRecommendationChannel(movies)
        }
        val errorCallback: (Throwable) -> Unit = {
            it.printStackTrace()
        }

        AppContainer.apiService.getFeatured(profileId = profileId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback, errorCallback).addTo(disposables)
    }

    /**
     * Loads the current user off the main thread. On success it makes sure both personal rows
     * exist, which also reloads the watching row from page 1, and loads the first watchlist page.
     */
    private fun loadUser() {
        val callback: (UserMe) -> Unit = {
            user = it
            ensureWatchlistRow()
            loadWatchlists(1)
        }
        // Any failure removes both personal rows and deletes the watching channel from the TV
        // provider, whatever the error type.
        val errorCallback: (Throwable) -> Unit = {
            watchlistAdapter.clear()
            watchlistRow?.let { (adapter as ArrayObjectAdapter).remove(it) }
            watchlistRow = null

            watchingAdapter.clear()
            watchingRow?.let { (adapter as ArrayObjectAdapter).remove(it) }
            watchingRow = null

            clearWatchingChannelEntry()

            if (it is HttpException && it.code() == 401) {
                // A 401 also logs out through the billing repository. Its callback posts
                // LoginEvent, which calls loadUser again through onUserChangedEvent.
                AppContainer.billingRepository.logout(requireContext()) {
                    RxBus.post(LoginEvent())
                }

                AlertDialog.Builder(context).setTitle(getString(R.string.authorization_error))
                        .setPositiveButton(getString(R.string.login)) { dialog, _ ->
                            LoginActivity.launcher.start(activity)
                            dialog.dismiss()
                        }
                        .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setCancelable(false).show()
            }
        }

        // The argument true is passed straight to the repository's getUser; its meaning is defined
        // there.
        AppContainer.billingRepository.getUser(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(callback, errorCallback).addTo(disposables)
    }

    /**
     * Loads one page of view history into the watching row. Page 1 replaces the contents and syncs
     * the watching channel; later pages are appended.
     */
    private fun loadWatching(page: Int) {
        // When the row is missing, ensureWatchingRow creates it and itself requests page 1 before
        // this call continues with its own request.
        if (watchingRow == null) {
            ensureWatchingRow()
        }

        val callback: (DataResponse<ArrayList<PlayProgress>>) -> Unit = callback@{
            if (isUnavailable) return@callback

            val items = it.data ?: return@callback
            // An empty first page removes the row entirely. A non-empty one clears the old cards
            // and rebuilds the home-screen channel from this page only.
            if (page == 1) {
                if (items.isEmpty()) {
                    watchingAdapter.clear()

                    watchingRow?.let { (adapter as ArrayObjectAdapter).remove(it) }
                    watchingRow = null

                    return@callback
                }
                watchingAdapter.clear()
                updateWatchingChannel(items)
            }
            for (item in items) {
                // Entries without a file are kept out of the row, though the channel sync above
                // still receives them.
                if (item.file == null) continue
                watchingAdapter.add(item)
            }
        }
        val errorCallback: (Throwable) -> Unit = {
            it.printStackTrace()
        }

        // Pages hold 16 entries, which is the row length at which the last-card check first
        // requests page 2.
        AppContainer.apiService.getViewHistory(page = page, perPage = 16)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback, errorCallback).addTo(disposables)
    }

    /**
     * Loads one page of the user's watchlists. It returns immediately when no user is loaded, and
     * uses a callback-based call instead of Rx.
     */
    private fun loadWatchlists(page: Int) {
        val user = user ?: return
        val id = user.id

        if (watchlistRow == null) {
            ensureWatchlistRow()
        }

        // Page 1 resets both the contents and the counter, so a reload after paging starts over
        // from the beginning.
        if (page == 1) {
            watchlistAdapter.clear()
            watchlistPage = 1
        }

        val callback: DataCallback<ArrayList<Watchlist>> = object : DataCallback<ArrayList<Watchlist>>() {
            override fun onSuccess(data: DataResponse<ArrayList<Watchlist>>) {
                if (isUnavailable) return

                val items = data.data ?: return
                for (item in items) {
                    watchlistAdapter.add(item)
                }
                // Items are added before this check, so an empty first page removes the row. An
                // empty later page only stops growth.
                if (page == 1 && items.isEmpty()) {
                    watchlistAdapter.clear()
                    watchlistRow?.let { (adapter as ArrayObjectAdapter).remove(it) }
                    watchlistRow = null
                }
            }

            override fun onError(error: ApiError) {
                if (isUnavailable) return

                Toast.makeText(activity, TextUtils.join("\n", error.data.flatten()), Toast.LENGTH_SHORT).show()
            }
        }

        // This call is not added to disposables; its callbacks return early when isUnavailable is
        // true.
        AppContainer.apiService.getWatchlists(id, page)
                .enqueue(callback)
    }

    /**
     * Shows a two-item menu: index 0 opens search and index 1 opens the filter dialog, seeded with
     * the current filters.
     */
    private fun showSearchOrFilterMenu(view: View) {
        AlertDialog.Builder(requireContext()).setItems(arrayOf("Поиск", "Фильтр")) { dialog, i ->
            when (i) {
                0 -> {
                    SearchActivity.start(context)
                    dialog.dismiss()
                }
                1 -> {
                    val f = FilterDialogFragment.FACTORY.newInstance(filters)
                    f.show(childFragmentManager, "filter")
                    dialog.dismiss()
                }
            }
        }.show()
    }

    /**
     * Receives only this fragment's own background events, already debounced in onCreate.
     */
    private fun onBackgroundUpdated(event: UpdateBackground) {
        backgroundHelper.loadBackground(event.url)
    }

    private fun onUserRefreshEvent(event: AuthChangedEvent) {
        loadUser()
    }

    private fun onUserChangedEvent(event: LoginEvent) {
        loadUser()
    }

    private fun onWatchlistChangedEvent(event: ReloadWatchlistsEvent) {
        loadWatchlists(1)
    }

    /**
     * New filters trigger a full reload. Categories, rows and their paging are rebuilt so that
     * every row requests page 1 with the new filter values.
     */
    private fun onFiltersChanged(event: FilterChangedEvent) {
        filters = event.filters

        initialLoad()
    }

    /**
     * Compares by identity, so background events posted by other fragments are ignored.
     */
    private fun isOwnBackgroundEvent(event: UpdateBackground): Boolean {
        return event.source == this
    }

    /**
     * Mirrors the featured movies into the recommendations channel. Programs whose provider id is
     * not one of the movies' ids are deleted, matching ones are updated, and new ones are
     * inserted.
     */
    @SuppressLint("RestrictedApi")
    private fun updateRecommendationChannel(items: ArrayList<Movie>) {
        // A stored id of 0 means no channel yet. The channel is inserted and the id parsed from
        // the returned URI is saved before it is read back below.
        if (AppContainer.sharedPreferences.getLong("recommendation_channel_id", 0) == 0L) {
            val channelUri = requireContext().contentResolver.insert(TvContractCompat.Channels.CONTENT_URI, ChannelBuilders.createRecommendationsChannel(requireContext()).toContentValues()) as Uri
            AppContainer.sharedPreferences.edit {
                putLong("recommendation_channel_id", ContentUris.parseId(channelUri))
            }
        }
        val channelId = AppContainer.instance.sharedPreferences.getLong("recommendation_channel_id", 0)

        // Existing programs are matched to movies by internalProviderId, which holds the movie id
        // as a string.
        val previewPrograms = ChannelBuilders.getPreviewPrograms(requireContext(), channelId)
        for (previewProgram in previewPrograms) {
            val exist = items.any {
                previewProgram.internalProviderId == it.id.toString()
            }
            if (!exist) {
                val programUri = TvContractCompat.buildPreviewProgramUri(previewProgram.id)
                requireContext().contentResolver.delete(programUri, null, null)
            }
        }

        for (item in items) {
            val existingProgram = previewPrograms.firstOrNull {
                item.id.toString() == it.internalProviderId
            }

            // Starting from the existing program keeps its other stored fields; only the fields
            // set below are overwritten.
            val builder = if (existingProgram == null)
                PreviewProgram.Builder()
            else
                PreviewProgram.Builder(existingProgram)

            builder.setChannelId(channelId)
                    .setType(0)
                    .setTitle(item.title)
                    .setIntent(buildPlaybackIntent(null, item))
                    .setInternalProviderId(item.id.toString())
                    .setPosterArtUri(Uri.parse(item.poster?.url_340x450))
                    .setPosterArtAspectRatio(5)
                    .setDescription(if (item.isSerial) getString(R.string.serial) else getString(R.string.movie))

            // Insert program in database
            if (existingProgram == null)
                requireContext().contentResolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues())
            else
                requireContext().contentResolver.update(TvContractCompat.buildPreviewProgramUri(existingProgram.id), builder.build().toContentValues(), null, null)
        }
    }

    /**
     * Same sync as the recommendations channel, but keyed by file id. Each program opens playback
     * at the saved position instead of the details screen.
     */
    @SuppressLint("RestrictedApi")
    private fun updateWatchingChannel(items: ArrayList<PlayProgress>) {
        // A stored 0 means the channel is missing, for example after clearWatchingChannelEntry, so
        // it is created first.
        var channelId = AppContainer.instance.sharedPreferences.getLong("i_see_channel_id", 0)
        if (channelId == 0L) {
            channelId = ensureChannelId()
        }

        val previewPrograms = ChannelBuilders.getPreviewPrograms(requireContext(), channelId)
        for (previewProgram in previewPrograms) {
            val exist = items.any {
                // For an entry without a file, file?.id.toString() yields "null", so such an entry
                // gets a program with that id.
                previewProgram.internalProviderId == it.file?.id.toString()
            }
            if (!exist) {
                val programUri = TvContractCompat.buildPreviewProgramUri(previewProgram.id)
                requireContext().contentResolver.delete(programUri, null, null)
            }
        }

        for (item in items) {
            val existingProgram = previewPrograms.firstOrNull {
                item.file?.id.toString() == it.internalProviderId
            }

            val builder = if (existingProgram == null)
                PreviewProgram.Builder()
            else
                PreviewProgram.Builder(existingProgram)

            builder.setChannelId(channelId)
                    .setType(4)
                    .setTitle(item.file?.movie?.title)
                    .setIntent(buildPlaybackIntent(item, null))
                    .setInternalProviderId(item.file?.id.toString())
                    .setPosterArtUri(Uri.parse(item.file?.image?.url_340x192))
                    .setDescription(if (item.file?.movie?.isSerial == true) {
                        // Build season, serie and title
                        val file = item.file
                        // For season name empty, serialSeason 2, episode name "Pilot" and title
                        // "Intro", this gives the season_num text for 2, then ", Pilot", then ":
                        // Intro".
                        var description = ""
                        if (!file?.serialSeasonName.isNullOrEmpty()) {
                            description += file?.serialSeasonName
                        } else if (file?.serialSeason != null) {
                            description += getString(R.string.season_num, file.serialSeason)
                        }

                        if (!file?.serialEpisodeName.isNullOrEmpty()) {
                            description += ", " + file?.serialEpisodeName
                        } else if (file?.serialEpisode != null) {
                            description += ", " + getString(R.string.serie_num, file.serialEpisode)
                        }

                        if (file?.title != null) {
                            description += ": " + file.title
                        }

                        description
                    } else {
                        getString(R.string.movie)
                    })

            // Insert program in database
            if (existingProgram == null)
                requireContext().contentResolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues())
            else
                requireContext().contentResolver.update(TvContractCompat.buildPreviewProgramUri(existingProgram.id), builder.build().toContentValues(), null, null)
        }
    }

    /**
     * Builds the intent stored in a preview program. A progress entry yields a PlaybackActivity
     * intent carrying the movie, file, season pagination and start position. If the file has no
     * movie, the intent has no extras.
     */
    private fun buildPlaybackIntent(item: PlayProgress?, movie: Movie?): Intent {
        var intent = Intent(requireContext(), PlaybackActivity::class.java)

        val file = item?.file
        if (item != null && file != null) {
            if (file.movie != null) {
                var paginationName: RowPagination? = null
                if (file.movie!!.isSerial) {
                    val id = file.serialSeason.toString()
                    val name = if (!file.serialSeasonName.isNullOrEmpty())
                        file.serialSeasonName.toString()
                    else
                        getString(R.string.num_season, file.serialSeason)
                    paginationName = RowPagination(id, name, 0, true)
                }

                intent.putExtra("movie_id", file.movie!!.id)
                intent.putExtra("file_id", file.id)
                intent.putExtra("pagination_id", paginationName?.id)
                intent.putExtra("pagination_name", paginationName?.name)
                intent.putExtra("start_from", item.position)
            }
        }

        // A non-null movie replaces any playback intent built above with a details-screen intent
        // carrying only the movie id.
        if (movie != null) {
            intent = Intent(requireContext(), DetailsActivity::class.java)
            intent.putExtra("movie_id", movie.id)
        }

        return intent
    }

    /**
     * Inserts the watching row at the top when it is missing, then always reloads it from page 1.
     */
    private fun ensureWatchingRow() {
        if (watchingRow == null) {
            val headerItem = HeaderItem(getString(R.string.im_watching))
            watchingRow = ListRow(headerItem, watchingAdapter)
            (adapter as ArrayObjectAdapter).add(0, watchingRow)
        }

        // Reloads from the first page, even when the row already existed.
        watchingPage = 1
        loadWatching(watchingPage)
    }

    /**
     * Both rows are inserted at index 0. Because ensureWatchingRow runs last, a fresh build ends
     * with the watching row above the watchlist row, the same order loadCategories restores.
     */
    private fun ensureWatchlistRow() {
        if (watchlistRow == null) {
            val headerItem = HeaderItem(getString(R.string.my_watchlists))
            watchlistRow = ListRow(headerItem, watchlistAdapter)
            (adapter as ArrayObjectAdapter).add(0, watchlistRow)
        }

        ensureWatchingRow()
    }

    /**
     * Deletes the watching channel by its stored id and resets the id to 0, so the next watching
     * sync creates a fresh channel through ensureChannelId.
     */
    private fun clearWatchingChannelEntry() {
        val cont = AppContainer
        val channelId = cont.sharedPreferences.getLong("i_see_channel_id", 0)

        // Delete channel
        val deleteChannelUri = TvContractCompat.buildChannelUri(channelId)
        requireContext().contentResolver.delete(deleteChannelUri, null, null)

        // Clear channel id
        cont.sharedPreferences.edit {
            putLong("i_see_channel_id", 0)
        }
    }

    /**
     * Starts the category load, the user load and the featured load together. Only the category
     * load is tied to the progress bar; its success also creates the profile row helper.
     */
    private fun initialLoad() {
        Completable.create { startLoading(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    progressBarManager.hide()
                    profileRowHelper = ProfileRowHelper(AppContainer.billingRepository, this)
                }, {
                    val apiError = ApiError.fromThrowable(it)
                    apiError.data.toast(context)
                }).addTo(disposables)

        loadUser()

        loadRecommendations()
    }

    /**
     * The progress bar is shown before the request, and initialLoad's success handler hides it.
     */
    private fun startLoading(emitter: CompletableEmitter) {
        progressBarManager.show()
        loadCategories(emitter)
    }

    /**
     * Creates the watching channel and returns its id, storing that id in preferences. It is only
     * called when the stored id is 0.
     */
    private fun ensureChannelId(): Long {
        // Build base channel for channel id
        val baseChannel = ChannelBuilders.createImWatchingChannel(requireContext())

        var channelId: Long = 0
        // Because the stored id is 0 here, the update branch below runs only below Android O,
        // where channelId stays 0 and 0 is stored.
        try {
            // Check if channel not exist
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppContainer.instance.sharedPreferences.getLong("i_see_channel_id", 0) == 0L) {
                // Insert channel
                val channelUri = requireContext().contentResolver.insert(TvContractCompat.Channels.CONTENT_URI, baseChannel.toContentValues()) as Uri
                AppContainer.instance.sharedPreferences.edit {
                    putLong("i_see_channel_id", channelId)
                }
                channelId = ContentUris.parseId(channelUri)

                // Update channel logo
                Glide.with(this).asBitmap().load(R.drawable.ic_launcher).into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                    // The logo is stored asynchronously once the launcher icon bitmap loads, using
                    // the id captured when the channel was inserted.
                    override fun onResourceReady(resource: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                        ChannelLogoUtils.storeChannelLogo(requireContext(), channelId, resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
            } else {
                // update channel with id
                requireContext().contentResolver.update(TvContractCompat.buildChannelUri(AppContainer.sharedPreferences.getLong("i_see_channel_id", 0)), baseChannel.toContentValues(), null, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // If the insert threw, channelId is still 0 and 0 is stored, so the next sync tries to
        // create the channel again.
        AppContainer.instance.sharedPreferences.edit {
            putLong("i_see_channel_id", channelId)
        }

        return channelId
    }

    /**
     * Sets up the browse chrome, the listeners and the event subscriptions before the first load.
     * If the activity or the arguments are null, it returns before any of this runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity: FragmentActivity = activity ?: return
        val args = arguments ?: return
        // Android 13 and later use the typed getSerializable; both branches fail with a
        // null-pointer exception when the argument is missing or not a Section.
        section = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            args.getSerializable("section", Section::class.java)
        else
            args.getSerializable("section") as? Section)!!

        title = section.name

        headersState = BrowseSupportFragment.HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true

        brandColor = ContextCompat.getColor(activity, R.color.fastlane_background)
        searchAffordanceColor = ContextCompat.getColor(requireContext(), R.color.search_opaque)

        backgroundHelper = BackgroundLoader(activity)

        setOnSearchClickedListener { v -> showSearchOrFilterMenu(v) }

        // -1 marks no stored profile, in which case profileId stays null and the featured request
        // is sent without it.
        val profileId = AppContainer.instance.sharedPreferences.getInt("profile_id", -1)
        if (profileId != -1) {
            this.profileId = profileId
        }

        // Set item click and selection listeners
        onItemViewClickedListener = ItemClickListener()
        onItemViewSelectedListener = ItemSelectedListener()

        // Debouncing by 500 ms means that while focus moves quickly across cards, only the last
        // card's image is loaded as the background.
        EventBus.observe(UpdateBackground::class.java)
                .filter { isOwnBackgroundEvent(it) }
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onBackgroundUpdated(it) }.addTo(disposables)

        EventBus.observe(AuthChangedEvent::class.java)
                .subscribe { onUserRefreshEvent(it) }.addTo(disposables)

        EventBus.observe(LoginEvent::class.java)
                .subscribe { onUserChangedEvent(it) }.addTo(disposables)

        EventBus.observe(ReloadWatchlistsEvent::class.java)
                .subscribe { onWatchlistChangedEvent(it) }.addTo(disposables)

        EventBus.observe(FilterChangedEvent::class.java)
                .subscribe { onFiltersChanged(it) }.addTo(disposables)

        // The rows adapter must exist before initialLoad, since loadCategories and the ensure
        // methods cast it to ArrayObjectAdapter.
        adapter = ArrayObjectAdapter(ListRowPresenter())

        initialLoad()
    }
}
