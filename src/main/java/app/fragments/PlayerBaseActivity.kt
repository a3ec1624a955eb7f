/*
 * Base activity for playback screens whose five-minute screen-saver timer runs only while playback
 * is stopped. setPlaying is the entry point: it logs the state, cancels any pending timer and, if
 * stopped with the screen saver enabled, posts a new one; key presses while stopped restart that
 * wait. onCreate seeds screenSaverEnabled from the "screensaver" preference and then follows
 * ScreensaverState events. onResume marks playback as playing and posts nothing, so after resuming
 * the timer starts only on the next setPlaying(false).
 */
package app.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import app.util.Logger
import app.util.LocaleManager
import java.lang.ref.WeakReference
import io.reactivex.disposables.CompositeDisposable as a_2
import uz.allplay.apptv.ScreenSaverActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.ScreensaverState
import io.reactivex.rxkotlin.addTo
import io.reactivex.disposables.Disposable

abstract class PlayerBaseActivity : FragmentActivity() {

    private val holder = SpinnerFragment(WeakReference(this))
    private val disposables = a_2()

    private var isPlaying = true
    // Posted with a five-minute delay only while playback is stopped.
    private val screenSaverRunnable = Runnable { showScreenSaverIfIdle() }
    private val handler = Handler(Looper.getMainLooper())
    private var screenSaverEnabled = true

    private fun onScreenSaverSettingChanged(state: ScreensaverState) {
        screenSaverEnabled = state.isEnabled
    }

    fun setPlaying(playing: Boolean) {
        isPlaying = playing
        Logger.log("player.onIsPlaying: $isPlaying")
        handler.removeCallbacks(screenSaverRunnable)
        if (!isPlaying && screenSaverEnabled) {
            handler.postDelayed(screenSaverRunnable, 300_000)
        }
    }

    private fun showScreenSaverIfIdle() {
        // Flags are read when the timer fires, so a setting disabled since posting suppresses the
        // start.
        if (!ScreenSaverActivity.isActive() && !isPlaying && screenSaverEnabled) {
            ScreenSaverActivity.start(this)
        }
    }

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
    }

    override fun onDestroy() {
        // Cancelled before teardown so the runnable cannot start the screen saver from a destroyed
        // activity.
        handler.removeCallbacks(screenSaverRunnable)
        super.onDestroy()
        disposables.dispose()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While playing, key presses leave the timer alone; e.g. stopped at 0 s, a key at 60 s
        // moves the start to 360 s.
        if (!isPlaying && screenSaverEnabled) {
            Logger.log("player.onKeyDown: $isPlaying")
            handler.removeCallbacks(screenSaverRunnable)
            handler.postDelayed(screenSaverRunnable, 300_000)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        // Stops the timer in the background; onResume does not repost it.
        handler.removeCallbacks(screenSaverRunnable)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        isPlaying = true
    }
}
