package app.fragments

import androidx.fragment.app.DialogFragment
import io.reactivex.disposables.CompositeDisposable

/**
 * Each instance keeps one CompositeDisposable for its subscriptions.
 */
abstract class DisposableFragment : DialogFragment() {
	val disposables = CompositeDisposable()
	/** The same disposables, under the name some subclasses use. */
	val compositeDisposable get() = disposables

	override fun onDestroyView() {
		super.onDestroyView()
		disposables.clear()
	}

	protected fun isUnavailable() = !isAdded || isDetached || isRemoving
}
