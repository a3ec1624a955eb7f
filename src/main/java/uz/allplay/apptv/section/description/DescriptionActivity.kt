/*
 * Shows a full-screen text panel whose title and body come from optional Intent extras. The body
 * is either a comment's message and author or the movie's description, shown on an optional
 * background color. Missing extras leave the fields blank or keep the layout's background. A close
 * button finishes the activity, and its click subscription lives in the base activity's
 * disposables.
 */
package uz.allplay.apptv.section.description

import android.os.Build
import android.os.Bundle
import app.binding.ActivityDescriptionBinding
import app.fragments.BaseScreenSaverActivity
import uz.allplay.base.api.model.Comment
import uz.allplay.base.api.model.Movie
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.disposables.Disposable

class DescriptionActivity : BaseScreenSaverActivity() {

    private lateinit var binding: ActivityDescriptionBinding


    /**
     * Receives the Unit emitted by clicks(), which is ignored.
     */
    private fun onCloseClicked(it: Unit) {
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        binding =
            ActivityDescriptionBinding.inflate(layoutInflater)
                .also {
                    setContentView(it.root)
                }

        val intent = intent
        val movie = Build.VERSION.SDK_INT.let {
            if (it >= 33) intent.getSerializableExtra("movie", Movie::class.java)
            else intent.getSerializableExtra("movie") as? Movie
        }

        val comment = Build.VERSION.SDK_INT.let {
            if (it >= 33) intent.getSerializableExtra("comment", Comment::class.java)
            else intent.getSerializableExtra("comment") as? Comment
        }

        binding.title.text = movie?.title

        // A comment takes precedence over the movie text. Message M from user U renders as M, a
        // blank line, then U. A null user or name prints the word null.
        if (comment != null) {
            binding.description.text =
                String.format("%s\n\n%s", comment.message, comment.user?.name)
        } else
            binding.description.text = movie?.localizedDescription ?: movie?.description

        // The color is read as a boxed Integer through javaObjectType so the typed lookup matches
        // a serialized Int. A null color leaves the background unchanged.
        val color = Build.VERSION.SDK_INT.let {
            if (it >= 33) intent.getSerializableExtra("bg_color_int", Int::class.javaObjectType)
            else intent.getSerializableExtra("bg_color_int") as? Int
        }

        color?.let {
            binding.container.setBackgroundColor(it)
        }

        (Disposable::addTo)(
            binding.closeBtn.clicks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onCloseClicked),
            disposables
        )
    }
}
