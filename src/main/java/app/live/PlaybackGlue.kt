package app.live

import android.content.Context
import android.view.KeyEvent
import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.a_2
import androidx.leanback.widget.b_2
import androidx.leanback.widget.l1_2
import androidx.leanback.widget.m1_2
import androidx.leanback.widget.y1_2
import presenter.PlaybackTransportRowPresenter
import app.util.UiUtils
import uz.allplay.apptv.R
import java.util.concurrent.TimeUnit

class PlaybackGlue(
    context: Context,
    playerAdapter: h3.a_2,
    private val actionListener: PlaybackActionListener
) : r0.d_2<h3.a_2>(context, playerAdapter) {
    interface PlaybackActionListener {
        fun onPlayPause()
        fun onSkipNext()
        fun onVideoTrackSelected()
        fun onAudioTrackSelected()
        fun onStreamInfoSelected()
        fun onUserInteraction()
    }

    private fun seekForward() {
        // Forward seeking is skipped when t() is -1 or below, and the target is capped at t(). For
        // example, s()=55000 with t()=60000 seeks to 60000, not 65000.
        if (t() > -1) {
            val currentTime = s() + seekStepMillis
            v()
                .m(if (currentTime > t()) t() else currentTime)
        }
    }

    private fun seekBackward() {
        // The target is clamped at 0. For example, s()=4000 seeks to 0, not -6000.
        val currentTime = s() - seekStepMillis
        v()
            .m(if (currentTime < 0) 0 else currentTime)
    }

    private fun removeRepeatAction(
        action: l1_2.b_2,
        adapter: ArrayObjectAdapter?
    ) {
        if (adapter != null) {
            val index = adapter.w(action)
            // A negative index means the action is absent, so nothing is removed.
            if (index >= 0) {
                adapter.x(index, 1)
            }
        }
    }

    override fun E(adapter: ArrayObjectAdapter) {
        super.E(adapter)
        adapter.t(l1_2.g_2(c()))
        adapter.t(l1_2.e_2(c()))
        adapter.t(l1_2.a_2(c()))
        adapter.t(l1_2.f_2(c()))
    }

    override fun F(): m1_2 {
        val detailsPresenter = TrackInfoPresenter()

        return object : PlaybackTransportRowPresenter() {
            // The holder gets null here and this glue in w, so a holder reused for another row
            // keeps no stale reference to this glue.
            override fun C(vh: y1_2.b_2) {
                super.C(vh)
                vh.n(null)
            }

            override fun w(vh: y1_2.b_2, item: Any) {
                super.w(vh, item)
                vh.n(this@PlaybackGlue)
            }
        }.apply {
            setDescriptionPresenter(detailsPresenter)
        }
    }

    override fun G(adapter: ArrayObjectAdapter) {
        adapter.t(VideoTrackAction(c()))
        adapter.t(AudioTrackAction(c()))
        adapter.t(StreamInfoAction(c()))
    }

    override fun Q() {
        actionListener.onPlayPause()
    }

    override fun a(action: b_2) {
        // These three action types keep the base behaviour. The two handled next are replaced by
        // fixed 10-second seeks.
        if (action is l1_2.d_2 ||
            action is l1_2.f_2 ||
            action is l1_2.g_2
        ) {
            super.a(action)
        } else if (action is l1_2.e_2) {
            seekBackward()
        } else if (action is l1_2.a_2) {
            seekForward()
        } else if (action is VideoTrackAction) {
            actionListener.onVideoTrackSelected()
        } else if (action is AudioTrackAction) {
            actionListener.onAudioTrackSelected()
        } else if (action is StreamInfoAction) {
            actionListener.onStreamInfoSelected()
        } else if (action is l1_2.b_2) {
            // After m() the action is taken out of the row's adapter, so it shows only until it is
            // first used.
            action.m()
            val adapter = r().k() as ArrayObjectAdapter
            removeRepeatAction(action, adapter)
        }
    }

    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only key-up events count as user interaction. Key-down events go straight to the base
        // handler.
        if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
            actionListener.onUserInteraction()

            when (keyCode) {
                // These three codes are consumed here and never reach the base handler.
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

                else -> Unit
            }
        }

        return super.onKey(view, keyCode, event)
    }

    override fun z() {
        actionListener.onSkipNext()
    }

    /**
     * All three custom actions share id -1, so a() tells them apart by type, not by id.
     */
    class VideoTrackAction(context: Context) : b_2(-1) {
        init {
            g(
                UiUtils.getDrawableCompat(context, R.drawable.ic_local_movies_white_24dp)
            )
            i(context.getString(R.string.video_track))
        }
    }

    class AudioTrackAction(context: Context) : b_2(-1) {
        init {
            g(
                UiUtils.getDrawableCompat(context, R.drawable.ic_audiotrack_white_16dp)
            )
            i(context.getString(R.string.audio_track))
        }
    }

    class StreamInfoAction(context: Context) : b_2(-1) {
        init {
            g(
                UiUtils.getDrawableCompat(context, R.drawable.ic_info_outline_white_24dp)
            )
            i(context.getString(R.string.stream_info))
        }
    }

    class TrackInfoPresenter : a_2() {
        override fun k(viewHolder: a_2.a_3, obj: kotlin.Any) {
            // Items bound here must be r0.a_2; anything else throws ClassCastException.
            val streamInfo = obj as r0.a_2
            viewHolder.f().text = streamInfo.x()
            viewHolder.e().text = streamInfo.w()
        }
    }

    companion object {
        /**
         * 10 seconds gives 10000 ms per seek step.
         */
        private val seekStepMillis = TimeUnit.SECONDS.toMillis(10)
    }
}
