/*
 * Binds Channel items to leanback image cards: onCreateViewHolder builds a focusable
 * ChannelCardView, onBindViewHolder fills in the logo, title and badges, and onUnbindViewHolder
 * drops the images when the card leaves. Card views are recycled, so every bind sets each badge's
 * visibility before deciding it, and a card never keeps the badges of the channel it showed
 * before. ChannelCardView keeps its own two colours and repaints its card and info area whenever
 * selection changes. An optional long-click callback receives the bound channel.
 */
package epg

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView as o0_2
import androidx.leanback.widget.Presenter
import app.util.UiUtils
import com.bumptech.glide.Glide
import uz.allplay.apptv.R
import uz.allplay.base.api.model.Channel
import androidx.leanback.widget.Presenter as q1_2

/**
 * Presenter for a channel card.
 */
class ChannelCardPresenter(
    private var longClickListener: ((Channel) -> Unit)? = null
) : q1_2() {

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val context = parent.context
        val cardView = ChannelCardView(context)

        // Both focus flags are set so D-pad and touch-mode navigation can move focus onto the
        // card.
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true

        return Presenter.ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Items of any other type are skipped, which leaves the recycled view exactly as it was.
        if (item !is Channel) return

        val cardView = viewHolder.view as ChannelCardView? ?: return

        // The listener is replaced on every bind so it captures the current channel. Returning
        // true consumes the long press even when no callback was supplied, so no normal click
        // follows it.
        cardView.setOnLongClickListener {
            longClickListener?.invoke(item)
            true
        }

        // A white placeholder fills the image area first, so a recycled card does not show the
        // previous logo while Glide loads, or at all when the channel has no 250x250 URL.
        cardView.setMainImage(
            ContextCompat.getDrawable(cardView.context, R.color.white),
            false
        )
        cardView.setMainImageDimensions(
            UiUtils.dpToPx(cardView.context, 150f),
            UiUtils.dpToPx(cardView.context, 150f)
        )
        cardView.mainImageView.setBackgroundColor(Color.WHITE)
        // The padding is in raw pixels, not dp, and keeps the image inset from the white card
        // edge.
        cardView.mainImageView.setPadding(25, 25, 25, 25)
        cardView.mainImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE

        val cardFlags: LinearLayout = cardView.findViewById(R.id.card_flags)
        val isFreeBadge: TextView = cardView.findViewById(R.id.is_free_badge)
        val isNewBadge: TextView = cardView.findViewById(R.id.is_new_badge)
        val is4dBadge: TextView = cardView.findViewById(R.id.quality_badge)
        val is3dBadge: TextView = cardView.findViewById(R.id.is_3d_badge)
        val vendor: ImageView = cardView.findViewById(R.id.vendor)
        val watchedBadge: TextView = cardView.findViewById(R.id.watched_badge)

        val channel: Channel = item

        // Only the 250x250 icon URL is loaded. A null icon or a null URL leaves the white
        // placeholder in place.
        channel.icon?.let {
            val iconUrl = it.url_250x250
            if (iconUrl != null) {
                Glide.with(cardView.context)
                    .load(iconUrl)
                    .centerCrop()
                    .into(cardView.mainImageView)
            }
        }

        cardView.setTitleText(channel.name)
        isFreeBadge.visibility = View.GONE
        is3dBadge.visibility = View.GONE
        isNewBadge.visibility = View.GONE
        vendor.visibility = View.GONE

        cardFlags.visibility = View.VISIBLE
        // One shared badge view shows the quality. For example, "fullhd" sets the fullhd text and
        // colour, while null or any unlisted value such as "sd" hides the badge.
        when (channel.inputQuality) {
            "4k" -> {
                is4dBadge.setText(R.string.badge_4k)
                is4dBadge.setBackgroundColor(
                    ContextCompat.getColor(viewHolder.view.context, R.color.badge_4k)
                )
                is4dBadge.visibility = View.VISIBLE
            }

            "fullhd" -> {
                is4dBadge.setText(R.string.badge_fullhd)
                is4dBadge.setBackgroundColor(
                    ContextCompat.getColor(viewHolder.view.context, R.color.badge_fullhd)
                )
                is4dBadge.visibility = View.VISIBLE
            }

            "hd" -> {
                is4dBadge.setText(R.string.badge_hd)
                is4dBadge.setBackgroundColor(
                    ContextCompat.getColor(viewHolder.view.context, R.color.badge_hd)
                )
                is4dBadge.visibility = View.VISIBLE
            }

            else -> is4dBadge.visibility = View.GONE
        }

        isFreeBadge.visibility = if (channel.isFree) View.VISIBLE else View.GONE

        // The watched badge view shows the premium label only when some category has id 9. A null
        // category list behaves like an empty one and hides the badge.
        val premiumCategory = channel.categories?.firstOrNull { category ->
            category.id == 9
        }
        if (premiumCategory != null) {
            watchedBadge.setBackgroundColor(
                ContextCompat.getColor(viewHolder.view.context, R.color.badge_premium)
            )
            watchedBadge.text = cardView.context.getString(R.string.premium)
            watchedBadge.visibility = View.VISIBLE
        } else {
            watchedBadge.visibility = View.GONE
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        // The cast is unchecked, so only views created by this presenter may be unbound here.
        // Clearing both images releases the drawables while the view waits to be reused.
        val cardView = viewHolder.view as ChannelCardView
        cardView.setBadgeImage(null)
        cardView.setMainImage(null, false)
    }

    /**
     * Custom [o0_2] whose background follows its selection state.
     */
    class ChannelCardView(context: Context) : o0_2(context) {

        /**
         * Both colours start at 0 and are filled from resources in init before the first repaint.
         */
        private var defaultBackgroundColor = 0
        private var selectedBackgroundColor = 0

        init {
            defaultBackgroundColor = ContextCompat.getColor(context, R.color.default_background)
            selectedBackgroundColor = ContextCompat.getColor(context, R.color.selected_background)

            // This call must come after both colours are read. Called earlier, it would paint
            // colour 0, which is fully transparent.
            updateBackground(this, false)
        }

        private fun updateBackground(cardView: ChannelCardView, selected: Boolean) {
            val color = if (selected) selectedBackgroundColor else defaultBackgroundColor
            cardView.setBackgroundColor(color)
            cardView.setInfoAreaBackgroundColor(color)
        }

        /**
         * The card is repainted before delegating, so its colour is already right when the
         * superclass handles the new selection state.
         */
        override fun setSelected(selected: Boolean) {
            updateBackground(this, selected)
            super.setSelected(selected)
        }
    }
}
