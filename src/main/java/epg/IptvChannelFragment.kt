/*
 * Shows a tab pager of channels and programs together with a header holding the current channel's
 * name, icon, airing and next programs, and a subscription prompt. Event bus messages drive the
 * fragment. An EPG update redraws the header from the channel and program that the host activity's
 * listener reports. A subscription-needed message fills in and reveals the buy prompt and darkens
 * the backgrounds, and a channel EPG message hides the prompt again. All subscriptions go into the
 * inherited compositeDisposable and every handler reads the view binding, so they are set up in
 * onViewCreated.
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
import app.binding.IptvViewpagerFragmentBinding
import app.fragments.RealmFragment
import io.reactivex.rxkotlin.addTo
import java.text.SimpleDateFormat
import java.util.Locale
import app.util.Logger
import pager.ChannelPagerAdapter
import app.util.UiUtils
import uz.allplay.apptv.R
import uz.allplay.apptv.section.account.GetPromoActivity
import uz.allplay.apptv.section.account.SubscriptionsActivity
import uz.allplay.apptv.section.iptv.PlaybackActivity
import uz.allplay.apptv.util.ChannelEpg
import uz.allplay.apptv.util.EpgUpdateEvent
import uz.allplay.apptv.util.NeedSubscription
import uz.allplay.apptv.util.PromoRequestEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.base.api.model.SubscriptionPeriod
import uz.allplay.apptv.util.EventBus as RxBus

class IptvChannelFragment : RealmFragment() {
    /**
     * Period from the last subscription-needed message; the promo button click does nothing while
     * it is null, and clearHolder resets it.
     */
    private var subscriptionPeriod: SubscriptionPeriod? = null
    /**
     * Service ids handed to SubscriptionsActivity when the buy button is clicked; clearHolder does
     * not reset it, so it keeps the last received value.
     */
    private var requiredServices: ArrayList<Int>? = null
    /**
     * Set in onAttach only when the host is a PlaybackActivity whose current listener is a
     * ChannelSelectionListener; while it is null, every EPG update is ignored.
     */
    private var channelSource: ChannelListFragment.ChannelSelectionListener? = null
    /**
     * Id of the channel whose program texts are on screen, so a switch to another channel can
     * blank them before the new ones are filled in.
     */
    private var shownChannelId: Int? = null
    private var _binding: IptvViewpagerFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException from the !! operator.
     */
    private val binding get() = _binding!!
    /**
     * Shared by both buy buttons: a focused button grows to 1.1 times its size and returns to
     * normal size when focus leaves.
     */
    private val focusListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
        when (hasFocus) {
            true -> UiUtils.setScale(v, 1.1f)
            else -> UiUtils.setScale(v, 1f)
        }
    }

    /**
     * 24-hour clock in the device locale, so a start at five past seven in the evening prints as
     * 19:05.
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
        // Clones the inflater with an AppCompat theme wrapper so the layout is inflated with that
        // theme whatever the host activity's theme is.
        val themedInflater = inflater.cloneInContext(ContextThemeWrapper(context, R.style.Theme_AppCompat))
        _binding = IptvViewpagerFragmentBinding.inflate(themedInflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Cleared so the fragment stops holding the destroyed view hierarchy until onCreateView
        // inflates a new one.
        _binding = null
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pages are added as factory lambdas; the channel list page receives this fragment's own
        // arguments, so the channel_id, category_id and fav set by newInstance reach it, and
        // requireArguments throws if none were set.
        val adapter = ChannelPagerAdapter(childFragmentManager)
        adapter.addPage(
            ChannelPagerAdapter.PageItem(getString(R.string.channels)) {
                ChannelListFragment.newInstance(requireArguments())
            }
        )
        adapter.addPage(
            ChannelPagerAdapter.PageItem(getString(R.string.programs)) {
                PlaybackEpgFragment()
            }
        )

        // A promo request hands focus back to the pager.
        RxBus.listen(PromoRequestEvent::class.java)
            .subscribe { _: PromoRequestEvent -> binding.viewPager.requestFocus() }
            .addTo(compositeDisposable)

        binding.viewPager.adapter = adapter
        binding.viewPager.setKeyEventsEnabled(true)
        binding.viewPager.setKeyEventsEnabled(true)

        // Builds one tab per adapter page, titled from the adapter's page titles.
        binding.tabLayout.setupWithViewPager(binding.viewPager)


        // Redraws the header for the channel the listener currently reports and looks its programs
        // up in the event's per-channel map; the channel name and icon are refreshed on every
        // event.
        RxBus.listen(EpgUpdateEvent::class.java)
            .subscribe { data: EpgUpdateEvent ->
                val channel = channelSource?.getCurrentChannel() ?: return@subscribe
                Logger.log("${channelSource?.getCurrentChannel()}")
                binding.channelName.text = channel.name
                // On a channel switch both program texts are blanked first, since later steps can
                // leave either one unchanged.
                if (shownChannelId != channel.id) {
                    shownChannelId = channel.id
                    binding.currentProgram.text = ""
                    binding.nextProgram.text = ""
                }
                Glide.with(requireContext()).load(channel.icon?.url_100x100).into(binding.channelPoster)


                // Null when the event carries no entry for this channel; the isNow fallback then
                // also yields null.
                val programs = data.programs[channel.id]

                // prefer the program chosen by the listener, else the one airing now
                val currentProgram =
                    channelSource?.getCurrentEpgProgram() ?: programs?.firstOrNull { it.isNow }


                // With no current program neither text is touched, so after a channel switch both
                // stay blank.
                if (currentProgram != null) {
                    val firstPart = timeFormat.format(currentProgram.startAt)


                    // Example: if the formatted text were "Now 19:05: News", the scan would stop
                    // at the ':' at index 9, the span end would become 10 and characters 0 to 9
                    // would turn white and bold while the name stays plain; a ':' inside the
                    // program name would move the highlight into the name.
                    val startSpan = SpannableStringBuilder(getString(R.string.now_in_iptv,firstPart, currentProgram.name ))
                    // highlight the text up to and including the last ':'
                    var i = startSpan.length - 1

                    var timeSeparatorIndex = -1 // in case there will be no index
                    while (i >= 0) {
                        if (startSpan[i] == ':') {
                            timeSeparatorIndex = i
                            break
                        }

                        // Stops at index 0 so i never goes below zero; an empty text skips the
                        // loop and keeps -1.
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

                    // A next program needs at least two entries in the channel's list; otherwise
                    // the next text keeps what it had.
                    if (programs!=null && programs.size > 1) {
                        // get current index in array of programs and take next
                        val nextProgram = programs.indexOf(currentProgram).takeIf { it >= 0 }?.let { programs.getOrNull(it + 1) }
                        // A current program missing from the list gives no next program. After
                        // the last program this is null as well and the
                        // next text keeps its old content.
                        if (nextProgram != null) {
                            val nextSpan = SpannableStringBuilder(
                                getString(
                                    R.string.next_in_iptv,
                                    timeFormat.format(nextProgram.startAt),
                                    nextProgram.name
                                )
                            )
                            // highlight the text up to and including the last ':'
                            var j = nextSpan.length - 1

                            var nextSeparatorIndex = -1 // in case there will be no index
                            while (j >= 0) {
                                if (nextSpan[j] == ':') {
                                    nextSeparatorIndex = j
                                    break
                                }

                                if (j - 1 < 0) break
                                j--
                            }
                            nextSeparatorIndex++
                            nextSpan.setSpan(
                                ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.white)),
                                0, nextSeparatorIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            nextSpan.setSpan(
                                StyleSpan(Typeface.BOLD),
                                0, nextSeparatorIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            binding.nextProgram.setText(nextSpan, TextView.BufferType.SPANNABLE)
                        }
                    }
                }
            }.addTo(compositeDisposable)

        // A subscription-needed message stores the required services and period for the two
        // buttons, shows the server message and the buy prompt, moves focus to the buy button and
        // darkens both containers.
        RxBus.listen(NeedSubscription::class.java)
            .subscribe { data ->
                requiredServices = data.data.required_services
                subscriptionPeriod = data.period
                binding.message.text = data.data.message

                binding.buySubHolder.visibility = View.VISIBLE
                // The promo button is shown only when a period came with the message; its label is
                // still formatted, with the price cut to an Int.
                binding.promoBuy.visibility = if (data.period == null) View.GONE else View.VISIBLE
                binding.promoBuy.text = getString(
                    R.string.buy_for_n_sum,
                    data.period?.price?.toInt()
                )

                binding.buySub.requestFocus()

                binding.channelsContainer.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.back_color
                    )
                )
                binding.leftSideContainer.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.back_color
                    )
                )

            }.addTo(compositeDisposable)

        binding.buySub.onFocusChangeListener = focusListener
        binding.promoBuy.onFocusChangeListener = focusListener

        // Opens the subscription screen with the last received service ids, which may be null
        // before any subscription-needed message.
        binding.buySub.setOnClickListener {
            SubscriptionsActivity.start(requireContext(), requiredServices)
        }
        binding.promoBuy.setOnClickListener {
            subscriptionPeriod?.let {
                GetPromoActivity.start(requireContext(), it)
            }
        }


        // A channel EPG message hides the subscription prompt; the event's content is not used.
        RxBus.listen(ChannelEpg::class.java)
            .subscribe { epg: ChannelEpg ->
                clearHolder()
            }
            .addTo(compositeDisposable)
    }

    /**
     * Undoes the subscription-needed state on screen: hides the prompt, blanks the promo and
     * message texts and makes both containers transparent.
     */
    private fun clearHolder(){
        subscriptionPeriod = null

        // INVISIBLE keeps the holder's space in the layout, while the promo button is fully
        // removed with GONE.
        binding.buySubHolder.visibility = View.INVISIBLE
        binding.promoBuy.text = ""
        binding.promoBuy.visibility = View.GONE
        binding.message.text = ""

        binding.channelsContainer.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.transparent
            )
        )
        binding.leftSideContainer.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.transparent
            )
        )

    }


    companion object {
        /**
         * channel_id is always stored; category_id and fav are stored only when non-null, so a
         * missing key stands for null.
         */
        fun newInstance(channelId: Int, categoryId: Int?, fav: Boolean?): IptvChannelFragment {
            val arguments = Bundle().apply {
                putInt("channel_id", channelId)
                categoryId?.let { putSerializable("category_id", it) }
                fav?.let { putSerializable("fav", it) }
            }
            return IptvChannelFragment().also { it.arguments = arguments }
        }
    }
}
