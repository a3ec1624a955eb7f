package app.frame

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

/**
 * Wraps an asynchronous handler on the main looper, or is null if it could not be created.
 */
@JvmField
val mainHandler: HandlerDispatcher? =
    runCatching { createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher() }.getOrNull()

/**
 * Creates a handler for [looper], asynchronous if [async] is set and the platform allows it.
 */
@Throws(
    IllegalAccessException::class,
    InstantiationException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class
)
fun createHandler(looper: Looper, async: Boolean): Handler {
    // From API 28 the async handler comes from the static createAsync factory, looked up and
    // invoked reflectively.
    return if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val method = Handler::class.java.getDeclaredMethod(
            "createAsync",
            Looper::class.java
        )
        method.invoke(null, looper) as Handler
    } else if (async) {
        // Before API 28, the (Looper, Callback, Boolean) constructor is tried; if it is absent, a
        // synchronous handler is returned instead.
        val constructor: Constructor<Handler> = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.java
            )
        } catch (e: NoSuchMethodException) {
            // Fall back to a sync handler.
            return Handler(looper)
        }
        // A null callback is passed, and true marks messages asynchronous so sync barriers do not
        // hold them back.
        constructor.newInstance(looper, null, true)
    } else {
        Handler(looper)
    }
}

@Volatile
private var choreographer: Choreographer? = null
