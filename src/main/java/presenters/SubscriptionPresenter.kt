/*
 * Renders Subscription items as 350 by 250 dp cards showing the service's name, description and
 * image, an expiry or billing line, and a label for the subscribe button. Each bind and unbind
 * re-attaches the binding field to the holder's view, and unbind blanks the text and image.
 */
package presenters

import androidx.leanback.widget.Presenter
import app.binding.SubscriptionItemBinding
import app.util.UiUtils
import com.bumptech.glide.Glide
import uz.allplay.apptv.R
import uz.allplay.base.api.model.Subscription
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SubscriptionPresenter : Presenter() {
    /**
     * One formatter per presenter gives day, abbreviated month and four-digit year in the device's
     * default locale.
     */
    private val dateFormat = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
    private lateinit var binding: SubscriptionItemBinding

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        binding = SubscriptionItemBinding.inflate(LayoutInflater.from(parent.context))

        binding.root.layoutParams = FrameLayout.LayoutParams(
            UiUtils.dpToPx(parent.context, 350f),
            UiUtils.dpToPx(parent.context, 250f)
        )
        return Presenter.ViewHolder(binding.root)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        val view = viewHolder.view
        if (view !is FrameLayout) return

        binding = SubscriptionItemBinding.bind(view)
        // Cancels any image load still pending on this view from an earlier item, so a late result
        // cannot land on the recycled card.
        Glide.with(view.context).clear(binding.image)

        val umsSubscription = item as Subscription

        if (umsSubscription.service != null) {
            binding.title.text = umsSubscription.service?.localizedName ?: ""
            binding.description.text = umsSubscription.service?.localizedDescription ?: ""

            binding.subExpire.text = "${umsSubscription.expired_at}"

            val url = umsSubscription.service?.mobileImage?.urlSmall
            if (url != null) {
                Glide.with(view.context)
                    .load(url)
                    .into(binding.image)
            }
            // A missing expiry date falls back to the current moment, so the formatted line always
            // has a date.
            val expire = umsSubscription.expired_at ?: Date()
            val expire_str = dateFormat.format(expire)
            // With auto-renew on, the date is worded as the next billing date, otherwise as the
            // expiry date; both come from string resources that take the formatted date as their
            // argument.
            if (umsSubscription.auto_renew) {
                binding.subExpire.text = view.context.getString(R.string.next_billing_date, expire_str)
            } else {
                binding.subExpire.text = view.context.getString(R.string.expire_at, expire_str)
            }
            // The button offers to pause a subscription that auto-renews and to turn auto-renew on
            // for one that does not.
            binding.subscribe.text = view.context.getString(if (umsSubscription.auto_renew) R.string.pause_subscription else R.string.auto_renew_enable)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        val view = viewHolder.view as FrameLayout

        binding = SubscriptionItemBinding.bind(view)

        binding.title.text = ""
        binding.image.setImageDrawable(null)
        binding.description.text = ""
        binding.subExpire.text = ""
    }
}
