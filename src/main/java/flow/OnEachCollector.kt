/*
 * Runs action on each value before forwarding it to the wrapped collector.
 */
package flow

class OnEachCollector<T : Any> constructor(
    private val collector: FlowCollector<T>,
    private val action: suspend (T) -> Unit
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        action(value)
        collector.emit(value)
    }
}
