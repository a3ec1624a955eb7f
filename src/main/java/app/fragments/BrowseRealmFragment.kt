/*
 * Leanback browse base fragment that opens the default Realm in onCreate and closes it in
 * onDestroyView, when it also clears the shared Rx disposables. Each onViewCreated unregisters any
 * earlier fragment-lifecycle callback before registering a new one, so one instance keeps at most
 * one registered; onDestroy unregisters it. That callback nulls the browse frame's focus-search
 * listener whenever any BrowseSupportFragment's view is destroyed.
 */
package app.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.BrowseFrameLayout
import io.realm.Realm
import io.reactivex.disposables.CompositeDisposable
import uz.allplay.apptv.R
import androidx.leanback.app.BrowseSupportFragment as f_2

/** Base fragment for browse, brings realm  */
open class BrowseRealmFragment : f_2() {
    val disposables = CompositeDisposable()
    private var realm: Realm? = null
    private var focusListener: FragmentManager.FragmentLifecycleCallbacks? = null
	/**
	 * True when the fragment is not added, is detached, or is being removed; async results can
	 * check it before touching views or context.
	 */
	val isUnavailable: Boolean
      get() = !isAdded || isDetached || isRemoving


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        realm?.close()
        realm = null
    }

    override fun onDestroy() {
        if (focusListener != null) fragmentManager?.unregisterFragmentLifecycleCallbacks(focusListener!!)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        BrowseFocusCleanupCallback().let {
			// Dropping the previous callback first stops repeated view creation from stacking
			// registrations; the true flag extends it to nested child fragments.
			focusListener?.let { old -> fragmentManager?.unregisterFragmentLifecycleCallbacks(old) }
			focusListener = it
			fragmentManager?.registerFragmentLifecycleCallbacks(it, true)
		}
    }

    class BrowseFocusCleanupCallback internal constructor() : FragmentManager.FragmentLifecycleCallbacks() {
		override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
			// Applies to every BrowseSupportFragment in the manager, not only this one, so each
			// destroyed frame lets go of its focus-search listener.
			if (f is BrowseSupportFragment) (f.view!!.findViewById<View>(R.id.browse_frame) as BrowseFrameLayout)
				.onFocusSearchListener = null
		}
	}
}
