/*
 * Walks from first toward last by step and yields last itself as the final value. Whether any
 * value exists is decided once, from the sign of step.
 */
package util.ranges

import kotlin.collections.IntIterator
import java.util.NoSuchElementException

class IntProgressionIterator(first: Int, last: Int, private val step: Int) : IntIterator() {
    private val last: Int

    private var next: Int

    private var hasNext: Boolean

    init {
        hasNext = if (step > 0) first <= last else first >= last
        this.last = last
        next = if (hasNext) first else this.last
    }

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        if (value == last) {
            // Example: first 1, last 3, step 1 yields 1, 2, 3. After 3 hasNext is false and a
            // further call throws.
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
