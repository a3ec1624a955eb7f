/*
 * Shows IPTV channels as Leanback rows: an optional favorites row, an all-channels row and one row
 * per category. Channels are fetched from the API, merged with the user's favorite ids when logged
 * in, and written to Realm. The rows never read the network result directly; each observes its own
 * live Realm query and diffs the new list into its adapter. The category query drives
 * populateRows, which rebuilds the row set and replaces the previous rows' Realm subscriptions.
 * The nested action classes change a channel's favorite state on the server and then mirror it in
 * Realm.
 */
package epg

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import api.client.ApiError
import api.client.DataResponse
import api.client.MetaResponse
import uz.allplay.base.api.meta.Meta
import app.movie.details.DeleteConfirmFragment
import app.fragments.RealmBrowseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.realm.Realm
import io.realm.RealmResults
import io.realm.kotlin.oneOf
import app.util.Logger
import uz.allplay.apptv.R
import uz.allplay.apptv.section.ProfileRowHelper
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.iptv.PlaybackActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.AuthChangedEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.LoginEvent
import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.model.IptvCategory

class ChannelsFragment : RealmBrowseFragment() {
    private var profileRowHelper: ProfileRowHelper? = null
    /**
     * Read only by populateRows, so a change here shows or hides the favorites row only when the
     * category query next emits and the rows are rebuilt.
     */
    private var hasFavorites = false
    /**
     * Null without arguments; 0 when arguments lack the key, because Bundle.getInt defaults to 0,
     * and 0 counts as no channel.
     */
    private var channelId: Int? = null
    /**
     * Shared by every row so setItems only touches cards whose id or content changed.
     */
    private val diffCallback = ChannelDiffCallback()
    /**
     * Holds only the rows' Realm subscriptions, apart from disposables, so rebuilding rows drops
     * them without cancelling network or event subscriptions.
     */
    private val rowDisposables = CompositeDisposable()

    private fun onChannelsLoaded(g: DataResponse<ArrayList<Channel>>) {
        // A response without data stops here, leaving Realm unchanged and the progress bar shown.
        val channels = g.data ?: return

        // For logged-in users the Realm write waits until the favorites request succeeds or fails.
        if (AppContainer.deviceInfo.isLoggedIn()) {
            loadFavorites(channels)
        } else {
            realm?.executeTransaction({ r -> saveChannels(channels, r) })
            progressBarManager.hide()
        }
    }

    // Removes channels that are no longer returned and stores the fresh list
    private fun saveChannels(channels: ArrayList<Channel>, r: Realm) {
        // not() negates the following oneOf, selecting stored channels whose id is absent from the
        // fresh list; e.g. stored 1,2,3 and fetched 2,3,4 deletes 1, then 2,3,4 are written.
        val prev = r.where(Channel::class.java).not()
        val ids = channels.map { it.id }.toTypedArray()
        prev.oneOf("id", ids).findAll().deleteAllFromRealm()

        // Upserts by primary key, so stored channels are overwritten with fetched values, fav
        // included.
        r.insertOrUpdate(channels)
    }

    private fun onChannelsError(e: Throwable) {
        progressBarManager.hide()
        ApiError.fromThrowable(e).data.toast(context)
    }

    /**
     * Both auth events refetch so stored channels and their fav flags follow the current account.
     */
    private fun onLoginEvent(event: LoginEvent) {
        loadChannels()
    }

    /**
     * When the user is now logged out, onChannelsLoaded skips favorites and saves channels as
     * returned.
     */
    private fun onLogoutEvent(event: AuthChangedEvent) {
        loadChannels()
    }

    private fun populateRows(g: RealmResults<IptvCategory>) {
        Logger.d(g.toString())
        // onCreate sets this adapter before the category subscription starts.
        val rowsAdapter = adapter as ArrayObjectAdapter? ?: return

        // Disposes the old rows' Realm subscriptions first, so no removed row keeps updating its
        // adapter.
        rowDisposables.clear()
        rowsAdapter.clear()
        // Row order: favorites when hasFavorites is true, then all channels, then categories by
        // ascending num.
        if (hasFavorites)
            rowsAdapter.add(FavoritesRow())
        rowsAdapter.add(AllChannelsRow())
        for (cat in g) {
            rowsAdapter.add(CategoryRow(cat))
        }
    }

