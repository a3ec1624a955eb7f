/*
 * Stacks a resource drawable on top of a given drawable in one LayerDrawable, returning null if
 * building it fails.
 */
package uz.allplay.apptv.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import androidx.core.content.ContextCompat

object DrawableLayer {

    fun layer(context: Context, sourceImage: Drawable, resource: Int): Drawable? {
        return try {
            context.resources
            // Layers draw in array order, so the resource lands above sourceImage. An unknown
            // resource id throws, and the catch below turns that into null.
            val layers = arrayOf(sourceImage, ContextCompat.getDrawable(context, resource))
            LayerDrawable(layers)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
