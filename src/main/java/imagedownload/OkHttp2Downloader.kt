package imagedownload

import android.content.Context
import com.squareup.picasso.Downloader
import com.squareup.picasso.OkHttp3Downloader
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient

/** Picasso's downloader over the given OkHttp client. */
class OkHttp2Downloader(client: OkHttpClient) : Downloader by OkHttp3Downloader(client) {
    companion object {
        /** A 50 MB disk cache in the app's cache folder. */
        fun createCache(context: Context) = Cache(File(context.cacheDir, "picasso-cache"), 50L * 1024 * 1024)
    }
}
