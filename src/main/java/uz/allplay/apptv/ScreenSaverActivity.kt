/*
 * Runs a screensaver slideshow of featured movies. onCreate requests featured movies for the saved
 * profile. showCurrentImage crossfades to the current movie's published background and schedules
 * slideRunnable 30 s later; the runnable advances the position and calls showCurrentImage again,
 * so the loop runs until onDestroy removes the callback. A failed request shows the launch image
 * instead. Any key closes the screen, and enter-type keys first open the details of the movie on
 * show.
 */
package uz.allplay.apptv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity as e_2
import app.util.UiUtils
import app.binding.ScreenSaverBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import background.BackgroundLoader
import api.client.MetaResponse
import io.reactivex.disposables.CompositeDisposable as a_2
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Movie
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class ScreenSaverActivity : e_2() {

    companion object {

        /**
         * Shared by all instances: true from onCreate until onStop or onDestroy, and read through
         * isActive.
         */
        private var isRunning = false

        fun isActive(): Boolean = isRunning

        fun start(context: Context) {
            val intent = Intent(context, ScreenSaverActivity::class.java)
            context.startActivity(intent)
        }
    }

    private var currentPosition: Int = 0
    private var files: ArrayList<Movie> = ArrayList()
    private val disposables = a_2()
    private lateinit var binding: ScreenSaverBinding
    private val handler = Handler(Looper.getMainLooper())
    private val slideRunnable = Runnable {
        // Wraps to the start: with 3 movies the position goes 0, 1, 2, 0.
        currentPosition = if (currentPosition < files.size - 1) currentPosition + 1 else 0
        showCurrentImage()
    }

    private fun showLaunchImage() {
        if (!isFinishing && !isDestroyed) {
            try {
                Glide.with(this).load(R.drawable.launch)
                        .into(binding.background)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    private fun showCurrentImage() {
        // The delayed runnable can fire after the activity started finishing; then no image is
        // loaded and no further slide is scheduled, which ends the loop.
        if (!isFinishing && !isDestroyed) {
            try {
                Glide.with(this).load(files[currentPosition].publishedBg?.url)
                        .transition(DrawableTransitionOptions.withCrossFade(2000))
                        .into(binding.background)

            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            // The same image is also passed to a BackgroundLoader, created anew for each slide.
            files[currentPosition].publishedBg?.url?.let { BackgroundLoader(this).loadBackground(it) }
            handler.postDelayed(slideRunnable, 30_000)
        }
    }

    private fun onMoviesLoaded(movies: MetaResponse<ArrayList<Movie>, *>) {
        val data = movies.data ?: return
        files = data
        // With no movies no slide is shown or scheduled, which also keeps files[currentPosition]
        // from being read on an empty list.
        if (files.isEmpty()) return
        showCurrentImage()
    }

    private fun onLoadError(e: Throwable) {
        showLaunchImage()
        e.printStackTrace()
    }


    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isRunning = true
        window.addFlags(0x00000080)
        binding = ScreenSaverBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.logo.setImageDrawable(UiUtils.getDrawableCompat(this, R.drawable.ic_logo))

        val container = AppContainer
        // -1 means no saved profile, which is sent as a null profileId.
        val profileId = container.sharedPreferences.getInt("profile_id", -1).takeIf { it != -1 }
        container.apiService
                        .getFeatured(profileId = profileId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { onMoviesLoaded(it) },
                                { onLoadError(it) }
                        ).addTo(disposables)
    }

    override fun onDestroy() {
        isRunning = false
        // Removing the pending slide stops the loop, so no image is loaded after destruction.
        handler.removeCallbacks(slideRunnable)
        super.onDestroy()
        disposables.dispose()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Enter, D-pad center and numpad enter open the current movie's details, but only once
        // movies have loaded; every key, these included, then closes the screensaver.
        if (listOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_ENTER).contains(keyCode) && files.isNotEmpty()) {
            DetailsActivity.launcher.startWithMovie(this, files[currentPosition])
        }
        finish()
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Once the activity is no longer visible it is finished, with isRunning cleared first.
     */
    override fun onStop() {
        isRunning = false
        super.onStop()
        finish()
    }
}
