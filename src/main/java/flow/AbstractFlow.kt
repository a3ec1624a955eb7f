package flow

import collectors.SafeCollector
import kotlin.coroutines.coroutineContext

abstract class AbstractFlow<out T : Any> : Flow<T> {
    /**
     * Final so every subclass collects through the SafeCollector wrapper; the finally runs
     * releaseIntercepted on completion, exception or cancellation.
     */
    final override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            collectSafely(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    abstract suspend fun collectSafely(collector: FlowCollector<T>)
}
