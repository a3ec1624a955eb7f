package uz.allplay.apptv.util

import android.graphics.Color
import app.state.Paging

object PaletteMapper {
    fun fromPalette(palette: c1.b_2): Paging {
        return Paging().also {
            // The three swatches are applied in order, so the last one that is not null wins.
            palette.j()?.let { swatch ->
                it.withOffset(swatch.e())
                it.withTotal(swatch.b())
                it.withPages(swatch.f())
            }
            palette.g()?.let { swatch ->
                it.withOffset(swatch.e())
                it.withTotal(swatch.b())
                it.withPages(swatch.f())
            }
            palette.f()?.let { swatch ->
                it.withOffset(swatch.e())
                it.withTotal(swatch.b())
                it.withPages(swatch.f())
            }

            // An offset of 0 skips this step. Only the value is darkened, so 0.5 becomes 0.4 while
            // hue and saturation stay.
            if (it.offset != 0) {
                val hsv = FloatArray(3)
                Color.colorToHSV(it.offset, hsv)
                hsv[2] *= 0.8f // value component
                it.withLimit(Color.HSVToColor(hsv))
            }
        }

    }
}
