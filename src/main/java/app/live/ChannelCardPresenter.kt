/*
 * Binds channel and programme items into Leanback image cards for browse rows. onCreateViewHolder
 * builds one focusable card per slot, onBindViewHolder fills it according to the item's runtime
 * type, and onUnbindViewHolder clears its images when the slot is recycled. Channels get a square
 * white logo tile, a title, a quality badge and a free badge; programmes get a 16:9 image area and
 * a title. Images load asynchronously with Glide into the card's main image view, over a white
 * placeholder that is set first. The nested card view swaps its background colours whenever its
 * selected state changes.
 */
package app.live

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import app.util.UiUtils
import com.bumptech.glide.Glide
import uz.allplay.apptv.R
import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.model.EpgProgramm

class ChannelCardPresenter : Presenter() {

    /**
     * Dispatches on the item's runtime type; an item that is neither a Channel nor an EpgProgramm
     * leaves the card untouched.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, o: Any) {
        if (o is Channel) {

            // Badge views are looked up by id inside the card and may be absent, so every later
            // use of them is null-safe.
            val badge = viewHolder.view.findViewById<LinearLayout>(R.id.card_flags)
            val isFree = viewHolder.view.findViewById<TextView>(R.id.is_free_badge)
            val isNew = viewHolder.view.findViewById<TextView>(R.id.is_new_badge)
            val quality = viewHolder.view.findViewById<TextView>(R.id.quality_badge)
            val is3d = viewHolder.view.findViewById<TextView>(R.id.is_3d_badge)
            val vendor = viewHolder.view.findViewById<ImageView>(R.id.vendor)
            viewHolder.view.let { v ->
                (v as ImageCardView?)?.apply {
                    // A white drawable goes in first so a reused card doesn't keep the previous
                    // item's image while Glide loads; with no icon URL the tile stays white.
                    setMainImage(ContextCompat.getDrawable(context, R.color.white), false)
                    setMainImageDimensions(UiUtils.dpToPx(context, 150f), UiUtils.dpToPx(context, 150f))
                    mainImageView.setBackgroundColor(Color.WHITE)
                    mainImageView.setPadding(25, 25, 25, 25)
                    mainImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE

                    o.icon?.url_250x250?.let { icon ->
                        Glide.with(context)
                            .load(icon).centerCrop().into(mainImageView)
                    }
                    setTitleText(o.name)
                    // Every flag is reset on each bind because the card may be reused from another
                    // item; only the quality and free badges can be turned back on below.
                    isFree?.visibility = View.GONE
                    is3d?.visibility = View.GONE
                    isNew?.visibility = View.GONE
                    vendor?.visibility = View.GONE
                    badge?.visibility = View.VISIBLE

                    // Only the exact strings "hd", "4k" and "fullhd" show a coloured quality
                    // badge; any other value, including null, hides it.
                    when (o.inputQuality) {
                        "hd" -> {
                            quality?.setText(R.string.badge_hd)
                            quality?.setBackgroundColor(
                                ContextCompat.getColor(
                                    viewHolder.view.context,
                                    R.color.badge_hd
                                )
                            )
                            quality?.visibility = View.VISIBLE
                        }

                        "4k" -> {
                            quality?.setText(R.string.badge_4k)
                            quality?.setBackgroundColor(
                                ContextCompat.getColor(
                                    viewHolder.view.context,
                                    R.color.badge_4k
                                )
                            )
                            quality?.visibility = View.VISIBLE
                        }

                        "fullhd" -> {
                            quality?.setText(R.string.badge_fullhd)
                            quality?.setBackgroundColor(
                                ContextCompat.getColor(
                                    viewHolder.view.context,
                                    R.color.badge_fullhd
                                )
                            )
                            quality?.visibility = View.VISIBLE
                        }

                        else -> {
                            quality?.visibility = View.GONE
                        }
                    }
                    isFree?.visibility =
                        if (o.isFree) View.VISIBLE else View.GONE
                }
            }
        }
        if (o is EpgProgramm) {
            viewHolder.view.let { v ->
                (v as ImageCardView?)?.apply {
                    setTitleText(o.name)
                    setMainImage(
                        ContextCompat.getDrawable(context, R.color.white),
                        false
                    )
                    val width = UiUtils.dpToPx(context, 160f)
                    // The height uses integer division: for a width of 320 px, 320 / 16 = 20 and
                    // 20 * 9 = 180 px.
                    setMainImageDimensions(width, width / 16 * 9)
                    mainImageView.setBackgroundColor(Color.WHITE)

                    // Programme images are cached on disk in every form and are also kept in
                    // memory; with no image URL the white placeholder remains.
                    o.image?.let { image ->
                        Glide.with(context)
                            .load(image).apply(com.bumptech.glide.request.RequestOptions
                                .diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                                .skipMemoryCache(false)
                            ).into(mainImageView)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val context = parent.context
        val cardView = ImageCardView(context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }
        return Presenter.ViewHolder(cardView)
    }

    /**
     * Drops the badge and main drawables so a recycled card holds no images from its previous
     * item.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        cardView.setBadgeImage(null)
        cardView.setMainImage(null, false)
    }

    /**
     * Card that recolours both its body and its info area on selection; it starts in the
     * unselected colour.
     */
    class ImageCardView(context: Context) : androidx.leanback.widget.ImageCardView(context) {
        private var defaultBackgroundColor: Int =
            ContextCompat.getColor(context, R.color.default_background)
        private var selectedBackgroundColor =
            ContextCompat.getColor(context, R.color.selected_background)

        init {
            updateBackgroundColor(this, false)
        }

        /**
         * Updates the background color when it should be changed. This function changes
         * the background of both the info field and the content field to the specified color. By
         * default updateBackgroundColor uses the selected & unselected colors specified in the
         * color resource file.
         *
         * @param view the card view that should be updated.
         * @param selected true if the view is selected, false otherwise.
         */
        private fun updateBackgroundColor(view: ImageCardView, selected: Boolean) {
            val color = if (selected) selectedBackgroundColor else defaultBackgroundColor
            view.setBackgroundColor(color)
            view.setInfoAreaBackgroundColor(color)
        }

        /**
         * Colours are applied before the base class handles the selection change.
         */
        override fun setSelected(selected: Boolean) {
            updateBackgroundColor(this, selected)
            super.setSelected(selected)
        }
    }
}
