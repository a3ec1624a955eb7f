/*
 * Measures the screen in pixels and turns that into a grid column count or a coarse resolution
 * label. A measuring strategy is picked once, when the object is first initialized. On API 30 and
 * later it uses the current window bounds from WindowMetrics. Older versions use the default
 * display's real metrics on API 23 and later, or the system resource metrics below that.
 */
package uz.allplay.apptv.util

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.view.WindowManager
import androidx.annotation.RequiresApi
import kotlin.math.floor

object ScreenUtils {

    /**
     * Chosen once for the process; WindowMetricsScreenSize subclasses LegacyScreenSize so both fit
     * this one field type.
     */
    private val metricsProvider = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        WindowMetricsScreenSize()
    } else {
        LegacyScreenSize()
    }

    private fun getScreenSize(context: Context):Size {
        return metricsProvider.measure(context)
    }

    /**
     * the mean part is that it calculates in Dp not in px
     */
    fun getColumnCount(context: Context, columnWidthDp: Int): Int {
        val screenWidth = metricsProvider.measure(context).width
        val scaleFactor = context.resources.displayMetrics.density
        val widthDp = screenWidth / scaleFactor
        return floor(widthDp / columnWidthDp).toInt()
    }

    /**
     * Both dimensions must reach a threshold, so 3840x2160 is "4K", 2560x1080 is "FullHD" and
     * 1280x720 is "HD"; each check measures the screen again.
     */
    fun getResolutionName(context: Context): String {
        return when {
            (getScreenSize(context).width >= 3840 && getScreenSize(context).height >= 2160) -> "4K"
            (getScreenSize(context).width >= 1920 && getScreenSize(context).height >= 1080) -> "FullHD"
            else -> "HD"
        }
    }

    private open class LegacyScreenSize {
        open fun measure(context: Context): Size {

            // getSystemService(Class) exists only from API 23, hence the version guard and the
            // fallback to system resource metrics.
            val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                context.getSystemService(WindowManager::class.java)!!.defaultDisplay else null

            val metrics = if (display != null) {
                DisplayMetrics().also { display.getRealMetrics(it) }
            } else Resources.getSystem().displayMetrics
            return Size(metrics.widthPixels, metrics.heightPixels)
        }
    }

    private class WindowMetricsScreenSize : LegacyScreenSize() {
        /**
         * Only instantiated behind the API 30 check on metricsProvider, which satisfies this
         * requirement.
         */
        @RequiresApi(Build.VERSION_CODES.R)
        override fun measure(context: Context): Size {
            val windowMetrics = context.getSystemService(WindowManager::class.java)!!
                .currentWindowMetrics
            return Size(
                windowMetrics.bounds.width(),
                windowMetrics.bounds.height()
            )
        }
    }
}
