/*
 * Presents a Leanback playback transport row with a description dock, an image, a seek bar with
 * time labels, and two control bars built from the row's primary and secondary action adapters.
 * createRowViewHolder inflates the layout and attaches both control-bar views, and
 * onBindRowViewHolder then binds row data into them and registers a progress callback that keeps
 * the labels and the bar in sync. Touch, key and accessibility events on the bar start a seek
 * through a PlaybackSeekUi.Client, step or jump the position, hide the control bars while seeking
 * and restore them in stopSeek. Bar progress runs from 0 to Int.MAX_VALUE and is derived from
 * position divided by duration.
 */
package app.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.ControlButtonPresenterSelector
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.OnActionClickedListener as b1_2
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.PlaybackSeekDataProvider
import androidx.leanback.widget.PlaybackSeekUi
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter

import java.util.Arrays

import kotlin.math.roundToInt

import uz.allplay.apptv.R
import uz.allplay.apptv.playback.PlaybackTransportRowView
import androidx.leanback.widget.SeekBar
import androidx.leanback.widget.ThumbsBar
import androidx.leanback.widget.PlaybackRowPresenter as m1_2
import androidx.leanback.widget.Presenter as q1_2

/**
 * Disables the row header and the select dimming effect in init. The two control-bar adapters are
 * shared by every row view holder this presenter creates.
 */
open class IptvLightPlaybackTransportRowPresenter : m1_2() {

    private var secondaryProgressColor = 0
    private var progressColor = 0
    /**
     * Handed to each ViewHolder when it is created, so it must be set before createRowViewHolder
     * runs. A ViewHolder only has presenterData when this was non-null at creation, which is why
     * bind and unbind can dereference it once presenterData is non-null.
     */
    var transportListener: q1_2? = null
    /**
     * While false, bindPlaybackControls resolves the progress color from the theme and ignores
     * progressColor; the same applies to the secondary color flag below.
     */
    private var useDefaultProgressColor = false
    private var useDefaultSecondaryColor = false
    /**
     * Step size used by seekByStep when there are no seek positions, as a share of duration: a
     * 3,600,000 ms item moves 36,000 ms per step.
     */
    val seekFraction = 0.01f

    private val primaryControlsAdapter: ControlBarAdapter
    private val secondaryControlsAdapter: ControlBarAdapter
    val rowClickListener: b1_2? = null

    /**
     * Keeps the row's notion of the selected child in sync and re-notifies only when it actually
     * changes. The callback holds no state of its own; it finds the owning row through
     * BoundData.viewHolder, so one instance can serve both bars.
     */
    private class PresenterBindCallback : ControlBarAdapter.ControlBarCallback {

        override fun onItemSelected(
            presenterViewHolder: Presenter.ViewHolder?,
            item: Any?,
            boundItem: ControlBarAdapter.BoundItem?
        ) {
            val boundData = boundItem as BoundData
            val vh = boundData.viewHolder!!

            // Compares by identity, so re-selecting the same holder and item object sends no
            // duplicate selection event.
            if (vh.boundPresenterData !== presenterViewHolder || vh.boundItem !== item) {
                vh.boundPresenterData = presenterViewHolder
                vh.boundItem = item
                vh.refreshBoundData()
            }
        }

    }

    /**
     * Turns control-bar item events into a click on the row's item-click listener, passing the
     * row, and also into an action click when the item is an Action.
     */
    private val itemSelectedListener = object : ControlBarAdapter.ControlBarListener {
        override fun onItemBound(
            presenterViewHolder: Presenter.ViewHolder?,
            item: Any?,
            boundItem: ControlBarAdapter.BoundItem?
        ) {
            val boundData = boundItem as BoundData
            val vh = boundData.viewHolder!!
            vh.onItemViewClickedListener?.onItemClicked(presenterViewHolder, item, vh, vh.row)
            if (item is androidx.leanback.widget.Action) {
                rowClickListener?.onActionClicked(item)
            }
        }
    }

