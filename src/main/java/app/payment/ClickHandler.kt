/*
 * A package-wide, reassignable callback that the payment menu attaches to actions of
 * payment-system type "click".
 */
package app.payment

import app.fragments.CallbackGuidedAction

internal var ClickHandler : Function1<CallbackGuidedAction, Unit> = object : Function1<CallbackGuidedAction, Unit> {
    override fun invoke(it: CallbackGuidedAction): Unit {
    }
}
