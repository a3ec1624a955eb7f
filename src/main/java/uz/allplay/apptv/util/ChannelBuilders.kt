/*
 * Reads and builds Android TV home-screen channel data through the androidx tvprovider library.
 * getPreviewPrograms reads the whole preview-program table and can narrow it to one channel. The
 * three channel factories differ only in the display-name string resource. Each factory returns a
 * built Channel that nothing here inserts into the provider, so the caller must do that.
 */
package uz.allplay.apptv.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.database.Cursor
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import app.util.Logger
import uz.allplay.apptv.R
import uz.allplay.apptv.section.home.HomeActivity
import androidx.tvprovider.media.tv.PreviewProgram as g_2

@SuppressLint("RestrictedApi")
object ChannelBuilders {
    /**
     * Returns every preview program when id is null, otherwise only those whose channelId equals
     * id; on IllegalArgumentException it logs and returns whatever rows were collected before the
     * failure, possibly an empty list.
     */
    fun getPreviewPrograms(context: Context, id: Long?): List<g_2> {
        val programs = mutableListOf<g_2>()
        var cursor: Cursor? = null
        try {
            // The query has no selection, so all rows come back and channel filtering happens in
            // Kotlin after each row is parsed.
            cursor = context.contentResolver.query(TvContractCompat.PreviewPrograms.CONTENT_URI, PreviewProgram.PROJECTION, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val program = PreviewProgram.fromCursor(cursor)
                    if (id != null) {
                        if (id == program.channelId) {
                            programs.add(program)
                        }
                    } else programs.add(program)

                } while (cursor.moveToNext())

            }
        } catch (e: IllegalArgumentException) {
            Logger.error("Error retrieving preview programs: $e")
        } finally {
            // Runs on success and on the caught exception alike, so the cursor is released either
            // way.
            cursor?.close()
        }
        return programs
    }

    fun createFavoritesChannel(context: Context): Channel {
        val channelBuilder = Channel.Builder()
        // Every channel made here has this same type, an intent to HomeActivity and no logo or
        // internal id.
        channelBuilder.setType("TYPE_PREVIEW")
        channelBuilder.setDisplayName(context.getString(R.string.fav))
        channelBuilder.setAppLinkIntent(Intent(context, HomeActivity::class.java))
        return channelBuilder.build()
    }

    fun createRecommendationsChannel(context: Context): Channel {
        val channelBuilder = Channel.Builder()
        channelBuilder.setType("TYPE_PREVIEW")
        channelBuilder.setDisplayName(context.getString(R.string.recommendations))
        channelBuilder.setAppLinkIntent(Intent(context, HomeActivity::class.java))
        return channelBuilder.build()
    }

    fun createImWatchingChannel(context: Context): Channel {
        val channelBuilder = Channel.Builder()
        channelBuilder.setType("TYPE_PREVIEW")
        channelBuilder.setDisplayName(context.getString(R.string.im_watching))
        channelBuilder.setAppLinkIntent(Intent(context, HomeActivity::class.java))
        return channelBuilder.build()

    }
}
