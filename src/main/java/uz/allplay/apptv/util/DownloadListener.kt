/*
 * Receives progress updates for a download and then its final result.
 */
package uz.allplay.apptv.util

interface DownloadListener {
    fun onProgress(data: DownloadData, progress: Float, total: Long)
    fun onResult(result: DownloadResult)
}
