package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.ProgressBarManager
import androidx.leanback.app.o_2
import io.realm.Realm
import s8.a_2

open class RealmBrowseFragment : o_2() {

    var realm: Realm? = null
        private set

    val disposables = a_2()

    val progressBarManager = ProgressBarManager()

    override fun Q0(savedInstanceState: Bundle?) {
        super.Q0(savedInstanceState)
        // One Realm per fragment, closed and set to null in V0, so realm reads null afterwards.
        realm = Realm.getDefaultInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast assumes the superclass root is a ViewGroup; the progress bar attaches to it.
        val root = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        progressBarManager.apply {
            setRootView(root)
            a()
            // Zero delay shows the spinner immediately when requested.
            setInitialDelay(0)
        }

        return root
    }

    override fun V0() {
        super.V0()
        disposables.d()
        realm?.close()
        realm = null
    }
}
