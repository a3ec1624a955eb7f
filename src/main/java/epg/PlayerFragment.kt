/*
 * Drives an ExoPlayer through a leanback glue and a side panel. Each onStart builds a fresh player
 * and glue, then either loads the channel list (Realm first, the API as fallback) or replays what
 * was playing; onStop releases them. playChannel records the channel and archive programme, tells
 * the panel via EventBus, reloads the guide when the channel changes and requests the stream URL,
 * which onStreamUrlLoaded hands to the player. channel, archiveProgram and nowPrograms are the
 * shared state the panel and info dialog read back through the provider and listener methods.
 */
package epg

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import api.client.ApiError
import api.client.MetaResponse
import app.fragments.PlayerBaseActivity
import app.fragments.PlayerInfoDialogFragment
import app.util.UiUtils
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.realm.Realm
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import playback.AdaptiveMediaSourceFactory
import playback.TrackSelectionDialogBuilder
import retrofit2.HttpException
import uz.allplay.apptv.R
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.ChannelEpg
import uz.allplay.apptv.util.EpgUpdateEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.LoginEvent
import uz.allplay.apptv.util.NeedSubscription
import uz.allplay.base.api.error.SubscriptionRequiredError
import uz.allplay.base.api.meta.ChannelPlayMeta
import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.model.EpgProgramm
import uz.allplay.base.api.model.IptvChannelUrl
import uz.allplay.base.api.model.SubscriptionPeriod

/**
 * The IPTV player: plays a channel live or one of its archived programmes, with the full
 * (PlaybackTransportPresenter + IptvChannelFragment side panel) or the light
 * (PlaybackControlsPresenter + IptvChannelInfoFragment) controls, as the default_tv_player setting
 * chooses (0 full, 1 light). The channels to step through are the stored ones of the category or
 * favourites it was opened with.
 */
