/*
 * Base activity that starts the screen saver after five idle minutes. onCreate seeds
 * screenSaverEnabled from the "screensaver" preference, then follows ScreensaverState and
 * KeepAlive events from EventBus into two flags. onResume and each onKeyDown cancel the single
 * screenSaverRunnable and repost it if the screen saver is enabled; onPause and onDestroy only
 * cancel it. When it fires, showScreenSaverIfIdle reads the flags as they are at that moment.
 */
package app.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import app.util.LocaleManager
import java.lang.ref.WeakReference
import io.reactivex.disposables.CompositeDisposable as a_2
import uz.allplay.apptv.ScreenSaverActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.KeepAlive
import uz.allplay.apptv.util.ScreensaverState
import io.reactivex.rxkotlin.addTo
import io.reactivex.disposables.Disposable

abstract class BaseScreenSaverActivity : FragmentActivity() {

    private val holder = SpinnerFragment(WeakReference(this))

    /**
     * Holds the two EventBus subscriptions; disposed in onDestroy so events stop reaching a
     * destroyed activity.
     */
    val disposables = a_2()

    private var keepAlive = false

    // Posted with a five-minute delay; reposted on every key press.
    private val screenSaverRunnable = Runnable { showScreenSaverIfIdle() }
    private val handler = Handler(Looper.getMainLooper())
    private var screenSaverEnabled = true

    fun getHolder() = holder

    private fun onScreenSaverSettingChanged(state: ScreensaverState) {
        screenSaverEnabled = state.isEnabled
    }

    private fun onKeepAliveChanged(event: KeepAlive) {
        keepAlive = event.isKeepAlive
    }

    private fun showScreenSaverIfIdle() {
        if (!ScreenSaverActivity.isActive() &&
            !keepAlive &&
            screenSaverEnabled
        ) {
            ScreenSaverActivity.start(this)
        }
    }

    /**
     * A null newBase reaches super as null; otherwise super gets whatever applySavedLanguage
     * returns.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let {
            LocaleManager.instance.applySavedLanguage(it)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screenSaverEnabled = AppContainer.instance.sharedPreferences
            .getBoolean("screensaver", true)

        (Disposable::addTo)(
            EventBus.observe(ScreensaverState::class.java)
                .subscribe(this::onScreenSaverSettingChanged),
            disposables
        )

        (Disposable::addTo)(
            EventBus.observe(KeepAlive::class.java)
                .subscribe(this::onKeepAliveChanged),
            disposables
        )
    }

    override fun onDestroy() {
        // Cancelled before teardown so a pending runnable cannot start the screen saver from a
        // destroyed activity.
        handler.removeCallbacks(screenSaverRunnable)
        super.onDestroy()
        disposables.dispose()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Cancelling first keeps only one timer pending: key presses at 0 s and 120 s make it fire
        // at 420 s. If the screen saver is disabled, the press only cancels.
        handler.removeCallbacks(screenSaverRunnable)
        if (screenSaverEnabled) {
            handler.postDelayed(screenSaverRunnable, 300_000)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        // Nothing starts while the activity is in the background; onResume posts a fresh wait.
        handler.removeCallbacks(screenSaverRunnable)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        handler.removeCallbacks(screenSaverRunnable)
        if (screenSaverEnabled) {
            handler.postDelayed(screenSaverRunnable, 300_000)
        }
    }
}
