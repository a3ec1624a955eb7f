/*
 * Hosts a Leanback video screen that plays either a list of live channels or a list of EPG
 * programmes, chosen by whether the channel id argument is 0. onCreate requests the list and the
 * user, onStart or onResume builds an ExoPlayer with a PlaybackGlue and a row of cards, and
 * playChannel asks the API for a stream URL that onStreamUrlLoaded hands to the player, with an
 * IMA ad tag when allowed. Player and analytics callbacks accumulate bytes, buffering and playing
 * time in shared fields, and a ticker coroutine calls sendStats every statIntervalSeconds to post
 * them and open a new window. Stream errors become login or subscription dialogs or toasts. All
 * RxJava requests go into one CompositeDisposable that onDestroy disposes.
 */
package app.live

import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.widget.ArrayObjectAdapter as d_2
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem as m0_2
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener as f1_2
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row as v1_2
import androidx.leanback.widget.RowPresenter

import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider as g_2
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader as c_2
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ads.AdsLoader as b_2
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.util.Util
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import okhttp3.ResponseBody as g0_2

import timber.log.Timber

import io.realm.Realm

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import playback.AdaptiveMediaSourceFactory
import playback.TrackSelectionDialogBuilder as TrackDialogBuilder

import app.fragments.PlayerBaseActivity
import app.fragments.PlayerInfoDialogFragment

import util.getNetworkType
import app.util.tickerFlow

import api.client.DataResponse
import api.client.ErrorEnvelope
import api.client.MetaResponse

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import androidx.lifecycle.lifecycleScope

import retrofit2.HttpException

import uz.allplay.apptv.R
import uz.allplay.apptv.section.account.SubscriptionsActivity
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.LoginEvent
import uz.allplay.base.api.error.SubscriptionRequiredError
import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.model.EpgProgramm
import uz.allplay.base.api.model.IptvChannelUrl
import uz.allplay.base.api.meta.ChannelPlayMeta
import uz.allplay.base.api.model.UserMe
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers
import com.google.android.exoplayer2.ExoPlayer as v_2

/** Plays live channels or EPG programmes and periodically reports playback statistics. */
class PlaybackFragment() : VideoSupportFragment(), PlayerInfoDialogFragment.PlayerProvider {

    companion object {
        /**
         * A non-zero id starts in channel mode with that channel preselected; 0 makes onCreate
         * load programmes instead.
         */
        fun newInstance(channelId: Int) = PlaybackFragment().apply {
            arguments = Bundle().apply {
                putInt("channel_id", channelId)
            }
        }

        /**
         * A null categoryId is stored as a null serializable; onCreate reads category_id with
         * getInt, so a missing or null value there becomes 0.
         */
        fun newInstanceWithOptions(channelId: Int, categoryId: Int? = null, fav: Boolean? = null) =
            PlaybackFragment().apply {
                arguments = Bundle().apply {
                    putInt("channel_id", channelId)
                    putSerializable("category_id", categoryId)
                    putSerializable("fav", fav)
                }
            }
    }

    /**
     * Backs the card row under the controls; it holds Channel items in channel mode and
     * EpgProgramm items in programme mode, and currentIndex indexes into it.
     */
    private var channelAdapter = d_2(ChannelCardPresenter())
    private var epgAdapter = d_2(ChannelCardPresenter())

    /**
     * Every API subscription is added here so onDestroy can cancel all of them at once.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private val handler = Handler()

    /**
     * Posted 3 s after each user interaction to hide the controls overlay; it is unrelated to the
     * statistics ticker held in tickJob.
     */
    private val tickRunnable = Runnable { hideControlsOverlay(true) }

