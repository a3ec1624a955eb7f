/*
 * The opt-in is needed because resumeCancellableWith is internal kotlinx.coroutines API.
 * startCoroutineCancellable creates the coroutine without interception, wraps it with the
 * context's dispatcher and resumes it with Unit. resumeWithUnit does the same for an existing
 * continuation. Both route any throwable to resumeWithException.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Starts coroutines through cancellable dispatch and reports start failures to the completion.
 */

object CoroutineStarter {
    /**
     * Fails the continuation first and then rethrows e, so the error reaches both the completion
     * and the caller.
     */
    fun resumeWithException(continuation: Continuation<*>, e: Throwable) {
        fun <T> Continuation<T>.resumeAndRethrow(e: Throwable) {
            resumeWith(Result.failure(e))
            throw e
        }
        continuation.resumeAndRethrow(e)
    }

    fun resumeWithUnit(continuation: Continuation<Unit>, completionContinuation: Continuation<*>) {
        try {
            // intercepted wraps the continuation with the context's dispatcher, and
            // resumeCancellableWith resumes through it while honouring cancellation of the
            // context's job.
            continuation.intercepted().resumeCancellableWith(
                Result.success(Unit)
            )
        } catch (e: Throwable) {
            resumeWithException(completionContinuation, e)
        }
    }

    fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
        receiver: R, completion: Continuation<T>,
        onCancellation: ((cause: Throwable) -> Unit)? = null
    ) = try {
        // onCancellation is handed to resumeCancellableWith, which calls it with the cause if the
        // start is cancelled.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(
            Result.success(Unit),
            onCancellation
        )
    } catch (e: Throwable) {
        resumeWithException(completion, e)
    }
}
