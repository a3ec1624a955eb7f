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

import androidx.leanback.app.r_2
import androidx.leanback.widget.d_2
import androidx.leanback.widget.f1_2
import androidx.leanback.widget.m0_2
import androidx.leanback.widget.q1_2
import androidx.leanback.widget.v1_2
import androidx.leanback.widget.x0_2
import androidx.leanback.widget.y1_2

import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.a2_2
import com.google.android.exoplayer2.drm.g_2
import com.google.android.exoplayer2.e2_2
import com.google.android.exoplayer2.o3_2
import com.google.android.exoplayer2.r2_2
import com.google.android.exoplayer2.s1_2
import com.google.android.exoplayer2.s2_2
import com.google.android.exoplayer2.s_2
import com.google.android.exoplayer2.source.ads.b_2
import com.google.android.exoplayer2.source.o_2
import com.google.android.exoplayer2.t3_2
import com.google.android.exoplayer2.u2_2
import com.google.android.exoplayer2.v_2
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import d5.n0_2

import e5.a0_2

import eb.g0_2

import g3.c_2

import g4.y_2

import io.realm.Realm

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import playback.AdaptiveMediaSourceFactory
import playback.TrackDialogBuilder

import app.fragments.PlayerBaseActivity
import app.fragments.PlayerInfoDialogFragment

import util.getNetworkType
import util.tickerFlow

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
import uz.allplay.base.api.model.UserMe
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

/** Plays live channels or EPG programmes and periodically reports playback statistics. */
class PlaybackFragment() : r_2(), PlayerInfoDialogFragment.PlayerProvider {

    companion object {
        /**
         * Only channel_id is set, so passing 0 starts programme mode with category 0.
         */
        fun newInstance(channelId: Int) = PlaybackFragment().apply {
            arguments = Bundle().apply {
                putInt("channel_id", channelId)
            }
        }

        fun newInstanceWithOptions(channelId: Int, categoryId: Int? = null, fav: Boolean? = null) =
            PlaybackFragment().apply {
                arguments = Bundle().apply {
                    putInt("channel_id", channelId)
                    // Null values are stored too. Q0 reads category_id with getInt, which gives 0
                    // for null.
                    putSerializable("category_id", categoryId)
                    putSerializable("fav", fav)
                }
            }
    }

    private var channelAdapter = d_2(ChannelCardPresenter())
    private var epgAdapter = d_2(ChannelCardPresenter())

    private val disposables = s8.a_2()
    private val handler = Handler()

    /**
     * F2 ignores its argument and always passes false to super, so this runnable does the same as
     * F2(false).
     */
    private val tickRunnable = Runnable { F2(true) }

    private var streamId = ""
    private var host = ""
    /**
     * Bytes of chunks loaded since the window began, summed in f0.
     */
    private var bytesLoaded: Long = 0
    private var bufferingTime: Long = 0
    /**
     * Epoch ms when the open buffering interval began. 0 means none is open.
     */
    private var bufferingStart: Long = 0
    /**
     * Epoch ms when the open playing interval began. 0 means none is open.
     */
    private var playingStart: Long = 0
    private var playingTime: Long = 0
    /**
     * Seconds between reports. Replaced from remote config in onConfigLoaded.
     */
    private var statIntervalSeconds: Long = 5
    /**
     * Extra seconds a report's buffering or playing may exceed the interval before the report is
     * dropped.
     */
    private var statInaccuracySeconds: Long = 1
    /**
     * Start of the current report window, sent with each report in UTC.
     */
    private lateinit var fromDate: Date
    private val utcFormatter =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    private var networkType: String = ""

    /** Time in milliseconds after which the stream URL has to be requested again. */
    private var expireAt: Long? = null
    private var currentIndex: Int = 0
    private var pendingChannelId: Int? = null
    private var pendingProgrammId: Int? = null
    private var player: v_2? = null
    private var playerControls: ChannelPlaybackGlue? = null
    private lateinit var mediaSourceProvider: AdaptiveMediaSourceFactory
    private var adsLoader: b_2? = null
    private lateinit var playerAdGroup: ViewGroup
    private var realm: Realm? = null
    private var wasStopped: Boolean = false

    private var userMe: UserMe? = null
    private var tickJob: Job? = null

    @TargetApi(Build.VERSION_CODES.N)
    override fun g1() {
        super.g1()
        // Makes l1 request the current channel again when the fragment comes back.
        wasStopped = true
        stopTick()
        playerControls?.takeIf { it.y() }?.P()
        // At or below 23 the player is released here and rebuilt in l1. Above 23 the pair is o1
        // and n1.
        if (n0_2.a <= 23) {
            releasePlayer()
        }
        handler.removeCallbacks(tickRunnable)
    }