    /**
     * Stream identity of the current stats window, "iptv/" plus the channel id; a change in
     * playChannel resets the counters.
     */
    private var streamId = ""
    /**
     * Host of the last completed media load; sendStats reports nothing while this or streamId is
     * empty.
     */
    private var host = ""
    private var bytesLoaded: Long = 0
    /**
     * Accumulated milliseconds for the current window; the matching start field holds the epoch ms
     * of an open interval, and 0 means no interval is open.
     */
    private var bufferingTime: Long = 0
    private var bufferingStart: Long = 0
    private var playingStart: Long = 0
    private var playingTime: Long = 0
    /**
     * Defaults used until remote config arrives; together they bound the plausible length of one
     * window, 5 + 1 = 6 s here.
     */
    private var statIntervalSeconds: Long = 5
    private var statInaccuracySeconds: Long = 1
    /**
     * Start of the current reporting window; onCreate sets it before any tick can read it.
     */
    private lateinit var fromDate: Date
    /**
     * Formats window bounds for the stats API in UTC regardless of the device time zone.
     */
    private val utcFormatter =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    private var networkType: String = ""

    /** Time in milliseconds after which the stream URL has to be requested again. */
    private var expireAt: Long? = null
    /**
     * Index into channelAdapter of the item being played or requested.
     */
    private var currentIndex: Int = 0
    /**
     * Holds the channel_id argument until the channel list arrives; onChannelsLoaded then clears
     * it to null, while in programme mode it stays 0 and playChannel relies on that to treat items
     * as EpgProgramm.
     */
    private var pendingChannelId: Int? = null
    /**
     * Programme to preselect once the programme list arrives; cleared after the first list.
     */
    private var pendingProgrammId: Int? = null
    private var player: v_2? = null
    private var playerControls: PlaybackGlue? = null
    private lateinit var mediaSourceProvider: AdaptiveMediaSourceFactory
    private var adsLoader: b_2? = null
    private lateinit var playerAdGroup: ViewGroup
    private var realm: Realm? = null
    /**
     * Set by onPause so onResume requests the current item again; nothing resets it to false.
     */
    private var wasStopped: Boolean = false

    private var userMe: UserMe? = null
    private var tickJob: Job? = null

    /**
     * Stops the stats ticker, which discards any unsent counters, and pauses playback; on API 23
     * and lower the player is released here because onStop only releases it on newer APIs.
     */
    @TargetApi(Build.VERSION_CODES.N)
    override fun onPause() {
        super.onPause()
        wasStopped = true
        stopTick()
        playerControls?.takeIf { it.isPlaying }?.pause()
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
        // Cancels a pending overlay hide so it cannot run after the fragment is paused.
        handler.removeCallbacks(tickRunnable)
    }

    /**
     * The overlay is shown only when a player exists and no ad is playing; a null player makes the
     * comparison false. The resetPosition flag is not passed on.
     */
    override fun showControlsOverlay(resetPosition: Boolean) {
        if (player?.isPlayingAd == false) {
            super.showControlsOverlay(false)
        }
    }

    /**
     * Every caller, including tickRunnable's hideControlsOverlay(true), ends up calling
     * super.hideControlsOverlay(false).
     */
    override fun hideControlsOverlay(show: Boolean) {
        super.hideControlsOverlay(false)
    }

    /**
     * Nulls both references so onResume's null check and getPlayer see that a new player must be
     * built.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
        playerControls = null
    }

    /**
     * Starts a new statistics window without sending: open play or buffer intervals are restarted
     * at now rather than closed, counters drop to zero, and the ticker is cancelled and relaunched
     * so the next report comes a full interval later.
     */
    private fun resetStats() {
        val now = Calendar.getInstance().time
        val nowMs = now.time
        if (playingStart != 0L) {
            playingStart = nowMs
        }
        if (bufferingStart != 0L) {
            bufferingStart = nowMs
        }
        bytesLoaded = 0
        playingTime = 0
        bufferingTime = 0
        fromDate = now
        // Cancelling first makes startTick's condition pass, so a new ticker using the current
        // statIntervalSeconds is always launched.
        tickJob?.cancel()
        startTick()
    }

