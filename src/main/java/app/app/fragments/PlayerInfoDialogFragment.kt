package app.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.PlayerInfoBinding
import com.google.android.exoplayer2.v_2
import app.util.UiUtils
import uz.allplay.apptv.R
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit

class PlayerInfoDialogFragment : DisposableFragment() {
    companion object {
        fun newInstance(): PlayerInfoDialogFragment {
            return PlayerInfoDialogFragment()
        }
    }

    interface PlayerProvider {
        fun getPlayer(): v_2?
    }

    private var playerRef: WeakReference<v_2>? = null
    private val playerListener = PlayerListener()

    private var binding: PlayerInfoBinding? = null

    private fun onTick(time: Long) {
        val player = playerRef?.get() ?: return
        val binding = binding ?: return

        val bufferedPosition = player.d0()
        val totalBufferedDuration = player.D()
        // Integer division drops the fraction, e.g. 12500 - 2500 = 10000 ms gives "10 секунд" and
        // 10999 ms also gives 10.
        binding.bufferSize.text = String.format("%s секунд",
                (totalBufferedDuration - bufferedPosition)/1000)

        val na = "n/a"

        val videoFormat = player.F()
        if (videoFormat != null) {
            // A bitrate of -1 is skipped, so the last shown value stays on screen.
            if (videoFormat.i != -1) {
                binding.videoBitrate.text = UiUtils.instance.formatBitrate(videoFormat.i.toLong(), true)
            }
            binding.videoCodec.text = if (videoFormat.j.isNullOrEmpty()) na else videoFormat.j
            binding.videoResolution.text = String.format("%sx%s @%s",
                    videoFormat.r,
                    videoFormat.s,
                    videoFormat.t)
        }

        val audioFormat = player.B()
        if (audioFormat != null) {
            if (audioFormat.i != -1) {
                binding.audioBitrate.text = UiUtils.instance.formatBitrate(audioFormat.i.toLong(), true)
            }
            binding.audioCodec.text = if (audioFormat.j.isNullOrEmpty()) na else audioFormat.j
            binding.audioName.text = audioFormat.d
            // The ru locale formats with a decimal comma: 44100 becomes "44,1KHz", and -1 is shown
            // as "0,0KHz".
            binding.audioType.text = String.format(Locale("ru"), "%s, %.1fKHz",
                    audioFormat.z,
                    if (audioFormat.A != -1) audioFormat.A.toFloat() / 1000 else 0f)
        }

        val trackInfos = player.Q()
        trackInfos.b().forEach { info ->
            val res = mutableListOf<String>()
            val group = info.b()
            for (j in 0 until group.a) {
                val descFormat = group.c(j)
                if (descFormat.m?.startsWith("video/") == true) {
                    // Only video formats where both the bitrate and the value in t are not -1 are
                    // listed.
                    if (descFormat.i != -1 && descFormat.t != -1.0f) {
                        res += UiUtils.instance.formatBitrate(descFormat.i.toLong(), true)
                    }
                }
            }

            // Each group with listed bitrates replaces the text, so the last such group is what
            // stays shown.
            if (res.isNotEmpty()) {
                binding.availableBitrates.text = TextUtils.join(", ", res)
            }
        }
    }

    private fun onCloseClick(unit: Unit) {
        D2()
    }

    override fun Q0(savedInstanceState: Bundle?) {
        super.Q0(savedInstanceState)

        N2(0, R.style.AppDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = PlayerInfoBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun V0() {
        super.V0()
        disposables.d()
    }

    override fun X0() {
        // Every tick and listener callback reaches the views through binding, so once it is null
        // they stop writing to a destroyed view.
        binding = null
        super.X0()
    }

    override fun n1() {
        super.n1()

        val provider = W()
        if (provider is PlayerProvider) {
            // Without a player, no listener is attached and no timer starts, so the fields keep
            // their inflated text.
            val player = provider.getPlayer() ?: return
            player.U(playerListener)
            // Only a weak reference is held, so this dialog does not keep the player reachable;
            // onTick returns early once it has been collected.
            playerRef = WeakReference(player)

            // Runs onTick once per second.
            io.reactivex.p_2.interval(1, TimeUnit.SECONDS)
                    .observeOn(r8.b_2.c())
                    .subscribe(::onTick)
                    .let { n9.a_2.a(it, disposables) }
        }
    }

    override fun o1() {
        super.o1()
        val activity = B()
        if (activity is PlayerProvider) {
            activity.getPlayer()?.b(playerListener)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.closeButton
                ?.let { n8.a_2.a(it) }
                ?.observeOn(r8.b_2.c())
                ?.subscribe(::onCloseClick)
                ?.let { n9.a_2.a(it, disposables) }
    }

    private inner class PlayerListener : c3.c_2 {
        override fun j(eventTime: c3.c_2.a_2, loadEventInfo: g4.h_2, mediaLoadData: g4.i_2) {
            // data type 1: media
            if (mediaLoadData.a == 1) {
                binding?.apply {
                    // A port of -1 is left out, so the server reads as scheme and host only.
                    if (loadEventInfo.c.port != -1) {
                        server.text = String.format("%s://%s:%s",
                                loadEventInfo.c.scheme,
                                loadEventInfo.c.host,
                                loadEventInfo.c.port)
                    } else {
                        server.text = String.format("%s://%s",
                                loadEventInfo.c.scheme,
                                loadEventInfo.c.host)
                    }

                    val format = mediaLoadData.c
                    // track type 0: default, 2: video
                    if ((mediaLoadData.b == 0
                            || mediaLoadData.b == 2)
                            && format != null) {
                        downloadingBitrate.text = UiUtils.instance.formatBitrate(format.i.toLong(), true)
                    }
                }
            }
        }

        override fun p0(
                eventTime: c3.c_2.a_2,
                trackType: Int,
                decoderName: String,
                initializationDurationMs: Long
        ) {
            // track type 1: audio, 2: video
            when (trackType) {
                1 -> binding?.audioDecoder?.text = decoderName
                2 -> binding?.videoDecoder?.text = decoderName
            }
        }

        override fun Y(
                eventTime: c3.c_2.a_2,
                totalLoadTimeMs: Int,
                totalBytesLoaded: Long,
                bitrateEstimate: Long
        ) {
            binding?.downloadSpeed?.text = UiUtils.instance.formatBitrate(bitrateEstimate, true)
        }
    }
}
