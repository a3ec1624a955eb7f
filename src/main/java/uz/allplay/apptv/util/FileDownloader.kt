/*
 * Downloads URLs into local files and reports byte progress and final results to registered
 * DownloadListener callbacks. enqueue lazily starts the queue subscription, records the job in
 * pending and pushes it into a PublishSubject. Each job then reaches downloadFile inside the
 * flatMap mapper, on the one worker thread that observeOn(Schedulers.io()) uses, so the blocking
 * transfers run one after another. downloadFile streams the body through ProgressResponseBody into
 * the file and emits one DownloadResult, which notifyCompleted hands to listeners on the main
 * thread. The listeners, the pending list and the cancelled flag are shared between callers, the
 * worker thread and the main thread.
 */
package uz.allplay.apptv.util

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import io.reactivex.android.schedulers.AndroidSchedulers
import app.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okio.buffer
import okio.sink

/**
 * FileDownloader can download files and listen progress by adding listener
 */
class FileDownloader(private val context: Context) {

    private val httpClient = okhttp3.OkHttpClient.Builder()
            .build()

    private val listeners = ArrayList<DownloadListener>()
    /**
     * A synchronized list, because callers add to it while the worker thread removes from it;
     * enqueue uses it to drop a job equal to one already waiting or running.
     */
    private val pending = java.util.Collections.synchronizedList(ArrayList<DownloadData>())
    private val queue = io.reactivex.subjects.PublishSubject.create<DownloadData>()
    /**
     * Set by cancelAll and consumed by the next progress callback, which resets it, so one setting
     * closes at most one in-flight response.
     */
    private var cancelled = false
    private var subscription: io.reactivex.disposables.Disposable? = null

    companion object {
    }

    fun addListener(callback: DownloadListener) = listeners.add(callback)

    /**
     * Does not dispose the subscription, so jobs already in the subject still run, but with
     * listeners cleared nobody hears their results.
     */
    fun cancelAll() {
        cancelled = true
        listeners.clear()
        pending.clear()
    }

    /**
     * After this, subscription.isDisposed is true, so the next enqueue builds a fresh pipeline;
     * cancelled is left as it was.
     */
    fun dispose() {
        listeners.clear()
        pending.clear()
        subscription?.dispose()
    }

    fun enqueue(path: String, url: String, identifier: Any) {
        // The subject is hot and drops items that arrive with no subscriber, so the pipeline must
        // exist before onNext.
        if (subscription == null || subscription?.isDisposed == true) {
            subscribeQueue()
        }
        DownloadData(identifier, url, path).also {
            if (!pending.contains(it)) {
                pending.add(it)
                queue.onNext(it)
            } else
                Logger.d("file already in pending!")
        }
    }


    private fun subscribeQueue() {
        subscription = queue.observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(::downloadFile, true, 3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::notifyCompleted, ::logError)

    }

    /**
     * Never throws: failures end up in DownloadResult.error, which is null on success, and the job
     * leaves pending in every case.
     */
    private fun downloadFile(download: DownloadData): io.reactivex.ObservableSource<DownloadResult> {
        var error: String?

        if (!pending.contains(download)) pending.add(download)
        Logger.d("Url: ${download.url}")
        val file = File(download.path)
        try {
            // mkdirs on the target path also creates the last path segment as an empty directory,
            // and the delete below removes it, so only the parent directories remain before
            // createNewFile.
            file.mkdirs()
            if (file.exists()) file.delete()
            file.createNewFile()
            val request = okhttp3.Request.Builder().url(download.url).build()
            // Blocks the worker thread until response headers arrive.
            val response = httpClient.newCall(request).execute()

            response.use {
                if (response.isSuccessful) {
                    val responseBody = response.body!!
                    // Opened with append false, so any earlier content is truncated.
                    val sink = file.sink(false).buffer()
                    try {
                        sink.writeAll(
                                ProgressResponseBody(responseBody) { bytesRead, total, allTotal, _ ->
                                    if (cancelled) {
                                        cancelled = false
                                        GlobalScope.launch(Dispatchers.IO) { response.close() }
                                    }
                                    listeners.forEach {
                                        // For example, 512000 of 1024000 bytes gives 0.5; if the
                                        // server sends no length, contentLength is -1 and the
                                        // value comes out negative.
                                        val progress = total.toFloat() / allTotal.toFloat()
                                        it.onProgress(download, progress = progress, total = total)
                                    }
                                }
                                        .source()
                        )
                    } finally {
                        sink.close()
                    }
                    error = null
                } else {
                    error = response.toString()
                    Logger.error("Failed to download file: $response")
                }
            }
        } catch (e: Exception) {
            error = e.message
        }
        pending.remove(download)
        return io.reactivex.Observable.just(DownloadResult(download.identifier, download.path, error))
    }


    private fun notifyCompleted(result: DownloadResult) {
        listeners.forEach {
            it.onResult(result)
        }
    }

    /**
     * Only reached if the pipeline itself errors; that terminates the subscription, and the next
     * enqueue resubscribes.
     */
    private fun logError(error: Throwable) {
        error.printStackTrace()
    }

    /**
     * Wraps a response body so that reading from source() reports running byte counts, while
     * length and content type pass straight through.
     */
    private class ProgressResponseBody(
            private val responseBody: okhttp3.ResponseBody,
            private val progressListener: (bytesRead: Long, totalBytesRead: Long, contentLength: Long, done: Boolean) -> Unit
    ) : okhttp3.ResponseBody() {

        private var bufferedSource: okio.BufferedSource? = null

        override fun contentLength(): Long {
            return responseBody.contentLength()
        }

        override fun contentType(): okhttp3.MediaType? {
            return responseBody.contentType()
        }

        /**
         * Cached so that repeated calls share one buffered stream and one running total.
         */
        override fun source(): okio.BufferedSource {
            if (bufferedSource == null) {
                bufferedSource = wrapSource(responseBody.source()).buffer()
            }
            return bufferedSource!!
        }

        private fun wrapSource(source: okio.Source): okio.Source {
            return ProgressSource(source)
        }

        private inner class ProgressSource(delegate: okio.Source) : okio.ForwardingSource(delegate) {

            // Delivers progress callbacks at most once per second on the main thread
            private val throttler by lazy {

                val subject = io.reactivex.subjects.PublishSubject.create<() -> Unit>()
                // With emitLast true, the newest pending callback still fires when the subject
                // completes, so the final byte count reaches listeners.
                disposable = subject.throttleLatest(1000L, TimeUnit.MILLISECONDS, true)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            it()
                        }, Throwable::printStackTrace)
                subject
            }
            private var disposable: io.reactivex.disposables.Disposable? = null

            private var totalBytesRead: Long = 0

            @Throws(IOException::class)
            override fun read(sink: okio.Buffer, byteCount: Long): Long {


                val bytesRead = super.read(sink, byteCount)
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                // End of stream completes the throttler, which flushes the last pending callback.
                if (bytesRead == -1L) {
                    throttler.onComplete()
                } else {

                    throttler.onNext {

                        // Each lambda captures its own totals, so the throttled one that survives
                        // reports the latest count; done is always false here because this branch
                        // runs only when bytesRead is not -1.
                        progressListener(bytesRead, totalBytesRead, responseBody.contentLength(), bytesRead == -1L)
                    }


                }
                return bytesRead
            }

            override fun close() {
                // Disposing drops any throttled callback that has not yet been delivered.
                disposable?.dispose()
                super.close()

            }
        }
    }

}
