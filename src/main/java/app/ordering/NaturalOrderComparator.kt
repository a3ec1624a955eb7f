/*
 * Compares values by their own compareTo; reversed() returns the singleton that swaps the
 * arguments.
 */
package app.ordering

import java.util.Comparator

@Suppress("UNCHECKED_CAST")
internal object NaturalOrderComparator : Comparator<Comparable<Any>> {
    public override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = a.compareTo(b)
    public override fun reversed(): Comparator<Comparable<Any>> = ReverseOrderComparator
}
