/*
 * Builds a Leanback browse screen for one section: a fixed live-channels row followed by one row
 * per event category. Loading is lazy and chained. Observing the categories LiveData in
 * onViewCreated starts the categories request, and its result drives populateRows. Each row that
 * populateRows creates then starts its own data: the channel list for the live row, and a
 * per-category program list through getEpgPrograms for the others. Responses arrive on the main
 * thread into MutableLiveData that the rows observe with the view lifecycle, and clicks are routed
 * by item type and row type and gated on login.
 */
package app.live

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.DiffCallback as o_2
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener as f1_2
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row as v1_2
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData as r_2
import background.BackgroundLoader
import api.client.ApiError
import api.client.DataResponse
import app.fragments.BrowseRealmFragment
import timber.log.Timber
import uz.allplay.apptv.R
import uz.allplay.apptv.section.ProfileRowHelper
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.go.PlaybackActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.model.EpgProgramm
import uz.allplay.base.api.model.EventCategory
import uz.allplay.base.api.model.Section
import io.reactivex.android.schedulers.AndroidSchedulers
import androidx.leanback.widget.HeaderItem as m0_2
import androidx.leanback.widget.ListRow as w0_2
import io.reactivex.rxkotlin.addTo as a

class LiveTvFragment : BrowseRealmFragment() {

    /**
     * Read from the arguments in onCreate; its name becomes the browse title.
     */
    private var section: Section? = null

    /**
     * Created only in populateRows, so until the first category list arrives, clicks on items that
     * are neither channels nor programs do nothing.
     */
    private var profileRowHelper: ProfileRowHelper? = null

    /**
     * Maps a category id to the LiveData its programs are pushed into; getEpgPrograms creates
     * entries and onEpgLoaded writes through them.
     */
    private val epgCache = HashMap<Int, r_2<List<EpgProgramm>>>()

