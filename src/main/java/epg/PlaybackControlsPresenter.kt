package epg

import android.content.Context
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.b_2
import androidx.leanback.widget.l1_2
import androidx.leanback.widget.m1_2
import androidx.leanback.widget.y1_2
import app.presenter.IptvLightPlaybackTransportRowPresenter
import app.util.UiUtils
import java.util.concurrent.TimeUnit
import uz.allplay.apptv.R

/**
 * Owns the transport row: swaps in its own seek and skip handling, adds four extra actions, and
 * throttles D-pad key-ups.
 */
class PlaybackControlsPresenter(context: Context, playerAdapter: h3.a_2, private val listener: ActionListener) : r0.d_2<h3.a_2>(context, playerAdapter) {

    /**
     * Null until the row is bound in F's presenter, so setInLiveState does nothing before then.
     */
    private var inLiveIcon: ImageView? = null
    interface ActionListener {
        fun onSkipPrevious()
        fun onPlayPause()

        fun onVideoTrackSelected()
        fun onAudioTrackSelected()
        fun onStreamInfoSelected()

        fun onEpgSelected()

        fun onKeyPressed(keyCode: Int)

        fun onInLiveClicked()
    }


    override fun E(adapter: ArrayObjectAdapter) {
        super.E(adapter)
        // Only these two primary actions are added here, and a() handles both itself instead of
        // passing them to super.
        adapter.t(l1_2.e_2(c()))
        adapter.t(l1_2.a_2(c()))
    }

    override fun G(adapter: ArrayObjectAdapter) {
        val context = c()
        adapter.t(VideoTrackAction(context))
        adapter.t(AudioTrackAction(context))
        adapter.t(StreamInfoAction(context))
        adapter.t(EpgAction(context))
    }

    private fun removeAction(action: l1_2.b_2, adapter: ArrayObjectAdapter?) {
        if (adapter != null) {
            val index = adapter.w(action)
            if (index >= 0) {
                adapter.x(index, 1)
            }
        }
    }

    /**
     * The four custom actions share id -1, so this when tells them apart only by type.
     */
    override fun a(action: b_2) {
        when (action) {
            is l1_2.d_2, is l1_2.f_2, is l1_2.g_2 -> {
                super.a(action)
            }
            is l1_2.a_2 -> {
                seekForward()
            }
            is l1_2.e_2 -> {
                // Stepping back leaves live, so the icon switches before the seek. Stepping
                // forward never changes it.
                setInLiveState(false)
                seekBackward()
            }
            is VideoTrackAction -> {
                listener.onVideoTrackSelected()
            }
            is AudioTrackAction -> {
                listener.onAudioTrackSelected()
            }
            is StreamInfoAction -> {
                listener.onStreamInfoSelected()
            }
            is l1_2.b_2 -> {
                action.m()
                // The action is removed after m() runs. Nothing happens if the adapter is null or
                // no longer holds the action.
                removeAction(action, (r().k() as ArrayObjectAdapter))
            }
            is EpgAction -> {
                listener.onEpgSelected()
            }
        }
    }

    fun setInLiveState(inLive: Boolean) {
        val inLiveIconRes = if (inLive) R.drawable.ic_in_live else R.drawable.ic_out_of_live
        inLiveIcon?.setImageResource(inLiveIconRes)
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so resetKeyRunnable
     * runs there.
     */
    private val handler = Handler()
    private var keyReady = true
    private val resetKeyRunnable = Runnable { keyReady = true }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only key-ups are throttled. Key-downs and BACK always go straight to super.
        if (event != null && event.action == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_BACK) {
            // Key-ups arriving within 100 ms of the previous handled one are passed on untouched
            if (!keyReady) {
                return super.onKey(v, keyCode, event)
            }
            keyReady = false
            handler.postDelayed(resetKeyRunnable, 100)
            // Every accepted key-up reaches the listener, including ones that then fall through to
            // super.
            listener.onKeyPressed(event.keyCode)

            // These three codes are consumed here and never reach super.
            when (keyCode) {
                4070 -> {
                    Q()
                    return true
                }
                4071 -> {
                    m()
                    return true
                }
                4072 -> {
                    z()
                    return true
                }
            }
        }

        return super.onKey(v, keyCode, event)
    }

    override fun Q() {
        listener.onSkipPrevious()
    }

    override fun z() {
        listener.onPlayPause()
    }

    private fun seekForward() {
        // Skipped when t() is below zero. Otherwise the target is capped at t(), e.g. s()=95000,
        // t()=100000 gives 100000, not 105000.
        if (t() > -1) {
            val progress = s() + SEEK_STEP_MS
            val seekTime = if (progress > t()) t() else progress
            v().m(seekTime)
        }
    }

    private fun seekBackward() {
        // Clamped at zero, e.g. s()=4000 gives 0 rather than -6000.
        val progress = s() - SEEK_STEP_MS
        val seekTime = if (progress < 0) 0L else progress
        v().m(seekTime)
    }


    override fun F(): m1_2 {
        val actionPresenter = ActionPresenter()

        val mIptvLightPlaybackTransportRowPresenter = object: IptvLightPlaybackTransportRowPresenter() {
            override fun w(vh: y1_2.b_2, item: Any) {
                super.w(vh, item)
                inLiveIcon = vh.a.findViewById(R.id.in_live)
                // Tapping the icon shows the in-live state first and then tells the listener.
                inLiveIcon?.setOnClickListener {
                    setInLiveState(true)
                    listener.onInLiveClicked()
                }
                // Paired with vh.n(null) in C, so only bound holders refer to this presenter.
                vh.n(this@PlaybackControlsPresenter)
            }

            override fun C(vh: y1_2.b_2) {
                super.C(vh)
                vh.n(null)
            }
        }

        mIptvLightPlaybackTransportRowPresenter.Q(actionPresenter)
        return mIptvLightPlaybackTransportRowPresenter
    }

    class VideoTrackAction(context: Context) : b_2(-1) {
        init {
            g(UiUtils.getDrawableCompat(context, R.drawable.ic_local_movies_white_24dp))
            i(context.getString(R.string.video_track))
        }
    }

    class AudioTrackAction(context: Context) : b_2(-1) {
        init {
            g(UiUtils.getDrawableCompat(context, R.drawable.ic_audiotrack_white_16dp))
            i(context.getString(R.string.audio_track))
        }
    }

    class StreamInfoAction(context: Context) : b_2(-1) {
        init {
            g(UiUtils.getDrawableCompat(context, R.drawable.ic_info_outline_white_24dp))
            i(context.getString(R.string.stream_info))
        }
    }

    class EpgAction(context: Context) : b_2(-1) {
        init {
            g(UiUtils.getDrawableCompat(context, R.drawable.ic_television_classic))
            i(context.getString(R.string.epg_name))
        }
    }

    class ActionPresenter : androidx.leanback.widget.a_2() {
        override fun k(viewHolder: androidx.leanback.widget.a_2.a_3, item: Any) {
            // Any item that is not an r0.a_2 throws ClassCastException here.
            val action = item as r0.a_2
            viewHolder.f().text = action.x()
            viewHolder.e().text = action.w()
        }
    }

    companion object {
        /**
         * How many milliseconds we should jump on rewind/forward.
         */
        private val SEEK_STEP_MS = TimeUnit.SECONDS.toMillis(10)
    }

}
