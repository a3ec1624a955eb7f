/*
 * Rows fragment base that owns one Realm instance for its lifetime and a ProgressBarManager
 * attached to its view. The Realm is opened in onCreate and closed in onDestroy, so realm is
 * non-null only between those calls.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.ProgressBarManager
import androidx.leanback.app.RowsSupportFragment as o_2
import io.realm.Realm
import io.reactivex.disposables.CompositeDisposable as a_2

open class RealmBrowseFragment : o_2() {

    var realm: Realm? = null
        private set

    val disposables = a_2()

    val progressBarManager = ProgressBarManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast throws if super's view is not a ViewGroup; an initial delay of 0 lets the
        // progress bar appear as soon as it is shown.
        val root = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        progressBarManager.apply {
            setRootView(root)
            enableProgressBar()
            setInitialDelay(0)
        }

        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
        realm?.close()
        realm = null
    }
}
