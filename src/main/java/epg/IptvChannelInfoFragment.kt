/*
 * Shows a compact header for the playing channel: its name and icon, the first and second entries
 * of its EPG list as the current and next programs, and a subscription prompt. Event bus messages
 * drive it. An EPG update redraws the header from the channel that the host activity's listener
 * reports. A subscription-needed message fills in and reveals the buy prompt over a darkened left
 * container, and a channel EPG message sets the channel name and hides the prompt. Subscriptions
 * go into the inherited compositeDisposable and the handlers use the view binding, so they are set
 * up in onViewCreated.
 */
package epg

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import app.binding.IptvLightFragmentBinding
import app.fragments.RealmFragment
import io.reactivex.rxkotlin.addTo
import java.text.SimpleDateFormat
import java.util.Locale
import app.util.Logger
import app.util.UiUtils
import uz.allplay.apptv.R
import uz.allplay.apptv.section.account.GetPromoActivity
import uz.allplay.apptv.section.account.SubscriptionsActivity
import uz.allplay.apptv.section.iptv.PlaybackActivity
import uz.allplay.apptv.util.ChannelEpg
import uz.allplay.apptv.util.EpgUpdateEvent
import uz.allplay.apptv.util.NeedSubscription
import uz.allplay.apptv.util.EventBus as RxBus
import uz.allplay.base.api.model.EpgProgramm
import uz.allplay.base.api.model.SubscriptionPeriod

