/*
 * Connects Leanback transport controls to an ExoPlayer LeanbackPlayerAdapter and forwards most
 * user intents to a PlaybackActionListener supplied by the caller. Rewind and fast-forward are
 * handled here by seeking a fixed ten-second step. Skip, track and stream-info actions go to the
 * listener, and next() and previous() are overridden so that the base glue's skip handling also
 * ends at the listener. The custom row presenter sets the glue as key listener on bind and clears
 * it on unbind, which is how onKey sees remote key-ups and reports each one as user interaction.
 */
package app.live

import android.content.Context
import androidx.leanback.media.PlaybackBaseControlGlue
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.RowPresenter
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import android.view.KeyEvent
import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackTransportRowPresenter
import app.util.UiUtils
import uz.allplay.apptv.R
import java.util.concurrent.TimeUnit
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter as a_2
import androidx.leanback.widget.Action as b_2

class PlaybackGlue(
    context: Context,
    playerAdapter: LeanbackPlayerAdapter,
    private val actionListener: PlaybackActionListener
) : PlaybackTransportControlGlue<LeanbackPlayerAdapter>(context, playerAdapter) {
    /**
     * Callbacks for everything the glue does not handle itself; onUserInteraction fires for every
     * key-up that reaches onKey, whatever the key.
     */
    interface PlaybackActionListener {
        fun onPlayPause()
        fun onSkipNext()
        fun onVideoTrackSelected()
        fun onAudioTrackSelected()
        fun onStreamInfoSelected()
        fun onUserInteraction()
    }

    /**
     * Seeks through playerAdapter directly, so the listener is told nothing about rewind or
     * fast-forward.
     */
    private fun seekForward() {
        // Forward seeking is skipped when duration is -1 or below, and the target is capped at duration. For
        // example, currentPosition=55000 with duration=60000 seeks to 60000, not 65000.
        if (duration > -1) {
            val currentTime = currentPosition + seekStepMillis
            playerAdapter.seekTo(if (currentTime > duration) duration else currentTime)
        }
    }

    /**
     * Unlike seekForward, this runs even when the duration is unknown, since clamping at 0 needs
     * no duration.
     */
    private fun seekBackward() {
        // The target is clamped at 0. For example, currentPosition=4000 seeks to 0, not -6000.
        val currentTime = currentPosition - seekStepMillis
        playerAdapter.seekTo(if (currentTime < 0) 0 else currentTime)
    }

    /**
     * Only asks the adapter to rebind the single item at the action's index, so its view reflects
     * the action's new index; the action itself stays in the adapter.
     */
    private fun removeRepeatAction(
        action: PlaybackControlsRow.MultiAction,
        adapter: ArrayObjectAdapter?
    ) {
        if (adapter != null) {
            val index = adapter.indexOf(action)
            // A negative index means the action is absent, so nothing is redrawn.
            if (index >= 0) {
                adapter.notifyArrayItemRangeChanged(index, 1)
            }
        }
    }

    /**
     * Adds four actions after those the base glue creates. Adapter order is display order, so skip
     * previous, rewind, fast forward and skip next appear left to right in that order.
     */
    override fun onCreatePrimaryActions(adapter: ArrayObjectAdapter) {
        super.onCreatePrimaryActions(adapter)
        adapter.add(PlaybackControlsRow.SkipPreviousAction(context))
        adapter.add(PlaybackControlsRow.RewindAction(context))
        adapter.add(PlaybackControlsRow.FastForwardAction(context))
        adapter.add(PlaybackControlsRow.SkipNextAction(context))
    }

    /**
     * The description area uses TrackInfoPresenter to show the glue's title and subtitle.
     */
    override fun onCreateRowPresenter(): PlaybackRowPresenter {
        val detailsPresenter = TrackInfoPresenter()

        return object : PlaybackTransportRowPresenter() {
            override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
                super.onUnbindRowViewHolder(vh)
                // Cleared on unbind so that a recycled row view no longer routes keys to this
                // glue.
                vh.setOnKeyListener(null)
            }

            override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
                super.onBindRowViewHolder(vh, item)
                vh.setOnKeyListener(this@PlaybackGlue)
            }
        }.apply {
            setDescriptionPresenter(detailsPresenter)
        }
    }

    /**
     * Fills the secondary row with exactly these three actions in this order; the base
     * implementation is not called.
     */
    override fun onCreateSecondaryActions(adapter: ArrayObjectAdapter) {
        adapter.add(VideoTrackAction(context))
        adapter.add(AudioTrackAction(context))
        adapter.add(StreamInfoAction(context))
    }

    /**
     * Routed to onPlayPause, so both skip previous (through the base click handling) and the 4070
     * key end there.
     */
    override fun previous() {
        actionListener.onPlayPause()
    }

    override fun onActionClicked(action: Action) {
        // Order matters: rewind, fast-forward and play/pause are also MultiActions, so they must
        // be matched before the general MultiAction branch, or a click would only cycle their
        // index. The three custom actions share id -1 and are told apart only by class.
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
            actionListener.onVideoTrackSelected()
        } else if (action is AudioTrackAction) {
            actionListener.onAudioTrackSelected()
        } else if (action is StreamInfoAction) {
            actionListener.onStreamInfoSelected()
        } else if (action is PlaybackControlsRow.MultiAction) {
            // After m() the action is redrawn in the row's adapter, so it shows its next state.
            action.nextIndex()
            // The cast throws if the secondary actions adapter is of another type.
            val adapter = controlsRow.secondaryActionsAdapter as ArrayObjectAdapter
            removeRepeatAction(action, adapter)
        }
    }

    /**
     * Acts only on non-null key-up events. Codes 4070, 4071 and 4072 are consumed and mapped to
     * previous(), play() and next(). Any other code, and every key-down, falls through to
     * super.onKey.
     */
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
            actionListener.onUserInteraction()

            when (keyCode) {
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

                else -> Unit
            }
        }

        return super.onKey(view, keyCode, event)
    }

    /**
     * Skip next, whether from the action or the 4072 key, reaches the listener here.
     */
    override fun next() {
        actionListener.onSkipNext()
    }

    /**
     * The label and icon come from resources; the id -1 is shared with the other two custom
     * actions.
     */
    class VideoTrackAction(context: Context) : b_2(-1) {
        init {
            setIcon(UiUtils.getDrawableCompat(context, R.drawable.ic_local_movies_white_24dp))
            setLabel1(context.getString(R.string.video_track))
        }
    }

    class AudioTrackAction(context: Context) : b_2(-1) {
        init {
            setIcon(UiUtils.getDrawableCompat(context, R.drawable.ic_audiotrack_white_16dp))
            setLabel1(context.getString(R.string.audio_track))
        }
    }

    class StreamInfoAction(context: Context) : b_2(-1) {
        init {
            setIcon(UiUtils.getDrawableCompat(context, R.drawable.ic_info_outline_white_24dp))
            setLabel1(context.getString(R.string.stream_info))
        }
    }

    class TrackInfoPresenter : a_2() {
        override fun onBindDescription(viewHolder: AbstractDetailsDescriptionPresenter.ViewHolder, obj: kotlin.Any) {
            // Expects the glue itself as the bound item, which is what the transport row passes;
            // any other object makes the cast throw.
            val streamInfo = obj as PlaybackBaseControlGlue<*>
            viewHolder.title.text = streamInfo.title
            viewHolder.subtitle.text = streamInfo.subtitle
        }
    }

    companion object {
        /**
         * Ten seconds, that is 10000 ms, used by both seek directions.
         */
        private val seekStepMillis = TimeUnit.SECONDS.toMillis(10)
    }
}