    private fun loadFavorites(channels: ArrayList<Channel>) {
        AppContainer.apiService.getChannelFavs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onFavoritesLoaded(channels, it) }, { onFavoritesError(channels, it) })
                .addTo(disposables)
    }

    private fun onFavoritesLoaded(channels: ArrayList<Channel>, h: MetaResponse<ArrayList<Int>, Meta>) {
        // A response without data returns before anything is saved or the progress bar changes.
        val favIds = h.data ?: return
        hasFavorites = favIds.isNotEmpty()

        // Only sets fav to true; channels outside favIds keep the fav value they arrived with,
        // e.g. favIds [5] marks channel 5 and leaves channel 7 as fetched.
        for (c in channels) {
            if (favIds.contains(c.id))
                c.fav = true
        }

        realm?.executeTransaction({ r -> saveFavoriteFlags(channels, r) })
    }

    private fun saveFavoriteFlags(channels: ArrayList<Channel>, r: Realm) {
        // Same prune-then-upsert as saveChannels, applied after the flags were set.
        val prev = r.where(Channel::class.java).not()
        val ids = channels.map { it.id }.toTypedArray()
        prev.oneOf("id", ids).findAll().deleteAllFromRealm()

        r.insertOrUpdate(channels)
    }

    private fun onFavoritesError(channels: ArrayList<Channel>, e: Throwable) {
        // Channels are still stored, with no favorite ids merged in, when the favorites request
        // fails.
        realm?.executeTransaction({ r -> saveChannelsOnError(channels, r) })

        progressBarManager.hide()
        ApiError.fromThrowable(e).data.toast(context)
    }

    private fun saveChannelsOnError(channels: ArrayList<Channel>, r: Realm) {
        val prev = r.where(Channel::class.java).not()
        val ids = channels.map { it.id }.toTypedArray()
        prev.oneOf("id", ids).findAll().deleteAllFromRealm()

        r.insertOrUpdate(channels)
    }

    private fun loadChannels() {
        // Each call adds a new subscription; an earlier request still pending is not cancelled, so
        // responses apply in arrival order.
        AppContainer.apiService.getIptvChannels()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onChannelsLoaded(it) }, { onChannelsError(it) })
                .addTo(disposables)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onItemViewClickedListener = ChannelItemClickListener()

        // One ListRowPresenter renders every row type, since each row class extends ListRow.
        val presenterSelector = ListRowPresenter()
        val rowsAdapter = ArrayObjectAdapter(presenterSelector)
        adapter = rowsAdapter

        channelId = arguments?.getInt("channel_id")

        EventBus
                .observe(LoginEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onLoginEvent(it) })
                .addTo(disposables)

        EventBus
                .observe(AuthChangedEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onLogoutEvent(it) })
                .addTo(disposables)

        // findAllAsync first emits unloaded results, which the filter skips; every later change to
        // the categories rebuilds all rows.
        realm?.let { realm ->
            realm.where(IptvCategory::class.java).sort("num").findAllAsync()
                    .asFlowable().filter { it.isLoaded }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ populateRows(it) })
                    .addTo(disposables)
        }

        // Starts playback of the passed channel at once, with the same last argument as a
        // favorites-row click.
        channelId?.let {
            if (it != 0)
                PlaybackActivity.start(context, it, null, true)
        }

        // Rows first show what Realm already holds; this fetch replaces it when it returns.
        loadChannels()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.requestFocus()
    }

    override fun onDestroy() {
        // rowDisposables is cleared explicitly because row subscriptions are not in disposables.
        rowDisposables.clear()
        super.onDestroy()
    }

    private inner class ChannelItemClickListener : OnItemViewClickedListener {
        override fun onItemClicked(
                itemViewHolder: Presenter.ViewHolder,
                item: Any,
                rowViewHolder: RowPresenter.ViewHolder,
                row: Row) {
            // Only Channel items start playback; other items go to profileRowHelper, which does
            // nothing while null.
            if (item is Channel) {
                if (AppContainer.deviceInfo.isLoggedIn()) {
                    // Row type picks the call: a category row passes its category id, the
                    // favorites row passes true and the all-channels row false as the last
                    // argument.
                    when (row) {
                        is CategoryRow ->
                            PlaybackActivity.startWithCategory(context, item.id, row.category.id)
                        is FavoritesRow ->
                            PlaybackActivity.start(context, item.id, null, true)
                        is AllChannelsRow ->
                            PlaybackActivity.start(context, item.id, null, false)
                    }
                } else {
                    // Guests get a prompt; choosing login starts LoginActivity for a result with
                    // request code 9001.
                    AlertDialog.Builder(context!!)
                            .setMessage(R.string.need_auth_for_play)
                            .setCancelable(true)
                            .setPositiveButton(R.string.login) { dialog, which ->
                                LoginActivity.startForResult(activity, 9001)
                            }
                            .setNegativeButton(R.string.cancel, null)
                            .show()
                }
            } else {
                profileRowHelper?.onItemClicked(item)
            }
        }
    }

    inner class AllChannelsRow(
    ) : ListRow(
            HeaderItem(getString(R.string.all_channels)),
            ArrayObjectAdapter(ChannelCardPresenter(
                    AddFavoriteAction(this@ChannelsFragment))
            )
    ) {
        /**
         * Each new row subscribes here. The subscription lasts until the fragment's disposables
         * are cleared, which populateRows does before it builds new rows, and onDestroy.
         */
        init {
            // Unfiltered query, so the row mirrors the whole Channel table as the save methods
            // leave it.
            realm?.where(Channel::class.java)
                    ?.findAllAsync()?.asFlowable()
                    ?.filter { it.isLoaded }
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({ updateAllChannels(it) })
                    ?.addTo(rowDisposables)
        }

        private fun updateAllChannels(g: RealmResults<Channel>) {
            // The cast holds because the constructor hands an ArrayObjectAdapter to ListRow.
            val arrayObjectAdapter = adapter as ArrayObjectAdapter
            // Diffing keeps unchanged cards and only adds, removes or rebinds changed ones.
            arrayObjectAdapter.setItems(g.toList(), diffCallback)
        }
    }

    /**
     * Given to the all-channels row's card presenter; invoking it with a channel opens a
     * confirmation step, and the server is called only if that step invokes
     * AddFavoriteConfirmAction.
     */
    class AddFavoriteAction(private val fragment: ChannelsFragment) : (Channel) -> Unit {
        override fun invoke(item: Channel) {
            GuidedStepSupportFragment.add(
                    fragment.parentFragmentManager,
                    DeleteConfirmFragment.create(
                            fragment.getString(R.string.add_to_fav),
                            fragment.getString(R.string.are_you_sure_add_fav),
                            false,
                            AddFavoriteConfirmAction(fragment, item)
                    )
            )
        }

        class AddFavoriteConfirmAction internal constructor(
                private val fragment: ChannelsFragment, private val channel: Channel
        ) : (Any) -> Unit {
            /**
             * The argument is unused; the request joins fragment.disposables with the fragment's
             * other network work.
             */
            override fun invoke(ignore: Any) {
                AppContainer.apiService
                        .putChannelFav(channel.id, Any())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ onFavoriteAdded(it) }, { onFavoriteError(it) })
                        .addTo(fragment.disposables)
            }

            private fun onFavoriteAdded(g: DataResponse<Any>) {
                fragment.realm?.executeTransaction({ r -> markFavorite(r) })
            }

            /**
             * Finds the stored copy by id; if it was pruned meanwhile, findFirst returns null and
             * nothing changes. hasFavorites is not touched here.
             */
            private fun markFavorite(r: Realm) {
                val c = r.where(Channel::class.java)
                        .equalTo("id", channel.id)
                        .findFirst() as Channel?
                c?.fav = true
            }

            private fun onFavoriteError(e: Throwable) {
                // requireContext throws if the fragment is detached when the error arrives.
                ApiError.fromThrowable(e).data.toast(fragment.requireContext())
            }
        }
    }

    /**
     * Row for one category; its query matches channels whose categories link contains this
     * category's id.
     */
    inner class CategoryRow(val category: IptvCategory
    ) : ListRow(
            HeaderItem(category.localizedName),
            ArrayObjectAdapter(ChannelCardPresenter(
                    CategoryAddFavoriteAction(this@ChannelsFragment))
            )
    ) {
        init {
            // Filtering on isLoaded keeps the empty first async emission from clearing the row.
            realm?.where(Channel::class.java)
                    ?.equalTo("categories.id", category.id)
                    ?.findAllAsync()?.asFlowable()
                    ?.filter { it.isLoaded }
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({ updateCategoryChannels(it) })
                    ?.addTo(rowDisposables)
        }

        private fun updateCategoryChannels(g: RealmResults<Channel>) {
            val listRow = adapter as ArrayObjectAdapter
            listRow.setItems(g.toList(), diffCallback)
        }
    }

    /**
     * Same flow as AddFavoriteAction, for cards in category rows.
     */
    class CategoryAddFavoriteAction(private val fragment: ChannelsFragment) : (Channel) -> Unit {
        override fun invoke(item: Channel) {
            GuidedStepSupportFragment.add(
                    fragment.parentFragmentManager,
                    DeleteConfirmFragment.create(
                            fragment.getString(R.string.add_to_fav),
                            fragment.getString(R.string.are_you_sure_add_fav),
                            false,
                            CategoryAddFavoriteConfirmAction(fragment, item)
                    )
            )
        }

        class CategoryAddFavoriteConfirmAction internal constructor(
                private val fragment: ChannelsFragment, private val channel: Channel
        ) : (Any) -> Unit {
            /**
             * Same request and Realm update as AddFavoriteConfirmAction, so a channel favorited
             * here appears in the favorites row through its fav query.
             */
            override fun invoke(ignore: Any) {
                AppContainer.apiService
                        .putChannelFav(channel.id, Any())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ onFavoriteAdded(it) }, { onFavoriteError(it) })
                        .addTo(fragment.disposables)
            }

            private fun onFavoriteAdded(g: DataResponse<Any>) {
                fragment.realm?.executeTransaction({ r -> markFavorite(r) })
            }

            private fun markFavorite(r: Realm) {
                val c = r.where(Channel::class.java)
                        .equalTo("id", channel.id)
                        .findFirst() as Channel?
                c?.fav = true
            }

            private fun onFavoriteError(e: Throwable) {
                ApiError.fromThrowable(e).data.toast(fragment.requireContext())
            }
        }
    }

    /**
     * Added only when hasFavorites is true at rebuild time.
     */
    inner class FavoritesRow : ListRow(
            HeaderItem(getString(R.string.fav)),
            ArrayObjectAdapter(ChannelCardPresenter(
                    RemoveFavoriteAction(this@ChannelsFragment))
            )
    ) {
        init {
            // Live query on fav == true, so setting or clearing the flag adds or removes the card
            // without rebuilding rows.
            realm?.where(Channel::class.java)
                    ?.equalTo("fav", true)
                    ?.findAllAsync()?.asFlowable()
                    ?.filter { it.isLoaded }
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({ updateFavoriteChannels(it) })
                    ?.addTo(rowDisposables)
        }

        private fun updateFavoriteChannels(g: RealmResults<Channel>) {
            val arrayObjectAdapter = adapter as ArrayObjectAdapter
            arrayObjectAdapter.setItems(g.toList(), diffCallback)
        }
    }

    /**
     * Used by the favorites row; passes true to DeleteConfirmFragment where the add actions pass
     * false.
     */
    class RemoveFavoriteAction(private val fragment: ChannelsFragment) : (Channel) -> Unit {
        override fun invoke(item: Channel) {
            GuidedStepSupportFragment.add(
                    fragment.parentFragmentManager,
                    DeleteConfirmFragment.create(
                            fragment.getString(R.string.remove_from_favorites),
                            fragment.getString(R.string.are_you_sure_fav),
                            true,
                            RemoveFavoriteConfirmAction(fragment, item)
                    )
            )
        }

        class RemoveFavoriteConfirmAction internal constructor(
                private val fragment: ChannelsFragment, private val channel: Channel
        ) : (Any) -> Unit {
            override fun invoke(ignore: Any) {
                AppContainer.apiService
                        .deleteChannelFav(channel.id)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ onFavoriteRemoved(it) }, { onFavoriteError(it) })
                        .addTo(fragment.disposables)
            }

            private fun onFavoriteRemoved(g: DataResponse<Any>) {
                fragment.realm?.executeTransaction({ r -> markUnfavorite(r) })
            }

            /**
             * Clearing fav drops the channel from the favorites query; the row stays even when
             * empty, since hasFavorites keeps its value.
             */
            private fun markUnfavorite(r: Realm) {
                val c = r.where(Channel::class.java)
                        .equalTo("id", channel.id)
                        .findFirst() as Channel?
                c?.fav = false
            }

            private fun onFavoriteError(e: Throwable) {
                ApiError.fromThrowable(e).data.toast(fragment.requireContext())
            }
        }
    }

    companion object {
        /**
         * -1 leaves the key out, so onCreate reads 0 and skips playback, as it does for
         * getInstance(0); getInstance(42) starts channel 42 on creation.
         */
        fun getInstance(channelId: Int) : ChannelsFragment {
            val fragment = ChannelsFragment()

            val args = Bundle()
            if (channelId != -1) {
                args.putInt("channel_id", channelId)
            }

            fragment.arguments = args
            return fragment
        }
    }
}
