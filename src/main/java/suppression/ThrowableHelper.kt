@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package suppression

import java.lang.reflect.Method

/**
 * Looks up the Throwable suppression methods reflectively; adding a suppressed
 * exception does nothing when the method is not available.
 */
open class ThrowableHelper {
    open fun createStrategy(): kotlin.random.Random {
        return kotlin.random.FallbackThreadLocalRandom()
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        val method = ThrowableMethods.addSuppressedMethod
        // When the lookup found nothing, the call is skipped and nothing is added.
        method?.invoke(cause, exception)
    }

    /**
     * Looked up once, on first use of this object.
     */
    private object ThrowableMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            // Matches only the overload taking a single Throwable.
            addSuppressedMethod = methods.find { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
            getSuppressedMethod = methods.find { it.name == "getSuppressed" }
        }
    }
}
