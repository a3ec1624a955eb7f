/*
 * A TextView movement method that handles no input at all. Every key, touch, trackball and generic
 * motion handler returns false, so events are reported as unhandled. Arbitrary selection is
 * refused. initialize only moves the selection to the start of the text. The constructor is
 * private, so the only instance is shared through the companion get method.
 */
package uz.allplay.apptv.util

import android.text.Selection
import android.text.Spannable
import android.text.method.MovementMethod
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.TextView

class NoOpMovementMethod private constructor() : MovementMethod {

    override fun onGenericMotionEvent(widget: TextView, text: Spannable, event: MotionEvent): Boolean {
        return false
    }

    /**
     * Returning false stops the TextView from letting the user place the selection anywhere.
     */
    override fun canSelectArbitrarily(): Boolean {
        return false
    }

    override fun onTouchEvent(widget: TextView, text: Spannable, event: MotionEvent): Boolean {
        return false
    }

    override fun onKeyDown(widget: TextView, text: Spannable, keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onKeyOther(view: TextView, text: Spannable, event: KeyEvent): Boolean {
        return false
    }

    override fun onTrackballEvent(widget: TextView, text: Spannable, event: MotionEvent) = false

    /**
     * Left empty, so gaining focus does not move the selection.
     */
    override fun onTakeFocus(widget: TextView, text: Spannable, direction: Int) {}

    override fun initialize(widget: TextView, text: Spannable) {
        // Collapses the selection to offset 0 whenever a TextView adopts this method, so text
        // begins with the cursor at its start.
        Selection.setSelection(text, 0)
    }

    override fun onKeyUp(widget: TextView, text: Spannable, keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    companion object {
        private var instance: NoOpMovementMethod? = null

        /**
         * Creates the instance on the first call and returns that same object afterwards. The
         * return type is nullable, yet the value is never null after the assignment above.
         */
        fun get(): MovementMethod? {
            if (instance == null) {
                instance = NoOpMovementMethod()
            }
            return instance
        }
    }
}
