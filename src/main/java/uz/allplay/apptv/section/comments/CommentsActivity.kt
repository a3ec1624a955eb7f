/*
 * Opens the comments screen for one movie: start puts the Movie into the Intent. onCreate reads it
 * back and shows CommentsFragment.newInstance(movie) as the whole content view.
 */
package uz.allplay.apptv.section.comments

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.comments.CommentsFragment
import app.fragments.BaseScreenSaverActivity
import uz.allplay.base.api.model.Movie

class CommentsActivity : BaseScreenSaverActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val intent = intent
        // API 33 and above use a typed lookup, and older releases use a cast. The !! makes a
        // missing or mistyped movie extra crash onCreate.
        val movie = Build.VERSION.SDK_INT.let {
            if (it >= 33) intent.getSerializableExtra("movie", Movie::class.java)
            else intent.getSerializableExtra("movie") as? Movie
        }!!

        supportFragmentManager
            .beginTransaction()
            .replace(android.R.id.content, CommentsFragment.newInstance(movie))
            .commit()
    }

    companion object CommentsLauncher {

        fun start(activity: Activity, movie: Movie) {
            val starter =
                Intent(activity, CommentsActivity::class.java)
                    .apply {
                        putExtra("movie", movie)
                    }

            activity.startActivity(starter)
        }
    }

}
