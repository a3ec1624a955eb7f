package app.util

import android.util.Log

/**
 * The app's one log: messages go to logcat under the tag "videotv", formatted with String.format
 * when arguments are given.
 */
object Logger {
    private const val TAG = "videotv"

    private fun format(message: String, args: Array<out Any?>) =
        if (args.isEmpty()) message else String.format(message, *args)

    @JvmStatic
    fun log(message: String, vararg args: Any?) {
        Log.i(TAG, format(message, args))
    }

    @JvmStatic
    fun debug(message: String, vararg args: Any?) {
        Log.d(TAG, format(message, args))
    }

    @JvmStatic
    fun d(message: String, vararg args: Any?) = debug(message, *args)

    @JvmStatic
    fun error(message: String, vararg args: Any?) {
        Log.e(TAG, format(message, args))
    }
}
