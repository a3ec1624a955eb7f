/*
 * Configures Glide for the whole app: image requests for GlideUrl models are loaded through an
 * OkHttp loader built on AppContainer.cacheClient, which replaces Glide's default network loader,
 * while applyOptions keeps the default builder settings.
 */
package uz.allplay.apptv

import android.content.Context
import com.bumptech.glide.Registry
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.module.AppGlideModule as a_2
import uz.allplay.apptv.util.AppContainer
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream
import com.bumptech.glide.load.model.GlideUrl as g_2

class MyGlideModule : a_2() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {

    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.replace(GlideUrl::class.java, InputStream::class.java,
                OkHttpUrlLoader.Factory(AppContainer.cacheClient))
    }

}
