/*
 * Orders values descending by calling b.compareTo(a); reversed() returns the natural-order
 * singleton, not a wrapper.
 */
package app.ordering

import java.util.Comparator

@Suppress("UNCHECKED_CAST")
internal object ReverseOrderComparator : Comparator<Comparable<Any>> {
    public override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)
    public override fun reversed(): Comparator<Comparable<Any>> = NaturalOrderComparator
}
