/*
 * Leanback guided action that carries an optional lambda, set through its Builder;
 * GuidedStepFragment invokes it when the action or a sub-action is clicked.
 */
package app.fragments

import android.content.Context
import androidx.leanback.widget.GuidedAction

class CallbackGuidedAction : GuidedAction() {

    var callback: ((CallbackGuidedAction) -> Unit)? = null

    class Builder(context: Context) : GuidedAction.BuilderBase<Builder>(context) {

        private var callback: ((CallbackGuidedAction) -> Unit)? = null

        fun setCallback(callback: (CallbackGuidedAction) -> Unit) = apply {
            this.callback = callback
        }

        fun build(): CallbackGuidedAction {
            val action = CallbackGuidedAction()
            // Copies the builder's settings first; callback stays null if setCallback was never
            // called, and clicks then do nothing.
            applyValues(action)
            action.callback = callback
            return action
        }
    }
}
