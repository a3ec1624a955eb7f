/*
 * Shows a scrollable programme guide for the channel that is playing, next to the player, and
 * pages more programmes in as the user nears either end of the list. loadEpg turns the paging
 * state (loadedCount, direction, the next/prev windows and noMore flags) into a start/end window
 * for getEpgList. On the main thread it keeps the first programme per ID and passes the result to
 * EpgAdapter.addPrograms, which adds date headers and returns the row of the current programme. A
 * scroll is then queued in pendingScroll and run after the next layout pass. ChannelEpg events
 * from the EventBus either refresh the rows or reset paging and load another channel.
 */
package epg

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.EpgListBinding
import app.binding.ProgramItemBinding
import app.binding.TextViewBinding
import com.bumptech.glide.Glide
import app.fragments.RealmFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.R
import uz.allplay.apptv.section.iptv.PlaybackActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.ChannelEpg
import uz.allplay.apptv.util.EpgUpdateEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.model.EpgProgramm
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlaybackEpgFragment : RealmFragment() {
    /**
     * Holds the view binding only between onCreateView and onDestroyView; the binding getter
     * throws outside that span.
     */
    private var _binding: EpgListBinding? = null
    private val binding: EpgListBinding
        get() = _binding!!

    /**
     * Stays null unless the host is a PlaybackActivity whose currentFragment implements
     * PlaybackListener; when null, nothing loads on view creation, clicks play nothing and no row
     * is marked as playing.
     */
    private var listener: PlaybackListener? = null
    private lateinit var epgAdapter: EpgAdapter
    private var channel: Channel? = null

    /**
     * A value of 1 means the next load starts fresh: it clears the list and uses the initial
     * window. Each non-empty response increments it, so later loads page further out.
     */
    private var loadedCount = 1

    /**
     * These initial bounds are passed unchanged as start and end to getEpgList; paging windows are
     * derived from them by doubling.
     */
    private val startEpgDayCount = -172800
    private val endEpgDayCount = 172800

    /**
     * nextStart/nextEnd track the window last requested downward, and prevStart/prevEnd track the
     * one last requested upward.
     */
    private var nextStart = startEpgDayCount
    private var nextEnd = endEpgDayCount

    private var prevStart = startEpgDayCount
    private var prevEnd = endEpgDayCount
    private var pendingScroll: (() -> Unit)? = null

    private var noMoreDown = false
    private var noMoreUp = false

    /**
     * Set by the child-selection listener before each paged load; it chooses which window grows
     * and whether new rows go above or below.
     */
    private var direction = Direction.Down

    enum class Direction { Up, Down }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlaybackActivity) {
            if (context.currentFragment is PlaybackListener) {
                listener = context.currentFragment as PlaybackListener
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = EpgListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        epgAdapter = EpgAdapter()
        binding.gridView.adapter = epgAdapter

        // The first load uses the listener's current channel; later paged loads reuse the channel
        // stored by loadEpg.
        listener?.getCurrentChannel()?.let { loadEpg(it) }

        binding.gridView.setOnChildSelectedListener { parent, view, position, id ->
            if (epgAdapter.itemCount == 0) return@setOnChildSelectedListener

            // Loading triggers only on landing exactly five rows from either end. For example,
            // with 40 rows, selecting position 35 pages down and selecting position 5 pages up.
            if (position + 5 == epgAdapter.itemCount) {
                direction = Direction.Down
                channel?.let { loadEpg(it) }
            } else if (position - 5 == 0) {
                direction = Direction.Up
                channel?.let { loadEpg(it) }
            }
        }

        // If the event is for the channel already shown, all rows are rebound so the
        // now/playing/archive markers refresh. Any other channel resets all paging state before
        // loading it.
        val disposable = EventBus.observe(ChannelEpg::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                if (channel != null && event.channel.id == channel!!.id) {
                    epgAdapter.notifyDataSetChanged()
                    return@subscribe
                }
                loadedCount = 1
                nextStart = startEpgDayCount
                nextEnd = endEpgDayCount

                prevStart = startEpgDayCount
                prevEnd = endEpgDayCount

                noMoreDown = false
                noMoreUp = false

                loadEpg(event.channel)
            }
        disposable.addTo(disposables)
    }

    private fun loadEpg(channel: Channel) {
        this.channel = channel
        // Captured before the request so the response handler knows whether this was a fresh load,
        // even if loadedCount changes meanwhile.
        val count = loadedCount

        var start = startEpgDayCount
        var end = endEpgDayCount
        if (loadedCount == 1) {
            start = startEpgDayCount
            end = endEpgDayCount

            nextStart = start
            nextEnd = end

            prevStart = start
            prevEnd = end

            noMoreDown = false
            noMoreUp = false
        } else {
            // Each page doubles the outer bound. Up: end = prevStart = -172800 and start =
            // -345600, then the next up page gives -345600..-691200. Down: start = nextEnd =
            // 172800 and end = 345600.
            if (direction == Direction.Up) {
                end = prevStart
                prevEnd = end

                start = end * 2
                prevStart = start
            } else {
                start = nextEnd
                nextStart = start

                end = start * 2
                nextEnd = end
            }
        }
        // When the direction is exhausted, no request is made and loadedCount returns to 1.
        if (direction == Direction.Up && noMoreUp) {
            loadedCount = 1
            return
        }
        if (direction == Direction.Down && noMoreDown) {
            loadedCount = 1
            return
        }
        val disposable = AppContainer.apiService.getEpgList(channel.id, start, end)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val epgData = it.data ?: return@subscribe
                // Drops a response that arrives after the user has moved to another channel, so
                // its programmes never mix into the new list.
                if (channel.id != this.channel?.id) return@subscribe
                // The whole response is broadcast before it is filtered to this channel and
                // de-duplicated.
                EventBus.post(EpgUpdateEvent(epgData))
                // Keep only the first programme for each ID.
                val data: ArrayList<EpgProgramm> = ArrayList()
                // The response data is a map keyed by channel ID; only this channel's list is
                // used.
                val epgList = epgData[channel.id]
                if (epgList != null) {
                    val epgListDistinct = epgList
                        .distinctBy { o -> o.id }
                    data.addAll(epgListDistinct)
                }
                if (data.isEmpty()) return@subscribe
                val currPos = epgAdapter.itemCount
                // A fresh load (count == 1) clears the list. Downward pages append rows and upward
                // pages prepend them.
                val scrolling = epgAdapter.addPrograms(data, count == 1, direction != Direction.Up)

                // The returned index is only a valid adapter position on a fresh load, where
                // newItems make up the whole list, so it is used only then.
                if (scrolling != null && count == 1) {
                    pendingScroll = { binding.gridView.scrollToPosition(scrolling) }
                } else {
                    if (direction == Direction.Up) {
                        // Scrolls to the net number of rows added at the top. For example, growing
                        // from 20 to 26 rows scrolls to position 6, which is the row that was
                        // first before the prepend.
                        pendingScroll =
                            { binding.gridView.scrollToPosition(epgAdapter.itemCount - currPos) }
                    }
                }

                if (pendingScroll != null) {
                    // The scroll waits for the next layout so the inserted rows exist. The
                    // listener removes itself and uses _binding because the view may have been
                    // destroyed by then.
                    binding.gridView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            _binding?.gridView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                            runPendingScroll()
                        }
                    })
                }

                // No data: stop loading further in this direction.
                if (data.isEmpty()) {
                    if (direction == Direction.Up) noMoreUp = true
                    else noMoreDown = true
                }
                loadedCount++
            }, {
                it.printStackTrace()
            })
        disposable.addTo(disposables)
    }

    /**
     * Rows alternate between date headers and programmes in a single list. Inner so the view
     * holders can reach the fragment's listener.
     */
    inner class EpgAdapter : RecyclerView.Adapter<EpgAdapter.EpgViewHolder>() {

        private val items = ArrayList<EpgItem>()
        private var rv: RecyclerView? = null

        /**
         * The formatted day, in the default locale and time zone, acts as the key that decides
         * whether two programmes fall on the same date.
         */
        private val dateFormat =
            SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgViewHolder {
            return if (viewType == EpgItem.ItemType.DATE.value) {
                DateViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.epg_entry_date, parent, false)
                )
            } else {
                ProgramViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.epg_entry_program, parent, false)
                )
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type.value
        }

        override fun onBindViewHolder(holder: EpgViewHolder, position: Int) {
            holder.bind(items[position])
        }


        /**
         * Adds a list of [EpgProgramm] to the existing list of items.
         * If [reset] then the full updates is done on the RecyclerView.
         *
         * @param programms A list of [EpgProgramm] to add
         * @param reset Whether existing list of [items] should be cleared completely
         * @param toBottom Whether the given [programms] should be added to bottom or top of the
         * existing list
         */
        fun addPrograms(programms: ArrayList<EpgProgramm>, reset: Boolean, toBottom: Boolean): Int? {
            if (reset) {
                items.clear()
            }
            val newItems = ArrayList<EpgItem>()
            // List of existing programs in [items]. This is used to see whether a program is already present in the list or not
            val existingPrograms = if (items.isNotEmpty()) items.map { it.programm } else listOf()
            // Existing date headers in [items]. A header with the date of a new program is removed so that it moves to the new items
            val existingDates = items.filter { it.type == EpgItem.ItemType.DATE }
            var scrollTo: Int? = null

            var lastDate: Date? = null
            for (programm in programms) {
                if (existingPrograms.find { it.id == programm.id } != null) continue

                val dateTime = programm.startAt ?: Date()
                // A header is emitted whenever the day changes from the previous programme. A
                // missing startAt is grouped as the current time.
                if (lastDate == null || dateFormat.format(lastDate) != dateFormat.format(dateTime)) {
                    val foundDate = existingDates.find { dateFormat.format(it.programm.startAt ?: Date()) == dateFormat.format(programm.startAt ?: Date()) }
                    // If that day already has a header in the list, it is removed so the header
                    // appears only once, within the new rows. For example, prepending the evening
                    // of 5 May moves the 5 May header above it.
                    foundDate?.let { val index = items.indexOf(it); if (items.remove(it)) notifyItemRemoved(index) }
                    newItems.add(EpgItem(EpgItem.ItemType.DATE, programm))
                    lastDate = programm.startAt
                }

                newItems.add(EpgItem(EpgItem.ItemType.PROGRAM, programm))

                if (programm.isNow) {
                    // Index within newItems of the programme airing now; if several are flagged,
                    // the last one wins.
                    scrollTo = newItems.size - 1
                }
            }

            if (toBottom) {
                val startPos = items.size
                items.addAll(newItems)

                // A reset refreshes everything, because the clear was never reported to the
                // RecyclerView.
                if (reset) notifyDataSetChanged()
                else notifyItemRangeInserted(startPos, newItems.size)
            } else {
                items.addAll(0, newItems)

                if (reset) notifyDataSetChanged()
                else notifyItemRangeInserted(0, newItems.size)
            }

            return scrollTo
        }

        /**
         * Shows day and month only, taken from the first programme of that day.
         */
        inner class DateViewHolder(itemView: View) : EpgViewHolder(itemView) {
            private val binding: TextViewBinding = TextViewBinding.bind(itemView)
            private var dateFormat = SimpleDateFormat("dd MMMM", Locale.getDefault())

            override fun bind(item: EpgItem) {
                binding.textView.text = dateFormat.format(item.programm.startAt)
            }
        }

        inner class ProgramViewHolder(itemView: View) : EpgViewHolder(itemView) {
            private val binding: ProgramItemBinding = ProgramItemBinding.bind(itemView)

            private var timeFormat: SimpleDateFormat =
                SimpleDateFormat("HH:mm", Locale.getDefault())

            /**
             * These are set once per holder rather than in bind, because the click handler reads
             * the row's position at click time.
             */
            init {
                itemView.setOnClickListener { view ->
                    onItemClick(this@EpgAdapter, this, this@PlaybackEpgFragment, view)
                }

                Glide.with(binding.inArchive).load(
                    R.drawable.ic_baseline_fiber_manual_record_24
                ).into(binding.inArchive)
                Glide.with(binding.playing).load(
                    R.drawable.ic_play_arrow_white_24dp
                ).into(binding.playing)
            }

            private fun onItemClick(adapter: EpgAdapter, epgViewHolder: ProgramViewHolder, epgFragment: PlaybackEpgFragment, view: View) {
                // adapterPosition can be NO_POSITION (-1) or stale while rows change; getOrNull
                // then returns null and the click is ignored.
                val item = adapter.items.getOrNull(epgViewHolder.adapterPosition) ?: return
                if (item.programm.isInArchive) {
                    listener?.playArchive(item.programm)
                }
            }

            /**
             * On focus, the row enlarges and is tinted. On losing focus, its scale returns to 1
             * and the background goes back to the "selected" colour for the airing programme, or
             * transparent otherwise.
             */
            private fun onItemFocusChange(adapter: EpgAdapter, epgViewHolder: ProgramViewHolder, item: EpgItem, view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    adapter.animateScale(view, 1.03f)
                    view.setBackgroundColor(ContextCompat.getColor(epgViewHolder.itemView.context, R.color.accent_transparent))
                } else {
                    adapter.animateScale(view, 1f)
                    if (item.programm.isNow) {
                        view.setBackgroundColor(ContextCompat.getColor(epgViewHolder.itemView.context, R.color.selected))
                    } else {
                        view.setBackgroundColor(ContextCompat.getColor(epgViewHolder.itemView.context, R.color.transparent))
                    }
                }
            }

            override fun bind(item: EpgItem) {
                // Set on every bind because holders are recycled and the closure must capture the
                // item now shown.
                itemView.setOnFocusChangeListener { view, hasFocus ->
                    onItemFocusChange(this@EpgAdapter, this, item,  view, hasFocus)
                }

                binding.title.text = item.programm.name
                binding.time.text = timeFormat.format(item.programm.startAt)

                if (item.programm.isNow) {
                    itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.selected))
                    binding.now.visibility = View.VISIBLE
                } else {
                    itemView.background = null
                    binding.now.visibility = View.GONE
                }

                // Both icons are hidden first so a recycled holder does not keep the previous
                // row's icons. The playing icon takes priority over the archive icon.
                binding.playing.visibility = View.GONE
                binding.inArchive.visibility = View.GONE

                val currentProgram = listener?.getCurrentEpgProgram()
                if (currentProgram != null && currentProgram.id == item.programm.id) {
                    binding.playing.visibility = View.VISIBLE
                } else if (item.programm.isInArchive) {
                    binding.inArchive.visibility = View.VISIBLE
                }
            }
        }

        abstract inner class EpgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            abstract fun bind(item: EpgItem)
        }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            rv = recyclerView
            super.onAttachedToRecyclerView(recyclerView)
        }

        private fun animateScale(v: View, scale: Float) {
            v.animate()
                .scaleX(scale)
                .scaleY(scale)
        }
    }

    private fun runPendingScroll() {
        pendingScroll?.invoke()
        pendingScroll = null
    }

    /**
     * ItemType.value doubles as the RecyclerView view type that onCreateViewHolder switches on.
     */
    class EpgItem(val type: ItemType, val programm: EpgProgramm) {
        enum class ItemType(val value: Int) {
            DATE(0),
            PROGRAM(1)
        }
    }

    /**
     * Implemented by the host activity's current fragment. It supplies the channel and the
     * programme now playing, and receives archive playback requests.
     */
    interface PlaybackListener {
        fun getCurrentChannel(): Channel?
        fun getCurrentEpgProgram(): EpgProgramm?
        fun playArchive(program: EpgProgramm)
    }
}
