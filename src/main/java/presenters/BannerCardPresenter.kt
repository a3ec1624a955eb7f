/*
 * Leanback presenter that draws wide featured banners for Movie items, each with a title, a
 * background image loaded with Glide and a vendor badge chosen by category id. Each callback
 * rebinds the shared binding field to the view it receives before using that field.
 */
package presenters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.widget.Presenter
import app.util.UiUtils
import com.bumptech.glide.Glide
import app.binding.FeaturedItemBinding
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Movie

class BannerCardPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        binding = FeaturedItemBinding.inflate(LayoutInflater.from(parent.context))
        val screenWidth = parent.context.resources.displayMetrics.widthPixels
        // The banner is the screen width minus 150dp wide and 200dp tall, with UiUtils.dpToPx
        // converting both to pixels; on a 1920px screen where 150dp comes to 225px, the banner is
        // 1695px wide.
        val midWidth = screenWidth - UiUtils.dpToPx(parent.context, 150f)
        binding.root.layoutParams = FrameLayout.LayoutParams(midWidth, UiUtils.dpToPx(parent.context, 200f))
        return ViewHolder(binding.root)
    }

    /**
     * Refers only to the view handled most recently, so it carries no state from one call to the
     * next.
     */
    private lateinit var binding: FeaturedItemBinding

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Views of any other type, and items that are not Movie, are left unchanged.
        if (viewHolder.view !is FrameLayout) return
        binding = FeaturedItemBinding.bind(viewHolder.view)
        if (item is Movie) {
            // With language "ru" the title is shown; otherwise titleOrig is shown, falling back to
            // title when titleOrig is null or empty, and to an empty string when title is null
            // too.
            binding.title.text = if (AppContainer.instance.language == "ru") item.title ?: "" else if(item.titleOrig.isNullOrEmpty()) item.title ?: "" else item.titleOrig

            // Clearing when there is no URL keeps a recycled view from showing the previous
            // movie's picture.
            if (item.publishedBg?.url != null) Glide.with(viewHolder.view.context).load(item.publishedBg?.url).into(binding.image)
            else Glide.with(viewHolder.view.context).clear(binding.image)

            // The badge width defaults to 36dp, category 10 sets it to 48dp and category 13 to
            // 64dp, and unlisted categories hide the badge.
            var width = UiUtils.dpToPx(binding.vendor.context, 36f)
            when (item.categoryId) {
                3 -> {
                    binding.vendor.setImageResource(R.drawable.zor_64x64)
                    binding.vendor.visibility = View.VISIBLE
                }
                6 -> {
                    binding.vendor.setImageResource(R.drawable.amediateka_64x64)
                    binding.vendor.visibility = View.VISIBLE
                }
                8 -> {
                    binding.vendor.setImageResource(R.drawable.megogo_64x64)
                    binding.vendor.visibility = View.VISIBLE
                }
                10 -> {
                    binding.vendor.setImageResource(R.drawable.moretv_64x64)
                    width = UiUtils.dpToPx(binding.vendor.context, 48f)
                    binding.vendor.visibility = View.VISIBLE
                }
                12 -> {
                    binding.vendor.setImageResource(R.drawable.start_64x64)
                    binding.vendor.visibility = View.VISIBLE
                }
                13 -> {
                    binding.vendor.setImageResource(R.drawable.premier)
                    width = UiUtils.dpToPx(binding.vendor.context, 64f)
                    binding.vendor.visibility = View.VISIBLE
                }
                else -> binding.vendor.visibility = View.GONE
            }
            // This also runs for a hidden badge, so its width is always reset to the computed
            // value.
            binding.vendor.let {
                val lp = it.layoutParams as FrameLayout.LayoutParams
                lp.width = width
                it.layoutParams = lp
            }
        }
    }

    /**
     * The vendor badge keeps its last image and visibility until the next Movie is bound.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        binding = FeaturedItemBinding.bind(viewHolder.view as FrameLayout)
        binding.title.text = ""
        binding.image.setImageDrawable(null)
    }
}
