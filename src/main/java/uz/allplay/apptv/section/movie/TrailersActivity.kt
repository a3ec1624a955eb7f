/*
 * Takes the Movie that start placed under "movie" and hosts MovieDetailsFragment2 for it over the
 * content area.
 */
package uz.allplay.apptv.section.movie

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.fragments.BaseScreenSaverActivity
import app.movie.details.MovieDetailsFragment2
import uz.allplay.base.api.model.Movie

class TrailersActivity : BaseScreenSaverActivity() {

    companion object Launcher{
        fun start(context: Context, movie: Movie) {
            val intent = Intent(context, TrailersActivity::class.java)
            intent.putExtra("movie", movie)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 33 and later use the typed overload and older releases use a safe cast. In either
        // case the !! turns a missing movie into an exception during creation.
        val movie = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("movie", Movie::class.java)
        } else {
            intent.getSerializableExtra("movie") as? Movie
        }!!
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, MovieDetailsFragment2.newInstance(movie))
            .commit()
    }
}
