package uz.allplay.apptv.util

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * FileDownloader can download files and listen progress by adding listener
 */
class FileDownloader(private val context: Context) {

    /**
     * Built once and shared by every download this instance runs.
     */
    private val httpClient = eb.b0_2.a_2()
            .c()

    private val listeners = ArrayList<DownloadListener>()
    private val pending = ArrayList<DownloadData>()
    private val queue = p9.a_2.e<DownloadData>()
    /**
     * Set by cancelAll and reset by the first progress callback that sees it, so one cancel closes
     * at most one running response.
     */
    private var cancelled = false
    private var subscription: s8.b_2? = null

    companion object {
    }

    fun addListener(callback: DownloadListener) = listeners.add(callback)

    /**
     * Queued items keep running, because downloadFile re-adds any item missing from pending.
     */
    fun cancelAll() {
        cancelled = true
        listeners.clear()
        pending.clear()
    }

    /**
     * Ends the queue subscription; a later enqueue subscribes again.
     */
    fun dispose() {
        listeners.clear()
        pending.clear()
        subscription?.dispose()
    }

    /**
     * Subscribes lazily on first use or after dispose. An equal entry that is still pending is
     * logged and not queued twice.
     */
    fun enqueue(path: String, url: String, identifier: Any) {
        if (subscription == null || subscription?.isDisposed == true) {
            subscribeQueue()
        }
        DownloadData(identifier, url, path).also {
            if (!pending.contains(it)) {
                pending.add(it)
                queue.onNext(it)
            } else
                vb.a_2.a("file already in pending!")
        }
    }


    private fun subscribeQueue() {
        // Runs at most three downloads at once. delayErrors is true, so one failing item does not
        // cut off the others. Results reach listeners on the thread chosen by the second
        // observeOn.
        subscription = queue.observeOn(o9.a_2.b())
                .flatMap(::downloadFile, true, 3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::notifyCompleted, ::logError)

    }

    /**
     * Never throws. Every failure becomes the error text of the result, and a null error means
     * success.
     */
    private fun downloadFile(download: DownloadData): io.reactivex.u_2<DownloadResult> {
        var error: String?

        if (!pending.contains(download)) pending.add(download)
        vb.a_2.a("Url: ${download.url}")
        val file = File(download.path)
        try {
            // mkdirs also makes a folder at the file's own path. The delete below removes that
            // empty folder, or an old file, before createNewFile.
            file.mkdirs()
            if (file.exists()) file.delete()
            file.createNewFile()
            val request = eb.d0_2.a_2().k(download.url).b()
            val response = httpClient.a(request).execute()

            if (response.l()) {
                val responseBody = response.a()!!
                val sink = sb.p_2.c(sb.p_2.i(file, false))
                // Blocks until the whole body is written, with progress reported as chunks arrive.
                sink.v(
                        ProgressResponseBody(responseBody) { bytesRead, total, allTotal, _ ->
                            if (cancelled) {
                                cancelled = false
                                za.g_2.c(za.r0_2.b()) { response.close() }
                            }
                            listeners.forEach {
                                val progress = bytesRead.toFloat() / allTotal.toFloat()
                                it.onProgress(download, progress = progress, free = total)
                            }
                        }
                                .source()
                )
                sink.close()
                error = null
            } else {
                error = response.toString()
                vb.a_2.b("Failed to download file: $response")
            }
        } catch (e: Exception) {
            error = e.message
        }
        // Runs on every path, so pending never keeps a finished item.
        pending.remove(download)
        // A result is emitted for failures as well as successes.
        return io.reactivex.p_2.just(DownloadResult(download.identifier, download.path, error))
    }


    private fun notifyCompleted(result: DownloadResult) {
        listeners.forEach {
            it.onResult(result)
        }
    }

    private fun logError(error: Throwable) {
        error.printStackTrace()
    }

    /**
     * Passes length and type through and only wraps the source to count bytes.
     */
    private class ProgressResponseBody(
            private val responseBody: eb.g0_2,
            private val progressListener: (bytesRead: Long, totalBytesRead: Long, contentLength: Long, done: Boolean) -> Unit
    ) : eb.g0_2() {

        private var bufferedSource: sb.h_2? = null

        override fun contentLength(): Long {
            return responseBody.contentLength()
        }

        override fun contentType(): eb.z_2? {
            return responseBody.contentType()
        }

        override fun source(): sb.h_2 {
            // Cached so repeated calls share one source and one running byte count.
            if (bufferedSource == null) {
                bufferedSource = sb.p_2.d(wrapSource(responseBody.source()))
            }
            return bufferedSource!!
        }

        private fun wrapSource(source: sb.b0_2): sb.b0_2 {
            return ProgressSource(source)
        }

        private inner class ProgressSource(delegate: sb.b0_2) : sb.k_2(delegate) {

            // Delivers progress callbacks at most once per second on the main thread
            private val throttler by lazy {

                val subject = p9.a_2.e<() -> Unit>()
                // With emitLast true, the newest callback still waiting is delivered when the
                // window ends.
                disposable = subject.throttleLatest(1000L, TimeUnit.MILLISECONDS, true)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            it()
                        }, Throwable::printStackTrace)
                subject
            }
            private var disposable: s8.b_2? = null

            private var totalBytesRead: Long = 0

            @Throws(IOException::class)
            override fun read(sink: sb.f_2, byteCount: Long): Long {


                val bytesRead = super.read(sink, byteCount)
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                if (bytesRead == -1L) {
                    // Completing the subject flushes the last throttled callback.
                    throttler.onComplete()
                } else {

                    throttler.onNext {

                        // totalBytesRead is read when the callback runs, so a delayed callback
                        // reports the newest running total. done is always false here, since only
                        // reads other than -1 reach this point.
                        progressListener(bytesRead, totalBytesRead, responseBody.contentLength(), bytesRead == -1L)
                    }


                }
                return bytesRead
            }

            override fun close() {
                // Stops throttled callbacks from firing after the source closes.
                disposable?.dispose()
                super.close()

            }
        }
    }

}
