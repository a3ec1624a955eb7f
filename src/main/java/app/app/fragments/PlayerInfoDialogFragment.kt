/*
 * Shows live playback diagnostics for an ExoPlayer that the parent fragment supplies through
 * PlayerProvider. onStart registers an AnalyticsListener and starts a one-second Rx interval whose
 * ticks run onTick on the main thread. onTick polls the player's position, current formats and
 * track groups into the bound views. The listener fills in server, decoder, loaded-bitrate and
 * bandwidth fields as player events arrive. onStop disposes the ticker and detaches the listener,
 * and the binding is nulled in onDestroyView, so each update reads it through a null check.
 */
package app.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.PlayerInfoBinding
import com.google.android.exoplayer2.ExoPlayer as v_2
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.jakewharton.rxbinding3.view.clicks
import app.util.UiUtils
import uz.allplay.apptv.R
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit
import io.reactivex.rxkotlin.addTo
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers

class PlayerInfoDialogFragment : DisposableFragment() {
    companion object {
        fun newInstance(): PlayerInfoDialogFragment {
            return PlayerInfoDialogFragment()
        }
    }

    /**
     * The parent fragment must implement this, and getPlayer must return a player, for the dialog
     * to show any data; otherwise onStart starts neither the listener nor the ticker.
     */
    interface PlayerProvider {
        fun getPlayer(): v_2?
    }

    /**
     * The player is held weakly, so onTick silently stops once the reference is cleared.
     */
    private var playerRef: WeakReference<v_2>? = null
    private val playerListener = PlayerListener()
    /**
     * Kept apart from disposables so that onStop can end ticking, while disposables still covers
     * it in onDestroy.
     */
    private var ticker: Disposable? = null

    private var binding: PlayerInfoBinding? = null

    private fun onTick(time: Long) {
        val player = playerRef?.get() ?: return
        val binding = binding ?: return

        // The first variable holds the playback position and the second the buffered position;
        // their difference is the media buffered ahead. For example, (42500 - 12000) / 1000 gives
        // 30 with integer division.
        val bufferedPosition = player.currentPosition
        val totalBufferedDuration = player.bufferedPosition
        binding.bufferSize.text = String.format("%s секунд",
                (totalBufferedDuration - bufferedPosition)/1000)

        val na = "n/a"

        val videoFormat = player.videoFormat
        if (videoFormat != null) {
            // -1 is ExoPlayer's "no value"; in that case the view keeps whatever text it had
            // before.
            if (videoFormat.bitrate != -1) {
                binding.videoBitrate.text = UiUtils.formatBitrate(videoFormat.bitrate.toLong(), true)
            }
            binding.videoCodec.text = if (videoFormat.codecs.isNullOrEmpty()) na else videoFormat.codecs
            // frameRate is a float, so it prints as, for example, "1920x1080 @25.0".
            binding.videoResolution.text = String.format("%sx%s @%s",
                    videoFormat.width,
                    videoFormat.height,
                    videoFormat.frameRate)
        }

        val audioFormat = player.audioFormat
        if (audioFormat != null) {
            if (audioFormat.bitrate != -1) {
                binding.audioBitrate.text = UiUtils.formatBitrate(audioFormat.bitrate.toLong(), true)
            }
            binding.audioCodec.text = if (audioFormat.codecs.isNullOrEmpty()) na else audioFormat.codecs
            binding.audioName.text = audioFormat.language
            // The Russian locale uses a comma as the decimal separator, so 2 channels at 48000 Hz
            // print as "2, 48,0KHz"; an unknown rate prints as 0,0.
            binding.audioType.text = String.format(Locale("ru"), "%s, %.1fKHz",
                    audioFormat.channelCount,
                    if (audioFormat.sampleRate != -1) audioFormat.sampleRate.toFloat() / 1000 else 0f)
        }

        val trackInfos = player.currentTracks
        // Each group that has at least one video format with a known bitrate and frame rate
        // overwrites the view, so the last such group's list is the one shown.
        trackInfos.groups.forEach { info ->
            val res = mutableListOf<String>()
            val group = info.mediaTrackGroup
            for (j in 0 until group.length) {
                val descFormat = group.getFormat(j)
                if (descFormat.sampleMimeType?.startsWith("video/") == true) {
                    if (descFormat.bitrate != -1 && descFormat.frameRate != -1.0f) {
                        res += UiUtils.formatBitrate(descFormat.bitrate.toLong(), true)
                    }
                }
            }

            if (res.isNotEmpty()) {
                binding.availableBitrates.text = TextUtils.join(", ", res)
            }
        }
    }

