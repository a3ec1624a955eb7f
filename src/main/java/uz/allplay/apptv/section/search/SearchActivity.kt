/*
 * Shows the movie browse screen by placing its fragment over the whole window of an activity built
 * on the screen-saver base activity; callers open it through the companion start method.
 */
package uz.allplay.apptv.section.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.fragments.BaseScreenSaverActivity
import browse.MoviesBrowseFragment

class SearchActivity: BaseScreenSaverActivity() {

    companion object {
        fun start(context: Context?) {
            // A null context is ignored without error, so callers can pass a possibly-null context
            // without checking it first.
            if (context == null) {
                return
            }

            context.startActivity(Intent(context, SearchActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replacing into android.R.id.content fills the window, so no layout file is needed.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, MoviesBrowseFragment.create())
            .commit()
    }
}
