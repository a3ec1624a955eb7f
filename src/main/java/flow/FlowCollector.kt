/*
 * Suspending receiver of flow values; as a fun interface, a lambda can implement it.
 */
package flow

public fun interface FlowCollector<in T : Any> {
    public suspend fun emit(value: T)
}
