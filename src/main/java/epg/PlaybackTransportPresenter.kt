/*
 * Drives leanback transport controls for a player behind a LeanbackPlayerAdapter. It fills the
 * primary and secondary action rows, sizes the controls row narrower than the screen, and turns
 * clicks and key-ups into local seeks or PlaybackActionListener calls. Play/pause and skip clicks
 * go through the base glue, which calls the overridden next() and previous(). Rewind and
 * fast-forward seek ten seconds directly through the player adapter. Keys reach onKey only while a
 * row is bound, because the bound row view holder uses this glue as its key listener.
 */
package epg

import android.app.Activity
import android.content.Context
import androidx.leanback.media.PlaybackBaseControlGlue
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.RowPresenter
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackTransportRowPresenter
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.util.UiUtils
import java.util.concurrent.TimeUnit
import uz.allplay.apptv.R

/** A [PlaybackTransportPresenter] manages the transport controls for our playback. */
class PlaybackTransportPresenter(
    context: Context,
    playerAdapter: LeanbackPlayerAdapter,
    private val actionListener: PlaybackActionListener
) : PlaybackTransportControlGlue<LeanbackPlayerAdapter>(context, playerAdapter) {

/** Listener for playback actions that are handled outside of this glue. */
interface PlaybackActionListener {
    fun onFavoriteClicked()

    fun onStop()

    /**
     * Called on every key-up except back, before any key-code handling in onKey.
     */
    fun onUserInteraction()

    fun onPlayPauseClicked()

    fun onAudioTrackClicked()

    fun onVideoTrackClicked()

    fun onStreamInfoClicked()
}

/**
 * Kept as one public instance, so the object placed in the secondary row is the same one whose
 * state onActionClicked cycles.
 */
val favoriteAction = FavoriteAction(context)

private fun seekForward() {
    // A duration below zero is treated as unknown and the seek is skipped. Otherwise the target is
    // capped at the end: 95 000 ms plus 10 000 ms gives 105 000 ms, which against a 100 000 ms
    // duration seeks to 100 000 ms.
    if (duration > -1) {
        val newPosition = currentPosition + SEEK_INTERVAL_MS
        val validNewPosition = if (newPosition <= duration) newPosition else duration
        playerAdapter.seekTo(validNewPosition)
    }
}

private fun seekBackward() {
    // The target is clamped at zero and no duration check is needed: from 4 000 ms the target of
    // -6 000 ms becomes 0.
    val newPosition = currentPosition - SEEK_INTERVAL_MS
    val validNewPosition = if (newPosition >= 0) newPosition else 0L
    playerAdapter.seekTo(validNewPosition)
}

override fun onCreatePrimaryActions(controlActions: ArrayObjectAdapter) {
    // super adds the play/pause action, and the four actions added next follow it in this order.
    super.onCreatePrimaryActions(controlActions)
    controlActions.add(PlaybackControlsRow.SkipPreviousAction(context))
    controlActions.add(PlaybackControlsRow.RewindAction(context))
    controlActions.add(PlaybackControlsRow.FastForwardAction(context))
    controlActions.add(PlaybackControlsRow.SkipNextAction(context))
}

/**
 * The anonymous presenter sets the transport row and the controls card to the screen width less
 * UiUtils.dpToPx(context, 300f) pixels. It installs the glue as key listener only while a row is
 * bound.
 */
override fun onCreateRowPresenter(): PlaybackRowPresenter = object : PlaybackTransportRowPresenter() {
    override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
        super.onUnbindRowViewHolder(vh)
        // Clearing the key listener stops an unbound row from still sending keys to this glue.
        vh.setOnKeyListener(null)
    }

    override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
        super.onBindRowViewHolder(vh, item)
        // The glue's context must be an Activity, or the cast throws. The default display's full
        // pixel width is the base for both widths.
        val metrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        // Both views must exist in the row layout with LinearLayout and FrameLayout parameters
        // respectively, or the !! and the casts throw.
        val row = vh.view.findViewById<View>(R.id.transport_row)!!
        var parms = row.layoutParams as LinearLayout.LayoutParams
        parms.width = metrics.widthPixels - UiUtils.dpToPx(
            context,
            300f
        )
        row.layoutParams = parms

        val controls = vh.view.findViewById<View>(R.id.controls_card)!!
        var controlParams = controls.layoutParams as FrameLayout.LayoutParams
        controlParams.width = metrics.widthPixels - UiUtils.dpToPx(
            context,
            300f
        )
        controls.layoutParams = controlParams
        vh.setOnKeyListener(this@PlaybackTransportPresenter)
    }

    init {
        this.setDescriptionPresenter(DescriptionPresenter())
    }
}

override fun onCreateSecondaryActions(secondaryActions: ArrayObjectAdapter) {
    secondaryActions.add(VideoTrackAction(context))
    secondaryActions.add(AudioTrackAction(context))
    secondaryActions.add(favoriteAction)
    secondaryActions.add(StreamInfoAction(context))
}

override fun previous() {
    // Skip-previous, whether clicked or sent as key 4070, reports onPlayPauseClicked.
    actionListener.onPlayPauseClicked()
}

/**
 * Branch order matters: PlayPauseAction, RewindAction, FastForwardAction and FavoriteAction are
 * all MultiActions. Each must be matched before the generic MultiAction branch, which only cycles
 * the state and never calls the listener.
 */
