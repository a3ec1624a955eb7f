/*
 * Closed Int range with step 1; the suppression lets it call IntProgression's internal
 * constructor. All empty ranges are equal and hash to -1, while non-empty ones compare by first
 * and last. For example 2..5 hashes to 31*2+5 = 67.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package util.ranges

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    override fun equals(other: Any?): Boolean { return other is IntRange && (this.isEmpty() && other.isEmpty() || this.first == other.first && this.last == other.last) }

	override fun hashCode(): Int						{ return if (this.isEmpty()) -1 else (31 * this.first + this.last) 	}
	override fun isEmpty(): Boolean						{ return this.first > this.last										}

	companion object {
        val EMPTY: IntRange = IntRange(1, 0)
    }

    val start: Int		get()	{ return this.first }
    val endInclusive: Int	get()	{ return this.last  }

    override fun toString(): String {
        return "$first..$last"
    }
}
