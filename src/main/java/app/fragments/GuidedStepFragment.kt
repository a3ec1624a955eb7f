/*
 * Guided-step base fragment that routes clicks on CallbackGuidedAction items, top-level or
 * sub-action, to their stored callback and applies R.style.GuidedStepTheme. Other GuidedAction
 * types get only the default leanback handling.
 */
package app.fragments

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidedAction
import java.lang.ref.WeakReference
import io.reactivex.disposables.CompositeDisposable
import uz.allplay.apptv.R

open class GuidedStepFragment : GuidedStepSupportFragment() {

    val holder = SpinnerFragment(WeakReference(this))
    val disposables = CompositeDisposable()

    val isBackAllowed: Boolean
        get() = !isAdded || isDetached || isRemoving

    companion object GuidedStepHelper {

        fun addGuidedStep(
            activity: BaseScreenSaverActivity,
            fragment: GuidedStepSupportFragment,
            contentViewId: Int
        ) {
            GuidedStepSupportFragment.addAsRoot(activity, fragment, contentViewId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() rather than dispose() leaves the container usable for later additions.
        disposables.clear()
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        // Default handling runs before the callback here, the reverse of the sub-action path.
        super.onGuidedActionClicked(action)

        if (action is CallbackGuidedAction) {
            action.callback?.invoke(action)
        }
    }

    override fun onProvideTheme(): Int {
        return R.style.GuidedStepTheme
    }

    override fun onSubGuidedActionClicked(action: GuidedAction): Boolean {
        if (action is CallbackGuidedAction) {
            action.callback?.invoke(action)
        }

        // The callback runs before super, whose result decides whether the sub-action list
        // collapses.
        return super.onSubGuidedActionClicked(action)
    }
}
