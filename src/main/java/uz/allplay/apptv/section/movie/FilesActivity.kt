/*
 * Receives a Movie through the "movie" extra set by start and shows it in MovieDetailFragment,
 * which fills the content area.
 */
package uz.allplay.apptv.section.movie

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.fragments.BaseScreenSaverActivity
import app.movie.details.MovieDetailFragment
import uz.allplay.base.api.model.Movie

class FilesActivity : BaseScreenSaverActivity() {

    companion object Launcher{
        fun start(context: Context, movie: Movie) {
            val intent = Intent(context, FilesActivity::class.java)
            intent.putExtra("movie", movie)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is required: if it is absent or not a Movie, the !! throws and the activity
        // fails during creation. API 33 and later use the typed lookup.
        val movie = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("movie", Movie::class.java)
        } else {
            intent.getSerializableExtra("movie") as? Movie
        }!!
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, MovieDetailFragment.newInstance(movie))
            .commit()
    }

}
