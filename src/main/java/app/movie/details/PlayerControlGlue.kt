package app.movie.details

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.RowPresenter
import app.live.PlaybackGlue
import app.util.UiUtils
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import uz.allplay.apptv.R

/**
 * Transport controls of the movie player: previous, play/pause and next, then subtitles, audio,
 * video, speed, info and brightness. The row also holds a skip-intro button, which the fragment
 * shows and hides.
 */
class PlayerControlGlue(
    context: Context,
    playerAdapter: LeanbackPlayerAdapter,
    private val actionListener: ActionListener
) : PlaybackTransportControlGlue<LeanbackPlayerAdapter>(context, playerAdapter) {
    interface ActionListener {
        fun onNext()
        fun onPrevious()
        fun onAudioTrackClicked()
        fun onSubtitlesClicked()
        fun onVideoTrackClicked()
        fun onSpeedClicked()
        fun onInfoClicked()
        fun onControlsInteraction()
        fun onBrightnessChanged(mode: Int)
    }

    /**
     * Index 0 shows an action as available and index 1 dims it. The fragment sets the index on
     * every track change.
     */
    val previousAction = StateAction(context, R.drawable.lb_ic_skip_previous, R.string.previous_file)
    val nextAction = StateAction(context, R.drawable.lb_ic_skip_next, R.string.next)
    val subtitlesAction = StateAction(context, R.drawable.lb_ic_cc, R.string.subtitles)

    /**
     * Index 0 is full brightness and index 1 a dark screen. Each click moves to the other one.
     */
    private val brightnessAction = StateAction(context, R.drawable.lb_ic_hq, R.string.brightness)
    private val speedAction = StateAction(context, R.drawable.lb_ic_fast_forward, R.string.speed)

    /**
     * Created with the row's view holder, so it is null until the controls row is first shown.
     */
    var skipIntroButton: View? = null
        private set

    override fun onCreatePrimaryActions(adapter: ArrayObjectAdapter) {
        adapter.add(previousAction)
        super.onCreatePrimaryActions(adapter)
        adapter.add(nextAction)
    }

    override fun onCreateSecondaryActions(adapter: ArrayObjectAdapter) {
        adapter.add(subtitlesAction)
        adapter.add(PlaybackGlue.AudioTrackAction(context))
        adapter.add(PlaybackGlue.VideoTrackAction(context))
        adapter.add(speedAction)
        adapter.add(PlaybackGlue.StreamInfoAction(context))
        adapter.add(brightnessAction)
    }

    override fun onCreateRowPresenter(): PlaybackRowPresenter {
        return object : PlaybackTransportRowPresenter() {
            override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder {
                val vh = super.createRowViewHolder(parent)
                val button = Button(parent.context)
                button.setText(R.string.skip_intro)
                button.visibility = View.GONE
                (vh.view as ViewGroup).addView(
                    button,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                skipIntroButton = button
                return vh
            }

            override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
                super.onBindRowViewHolder(vh, item)
                vh.setOnKeyListener(this@PlayerControlGlue)
            }

            override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
                super.onUnbindRowViewHolder(vh)
                vh.setOnKeyListener(null)
            }
        }.apply {
            setDescriptionPresenter(PlaybackGlue.TrackInfoPresenter())
        }
    }

    override fun onActionClicked(action: Action) {
        when {
            action === previousAction -> previous()
            action === nextAction -> next()
            action === subtitlesAction -> actionListener.onSubtitlesClicked()
            action === speedAction -> actionListener.onSpeedClicked()
            action === brightnessAction -> {
                brightnessAction.nextIndex()
                notifyActionChanged(brightnessAction, controlsRow.secondaryActionsAdapter as ArrayObjectAdapter)
                actionListener.onBrightnessChanged(brightnessAction.index)
            }
            action is PlaybackGlue.AudioTrackAction -> actionListener.onAudioTrackClicked()
            action is PlaybackGlue.VideoTrackAction -> actionListener.onVideoTrackClicked()
            action is PlaybackGlue.StreamInfoAction -> actionListener.onInfoClicked()
            else -> super.onActionClicked(action)
        }
    }

    override fun next() {
        actionListener.onNext()
    }

    override fun previous() {
        actionListener.onPrevious()
    }

    /**
     * Every key-up counts as an interaction with the controls; the key itself is handled as usual.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && event.action == KeyEvent.ACTION_UP) {
            actionListener.onControlsInteraction()
        }
        return super.onKey(v, keyCode, event)
    }

    /**
     * Redraws the action after its index changed. An action that is not in the adapter is ignored.
     */
    fun notifyActionChanged(action: PlaybackControlsRow.MultiAction, adapter: ArrayObjectAdapter) {
        val index = adapter.indexOf(action)
        if (index >= 0) {
            adapter.notifyArrayItemRangeChanged(index, 1)
        }
    }

    class StateAction(context: Context, icon: Int, label: Int) : PlaybackControlsRow.MultiAction(-1) {
        init {
            val dimmed = UiUtils.getDrawableCompat(context, icon)?.mutate()
            dimmed?.alpha = 80
            setDrawables(arrayOf(UiUtils.getDrawableCompat(context, icon), dimmed))
            val text = context.getString(label)
            setLabels(arrayOf(text, text))
        }
    }
}
