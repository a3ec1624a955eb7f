/*
 * An AppCompatImageView whose drawing exceptions are recorded in Crashlytics instead of crashing
 * the app; in all other ways it behaves like its parent.
 */
package uz.allplay.apptv.util

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.google.firebase.crashlytics.FirebaseCrashlytics

class StableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    override fun onDraw(canvas: Canvas) {
        try {
            // If drawing throws an Exception, that frame may be left partly drawn. The exception
            // is recorded and not rethrown; Errors are not caught.
            super.onDraw(canvas)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
