/*
 * Leanback presenter that shows a Package as a fixed 350 by 250 dp card with its service's
 * localized title, description and small image. Binding cancels any pending Glide load on the
 * poster before filling the card. Unbinding blanks the text and image so a recycled card starts
 * empty.
 */
package presenters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.widget.Presenter
import app.binding.PackageCardBinding
import com.bumptech.glide.Glide
import uz.allplay.base.api.model.Package

class PackageCardPresenter : Presenter() {
    private lateinit var binding: PackageCardBinding

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {

        binding = PackageCardBinding.inflate(LayoutInflater.from(parent.context))

        val cardWidth = app.util.UiUtils.dpToPx(parent.context, 350f)
        val cardHeight = app.util.UiUtils.dpToPx(parent.context, 250f)

        binding.root.layoutParams = FrameLayout.LayoutParams(
            cardWidth,
            cardHeight
        )

        return ViewHolder(binding.root)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // A holder whose view is not a FrameLayout is skipped without binding.
        val view = viewHolder.view as? FrameLayout ?: return

        binding = PackageCardBinding.bind(view)
        // Cancelling the earlier request stops a late image from a previous package from landing
        // on this card.
        Glide.with(view.context).clear(binding.poster)

        val pack = item as Package

        // With no service, or with a null urlSmall, the fields keep the empty values set by
        // onUnbindViewHolder.
        if (pack.service != null) {
            binding.title.text = pack.service?.localizedName ?: ""
            binding.description.text = pack.service?.localizedDescription ?: ""

            val imageUrl = pack.service?.mobileImage?.urlSmall
            if (imageUrl != null) {

                Glide.with(view.context)
                    .load(imageUrl)
                    .into(binding.poster)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val view = viewHolder.view as FrameLayout
        binding = PackageCardBinding.bind(view)
        binding.title.text = ""
        binding.poster.setImageDrawable(null)
        binding.description.text = ""
    }
}
