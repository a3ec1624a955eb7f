/*
 * Shows the collections fragment full screen and keeps the backdrop in step with it.
 * UpdateBackground events from the EventBus are debounced, moved to the main thread and passed to
 * a BackgroundLoader. The subscription is added to the base activity's disposables.
 */
package uz.allplay.apptv.section.collections

import android.content.Context
import android.content.Intent
import android.os.Bundle
import background.BackgroundLoader
import collections.CollectionsFragment
import app.fragments.BaseScreenSaverActivity
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.UpdateBackground
import java.util.concurrent.TimeUnit
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class CollectionsActivity : BaseScreenSaverActivity() {

    private lateinit var backgroundHelper: BackgroundLoader

    /**
     * Runs only for the last event of a burst. With the 500 ms debounce, events 200 ms apart load
     * only the final URL, once 500 ms pass with no newer event.
     */
    private fun updateBackground(update: UpdateBackground) {
        backgroundHelper.loadBackground(update.url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        supportFragmentManager
            .beginTransaction()
            .replace(android.R.id.content, CollectionsFragment())
            .commit()

        // Must be assigned before the subscription below, because updateBackground dereferences
        // this lateinit field.
        backgroundHelper = BackgroundLoader(this)

        (Disposable::addTo)(
            EventBus.observe(UpdateBackground::class.java)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::updateBackground),
            disposables
        )
    }

    companion object CollectionsLauncher {

        fun start(context: Context) {
            val starter =
                Intent(context, CollectionsActivity::class.java)

            context.startActivity(starter)
        }
    }
}
