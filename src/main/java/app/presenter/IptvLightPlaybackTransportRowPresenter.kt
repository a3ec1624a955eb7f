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
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.PlaybackSeekDataProvider
import androidx.leanback.widget.PlaybackSeekUi
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter

import java.util.Arrays

import kotlin.math.roundToInt

import uz.allplay.apptv.R
import uz.allplay.apptv.playback.PlaybackTransportRowView
import uz.allplay.apptv.playback.SeekBar
import uz.allplay.apptv.playback.ThumbsBar

/**
 * Row presenter for a light playback transport row: a progress bar seeked by touch or keys, a
 * primary and a secondary control bar, an optional description dock and an image.
 */
open class IptvLightPlaybackTransportRowPresenter : PlaybackRowPresenter() {

    private var secondaryProgressColor = 0
    private var progressColor = 0
    var transportListener: Presenter? = null
    private var useDefaultProgressColor = false
    private var useDefaultSecondaryColor = false
    val seekFraction = 0.01f

    private val primaryControlsAdapter: ControlBarAdapter
    private val secondaryControlsAdapter: ControlBarAdapter
    val rowClickListener: OnActionClickedListener? = null

    private class PresenterBindCallback : ControlBarAdapter.ControlBarCallback {

        override fun onBind(
            presenterViewHolder: Presenter.ViewHolder?,
            item: Any?,
            boundItem: ControlBarAdapter.BoundItem?
        ) {
            val boundData = boundItem as BoundData
            val vh = boundData.viewHolder!!

            // Rebinds only when the presenter data or the item changed.
            if (vh.boundPresenterData !== presenterViewHolder || vh.boundItem !== item) {
                vh.boundPresenterData = presenterViewHolder
                vh.boundItem = item
                vh.refreshBoundData()
            }
        }

    }

    private val itemSelectedListener = object : ControlBarAdapter.ControlBarListener {
        override fun onItemSelected(
            presenterViewHolder: Presenter.ViewHolder?,
            item: Any?,
            boundItem: ControlBarAdapter.BoundItem?
        ) {
            val boundData = boundItem as BoundData
            val vh = boundData.viewHolder!!
            vh.d()?.a(presenterViewHolder, item, vh, vh.g())
            if (item is androidx.leanback.widget.Action) {
                rowClickListener?.a(item)
            }
        }
    }

    init {
        E(null)
        H(false)
        primaryControlsAdapter = ControlBarAdapter(R.layout._lb_control_bar)
        primaryControlsAdapter.selectable = false
        secondaryControlsAdapter = ControlBarAdapter(R.layout._lb_control_bar)
        secondaryControlsAdapter.selectable = false

        // One callback keeps no state, so both adapters share it.
        val callback = PresenterBindCallback()
        primaryControlsAdapter.bindCallback = callback
        secondaryControlsAdapter.bindCallback = callback

        primaryControlsAdapter.listener = itemSelectedListener
        secondaryControlsAdapter.listener = itemSelectedListener
    }

    private fun bindPlaybackControls(vh: ViewHolder) {
        vh.controlsEntry = primaryControlsAdapter.createViewHolder(vh.controlsDock2) as ControlBarAdapter.ControlBarViewHolder
        vh.progressBar.setProgressColor(if (useDefaultProgressColor) progressColor else resolvePrimaryColor(vh.controlsDock2.context))
        vh.progressBar.setSecondaryProgressColor(if (useDefaultSecondaryColor) secondaryProgressColor else resolveSecondaryColor(vh.controlsDock2.context))
        vh.controlsDock2.addView(vh.controlsEntry!!.a)
        vh.secondaryControlsEntry = secondaryControlsAdapter.createViewHolder(vh.secondaryControlsDock) as ControlBarAdapter.ControlBarViewHolder
        vh.secondaryControlsDock.addView(vh.secondaryControlsEntry!!.a)
        (vh.a.findViewById<View>(R.id.transport_row) as PlaybackTransportRowView)
            .setOnUnhandledKeyListener(UnhandledKeyForwarder(vh))
    }

