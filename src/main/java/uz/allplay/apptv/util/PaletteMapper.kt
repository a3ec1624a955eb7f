/*
 * Copies Palette swatch colors into a Paging object: each swatch's rgb goes to withOffset,
 * bodyTextColor to withTotal and titleTextColor to withPages. Swatches are applied vibrant, then
 * muted, then dark vibrant, so the last one present overwrites the others.
 */
package uz.allplay.apptv.util

import android.graphics.Color
import app.state.Paging

object PaletteMapper {
    fun fromPalette(palette: androidx.palette.graphics.Palette): Paging {
        return Paging().also {
            palette.vibrantSwatch?.let { swatch ->
                it.withOffset(swatch.rgb)
                it.withTotal(swatch.bodyTextColor)
                it.withPages(swatch.titleTextColor)
            }
            palette.mutedSwatch?.let { swatch ->
                it.withOffset(swatch.rgb)
                it.withTotal(swatch.bodyTextColor)
                it.withPages(swatch.titleTextColor)
            }
            palette.darkVibrantSwatch?.let { swatch ->
                it.withOffset(swatch.rgb)
                it.withTotal(swatch.bodyTextColor)
                it.withPages(swatch.titleTextColor)
            }

            // An offset of 0 skips this step and leaves limit as Paging set it.
            if (it.offset != 0) {
                val hsv = FloatArray(3)
                Color.colorToHSV(it.offset, hsv)
                // Darkens the offset color by scaling HSV value to 80%, for example 0.5 becomes
                // 0.4, and stores the result through withLimit.
                hsv[2] *= 0.8f // value component
                it.withLimit(Color.HSVToColor(hsv))
            }
        }

    }
}
