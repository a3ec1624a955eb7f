/*
 * Int and Long helpers for max, min, clamping and building progressions. coerceIn rejects an
 * inverted range: 5.coerceIn(10, 1) throws, while 15.coerceIn(1, 10) gives 10.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package util.ranges

public fun Int.maxOf(b: Int): Int {
	if(this < b) return b
	return this
}

public fun Long.maxOf(b: Long): Long {
	if(this < b) return b
	return this
}

public fun Int.minOf(b: Int): Int {
	if(this > b) return b
	return this
}

public fun Long.minOf(b: Long): Long {
	if(this > b) return b
	return this
}

public fun Int.coerceIn(minimum: Int, maximum: Int): Int {
	if(minimum > maximum) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.")
	return when {
		this<minimum -> minimum
		this>maximum -> maximum
		else -> this
	}
}

public infix fun Int.downTo(to: Int) : IntProgression = IntProgression.fromClosedRange(this, to, -1)

/**
 * Keeps the receiver's direction and takes only the new magnitude, e.g. (10 downTo 1) step 3
 * yields 10, 7, 4, 1.
 */
public infix fun IntProgression.step(step: Int): IntProgression { checkStepIsPositive(step > 0, step); return IntProgression.fromClosedRange(this.first, this.last, if(this.step>0) step else -step) }

public infix fun Int.until(to: Int): IntRange {
	// to-1 would overflow at Int.MIN_VALUE, so that case returns EMPTY; otherwise 0 until 3 is
	// 0..2.
	if(to <= Integer.MIN_VALUE) return IntRange.EMPTY; return IntRange(this, to-1)
}
