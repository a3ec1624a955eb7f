// Stands in for leanback 1.0.0's PlaybackTransportRowView, whose setOnUnhandledKeyListener is
// package-private there: the transport part of app.presenter.IptvLightPlaybackTransportRowPresenter.
package uz.allplay.apptv.playback

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.LinearLayout

/**
 * Vertical row that offers every key event none of its children handled to its
 * [OnUnhandledKeyListener].
 */
class PlaybackTransportRowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface OnUnhandledKeyListener {
        fun onUnhandledKey(event: KeyEvent?): Boolean
    }

    private var onUnhandledKeyListener: OnUnhandledKeyListener? = null

    fun setOnUnhandledKeyListener(listener: OnUnhandledKeyListener?) {
        onUnhandledKeyListener = listener
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (super.dispatchKeyEvent(event)) {
            return true
        }
        return onUnhandledKeyListener?.onUnhandledKey(event) ?: false
    }
}
