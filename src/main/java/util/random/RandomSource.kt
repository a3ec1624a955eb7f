/*
 * Supplies a Kotlin Random backed by the calling thread's ThreadLocalRandom, through suppressed
 * internal stdlib access.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package util.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

internal class RandomSource: AbstractPlatformRandom() {
    override val impl: Random
        get() = ThreadLocalRandom.current()
}
