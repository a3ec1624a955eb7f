/*
 * Small view and display helpers held in one object: dp conversion, drawable lookup, uniform
 * scaling and a bitrate label, plus a Snackbar extension on View.
 */
package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import java.util.Locale

object UiUtils {
    val instance: UiUtils get() = this

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    @JvmStatic
    fun getDrawableCompat(context: Context, resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

    @JvmStatic
    fun getDrawable(context: Context, resId: Int): Drawable? = getDrawableCompat(context, resId)

    @JvmStatic
    fun setScale(view: View, scale: Float) {
        view.scaleX = scale
        view.scaleY = scale
    }

    /** Bits per second as "N bps", "N.N Kbps" or "N.N Mbps"; with [decimal] false the value is whole. */
    @JvmStatic
    fun formatBitrate(bitrate: Long, decimal: Boolean): String {
        val units = arrayOf("bps", "Kbps", "Mbps", "Gbps")
        var value = bitrate.toDouble()
        var unit = 0
        // Divides by 1000 until the value is under 1000 or the unit is Gbps; e.g. 2,500,000
        // becomes 2500 Kbps, then 2.5 Mbps, giving "2.5 Mbps", or "2 Mbps" when decimal is false.
        while (value >= 1000 && unit < units.size - 1) {
            value /= 1000
            unit++
        }
        // Plain bps is always whole, since one decimal is used only above the first unit.
        return if (decimal && unit > 0) String.format(Locale.US, "%.1f %s", value, units[unit])
        else String.format(Locale.US, "%d %s", value.toLong(), units[unit])
    }
}

/** Shows [message] in a long Snackbar on this view. */
fun View.showSnackbar(message: String) {
    com.google.android.material.snackbar.Snackbar.make(this, message, com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show()
}
