/*
 * Leanback presenter that shows a Person as a card with a center-cropped poster and a name. The
 * placeholder drawable, read on each onCreateViewHolder, serves both while an image loads and as
 * the image itself when there is no poster URL. Unbinding blanks poster and name.
 */
package presenters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import app.binding.PersonCardBinding
import com.bumptech.glide.Glide
import uz.allplay.apptv.R
import uz.allplay.base.api.model.Person

class PersonCardPresenter : Presenter() {
    private var placeholderDrawable: Drawable? = null
    private lateinit var binding: PersonCardBinding

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        placeholderDrawable = ContextCompat.getDrawable(parent.context, R.drawable.person_placeholder)
        // Passing parent with attachToRoot false gives the layout root params from the parent
        // without adding the view to it.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.person_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val view = viewHolder.view as LinearLayout

        binding = PersonCardBinding.bind(view)

        // Items other than Person leave the card as it was.
        if (item is Person) {
            val imageUrl = item.poster?.url_200x200
            if (imageUrl != null) {
                Glide.with(binding.poster.context)
                    .load(imageUrl)
                    .centerCrop()
                    .placeholder(placeholderDrawable)
                    .into(binding.poster)
            } else {
                // Loading the placeholder through Glide, rather than setting it directly, replaces
                // any pending request on the poster and applies the same center crop.
                Glide.with(binding.poster.context)
                    .load(placeholderDrawable)
                    .centerCrop()
                    .placeholder(placeholderDrawable)
                    .into(binding.poster)
            }

            // localizedName is used when present; name is the fallback only when it is null.
            binding.name.text = item.localizedName ?: item.name
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        binding = PersonCardBinding.bind(viewHolder.view)
        binding.poster.setImageDrawable(null)
        binding.name.text = ""
    }
}
