package app.util

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits Unit once per period, the first time one period after collection starts, until the
 * collecting coroutine is cancelled.
 */
fun tickerFlow(period: Long, unit: TimeUnit): Flow<Unit> = flow {
    while (true) {
        delay(unit.toMillis(period))
        emit(Unit)
    }
}
