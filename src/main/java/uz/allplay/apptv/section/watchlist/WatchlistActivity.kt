/*
 * Shows the movies of one watchlist in a full-window fragment. The companion start method passes
 * the chosen watchlist in the intent.
 */
package uz.allplay.apptv.section.watchlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.fragments.BaseScreenSaverActivity
import uz.allplay.base.api.model.Watchlist
import watchlist.WatchlistMoviesFragment

class WatchlistActivity: BaseScreenSaverActivity() {

    companion object {
        /**
         * Unlike the other start helpers, this one takes a non-null context.
         */
        fun start(context: Context, watchlist: Watchlist) {
            val intent = Intent(context, WatchlistActivity::class.java)
            // Stored under the key "watchlist"; for putExtra to accept it, Watchlist must be
            // Parcelable or Serializable.
            intent.putExtra("watchlist", watchlist)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, WatchlistMoviesFragment.create())
            .commit()
    }
}