    /**
     * Calls super only when a player exists and f() is false, always with false. With no player
     * nothing happens.
     */
    override fun j3(resetPosition: Boolean) {
        if (player?.f() == false) {
            super.j3(false)
        }
    }

    /**
     * Every caller, including tickRunnable's F2(true), ends up calling super.F2(false).
     */
    override fun F2(show: Boolean) {
        super.F2(false)
    }

    /**
     * The controls are dropped with the player because the glue was built around that instance.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
        playerControls = null
    }

    /**
     * Restarts the report window at now. Open intervals (non-zero start) are moved to now rather
     * than closed, so time before the reset is dropped, not reported. The ticker is cancelled
     * first so that a new one starts with the current statIntervalSeconds.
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
        tickJob?.cancel()
        startTick()
    }

    private fun sendStats() {
        val utc = Calendar.getInstance()
        val now = utc.time
        utc.timeZone = TimeZone.getTimeZone("UTC")
        val nowMs = now.time

        // 0 means no open interval. An open one is closed up to now and reopened at now, so a long
        // stretch is split across reports. For example, playing from t=0 and reported at t=5000
        // adds 5000 ms and continues from 5000.
        if (bufferingStart != 0L) {
            bufferingTime += nowMs - bufferingStart
            bufferingStart = nowMs
        }

        if (playingStart != 0L) {
            playingTime += nowMs - playingStart
            playingStart = nowMs
        }

        try {
            // On failure the previous networkType is used for this report.
            networkType = getNetworkType(requireContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Nothing is posted before a stream and host are known, or when the window had no bytes
        // and no time. The counters are still cleared below.
        if (streamId.isNotEmpty()
            && host.isNotEmpty()
            && (bytesLoaded > 0 || bufferingTime > 0 || playingTime > 0)) {
            // Milliseconds to seconds, e.g. 2500 ms becomes 2.5.
            val buffering = if (bufferingTime > 0) (bufferingTime / 1000f) else 0f
            val playing  = if (playingTime > 0) (playingTime / 1000f) else 0f
            val expectedPlaying = statIntervalSeconds + (statInaccuracySeconds)
            // A report whose buffering or playing seconds exceed the interval plus the allowed
            // inaccuracy is not sent. With 5 and 1 the limit is 6 s, so 6.5 s of playing is
            // dropped.
            if (buffering > expectedPlaying
                || playing > expectedPlaying) {
                return
            }
            // Both callbacks are empty, so a failed post is neither retried nor kept. Its counters
            // are cleared below either way.
            val d: s8.b_2 = AppContainer.statService.postStat(userMe?.id, userMe?.device?.id, streamId, host, bytesLoaded, buffering, playing, utcFormatter.format(fromDate), utcFormatter.format(nowMs), networkType)
                .observeOn(AndroidSchedulers.mainThread())
                .i({}, {})
            d.addTo(disposables)
        }

        bytesLoaded = 0
        playingTime = 0
        bufferingTime = 0
        fromDate = now
    }

    /**
     * Launches a ticker only when none is running, so repeated calls do not stack reports. The job
     * lives in lifecycleScope and ends with that lifecycle.
     */
    private fun startTick() {
        if (tickJob?.isActive != true || tickJob?.isCancelled == true) {
            tickJob = tickerFlow(statIntervalSeconds, TimeUnit.SECONDS)
                .onEach { sendStats() }
                .launchIn(lifecycleScope)
        }
    }