    /**
     * Closes the window: open intervals are folded into the totals and reopened at now, then one
     * report is posted if there is a stream, a host and something to report. With interval 5 and
     * inaccuracy 1, 4200 ms of playing gives 4.2 s, under 6, and is sent; 7500 ms gives 7.5 s and
     * the window is dropped unsent.
     */
    private fun sendStats() {
        val utc = Calendar.getInstance()
        val now = utc.time
        utc.timeZone = TimeZone.getTimeZone("UTC")
        val nowMs = now.time

        if (bufferingStart != 0L) {
            bufferingTime += nowMs - bufferingStart
            bufferingStart = nowMs
        }

        if (playingStart != 0L) {
            playingTime += nowMs - playingStart
            playingStart = nowMs
        }

        // If detecting the network fails, the last known type is reported.
        try {
            networkType = getNetworkType(requireContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (streamId.isNotEmpty()
            && host.isNotEmpty()
            && (bytesLoaded > 0 || bufferingTime > 0 || playingTime > 0)) {
            val buffering = if (bufferingTime > 0) (bufferingTime / 1000f) else 0f
            val playing  = if (playingTime > 0) (playingTime / 1000f) else 0f
            val expectedPlaying = statIntervalSeconds + (statInaccuracySeconds)
            // A window longer than interval plus inaccuracy is treated as implausible and
            // discarded without posting.
            if (buffering > expectedPlaying
                || playing > expectedPlaying) {
                bytesLoaded = 0
                playingTime = 0
                bufferingTime = 0
                fromDate = now
                return
            }
            // Both result handlers are empty, so a failed post is dropped silently and the
            // counters are cleared either way.
            val d: io.reactivex.disposables.Disposable = AppContainer.statService.postStat(userMe?.id, userMe?.device?.id, streamId, host, bytesLoaded, buffering, playing, utcFormatter.format(fromDate), utcFormatter.format(nowMs), networkType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {})
            d.addTo(disposables)
        }

        // Reached both after a post and when nothing was reportable.
        bytesLoaded = 0
        playingTime = 0
        bufferingTime = 0
        fromDate = now
    }

    /**
     * Launches a ticker in lifecycleScope that calls sendStats every statIntervalSeconds; a
     * still-active job is left running, so a changed interval only takes effect after resetStats
     * cancels it.
     */
    private fun startTick() {
        if (tickJob?.isActive != true || tickJob?.isCancelled == true) {
            tickJob = tickerFlow(statIntervalSeconds, TimeUnit.SECONDS)
                .onEach { sendStats() }
                .launchIn(lifecycleScope)
        }
    }

    /**
     * Closes no intervals: counters and open starts are zeroed, so any time since the last report
     * is lost, and the ticker stays stopped until startTick runs again.
     */
    private fun stopTick() {
        playingStart = 0
        bufferingStart = 0
        bytesLoaded = 0
        playingTime = 0
        bufferingTime = 0
        fromDate = Calendar.getInstance().time
        tickJob?.cancel()
    }

    /**
     * Invoked by the media source factory when an item with an ad tag is prepared; it releases the
     * previous loader, attaches the new one to the current player and keeps it so onDestroy can
     * release it. VAST and ad media loads each give up after 3000 ms.
     */
    private fun createAdsLoader() : b_2 {
        val sdkFactory = ImaSdkFactory.getInstance()
        val imaSdkSettings = sdkFactory.createImaSdkSettings()
        imaSdkSettings.language = "ru"
        imaSdkSettings.isDebugMode = false
        val adLoader = c_2
            .Builder(requireContext())
            .setFocusSkipButtonWhenAvailable(true)
            .setVastLoadTimeoutMs(3000)
            .setMediaLoadTimeoutMs(3000)
            .setImaSdkSettings(imaSdkSettings)
            .build()
        adsLoader?.release()
        adsLoader = adLoader
        adsLoader?.setPlayer(player)
        return adsLoader!!
    }

    /**
     * DRM requests and media both use the data source factory from mediaSourceProvider.
     * playerAdGroup is lateinit and set in onCreateView, so the ad view lambda relies on the view
     * having been created.
     */
    private fun createMediaSourceFactory(): MediaSource.Factory {
        val drmSessionManagerProvider = g_2()
        drmSessionManagerProvider.setDrmHttpDataSourceFactory(mediaSourceProvider.dataSourceFactory)
        val dsf = DefaultMediaSourceFactory(mediaSourceProvider.dataSourceFactory)
            .setDrmSessionManagerProvider(drmSessionManagerProvider)
            .setAdViewProvider { playerAdGroup }
            .setAdsLoaderProvider { createAdsLoader() }
        return dsf
    }

    /**
     * Builds a fresh ExoPlayer, hooks statistics and state listeners onto it, wraps it in a
     * PlaybackGlue bound to this fragment and installs the controls row plus the card row as the
     * fragment adapter. Does nothing when the fragment has no context.
     */
    private fun initPlayer() {
        val context = context ?: return
        val trackSelectorFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(context, trackSelectorFactory)
        // Russian audio is preferred by default; the audio track dialog lets the user pick another
        // track.
        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage("rus"))
        // Buffers at least 5 s and at most 60 s, starts playback once 3 s are buffered and resumes
        // after a rebuffer once 5 s are buffered.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                5_000,
                60_000,
                3_000,
                5_000
            )
            .build()
        val localPlayer = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(createMediaSourceFactory())
            .build()

        // Playback begins as soon as a media item is prepared.
        localPlayer.playWhenReady = true

        // Only onLoadCompleted adds behaviour; every other callback keeps the interface default.
        localPlayer.addAnalyticsListener(object : AnalyticsListener {
            // A load from a different host starts a new stats window before its bytes are counted,
            // so those bytes belong to the new host. A URI without a host yields the string
            // "null".
            override fun onLoadCompleted(p0: AnalyticsListener.EventTime, p1: LoadEventInfo, p2: MediaLoadData) {
                val streamUrl = p1.uri.host.toString()
                if (streamUrl != host) {
                    resetStats()
                }
                bytesLoaded += p1.bytesLoaded
                host = streamUrl
            }
        })

        localPlayer.addListener(object : Player.Listener {

            // The retry replays currentIndex after 3 s; every error, retried or not, stops the
            // ticker and discards unsent counters.
            override fun onPlayerError(p0: PlaybackException) {
                // Retry the channel after a connection timeout
                if (p0.errorCode == 2002) {
                    handler.postDelayed(retryRunnable, 3000)
                }
                stopTick()
            }

            // When playback is resumed after the stream URL's expiry time, the current item is
            // requested again to get a fresh URL; a PlayerBaseActivity host is also told the new
            // playWhenReady state.
            override fun onPlayWhenReadyChanged(p0: Boolean, p1: Int) {
                if (p0 && expireAt != null) {
                    if (System.currentTimeMillis() > expireAt!!) {
                        playChannel(currentIndex)
                    }
                }
                if (context is PlayerBaseActivity) {
                    (context as PlayerBaseActivity).setPlaying(localPlayer.playWhenReady)
                }
            }

            // Opens a playing interval when playback starts unless one is already open, and folds
            // the elapsed time into playingTime when it stops.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    if (playingStart == 0L) {
                        playingStart = System.currentTimeMillis()
                    }
                } else if (playingStart != 0L) {
                    playingTime += System.currentTimeMillis() - playingStart
                    playingStart = 0
                }
            }

