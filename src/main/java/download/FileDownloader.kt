package download

import android.os.Handler
import android.os.Looper
import app.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * One-shot download of a single URL into a file, for HomeActivity's APK update. The request runs on
 * OkHttp's own threads; onProgress gets whole percents (0..100) on the main thread, each value once,
 * and onDone runs on the download thread once the whole body is written. A failed download is
 * logged, its partial file deleted, and onDone is not called.
 */
object FileDownloader {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun download(
        client: OkHttpClient,
        url: String,
        file: File,
        onProgress: (Int) -> Unit,
        onDone: () -> Unit
    ) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.error("download failed: %s: %s", url, e.message)
                file.delete()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use { writeBody(it, file, onProgress) }
                    onDone()
                } catch (e: IOException) {
                    Logger.error("download failed: %s: %s", url, e.message)
                    file.delete()
                }
            }
        })
    }

    private fun writeBody(response: Response, file: File, onProgress: (Int) -> Unit) {
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = response.body ?: throw IOException("empty body")
        // -1 when the server sends no length; then only 100 is reported, at the end.
        val total = body.contentLength()
        var read = 0L
        var lastPercent = -1
        file.parentFile?.mkdirs()
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n == -1) break
                    output.write(buffer, 0, n)
                    read += n
                    if (total > 0) {
                        val percent = (read * 100 / total).toInt().coerceAtMost(100)
                        if (percent != lastPercent) {
                            lastPercent = percent
                            mainHandler.post { onProgress(percent) }
                        }
                    }
                }
            }
        }
        if (lastPercent != 100) mainHandler.post { onProgress(100) }
    }
}