class PlayerFragment : VideoSupportFragment(), PlaybackEpgFragment.PlaybackListener,
    ChannelListFragment.ChannelSelectionListener, PlaybackControlsPresenter.ActionListener,
    PlayerInfoDialogFragment.PlayerProvider {

    /**
     * Category and favourite flag are stored as Serializable only when given, so a missing value
     * reads back as null through the as? casts instead of 0 or false.
     */
    companion object {
        fun newInstance(channelId: Int, categoryId: Int?, fav: Boolean?) = PlayerFragment().apply {
            arguments = Bundle().apply {
                putInt("channel_id", channelId)
                categoryId?.let { putSerializable("category_id", it) }
                fav?.let { putSerializable("fav", it) }
            }
        }
    }

    /**
     * Disposed only in onDestroy, so requests outlive onStop; a stream URL arriving while stopped
     * finds player null and is dropped.
     */
    private val disposables = CompositeDisposable()
    /**
     * Opened in onCreate and closed in onDestroy; once it is null, loadChannels returns early and
     * toggleFavorite skips its local write.
     */
    private var realm: Realm? = null
    private var player: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var transportGlue: PlaybackTransportPresenter? = null
    private var lightGlue: PlaybackControlsPresenter? = null
    private lateinit var mediaSourceFactory: AdaptiveMediaSourceFactory
    /**
     * Read once per fragment instance; only the stored value 1 picks the light controls, any other
     * value the full ones.
     */
    private val lite by lazy { AppContainer.sharedPreferences.getLong("default_tv_player", 0) == 1L }

    /**
     * The list channel switching walks through; replaced wholesale by onChannelsLoaded.
     */
    private val channels = ArrayList<Channel>()
    private var channel: Channel? = null
    /** The archived programme playing, or null while the channel plays live. */
    private var archiveProgram: EpgProgramm? = null
    /** The channel's current and next programmes, from the guide. */
    private var nowPrograms: List<EpgProgramm> = emptyList()

    private val archiveFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        // Archive bounds are sent as wall-clock text in GMT+5, as app.live.PlaybackFragment does.
        timeZone = TimeZone.getTimeZone("GMT+5")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
        // Created once here and reused by every player that initPlayer builds on later starts.
        mediaSourceFactory = AdaptiveMediaSourceFactory(requireContext(), AppContainer.cacheClient)
        // Subscribed before the side panel, so the panel finds the current programme in the list
        // it is drawing (it looks up the next one by position in that list).
        EventBus.observe(EpgUpdateEvent::class.java)
            .subscribe { event -> channel?.let { c -> event.programs[c.id]?.let { nowPrograms = it } } }
            .addTo(disposables)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        // The side panel sits over the left part of the video; the full transport row leaves
        // 300dp for it.
        root.addView(FrameLayout(requireContext()).apply {
            id = R.id.iptv_side_panel
            layoutParams = FrameLayout.LayoutParams(
                UiUtils.dpToPx(requireContext(), 300f), FrameLayout.LayoutParams.MATCH_PARENT)
        })
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(android.R.color.black)
        // After a configuration change the child fragment manager restores the panel itself, so it
        // is only added when none exists.
        if (childFragmentManager.findFragmentById(R.id.iptv_side_panel) == null) {
            val args = requireArguments()
            val panel = if (lite) IptvChannelInfoFragment() else IptvChannelFragment.newInstance(
                args.getInt("channel_id"), args.getSerializable("category_id") as? Int,
                args.getSerializable("fav") as? Boolean)
            childFragmentManager.beginTransaction().replace(R.id.iptv_side_panel, panel).commit()
        }
    }

    override fun onStart() {
        super.onStart()
        // A new player is needed on each start because onStop releases the previous one.
        initPlayer()
        // The first start loads the channel list; later starts replay what was playing.
        val current = channel
        // Replaying an archive requests the same programme bounds again rather than resuming a
        // saved position.
        if (current == null) loadChannels() else playChannel(current, archiveProgram)
    }

    override fun onStop() {
        super.onStop()
        player?.release()
        player = null
        // Clearing both glues stops playChannel from updating controls that belong to the released
        // player.
        transportGlue = null
        lightGlue = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here also ends the EpgUpdateEvent subscription made in onCreate.
        disposables.dispose()
        realm?.close()
        realm = null
    }

    private fun initPlayer() {
        val context = requireContext()
        val selector = DefaultTrackSelector(context)
        // Audio defaults to Russian, given as the ISO 639-2 code.
        selector.setParameters(selector.buildUponParameters().setPreferredAudioLanguage("rus"))
        trackSelector = selector
        val localPlayer = ExoPlayer.Builder(context)
            .setTrackSelector(selector)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        localPlayer.playWhenReady = true
        localPlayer.addListener(object : Player.Listener {
            // Reports play/pause to the host activity only when it is a PlayerBaseActivity.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                (activity as? PlayerBaseActivity)?.setPlaying(playWhenReady)
            }

            override fun onPlayerError(error: PlaybackException) {
                ApiError.showError(error, context)
            }
        })
        player = localPlayer

        val adapter = LeanbackPlayerAdapter(context, localPlayer, 16)
        // Exactly one of lightGlue and transportGlue is set per player, so the other one's updates
        // in playChannel are skipped.
        val glue = if (lite) {
            PlaybackControlsPresenter(context, adapter, this).also { lightGlue = it }
        } else {
            PlaybackTransportPresenter(context, adapter, transportListener).also { transportGlue = it }
        }
        glue.host = VideoSupportFragmentGlueHost(this)
        // Playback starts by itself once each media item is prepared.
        glue.playWhenPrepared()
    }

    private fun loadChannels() {
        val args = requireArguments()
        val channelId = args.getInt("channel_id")
        val query = realm?.where(Channel::class.java) ?: return
        (args.getSerializable("category_id") as? Int)?.let { query.equalTo("categories.id", it) }
        // Category and favourite filters combine; with neither given, every stored channel is
        // taken.
        if (args.getSerializable("fav") as? Boolean == true) query.equalTo("fav", true)
        val stored = query.findAll().toList()
        // Opened before the channel list was stored (e.g. from a home-screen channel): ask the API.
        if (stored.any { it.id == channelId }) {
            onChannelsLoaded(stored, channelId)
        } else {
            AppContainer.apiService.getIptvChannels()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onChannelsLoaded(it.data ?: emptyList(), channelId) }, { ApiError.showError(it, context) })
                .addTo(disposables)
        }
    }

    /**
     * An unknown channel id falls back to the first channel; an empty list plays nothing.
     */
    private fun onChannelsLoaded(list: List<Channel>, channelId: Int) {
        channels.clear()
        channels.addAll(list)
        (channels.firstOrNull { it.id == channelId } ?: channels.firstOrNull())?.let { playChannel(it, null) }
    }

    private fun playChannel(channel: Channel, program: EpgProgramm?) {
        // True on the first call too, since no channel is set yet.
        val changed = this.channel?.id != channel.id
        this.channel = channel
        archiveProgram = program
        transportGlue?.title = channel.name
        // Index 1 shows the favourite action as set, 0 as unset.
        transportGlue?.favoriteAction?.index = if (channel.fav) 1 else 0
        lightGlue?.title = channel.name
        lightGlue?.setInLiveState(program == null)
        EventBus.post(ChannelEpg(channel, program))
        // Only a real channel change clears and refetches the guide; replays and archive picks
        // keep the current one.
        if (changed) { nowPrograms = emptyList(); loadNowPrograms(channel) }

        // Live playback sends null bounds; an archive programme sends its start and stop as GMT+5
        // text.
        AppContainer.apiService.getChannelPlay(channel.id, 1,
            program?.startAt?.let { archiveFormat.format(it) }, program?.stopAt?.let { archiveFormat.format(it) })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onStreamUrlLoaded(it) }, { onStreamError(it) })
            .addTo(disposables)
    }

    private fun loadNowPrograms(channel: Channel) {
        // A 0..0 window gives what airs now and next.
        AppContainer.apiService.getEpgList(channel.id, 0, 0)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val data = response.data ?: return@subscribe
                // A response for a channel the user has already left no longer updates
                // nowPrograms, but is still broadcast.
                if (this.channel?.id == channel.id) nowPrograms = data[channel.id] ?: emptyList()
                // This fragment's own subscriber from onCreate also receives it.
                EventBus.post(EpgUpdateEvent(data))
            }, { it.printStackTrace() })
            .addTo(disposables)
    }

    private fun onStreamUrlLoaded(response: MetaResponse<IptvChannelUrl, ChannelPlayMeta>) {
        // A response without a URL leaves the player on its previous item.
        val url = response.data?.url ?: return
        player?.setMediaItem(MediaItem.Builder().setUri(Uri.parse(url)).build())
        player?.prepare()
    }

    private fun onStreamError(e: Throwable) {
        val response = (e as? HttpException)?.response()
        // Non-HTTP errors and error bodies that aren't valid JSON leave this null, which sends a
        // 402 to the generic error display.
        val error: SubscriptionRequiredError? = try {
            response?.errorBody()?.let { Gson().fromJson(it.charStream(), SubscriptionRequiredError::class.java) }
        } catch (ex: JsonParseException) {
            null
        }
        // Any code other than 401 and 402, and any non-HTTP failure, is shown by ApiError.
        when (response?.code()) {
            401 -> {
                // The session is logged out before the dialog opens; both buttons leave the player.
                AppContainer.billingRepository.logout(requireContext()) { EventBus.post(LoginEvent()) }
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.authorization_error))
                    .setPositiveButton(getString(R.string.login)) { _, _ ->
                        LoginActivity.start(activity)
                        activity?.finish()
                    }
                    .setNegativeButton(getString(R.string.cancel)) { _, _ -> activity?.finish() }
                    .setCancelable(false)
                    .show()
            }
            // The side panel shows the subscription prompt, with the promo period the server offers for the service.
            402 -> error?.data?.let { data ->
                val serviceId = data.required_services?.firstOrNull() ?: return EventBus.post(NeedSubscription(data))
                // Reached only when the error names a required service; without one, the prompt
                // was already posted with no period and onStreamError returned. The first service
                // is checked for a promo, and a failed check still posts the prompt, just without
                // a period.
                AppContainer.apiService.getPromoAvailable(serviceId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ r -> EventBus.post(NeedSubscription(data, r.data?.let { SubscriptionPeriod(it.service, it.days, it.price.toDouble()) })) },
                        { EventBus.post(NeedSubscription(data)) })
                    .addTo(disposables)
            } ?: ApiError.showError(e, context)
            else -> ApiError.showError(e, context)
        }
    }

    /** Steps through the channel list, wrapping at both ends. */
    private fun switchChannel(step: Int) {
        if (channels.isEmpty()) return
        // If the current channel isn't in the list the index is -1. floorMod keeps the result in
        // range: with 5 channels, index 4 plus 1 gives 0, index 0 minus 1 gives 4, and -1 minus 1
        // gives 3.
        val index = channels.indexOfFirst { it.id == channel?.id }
        playChannel(channels[Math.floorMod(index + step, channels.size)], null)
    }

    /**
     * Returns true only for channel up and down, which it consumes; other keys are left to the
     * caller.
     */
    fun handleKeyCode(keyCode: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP -> switchChannel(1)
            KeyEvent.KEYCODE_CHANNEL_DOWN -> switchChannel(-1)
            else -> return false
        }
        return true
    }

    private fun togglePlayPause() {
        player?.let { it.playWhenReady = !it.playWhenReady }
    }

    private fun showTrackDialog(titleId: Int, rendererIndex: Int, adaptive: Boolean) {
        val selector = trackSelector ?: return
        // Track info exists only once media is prepared; before that no dialog opens.
        if (selector.currentMappedTrackInfo == null) return
        // Video allows adaptive selection and hides the disable option; audio is the reverse.
        TrackSelectionDialogBuilder(ContextThemeWrapper(context, R.style.AppTrackDialog), getString(titleId), selector, rendererIndex)
            .setShowDisableOption(!adaptive)
            .setAllowAdaptiveSelections(adaptive)
            .build()
            .show()
    }

    override fun getPlayer(): ExoPlayer? = player

    override fun getCurrentChannel(): Channel? = channel

    /**
     * An archive programme wins; while live, the guide entry flagged isNow is used, or null before
     * the guide loads.
     */
    override fun getCurrentEpgProgram(): EpgProgramm? = archiveProgram ?: nowPrograms.firstOrNull { it.isNow }

    override fun playArchive(program: EpgProgramm) {
        channel?.let { playChannel(it, program) }
    }

    /**
     * The two flags are ignored; a picked channel always plays live.
     */
    override fun onChannelSelected(channel: Channel, boolean: Boolean, fav: Boolean) {
        playChannel(channel, null)
    }

    /** The full controls' listener; its onStop would clash with the fragment's own onStop. */
    private val transportListener = object : PlaybackTransportPresenter.PlaybackActionListener {
        override fun onFavoriteClicked() = toggleFavorite()

        override fun onStop() {
            // Only pauses; the player is kept for resuming.
            player?.playWhenReady = false
        }

        // tickle re-shows the controls and restarts their auto-hide timer.
        override fun onUserInteraction() = tickle()

        override fun onPlayPauseClicked() = togglePlayPause()

        override fun onAudioTrackClicked() = showTrackDialog(R.string.audio_track, 1, false)

        override fun onVideoTrackClicked() = showTrackDialog(R.string.video_track, 0, true)

        override fun onStreamInfoClicked() = onStreamInfoSelected()
    }

    private fun toggleFavorite() {
        val channel = channel ?: return
        // The server call decides; local state changes only after it succeeds.
        val fav = !channel.fav
        val request = if (fav) AppContainer.apiService.putChannelFav(channel.id, Any())
        else AppContainer.apiService.deleteChannelFav(channel.id)
        request.observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Both the object in hand and the stored row are set inside the transaction, which
                // Realm requires when the object is managed.
                realm?.executeTransaction { r ->
                    channel.fav = fav
                    r.where(Channel::class.java).equalTo("id", channel.id).findFirst()?.fav = fav
                }
            }, { ApiError.showError(it, context) })
            .addTo(disposables)
    }

    /**
     * Skip-previous in the light controls steps back one channel.
     */
    override fun onSkipPrevious() = switchChannel(-1)

    override fun onPlayPause() = togglePlayPause()

    override fun onVideoTrackSelected() = showTrackDialog(R.string.video_track, 0, true)

    override fun onAudioTrackSelected() = showTrackDialog(R.string.audio_track, 1, false)

    override fun onStreamInfoSelected() {
        PlayerInfoDialogFragment.newInstance().show(childFragmentManager, PlayerInfoDialogFragment::class.java.name)
    }

    override fun onEpgSelected() {
        EpgDialogFragment().show(childFragmentManager, EpgDialogFragment::class.java.name)
    }

    /**
     * The handled flag from handleKeyCode is dropped here.
     */
    override fun onKeyPressed(keyCode: Int) {
        handleKeyCode(keyCode)
    }

    /**
     * Returns the current channel to live by replaying it without a programme.
     */
    override fun onInLiveClicked() {
        channel?.let { playChannel(it, null) }
    }
}