    /**
     * Zero starts mark both intervals as closed, so later state changes add no time from before
     * the stop until a new start is recorded.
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

    private fun createAdsLoader() : b_2 {
        val sdkFactory = ImaSdkFactory.getInstance()
        val imaSdkSettings = sdkFactory.createImaSdkSettings()
        imaSdkSettings.language = "ru"
        imaSdkSettings.isDebugMode = false
        val adLoader = c_2
            .b_2(requireContext())
            .b(true)
            .e(3000)
            .d(3000)
            .c(imaSdkSettings)
            .a()
        // Kept in adsLoader so V0 can release it.
        adsLoader = adLoader
        adsLoader?.b(player)
        return adsLoader!!
    }

    private fun createMediaSourceFactory(): o_2.a_2 {
        val drmSessionManagerProvider = g_2()
        drmSessionManagerProvider.c(mediaSourceProvider.dataSourceFactory)
        val dsf = com.google.android.exoplayer2.source.i_2(mediaSourceProvider.dataSourceFactory)
            .b(drmSessionManagerProvider)
            .m { playerAdGroup }
            .n { createAdsLoader() }
        return dsf
    }

    private fun initPlayer() {
        // Without a context no player is built and player keeps its previous value.
        val context = context ?: return
        val trackSelectorFactory = a5.a_2.b_2()
        val trackSelector = a5.l_2(context, trackSelectorFactory)
        trackSelector.a0(trackSelector.z().t0("rus"))
        val loadControl = com.google.android.exoplayer2.o_2.a_2()
            .b(
                5_000,
                60_000,
                3_000,
                5_000
            )
            .a()
        val localPlayer = v_2.b_2(context)
            .r(trackSelector)
            .p(loadControl)
            .q(createMediaSourceFactory())
            .h()

        localPlayer.x(true)

        // Apart from f0, every override only forwards to the default in c3.b_2.
        localPlayer.U(object : c3.c_2 {

            override fun A(p0: c3.c_2.a_2, p1: e3.e_2) {
                c3.b_2.f(this, p0, p1)
            }

            override fun B(p0: c3.c_2.a_2, p1: Int) {
                c3.b_2.W(this, p0, p1)
            }

            override fun C(p0: c3.c_2.a_2, p1: Boolean) {
                c3.b_2.K(this, p0, p1)
            }

            override fun D(p0: c3.c_2.a_2, p1: s2_2.b_2) {
                c3.b_2.l(this, p0, p1)
            }

            override fun E(p0: c3.c_2.a_2, p1: Boolean) {
                c3.b_2.E(this, p0, p1)
            }

            override fun F(p0: c3.c_2.a_2, p1: MutableList<Any?>) {
                c3.b_2.n(this, p0, p1)
            }

            override fun G(p0: c3.c_2.a_2, p1: y_2, p2: a5.v_2) {
                c3.b_2.h0(this, p0, p1, p2)
            }

            override fun H(p0: s2_2, p1: c3.c_2.b_2) {
                c3.b_2.D(this, p0, p1)
            }

            override fun I(p0: c3.c_2.a_2, p1: Boolean) {
                c3.b_2.d0(this, p0, p1)
            }

            override fun J(p0: c3.c_2.a_2, p1: t3_2) {
                c3.b_2.i0(this, p0, p1)
            }

            override fun K(p0: c3.c_2.a_2, p1: g4.h_2, p2: g4.i_2, p3: IOException, p4: Boolean) {
                c3.b_2.I(this, p0, p1, p2, p3, p4)
            }

            override fun L(p0: c3.c_2.a_2, p1: String, p2: Long) {
                c3.b_2.b(this, p0, p1, p2)
            }

            override fun M(p0: c3.c_2.a_2) {
                c3.b_2.U(this, p0)
            }

            override fun N(p0: c3.c_2.a_2, p1: Any, p2: Long) {
                c3.b_2.Y(this, p0, p1, p2)
            }

            override fun O(p0: c3.c_2.a_2, p1: Boolean, p2: Int) {
                c3.b_2.V(this, p0, p1, p2)
            }

            override fun P(p0: c3.c_2.a_2, p1: e3.e_2) {
                c3.b_2.p0(this, p0, p1)
            }

            override fun Q(p0: c3.c_2.a_2, p1: e3.e_2) {
                c3.b_2.o0(this, p0, p1)
            }

            override fun R(p0: c3.c_2.a_2, p1: String, p2: Long, p3: Long) {
                c3.b_2.c(this, p0, p1, p2, p3)
            }

            override fun S(p0: c3.c_2.a_2) {
                c3.b_2.w(this, p0)
            }

            override fun T(p0: c3.c_2.a_2) {
                c3.b_2.v(this, p0)
            }

            override fun U(p0: c3.c_2.a_2, p1: Int) {
                c3.b_2.R(this, p0, p1)
            }

            override fun V(p0: c3.c_2.a_2, p1: String) {
                c3.b_2.n0(this, p0, p1)
            }

            override fun W(p0: c3.c_2.a_2, p1: String) {
                c3.b_2.d(this, p0, p1)
            }

            override fun X(p0: c3.c_2.a_2, p1: Int, p2: Long, p3: Long) {
                c3.b_2.k(this, p0, p1, p2, p3)
            }

            override fun Y(p0: c3.c_2.a_2, p1: Int, p2: Long, p3: Long) {
                c3.b_2.m(this, p0, p1, p2, p3)
            }

            override fun Z(
                p0: c3.c_2.a_2,
                p1: Int,
                p2: Int,
                p3: Int,
                p4: Float
            ) {
                c3.b_2.t0(this, p0, p1, p2, p3, p4)
            }

            override fun a(p0: c3.c_2.a_2, p1: a0_2) {
                c3.b_2.u0(this, p0, p1)
            }

            override fun a0(p0: c3.c_2.a_2, p1: String, p2: Long, p3: Long) {
                c3.b_2.m0(this, p0, p1, p2, p3)
            }

            override fun b(p0: c3.c_2.a_2, p1: s_2) {
                c3.b_2.s(this, p0, p1)
            }

            override fun b0(p0: c3.c_2.a_2) {
                c3.b_2.x(this, p0)
            }

            override fun c(p0: c3.c_2.a_2, p1: Int) {
                c3.b_2.Z(this, p0, p1)
            }

            override fun c0(p0: c3.c_2.a_2, p1: Boolean) {
                c3.b_2.c0(this, p0, p1)
            }

            override fun d(p0: c3.c_2.a_2, p1: s1_2, p2: e3.g_2) {
                c3.b_2.h(this, p0, p1, p2)
            }

            override fun d0(p0: c3.c_2.a_2, p1: Boolean) {
                c3.b_2.F(this, p0, p1)
            }

            override fun e(p0: c3.c_2.a_2, p1: e2_2) {
                c3.b_2.M(this, p0, p1)
            }

            override fun e0(p0: c3.c_2.a_2, p1: s1_2) {
                c3.b_2.r0(this, p0, p1)
            }

            override fun f(p0: c3.c_2.a_2, p1: g4.i_2) {
                c3.b_2.u(this, p0, p1)
            }

            override fun f0(p0: c3.c_2.a_2, p1: g4.h_2, p2: g4.i_2) {
                // Compared with the host of the previous loaded chunk. host starts empty, so the
                // first load also resets. resetStats runs before the add below, so this load's
                // bytes count for the new host.
                val streamUrl = p1.c.host.toString()
                if (streamUrl != host) {
                    resetStats()
                }
                bytesLoaded += p1.g
                host = streamUrl
                c3.b_2.H(this, p0, p1, p2)
            }

            override fun g(p0: c3.c_2.a_2, p1: Int, p2: e3.e_2) {
                c3.b_2.o(this, p0, p1, p2)
            }

            override fun g0(
                p0: c3.c_2.a_2,
                p1: s2_2.e_2,
                p2: s2_2.e_2,
                p3: Int
            ) {
                c3.b_2.X(this, p0, p1, p2, p3)
            }

            override fun h(p0: c3.c_2.a_2, p1: r2_2) {
                c3.b_2.P(this, p0, p1)
            }

            override fun h0(p0: c3.c_2.a_2, p1: e3.e_2) {
                c3.b_2.e(this, p0, p1)
            }

            override fun i(p0: c3.c_2.a_2, p1: PlaybackException) {
                c3.b_2.T(this, p0, p1)
            }

            override fun i0(p0: c3.c_2.a_2, p1: Long, p2: Int) {
                c3.b_2.q0(this, p0, p1, p2)
            }

            override fun j(p0: c3.c_2.a_2, p1: g4.h_2, p2: g4.i_2) {
                c3.b_2.J(this, p0, p1, p2)
            }

            override fun j0(p0: c3.c_2.a_2, p1: Exception) {
                c3.b_2.k0(this, p0, p1)
            }

            override fun k(p0: c3.c_2.a_2, p1: s1_2, p2: e3.g_2) {
                c3.b_2.s0(this, p0, p1, p2)
            }

            override fun k0(p0: c3.c_2.a_2, p1: Int) {
                c3.b_2.Q(this, p0, p1)
            }

            override fun l(p0: c3.c_2.a_2, p1: a5.a0_2) {
                c3.b_2.g0(this, p0, p1)
            }

            override fun l0(p0: c3.c_2.a_2, p1: Long) {
                c3.b_2.i(this, p0, p1)
            }

            override fun m(p0: c3.c_2.a_2, p1: Int) {
                c3.b_2.z(this, p0, p1)
            }

            override fun m0(p0: c3.c_2.a_2, p1: w3.a_2) {
                c3.b_2.N(this, p0, p1)
            }

            override fun n(p0: c3.c_2.a_2, p1: Exception) {
                c3.b_2.A(this, p0, p1)
            }

            override fun n0(p0: c3.c_2.a_2, p1: s1_2) {
                c3.b_2.g(this, p0, p1)
            }

            override fun o(p0: c3.c_2.a_2, p1: Int, p2: Long) {
                c3.b_2.C(this, p0, p1, p2)
            }

            override fun o0(p0: c3.c_2.a_2) {
                c3.b_2.y(this, p0)
            }

            override fun p(p0: c3.c_2.a_2, p1: g4.i_2) {
                c3.b_2.j0(this, p0, p1)
            }

            override fun p0(p0: c3.c_2.a_2, p1: Int, p2: String, p3: Long) {
                c3.b_2.q(this, p0, p1, p2, p3)
            }

            override fun q(p0: c3.c_2.a_2) {
                c3.b_2.a0(this, p0)
            }

            override fun q0(p0: c3.c_2.a_2) {
                c3.b_2.B(this, p0)
            }

            override fun r(p0: c3.c_2.a_2, p1: Int) {
                c3.b_2.f0(this, p0, p1)
            }

            override fun r0(p0: c3.c_2.a_2, p1: PlaybackException) {
                c3.b_2.S(this, p0, p1)
            }

            override fun s(p0: c3.c_2.a_2, p1: g4.h_2, p2: g4.i_2) {
                c3.b_2.G(this, p0, p1, p2)
            }

            override fun s0(p0: c3.c_2.a_2, p1: Exception) {
                c3.b_2.j(this, p0, p1)
            }

            override fun t(p0: c3.c_2.a_2, p1: Exception) {
                c3.b_2.a(this, p0, p1)
            }

            override fun t0(p0: c3.c_2.a_2, p1: Int, p2: Int) {
                c3.b_2.e0(this, p0, p1, p2)
            }

            override fun u(p0: c3.c_2.a_2, p1: Int, p2: s1_2) {
                c3.b_2.r(this, p0, p1, p2)
            }

            override fun u0(p0: c3.c_2.a_2) {
                c3.b_2.b0(this, p0)
            }

            override fun v(p0: c3.c_2.a_2, p1: String, p2: Long) {
                c3.b_2.l0(this, p0, p1, p2)
            }

            override fun w(p0: c3.c_2.a_2, p1: a2_2, p2: Int) {
                c3.b_2.L(this, p0, p1, p2)
            }

            override fun x(p0: c3.c_2.a_2, p1: Int, p2: Boolean) {
                c3.b_2.t(this, p0, p1, p2)
            }

            override fun y(p0: c3.c_2.a_2, p1: Int, p2: e3.e_2) {
                c3.b_2.p(this, p0, p1, p2)
            }

            override fun z(p0: c3.c_2.a_2, p1: Boolean, p2: Int) {
                c3.b_2.O(this, p0, p1, p2)
            }
        })

        // Only F, g0 and L add behaviour. The other overrides forward to the defaults in u2_2.
        localPlayer.C(object : s2_2.d_2 {

            override fun A(p0: Int) {
                u2_2.s(this, p0)
            }

            override fun C(p0: t3_2) {
                u2_2.D(this, p0)
            }

            override fun D(p0: Boolean) {
                u2_2.f(this, p0)
            }

            override fun E() {
                u2_2.w(this)
            }

            override fun F(p0: PlaybackException) {
                u2_2.p(this, p0)
                // Retry the channel after a connection timeout
                if (p0.errorCode == 2002) {
                    handler.postDelayed(retryRunnable, 3000)
                }
                // Every error stops the ticker and clears the counters. Reporting resumes on the
                // next state 3 or stream URL.
                stopTick()
            }

            override fun G(p0: s2_2.b_2) {
                u2_2.a(this, p0)
            }

            override fun J(p0: o3_2, p1: Int) {
                u2_2.A(this, p0, p1)
            }

            override fun N(p0: s_2) {
                u2_2.c(this, p0)
            }

            override fun Q(p0: e2_2) {
                u2_2.j(this, p0)
            }

            override fun R(p0: Boolean) {
                u2_2.x(this, p0)
            }

            override fun S(p0: s2_2, p1: s2_2.c_2) {
                u2_2.e(this, p0, p1)
            }

            override fun W(p0: Int, p1: Boolean) {
                u2_2.d(this, p0, p1)
            }

            override fun X(p0: Boolean, p1: Int) {
                u2_2.r(this, p0, p1)
            }

            override fun Y(p0: a5.a0_2) {
                u2_2.B(this, p0)
            }

            override fun a(p0: Boolean) {
                u2_2.y(this, p0)
            }

            override fun a0() {
                u2_2.u(this)
            }

            override fun b0(p0: y_2, p1: a5.v_2) {
                u2_2.C(this, p0, p1)
            }

            override fun c0(p0: a2_2, p1: Int) {
                u2_2.i(this, p0, p1)
            }

            override fun f(p0: w3.a_2) {
                u2_2.k(this, p0)
            }

            override fun g0(p0: Boolean, p1: Int) {
                // When p0 is true and expireAt has passed, the current channel is requested again
                // for a fresh URL.
                if (p0 && expireAt != null) {
                    if (System.currentTimeMillis() > expireAt!!) {
                        playChannel(currentIndex)
                    }
                }
                if (context is PlayerBaseActivity) {
                    (context as PlayerBaseActivity).setPlaying(localPlayer.k())
                }
            }

            override fun L(p0: Int) {
                u2_2.n(this, p0)
                when (p0) {
                    1 -> {
                        vb.a_2.a("Player.STATE_IDLE")
                    }
                    2 -> {
                        vb.a_2.a("Player.STATE_BUFFERING")
                        // Opens a buffering interval and closes any open playing one, so the same
                        // time is never counted as both.
                        bufferingStart = System.currentTimeMillis()
                        if (playingStart != 0L) {
                            playingTime += System.currentTimeMillis() - playingStart
                            playingStart = 0
                        }
                    }
                    3 -> {
                        // Restarts reporting that an error or state 4 stopped.
                        if (tickJob?.isActive == false || tickJob?.isCancelled == true) {
                            startTick()
                        }
                        if (bufferingStart != 0L) {
                            bufferingTime += System.currentTimeMillis() - bufferingStart
                            bufferingStart = 0
                        }
                        // A playing interval is open only while H() is true. Otherwise any open
                        // one is closed into playingTime.
                        if (localPlayer.H()) {
                            playingStart = System.currentTimeMillis()
                        } else if (playingStart != 0L) {
                            playingTime += System.currentTimeMillis() - playingStart
                            playingStart = 0
                        }
                        vb.a_2.a("Player.STATE_READY: %s", localPlayer.f())
                        if (localPlayer.f()) {
                            F2(false)
                        }
                    }
                    4 -> {
                        vb.a_2.a("Player.STATE_ENDED")
                        stopTick()
                    }
                }
            }

            override fun i(p0: a0_2) {
                u2_2.E(this, p0)
            }

            override fun i0(p0: Int, p1: Int) {
                u2_2.z(this, p0, p1)
            }

            override fun m0(p0: PlaybackException) {
                u2_2.q(this, p0)
            }

            override fun n(p0: MutableList<Any?>) {
                u2_2.b(this, p0)
            }

            override fun o0(p0: Boolean) {
                u2_2.g(this, p0)
            }

            override fun onRepeatModeChanged(p0: Int) {
                u2_2.v(this, p0)
            }

            override fun t(p0: r2_2) {
                u2_2.m(this, p0)
            }

            override fun x(oldPosition: s2_2.e_2, newPosition: s2_2.e_2, reason: Int) {
                u2_2.t(this, oldPosition, newPosition, reason)
            }

            override fun y(playbackState: Int) {
                u2_2.o(this, playbackState)
            }

            override fun z(p0: Boolean) {
                u2_2.h(this, p0)
            }
        })
        player = localPlayer

        val playerAdapter = h3.a_2(context, localPlayer, 16)
        val glue = ChannelPlaybackGlue(context, playerAdapter, object : ChannelPlaybackGlue.PlaybackActionListener {
            override fun onNext() {
                // Wraps around: with 10 items, next from index 9 plays index 0.
                if (currentIndex == channelAdapter.p()-1) {
                    playChannel(0)
                } else {
                    playChannel(currentIndex+1)
                }
            }

            override fun onAudioTrack() {
                if (trackSelector.k() != null) {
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

            override fun onPrevious() {
                // From index 0, previous wraps to the last item.
                if (currentIndex == 0) {
                    playChannel(channelAdapter.p()-1)
                } else {
                    playChannel(currentIndex-1)
                }
            }

            override fun onInfo() {
                PlayerInfoDialogFragment.newInstance().P2(H(), PlayerInfoDialogFragment::class.java.name)
            }

            override fun onVideoTrack() {
                if (trackSelector.k() != null) {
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

            override fun onControlsInteraction() {
                // Each interaction pushes tickRunnable back, so it runs 3000 ms after the last
                // interaction.
                handler.removeCallbacks(tickRunnable)
                handler.postDelayed(tickRunnable, 3000)
            }
        })
        glue.p(androidx.leanback.app.s_2(this))
        glue.n()
        glue.S(true)
        glue.b0(true)
        playerControls = glue

        // Add the playback rows to the adapter.
        val presenterSelector = androidx.leanback.widget.j_2()
        presenterSelector.c(glue.r().javaClass, glue.u())
        presenterSelector.c(androidx.leanback.widget.w0_2::class.java, x0_2())
        val rowsAdapter = d_2(presenterSelector)
        rowsAdapter.t(glue.r())
        val listRowAdapter = m0_2("")
        rowsAdapter.t(androidx.leanback.widget.w0_2(listRowAdapter, channelAdapter))
        V2(ItemClickListener())
        Q2(rowsAdapter)

        e3(true)

        F2(false)

        vb.a_2.a("Player initialized")
    }

    private val retryRunnable = Runnable {
        playChannel(currentIndex)
    }

    fun loadChannels()
    {
        val disposableChannel: s8.b_2 = AppContainer
            .instance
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

    fun loadPrograms(categoryId: Int)
    {
        val disposableChannel: s8.b_2 = AppContainer
            .instance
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

    private fun onChannelsLoaded(g: DataResponse<ArrayList<Channel>>) {
        g.data?.let { channels ->
            channelAdapter.v()

            channelAdapter.u(0, channels.toList())

            val index = channels.indexOfFirst { it.id == pendingChannelId }
            // Setting it to null rather than 0 keeps playChannel in its channel branch, which is
            // taken for any value but 0.
            pendingChannelId = null
            if (index != -1) {
                currentIndex = index
            }
            // Playback starts only when the player reports state 1 (logged as idle), so a reload
            // during playback changes the list but not the stream. An id not found in the list
            // keeps the current index.
            if (player?.getPlaybackState() == 1) {
                playChannel(currentIndex)
            }
        }
    }

    private fun onEpgLoaded(g: DataResponse<ArrayList<EpgProgramm>>) {
        g.data?.let { programs ->
            channelAdapter.v()

            channelAdapter.u(0, programs.toList())

            val index = programs.indexOfFirst { it.id == pendingProgrammId }
            // pendingChannelId is left untouched here so that it stays 0 and playChannel keeps
            // treating items as programmes.
            pendingProgrammId = null
            if (index != -1) {
                currentIndex = index
            }
            if (player?.getPlaybackState() == 1) {
                playChannel(currentIndex)
            }
        }
    }

    private fun onConfigLoaded(it: j6.i_2) {
        val remoteConfig = j8.a_2.a(f8.a_2.a)
        // An interval of 0 falls back to 5 s. An inaccuracy of 0 is kept, which makes the send
        // limit equal to the interval.
        statIntervalSeconds = remoteConfig.j("stat_sending_frequency")
        statInaccuracySeconds = remoteConfig.j("stat_sending_inaccuracy")
        if (statIntervalSeconds == 0L) {
            statIntervalSeconds = 5
        }
        vb.a_2.a("EXO EXO: interval:" + statIntervalSeconds)
        // Restarts the ticker so the new interval applies at once.
        resetStats()
    }

    fun handleKeyCode(keyCode: Int): Boolean {
        when (keyCode) {
            // Channel keys are consumed even when no controls exist yet.
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                playerControls?.z()
                return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                playerControls?.Q()
                return true
            }
        }
        return false
    }

    private fun playChannel(index: Int)
    {
        currentIndex = index
        var channelId = 0
        var startAt: String? = null
        var stopAt: String? = null
        // pendingChannelId is 0 only in programme mode: Q0 stores 0 when no channel id was passed,
        // onEpgLoaded leaves it alone, and onChannelsLoaded sets it to null after its lookup. Any
        // other value takes the Channel branch, so changing how it is cleared changes which cast
        // runs.
        if (pendingChannelId == 0) {
            (channelAdapter.a(index) as EpgProgramm).also { event ->
                playerControls?.W(event.name)

                // Throws if the programme has no channelId.
                channelId = event.channelId!!
                event.startAt?.let {
                    val sdf: SimpleDateFormat =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    // Programme bounds are sent as wall-clock text in GMT+5, e.g. an instant of
                    // 10:00 UTC becomes "... 15:00:00".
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
            (channelAdapter.a(index) as Channel).also { channel ->
                playerControls?.W(channel.name)

                channelId = channel.id
            }
        }

        val id = "iptv/$channelId"
        // Stats reset only when the stream id changes, e.g. from iptv/12 to iptv/15. Replaying the
        // same channel, or another programme of the same channel, keeps the running window.
        if (streamId != id) {
            resetStats()
        }
        streamId = id
        val disposableStream: s8.b_2 = AppContainer
            .instance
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

    private fun onStreamUrlLoaded(h: MetaResponse<IptvChannelUrl>) {
        h.data?.also { item ->
            expireAt = System.currentTimeMillis() + (item.expire ?: 0) * 1000

            val mediaItemBuilder = a2_2.c_2()
                .i(Uri.parse(item.url))

            // Ads are attached only when the has_fb_token preference is true (true when unset) and
            // the device reports WebView support. Otherwise the item has no ad tag.
            item.adTagUrl?.let { adTagUrl ->
                if (AppContainer.sharedPreferences.getBoolean("has_fb_token", true)
                    && requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW))
                {
                    vb.a_2.a("adTagUrl: %s", adTagUrl)
                    mediaItemBuilder.b(a2_2.b_2.a_2(Uri.parse(adTagUrl)).c())
                }
            }

            val mediaItem = mediaItemBuilder.a()

            // The ticker may have been stopped by an error or by state 4. It is restarted before
            // the new item is prepared.
            if (tickJob?.isActive == false || tickJob?.isCancelled == true) {
                startTick()
            }
            player?.j(mediaItem)
            player?.prepare()
        }
    }

    private fun onStreamError(it: Throwable) {
        // The error body is parsed as SubscriptionRequiredError whatever the status. Any failure,
        // or a non-HTTP error, yields code 0 with null data.
        val error: ErrorEnvelope<SubscriptionRequiredError> = if (it is HttpException) {
            val response = it.response()
            val body: g0_2? = response?.errorBody()
            if (body != null && response != null) {
                try {
                    val parsed: SubscriptionRequiredError? = Gson().fromJson(body.charStream(), object : TypeToken<SubscriptionRequiredError>() {}.type)
                    if (parsed != null) {
                        ErrorEnvelope<SubscriptionRequiredError>(response.code(), parsed)
                    } else {
                        ErrorEnvelope<SubscriptionRequiredError>(0, null)
                    }
                } catch (e1: JsonIOException) {
                    FirebaseCrashlytics.getInstance().recordException(e1)
                    ErrorEnvelope<SubscriptionRequiredError>(0, null)
                } catch (e1: JsonSyntaxException) {
                    FirebaseCrashlytics.getInstance().recordException(e1)
                    ErrorEnvelope<SubscriptionRequiredError>(0, null)
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("No response from server"))
                ErrorEnvelope<SubscriptionRequiredError>(0, null)
            }
        } else {
            ErrorEnvelope<SubscriptionRequiredError>(0, null)
        }

        when {
            // Code 0 with null data reaches the last branch, where the ?. call shows nothing, so
            // such errors give no message.
            error.code == 401 -> {
                // The session is logged out before the dialog opens. The dialog cannot be
                // dismissed, and both buttons finish the activity.
                AppContainer.billingRepository.logout(requireContext()) { EventBus.post(LoginEvent()) }
                AlertDialog.Builder(context)
                    .setTitle(getString(R.string.authorization_error))
                    .setPositiveButton(getString(R.string.login)) { dialog, _ -> openLogin(dialog) }
                    .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> onLoginCancel(dialog) }
                    .setCancelable(false)
                    .show()
            }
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

    private fun openLogin(dialog: DialogInterface) {
        LoginActivity.start(activity)
        dialog.dismiss()
        activity?.finish()
    }

    override fun getPlayer(): v_2? {
        return player
    }


    /**
     * Cancelling finishes the activity. Neither outcome keeps this screen open.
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

    override fun Q0(savedInstanceState: Bundle?) {
        super.Q0(savedInstanceState)
        networkType = getNetworkType(requireContext())

        // 0, the default when no id was passed, selects programme mode (loadPrograms with
        // category_id) instead of channels.
        pendingChannelId = requireArguments().getInt("channel_id", 0)
        // The typed getSerializable exists from API 33. Older versions use the untyped call and a
        // cast.
        pendingProgrammId = if (Build.VERSION.SDK_INT >= 33) {
            requireArguments().getSerializable("programm_id", Int::class.javaObjectType)
        } else {
            requireArguments().getSerializable("programm_id") as? Int
        }
        fromDate = Calendar.getInstance().time

        mediaSourceProvider = AdaptiveMediaSourceFactory(
            requireContext(),
            AppContainer.cacheClient
        )

        if (pendingChannelId == 0) {
            loadPrograms(requireArguments().getInt("category_id"))
        } else {
            loadChannels()
        }

        val disposableUser: s8.b_2 = AppContainer
            .instance
            .billingRepository
            .getUser()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onUserLoaded(it)
            }, {
                onUserError(it)
            })
        disposableUser.addTo(disposables)

        D2().c(2000)

        val remoteConfig = j8.a_2.a(f8.a_2.a)
        remoteConfig.g().b {
            onConfigLoaded(it)
        }
    }

    override fun U0(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.U0(inflater, container, savedInstanceState) as ViewGroup

        val contentFrame = FrameLayout(requireContext()).apply {
            playerAdGroup = this
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }

        // Added last, so the full-size frame used for ads sits above the views created by super.
        root.addView(contentFrame)

        return root
    }

    override fun V0() {
        super.V0()
        // Pending requests are disposed and the ads loader released together with the view.
        disposables.d()
        adsLoader?.release()
        realm?.close()
        realm = null
    }

    override fun l1() {
        super.l1()
        // Also builds a player above 23 when none exists yet.
        if (n0_2.a <= 23 || player == null) {
            initPlayer()
        }

        if (tickJob?.isActive == false || tickJob?.isCancelled == true) {
            startTick()
        }
        // After g1 the current channel's URL is requested again and the item re-prepared.
        if (wasStopped) {
            playChannel(currentIndex)
        }
    }

    override fun n1() {
        super.n1()
        if (n0_2.a > 23) {
            initPlayer()
        }
    }

    override fun o1() {
        super.o1()
        if (n0_2.a > 23) {
            releasePlayer()
        }
    }

    override fun p1(view: View, savedInstanceState: Bundle?) {
        super.p1(view, savedInstanceState)
        view.setBackgroundResource(android.R.color.black)
    }

    private inner class ItemClickListener : f1_2 {
        override fun a(
            itemViewHolder: q1_2.a_2,
            item: Any,
            rowViewHolder: y1_2.b_2,
            row: v1_2) {

            when (item) {
                is Channel -> {
                    playChannel(channelAdapter.w(item))
                }
                is EpgProgramm -> {
                    playChannel(channelAdapter.w(item))
                }
            }

        }
    }
}
