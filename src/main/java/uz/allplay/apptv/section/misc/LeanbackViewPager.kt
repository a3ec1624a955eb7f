package uz.allplay.apptv.section.misc

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager for D-pad screens: its own left/right paging by key is off unless key events are
 * enabled, so focus can move between the views inside a page.
 */
class LeanbackViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var keyEventsEnabled = false

    fun setKeyEventsEnabled(enabled: Boolean) {
        keyEventsEnabled = enabled
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean =
        if (keyEventsEnabled) super.executeKeyEvent(event) else false
}
