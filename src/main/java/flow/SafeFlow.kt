/*
 * Flow that runs its builder block against the collector on every collection.
 */
package flow

internal class SafeFlow<T : Any> (private val block: suspend FlowCollector<T>.() -> Unit): AbstractFlow<T>() {
    override suspend fun collectSafely(collector: FlowCollector<T>) {
        collector.block()
    }
}