    /**
     * The first access to the value starts the channel request and returns the LiveData that
     * onChannelsLoaded fills; until the response arrives, the LiveData holds no value and
     * observers receive nothing.
     */
    private val channels = lazy {
        val liveData = r_2<List<Channel>>()
        loadChannels()
        liveData
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if no arguments were set. API 33 and above use the typed
        // getSerializable overload and older versions use a cast; in both cases a missing or
        // mistyped "section" fails the !! with an exception.
        val bundle = requireArguments()

        section = (if (Build.VERSION.SDK_INT >= 33) {
            bundle.getSerializable("section", Section::class.java)
        } else {
            bundle.getSerializable("section") as? Section
        })!!

        title = section!!.name
        headersState = BrowseSupportFragment.HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true
        brandColor = ContextCompat.getColor(requireContext(), R.color.fastlane_background)
        onItemViewClickedListener = ItemClickListener()
        // Starts empty; populateRows fills it once categories arrive.
        adapter = ArrayObjectAdapter(ListRowPresenter())

        BackgroundLoader(requireActivity()).setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.background)!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first access here creates the categories LiveData and starts its request, so loading
        // begins only once a view lifecycle exists for the rows to observe.
        categoriesLiveData.observe(viewLifecycleOwner) { this.populateRows(it) }
    }

    private val channelsLiveData: r_2<List<Channel>> get() = channels.value

    /**
     * Same lazy pattern as channels: the request runs on the first access of categoriesLiveData.
     */
    private val categories = lazy<r_2<List<EventCategory>>> {
        val liveData = r_2<List<EventCategory>>()
        loadCategories()
        liveData
    }

    private val categoriesLiveData get() = categories.value

    /**
     * Returns one shared LiveData per category id. The first call for an id creates it, stores it
     * before loadEpg starts the request so that onEpgLoaded can find it, and returns it. Later
     * calls for the same id get that LiveData back without a new request. For example,
     * CategoryRows for id 7 built by two populateRows calls share one request, and the second row
     * receives the value already loaded.
     */
    fun getEpgPrograms(id: Int): LiveData<List<EpgProgramm>> {
        return epgCache.getOrPut(id) {
            val result = r_2<List<EpgProgramm>>()
            epgCache[id] = result
            loadEpg(id)
            result
        }
    }

    /**
     * Results are observed on the main thread because LiveData.value may only be set there; the
     * subscription is added to disposables.
     */
    fun loadChannels() {
        AppContainer.apiService.getGoStreams()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onChannelsLoaded, this::onChannelsError)
            .a(disposables)
    }

    fun loadCategories() {
        AppContainer.apiService.getGoEventCategories()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onCategoriesLoaded, this::onCategoriesError)
            .a(disposables)
    }

    /**
     * The id keys both the request and the cache entry that onEpgLoaded updates.
     */
    fun loadEpg(categoryId: Int) {
        AppContainer.apiService.getGoEvents(categoryId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { this.onEpgLoaded(categoryId, it) },
                { this.onEpgError(it) })
            .a(disposables)
    }

    private fun onChannelsLoaded(channelResponse: DataResponse<ArrayList<Channel>>) {
        channelsLiveData.value = channelResponse.data
    }

    private fun onChannelsError(throwable: Throwable) {
        Timber.e(throwable)
    }

    private fun onCategoriesLoaded(categoriesResponse: DataResponse<ArrayList<EventCategory>>) {
        categoriesLiveData.value = categoriesResponse.data
    }

    private fun onCategoriesError(throwable: Throwable) {
        Timber.e(throwable)
    }

    private fun onEpgLoaded(categoryId: Int, programsResponse: DataResponse<ArrayList<EpgProgramm>>) {
        // If no cache entry exists for the id, the response is dropped.
        epgCache[categoryId]?.value = programsResponse.data
    }

    private fun onEpgError(throwable: Throwable) {
        // Channel and category errors are only logged, but a program load failure is shown to the
        // user as a toast.
        ApiError.fromThrowable(throwable).data.toast(context)
    }

    /**
     * Rebuilds every row on each category update. The live row is always first, followed by one
     * CategoryRow per category in list order. The list must be non-null, and each new row
     * subscribes to its data in its init block.
     */
    private fun populateRows(categories: List<EventCategory>?) {
        // Returns only when no adapter is set; an adapter of another type makes the cast throw.
        val rowsAdapter = adapter as ArrayObjectAdapter? ?: return

        rowsAdapter.clear()

        rowsAdapter.add(LiveRow())

        for (category in categories!!) {
            rowsAdapter.add(CategoryRow(category))
        }

        profileRowHelper = ProfileRowHelper(AppContainer.billingRepository, this)
    }

    /**
     * A row of channels; constructing it subscribes to channelsLiveData, which on first use starts
     * the channel request.
     */
    inner class LiveRow : ListRow(HeaderItem(getString(R.string.live)), ArrayObjectAdapter(ChannelCardPresenter())) {
        init {
            channelsLiveData.observe(viewLifecycleOwner) { this.onChannelsLoaded(it) }
        }

        /**
         * Replaces the whole row content with the new list on each update; a null list throws.
         */
        private fun onChannelsLoaded(channels: List<Channel>?) {
            val adapter = this.adapter as ArrayObjectAdapter
            adapter.clear()
            adapter.addAll(0, channels!!.toMutableList())
        }
    }

    /**
     * A row of one category's programs, looked up by category.id, which must be non-null; rows for
     * the same id share one cached LiveData and request.
     */
    inner class CategoryRow(val category: EventCategory) :
        w0_2(m0_2(category.title), ArrayObjectAdapter(ChannelCardPresenter())) {
        init {
            getEpgPrograms(category.id!!).observe(viewLifecycleOwner) { this.onEventsLoaded(it) }
        }

        private fun onEventsLoaded(events: List<EpgProgramm>?) {
            val adapter = this.adapter as ArrayObjectAdapter
            adapter.clear()
            adapter.addAll(0, events!!.toMutableList())
        }
    }

    /**
     * Treats two channels as the same item when their ids match, and as unchanged when they are
     * equal by equals.
     */
    private class ChannelDiffCallback : o_2<Channel>() {
        override fun areItemsTheSame(oldItem: Channel, newItem: Channel): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Channel, newItem: Channel): Boolean {
            return oldItem == newItem
        }
    }

    private val diffCallback = ChannelDiffCallback()

    private inner class ItemClickListener : f1_2 {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: v1_2
        ) {
            // Channels start playback only from the live row, and programs only from a category
            // row. In either case, a logged-out user gets a dialog whose login button starts
            // LoginActivity with request code 9001.
            if (item is Channel) {
                if (AppContainer.deviceInfo.isLoggedIn()) {
                    when (row) {
                        is LiveRow -> PlaybackActivity.startForChannel(context, item.id)
                        else -> {
                        }
                    }
                } else {
                    AlertDialog.Builder(requireContext())
                        .setMessage(R.string.need_auth_for_play)
                        .setCancelable(true)
                        .setPositiveButton(R.string.login) { _, _ ->
                            LoginActivity.startForResult(
                                activity,
                                9001
                            )
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            } else if (item is EpgProgramm) {
                if (AppContainer.deviceInfo.isLoggedIn()) {
                    // Program playback needs both the category id of the row that holds the item
                    // and the program id.
                    when (row) {
                        is CategoryRow -> PlaybackActivity.startForEvent(context, row.category.id!!, item.id)
                        else -> {
                        }
                    }
                } else {
                    AlertDialog.Builder(requireContext())
                        .setMessage(R.string.need_auth_for_play)
                        .setCancelable(true)
                        .setPositiveButton(R.string.login) { _, _ ->
                            LoginActivity.startForResult(
                                activity,
                                9001
                            )
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            } else {
                // Any other item goes to the profile row helper, if populateRows has created it.
                profileRowHelper?.onItemClicked(item)
            }
        }
    }

    companion object {
        /**
         * Stores the section under the key that onCreate reads back; onCreate fails if the
         * arguments lack it.
         */
        fun newInstance(section: Section): LiveTvFragment {
            val fragment = LiveTvFragment()

            val args = Bundle()
            args.putSerializable("section", section)
            fragment.arguments = args

            return fragment
        }
    }
}
