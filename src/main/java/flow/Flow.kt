/*
 * Stream of non-null values pushed into the collector passed to collect.
 */
package flow

public interface Flow<out T : Any> {
    suspend fun collect(collector: FlowCollector<T>)
}