    override fun A(vh: RowPresenter.ViewHolder, z: Boolean) {
        super.A(vh, z)
        if (z) {
            (vh as ViewHolder).refreshBoundData()
        }
    }

    override fun C(rowViewHolder: RowPresenter.ViewHolder) {
        val vh = rowViewHolder as ViewHolder
        val row = vh.g() as PlaybackControlsRow
        if (vh.presenterData != null) {
            // presenterData exists only when a listener was present at creation.
            transportListener!!.f(vh.presenterData)
        }
        primaryControlsAdapter.unbind(vh.controlsEntry!!)
        secondaryControlsAdapter.unbind(vh.secondaryControlsEntry!!)
        // Undoes row.q(vh.timeListener) from w so that the row stops writing times into a recycled
        // holder.
        row.q(null)
        super.C(rowViewHolder)
    }

    override fun L(viewHolder: RowPresenter.ViewHolder) {
        val vh = viewHolder as ViewHolder
        // Moves focus to the bar only when the row already holds focus.
        if (vh.a.hasFocus()) {
            vh.progressBar.requestFocus()
        }
    }

    protected fun handleRowClick(holder: ViewHolder?) {
        if (holder == null) {
            return
        }
        if (holder.timeListenerHolder == null) {
            // Created once per holder and reused on later clicks.
            holder.timeListenerHolder = PlaybackControlsRow.d_2(holder.a.context)
        }
        if (holder.d() != null) {
            holder.d()!!.a(holder, holder.timeListenerHolder, holder, holder.g())
        }
        rowClickListener?.a(holder.timeListenerHolder)
    }

    override fun k(parent: ViewGroup): RowPresenter.ViewHolder {
        val rootView = LayoutInflater.from(parent.context).run {
            inflate(R.layout._lb_light_playback_transport_controls_row_v2, parent, false)
        }
        // The holder captures transportListener now, so setting it later does not affect existing
        // holders.
        val vh = ViewHolder(rootView, transportListener)
        bindPlaybackControls(vh)
        return vh
    }

    override fun w(viewHolder: RowPresenter.ViewHolder, item: Any) {
        super.w(viewHolder, item)
        val vh = viewHolder as ViewHolder
        val row = vh.g() as PlaybackControlsRow
        if (row.i() == null) {
            vh.controlsDock.visibility = View.GONE
        } else {
            vh.controlsDock.visibility = View.VISIBLE
            if (vh.presenterData != null) {
                transportListener!!.c(vh.presenterData, row.i())
            }
        }
        if (row.h() == null) {
            vh.imageView.visibility = View.GONE
        } else {
            vh.imageView.visibility = View.VISIBLE
        }
        // Set even when null so that a recycled holder drops its old image.
        vh.imageView.setImageDrawable(row.h())
        vh.controlsBoundData.adapter = row.j()
        vh.controlsBoundData.presenter = vh.getControlsData(true)
        vh.controlsBoundData.viewHolder = vh
        primaryControlsAdapter.bind(vh.controlsEntry!!, vh.controlsBoundData)
        vh.primaryBoundData.adapter = row.k()
        vh.primaryBoundData.presenter = vh.getControlsData(false)
        vh.primaryBoundData.viewHolder = vh
        secondaryControlsAdapter.bind(vh.secondaryControlsEntry!!, vh.primaryBoundData)
        // Duration is set first so that the current and buffered fractions use the new value. The
        // listener is registered last.
        vh.setDuration(row.g())
        vh.setCurrentPosition(row.f())
        vh.setBufferedPosition(row.e())
        row.q(vh.timeListener)
    }


    override fun x(viewHolder: RowPresenter.ViewHolder) {
        super.x(viewHolder)
        transportListener?.g((viewHolder as ViewHolder).presenterData)
    }

    override fun y(viewHolder: RowPresenter.ViewHolder) {
        super.y(viewHolder)
        transportListener?.h((viewHolder as ViewHolder).presenterData)
    }

