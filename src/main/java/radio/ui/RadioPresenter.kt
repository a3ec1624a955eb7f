/*
 * Binds radio channels to focusable leanback image cards showing a padded logo loaded by Glide and
 * the channel name. A "playing" marker is visible only on the card whose channel id matches the
 * stored selected id. The nested card subclass switches between two theme colors as its selection
 * state changes. A long click passes the channel to the optional callback and consumes the event.
 */
package radio.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import app.util.UiUtils
import com.bumptech.glide.Glide
import uz.allplay.apptv.R
import uz.allplay.base.api.model.RadioChannel

class RadioPresenter(private val longClickListener: ((RadioChannel) -> Unit)? = null) : Presenter() {

    /**
     * Id of the channel marked as playing. It stays 0 until setSelectedId is called and is read
     * only during binding, so cards that are already bound update on their next bind.
     */
    private var selectedId = 0

    class ImageCardView(context: Context):androidx.leanback.widget.ImageCardView(context) {

        private var defaultBackgroundColor:Int = 0
        private var selectedBackgroundColor:Int = 0

        init {
            defaultBackgroundColor = ContextCompat.getColor(context, R.color.default_background)
            selectedBackgroundColor = ContextCompat.getColor(context, R.color.selected_background)
            // Applies the default color at construction, so every card starts in the unselected
            // look.
            updateBackground(this, false)
        }

        private fun updateBackground(card: ImageCardView, selected:Boolean) {
            val color = if(selected) selectedBackgroundColor else defaultBackgroundColor

            // Both the card and its info area get the same color.
            card.setBackgroundColor(color)
            card.setInfoAreaBackgroundColor(color)
        }

        override fun setSelected(selected: Boolean) {
            updateBackground(this, selected)
            super.setSelected(selected)
        }
    }


    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Items that are not channels are left unbound.
        if(item !is RadioChannel)return

        val playing = viewHolder.view.findViewById<FrameLayout>(R.id.current_item)
        val cardView = viewHolder.view as ImageCardView? ?: return

        // invokeLongClick returns true, so the long press is consumed even when no listener was
        // given.
        cardView.setOnLongClickListener { v ->
            invokeLongClick(item, v)
        }

        // White placeholder that stays if the channel has no 250x250 icon URL, or until Glide
        // replaces it.
        cardView.setMainImage(ContextCompat.getDrawable(cardView.context, R.color.white), false)

        cardView.setMainImageDimensions(UiUtils.dpToPx(cardView.context, 150f), UiUtils.dpToPx(cardView.context, 150f))
        // -0x1 is ARGB 0xFFFFFFFF, opaque white, behind the logo inset by 25 pixels.
        cardView.mainImageView.setBackgroundColor(-0x1)
        cardView.mainImageView.setPadding(25, 25, 25, 25)
        cardView.mainImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE

        item.icon?.url_250x250?.let {
            Glide.with(cardView.context)
                .load(it)
                .centerCrop()
                .into(cardView.mainImageView)
        }

        cardView.setTitleText(item.name)
        // Set on every bind, because a recycled card would otherwise keep the marker from its
        // previous channel.
        playing.visibility = if ((selectedId == item.id)) View.VISIBLE else View.GONE
    }

    /**
     * 长按回调
     */
    private fun invokeLongClick(item: Any, view: View): Boolean {
        longClickListener?.invoke(item as RadioChannel)
        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context)
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        return Presenter.ViewHolder(cardView)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Remove references to images
        cardView.setBadgeImage(null)
        cardView.setMainImage(null, false)
    }

    fun setSelectedId(id: Int){
        selectedId = id
    }
}
