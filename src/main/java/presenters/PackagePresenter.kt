/*
 * Renders UMSPackage items as fixed-size cards in a Leanback row. onCreateViewHolder inflates a
 * PackageCardBinding layout, onBindViewHolder fills the title, description and poster from the
 * package's service, and onUnbindViewHolder blanks them so a recycled card shows nothing stale.
 * Each bind and unbind first re-attaches the shared binding field to that holder's own view.
 */
package presenters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.widget.Presenter
import app.binding.PackageCardBinding
import app.util.UiUtils
import com.bumptech.glide.Glide
import uz.allplay.base.api.model.UMSPackage

class PackagePresenter : Presenter() {
    private lateinit var binding: PackageCardBinding

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        binding = PackageCardBinding.inflate(LayoutInflater.from(parent.context))

        // The card is fixed at 350 by 250 dp, converted to pixels for the parent's context.
        binding.root.layoutParams = FrameLayout.LayoutParams(
            UiUtils.dpToPx(parent.context, 350f),
            UiUtils.dpToPx(parent.context, 250f)
        )
        return Presenter.ViewHolder(binding.root)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        val view = viewHolder.view
        // Views that are not a FrameLayout are left untouched.
        if (view !is FrameLayout) return

        binding = PackageCardBinding.bind(view)

        val umsPackage = item as UMSPackage

        // A package without a service leaves the card's text and image as they were, which is
        // empty after an unbind.
        if (umsPackage.service != null) {
            binding.title.text = umsPackage.service?.localizedName ?: ""
            binding.description.text = umsPackage.service?.localizedDescription ?: ""

            val url = umsPackage.service?.mobileImage?.urlSmall
            if (url != null) {
                Glide.with(view.context)
                    .load(url)
                    .into(binding.poster)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        val view = viewHolder.view as FrameLayout

        binding = PackageCardBinding.bind(view)

        binding.title.text = ""
        binding.poster.setImageDrawable(null)
        binding.description.text = ""

    }
}
