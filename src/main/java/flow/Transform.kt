/*
 * Returns a flow that, on each collect, collects upstream through an OnEachCollector.
 */
package flow

fun <T : Any> Flow<T>.onEach(
    action: suspend (T) -> Unit
) : Flow<T> = object : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) = this@onEach.collect(
        OnEachCollector(collector, action)
    )
}
