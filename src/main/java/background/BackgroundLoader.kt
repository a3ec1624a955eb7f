package background

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import androidx.leanback.app.BackgroundManager
import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics
import i2.c_2
import j2.d_2
import o1.f_2
import uz.allplay.apptv.BuildConfig
import uz.allplay.apptv.R
import uz.allplay.apptv.ScreenSaverActivity
import uz.allplay.apptv.util.DrawableLayer
import vb.a_2

class BackgroundLoader(val activity: Activity) {
    val backgroundManager: BackgroundManager = BackgroundManager.getInstance(activity)
    private var backgroundTarget: c_2<Drawable>? = null
    private val metrics: DisplayMetrics = DisplayMetrics()

    init {
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics)

        // Keeps the current background when the activity stops, so it is still there on return.
        backgroundManager.setAutoReleaseOnStop(false)
        if (!backgroundManager.l()) {
            backgroundManager.attach(activity.getWindow())
        }
    }

    fun loadBackground(url: String) {

        a_2.a("loadBackground: %s", url)
        // Remote backgrounds load only in the "allplay" flavor or on the screen saver; otherwise
        // the current background stays unchanged.
        if (BuildConfig.FLAVOR != "allplay" && activity !is ScreenSaverActivity) {
            return
        }
        val width = metrics.widthPixels
        val height = metrics.heightPixels

        try {
            // Clears the previous request first, so an older load finishing late cannot replace
            // the newer background.
            Glide
                .with(activity)
                .clear(backgroundTarget)

            backgroundTarget = Glide
                .with(activity)
                .load(url)
                .apply(h2.f_2.p0(f_2(ca.b_2(25), ca.c_2(width / 3, height / 3))))
                .into(object : c_2<Drawable>() {
                    override fun m(placeholder: Drawable?) {
                        if (backgroundManager.l()) {
                            backgroundManager.v(placeholder)
                        }

                    }

                    override fun i(resource: Drawable, transition: d_2<in Drawable>?) {
                        // The loaded image is layered with dim_background before being shown.
                        val drawable = DrawableLayer.layer(activity, resource, R.drawable.dim_background)

                        backgroundManager.v(drawable)
                    }
                })
        } catch (e: Exception) {
            // Load errors are logged and reported, and the current background is kept.
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)

        }

    }

    fun setBackground(drawable: Drawable) {
        backgroundManager.v(drawable)
    }

    /**
     * Applies regardless of flavor or activity, with no resize, transform or dimming.
     */
    fun loadBackgroundResource(resId: Int) {
        Glide
            .with(activity)
            .clear(backgroundTarget)

        backgroundTarget = Glide
            .with(activity)
            .load(resId)
            .into(object : c_2<Drawable>() {
                override fun m(placeholder: Drawable?) {
                    if (backgroundManager.l()) {
                        backgroundManager.v(placeholder)
                    }
                }

                override fun i(resource: Drawable, transition: d_2<in Drawable>?) {
                    backgroundManager.v(resource)
                }
            })
    }
}
