package uz.allplay.apptv

import android.content.Context
import com.bumptech.glide.Registry
import com.bumptech.glide.c_2
import com.bumptech.glide.d_2
import com.bumptech.glide.integration.okhttp3.b_2
import f2.a_2
import uz.allplay.apptv.util.AppContainer
import v1.g_2
import java.io.InputStream

class MyGlideModule : a_2() {

    override fun b(context: Context, builder: d_2) {

    }

    /**
     * Glide loads for g_2 models go through AppContainer.cacheClient, using the OkHttp
     * integration.
     */
    override fun a(context: Context, glide: c_2, registry: Registry) {
        registry.r(g_2::class.java, InputStream::class.java,
                b_2.a_2(AppContainer.cacheClient))
    }

}
