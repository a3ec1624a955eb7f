/*
 * Gives a delegate that throws on reads until a value is set.
 */
package util.delegate

object Delegates {

    fun<T: Any> notNull(): ReadWriteProperty<Any?, T> = NotNullVar()
}
