package epg

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.leanback.widget.l1_2
import androidx.leanback.widget.m1_2
import androidx.leanback.widget.y1_2
import app.presenter.TransportRowPresenter
import app.util.UiUtils
import java.util.concurrent.TimeUnit
import uz.allplay.apptv.R

/** A [PlaybackTransportPresenter] manages the transport controls for our playback. */
class PlaybackTransportPresenter(
    context: Context,
    playerAdapter: h3.a_2,
    private val actionListener: PlaybackActionListener
) : r0.d_2<h3.a_2>(context, playerAdapter) {

/** Listener for playback actions that are handled outside of this glue. */
interface PlaybackActionListener {
    fun onFavoriteClicked()

    fun onStop()

    fun onUserInteraction()

    fun onPlayPauseClicked()

    fun onAudioTrackClicked()

    fun onVideoTrackClicked()

    fun onStreamInfoClicked()
}

val favoriteAction = FavoriteAction(context)

/**
 * Does nothing unless t() is zero or more. The target is capped at t(), so with the 10 s step, s()
 * = 55000 and t() = 60000 give 60000 rather than 65000.
 */
private fun seekForward() {
    if (t() > -1) {
        val newPosition = s() + SEEK_INTERVAL_MS
        val validNewPosition = if (newPosition <= t()) newPosition else t()
        v().m(validNewPosition)
    }
}

/**
 * Capped at 0 with no check on t(), so s() = 4000 moves to 0 rather than -6000.
 */
private fun seekBackward() {
    val newPosition = s() - SEEK_INTERVAL_MS
    val validNewPosition = if (newPosition >= 0) newPosition else 0L
    v().m(validNewPosition)
}

/**
 * The four extra entries are appended after whatever the base call added, in this order.
 */
override fun E(controlActions: androidx.leanback.widget.d_2) {
    super.E(controlActions)
    controlActions.t(l1_2.g_2(c()))
    controlActions.t(l1_2.e_2(c()))
    controlActions.t(l1_2.a_2(c()))
    controlActions.t(l1_2.f_2(c()))
}

override fun F(): m1_2 = object : TransportRowPresenter() {
    override fun C(vh: y1_2.b_2) {
        super.C(vh)
        // Cleared on unbind and set again at the end of each bind, so a recycled holder never
        // keeps this reference between binds.
        vh.n(null)
    }

    override fun w(vh: y1_2.b_2, item: Any) {
        super.w(vh, item)
        val metrics = DisplayMetrics()
        (c() as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        val row = vh.a.findViewById<View>(R.id.transport_row)
        var parms = row.layoutParams as LinearLayout.LayoutParams
        // The row and the controls card both get the display width less UiUtils.dpToPx(300); keep
        // both widths in step.
        parms.width = metrics.widthPixels - UiUtils.dpToPx(
            c(),
            300f
        )
        row.layoutParams = parms

        val controls = vh.a.findViewById<View>(R.id.controls_card)
        var controlParams = controls.layoutParams as FrameLayout.LayoutParams
        controlParams.width = metrics.widthPixels - UiUtils.dpToPx(
            c(),
            300f
        )
        controls.layoutParams = controlParams
        vh.n(this@PlaybackTransportPresenter)
    }

    init {
        this.setDescriptionPresenter(DescriptionPresenter())
    }
}

override fun G(secondaryActions: androidx.leanback.widget.d_2) {
    val context = c()
    // Added in this fixed order. The shared favoriteAction instance is the one the click handler
    // receives.
    secondaryActions.t(VideoTrackAction(context))
    secondaryActions.t(AudioTrackAction(context))
    secondaryActions.t(favoriteAction)
    secondaryActions.t(StreamInfoAction(context))
}

override fun Q() {
    actionListener.onPlayPauseClicked()
}

/**
 * Only d_2, f_2 and g_2 reach the base handler. e_2 and a_2 are routed to the local fixed 10 s
 * seeks instead.
 */
override fun a(action: androidx.leanback.widget.b_2) {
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
        actionListener.onVideoTrackClicked()
    } else if (action is AudioTrackAction) {
        actionListener.onAudioTrackClicked()
    } else if (action is FavoriteAction) {
        actionListener.onFavoriteClicked()
        // m() is called on the action after the listener runs, then the action is removed from the
        // adapter returned by r().k().
        action.m()
        removeActionFromAdapter(action, r().k() as androidx.leanback.widget.d_2)
    } else if (action is StreamInfoAction) {
        actionListener.onStreamInfoClicked()
    } else if (action is l1_2.b_2) {
        // Generic multi-action state flip — update UI only, no listener callback
        action.m()
        removeActionFromAdapter(action, r().k() as androidx.leanback.widget.d_2)
    }
}

/**
 * Does nothing when the adapter is null or w() reports the action as absent (below zero).
 * Otherwise it removes exactly one item at that position.
 */
fun removeActionFromAdapter(action: l1_2.b_2, primaryActionsAdapter: androidx.leanback.widget.d_2?) {
    if (primaryActionsAdapter != null) {
        val actionPosition = primaryActionsAdapter.w(action)
        if (actionPosition >= 0) {
            primaryActionsAdapter.x(actionPosition, 1)
        }
    }
}

/**
 * Only key-up events are handled here. Key-down and null events always go to super.
 */
override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
    if (event != null && event.action == KeyEvent.ACTION_UP) {
        // Back is passed to super before onUserInteraction, so it is never reported as
        // interaction.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKey(v, keyCode, event)
        }
        actionListener.onUserInteraction()

        // These codes are consumed with true, so super never sees them.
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

override fun z() {
    actionListener.onStop()
}

/** Playback action for video track selection. */
class VideoTrackAction(context: Context) : androidx.leanback.widget.b_2(-1L) {
    init {
        g(UiUtils.getDrawableCompat(context, R.drawable.ic_local_movies_white_24dp))
        i(context.getString(R.string.video_track))
    }
}

class AudioTrackAction(context: Context) : androidx.leanback.widget.b_2(-1L) {
    init {
        g(UiUtils.getDrawableCompat(context, R.drawable.ic_audiotrack_white_16dp))
        i(context.getString(R.string.audio_track))
    }
}

class StreamInfoAction(context: Context) : androidx.leanback.widget.b_2(-1L) {
    init {
        g(UiUtils.getDrawableCompat(context, R.drawable.ic_info_outline_white_24dp))
        i(context.getString(R.string.stream_info))
    }
}

/**
 * Extends [l1_2.b_2] with a drawable and a label for each favorite state.
 */
class FavoriteAction(context: Context) : l1_2.b_2(-1) {
    init {
        val selectedDrawable = UiUtils.getDrawableCompat(
            context,
            R.drawable.ic_favorite_yellow_24dp
        )
        n(
            arrayOf(
                UiUtils.getDrawableCompat(
                    context,
                    R.drawable.ic_favorite_border_white_24dp
                ),
                selectedDrawable
            )
        )
        p(
            arrayOf(
                "Add to favorite",
                "Unfavorite"
            )
        )
        // Index 0 selects the border drawable and "Add to favorite". Both arrays must keep the
        // same order.
        o(INDEX_NOT_FAVORITED)
    }

    companion object {
        const val INDEX_NOT_FAVORITED = 0
    }
}

private class DescriptionPresenter : androidx.leanback.widget.a_2() {
    override fun k(viewHolder: androidx.leanback.widget.a_2.a_3, obj: Any) {
        // Any item that is not r0.a_2 makes this cast throw.
        val details = obj as r0.a_2
        viewHolder.f().text = details.x()
        viewHolder.e().text = details.w()
    }
}

companion object {
    /**
     * 10 s, which is 10000 ms per step.
     */
    private val SEEK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10)
}
}
