/*
 * Base for flows that wrap every collector in the library's internal SafeCollector, reached by
 * suppressing visibility checks, so each emission is checked against the collecting coroutine's
 * context.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package flow

import kotlinx.coroutines.flow.internal.SafeCollector
import kotlin.coroutines.coroutineContext

abstract class AbstractFlow<out T : Any> : Flow<T> {
    final override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = SafeCollector(kotlinx.coroutines.flow.FlowCollector<T> { collector.emit(it) }, coroutineContext)
        try {
            collectSafely { safeCollector.emit(it) }
        } finally {
            // Runs even when collectSafely throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    abstract suspend fun collectSafely(collector: FlowCollector<T>)
}
