/*
 * Leanback presenter that shows four kinds of item as one focusable TextView card with white,
 * centred text. onCreateViewHolder reads the three background colours from resources and builds
 * the view. onBindViewHolder then sets size, background and text by the item's runtime type:
 * device state, comment, subscription, or else a plain string. The colours sit in not-null
 * delegates, so binding before any view holder has been created throws. Only string cards get a
 * focus listener that swaps the background colour.
 */
package presenters

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.properties.Delegates
import app.state.DeviceState
import uz.allplay.apptv.R
import uz.allplay.base.api.model.Comment
import uz.allplay.base.api.model.Subscription

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 */
class CardPresenter : Presenter() {
    /**
     * Set on every onCreateViewHolder call from the parent's context, then read by binding and by
     * the focus listener.
     */
    private var defaultBackgroundColor: Int by Delegates.notNull()
    private var selectedBackgroundColor: Int by Delegates.notNull()
    private var currentDeviceColor: Int by Delegates.notNull()

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        defaultBackgroundColor =
            ContextCompat.getColor(parent.context, R.color.default_background)
        selectedBackgroundColor =
            ContextCompat.getColor(parent.context, R.color.selected_background)
        currentDeviceColor =
            ContextCompat.getColor(parent.context, R.color.background_gradient_end)

        val cardView = TextView(parent.context)

        // Starting width of 340 pixels; device and string bindings replace the size, while comment
        // and subscription bindings leave it unchanged.
        cardView.layoutParams = ViewGroup.LayoutParams(340, ViewGroup.LayoutParams.WRAP_CONTENT)
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true

        cardView.setTextColor(Color.WHITE)
        cardView.gravity = Gravity.CENTER

        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Cleared first because a recycled view may still carry the listener from a string card,
        // which would repaint other item types on focus.
        viewHolder.view.onFocusChangeListener = null
        if (item is DeviceState) {
            viewHolder.view.layoutParams = (viewHolder.view.layoutParams as ViewGroup.LayoutParams).apply {
                width = 500
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            val color = if (item.isActive) {
                selectedBackgroundColor
            } else {
                defaultBackgroundColor
            }

            // A locked device always gets currentDeviceColor, whatever isActive says.
            viewHolder.view.setBackgroundColor(
                if (item.isLocked) {
                    currentDeviceColor
                } else {
                    color
                }
            )
            // With no activeAt the current time is shown; SimpleDateFormat uses the default locale
            // for the month name.
            val date = item.device.activeAt ?: Date()
            val dateText = SimpleDateFormat("dd MMMM yyyy в HH:mm").format(date)
            (viewHolder.view as TextView).text =
                "${viewHolder.view.context.getString(R.string.brand)} ${item.device.brand}\n" +
                        "${viewHolder.view.context.getString(R.string.model)} ${item.device.model}\n" +
                        dateText
        } else if (item is Comment) {
            viewHolder.view.setBackgroundColor(defaultBackgroundColor)
            (viewHolder.view as TextView).text = "%s\n%s".format(item.message, item.user?.name)
        } else if (item is Subscription) {
            viewHolder.view.setBackgroundColor(defaultBackgroundColor)
            val end = Calendar.getInstance()
            item.expired_at?.let {
                end.time = it
            }

            // Example: 36 hours left is 1.5 days, which rounds up to 2. With no expired_at, end
            // was read before now, so timeLeft is at most zero and the card shows the ended text.
            val timeLeft = end.timeInMillis - Calendar.getInstance().timeInMillis
            val diff = if (timeLeft > 0) {
                val days = ceil(timeLeft.toDouble() / (24 * 60 * 60 * 1000)).toInt()
                viewHolder.view.resources
                    .getQuantityString(R.plurals.days, days.absoluteValue, days)
            } else {
                viewHolder.view.context.getString(R.string.ended)
            }

            // Auto-renewing subscriptions get a third line with a fixed label.
            if (item.auto_renew) {
                (viewHolder.view as TextView).text =
                    "%s\n%s\nАвтопродление".format(item.service?.localizedName, diff)
            } else {
                (viewHolder.view as TextView).text =
                    "%s\n%s".format(item.service?.localizedName, diff)
            }
        } else {
            // Any other item is cast to String; the cast fails for null or for any other type.
            viewHolder.view.layoutParams = (viewHolder.view.layoutParams as ViewGroup.LayoutParams).apply {
                width = 450
                height = 100
            }
            // Only string cards react to focus, switching between the selected and default
            // colours.
            viewHolder.view.setOnFocusChangeListener { v, hasFocus ->
                onItemFocusChanged(v, hasFocus)
            }
            (viewHolder.view as TextView).text = item as String
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {

    }

    private fun onItemFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            view.setBackgroundColor(selectedBackgroundColor)
        } else {
            view.setBackgroundColor(defaultBackgroundColor)
        }
    }
}
