/*
 * Binds several content types onto one reusable poster card. onCreateViewHolder sizes the image
 * from dp, and onBindViewHolder works out a title, a subtitle and an image URL for the item's
 * type, tints the info area for the selected file, wires the long press and loads the image with
 * Glide. The selected id and the long-press listener are shared by all cards and only take effect
 * on the next bind, so cards already bound keep their old state until rebound. onUnbindViewHolder
 * resets what a recycled card could carry over.
 */
package presenters

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import app.state.TrailerWithIndex
import app.util.UiUtils
import com.bumptech.glide.Glide
import uz.allplay.apptv.R
import uz.allplay.base.api.model.File
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.PlayProgress
import uz.allplay.base.api.model.SearchedMovie
import uz.allplay.base.api.model.Watchlist

/**
 * Poster card on an ImageCardView for movies, files (episodes), trailers, watchlists, watch
 * progress and searched movies. An Int item is a loading skeleton: an empty card.
 * The image size is in dp; 170x225 fits a 340x450 poster.
 */
class CardPresenter2(
    private val imageWidth: Float = 170f,
    private val imageHeight: Float = 225f
) : Presenter() {

    /**
     * -1 when nothing is selected; only File items are compared with it.
     */
    private var selectedId: Int = -1
    private var itemClickListener: ((Any) -> Unit)? = null

    /** Marks the file with this id as the one playing now. */
    fun setSelectedId(id: Int) {
        selectedId = id
    }

    /** Called with the item on a long press of its card. */
    fun setItemClickListener(listener: (Any) -> Unit) {
        itemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context)
        // Focusable so the D-pad can move onto the card.
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        cardView.setMainImageDimensions(
            UiUtils.dpToPx(parent.context, imageWidth),
            UiUtils.dpToPx(parent.context, imageHeight)
        )
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val cardView = viewHolder.view as ImageCardView
        val context = cardView.context
        var imageUrl: String? = null
        var title: String? = null
        var content: String? = null

        // Any other type, such as the Int skeleton, leaves all three null: no text and the
        // placeholder image.
        when (item) {
            is Movie -> {
                title = item.title
                content = item.year?.toString()
                imageUrl = item.poster?.url_340x450
            }
            is File -> {
                title = item.title
                content = when {
                    // A position of -1 marks the file as watched, and takes precedence over the
                    // episode number.
                    item.position == -1 -> context.getString(R.string.watched)
                    item.serialEpisode != null -> context.getString(R.string.serie_num, item.serialEpisode)
                    else -> null
                }
                imageUrl = item.image?.url_340x192
            }
            is TrailerWithIndex -> {
                title = context.getString(R.string.trailer_num, item.index)
                imageUrl = item.trailer.image?.url_380x214
            }
            is Watchlist -> {
                title = item.title
                content = item.moviesCount.toString()
                imageUrl = item.imageUrl
            }
            is PlayProgress -> {
                val file = item.file
                // Progress cards take their title from the movie, falling back to the file's own
                // title; the image prefers the episode still over the movie poster.
                title = file?.movie?.title ?: file?.title
                content = file?.title
                imageUrl = file?.image?.url_340x192 ?: file?.movie?.poster?.url_340x450
            }
            is SearchedMovie -> {
                title = item.title
                content = item.titleOrig
                imageUrl = item.image
            }
        }

        cardView.titleText = title
        cardView.contentText = content
        // The highlight is recomputed on every bind, so a previously selected card goes back to
        // the default colour.
        val selected = item is File && item.id == selectedId
        cardView.setInfoAreaBackgroundColor(
            ContextCompat.getColor(context, if (selected) R.color.selected_background else R.color.default_background)
        )

        val listener = itemClickListener
        // The listener is cleared otherwise, so a recycled card doesn't keep a previous item's
        // long press.
        if (listener != null && item != null) {
            cardView.setOnLongClickListener {
                listener(item)
                true
            }
        } else {
            cardView.setOnLongClickListener(null)
        }

        if (imageUrl != null) {
            Glide.with(context)
                .load(imageUrl)
                .centerCrop()
                .placeholder(R.drawable.poster_placeholder)
                .error(R.drawable.poster_placeholder)
                .into(cardView.mainImageView)
        } else {
            // Cancels any pending load, so a recycled card can't receive the previous item's image
            // late.
            Glide.with(context).clear(cardView.mainImageView)
            cardView.mainImageView.setImageResource(R.drawable.poster_placeholder)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        cardView.mainImageView.setImageDrawable(null)
        cardView.setOnLongClickListener(null)
        cardView.visibility = View.VISIBLE
    }
}