    init {
        setHeaderPresenter(null)
        setSelectEffectEnabled(false)
        // Both bars are built from the same layout and have default-to-middle focus turned off.
        primaryControlsAdapter = ControlBarAdapter(R.layout._lb_control_bar)
        primaryControlsAdapter.defaultFocusToMiddle = false
        secondaryControlsAdapter = ControlBarAdapter(R.layout._lb_control_bar)
        secondaryControlsAdapter.defaultFocusToMiddle = false

        val callback = PresenterBindCallback()
        primaryControlsAdapter.selectedListener = callback
        secondaryControlsAdapter.selectedListener = callback

        primaryControlsAdapter.itemListener = itemSelectedListener
        secondaryControlsAdapter.itemListener = itemSelectedListener
    }

    /**
     * Runs once per ViewHolder from createRowViewHolder. It creates a control-bar view holder for
     * each dock and adds its view, which is why later code can use controlsEntry and
     * secondaryControlsEntry with !!. It also colors the seek bar and routes keys the transport
     * view leaves unhandled to the row's key listener.
     */
    private fun bindPlaybackControls(vh: ViewHolder) {
        vh.controlsEntry = primaryControlsAdapter.onCreateViewHolder(vh.controlsDock2) as ControlBarAdapter.ControlBarViewHolder
        vh.progressBar.setProgressColor(if (useDefaultProgressColor) progressColor else resolvePrimaryColor(vh.controlsDock2.context))
        vh.progressBar.setSecondaryProgressColor(if (useDefaultSecondaryColor) secondaryProgressColor else resolveSecondaryColor(vh.controlsDock2.context))
        vh.controlsDock2.addView(vh.controlsEntry!!.view)
        vh.secondaryControlsEntry = secondaryControlsAdapter.onCreateViewHolder(vh.secondaryControlsDock) as ControlBarAdapter.ControlBarViewHolder
        vh.secondaryControlsDock.addView(vh.secondaryControlsEntry!!.view)
        (vh.view.findViewById<View>(R.id.transport_row) as PlaybackTransportRowView)
            .setOnUnhandledKeyListener(UnhandledKeyForwarder(vh))
    }

    /**
     * When the row gains selection, it re-sends the currently selected child so listeners see what
     * is focused inside the row.
     */
    override fun onRowViewSelected(vh: RowPresenter.ViewHolder, z: Boolean) {
        super.onRowViewSelected(vh, z)
        if (z) {
            (vh as ViewHolder).refreshBoundData()
        }
    }

    /**
     * Tears down in reverse of binding: description presenter, then both bars, then the progress
     * callback, so that a row object that outlives this holder stops pushing times into a recycled
     * view.
     */
    override fun onUnbindRowViewHolder(rowViewHolder: RowPresenter.ViewHolder) {
        val vh = rowViewHolder as ViewHolder
        val row = vh.row as PlaybackControlsRow
        if (vh.presenterData != null) {
            transportListener!!.onUnbindViewHolder(vh.presenterData)
        }
        primaryControlsAdapter.onUnbindViewHolder(vh.controlsEntry!!)
        secondaryControlsAdapter.onUnbindViewHolder(vh.secondaryControlsEntry!!)
        row.setOnPlaybackProgressChangedListener(null)
        super.onUnbindRowViewHolder(rowViewHolder)
    }

    /**
     * If focus is somewhere inside the row when it reappears, it is moved onto the seek bar.
     */
    override fun onReappear(viewHolder: RowPresenter.ViewHolder) {
        val vh = viewHolder as ViewHolder
        if (vh.view.hasFocus()) {
            vh.progressBar.requestFocus()
        }
    }

    /**
     * Invoked by a click on the seek bar. It creates one PlayPauseAction per holder on first use
     * and reuses it afterwards, reporting it as the clicked item to the row listener and to the
     * action listener. A null holder is ignored.
     */
    protected fun handleRowClick(holder: ViewHolder?) {
        if (holder == null) {
            return
        }
        if (holder.timeListenerHolder == null) {
            holder.timeListenerHolder = PlaybackControlsRow.PlayPauseAction(holder.view.context)
        }
        if (holder.onItemViewClickedListener != null) {
            holder.onItemViewClickedListener!!.onItemClicked(holder, holder.timeListenerHolder, holder, holder.row)
        }
        rowClickListener?.onActionClicked(holder.timeListenerHolder)
    }

