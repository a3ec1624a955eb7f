/*
 * Shows a dialog with a channel's program guide and lets the user start a program from the
 * archive. On start it asks the parent fragment, if it is a PlaybackListener, for the current
 * channel. It then fetches guide data, posts the whole result on the event bus, and fills
 * EpgAdapter with that channel's programs. After the next layout it scrolls once to the program
 * that is on now. ChannelEpg bus events either reload for a different channel or just rebind the
 * rows. EpgAdapter turns programs into date-header rows and program rows through EpgItem.
 */
package epg

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import api.client.ApiError
import com.bumptech.glide.Glide
import app.binding.EpgDialogBinding
import app.binding.ProgramItemBinding
import app.binding.TextViewBinding
import app.fragments.DisposableFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uz.allplay.apptv.R
import uz.allplay.apptv.util.ChannelEpg
import uz.allplay.apptv.util.EpgUpdateEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.AppContainer as Singleton
import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.model.EpgProgramm
import io.reactivex.rxkotlin.addTo
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import uz.allplay.apptv.util.EventBus as RxBus

class EpgDialogFragment : DisposableFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is only valid while the view exists.
     */
    private var binding: EpgDialogBinding? = null
    /**
     * Stays null unless the parent fragment implements PlaybackListener. Program rows then can't
     * play archive items or show the playing marker.
     */
    private var callback: PlaybackEpgFragment.PlaybackListener? = null
    private var selectedChannel: Channel? = null
    private lateinit var epgAdapter: EpgAdapter
    /**
     * Holds at most one scroll action for the latest load. The layout listener runs it once and
     * then clears it.
     */
    private var pendingScroll: (() -> Unit)? = null
    /**
     * Tracks only the newest guide request, so a new load can cancel the one still running.
     */
    private var epgDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppEpgDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToParent false because the dialog framework attaches the returned
        // root itself.
        binding = EpgDialogBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * Records the channel first, so ChannelEpg events can be compared against it even while the
     * request is still running.
     */
    private fun loadChannel(channel: Channel) {
        selectedChannel = channel
        // Cancels the previous request, so a slow reply for an old channel can't replace the list
        // of the newer one.
        epgDisposable?.dispose()
        val disposable = Singleton.apiService.getEpgList(
            channel.id,
            -172800,
            172800
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    val epgData = response.data ?: return@subscribe
                    // Update the whole list of EPG loaded
                    RxBus.post(EpgUpdateEvent(epgData))
                    // The reply is keyed by channel id. A channel missing from it gives an empty
                    // list, and then setPrograms returns null and nothing scrolls.
                    val list = epgData[channel.id] ?: ArrayList()
                    // Immediately populate the list for the current channel
                    epgAdapter.let { adapter ->
                        adapter.setPrograms(list)?.let { position ->
                            pendingScroll = { binding!!.epgList.scrollToPosition(position) }
                            // The listener removes itself when it fires. Clearing pendingScroll
                            // after the first call makes later layout passes do nothing, so each
                            // load scrolls once.
                            binding!!.epgList.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    binding?.epgList?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                                    pendingScroll?.invoke()
                                    pendingScroll = null
                                }
                            })
                        }
                    }
                },
                {
                    // Any request error only shows a message, and the list keeps its previous
                    // contents.
                    ApiError.showError(it, context)
                })
        // The request is also added to the shared disposables, so it ends with the fragment's
        // other subscriptions as well as on the next load.
        epgDisposable = disposable
        disposable.addTo(disposables)
    }

    /**
     * Runs on every start, so returning to the dialog fetches the current channel's guide again.
     * If the parent is not a listener, nothing is loaded.
     */
    override fun onStart() {
        super.onStart()
        (parentFragment as? PlaybackEpgFragment.PlaybackListener)?.let { callback ->
            this.callback = callback
            callback.getCurrentChannel()?.let { channel ->
                loadChannel(channel)
            }
        }
    }

    override fun onDestroyView() {
        // Dropped before super so no code keeps the destroyed view alive. Later callbacks must
        // reach the views through a null check.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new adapter is made for each created view. loadChannel must not run before this,
        // because epgAdapter is lateinit.
        epgAdapter = EpgAdapter()
        binding!!.epgList.adapter = epgAdapter

        val channelDisposable = RxBus.listen(ChannelEpg::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                if (selectedChannel?.id != event.channel.id) {
                    loadChannel(event.channel)
                } else {
                    epgAdapter.notifyDataSetChanged()
                }
            }
        channelDisposable.addTo(disposables)
        val closeDisposable = binding!!.close.clicks()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                dismiss()
            }
        closeDisposable.addTo(disposables)
    }

    inner class EpgAdapter : RecyclerView.Adapter<EpgAdapter.EntryHolder>() {
        private val items = ArrayList<EpgItem>()
        private val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        private var recyclerView: RecyclerView? = null

        /**
         * Both row kinds share this base, so onBindViewHolder can call bind without checking the
         * row type.
         */
        abstract inner class EntryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            abstract fun bind(item: EpgItem)
        }

        inner class DateHolder(itemView: View) : EntryHolder(itemView) {
            private val binding = TextViewBinding.bind(itemView)
            /**
             * Day and month only. Grouping in setPrograms also compares the year, so 31 December
             * of two years gets two headers that look the same.
             */
            private val timeFormat = SimpleDateFormat("dd MMMM", Locale.getDefault())

            override fun bind(item: EpgItem) {
                binding.textView.text = timeFormat.format(item.programm.startAt)
            }

        }

        /**
         * Animates instead of setting the scale directly, so moving focus grows or shrinks the row
         * smoothly.
         */
        private fun applyScale(view: View, scale: Float) {
            view.animate().scaleX(scale).scaleY(scale)
        }

        inner class ProgramHolder(itemView: View) : EntryHolder(itemView) {
            private val binding = ProgramItemBinding.bind(itemView)
            private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

            init {
                itemView.setOnClickListener {
                    // adapterPosition is -1 while the row is being removed or rebound. getOrNull
                    // then returns null, so such a click does nothing.
                    val item = items.getOrNull(adapterPosition)
                    item?.programm?.let { programm ->
                        if (programm.isInArchive) {
                            callback?.playArchive(programm)
                            dismiss()
                        }
                    }
                }

                // Icons are loaded once per holder, not per bind. Bind only toggles whether they
                // are visible.
                Glide.with(binding.inArchive)
                    .load(R.drawable.ic_baseline_fiber_manual_record_24)
                    .into(binding.inArchive)
                Glide.with(binding.playing)
                    .load(R.drawable.ic_play_arrow_white_24dp)
                    .into(binding.playing)
            }

            override fun bind(item: EpgItem) {
                // The listener is replaced on every bind, so a recycled holder checks the isNow of
                // its current item when focus leaves it.
                itemView.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        applyScale(itemView, 1.03f)
                        itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.accent_transparent
                            )
                        )
                    } else {
                        // On focus loss the row goes back to the same background that bind gives
                        // it: the selected color for the current program, otherwise no color.
                        applyScale(itemView, 1.0f)
                        if (item.programm.isNow) {
                            itemView.setBackgroundColor(
                                ContextCompat.getColor(
                                    itemView.context,
                                    R.color.selected
                                )
                            )
                        } else {
                            itemView.setBackgroundColor(
                                ContextCompat.getColor(
                                    itemView.context,
                                    R.color.transparent
                                )
                            )
                        }
                    }
                }
                binding.title.text = item.programm.name

                binding.time.text = timeFormat.format(item.programm.startAt)

                if (item.programm.isNow) {
                    // Highlight current program
                    itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.selected
                        )
                    )
                    binding.now.visibility = View.VISIBLE
                } else {
                    itemView.background = null
                    binding.now.visibility = View.GONE
                }

                // Both markers are reset first because holders are reused, and a row could
                // otherwise keep an icon from its earlier item.
                binding.playing.visibility = View.GONE
                binding.inArchive.visibility = View.GONE

                // The playing marker wins over the archive marker, so a program that is both
                // playing and archived shows only the play icon.
                if (callback?.getCurrentEpgProgram()?.id == item.programm.id) {
                    binding.playing.visibility = View.VISIBLE
                } else if (item.programm.isInArchive) {
                    binding.inArchive.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Returns the index in the flattened row list, not in programms, so it already counts the
         * date headers placed before it.
         */
        fun setPrograms(programms: ArrayList<EpgProgramm>): Int? {
            items.clear()
            var previousDate: Date? = null
            var selectedIndex: Int? = null
            programms.forEach { programme ->
                if (previousDate?.let {
                        dateFormat.format(it) != dateFormat.format(programme.startAt)
                    } != false) {
                    // The header row reuses the program that starts the day. DateHolder formats
                    // that program's startAt as the header text.
                    items.add(EpgItem(EpgItem.ItemType.DATE, programme))
                    previousDate = programme.startAt
                }
                items.add(EpgItem(EpgItem.ItemType.PROGRAM, programme))
                // If more than one program reports isNow, the last one wins. Example: with three
                // programs on one day where the third is on now, the rows are [DATE, P, P, P] and
                // the result is 3.
                if (programme.isNow) {
                    selectedIndex = items.size - 1
                }
            }
            // The whole list is replaced, so every row is rebound rather than diffed.
            notifyDataSetChanged()
            return selectedIndex
        }

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int): Int = items[position].type.value

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): EntryHolder {
            // Any view type other than DATE builds a ProgramHolder.
            return if (viewType == EpgItem.ItemType.DATE.value) {
                DateHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.epg_entry_date,
                        parent,
                        false
                    )
                )
            } else {
                ProgramHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.epg_entry_program,
                        parent,
                        false
                    )
                )
            }
        }

        override fun onBindViewHolder(holder: EntryHolder, position: Int) =
            holder.bind(items[position])

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            this.recyclerView = recyclerView
            super.onAttachedToRecyclerView(recyclerView)
        }
    }

    /**
     * One class serves both row kinds: a DATE row and the PROGRAM row after it hold the same
     * EpgProgramm.
     */
    class EpgItem(val type: ItemType, val programm: EpgProgramm) {
        /**
         * These values are passed as RecyclerView view types, so the two must stay different.
         */
        enum class ItemType(val value: Int) {
            DATE(0),
            PROGRAM(1);
        }
    }
}
