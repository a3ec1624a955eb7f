package app.property

import kotlin.reflect.KProperty

/**
 * Declares no members; it only combines ReadOnlyProperty with Property.
 */
interface ReadWriteProperty<T, V>: ReadOnlyProperty<T, V>, KProperty<V>