    override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder {
        val rootView = LayoutInflater.from(parent.context).run {
            // Not attached to the parent here; the row container attaches the returned view
            // itself.
            inflate(R.layout._lb_light_playback_transport_controls_row_v2, parent, false)
        }
        val vh = ViewHolder(rootView, transportListener)
        bindPlaybackControls(vh)
        return vh
    }

    override fun onBindRowViewHolder(viewHolder: RowPresenter.ViewHolder, item: Any) {
        super.onBindRowViewHolder(viewHolder, item)
        val vh = viewHolder as ViewHolder
        val row = vh.row as PlaybackControlsRow
        // Without an item the description dock is hidden and its presenter is not bound.
        if (row.item == null) {
            vh.controlsDock.visibility = View.GONE
        } else {
            vh.controlsDock.visibility = View.VISIBLE
            if (vh.presenterData != null) {
                transportListener!!.onBindViewHolder(vh.presenterData, row.item)
            }
        }
        if (row.imageDrawable == null) {
            vh.imageView.visibility = View.GONE
        } else {
            vh.imageView.visibility = View.VISIBLE
        }
        // Also called with null, which clears any image left over from a previous row.
        vh.imageView.setImageDrawable(row.imageDrawable)
        // controlsBoundData carries the primary actions and their presenter; getControlsData(true)
        // reads the primary adapter as well.
        vh.controlsBoundData.adapter = row.primaryActionsAdapter
        vh.controlsBoundData.presenter = vh.getControlsData(true)
        vh.controlsBoundData.viewHolder = vh
        primaryControlsAdapter.onBindViewHolder(vh.controlsEntry!!, vh.controlsBoundData)
        // Despite its name, primaryBoundData carries the secondary actions, matching
        // getControlsData(false).
        vh.primaryBoundData.adapter = row.secondaryActionsAdapter
        vh.primaryBoundData.presenter = vh.getControlsData(false)
        vh.primaryBoundData.viewHolder = vh
        secondaryControlsAdapter.onBindViewHolder(vh.secondaryControlsEntry!!, vh.primaryBoundData)
        // Duration is set first because the current and buffered positions are turned into bar
        // values by dividing by it.
        vh.setDuration(row.duration)
        vh.setCurrentPosition(row.currentPosition)
        vh.setBufferedPosition(row.bufferedPosition)
        // Registered last, so later duration and position changes on the row reach this holder
        // through timeListener.
        row.setOnPlaybackProgressChangedListener(vh.timeListener)
    }


    override fun onRowViewAttachedToWindow(viewHolder: RowPresenter.ViewHolder) {
        super.onRowViewAttachedToWindow(viewHolder)
        // presenterData is passed as it is and may be null when no transport presenter was given.
        transportListener?.onViewAttachedToWindow((viewHolder as ViewHolder).presenterData)
    }

    override fun onRowViewDetachedFromWindow(viewHolder: RowPresenter.ViewHolder) {
        super.onRowViewDetachedFromWindow(viewHolder)
        transportListener?.onViewDetachedFromWindow((viewHolder as ViewHolder).presenterData)
    }

    /**
     * Links the per-bind adapter data back to its owning ViewHolder, so that the shared
     * control-bar callbacks can reach per-row state.
     */
    class BoundData : ControlBarAdapter.BoundItem() {
        var viewHolder: ViewHolder? = null
    }