            // States arrive as the Player integer constants named in the log calls.
            override fun onPlaybackStateChanged(p0: Int) {
                when (p0) {
                    1 -> {
                        Timber.d("Player.STATE_IDLE")
                    }
                    2 -> {
                        Timber.d("Player.STATE_BUFFERING")
                        // Buffering time starts now and any open playing interval is closed, so
                        // the two totals do not overlap.
                        bufferingStart = System.currentTimeMillis()
                        if (playingStart != 0L) {
                            playingTime += System.currentTimeMillis() - playingStart
                            playingStart = 0
                        }
                    }
                    3 -> {
                        // Restarts the ticker if an error or the end of the stream stopped it.
                        if (tickJob?.isActive == false || tickJob?.isCancelled == true) {
                            startTick()
                        }
                        if (bufferingStart != 0L) {
                            bufferingTime += System.currentTimeMillis() - bufferingStart
                            bufferingStart = 0
                        }
                        // A new playing interval starts only if the player is actually playing; a
                        // ready but paused player closes any open one.
                        if (localPlayer.isPlaying) {
                            playingStart = System.currentTimeMillis()
                        } else if (playingStart != 0L) {
                            playingTime += System.currentTimeMillis() - playingStart
                            playingStart = 0
                        }
                        Timber.d("Player.STATE_READY: %s", localPlayer.isPlayingAd)
                        // Controls are hidden while an ad plays, and showControlsOverlay refuses
                        // to reopen them then.
                        if (localPlayer.isPlayingAd) {
                            hideControlsOverlay(false)
                        }
                    }
                    4 -> {
                        Timber.d("Player.STATE_ENDED")
                        stopTick()
                    }
                }
            }
        })
        player = localPlayer

        // 16 is the adapter's progress update period in milliseconds.
        val playerAdapter = LeanbackPlayerAdapter(context, localPlayer, 16)
        val glue = PlaybackGlue(context, playerAdapter, object : PlaybackGlue.PlaybackActionListener {
            override fun onSkipNext() {
                // Wraps around: with 10 items, index 9 moves to 0.
                if (currentIndex == channelAdapter.size()-1) {
                    playChannel(0)
                } else {
                    playChannel(currentIndex+1)
                }
            }

            override fun onAudioTrackSelected() {
                // The dialog is offered only once tracks have been mapped for the current item.
                if (trackSelector.currentMappedTrackInfo != null) {
                    TrackDialogBuilder(
                        ContextThemeWrapper(context, R.style.AppTrackDialog),
                        getString(R.string.audio_track),
                        trackSelector,
                        1
                    )
                        .setShowDisableOption(true)
                        .setAllowAdaptiveSelections(false)
                        .build()
                        .show()
                }
            }

            override fun onPlayPause() {
                if (currentIndex == 0) {
                    playChannel(channelAdapter.size()-1)
                } else {
                    playChannel(currentIndex-1)
                }
            }

            override fun onStreamInfoSelected() {
                PlayerInfoDialogFragment.newInstance().show(childFragmentManager, PlayerInfoDialogFragment::class.java.name)
            }

            // Unlike the audio dialog, this one offers no disable option and allows adaptive
            // selections.
            override fun onVideoTrackSelected() {
                if (trackSelector.currentMappedTrackInfo != null) {
                    TrackDialogBuilder(
                        ContextThemeWrapper(context, R.style.AppTrackDialog),
                        getString(R.string.video_track),
                        trackSelector,
                        0
                    )
                        .setAllowAdaptiveSelections(true)
                        .build()
                        .show()
                }
            }

            // Each interaction pushes the overlay hide 3 s further out.
            override fun onUserInteraction() {
                handler.removeCallbacks(tickRunnable)
                handler.postDelayed(tickRunnable, 3000)
            }
        })
        glue.host = VideoSupportFragmentGlueHost(this)
        glue.playWhenPrepared()
        glue.isControlsOverlayAutoHideEnabled = true
        glue.isSeekEnabled = true
        playerControls = glue

        // Add the playback rows to the adapter.
        val presenterSelector = ClassPresenterSelector()
        // The controls row and the list row need different presenters, chosen by row class.
        presenterSelector.addClassPresenter(glue.controlsRow.javaClass, glue.playbackRowPresenter)
        presenterSelector.addClassPresenter(ListRow::class.java, ListRowPresenter())
        val rowsAdapter = d_2(presenterSelector)
        rowsAdapter.add(glue.controlsRow)
        val listRowAdapter = m0_2("")
        // The card row shares channelAdapter, so later list loads show up without rebuilding the
        // adapter.
        rowsAdapter.add(ListRow(listRowAdapter, channelAdapter))
        setOnItemViewClickedListener(ItemClickListener())
        setAdapter(rowsAdapter)

        isControlsOverlayAutoHideEnabled = true

        hideControlsOverlay(false)

        Timber.d("Player initialized")
    }

    /**
     * Posted by onPlayerError; it replays whatever currentIndex holds when it runs.
     */
    private val retryRunnable = Runnable {
        playChannel(currentIndex)
    }

    /**
     * Requests the channel list; the result is applied on the main thread and failures are only
     * printed.
     */
    fun loadChannels()
    {
        val disposableChannel: io.reactivex.disposables.Disposable = AppContainer
            .apiService
            .getGoStreams()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onChannelsLoaded(it)
            }, {
                it.printStackTrace()
            })
        disposableChannel.addTo(disposables)
    }

    /**
     * Requests the programmes of a category, with the same threading and error handling as
     * loadChannels.
     */
    fun loadPrograms(categoryId: Int)
    {
        val disposableChannel: io.reactivex.disposables.Disposable = AppContainer
            .apiService
            .getGoEvents(categoryId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onEpgLoaded(it)
            }, {
                it.printStackTrace()
            })
        disposableChannel.addTo(disposables)
    }

    /**
     * Replaces the card list, moves currentIndex to the pending channel if it is in the list, and
     * starts playback only when the player is idle, as it is before any item was prepared; a null
     * player means nothing starts here. A response with null data changes nothing.
     */
    private fun onChannelsLoaded(g: DataResponse<ArrayList<Channel>>) {
        g.data?.let { channels ->
            channelAdapter.clear()

            channelAdapter.addAll(0, channels.toList())

            // Clearing after the first list lets later reloads keep currentIndex; it is also what
            // makes playChannel treat items as channels.
            val index = channels.indexOfFirst { it.id == pendingChannelId }
            pendingChannelId = null
            if (index != -1) {
                currentIndex = index
            }
            if (player?.getPlaybackState() == 1) {
                playChannel(currentIndex)
            }
        }
    }

    /**
     * Same flow for programmes; pendingChannelId is left at 0 here, which keeps playChannel in
     * programme mode.
     */
    private fun onEpgLoaded(g: DataResponse<ArrayList<EpgProgramm>>) {
        g.data?.let { programs ->
            channelAdapter.clear()

            channelAdapter.addAll(0, programs.toList())

            val index = programs.indexOfFirst { it.id == pendingProgrammId }
            pendingProgrammId = null
            if (index != -1) {
                currentIndex = index
            }
            if (player?.getPlaybackState() == 1) {
                playChannel(currentIndex)
            }
        }
    }

    /**
     * Reads the reporting interval and tolerance from remote config; an interval of 0 falls back
     * to 5 s. resetStats then relaunches the ticker so the new interval takes effect. The task
     * result is not checked, so the values are read even after a failed fetch.
     */
    private fun onConfigLoaded(it: Task<Boolean>) {
        val remoteConfig = Firebase.remoteConfig
        statIntervalSeconds = remoteConfig.getLong("stat_sending_frequency")
        statInaccuracySeconds = remoteConfig.getLong("stat_sending_inaccuracy")
        if (statIntervalSeconds == 0L) {
            statIntervalSeconds = 5
        }
        Timber.d("EXO EXO: interval:" + statIntervalSeconds)
        resetStats()
    }

    /**
     * Maps the channel up and down keys to the glue's next and previous actions and reports them
     * as consumed; other keys return false so the caller can handle them.
     */
    fun handleKeyCode(keyCode: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                playerControls?.next()
                return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                playerControls?.previous()
                return true
            }
        }
        return false
    }

    /**
     * Takes the item at index, derives the channel id and, for programmes, the start and stop
     * times, then requests a playback URL that onStreamUrlLoaded or onStreamError handles. The
     * cast assumes the adapter holds the type matching the mode, so an out-of-range index or a
     * wrong item type throws.
     */
    private fun playChannel(index: Int)
    {
        currentIndex = index
        var channelId = 0
        var startAt: String? = null
        var stopAt: String? = null
        // pendingChannelId is 0 only in programme mode; in channel mode it is a real id or null.
        if (pendingChannelId == 0) {
            (channelAdapter.get(index) as EpgProgramm).also { event ->
                playerControls?.title = event.name

                // Every programme needs a channelId; a null throws here.
                channelId = event.channelId!!
                event.startAt?.let {
                    // Programme bounds are sent as wall-clock text in the fixed GMT+5 zone, unlike
                    // the UTC strings used for stats.
                    val sdf: SimpleDateFormat =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("GMT+5")
                    val currentDateandTime: String = sdf.format(it)
                    startAt = currentDateandTime
                }
                event.stopAt?.let {
                    val sdf: SimpleDateFormat =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("GMT+5")
                    val currentDateandTime: String = sdf.format(it)
                    stopAt = currentDateandTime
                }
            }
        } else {
            (channelAdapter.get(index) as Channel).also { channel ->
                playerControls?.title = channel.name

                channelId = channel.id
            }
        }

        // Replaying the same channel keeps the running stats window; switching channel starts a
        // new one.
        val id = "iptv/$channelId"
        if (streamId != id) {
            resetStats()
        }
        streamId = id
        val disposableStream: io.reactivex.disposables.Disposable = AppContainer
            .apiService
            .getChannelPlay(channelId, 1, startAt, stopAt)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onStreamUrlLoaded(it)
            }, {
                onStreamError(it)
            })

        disposableStream.addTo(disposables)
    }

    private fun onUserLoaded(me: UserMe) {
        userMe = me
    }

    private fun onUserError(it: Throwable) {
    }

    /**
     * Records when the URL expires, builds the media item with an optional ad tag, restarts the
     * ticker if needed and prepares the player. An expire of 3600 puts expireAt 3,600,000 ms
     * ahead; a missing expire makes it expire at once, so the next resume of playback refetches.
     */
    private fun onStreamUrlLoaded(h: MetaResponse<IptvChannelUrl, ChannelPlayMeta>) {
        h.data?.also { item ->
            expireAt = System.currentTimeMillis() + (item.expire ?: 0) * 1000

            val mediaItemBuilder = MediaItem.Builder()
                .setUri(Uri.parse(item.url))

            // Ads are requested only when the has_fb_token preference is true or absent and the
            // device has WebView support.
            item.adTagUrl?.let { adTagUrl ->
                if (AppContainer.instance.sharedPreferences.getBoolean("has_fb_token", true)
                    && requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW))
                {
                    Timber.d("adTagUrl: %s", adTagUrl)
                    mediaItemBuilder.setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl)).build())
                }
            }

            val mediaItem = mediaItemBuilder.build()

            if (tickJob?.isActive == false || tickJob?.isCancelled == true) {
                startTick()
            }
            // setMediaItem replaces whatever was playing; with no player yet both calls do
            // nothing.
            player?.setMediaItem(mediaItem)
            player?.prepare()
        }
    }

    /**
     * Turns a failed playback request into a status code plus parsed body; anything that is not an
     * HTTP error with a parsable body becomes code 0 with no data, which reaches the else branch
     * and shows nothing.
     */
    private fun onStreamError(it: Throwable) {
        val error: ErrorEnvelope<SubscriptionRequiredError?> = if (it is HttpException) {
            val response = it.response()
            val body: g0_2? = response?.errorBody()
            if (body != null && response != null) {
                try {
                    // The body is parsed as SubscriptionRequiredError whatever the status; parse
                    // failures are reported to Crashlytics.
                    val parsed: SubscriptionRequiredError? = Gson().fromJson(body.charStream(), object : TypeToken<SubscriptionRequiredError>() {}.type)
                    if (parsed != null) {
                        ErrorEnvelope<SubscriptionRequiredError?>(response.code(), parsed)
                    } else {
                        ErrorEnvelope<SubscriptionRequiredError?>(0, null)
                    }
                } catch (e1: JsonIOException) {
                    FirebaseCrashlytics.getInstance().recordException(e1)
                    ErrorEnvelope<SubscriptionRequiredError?>(0, null)
                } catch (e1: JsonSyntaxException) {
                    FirebaseCrashlytics.getInstance().recordException(e1)
                    ErrorEnvelope<SubscriptionRequiredError?>(0, null)
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("No response from server"))
                ErrorEnvelope<SubscriptionRequiredError?>(0, null)
            }
        } else {
            ErrorEnvelope<SubscriptionRequiredError?>(0, null)
        }

        when {
            // 401 logs the user out, posts a LoginEvent when that completes, and shows a dialog
            // that cannot be cancelled; both buttons finish the activity.
            error.code == 401 -> {
                AppContainer.instance.billingRepository.logout(requireContext()) { EventBus.post(LoginEvent()) }
                AlertDialog.Builder(context)
                    .setTitle(getString(R.string.authorization_error))
                    .setPositiveButton(getString(R.string.login)) { dialog, _ -> openLogin(dialog) }
                    .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> onLoginCancel(dialog) }
                    .setCancelable(false)
                    .show()
            }
            // 402 shows the purchase dialog when the body carries subscription details, otherwise
            // a toast from the parsed error.
            error.code == 402 -> {
                val data = error.data?.data
                if (data != null) {
                    showSubscriptionDialog(data)
                } else {
                    error.data?.toast(context)
                }
            }
            else -> error.data?.toast(context)
        }
    }

    private fun onLoginCancel(dialog: DialogInterface) {
        dialog.dismiss()
        activity?.finish()
    }

    /**
     * Starts the login screen, then closes this activity.
     */
    private fun openLogin(dialog: DialogInterface) {
        LoginActivity.start(activity)
        dialog.dismiss()
        activity?.finish()
    }

    /**
     * Exposes the current player to PlayerInfoDialogFragment; null while released.
     */
    override fun getPlayer(): v_2? {
        return player
    }


    /**
     * Both buying and cancelling finish the activity, so playback is left either way.
     */
    fun showSubscriptionDialog(d: SubscriptionRequiredError.Data) {
        AlertDialog.Builder(requireContext())
            .setTitle(d.title)
            .setMessage(d.message)
            .setPositiveButton(R.string.buy_subscription) { _, _ ->
                onBuySubscription()
            }
            .setCancelable(true)
            .setOnCancelListener {
                onSubscriptionDismiss()
            }
            .show()
    }

    private fun onBuySubscription() {
        SubscriptionsActivity.start(context)
        activity?.finish()
    }

    private fun onSubscriptionDismiss() {
        activity?.finish()
    }

    /**
     * Reads the arguments, starts the list, user and remote config requests, and creates the media
     * source factory; initPlayer depends on it because mediaSourceProvider is lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        networkType = getNetworkType(requireContext())

        pendingChannelId = requireArguments().getInt("channel_id", 0)
        // programm_id is read as a nullable Int, so an absent argument leaves it null; the typed
        // getSerializable overload is used from API 33.
        pendingProgrammId = if (Build.VERSION.SDK_INT >= 33) {
            requireArguments().getSerializable("programm_id", Int::class.javaObjectType)
        } else {
            requireArguments().getSerializable("programm_id") as? Int
        }
        fromDate = Calendar.getInstance().time

        mediaSourceProvider = AdaptiveMediaSourceFactory(
            requireContext(),
            AppContainer.instance.cacheClient
        )

        // A channel id of 0 selects programme mode using the category_id argument.
        if (pendingChannelId == 0) {
            loadPrograms(requireArguments().getInt("category_id"))
        } else {
            loadChannels()
        }

        val disposableUser: io.reactivex.disposables.Disposable = AppContainer
            .billingRepository
            .getUser()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onUserLoaded(it)
            }, {
                onUserError(it)
            })
        disposableUser.addTo(disposables)

        // The progress bar appears only after 2 s of loading.
        progressBarManager.setInitialDelay(2000)

        val remoteConfig = Firebase.remoteConfig
        remoteConfig.fetchAndActivate().addOnCompleteListener {
            onConfigLoaded(it)
        }
    }

    /**
     * Adds a full-size FrameLayout over the video surface to host ad UI; createMediaSourceFactory
     * hands it to the ad loader.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup

        val contentFrame = FrameLayout(requireContext()).apply {
            playerAdGroup = this
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }

        root.addView(contentFrame)

        return root
    }

    /**
     * Cancels pending requests so their callbacks stop reaching this fragment, then releases the
     * ad loader.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
        adsLoader?.release()
        realm?.close()
        realm = null
    }

    /**
     * On API 23 and lower the player is built here because onPause released it; on newer APIs it
     * is built only if onStart did not. After a pause the current item is requested again.
     */
    override fun onResume() {
        super.onResume()
        if (Util.SDK_INT <= 23 || player == null) {
            initPlayer()
        }

        if (tickJob?.isActive == false || tickJob?.isCancelled == true) {
            startTick()
        }
        if (wasStopped) {
            playChannel(currentIndex)
        }
    }

    /**
     * On newer APIs the player lives from onStart to onStop, matching the release in onStop.
     */
    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > 23) {
            initPlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(android.R.color.black)
    }

    /**
     * A clicked card is played by its position in channelAdapter; other item types are ignored.
     */
    private inner class ItemClickListener : f1_2 {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: v1_2) {

            when (item) {
                is Channel -> {
                    playChannel(channelAdapter.indexOf(item))
                }
                is EpgProgramm -> {
                    playChannel(channelAdapter.indexOf(item))
                }
            }

        }
    }
}
