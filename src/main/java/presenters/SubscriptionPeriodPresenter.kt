/*
 * Leanback presenter that renders subscription periods, or plain strings, as centered text tiles.
 * onCreateViewHolder loads both background colors into presenter fields, which must happen before
 * any bind, and builds a TextView whose setPressed switches between those colors.
 */
package presenters

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import uz.allplay.apptv.R
import uz.allplay.base.api.model.SubscriptionPeriod
import kotlin.math.abs
import kotlin.properties.Delegates

class SubscriptionPeriodPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        defaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
        selectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
        val textView: TextView = object : AppCompatTextView(parent.context) {
            override fun setPressed(pressed: Boolean) {
                applyBackground(this, pressed)
                super.setPressed(pressed)
            }
        }
        // These sizes are raw pixels, not dp.
        textView.layoutParams = ViewGroup.LayoutParams(220, 90)
        textView.isFocusable = true
        textView.isFocusableInTouchMode = true
        textView.setBackgroundColor(defaultBackgroundColor)
        textView.setTextColor(Color.WHITE)
        textView.gravity = Gravity.CENTER
        return ViewHolder(textView)
    }

    /**
     * Delegates.notNull throws IllegalStateException if this is read before onCreateViewHolder
     * sets it.
     */
    private var selectedBackgroundColor: Int by Delegates.notNull()
    private var defaultBackgroundColor: Int by Delegates.notNull()

    private fun applyBackground(view: TextView, pressed: Boolean) {
        view.setBackgroundColor(if (pressed) selectedBackgroundColor else defaultBackgroundColor)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        if (item is SubscriptionPeriod) {
            // Resetting the color means a tile recycled while pressed starts in the default color.
            viewHolder.view.setBackgroundColor(defaultBackgroundColor)
            val tv = (viewHolder.view as TextView)
            // The plural form is chosen by the absolute day count while the signed value is
            // printed, so days = -7 prints -7 with the form for 7; a null days throws at the !!
            // operator.
            tv.text =
                viewHolder.view.resources.getQuantityString(
                    R.plurals.days,
                    abs(item.days!!),
                    item.days
                ) + "\n" + item.price + " " + item.currency
        } else {
            // Any item that is neither a SubscriptionPeriod nor a String fails this cast with
            // ClassCastException.
            val tv = (viewHolder.view as TextView)
            tv.text = item as String
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}
}