override fun onActionClicked(action: Action) {
    if (action is PlaybackControlsRow.PlayPauseAction ||
        action is PlaybackControlsRow.SkipNextAction ||
        action is PlaybackControlsRow.SkipPreviousAction
    ) {
        super.onActionClicked(action)
    } else if (action is PlaybackControlsRow.RewindAction) {
        seekBackward()
    } else if (action is PlaybackControlsRow.FastForwardAction) {
        seekForward()
    } else if (action is VideoTrackAction) {
        actionListener.onVideoTrackClicked()
    } else if (action is AudioTrackAction) {
        actionListener.onAudioTrackClicked()
    } else if (action is FavoriteAction) {
        actionListener.onFavoriteClicked()
        // m() is called on the action after the listener runs, then the action is redrawn in the
        // adapter returned by r().k().
        action.nextIndex()
        removeActionFromAdapter(action, controlsRow.secondaryActionsAdapter as ArrayObjectAdapter)
    } else if (action is StreamInfoAction) {
        actionListener.onStreamInfoClicked()
    } else if (action is PlaybackControlsRow.MultiAction) {
        // Generic multi-action state flip — update UI only, no listener callback
        action.nextIndex()
        // An action that is not in the secondary adapter gets index -1 there and is not redrawn.
        removeActionFromAdapter(action, controlsRow.secondaryActionsAdapter as ArrayObjectAdapter)
    }
}

/**
 * Does nothing when the adapter is null or w() reports the action as absent (below zero).
 * Otherwise it redraws exactly one item at that position.
 */
fun removeActionFromAdapter(action: PlaybackControlsRow.MultiAction, primaryActionsAdapter: ArrayObjectAdapter?) {
    if (primaryActionsAdapter != null) {
        val actionPosition = primaryActionsAdapter.indexOf(action)
        if (actionPosition >= 0) {
            primaryActionsAdapter.notifyArrayItemRangeChanged(actionPosition, 1)
        }
    }
}

override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
    // Only key-up events are handled here; key-downs and null events go straight to super. Back is
    // passed on without notifying the listener, while every other key-up reports user interaction
    // first, including keys that super handles afterwards.
    if (event != null && event.action == KeyEvent.ACTION_UP) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKey(v, keyCode, event)
        }
        actionListener.onUserInteraction()

        when (keyCode) {
            // Key codes 4070, 4071 and 4072 are consumed and routed to previous(), play() and
            // next() respectively, bypassing super. Any other code falls through to super.
            4070 -> {
                previous()
                return true
            }

            4071 -> {
                play()
                return true
            }

            4072 -> {
                next()
                return true
            }
        }
    }
    return super.onKey(v, keyCode, event)
}

override fun next() {
    // Skip-next, whether clicked or sent as key 4072, ends here and only reports onStop.
    actionListener.onStop()
}

/** Playback action for video track selection. */
class VideoTrackAction(context: Context) : Action(-1L) {
    /**
     * All custom actions share id -1. onActionClicked tells them apart by class, so the id plays
     * no part in routing.
     */
    init {
        setIcon(UiUtils.getDrawableCompat(context, R.drawable.ic_local_movies_white_24dp))
        setLabel1(context.getString(R.string.video_track))
    }
}

class AudioTrackAction(context: Context) : Action(-1L) {
    init {
        setIcon(UiUtils.getDrawableCompat(context, R.drawable.ic_audiotrack_white_16dp))
        setLabel1(context.getString(R.string.audio_track))
    }
}

class StreamInfoAction(context: Context) : Action(-1L) {
    init {
        setIcon(UiUtils.getDrawableCompat(context, R.drawable.ic_info_outline_white_24dp))
        setLabel1(context.getString(R.string.stream_info))
    }
}

/**
 * Extends [l1_2.b_2] with a drawable and a label for each favorite state.
 */
class FavoriteAction(context: Context) : PlaybackControlsRow.MultiAction(-1) {
    /**
     * Index 0 pairs the white border icon with "Add to favorite", and index 1 pairs the yellow
     * icon with "Unfavorite". With two states, nextIndex wraps from 1 back to 0, so each click
     * flips between them.
     */
    init {
        val selectedDrawable = UiUtils.getDrawableCompat(
            context,
            R.drawable.ic_favorite_yellow_24dp
        )
        setDrawables(
            arrayOf(
                UiUtils.getDrawableCompat(
                    context,
                    R.drawable.ic_favorite_border_white_24dp
                ),
                selectedDrawable
            )
        )
        setLabels(
            arrayOf(
                "Add to favorite",
                "Unfavorite"
            )
        )
        // Each new instance starts in the unfavorited state.
        setIndex(INDEX_NOT_FAVORITED)
    }

    companion object {
        const val INDEX_NOT_FAVORITED = 0
    }
}

private class DescriptionPresenter : AbstractDetailsDescriptionPresenter() {
    override fun onBindDescription(viewHolder: AbstractDetailsDescriptionPresenter.ViewHolder, obj: Any) {
        // The cast requires the bound item to be a PlaybackBaseControlGlue; any other item throws.
        val details = obj as PlaybackBaseControlGlue<*>
        viewHolder.title.text = details.title
        viewHolder.subtitle.text = details.subtitle
    }
}

companion object {
    /**
     * 10 000 ms, the step used by both seek helpers.
     */
    private val SEEK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10)
}
}
