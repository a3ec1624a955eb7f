/*
 * Shows a Trailer as a round poster with a title beneath it, inflating the trailer_item layout and
 * reaching its views through NamedPosterBinding. The poster comes from the movie's 100x100 poster,
 * then from the trailer's own image, and otherwise from a bundled background drawable, each
 * cropped to a circle by Glide. Unbind clears the poster and the name so a recycled view starts
 * blank.
 */
package presenters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Trailer
import app.binding.NamedPosterBinding

class TrailerPresenter : Presenter() {

    private lateinit var binding: NamedPosterBinding

    override fun onCreateViewHolder(group: ViewGroup?): Presenter.ViewHolder {
        // The inflated view is not attached to the group; the Leanback row that owns the holder
        // adds it.
        return Presenter.ViewHolder(
            LayoutInflater.from(group?.context).inflate(
                R.layout.trailer_item, group, false
            )
        )
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // The holder's view must be the LinearLayout root of trailer_item; a null holder or a
        // different root type fails this cast.
        val view = viewHolder?.view as LinearLayout
        binding = NamedPosterBinding.bind(view)

        // Items that are not a Trailer leave the view as it was.
        when (item) {
            is Trailer -> {
                val poster = item.movie?.poster?.url_100x100
                val image = item.image
                if (poster != null) {
                    Glide.with(view.context)
                        .load(poster)
                        .circleCrop().into(binding.poster)
                } else if (image != null) {
                    Glide.with(view.context)
                        .load(image)
                        .circleCrop().into(binding.poster)
                } else {
                    Glide.with(view.context)
                        .load(R.drawable.background)
                        .circleCrop().into(binding.poster)
                }
                // The original title is preferred outside the Russian locale when it is present
                binding.name.text = if (item.movie != null) {
                    // For example, with language "en" and an empty titleOrig the plain title is
                    // shown, with "ru" the title is shown, and a Trailer without a movie gets an
                    // empty name.
                    if (AppContainer.Instance.language != "ru") {
                        if (item.movie?.titleOrig?.isNotEmpty() == true) {
                            item.movie?.titleOrig
                        } else {
                            item.movie?.title
                        }
                    } else {
                        item.movie?.title
                    }
                } else {
                    ""
                }
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        val view = viewHolder?.view as LinearLayout
        binding = NamedPosterBinding.bind(view)

        binding.poster.setImageDrawable(null)
        binding.name.text = ""

    }
}
