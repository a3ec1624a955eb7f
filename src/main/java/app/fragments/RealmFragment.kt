package app.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import io.realm.Realm
import io.reactivex.disposables.CompositeDisposable

abstract class RealmFragment : Fragment() {
	private var realm: Realm? = null
	val disposables = CompositeDisposable()
	/** The same disposables, under the name some subclasses use. */
	val compositeDisposable get() = disposables

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Opened in onCreate and closed in onDestroy, so getRealm() stays available while the view
		// is recreated.
		realm = Realm.getDefaultInstance()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		disposables.clear()
	}

	override fun onDestroy() {
		super.onDestroy()
		realm?.close()
		realm = null
	}

	/**
	 * Null before onCreate and after onDestroy.
	 */
	fun getRealm(): Realm? {
		return realm
	}

}
