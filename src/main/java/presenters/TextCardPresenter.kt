/*
 * Builds plain text cards for a Leanback row from an anonymous l0_2 subclass and fills them from a
 * Date, a Category or a String. The three colors are read from resources when a holder is created
 * and kept in presenter fields. applyBackground and the Date branch of onBindViewHolder use those
 * fields, so binding depends on onCreateViewHolder having run first. Pressing a card swaps its
 * background between the default and selected colors.
 */
package presenters

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView as l0_2
import androidx.leanback.widget.Presenter
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.properties.Delegates
import uz.allplay.apptv.R
import uz.allplay.base.api.model.Category

class TextCardPresenter : Presenter() {
    /**
     * Delegates.notNull throws if any of these is read before onCreateViewHolder assigns it.
     */
    private var defaultBackgroundColor by Delegates.notNull<Int>()
    private var selectedBackgroundColor by Delegates.notNull<Int>()
    private var inactiveColor by Delegates.notNull<Int>()

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        defaultBackgroundColor = androidx.core.content.ContextCompat.getColor(parent.context, R.color.default_background)
        selectedBackgroundColor = androidx.core.content.ContextCompat.getColor(parent.context, R.color.selected_background)

        inactiveColor = androidx.core.content.ContextCompat.getColor(parent.context, R.color.colorPrimaryLight)
        /** The card root view. */
        val cardView = object : l0_2(parent.context) {
            // Each change of pressed state repaints the background before the view's own handling
            // runs.
            override fun setPressed(pressed: Boolean) {
                applyBackground(this, pressed)
                super.setPressed(pressed)
            }
        }
        // The size is given in raw pixels, not converted from dp.
        cardView.layoutParams = ViewGroup.LayoutParams(240, 90)
        // Lets the card take focus both from key navigation and in touch mode.
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        cardView.setBackgroundColor(defaultBackgroundColor)
        cardView.setTextColor(Color.WHITE)
        cardView.gravity = Gravity.CENTER
        return Presenter.ViewHolder(cardView)
    }

    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, o: Any?) {
        // Any item that is not a Date or a Category is cast to String, so an item of any other
        // type fails at that cast.
        when (o) {
            is Date -> {
                // Future times are shown in white, past ones in the inactive color
                val now = Date()
                // A Date equal to the current instant matches neither branch and keeps whatever
                // text color the view already had.
                if (o > now) {
                    (viewHolder.view as TextView).setTextColor(Color.WHITE)
                } else if (o < now) {
                    (viewHolder.view as TextView).setTextColor(inactiveColor)
                }
                // Shows only hours and minutes on a 24-hour clock; for example, 7:05 in the
                // evening renders as 19:05.
                val df = SimpleDateFormat("HH:mm")
                (viewHolder.view as TextView).text = df.format(o)
            }
            is Category -> {
                (viewHolder.view as TextView).text = (o).name
            }
            else -> {
                (viewHolder.view as TextView).text = o as String
            }
        }

    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {

    }

    /**
     * The focused parameter receives the pressed state from the card's setPressed override.
     */
    private fun applyBackground(view: TextView, focused: Boolean) {
        view.setBackgroundColor(if (focused) selectedBackgroundColor else defaultBackgroundColor)
    }

    companion object
}
