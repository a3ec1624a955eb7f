/*
 * Runs a flow only for its side effects, discarding each value, either suspending the caller or
 * launching in scope.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package flow

import kotlinx.coroutines.flow.internal.NopCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun <T: Any> Flow<T>.collect() = this.collect { NopCollector.emit(it) }

fun <T : Any> Flow<T>.launchIn(scope: CoroutineScope) = scope.launch { collect() }
