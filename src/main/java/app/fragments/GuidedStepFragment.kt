package app.fragments

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidedAction
import java.lang.ref.WeakReference
import s8.a_2
import uz.allplay.apptv.R

open class GuidedStepFragment : GuidedStepSupportFragment() {

    val holder = SpinnerFragment(WeakReference(this))
    val disposables = a_2()

    val isBackAllowed: Boolean
        get() = !w0() || x0() || E0()

    companion object GuidedStepHelper {

        fun addGuidedStep(
            activity: BaseScreenSaverActivity,
            fragment: GuidedStepSupportFragment,
            contentViewId: Int
        ) {
            // Adds the fragment as the root guided step into the view with contentViewId.
            GuidedStepSupportFragment.addAsRoot(activity, fragment, contentViewId)
        }
    }

    override fun V0() {
        super.V0()
        disposables.d()
    }

    /**
     * The callback runs after the superclass handling here.
     */
    override fun l3(action: GuidedAction) {
        super.l3(action)

        if (action is CallbackGuidedAction) {
            action.callback?.invoke(action)
        }
    }

    override fun q3(): Int {
        return R.style.GuidedStepTheme
    }

    /**
     * Here the callback runs before the superclass handling, and the superclass result is returned
     * unchanged.
     */
    override fun v3(action: GuidedAction): Boolean {
        if (action is CallbackGuidedAction) {
            action.callback?.invoke(action)
        }

        return super.v3(action)
    }
}
