/*
 * Plays a movie file or a trailer. The launchers pack that choice into intent extras, and onCreate
 * keeps the screen on and passes every extra unchanged to the movie PlaybackFragment in the
 * content area. Leaving needs a double back press, tracked by the time of the last unconfirmed
 * press.
 */
package uz.allplay.apptv.section.movie

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import app.fragments.PlayerBaseActivity
import app.movie.details.PlaybackFragment as MoviePlaybackFragment
import app.state.RowPagination
import uz.allplay.apptv.R
import uz.allplay.base.api.model.File
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Trailer

class PlaybackActivity : PlayerBaseActivity() {

    companion object Launcher {

        /** The companion itself, for callers that name it "launcher". */

        val launcher: Launcher get() = this
        fun start(context: Context?, movie: Movie, file: File?, startFrom: Int,
                  files: ArrayList<File>?, page: RowPagination?) {
            if (context == null) return
            val intent = Intent(context, PlaybackActivity::class.java)
            intent.putExtra("movie", movie)
            intent.putExtra("file", file)
            intent.putExtra("files", files)
            intent.putExtra("page", page)
            // startTrailer sets only "movie" and "trailer", so file, files, page and start_from
            // are absent on that path.
            intent.putExtra("start_from", startFrom)
            context.startActivity(intent)
        }
        fun startTrailer(context: Context?, movie: Movie, trailer: Trailer) {
            if (context == null) return
            val intent = Intent(context, PlaybackActivity::class.java)
            intent.putExtra("movie", movie)
            intent.putExtra("trailer", trailer)
            context.startActivity(intent)
        }
    }

    private var lastBackPressTime: Long = 0

    // A second back press within two seconds leaves playback
    override fun onBackPressed() {
        // Example: a press at 10,000 ms records the time and shows the toast. Another press at
        // 11,500 ms passes, since 12,000 > 11,500, and exits. A press at 12,500 ms only shows the
        // toast again and restarts the window. Starting from 0, the first press always shows the
        // toast.
        if (lastBackPressTime + 2*1000 > System.currentTimeMillis()) {
            super.onBackPressed()
        } else {
            Toast.makeText(this, R.string.click_back_again, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, MoviePlaybackFragment.newInstance(intent.extras!!))
            .commit()
    }

}
