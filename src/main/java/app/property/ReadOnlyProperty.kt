package app.property

import kotlin.reflect.KProperty

/**
 * A property whose value of type [V] is read from a receiver of type [T].
 */
interface ReadOnlyProperty<T, V> : KProperty<V>, (T) -> V {
    /**
     * A getter can be invoked directly as a function from receiver to value.
     */
    interface Getter<T, V> : KProperty.Getter<V>, (T) -> V
    override val getter: Getter<T, V>

    /**
     * Returns the value of the property for the given object.
     * @param thisRef the object for which the value is requested.
     * @return the property value.
     */
	operator fun get(thisRef: T): V
}