class IptvChannelInfoFragment : RealmFragment() {
    /**
     * Period from the last subscription-needed message; while it is null the promo button click
     * does nothing.
     */
    private var subscriptionPeriod: SubscriptionPeriod? = null
    /**
     * Service ids passed to SubscriptionsActivity on a buy click; clearHolder leaves it untouched.
     */
    private var requiredServices: ArrayList<Int>? = null
    /**
     * Filled in onAttach only for a PlaybackActivity host whose current listener is a
     * ChannelSelectionListener; while it is null, EPG updates are ignored.
     */
    private var channelSource: ChannelListFragment.ChannelSelectionListener? = null
    private var _binding: IptvLightFragmentBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; outside that window the !! throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    /**
     * Scales a focused buy button to 1.1 times its size and back to normal when focus leaves.
     */
    private val focusListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
        when (hasFocus) {
            true -> UiUtils.setScale(v, 1.1f)
            else -> UiUtils.setScale(v, 1f)
        }
    }

    /**
     * 24-hour start times in the device locale, so five past seven in the evening prints as 19:05.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlaybackActivity) {
            if (context.currentChannelListener() is ChannelListFragment.ChannelSelectionListener)
                channelSource = context.currentChannelListener()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated with an AppCompat theme wrapper whatever theme the host activity
        // uses.
        val themedInflater = inflater.cloneInContext(ContextThemeWrapper(context, R.style.Theme_AppCompat))
        _binding = IptvLightFragmentBinding.inflate(themedInflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each update refreshes the name and icon of the listener's current channel and rewrites
        // both program texts, so no state is kept between events.
        RxBus.listen(EpgUpdateEvent::class.java)
            .subscribe { data: EpgUpdateEvent ->

                val channel = channelSource?.getCurrentChannel() ?: return@subscribe
                binding.channelName.text = channel.name
                Glide.with(requireContext()).load(channel.icon?.url_100x100).into(binding.channelPoster)
                Logger.log("${channelSource?.getCurrentChannel()}")
                // Null when the event has no entry for this channel; the current text is then
                // formatted with an empty time and name, and the next text is cleared.
                val programs = data.programs[channel.id]
                // The first entry is taken as airing now, without checking its time; an empty list
                // gives no current program.
                val currentProgram: EpgProgramm? = programs?.firstOrNull()
                val nowPlaying = programs?.map { it.name }
                Logger.log("${nowPlaying}")
                Logger.log("${currentProgram}")
                // Falls back to an empty time when there is no program or it has no start.
                val firstPart = if (currentProgram?.startAt != null) {
                    currentProgram?.startAt?.let { timeFormat.format(it) }
                } else {
                    ""
                }


                // Example: if the formatted text were "Now 19:05: News", the last ':' sits at
                // index 9, the span end becomes 10 and characters 0 to 9 turn white and bold; a
                // ':' inside the program name would stretch the highlight into the name.
                val startSpan = SpannableStringBuilder(getString(R.string.now_in_iptv,firstPart, currentProgram?.name ?: ""))
                // highlight the text up to and including the last ':'
                var i = startSpan.length - 1

                var timeSeparatorIndex = -1 // in case there will be no index
                while (i >= 0) {
                    if (startSpan[i] == ':') {
                        timeSeparatorIndex = i
                        break
                    }

                    // Stops at index 0 so the index never goes negative; an empty text skips the
                    // loop entirely.
                    if (i - 1 < 0) break
                    i--
                }


                // without a ':' the highlighted range stays empty
                timeSeparatorIndex++
                startSpan.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.white)),
                    0, timeSeparatorIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                startSpan.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0, timeSeparatorIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                binding.currentProgram.setText(startSpan, TextView.BufferType.SPANNABLE)

                // With fewer than two programs the next text is cleared.
                if (programs!=null && programs.size > 1) {
                    // the second program in the list is shown as the next one
                    val startTime = if (programs[1].startAt != null) {
                        // An entry without a start gives an empty time in the next text.
                        programs[1].startAt?.let { timeFormat.format(it) }
                    } else {
                        ""
                    }
                    val nextProgram = getString(R.string.next_in_iptv,startTime, programs[1].name )
                    val nextSpan = SpannableStringBuilder(nextProgram)
                    // highlight the text up to and including the last ':'
                    var i = nextSpan.length - 1

                    var timeSeparatorIndex = -1 // in case there will be no index
                    while (i >= 0) {
                        if (nextSpan[i] == ':') {
                            timeSeparatorIndex = i
                            break
                        }

                        if (i - 1 < 0) break
                        i--
                    }
                    timeSeparatorIndex++
                    nextSpan.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.white)),
                        0, timeSeparatorIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    nextSpan.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0, timeSeparatorIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    binding.nextProgram.setText(nextSpan, TextView.BufferType.SPANNABLE)
                } else {
                    binding.nextProgram.text = ""
                }
            }.addTo(compositeDisposable)

        // A subscription-needed message stores the services and period for the buttons, shows the
        // message and the buy prompt, focuses the buy button and darkens only the left container.
        RxBus.listen(NeedSubscription::class.java)
            .subscribe { data ->
                requiredServices = data.data.required_services
                subscriptionPeriod = data.period
                binding.message.text = data.data.message

                binding.buySubHolder.visibility = View.VISIBLE
                // Shown only when the message has a period; the label is formatted either way,
                // with the price cut to an Int.
                binding.promoBuy.visibility = if (data.period == null) View.GONE else View.VISIBLE
                binding.promoBuy.text = getString(
                    R.string.buy_for_n_sum,
                    data.period?.price?.toInt()
                )

                binding.buySub.requestFocus()

                binding.leftSideContainer.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.back_color
                    )
                )

            }.addTo(compositeDisposable)

        binding.buySub.onFocusChangeListener = focusListener
        binding.promoBuy.onFocusChangeListener = focusListener

        // May pass null services if no subscription-needed message has arrived yet.
        binding.buySub.setOnClickListener {
            SubscriptionsActivity.start(requireContext(), requiredServices)
        }
        binding.promoBuy.setOnClickListener {
            subscriptionPeriod?.let {
                GetPromoActivity.start(requireContext(), it)
            }
        }


        // A channel EPG message shows that event's channel name right away and hides the
        // subscription prompt.
        RxBus.listen(ChannelEpg::class.java)
            .subscribe { epg: ChannelEpg ->
                binding.channelName.text = epg.channel.name
                clearHolder()
            }
            .addTo(compositeDisposable)
    }

    /**
     * Resets the on-screen subscription state: the period is cleared, the prompt is hidden but
     * keeps its space, the promo and message texts are blanked and the left container is made
     * transparent.
     */
    private fun clearHolder(){
        subscriptionPeriod = null

        binding.buySubHolder.visibility = View.INVISIBLE
        binding.promoBuy.text = ""
        binding.promoBuy.visibility = View.GONE
        binding.message.text = ""

        binding.leftSideContainer.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.transparent
            )
        )

    }


    companion object {
        /**
         * channel_id is always stored; category_id and fav are stored only when non-null, so an
         * absent key means null to whoever reads the bundle.
         */
        fun newInstance(channelId: Int, categoryId: Int?, fav: Boolean?): IptvChannelInfoFragment {
            val arguments = Bundle().apply {
                putInt("channel_id", channelId)
                categoryId?.let { putSerializable("category_id", it) }
                fav?.let { putSerializable("fav", it) }
            }
            return IptvChannelInfoFragment().also { it.arguments = arguments }
        }
    }
}