    private fun onCloseClick(unit: Unit) {
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(0, R.style.AppDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = PlayerInfoBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // This also disposes the close-button subscription made in onViewCreated.
        disposables.clear()
    }

    override fun onDestroyView() {
        // Nulled before super so that ticks or listener events arriving afterwards find no binding
        // and do nothing.
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        val provider = parentFragment
        if (provider is PlayerProvider) {
            val player = provider.getPlayer() ?: return
            player.addAnalyticsListener(playerListener)
            playerRef = WeakReference(player)

            // interval emits on a background scheduler, and observeOn moves each tick to the main
            // thread because onTick writes to views. The first tick arrives after one second.
            io.reactivex.Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::onTick)
                    .let { ticker = it; it.addTo(disposables) }
        }
    }

    override fun onStop() {
        super.onStop()
        // The listener is removed through a fresh provider lookup rather than through playerRef.
        ticker?.dispose()
        val provider = parentFragment
        if (provider is PlayerProvider) {
            provider.getPlayer()?.removeAnalyticsListener(playerListener)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.closeButton
                ?.clicks()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(::onCloseClick)
                ?.let { it.addTo(disposables) }
    }

    private inner class PlayerListener : AnalyticsListener {
        override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
            // data type 1: media
            if (mediaLoadData.dataType == 1) {
                binding?.apply {
                    if (loadEventInfo.uri.port != -1) {
                        server.text = String.format("%s://%s:%s",
                                loadEventInfo.uri.scheme,
                                loadEventInfo.uri.host,
                                loadEventInfo.uri.port)
                    } else {
                        server.text = String.format("%s://%s",
                                loadEventInfo.uri.scheme,
                                loadEventInfo.uri.host)
                    }

                    val format = mediaLoadData.trackFormat
                    // track type 0: default, 2: video
                    if ((mediaLoadData.trackType == 0
                            || mediaLoadData.trackType == 2)
                            && format != null) {
                        // Shows the bitrate of the format whose chunk just finished loading;
                        // audio-only loads do not change it.
                        downloadingBitrate.text = UiUtils.formatBitrate(format.bitrate.toLong(), true)
                    }
                }
            }
        }

        /**
         * Both decoder callbacks funnel into onDecoderInitialized, each tagged with its own
         * track-type code.
         */
        override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String,
                initializedTimestampMs: Long, initializationDurationMs: Long) =
                onDecoderInitialized(eventTime, 1, decoderName, initializationDurationMs)

        override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String,
                initializedTimestampMs: Long, initializationDurationMs: Long) =
                onDecoderInitialized(eventTime, 2, decoderName, initializationDurationMs)

        private fun onDecoderInitialized(
                eventTime: AnalyticsListener.EventTime,
                trackType: Int,
                decoderName: String,
                initializationDurationMs: Long
        ) {
            // track type 1: audio, 2: video
            when (trackType) {
                // Any code other than 1 or 2 is ignored.
                1 -> binding?.audioDecoder?.text = decoderName
                2 -> binding?.videoDecoder?.text = decoderName
            }
        }

        override fun onBandwidthEstimate(
                eventTime: AnalyticsListener.EventTime,
                totalLoadTimeMs: Int,
                totalBytesLoaded: Long,
                bitrateEstimate: Long
        ) {
            // bitrateEstimate is the player's current bandwidth estimate in bits per second, so
            // the view is refreshed on each estimate update.
            binding?.downloadSpeed?.text = UiUtils.instance.formatBitrate(bitrateEstimate, true)
        }
    }
}
