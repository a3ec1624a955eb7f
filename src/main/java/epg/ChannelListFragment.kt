/*
 * Shows a RecyclerView of channels read from Realm, filtered by the fragment's arguments, and
 * marks one of them as current. Each row shows the channel icon, name, quality and premium badges,
 * and the first programme from an EPG map that is fetched from the API and fetched again at random
 * intervals. Realm changes and EPG fetches both replace shared state (channels, epgMap) on the
 * main thread and then redraw the whole adapter. Clicking a row moves currentIndex, redraws the
 * old and new rows, and passes the channel to the listener taken in onAttach from the hosting
 * PlaybackActivity's current fragment.
 */
package epg

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.fragments.RealmFragment
import com.bumptech.glide.Glide
import app.binding.ChannelItemBinding
import app.binding.IptvChannelsFragmentBinding
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.math.max
import app.util.Logger
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.functions.Consumer as f_2
import app.util.UiUtils
import uz.allplay.apptv.R
import uz.allplay.apptv.section.iptv.PlaybackActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.model.EpgProgramm
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo as a

class ChannelListFragment : RealmFragment() {

    /**
     * Stays null unless the host is a PlaybackActivity whose current fragment passes the check in
     * onAttach. While it is null, clicks still move the selection but are reported to no one.
     */
    private var selectionListener: ChannelSelectionListener? = null
    private var channelsLoaded = false
    /**
     * Non-null only between onCreateView and onDestroyView; getBinding throws outside that span.
     */
    private var binding: IptvChannelsFragmentBinding? = null

    /**
     * Backing list of the adapter. It is cleared and refilled on every Realm emission, so the
     * adapter keeps the same reference.
     */
    private val channels = ArrayList<Channel>()

    private val adapter = ChannelAdapter()

    /**
     * Maps a channel id to its programmes; bindChannel reads only element 0. loadEpg swaps the
     * whole map and never merges into it.
     */
    private var epgMap = HashMap<Int, ArrayList<EpgProgramm>>()
    /**
     * Adapter position of the selected channel. -1 means none has been chosen yet, which lets the
     * first Realm load pick the row from the channel_id argument.
     */
    private var currentIndex = -1


    private fun getBinding(): IptvChannelsFragmentBinding {
        return binding!!
    }