    /**
     * Inner class, so it can reach the presenter's adapters, seekFraction and handleRowClick. It
     * implements PlaybackSeekUi so that a playback glue can attach the seek client that all
     * seeking goes through.
     */
    @SuppressLint("ClickableViewAccessibility")
    inner class ViewHolder(
        rootView: View,
        controlsPresenter: q1_2?
    ) : PlaybackRowPresenter.ViewHolder(rootView), PlaybackSeekUi {

        private var bufferedPosition: Long = 0
        /**
         * Duration and current position start at Long.MIN_VALUE, so the first real value always
         * differs and both time labels get written.
         */
        private var duration: Long = Long.MIN_VALUE
        private var currentPosition: Long = Long.MIN_VALUE
        /**
         * One builder is shared by both labels; each use clears it first and copies the result
         * into a String.
         */
        private val timeBuilder = StringBuilder()
        var controlsEntry: ControlBarAdapter.ControlBarViewHolder? = null
        var secondaryControlsEntry: ControlBarAdapter.ControlBarViewHolder? = null
        /**
         * The single PlayPauseAction created lazily by handleRowClick.
         */
        var timeListenerHolder: PlaybackControlsRow.PlayPauseAction? = null
        /**
         * The selected child holder and item last reported by PresenterBindCallback, compared by
         * identity.
         */
        var boundPresenterData: Presenter.ViewHolder? = null
        var boundItem: Any? = null
        val controlsBoundData = BoundData()
        val primaryBoundData = BoundData()
        /**
         * Index of the seek position the thumbnails are centered on, or -1 when none are shown;
         * stopSeek resets it.
         */
        private var thumbIndex = -1
        private var seekClient: PlaybackSeekUi.Client? = null
        /**
         * While true, setCurrentPosition updates the time label but leaves the bar where seeking
         * put it.
         */
        private var seeking = false
        /**
         * Sorted seek positions, of which only the first seekPositionCount entries are used;
         * startSeek and stopSeek reset them to null and 0.
         */
        private var seekPositions: LongArray? = null
        private var seekPositionCount = 0
        val imageView: ImageView
        val controlsDock: ViewGroup
        private val currentTimeView: TextView?
        private val totalTimeView: TextView?
        val progressBar: SeekBar
        lateinit var thumbsBar: ThumbsBar
        val controlsDock2: ViewGroup
        val secondaryControlsDock: ViewGroup
        val presenterData: Presenter.ViewHolder?

        val timeListener = object : PlaybackControlsRow.OnPlaybackProgressCallback() {

            override fun onDurationChanged(row: PlaybackControlsRow, j: Long) {
                setDuration(j)
            }

            override fun onBufferedPositionChanged(row: PlaybackControlsRow, j: Long) {
                setBufferedPosition(j)
            }

            override fun onCurrentPositionChanged(row: PlaybackControlsRow, j: Long) {
                setCurrentPosition(j)
            }
        }

        private val seekDataProvider = object : PlaybackSeekDataProvider.ResultCallback() {
        }

        init {
            // Each of these ids must exist in the inflated layout; the !! and casts fail
            // otherwise.
            imageView = rootView.findViewById(R.id.image)!!
            controlsDock = rootView.findViewById(R.id.description_dock)!!
            currentTimeView = rootView.findViewById<View>(R.id.current_time) as TextView
            totalTimeView = rootView.findViewById<View>(R.id.total_time) as TextView
            progressBar = rootView.findViewById(R.id.playback_progress)!!
            progressBar.setOnClickListener { handleRowClick(this@ViewHolder) }
            // Action 0 is ACTION_DOWN and starts a seek; action 1 is ACTION_UP and applies the
            // touch position only if a seek started. Returning true consumes every touch, so the
            // view's own touch handling, including click-on-touch, never runs.
            progressBar.setOnTouchListener { _, motionEvent ->
                when (motionEvent.action) {
                    0 -> {
                        startSeek()
                    }
                    1 -> if (seeking) finishTouchSeek(motionEvent)
                }
                true
            }
            // Return values decide whether the key is consumed. DPAD up/down (19, 20) are
            // swallowed only while seeking, which keeps focus on the bar mid-seek. Enter and DPAD
            // center (66, 23) end an active seek when the key is released.
            progressBar.setOnKeyListener { _, i, keyEvent ->
                when (i) {
                    19, 20 -> seeking
                    66, 23 -> {
                        if (!seeking) return@setOnKeyListener false
                        if (keyEvent.action == KeyEvent.ACTION_UP) {
                            stopSeek(false)
                        }
                        true
                    }
                    // Minus, media rewind, DPAD left and 4075: a press steps backward and a
                    // release ends the seek. stopSeek does nothing when no seek is active, so a
                    // release after a refused step is harmless.
                    69, 4075, 89, 21 -> {
                        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                            showControlsIfHidden()
                        } else {
                            stopSeek(false)
                        }
                        true
                    }
                    // Plus, media fast-forward, DPAD right and 4073 mirror the group above and
                    // step forward.
                    81, 4073, 90, 22 -> {
                        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                            hideControlsIfShown()
                        } else {
                            stopSeek(false)
                        }
                        true
                    }
                    // Back and Escape (4, 111) end an active seek with true unless the bar holds
                    // accessibility focus; every other exit path passes false.
                    4, 111 -> {
                        if (!seeking) return@setOnKeyListener false
                        if (keyEvent.action == KeyEvent.ACTION_UP) {
                            stopSeek(!progressBar.isAccessibilityFocused)
                        }
                        true
                    }
                    else -> false
                }
            }
            // Accessibility seek actions use the same step logic as the arrow keys: forward steps
            // forward and backward steps backward.
            progressBar.setAccessibilitySeekListener(object : SeekBar.AccessibilitySeekListener() {

                override fun onAccessibilitySeekForward(): Boolean = hideControlsIfShown()

                override fun onAccessibilitySeekBackward(): Boolean = showControlsIfHidden()
            })
            // Positions are stored on the bar as a fraction of Int.MAX_VALUE; half of a 60-minute
            // item is about 1,073,741,823.
            progressBar.max = Int.MAX_VALUE
            controlsDock2 = rootView.findViewById(R.id.controls_dock)!!
            secondaryControlsDock = rootView.findViewById(R.id.secondary_controls_dock)!!
            // The transport presenter's view goes into the description dock, not into the control
            // dock used by the bars.
            presenterData = controlsPresenter?.onCreateViewHolder(controlsDock)
            if (presenterData != null) {
                controlsDock.addView(presenterData.view)
            }
            thumbsBar = rootView.findViewById(R.id.thumbs_row)!!
        }

        /**
         * x is clamped to [0, width] and scaled to bar units, then to milliseconds. With width
         * 1000, x 250 and a duration of 600,000 ms this gives about 536,870,911 units and about
         * 150,000 ms.
         */
        private fun finishTouchSeek(motionEvent: MotionEvent) {
            val x = motionEvent.x.roundToInt()
            motionEvent.y.roundToInt()
            val width = progressBar.width
            var fraction = (x.toFloat() / width).let {
                if (x < 0) 0f else if (x > width) 1f else it
            } * progressBar.max
            val duration = fraction.toLong() * this.duration / progressBar.max
            // Reports the position before stopSeek, then sets the position only after seeking is
            // false, so setCurrentPosition also moves the bar.
            seekClient!!.onSeekPositionChanged(duration)
            stopSeek(false)
            seeking = false
            setCurrentPosition(duration)
        }

        /**
         * true selects the primary actions adapter and false the secondary one. A
         * ControlButtonPresenterSelector yields its primary presenter; otherwise the presenter for
         * the first item is used, or for null when the adapter is empty. A missing adapter gives
         * null.
         */
        fun getControlsData(secondary: Boolean): q1_2? {
            val adapter = if (secondary) (row as PlaybackControlsRow).primaryActionsAdapter else (row as PlaybackControlsRow).secondaryActionsAdapter
            return if (adapter == null) {
                null
            } else if (adapter.presenterSelector is ControlButtonPresenterSelector) {
                (adapter.presenterSelector as ControlButtonPresenterSelector).primaryPresenter
            } else {
                adapter.getPresenter(if (adapter.size() > 0) adapter.get(0) else null)
            }
        }

        /**
         * Starts a seek if it can and steps one position backward. It returns false when no seek
         * could start: no client, seeking disabled, or duration <= 0.
         */
        fun showControlsIfHidden(): Boolean {
            if (!startSeek()) {
                return false
            }
            seekByStep(false)
            return true
        }

        /**
         * Same as showControlsIfHidden, but steps forward.
         */
        fun hideControlsIfShown(): Boolean {
            if (!startSeek()) {
                return false
            }
            seekByStep(true)
            return true
        }

        protected fun showCurrentTime(j: Long) {
            if (currentTimeView != null) {
                IptvLightPlaybackTransportRowPresenter.formatTime(j, this.timeBuilder)
                currentTimeView.text = this.timeBuilder.toString()
            }
        }

        protected fun showTotalTime(j: Long) {
            if (totalTimeView != null) {
                IptvLightPlaybackTransportRowPresenter.formatTime(j, this.timeBuilder)
                totalTimeView.text = this.timeBuilder.toString()
            }
        }

        /**
         * No change check; the bar is updated on every call. Buffered 90,000 of 600,000 ms gives
         * 0.15 × Int.MAX_VALUE, about 322,122,547.
         */
        fun setBufferedPosition(j: Long) {
            bufferedPosition = j
            progressBar.setSecondaryProgress(((j.toDouble() / duration.toDouble()) * Int.MAX_VALUE).toInt())
        }

        /**
         * The label changes only when the value changes, but the bar is recomputed on every call
         * unless seeking. A duration of zero or less puts it at 0.
         */
        fun setCurrentPosition(j: Long) {
            if (j != currentPosition) {
                currentPosition = j
                showCurrentTime(j)
            }
            if (!this.seeking) {
                progressBar.progress =
                    if (duration > 0) ((currentPosition.toDouble() / duration.toDouble()) * Int.MAX_VALUE).toInt() else 0
            }
        }

        /**
         * Updates only the stored value and the label; the bar takes on the new scale with the
         * next position update.
         */
        fun setDuration(j: Long) {
            if (duration != j) {
                duration = j
                showTotalTime(j)
            }
        }

        /**
         * Idempotent while a seek is active. The primary bar becomes GONE, while the secondary bar
         * and description become INVISIBLE and keep their space, and the thumbnail strip is shown.
         */
        fun startSeek(): Boolean {
            if (seeking) {
                return true
            }
            if (seekClient != null && seekClient!!.isSeekEnabled && duration > 0) {
                seeking = true
                seekClient!!.onSeekStarted()
                seekClient!!.playbackSeekDataProvider
                seekPositions = null
                seekPositionCount = 0
                controlsEntry!!.view.visibility = View.GONE
                secondaryControlsEntry!!.view.visibility = View.INVISIBLE
                presenterData?.view?.visibility = View.INVISIBLE
                thumbsBar.visibility = View.VISIBLE
                return true
            }
            return false
        }

        /**
         * Clears the flag before calling the client, then undoes everything startSeek changed and
         * clears the thumbnails.
         */
        fun stopSeek(donePlaying: Boolean) {
            if (!seeking) {
                return
            }
            seeking = false
            seekClient!!.onSeekFinished(donePlaying)
            thumbIndex = -1
            thumbsBar.clearThumbBitmaps()
            seekPositions = null
            seekPositionCount = 0
            controlsEntry!!.view.visibility = View.VISIBLE
            secondaryControlsEntry!!.view.visibility = View.VISIBLE
            presenterData?.view?.visibility = View.VISIBLE
            thumbsBar.visibility = View.INVISIBLE
        }

        override fun setPlaybackSeekUiClient(client: PlaybackSeekUi.Client) {
            this.seekClient = client
        }

        /**
         * Reads currentPosition but never writes it; the new position goes to the bar and the
         * client only. With seek positions [0, 10000, 20000] and current 15000, binarySearch
         * returns -3, so forward goes to index 2 (20000) and backward to index 1 (10000). Forward
         * from the last entry or beyond goes to duration, and backward from the first entry or
         * before stays at 0.
         */
        fun seekByStep(direction: Boolean) {
            val currentBarPosition = this.currentPosition
            var newPosition = 0L
            if (this.seekPositionCount > 0) {
                var index =
                    Arrays.binarySearch(this.seekPositions, 0, this.seekPositionCount, currentBarPosition)
                var targetIndex = 0
                if (direction) {
                    if (index >= 0) {
                        if (index < this.seekPositionCount - 1) {
                            targetIndex = index + 1
                            newPosition = this.seekPositions!![targetIndex]
                        } else {
                            newPosition = duration
                            targetIndex = index
                        }
                    } else {
                        index = -1 - index
                        if (index <= this.seekPositionCount - 1) {
                            newPosition = this.seekPositions!![index]
                            targetIndex = index
                        } else {
                            newPosition = duration
                            if (index > 0) {
                                targetIndex = index - 1
                            }
                        }
                    }
                } else if (index >= 0) {
                    if (index > 0) {
                        targetIndex = index - 1
                        newPosition = this.seekPositions!![targetIndex]
                    }
                } else {
                    val insertionPoint = -1 - index
                    if (insertionPoint > 0) {
                        targetIndex = insertionPoint - 1
                        newPosition = this.seekPositions!![targetIndex]
                    }
                }
                updateThumbs(targetIndex, direction)
            } else {
                // Without seek positions it moves by seekFraction of duration, clamped to [0,
                // duration]: from 5,000 ms back by 36,000 ms gives 0.
                val j = (duration.toFloat() * seekFraction).toLong()
                val longValue = currentPosition + (if (!direction) -j else j)
                if (longValue > this.duration) {
                    newPosition = duration
                } else if (longValue < 0) {
                    newPosition = 0
                } else {
                    newPosition = longValue
                }
            }
            val i = newPosition.toDouble() / duration.toDouble()
            progressBar.progress = (i * (Int.MAX_VALUE)).toInt()
            seekClient!!.onSeekPositionChanged(newPosition)
        }

        /**
         * Shows a window of thumbnails centered on positionIndex, with slot = index -
         * positionIndex + half. The strip must have an odd child count, otherwise a
         * RuntimeException is thrown. When the center moves, bitmaps of indices in both the old
         * and new windows are copied to their new slots instead of being requested again. Example:
         * with 5 slots (half 2), moving from 2 to 3 carries index 4 from slot 4 to slot 3.
         */
        fun updateThumbs(positionIndex: Int, direction: Boolean) {
            if (thumbIndex == positionIndex) {
                return
            }
            val max = thumbsBar.childCount
            if (max < 0 || max.and(1) == 0) {
                throw RuntimeException()
            }
            val max2 = max / 2
            // max3..max4 is the new window clipped to valid indices. For 10 positions, 5 slots and
            // positionIndex 3, that is 1..5.
            val max3 = Math.max(positionIndex - max2, 0)
            val max4 = Math.min(positionIndex + max2, seekPositionCount - 1)
            val max5: Int
            val max6: Int
            if (thumbIndex < 0) {
                max5 = max3
                max6 = max4
            } else {
                val isForward = positionIndex > thumbIndex
                val max7 = Math.max(thumbIndex - max2, 0)
                val min2 = Math.min(thumbIndex + max2, seekPositionCount - 1)
                // Moving forward, indices up to the old window's end are copied in ascending
                // order. The source slot always lies to the right of the target, so no bitmap is
                // overwritten before it is read.
                if (isForward) {
                    max5 = Math.max(min2 + 1, max3)
                    var j = max3
                    while (j < max5) {
                        thumbsBar.setThumbBitmap(j - positionIndex + max2, thumbsBar.getThumbBitmap(j - thumbIndex + max2))
                        j++
                    }
                    max6 = max4
                } else {
                    // Moving backward, indices are copied from the high end down for the same
                    // reason.
                    max6 = Math.min(max7 - 1, max4)
                    val j = max6 + 1
                    if (j <= max4) {
                        var k = max4
                        while (true) {
                            thumbsBar.setThumbBitmap(k - positionIndex + max2, thumbsBar.getThumbBitmap(k - thumbIndex + max2))
                            if (k == j) {
                                break
                            }
                            k--
                        }
                    }
                    max5 = max3
                }
            }
            thumbIndex = positionIndex
            if (max5 <= max6) {
                // No thumbnail source exists, so requesting thumbnails fails.
                throw NullPointerException()
            }
            // Clears the slots left of index 0: at positionIndex 1 with half 2, max3 is 0, so slot
            // 0 is emptied.
            val i1 = max2 - positionIndex + max3
            var j = 0
            while (j < i1) {
                thumbsBar.setThumbBitmap(j, null)
                j++
            }
            // Clears the slots past the last index: with 10 positions and positionIndex 9, slots 3
            // and 4 are emptied.
            var i2 = max2 + max4 - thumbIndex + 1
            while (i2 < max) {
                thumbsBar.setThumbBitmap(i2, null)
                i2++
            }
        }

        /**
         * Does nothing unless the row is selected. Otherwise it reports the remembered child and
         * item, or nulls when nothing has been selected yet.
         */
        fun refreshBoundData() {
            if (!isSelected) {
                return
            }
            if (boundPresenterData == null) {
                if (onItemViewSelectedListener != null) {
                    onItemViewSelectedListener!!.onItemSelected(null, null, this, row)
                }
            } else {
                if (onItemViewSelectedListener != null) {
                    onItemViewSelectedListener!!.onItemSelected(boundPresenterData, boundItem, this, row)
                }
            }
        }
    }

    /**
     * Gives the row's key listener the keys the transport row view leaves unhandled; a null event
     * is passed with key code -1.
     */
    class UnhandledKeyForwarder(private val holder: ViewHolder) : PlaybackTransportRowView.OnUnhandledKeyListener {

        override fun onUnhandledKey(event: KeyEvent?): Boolean {
            return if (holder.onKeyListener != null) {
                holder.onKeyListener!!.onKey(
                    holder.view,
                    event?.keyCode ?: -1,
                    event
                )
            } else false
        }
    }

    companion object {

        /**
         * Uses the theme's playbackProgressPrimaryColor when the attribute resolves, and the
         * no-theme color resource otherwise.
         */
        private fun resolvePrimaryColor(context: Context): Int {
            val tv = TypedValue()
            return if (context.theme.resolveAttribute(R.attr.playbackProgressPrimaryColor, tv, true)) {
                context.resources.getColor(tv.resourceId)
            } else {
                context.resources.getColor(R.color.lb_playback_progress_color_no_theme)
            }
        }

        /**
         * Same lookup as above for the secondary (buffered) color.
         */
        private fun resolveSecondaryColor(context: Context): Int {
            val tv = TypedValue()
            return if (context.theme.resolveAttribute(R.attr.playbackProgressSecondaryColor, tv, true)) {
                context.resources.getColor(tv.resourceId)
            } else {
                context.resources.getColor(R.color.lb_playback_progress_secondary_color_no_theme)
            }
        }

        /**
         * Clears out before writing, and a negative time prints "--", which is why the
         * Long.MIN_VALUE start values show as "--". 3,725,000 ms gives "1:02:05" and 65,000 ms
         * gives "1:05". Hours appear only when non-zero, and only then are minutes zero-padded.
         */
        fun formatTime(ms: Long, out: StringBuilder) {
            out.setLength(0)
            if (ms < 0) {
                out.append("--")
                return
            }
            val second = ms / 1000
            val minute = second / 60
            val hour = minute / 60
            val secondLeft = second % 60
            val minuteLeft = minute % 60

            if (hour > 0) {
                out.append(hour)
                out.append(':')
                if (minuteLeft < 10) {
                    out.append('0')
                }
            }
            out.append(minuteLeft)
            out.append(':')
            if (secondLeft < 10) {
                out.append('0')
            }
            out.append(secondLeft)
        }
    }
}
