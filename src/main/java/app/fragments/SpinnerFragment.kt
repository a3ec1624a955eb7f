/*
 * Loading indicator that adds itself to the host's android.R.id.content container and removes
 * itself again. The host, a Fragment or FragmentActivity, is held through a weak reference and
 * resolved to a fragment manager on every show or hide. If the reference is empty or holds another
 * type, both calls do nothing. Commits allow state loss, so late calls don't throw.
 */
package app.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.util.Logger
import java.lang.ref.WeakReference

class SpinnerFragment(context: WeakReference<Any?> = WeakReference(null)) : Fragment() {
	private val hostRef = context
	/**
	 * Guards showSpinner so repeated calls don't add this instance twice.
	 */
	private var isShowing = false

	private fun findHostManager(): FragmentManager? {
		return when(val host = hostRef.get() ) {
			is Fragment -> host.fragmentManager
			is FragmentActivity -> host.supportFragmentManager
			else -> null
		}
	}

	fun hideSpinner() {
		val manager = findHostManager() ?: return
		// Set without being checked, so a second hide still commits another remove.
		isShowing = false
		manager.beginTransaction().remove(this).commitAllowingStateLoss()
	}

	/** showSpinner and hideSpinner under the names some callers use. */
	fun show() = showSpinner()
	fun showLoading() = showSpinner()
	fun showProgress() = showSpinner()
	fun hide() = hideSpinner()
	fun hideLoading() = hideSpinner()
	fun hideProgress() = hideSpinner()

	fun showSpinner() {
		val manager = findHostManager() ?: return
		if( !isShowing ) {
			isShowing = true
			manager.beginTransaction().add(android.R.id.content, this, "SpinnerFragment").commitAllowingStateLoss()
		}
	}
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = ProgressBar(inflater.context)
		// 100 by 100 pixels, centred, only inside a FrameLayout parent; any other parent falls
		// back to default layout params.
		if( container is FrameLayout ) view.layoutParams = FrameLayout.LayoutParams(100, 100, Gravity.CENTER)
		Logger.d("onCreateView: %s", container)
		return view
	}
}
