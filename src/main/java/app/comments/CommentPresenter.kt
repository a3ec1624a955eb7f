/*
 * Renders comments as fixed-size focusable cards in a Leanback row: onCreateViewHolder inflates
 * the card and reads a placeholder image and two background colors from resources, and
 * onBindViewHolder hands each item to CommentViewHolder.bind, which fills in the name, date, text,
 * avatar, mark and gold styling. Plain String items are wrapped in a new Comment that holds only
 * the message. The two colors are shared by binding and the focus listener, so a card shows the
 * selected color while focused and the default one otherwise.
 */
package app.comments

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import app.binding.MessageItemBinding
import com.bumptech.glide.Glide as c_2
import com.bumptech.glide.request.RequestOptions
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.properties.Delegates
import app.util.UiUtils
import uz.allplay.apptv.R
import uz.allplay.base.api.model.Comment

class CommentPresenter(private val context: Context) : Presenter() {

    /**
     * Set on every onCreateViewHolder call and used as both the loading and the error image for
     * avatar URLs; it stays null until the first holder is created.
     */
    private var placeholderDrawable: Drawable? = null

    /**
     * Delegates.notNull throws if these are read before they are assigned, so binding and focus
     * changes depend on onCreateViewHolder having run first.
     */
    private var defaultBackgroundColor: Int by Delegates.notNull()
    private var selectedBackgroundColor: Int by Delegates.notNull()

    /**
     * One formatter shared by every holder; createdAt is printed as year-month-day
     * hours:minutes:seconds in the device locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        placeholderDrawable = ContextCompat.getDrawable(parent.context, R.drawable.person_placeholder)
        defaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.secondary_button_color)
        selectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)

        val view = LayoutInflater.from(context).inflate(R.layout.comment_card, parent, false)
        // Fixes the card at 500 by 200 dp, converted to pixels, in place of any size from the
        // layout file.
        view.layoutParams = ViewGroup.LayoutParams(
            UiUtils.dpToPx(parent.context, 500f),
            UiUtils.dpToPx(parent.context, 200f)
        )

        // Makes the card focusable so D-pad navigation can land on it, and the listener swaps its
        // background as focus comes and goes.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.setOnFocusChangeListener { _, hasFocus ->
            onItemFocusChanged(view, hasFocus)
        }

        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Resets the background because a recycled view may still carry the selected color from an
        // earlier item.
        viewHolder.view.setBackgroundColor(defaultBackgroundColor)
        if (item is Comment) {
            (viewHolder as CommentViewHolder).bind(item)
        }
        // Text items, such as a newly posted comment, are shown through a bare Comment with only
        // message set, so its other fields keep whatever Comment defaults to.
        if (item is String) (viewHolder as CommentViewHolder).bind(Comment().apply { message = item })
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {}

    private fun onItemFocusChanged(view: View, hasFocus: Boolean) {
        updateBackground(view, hasFocus)
    }

    private fun updateBackground(view: View, hasFocus: Boolean) {
        view.setBackgroundColor(if (hasFocus) selectedBackgroundColor else defaultBackgroundColor)
    }

    inner class CommentViewHolder(itemView: View) : Presenter.ViewHolder(itemView) {

        private val binding = MessageItemBinding.bind(itemView)

        fun bind(item: Comment) {
            binding.nameLabel.text = item.user?.name
            binding.dateLabel.text = item.createdAt?.let { dateFormat.format(it) }
            binding.messageLabel.text = item.message

            // The placeholder is loaded first so a recycled card never keeps the previous user's
            // avatar. When a 250x250 URL exists, the second request replaces it, and both requests
            // use a circle crop.
            c_2
                .with(view.context)
                .load(R.drawable.person_placeholder)
                .centerCrop()
                .apply(RequestOptions().circleCrop())
                .into(binding.avatarImage)

            item.user?.avatar?.url_250x250?.let {
                c_2
                    .with(view.context)
                    .load(it)
                    .centerCrop()
                    .apply(RequestOptions().circleCrop())
                    .error(placeholderDrawable)
                    .placeholder(placeholderDrawable)
                    .into(binding.avatarImage)
            }

            val mark = item.mark
            // Marks above zero show the star and a colored score. For example, 8 shows "8/10" in
            // rating_good, 6 uses rating_normal and 3 uses rating_bad. Zero or less hides both
            // views.
            if (item.mark > 0) {
                binding.star.visibility = View.VISIBLE
                binding.movieRating.visibility = View.VISIBLE
                binding.movieRating.text = "$mark/10"

                val colorId = when {
                    mark >= 7 -> R.color.rating_good
                    mark >= 5 -> R.color.rating_normal
                    else -> R.color.rating_bad
                }

                binding.movieRating.setTextColor(
                    ContextCompat.getColor(binding.root.context, colorId)
                )
            } else {
                binding.star.visibility = View.GONE
                binding.movieRating.visibility = View.GONE
            }

            // Both branches set every margin and size they touch, because a recycled holder would
            // otherwise keep the other branch's layout. Gold users get a 50 dp avatar, a 10 dp
            // holder margin, a 7 dp avatar margin, no message margin and the vip frame; others get
            // 80 dp, 20 dp, 0 dp and 15 dp, with the frame gone.
            if (item.user?.isGold == true) {
                // These casts assume avatarHolder sits in a ConstraintLayout and avatarImage in a
                // FrameLayout.
                val params = binding.avatarHolder.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = UiUtils.dpToPx(view.context, 10f)
                binding.avatarHolder.layoutParams = params

                val avatarParams = binding.avatarImage.layoutParams as FrameLayout.LayoutParams
                avatarParams.width = UiUtils.dpToPx(view.context, 50f)
                avatarParams.height = UiUtils.dpToPx(view.context, 50f)
                avatarParams.topMargin = UiUtils.dpToPx(view.context, 7f)
                binding.avatarImage.layoutParams = avatarParams

                val messageParams = binding.messageLabel.layoutParams as ConstraintLayout.LayoutParams
                messageParams.topMargin = UiUtils.dpToPx(view.context, 0f)
                binding.messageLabel.layoutParams = messageParams

                binding.vipFrame.visibility = View.VISIBLE
            } else {
                val params = binding.avatarHolder.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = UiUtils.dpToPx(view.context, 20f)
                binding.avatarHolder.layoutParams = params

                val avatarParams = binding.avatarImage.layoutParams as FrameLayout.LayoutParams
                avatarParams.width = UiUtils.dpToPx(view.context, 80f)
                avatarParams.height = UiUtils.dpToPx(view.context, 80f)
                avatarParams.topMargin = UiUtils.dpToPx(view.context, 0f)
                binding.avatarImage.layoutParams = avatarParams

                val messageParams = binding.messageLabel.layoutParams as ConstraintLayout.LayoutParams
                messageParams.topMargin = UiUtils.dpToPx(view.context, 15f)
                binding.messageLabel.layoutParams = messageParams

                binding.vipFrame.visibility = View.GONE
            }
        }
    }
}
