package app.fragments

import androidx.fragment.app.d_2
import io.reactivex.disposables.CompositeDisposable

/**
 * Each instance keeps one CompositeDisposable for its subscriptions.
 */
abstract class DisposableFragment : d_2() {
	private val disposables = CompositeDisposable()

	override fun onDestroyView() {
		super.onDestroyView()
		disposables.d()
	}

	fun getDisposables() = disposables
	protected fun isUnavailable() = !w0() || x0() || E0()
}
