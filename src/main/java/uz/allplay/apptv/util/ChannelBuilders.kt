package uz.allplay.apptv.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import h1.g_2
import uz.allplay.apptv.R
import uz.allplay.apptv.section.home.HomeActivity

@SuppressLint("RestrictedApi")
object ChannelBuilders {
    /**
     * A null id returns every program; otherwise only programs whose i() equals id. An
     * IllegalArgumentException is logged, and the programs collected so far are returned.
     */
    fun getPreviewPrograms(context: Context, id: Long?): List<g_2> {
        val programs = mutableListOf<g_2>()
        try {
            val cursor = context.contentResolver.query(h1.i_2.b_2.a, g_2.d, null, null, null)
            // moveToFirst is false on an empty cursor, giving an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val program = g_2.h(cursor)
                    if (id != null) {
                        if (id == program.i()) {
                            programs.add(program)
                        }
                    } else programs.add(program)

                } while (cursor.moveToNext())

            }
            cursor?.close()
        } catch (e: IllegalArgumentException) {
            vb.a_2.b("Error retrieving preview programs: $e")
        }
        return programs
    }

    /**
     * The three channel builders differ only in the name string. Each one opens HomeActivity.
     */
    fun createFavoritesChannel(context: Context): h1.c_2 {
        val channelBuilder = h1.c_2.a_2()
        channelBuilder.e("TYPE_PREVIEW")
        channelBuilder.d(context.getString(R.string.fav))
        channelBuilder.b(Intent(context, HomeActivity::class.java))
        return channelBuilder.a()
    }

    fun createRecommendationsChannel(context: Context): h1.c_2 {
        val channelBuilder = h1.c_2.a_2()
        channelBuilder.e("TYPE_PREVIEW")
        channelBuilder.d(context.getString(R.string.recommendations))
        channelBuilder.b(Intent(context, HomeActivity::class.java))
        return channelBuilder.a()
    }

    fun createImWatchingChannel(context: Context): h1.c_2 {
        val channelBuilder = h1.c_2.a_2()
        channelBuilder.e("TYPE_PREVIEW")
        channelBuilder.d(context.getString(R.string.im_watching))
        channelBuilder.b(Intent(context, HomeActivity::class.java))
        return channelBuilder.a()

    }
}
