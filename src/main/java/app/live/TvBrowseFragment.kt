/*
 * Builds a live TV browse screen with one row of channels followed by one row of events per
 * category. Opening the view observes the categories LiveData, which lazily starts a request, and
 * each result rebuilds the rows. Each row observes its own data as it is constructed: the live row
 * uses a lazily loaded channel list, and category rows use per-category EPG LiveData cached in a
 * map so each category is fetched once. API results come back on the main thread and are pushed
 * into these LiveData objects. Clicks start playback only for logged-in users and otherwise offer
 * a login dialog.
 */
package app.live

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import api.client.ApiError
import api.client.DataResponse
import app.fragments.RealmBrowseFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.section.ProfileRowHelper
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.go.PlaybackActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.model.EpgProgramm
import uz.allplay.base.api.model.EventCategory
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber

class TvBrowseFragment : RealmBrowseFragment() {

    companion object {
        fun create(): TvBrowseFragment {
            return TvBrowseFragment()
        }
    }

    private var profileRowHelper: ProfileRowHelper? = null

    /**
     * Holds one LiveData per category id; it is never cleared, so later row rebuilds reuse events
     * that are already loaded instead of fetching them again.
     */
    private val epgLiveDataByCategory = HashMap<Int, MutableLiveData<List<EpgProgramm>>>()

    /**
     * Returns the cached LiveData, or creates it and starts its load; the entry is stored before
     * loadEvents so that onEpgLoaded can find it.
     */
    fun getEpgLiveData(categoryId: Int): LiveData<List<EpgProgramm>> {
        var liveData = epgLiveDataByCategory[categoryId]
        if (liveData == null) {
            liveData = MutableLiveData<List<EpgProgramm>>()
            epgLiveDataByCategory[categoryId] = liveData
            loadEvents(categoryId)
        }
        return liveData
    }

    // Created on first access, which also starts loading
    private val channelsLiveData by lazy {
        val liveData = MutableLiveData<List<Channel>>()
        // The request's result arrives later through onChannelsLoaded, after this initializer has
        // already returned the LiveData.
        loadChannels()
        liveData
    }

    private val categoriesLiveData by lazy {
        val liveData = MutableLiveData<List<EventCategory>>()
        loadEventCategories()
        liveData
    }

    private val channelDiffCallback = ChannelDiffCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onItemViewClickedListener = ChannelClickListener()
        // populateRows casts this adapter to ArrayObjectAdapter and returns early when it is
        // unset.
        adapter = ArrayObjectAdapter(ListRowPresenter())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first access here creates the categories LiveData and starts the category request;
        // the observer is tied to the view lifecycle.
        categoriesLiveData.observe(viewLifecycleOwner) {
            populateRows(it)
        }

