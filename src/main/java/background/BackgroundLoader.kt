/*
 * Manages the leanback window background for one activity. It loads images through Glide into a
 * custom target that hands the result to BackgroundManager. The constructor reads the display
 * metrics once and attaches the manager to the window if needed. loadBackground and
 * loadBackgroundResource each clear the previous target before starting a new request, so an older
 * request does not overwrite a newer one. setBackground sets a drawable directly and leaves any
 * pending request running.
 */
package background

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import androidx.leanback.app.BackgroundManager
import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.bumptech.glide.request.target.CustomTarget as c_2
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.load.MultiTransformation
import uz.allplay.apptv.BuildConfig
import uz.allplay.apptv.R
import uz.allplay.apptv.ScreenSaverActivity
import uz.allplay.apptv.util.DrawableLayer
import app.util.Logger
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.CropTransformation

class BackgroundLoader(val activity: Activity) {
    val backgroundManager: BackgroundManager = BackgroundManager.getInstance(activity)
    /**
     * Holds the target of the latest request so the next load can clear it; it is null until the
     * first load.
     */
    private var backgroundTarget: c_2<Drawable>? = null
    /**
     * Filled once in init and used to size the crop in loadBackground.
     */
    private val metrics: DisplayMetrics = DisplayMetrics()

    init {
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics)

        // Keeps the drawable when the activity stops. attach is only called when the manager,
        // which is obtained per activity, is not already attached.
        backgroundManager.setAutoReleaseOnStop(false)
        if (!backgroundManager.isAttached) {
            backgroundManager.attach(activity.getWindow())
        }
    }

    fun loadBackground(url: String) {

        Logger.d("loadBackground: %s", url)
        // URL backgrounds load only in the "allplay" flavor or on ScreenSaverActivity. In every
        // other case the call just logs and returns.
        if (BuildConfig.FLAVOR != "allplay" && activity !is ScreenSaverActivity) {
            return
        }
        val width = metrics.widthPixels
        val height = metrics.heightPixels

        // Failures while starting the request are printed and reported to Crashlytics rather than
        // thrown.
        try {
            Glide
                .with(activity)
                .clear(backgroundTarget)

            backgroundTarget = Glide
                .with(activity)
                .load(url)
                .apply(RequestOptions.bitmapTransform(MultiTransformation(BlurTransformation(25), CropTransformation(width / 3, height / 3))))
                .into(object : c_2<Drawable>() {
                    // Runs when the target is cleared, for example by the next load. The
                    // isAttached check keeps a detached manager from being given a drawable.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        if (backgroundManager.isAttached) {
                            backgroundManager.setDrawable(placeholder)
                        }

                    }

                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // Combines the loaded image with R.drawable.dim_background through
                        // DrawableLayer.layer before showing it.
                        val drawable = DrawableLayer.layer(activity, resource, R.drawable.dim_background)

                        backgroundManager.setDrawable(drawable)
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)

        }

    }

    fun setBackground(drawable: Drawable) {
        backgroundManager.setDrawable(drawable)
    }

    /**
     * Uses the same clear-then-load flow as loadBackground, but for a local resource. It has no
     * flavor check, no blur or crop, no dim layer and no exception handling.
     */
    fun loadBackgroundResource(resId: Int) {
        Glide
            .with(activity)
            .clear(backgroundTarget)

        backgroundTarget = Glide
            .with(activity)
            .load(resId)
            .into(object : c_2<Drawable>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                    if (backgroundManager.isAttached) {
                        backgroundManager.setDrawable(placeholder)
                    }
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    backgroundManager.setDrawable(resource)
                }
            })
    }
}
