package app.property

import kotlin.reflect.KMutableProperty

/**
 * A [ReadOnlyProperty] whose value can also be set on a receiver of type [T].
 */
interface ReadWriteProperty<T, V>: ReadOnlyProperty<T, V>, KMutableProperty<V> {
    /**
     * Sets the value of the property for the given object.
     * @param thisRef the object for which the value is set.
     * @param value the new value.
     */
    operator fun set(thisRef: T, value: V)
}
