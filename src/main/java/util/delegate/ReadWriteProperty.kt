/*
 * Declares the getValue and setValue operators that Kotlin calls for a property delegated with by.
 */
package util.delegate

import kotlin.reflect.KProperty as Property

interface ReadWriteProperty<in T, V> {

    operator fun getValue(thisRef: T, property: Property<*>): V

    operator fun setValue(thisRef: T, property: Property<*>, value: V)
}
