/*
 * Opens a movie details screen from either a full Movie or just its id, both passed as intent
 * extras, and hands them to MovieDetailsFragment, which fills the whole content area. The
 * launchers differ in what they put in the intent: an id, a movie, or a movie plus a watchlist,
 * with a shared-element transition from the given view under the name "hero".
 */
package uz.allplay.apptv.section.movie

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import app.fragments.BaseScreenSaverActivity
import app.movie.details.MovieDetailsFragment
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Watchlist

class DetailsActivity : BaseScreenSaverActivity() {

    companion object Launcher {

        /** The companion itself, for callers that name it "launcher". */

        val launcher: Launcher get() = this
        fun startWithMovieId(activity: Activity, movieId: Int) {
            val intent = Intent(activity, DetailsActivity::class.java)
            intent.putExtra("movie_id", movieId)
            activity.startActivity(intent)
        }
        fun startWithMovie(activity: Activity, movie: Movie) {
            val intent = Intent(activity, DetailsActivity::class.java)
            intent.putExtra("movie", movie)
            activity.startActivity(intent)
        }
        fun startWithSharedView(activity: Activity, movie: Movie, view: View) {
            val intent = Intent(activity, DetailsActivity::class.java)
            intent.putExtra("movie", movie)
            val options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(activity, view, "hero")
            activity.startActivity(intent, options.toBundle())
        }

        fun startWithWatchlist(activity: Activity, movie: Movie, view: View, watchlist: Watchlist) {
            val intent = Intent(activity, DetailsActivity::class.java)
            intent.putExtra("movie", movie)
            intent.putExtra("watchlist", watchlist)
            val options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(activity, view, "hero")
            activity.startActivity(intent, options.toBundle())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The typed getSerializableExtra overload exists from API 33. Older versions use the
        // untyped call with a safe cast, so a missing or wrong-typed extra gives null rather than
        // throwing.
        val movie: Movie? = if (Build.VERSION.SDK_INT >= 33) {
            (intent.getSerializableExtra("movie", Movie::class.java) as Movie?)
        } else {
            (intent.getSerializableExtra("movie") as? Movie)
        }
        // Launches that pass a Movie leave "movie_id" unset, so movieId is 0. An id launch leaves
        // movie null. Example: startWithMovieId(a, 42) gives movie = null and movieId = 42.
        val movieId = intent.getIntExtra("movie_id", 0)
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, MovieDetailsFragment.newInstance(movie, movieId))
            .commit()
    }

}