    class BoundData : ControlBarAdapter.BoundItem() {
        var viewHolder: ViewHolder? = null
    }

    @SuppressLint("ClickableViewAccessibility")
    inner class ViewHolder(
        rootView: View,
        controlsPresenter: Presenter?
    ) : PlaybackRowPresenter.a_2(rootView), PlaybackSeekUi {

        private var bufferedPosition: Long = 0
        /**
         * Long.MIN_VALUE differs from any real value, so the first setDuration and
         * setCurrentPosition always write their text.
         */
        private var duration: Long = Long.MIN_VALUE
        private var currentPosition: Long = Long.MIN_VALUE
        private val timeBuilder = StringBuilder()
        var controlsEntry: ControlBarAdapter.ControlBarViewHolder? = null
        var secondaryControlsEntry: ControlBarAdapter.ControlBarViewHolder? = null
        var timeListenerHolder: PlaybackControlsRow.d_2? = null
        var boundPresenterData: Presenter.ViewHolder? = null
        var boundItem: Any? = null
        val controlsBoundData = BoundData()
        val primaryBoundData = BoundData()
        private var thumbIndex = -1
        private var seekClient: PlaybackSeekUi.Client? = null
        private var seeking = false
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

        val timeListener = object : PlaybackControlsRow.c_2() {

            override fun c(row: PlaybackControlsRow, j: Long) {
                setDuration(j)
            }

            override fun a(row: PlaybackControlsRow, j: Long) {
                setBufferedPosition(j)
            }

            override fun b(row: PlaybackControlsRow, j: Long) {
                setCurrentPosition(j)
            }
        }

        private val seekDataProvider = object : PlaybackSeekDataProvider.a_2() {
        }

        init {
            imageView = rootView.findViewById(R.id.image)
            controlsDock = rootView.findViewById(R.id.description_dock)
            currentTimeView = rootView.findViewById<View>(R.id.current_time) as TextView
            totalTimeView = rootView.findViewById<View>(R.id.total_time) as TextView
            progressBar = rootView.findViewById(R.id.playback_progress)
            progressBar.setOnClickListener { handleRowClick(this@ViewHolder) }
            progressBar.setOnTouchListener { _, motionEvent ->
                when (motionEvent.action) {
                    // 0 and 1 are MotionEvent ACTION_DOWN and ACTION_UP.
                    0 -> {
                        startSeek()
                        seeking = true
                    }
                    1 -> finishTouchSeek(motionEvent)
                }
                true
            }
            progressBar.setOnKeyListener { _, i, keyEvent ->
                when (i) {
                    // D-pad up and down are consumed only while seeking, so focus stays on the bar
                    // during a seek.
                    19, 20 -> seeking
                    // Enter and D-pad centre end a seek on release and pass through when no seek
                    // is running.
                    66, 23 -> {
                        if (!seeking) return@setOnKeyListener false
                        if (keyEvent.action == KeyEvent.ACTION_UP) {
                            stopSeek(false)
                        }
                        true
                    }
                    // Minus, media rewind and D-pad left step backward on each key down and end
                    // the seek on release.
                    69, 4075, 89, 21 -> {
                        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                            showControlsIfHidden()
                        } else {
                            stopSeek(false)
                        }
                        true
                    }
                    // Plus, media fast forward and D-pad right step forward on each key down and
                    // end the seek on release.
                    81, 4073, 90, 22 -> {
                        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                            hideControlsIfShown()
                        } else {
                            stopSeek(false)
                        }
                        true
                    }
                    // Back and Escape end a seek on release. The flag passed to c is true unless
                    // the bar holds accessibility focus.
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
            progressBar.accessibilitySeekListener = object : SeekBar.AccessibilitySeekListener {

                override fun onSeekForward(): Boolean = showControlsIfHidden()

                override fun onSeekBackward(): Boolean = hideControlsIfShown()
            }
            // Every progress value below is a fraction of the duration times Int.MAX_VALUE, so
            // this max gives the finest step the bar can show.
            progressBar.max = Int.MAX_VALUE
            controlsDock2 = rootView.findViewById(R.id.controls_dock)
            secondaryControlsDock = rootView.findViewById(R.id.secondary_controls_dock)
            presenterData = controlsPresenter?.e(controlsDock)
            if (presenterData != null) {
                controlsDock.addView(presenterData.a)
            }
            thumbsBar = rootView.findViewById(R.id.thumbs_row)
        }

        private fun finishTouchSeek(motionEvent: MotionEvent) {
            val x = motionEvent.x.roundToInt()
            motionEvent.y.roundToInt()
            val width = progressBar.width
            // x is clamped to 0..width. With a width of 1000, x of 250 and duration of 600000, the
            // seek target is about 150000.
            var fraction = (x.toFloat() / width).let {
                if (x < 0) 0f else if (x > width) 1f else it
            } * progressBar.max
            val duration = fraction.toLong() * this.duration / progressBar.max
            seekClient!!.d(duration)
            stopSeek(false)
            seeking = false
            // Called after seeking is cleared so that the bar moves to the touched position.
            setCurrentPosition(duration)
        }

        fun getControlsData(secondary: Boolean): Presenter? {
            // secondary = true reads j(), the adapter that w binds through primaryControlsAdapter.
            val adapter = if (secondary) (g() as PlaybackControlsRow).j() else (g() as PlaybackControlsRow).k()
            return if (adapter == null) {
                null
            } else if (adapter.d() is ControlButtonPresenterSelector) {
                (adapter.d() as ControlButtonPresenterSelector).c()
            } else {
                // The presenter is chosen for the first item, or for null when the adapter is
                // empty.
                adapter.c(if (adapter.p() > 0) adapter.a(0) else null)
            }
        }

        fun showControlsIfHidden(): Boolean {
            if (!startSeek()) {
                return false
            }
            seekByStep(false)
            return true
        }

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

        fun setBufferedPosition(j: Long) {
            bufferedPosition = j
            // Computed in Double so that Long positions neither overflow nor truncate before
            // scaling.
            progressBar.secondaryProgress = ((j.toDouble() / duration.toDouble()) * Int.MAX_VALUE).toInt()
        }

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

        fun setDuration(j: Long) {
            if (duration != j) {
                duration = j
                showTotalTime(j)
            }
        }

        /**
         * Does nothing if a seek is already running. A seek starts only with a client whose b() is
         * true and a positive duration, so the divisions by duration are never by zero.
         */
        fun startSeek(): Boolean {
            if (seeking) {
                return true
            }
            if (seekClient != null && seekClient!!.b() && duration > 0) {
                seeking = true
                seekClient!!.e()
                seekClient!!.a()
                seekPositions = null
                seekPositionCount = 0
                // Primary controls collapse while seeking. The secondary controls and dock stay
                // INVISIBLE, which keeps their space.
                controlsEntry!!.a.visibility = View.GONE
                secondaryControlsEntry!!.a.visibility = View.INVISIBLE
                presenterData!!.a.visibility = View.INVISIBLE
                thumbsBar.visibility = View.VISIBLE
                return true
            }
            return false
        }

        /**
         * Does nothing when no seek is running. Otherwise it clears the thumbs and seek positions
         * and restores the controls hidden by startSeek.
         */
        fun stopSeek(donePlaying: Boolean) {
            if (!seeking) {
                return
            }
            seeking = false
            seekClient!!.c(donePlaying)
            thumbIndex = -1
            thumbsBar.clearThumbs()
            seekPositions = null
            seekPositionCount = 0
            controlsEntry!!.a.visibility = View.VISIBLE
            secondaryControlsEntry!!.a.visibility = View.VISIBLE
            presenterData!!.a.visibility = View.VISIBLE
            thumbsBar.visibility = View.INVISIBLE
        }

        override fun b(client: PlaybackSeekUi.Client) {
            this.seekClient = client
        }

        /**
         * The true direction steps forward. With sorted seekPositions, for example [10000, 20000,
         * 30000], forward from 20000 goes to 30000 and from 30000 goes to duration. Backward from
         * 25000 goes to 20000 and from 5000 goes to 0.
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
                // Without seek positions the step is 1% of duration, clamped to 0..duration. With
                // a duration of 600000 the step is 6000, and stepping backward from 3000 gives 0.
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
            // The bar is set here directly because setCurrentPosition leaves it alone while
            // seeking. currentPosition is not changed, so repeated steps start from the same base
            // until the next setCurrentPosition.
            val i = newPosition.toDouble() / duration.toDouble()
            progressBar.progress = (i * (Int.MAX_VALUE)).toInt()
            seekClient!!.d(newPosition)
        }

        /**
         * The thumbs bar needs an odd child count: a centre slot plus max2 slots on each side.
         * With 5 children, max2 is 2 and index 1 shows indices 0..3 in slots 1..4, and slot 0 is
         * cleared.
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
                // Going forward each thumb moves to a lower slot, so copying in ascending order
                // reads every source before it is overwritten. The backward branch copies in
                // descending order for the same reason.
                if (isForward) {
                    max5 = Math.max(min2 + 1, max3)
                    var j = max3
                    while (j < max5) {
                        thumbsBar.setThumb(j - positionIndex + max2, thumbsBar.getThumb(j - thumbIndex + max2))
                        j++
                    }
                    max6 = max4
                } else {
                    max6 = Math.min(max7 - 1, max4)
                    val j = max6 + 1
                    if (j <= max4) {
                        var k = max4
                        while (true) {
                            thumbsBar.setThumb(k - positionIndex + max2, thumbsBar.getThumb(k - thumbIndex + max2))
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
            // Clears the slots whose indices fall before 0 or after the last seek position.
            val i1 = max2 - positionIndex + max3
            var j = 0
            while (j < i1) {
                thumbsBar.setThumb(j, null)
                j++
            }
            var i2 = max2 + max4 - thumbIndex + 1
            while (i2 < max) {
                thumbsBar.setThumb(i2, null)
                i2++
            }
        }

        fun refreshBoundData() {
            if (!j()) {
                return
            }
            if (boundPresenterData == null) {
                if (e() != null) {
                    e()!!.a(null, null, this, g())
                }
            } else {
                if (e() != null) {
                    e()!!.a(boundPresenterData, boundItem, this, g())
                }
            }
        }
    }

    class UnhandledKeyForwarder(private val holder: ViewHolder) : PlaybackTransportRowView.OnUnhandledKeyListener {

        override fun onUnhandledKey(event: KeyEvent?): Boolean {
            // A null event is forwarded with key code -1. Without a key listener the key stays
            // unhandled.
            return if (holder.f() != null) {
                holder.f()!!.onKey(
                    holder.a,
                    event?.keyCode ?: -1,
                    event
                )
            } else false
        }
    }

    companion object {

        private fun resolvePrimaryColor(context: Context): Int {
            val tv = TypedValue()
            // Falls back to the no-theme colour when the theme lacks the attribute.
            return if (context.theme.resolveAttribute(R.attr.playbackProgressPrimaryColor, tv, true)) {
                context.resources.getColor(tv.resourceId)
            } else {
                context.resources.getColor(R.color.lb_playback_progress_color_no_theme)
            }
        }

        private fun resolveSecondaryColor(context: Context): Int {
            val tv = TypedValue()
            return if (context.theme.resolveAttribute(R.attr.playbackProgressSecondaryColor, tv, true)) {
                context.resources.getColor(tv.resourceId)
            } else {
                context.resources.getColor(R.color.lb_playback_progress_secondary_color_no_theme)
            }
        }

        /**
         * The shared builder is reset on every call. 3723000 ms gives "1:02:03", 65000 gives
         * "1:05", and negatives give "--". Minutes are zero-padded only when hours are shown.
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
