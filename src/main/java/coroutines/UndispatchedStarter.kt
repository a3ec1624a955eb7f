@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Adds utility function for undispatched coroutines.
 */
object UndispatchedStarter {
    /**
     * Runs the block right away in the current thread, inside the completion's thread context,
     * and resumes the completion at once unless the block suspended.
     */
    fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
        // All results go through this wrapper so that debug probes see the coroutine.
        val probeCompletion = probeCoroutineCreated(completion)
        val result = try {
            val completeContext = completion.context
            // Installs the completion's thread context for the block and always restores it in
            // finally, even when the block throws.
            val afterJobUpdate = updateThreadContext(completeContext, null)
            try {
                startCoroutineUninterceptedOrReturn(receiver, probeCompletion)
            } finally {
                restoreThreadContext(completeContext, afterJobUpdate)
            }
        } catch (e: Throwable) {
            // A synchronous throw becomes a failure result instead of propagating.
            probeCompletion.resumeWith(Result.failure(e))
            return
        }
        // If the block suspended, the coroutine resumes the completion itself later.
        if (result !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            probeCompletion.resumeWith(Result.success(result as T))
        }
    }
}
