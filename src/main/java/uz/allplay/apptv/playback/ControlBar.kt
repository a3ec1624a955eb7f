// Stands in for leanback 1.0.0's ControlBar, which is package-private there: a horizontal row of
// control buttons for app.presenter.ControlBarAdapter.
package uz.allplay.apptv.playback

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * Row of control buttons whose neighbouring centres sit [setChildMarginFromCenter] pixels apart.
 * Focus entering the row goes to the child focused last, else to the middle (or first) child.
 */
class ControlBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface OnChildFocusedListener {
        fun onChildFocused(child: View?, focused: View?)
    }

    private var onChildFocusedListener: OnChildFocusedListener? = null
    private var defaultFocusToMiddle = true
    private var childMarginFromCenter = 0
    private var lastFocusIndex = -1

    fun setDefaultFocusToMiddle(defaultFocusToMiddle: Boolean) {
        this.defaultFocusToMiddle = defaultFocusToMiddle
    }

    fun setOnChildFocusedListener(listener: OnChildFocusedListener?) {
        onChildFocusedListener = listener
    }

    fun setChildMarginFromCenter(margin: Int) {
        if (childMarginFromCenter != margin) {
            childMarginFromCenter = margin
            requestLayout()
        }
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (childCount > 0) {
            val index = when {
                lastFocusIndex in 0 until childCount -> lastFocusIndex
                defaultFocusToMiddle -> childCount / 2
                else -> 0
            }
            if (getChildAt(index).requestFocus(direction, previouslyFocusedRect)) {
                return true
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        lastFocusIndex = indexOfChild(child)
        onChildFocusedListener?.onChildFocused(child, focused)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (childMarginFromCenter <= 0) {
            return
        }
        // The gap before child i is the centre distance minus half of each neighbour's width.
        var changed = false
        for (i in 1 until childCount) {
            val lp = getChildAt(i).layoutParams as LayoutParams
            val gap = maxOf(0, childMarginFromCenter -
                    (getChildAt(i - 1).measuredWidth + getChildAt(i).measuredWidth) / 2)
            if (lp.leftMargin != gap) {
                lp.leftMargin = gap
                changed = true
            }
        }
        if (changed) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
