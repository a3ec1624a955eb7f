/*
 * Leanback presenter for cards that show a poster beside three lines of text, filled from either a
 * Comment (through its movie) or a Movie. onCreateViewHolder wraps an inflated SideInfoCardBinding
 * in a focusable BaseCardView as its first child, and the bind and unbind callbacks reach that
 * content again through getChildAt(0). The poster size comes from cardWidth and cardHeight in dp,
 * which default to 100 by 144.
 */
package presenters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.Presenter
import app.util.UiUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.binding.SideInfoCardBinding
import uz.allplay.apptv.R
import uz.allplay.base.api.model.Comment
import uz.allplay.base.api.model.Movie

class SideInfoCardPresenter(
    private val cardWidth: Float = 100f,
    private val cardHeight: Float = 144f
) : Presenter() {

    /**
     * Each callback reassigns it to the card it is handling, so it is meaningful only within that
     * call.
     */
    private lateinit var binding: SideInfoCardBinding

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // Rebinding from the holder's card makes the fields point at this card's views.
        binding = SideInfoCardBinding.bind((viewHolder?.view as BaseCardView).getChildAt(0))
        when(item) {
            is Comment -> {
                val cardView = viewHolder?.view as BaseCardView
                // A comment without a movie returns before any view is set, so the card keeps
                // whatever onUnbindViewHolder last left in it.
                if (item.movie == null) return
                // override makes Glide load the poster at the card's pixel size rather than at the
                // source image size.
                val options: RequestOptions =
                    RequestOptions().override(UiUtils.dpToPx(cardView.context, cardWidth), UiUtils.dpToPx(cardView.context, cardHeight))
                Glide.with(cardView.context)
                    .load(item.movie?.poster?.url_340x450)
                    .apply(options)
                    .centerCrop()
                    .into(binding.mainImage)

                // The movie title, the commenter's name and the comment text fill the three lines.
                binding.primaryText.text = item.movie?.title
                binding.secondaryText.text = item.user?.name
                binding.extraText.text = item.message
            }
            is Movie -> {
                val cardView = viewHolder?.view as BaseCardView
                val options: RequestOptions =
                    RequestOptions().override(UiUtils.dpToPx(cardView.context, cardWidth), UiUtils.dpToPx(cardView.context, cardHeight))
                Glide.with(cardView.context)
                    .load(item.poster?.url_340x450)
                    .apply(options)
                    .centerCrop()
                    .into(binding.mainImage)

                binding.primaryText.text = item.title
                binding.secondaryText.text = item.titleOrig
                // localizedDescription is preferred, and description is used when it is null.
                binding.extraText.text = item.localizedDescription ?: item.description
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val cardView =
            BaseCardView(parent?.context, null, R.style.SideInfoCardStyle)
        cardView.isFocusable = true
        binding = SideInfoCardBinding.inflate(LayoutInflater.from(parent?.context))
        cardView.addView(binding.root)
        // Non-default card height: resize the image and the info panel to match
        if (144f != cardHeight) {
            val lp = binding.mainImage.layoutParams as LinearLayout.LayoutParams
            lp.width = UiUtils.dpToPx(cardView.context, cardWidth)
            lp.height = UiUtils.dpToPx(cardView.context, cardHeight)
            val ilp = binding.info.layoutParams as LinearLayout.LayoutParams
            ilp.width = UiUtils.dpToPx(cardView.context, cardHeight)
            binding.info.layoutParams = ilp
            // Resized cards allow up to ten lines of extra text.
            binding.extraText.maxLines = 10
            binding.mainImage.layoutParams = lp
        }
        return ViewHolder(cardView)
    }

    /**
     * Clears the text and poster so a recycled card shows nothing from its last item.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        binding = SideInfoCardBinding.bind((viewHolder?.view as BaseCardView).getChildAt(0))
        binding.apply {
            primaryText.text = ""
            secondaryText.text = ""
            extraText.text = ""
            mainImage.setImageDrawable(null)
        }
    }
}
