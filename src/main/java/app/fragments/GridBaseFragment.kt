/*
 * Base for VerticalGridSupportFragment screens that holds shared Rx disposables and keeps one
 * fragment-lifecycle callback on the fragment manager. onViewCreated swaps out any earlier
 * callback before registering a fresh one for the whole child tree, and onDestroy clears the
 * disposables and unregisters it. The callback detaches the focus-search listener from the grid
 * frame of any such grid fragment whose view is destroyed.
 */
package app.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.VerticalGridSupportFragment as q_2
import androidx.leanback.widget.BrowseFrameLayout
import io.reactivex.disposables.CompositeDisposable
import uz.allplay.apptv.R

/** Base fragment for grids  */
abstract class GridBaseFragment : q_2() {
    val disposables = CompositeDisposable()
    private var focusListener: FragmentManager.FragmentLifecycleCallbacks? = null

    override fun onDestroy() {
        // Disposables are cleared only here, so subscriptions outlive a destroyed view until the
        // fragment itself is destroyed.
        disposables.clear()
        focusListener?.let { fragmentManager?.unregisterFragmentLifecycleCallbacks(it) }
        super.onDestroy()
    }

	protected fun isUnavailable() = !isAdded || isDetached || isRemoving

    class GridFocusCleanupCallback internal constructor() : FragmentManager.FragmentLifecycleCallbacks() {
		override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
			if (f is q_2) {
				// requireView throws if the fragment has no view at this point.
				val gridFrame = f.requireView().findViewById<View>(R.id.grid_frame) as BrowseFrameLayout
				gridFrame.onFocusSearchListener = null
			}
		}
	}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		focusListener?.let { fragmentManager?.unregisterFragmentLifecycleCallbacks(it) }
		focusListener = GridFocusCleanupCallback()
		focusListener?.let { fragmentManager?.registerFragmentLifecycleCallbacks(it, true) }
	}
}
