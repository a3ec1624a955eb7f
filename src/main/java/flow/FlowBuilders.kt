/*
 * Builds a flow whose block runs on every collect, emitting through the collector.
 */
package flow

fun <T : Any> flow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> = SafeFlow(block)