    private fun loadEpg() {
        // On error the stack trace is only printed, and the previous epgMap stays in place.
        val boards = AppContainer.apiService.getEpgList(null, 0, 0)
        boards.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    response.data?.let { data ->
                        epgMap = data
                        // Every row is rebound so each one shows its new first programme.
                        adapter.notifyDataSetChanged()
                    }

                }, { error -> error.printStackTrace() })
                .a(disposables)
    }

    private fun scheduleEpgRefresh() {
        // The delay is 10 to 59 seconds: nextInt(50) gives 0..49, plus 10. Each firing fetches and
        // schedules the next timer, so the refresh chain continues as one timer after another.
        // Each timer is added to disposables.
        io.reactivex.Observable.timer((randomizer.nextInt(50) + 10).toLong(), TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    loadEpg()
                    scheduleEpgRefresh()
                }
                .a(disposables)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is the activity's current fragment, not the activity itself.
        if (context is PlaybackActivity && context.currentFragment is PlaybackEpgFragment.PlaybackListener) {
            selectionListener = context.currentFragment as ChannelSelectionListener?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = IptvChannelsFragmentBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that a recreated fragment restores the selection instead of computing it again
        // from channel_id.
        outState.putInt("index", currentIndex)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments nothing is set up: no adapter, no EPG load and no channel query.
        val args = arguments ?: return

        savedInstanceState?.let {
            currentIndex = it.getInt("index", -1)
        }

        getBinding().channels.adapter = adapter


        // The first fetch runs now, because scheduleEpgRefresh fires only after its first delay.
        loadEpg()
        scheduleEpgRefresh()

        getRealm()?.let { realm ->
            val query = realm.where(Channel::class.java)

            // On API 33 and later the typed getSerializable is used; older releases use the
            // untyped one with a safe cast. In both cases a missing or non-Int value gives null,
            // and then no category filter is applied.
            val categoryId: Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getSerializable("category_id", Int::class.javaObjectType)
            } else {
                args.getSerializable("category_id") as? Int
            }
            categoryId?.let { category_id ->
                query.equalTo("categories.id", category_id)
            }

            val fav: Boolean? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getSerializable("fav", Boolean::class.javaObjectType)
            } else {
                args.getSerializable("fav") as? Boolean
            }
            // A null or false flag leaves favourites unfiltered.
            if (fav == true) {
                query.equalTo("fav", true)
            }

            // Emissions from before the async query has finished are dropped by the isLoaded
            // filter. Each later change to the matching channels emits again.
            query.findAllAsync().asFlowable()
                    .filter { it.isLoaded }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { res ->
                        Logger.log("channels updated: $res")
                        channels.clear()
                        channels.addAll(res)
                        // The start row is chosen only on the first load and only when no saved
                        // index exists. Example: channel_id 7 at position 3 gives 3. An id that is
                        // not in the list makes indexOfFirst return -1, which max raises to 0.
                        // getInt returns 0 when channel_id is absent.
                        if (currentIndex < 0) {
                            currentIndex = max(0, channels.indexOfFirst { it.id == args.getInt("channel_id") })
                        }


                        adapter.notifyDataSetChanged()
                        // Every Realm update scrolls the list back to the current row.
                        getBinding().channels.scrollToPosition(currentIndex)

                        channelsLoaded = true
                    }
                    .a(disposables)
        }
    }

    companion object {
        /**
         * The arguments should carry what onViewCreated reads: an optional category_id and fav as
         * Serializable values, and channel_id as an Int.
         */
        fun newInstance(args: Bundle): ChannelListFragment {
            val fragment = ChannelListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Implemented by the host's current fragment. Row clicks call onChannelSelected with both
     * flags set to true.
     */
    interface ChannelSelectionListener {
        fun getCurrentChannel() : Channel?
        fun getCurrentEpgProgram() : EpgProgramm?

        fun onChannelSelected(channel: Channel, boolean: Boolean, fav: Boolean)
    }

    /**
     * Used only by scheduleEpgRefresh to spread out the refresh delays.
     */
    private val randomizer = Random()

    private inner class ChannelAdapter : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {
        private var mv: RecyclerView? = null
        // Formats programme start times in the device's default locale, for example 20:30.
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        private inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val binding: ChannelItemBinding = ChannelItemBinding.bind(itemView)

            init {
                // throttleLast emits only the last click of each 500 ms window, so a burst of
                // clicks selects once. The subscription goes into the fragment's disposables, not
                // into anything owned by the holder.
                itemView.clicks()
                    .throttleLast(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter { adapterPosition != RecyclerView.NO_POSITION }
                        .subscribe(f_2 {
                            // The old index is kept so that both the previously selected row and
                            // the new row are redrawn with the right background.
                            val curr = currentIndex
                            currentIndex = adapterPosition
                            notifyItemChanged(curr)
                            notifyItemChanged(currentIndex)

                            // The filter above drops clicks on rows that are no longer bound to a
                            // position, so currentIndex points into channels here.
                            selectionListener?.onChannelSelected(channels[currentIndex], true, true)
                        }).a(disposables)
            }

            fun bindChannel(channel: Channel, index: Int) {
                // The listener captures index from this bind, and a rebind replaces it. On losing
                // focus, the row gets the selected or the transparent background depending on
                // whether it is the current one.
                itemView.setOnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) {
                        UiUtils.setScale(view, 1.03f)
                        view.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.accent_transparent))
                    } else {
                        UiUtils.setScale(view, 1.0f)
                        if (currentIndex == index) {
                            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.selected))
                        } else {
                            view.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.transparent))
                        }
                    }
                }

                val icon = channel.icon?.url_100x100
                // TextUtils.isEmpty covers both null and empty URLs; in either case no Glide load
                // is started.
                if (!TextUtils.isEmpty(icon)) {
                    Glide.with(binding.icon)
                        .load(icon)
                        .into(binding.icon)
                }
                binding.title.text = channel.name

                // Matching is case-sensitive. Any other value, including null, hides the badge.
                when (channel.inputQuality) {
                    "fullhd" -> {
                        binding.hdBadge.setText(R.string.badge_fullhd)
                        binding.hdBadge.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.badge_fullhd))
                        binding.hdBadge.visibility = View.VISIBLE
                    }
                    "4k" -> {
                        binding.hdBadge.setText(R.string.badge_4k)
                        binding.hdBadge.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.badge_4k))
                        binding.hdBadge.visibility = View.VISIBLE
                    }
                    "hd" -> {
                        binding.hdBadge.setText(R.string.badge_hd)
                        binding.hdBadge.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.badge_hd))
                        binding.hdBadge.visibility = View.VISIBLE
                    }
                    else -> binding.hdBadge.visibility = View.GONE
                }
                // Channels in category 9 get the premium badge
                val premium = channel.categories?.find { category -> category.id == 9 }
                binding.premiumBadge.visibility = if (premium != null) View.VISIBLE else View.GONE
                // Sets the background for the unfocused state; the focus listener replaces it
                // while the row has focus.
                if (currentIndex == index) {
                    itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.selected))
                } else {
                    itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.transparent))
                }

                // Shown only when the channel has at least one programme in epgMap. Example: a
                // start of 20:30 and the name News render as "20:30: News".
                if (epgMap[channel.id]?.getOrNull(0) != null) {
                    val epg = epgMap[channel.id]?.get(0)
                    binding.epg.visibility = View.VISIBLE
                    binding.epg.text = String.format("%s: %s", timeFormat.format(epg?.startAt), epg?.name)
                } else {
                    binding.epg.visibility = View.GONE
                }
            }

        }



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.player_channel_item, parent, false)
            return ChannelViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
            // The position doubles as the index that bindChannel compares with currentIndex.
            holder.bindChannel(channels[position], position)
        }


        override fun getItemCount(): Int {
            return channels.size
        }


        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            mv = recyclerView
        }

    }
}
