/*
 * Drives leanback transport controls over an ExoPlayer LeanbackPlayerAdapter and forwards user
 * intent to an ActionListener. Rewind and fast-forward are added to the primary row, and four
 * custom actions make up the secondary row. onActionClicked dispatches clicks by action type. The
 * row presenter built in onCreateRowPresenter binds the in-live icon and registers onKey, which
 * throttles key-ups and maps three device key codes to previous, play and next. Rewind switches
 * the icon to out-of-live; tapping the icon switches it back and tells the listener.
 */
package epg

import android.content.Context
import androidx.leanback.media.PlaybackBaseControlGlue
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.RowPresenter
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.leanback.widget.ArrayObjectAdapter
import app.presenter.IptvLightPlaybackTransportRowPresenter
import app.util.UiUtils
import java.util.concurrent.TimeUnit
import uz.allplay.apptv.R
import androidx.leanback.widget.Action as b_2

class PlaybackControlsPresenter(context: Context, playerAdapter: LeanbackPlayerAdapter, private val listener: ActionListener) : PlaybackTransportControlGlue<LeanbackPlayerAdapter>(context, playerAdapter) {

    /**
     * Set on each row bind. Before the first bind it is null, and setInLiveState then does
     * nothing.
     */
    private var inLiveIcon: ImageView? = null
    /**
     * Receives the actions that the glue does not handle itself.
     */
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


    override fun onCreatePrimaryActions(adapter: ArrayObjectAdapter) {
        super.onCreatePrimaryActions(adapter)
        // Appended after whatever the base glue adds.
        adapter.add(PlaybackControlsRow.RewindAction(context))
        adapter.add(PlaybackControlsRow.FastForwardAction(context))
    }

    /**
     * super is not called, so the secondary row holds only these four actions.
     */
    override fun onCreateSecondaryActions(adapter: ArrayObjectAdapter) {
        adapter.add(VideoTrackAction(context))
        adapter.add(AudioTrackAction(context))
        adapter.add(StreamInfoAction(context))
        adapter.add(EpgAction(context))
    }

    /**
     * Only tells the adapter that the action's slot changed so that it is redrawn; the action
     * itself stays in the adapter.
     */
    private fun removeAction(action: PlaybackControlsRow.MultiAction, adapter: ArrayObjectAdapter?) {
        if (adapter != null) {
            val index = adapter.indexOf(action)
            if (index >= 0) {
                adapter.notifyArrayItemRangeChanged(index, 1)
            }
        }
    }

    override fun onActionClicked(action: Action) {
        // Branch order matters: the specific leanback actions are matched before MultiAction. The
        // custom actions are matched by type, because all of them share id -1.
        when (action) {
            is PlaybackControlsRow.PlayPauseAction, is PlaybackControlsRow.SkipNextAction, is PlaybackControlsRow.SkipPreviousAction -> {
                super.onActionClicked(action)
            }
            is PlaybackControlsRow.FastForwardAction -> {
                seekForward()
            }
            is PlaybackControlsRow.RewindAction -> {
                // Seeking back leaves live, so the icon is switched before the seek. Fast-forward
                // leaves the icon unchanged.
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
            is PlaybackControlsRow.MultiAction -> {
                action.nextIndex()
                // The action's row item is redrawn after m() runs. Nothing happens if the adapter is null or
                // no longer holds the action.
                removeAction(action, (controlsRow.secondaryActionsAdapter as ArrayObjectAdapter))
            }
            is EpgAction -> {
                listener.onEpgSelected()
            }
        }
    }

    /**
     * Only swaps the icon; it does not seek and does not notify the listener.
     */
    fun setInLiveState(inLive: Boolean) {
        val inLiveIconRes = if (inLive) R.drawable.ic_in_live else R.drawable.ic_out_of_live
        inLiveIcon?.setImageResource(inLiveIconRes)
    }

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the glue.
     */
    private val handler = Handler()
    /**
     * Cleared while a key-up is being throttled; resetKeyRunnable sets it back 100 ms later.
     */
    private var keyReady = true
    private val resetKeyRunnable = Runnable { keyReady = true }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only key-ups other than Back are filtered here. Key-downs and Back go straight to the
        // base glue.
        if (event != null && event.action == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_BACK) {
            // Key-ups arriving within 100 ms of the previous handled one are passed on untouched
            if (!keyReady) {
                return super.onKey(v, keyCode, event)
            }
            keyReady = false
            handler.postDelayed(resetKeyRunnable, 100)
            // The listener sees every accepted key-up, including the three codes handled below.
            listener.onKeyPressed(event.keyCode)

            // These three codes are consumed here; any other code falls through to the base glue.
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
            }
        }

        return super.onKey(v, keyCode, event)
    }

    override fun previous() {
        // Overridden so that skipping is left to the listener instead of the player.
        listener.onSkipPrevious()
    }

    override fun next() {
        listener.onPlayPause()
    }

    private fun seekForward() {
        // Nothing happens when duration is -1 or less. Example: at 55,000 ms of a 60,000 ms
        // duration, the target of 65,000 is clamped to 60,000.
        if (duration > -1) {
            val progress = currentPosition + SEEK_STEP_MS
            val seekTime = if (progress > duration) duration else progress
            playerAdapter.seekTo(seekTime)
        }
    }

    private fun seekBackward() {
        // There is no duration check going back. Example: at 4,000 ms the target of -6,000 is
        // clamped to 0.
        val progress = currentPosition - SEEK_STEP_MS
        val seekTime = if (progress < 0) 0L else progress
        playerAdapter.seekTo(seekTime)
    }


    override fun onCreateRowPresenter(): PlaybackRowPresenter {
        val actionPresenter = ActionPresenter()

        val mIptvLightPlaybackTransportRowPresenter = object: IptvLightPlaybackTransportRowPresenter() {
            override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
                super.onBindRowViewHolder(vh, item)
                // Looked up again on every bind, so inLiveIcon follows the row view that is
                // currently bound.
                inLiveIcon = vh.view.findViewById(R.id.in_live)
                inLiveIcon?.setOnClickListener {
                    setInLiveState(true)
                    listener.onInLiveClicked()
                }
                // Registers this glue's onKey on the bound row; the listener is removed again on
                // unbind.
                vh.setOnKeyListener(this@PlaybackControlsPresenter)
            }

            override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
                super.onUnbindRowViewHolder(vh)
                vh.setOnKeyListener(null)
            }
        }

        // The description presenter is handed to the row presenter through this property.
        mIptvLightPlaybackTransportRowPresenter.transportListener = actionPresenter
        return mIptvLightPlaybackTransportRowPresenter
    }

    /**
     * All four custom actions use id -1 and are told apart only by their class.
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

    class EpgAction(context: Context) : b_2(-1) {
        init {
            setIcon(UiUtils.getDrawableCompat(context, R.drawable.ic_television_classic))
            setLabel1(context.getString(R.string.epg_name))
        }
    }

    class ActionPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(viewHolder: AbstractDetailsDescriptionPresenter.ViewHolder, item: Any) {
            // The item must be a PlaybackBaseControlGlue; any other type throws
            // ClassCastException.
            val action = item as PlaybackBaseControlGlue<*>
            viewHolder.title.text = action.title
            viewHolder.subtitle.text = action.subtitle
        }
    }

    companion object {
        /**
         * How many milliseconds we should jump on rewind/forward.
         */
        private val SEEK_STEP_MS = TimeUnit.SECONDS.toMillis(10)
    }

}