        // Gives the browse view focus so that key input starts within it.
        view.requestFocus()
    }

    fun loadChannels() {
        // Results are observed on the main thread, as the LiveData value setters require; the
        // subscription is added to the inherited disposables.
        val disposable = AppContainer.apiService.getGoStreams()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                ::onChannelsLoaded,
                ::onChannelsError
            )
        disposables.add(disposable)
    }

    fun loadEventCategories() {
        val disposable = AppContainer.apiService.getGoEventCategories()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                ::onCategoriesLoaded,
                ::onCategoriesError
            )
        disposables.add(disposable)
    }

    fun loadEvents(categoryId: Int) {
        val disposable = AppContainer.instance.apiService.getGoEvents(categoryId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onEpgLoaded(categoryId, it) },
                ::onEpgError
            )
        disposables.add(disposable)
    }

    private fun onChannelsLoaded(response: DataResponse<ArrayList<Channel>>) {
        channelsLiveData.value = response.data
    }

    /**
     * Channel and category failures are only logged, so the LiveData gets no value and its rows
     * stay empty.
     */
    private fun onChannelsError(t: Throwable) {
        Timber.e(t)
    }

    private fun onCategoriesLoaded(response: DataResponse<ArrayList<EventCategory>>) {
        categoriesLiveData.value = response.data
    }

    private fun onCategoriesError(t: Throwable) {
        Timber.e(t)
    }

    /**
     * A result for a category that is missing from the map is dropped.
     */
    private fun onEpgLoaded(categoryId: Int, data: DataResponse<ArrayList<EpgProgramm>>) {
        epgLiveDataByCategory[categoryId]?.value = data.data
    }

    /**
     * Event failures are shown to the user as a toast built from the parsed API error.
     */
    private fun onEpgError(t: Throwable) {
        ApiError.fromThrowable(t).data.toast(context)
    }


    private inner class ChannelClickListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            // Channel playback starts only from the live row, and event playback only from a
            // category row; any other item goes to the profile row helper when one is set.
            if (item is Channel) {
                if (AppContainer.instance.deviceInfo.isLoggedIn()) {
                    if (row is LiveRow)
                        PlaybackActivity.startForChannel(context, item.id)
                } else
                    AlertDialog.Builder(context!!)
                        .setMessage(R.string.need_auth_for_play)
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, ::onLoginForChannel)
                        .setNegativeButton(R.string.cancel, null)
                        .show()
            } else if (item is EpgProgramm) {
                if (AppContainer.instance.deviceInfo.isLoggedIn()) {
                    if (row is CategoryRow)
                        PlaybackActivity.startForEvent(context, row.category.id!!, item.id)
                } else
                    AlertDialog.Builder(context!!)
                        .setMessage(R.string.need_auth_for_play)
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, ::onLoginForEpg)
                        .setNegativeButton(R.string.cancel, null)
                        .show()
            } else {
                profileRowHelper?.onItemClicked(item)
            }
        }

        private fun onLoginForChannel(di: DialogInterface, i: Int) {
            // Both login handlers open the login screen for a result and ignore the dialog
            // arguments.
            LoginActivity.startForResult(activity, 9001)
        }

        private fun onLoginForEpg(di: DialogInterface, i: Int) {
            LoginActivity.startForResult(activity, 9001)
        }


    }

    /**
     * Registers for channel updates when constructed, so it must be created while the view
     * lifecycle owner exists; the first instance triggers the channel request.
     */
    inner class LiveRow :
        ListRow(HeaderItem(getString(R.string.live)), ArrayObjectAdapter(ChannelCardPresenter())) {
        init {
            channelsLiveData.observe(viewLifecycleOwner, ::onLiveChannelsLoaded)
        }

        private fun onLiveChannelsLoaded(channels: List<Channel>) {
            val adapter = this.adapter as ArrayObjectAdapter
            adapter.clear()
            // The row's items are replaced wholesale: the list is cleared and refilled with a copy
            // of the new items.
            adapter.addAll(0, channels.toList())
        }
    }

    inner class CategoryRow(val category: EventCategory) :
        ListRow(HeaderItem(category.title), ArrayObjectAdapter(ChannelCardPresenter())) {

        /**
         * Reading this category's LiveData starts its request only the first time that category id
         * is seen.
         */
        init {
            getEpgLiveData(category.id!!).observe(
                viewLifecycleOwner, ::onEventsLoaded
            )
        }

        private fun onEventsLoaded(epgProgramms: List<EpgProgramm>) {
            val adapter = this.adapter as ArrayObjectAdapter
            adapter.clear()
            adapter.addAll(0, epgProgramms.toList())
        }
    }

    /**
     * Runs on every category update: the root adapter is cleared and rebuilt with the live row
     * first, then one row per category in list order.
     */
    private fun populateRows(categories: List<EventCategory>) {
        val adapter = this.adapter as ArrayObjectAdapter? ?: return

        adapter.clear()
        adapter.add(LiveRow())
        for (category in categories) {
            adapter.add(CategoryRow(category))
        }
    }
}
